/*
 * Small mutable holder for a name, reference, enabled flag, count and message. Name, reference and
 * count can be read back; enabled and message can only be set.
 */
package com.torbetix.dto;

public class ResultHolder  {
    private String name;
    private String reference;
    private boolean enabled;
    /**
     * Defaults to 0 until setCount is called.
     */
    private int count;

    private String message;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
