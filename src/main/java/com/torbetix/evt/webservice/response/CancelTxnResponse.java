/*
 * Holds a cancel reply's status and message; the status stays -1 until it is set.
 */
package com.torbetix.evt.webservice.response;

public class CancelTxnResponse {

    private int status = -1;
    private String message;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
