/*
 * Reply to a security call with response message, security context, status code, timestamp and
 * valid flag. The typed setters and three getters work on the same fields as the positional a()
 * methods. In those methods, index 0 is responseMessage, 1 securityContext, 2 statusCode, 3
 * timeStamp and 4 valid.
 */
package com.torbetix.dto;

import java.util.Hashtable;

public class SecurityResponse implements org.c.a.f {


    private String responseMessage;

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getSecurityContext() {
        return securityContext;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setSecurityContext(String securityContext) {
        this.securityContext = securityContext;
    }

    private String securityContext;
    private int statusCode;
    /**
     * Timestamp kept as the text it arrives in; nothing here parses it or checks its format.
     */
    private String timeStamp;
    private boolean valid;

    /**
     * Must stay 5 to match the cases in the three switches below.
     */
    @Override
    public int a() {
        return 5;
    }

    @Override
    public Object a(int index) {
        switch (index){
            case 0:
                return responseMessage;
            case 1:
                return securityContext;
            case 2:
                return statusCode;
            case 3:
                return timeStamp;
            case 4:
                return valid;
            default:
                return null;
        }
    }

    /**
     * Only slot 2 is parsed as an int: 401 gives 401, and an empty string throws
     * NumberFormatException. Slot 4 is true only for the text true in any case. A null value
     * throws NullPointerException for every handled slot.
     */
    @Override
    public void a(int index, Object value) {
        switch (index){
            case 0:
                responseMessage = value.toString();
                break;
            case 1:
                securityContext = value.toString();
                break;
            case 2:
                statusCode = Integer.parseInt(value.toString());
                break;
            case 3:
                timeStamp = value.toString();
                break;
            case 4:
                valid = Boolean.parseBoolean(value.toString());
                break;
        }
    }

    /**
     * Assigns org.c.a.i.b to the three text slots, c to statusCode and e to valid, with info.h
     * equal to each field's name; unknown indices leave info unchanged.
     */
    @Override
    public void a(int index, Hashtable hashtable, org.c.a.i info) {
        switch (index){
            case 0:
                info.l = org.c.a.i.b;
                info.h = "responseMessage";
                break;
            case 1:
                info.l = org.c.a.i.b;
                info.h = "securityContext";
                break;
            case 2:
                info.l = org.c.a.i.c;
                info.h = "statusCode";
                break;
            case 3:
                info.l = org.c.a.i.b;
                info.h = "timeStamp";
                break;
            case 4:
                info.l = org.c.a.i.e;
                info.h = "valid";
                break;
        }
    }
}
