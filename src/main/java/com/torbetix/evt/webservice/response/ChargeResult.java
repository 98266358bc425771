/*
 * Pairs a status code with a PaymentRequest payload; the status reads -1 until setStatus is
 * called, and the payload is null until setPayload is called.
 */
package com.torbetix.evt.webservice.response;

import com.torbetix.evt.webservice.payload.PaymentRequest;

public class ChargeResult {
    
    private int status = -1;
    private PaymentRequest payload;
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus( int status ) {
        this.status = status;
    }
    
    public void setPayload( PaymentRequest payload ) {
        this.payload = payload;
    }
    
    public PaymentRequest getPayload() {
        return payload;
    }

}
