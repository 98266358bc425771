/*
 * Holds a refund reply's status, reference and auth code; this class has only setters, and the
 * status starts at -1.
 */
package com.torbetix.evt.webservice.response;

public class RefundResponse {

    private int status = -1;
    private String reference;
    private String authCode;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }
}
