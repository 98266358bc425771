/*
 * Minimal reply made of a response message, status code and valid flag. It is reachable through
 * setters, getStatusCode and three positional slots: 0 for the message, 1 for the status code and
 * 2 for valid.
 */
package com.torbetix.dto;

import java.util.Hashtable;

public class StatusResponse  implements org.c.a.f{

    private String responseMessage;

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }


    /**
     * Defaults to 0 until it is set by setStatusCode or through slot 1.
     */
    private int statusCode;

    private boolean valid;

    @Override
    public int a() {
        return 3;
    }

    @Override
    public Object a(int index) {
        switch (index){
            case 0:
                return responseMessage;
            case 1:
                return statusCode;
            case 2:
                return valid;
            default:
                return null;
        }
    }

    /**
     * Slot 1 runs Integer.parseInt on value.toString(), so 200 gives 200, while a leading space
     * throws NumberFormatException. Slot 2 yields false for anything but true in any case. A null
     * value throws NullPointerException, and unknown indices are ignored.
     */
    @Override
    public void a(int index, Object value) {
        switch (index){
            case 0:
                     responseMessage = value.toString();
                     break;
            case 1:
                     statusCode = Integer.parseInt(value.toString());
                     break;
            case 2:
                     valid = Boolean.parseBoolean(value.toString());
                     break;
        }
    }

    /**
     * Pairs the message with org.c.a.i.b, the status code with c and valid with e.
     */
    @Override
    public void a(int index, Hashtable hashtable, org.c.a.i info) {
        switch (index){
            case 0:
                info.l = org.c.a.i.b;
                info.h = "responseMessage";
                break;
            case 1:
                info.l = org.c.a.i.c;
                info.h = "statusCode";
                break;
            case 2:
                info.l = org.c.a.i.e;
                info.h = "valid";
                break;
        }
    }
}
