/*
 * Mutable holder for one string key and one string value, both null until their setters are
 * called.
 */
package com.torbetix.transaction;

/*
 * This class encapsulates a key/value pair
 */
public class DataEntry {

    private String key = null, value = null;

    public DataEntry() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }

}
