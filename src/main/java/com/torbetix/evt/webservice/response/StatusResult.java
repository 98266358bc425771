/*
 * Pairs a status code, starting at -1, with a TransactionDetailsList payload that stays null until
 * setPayload is called; both are read back through plain getters.
 */
package com.torbetix.evt.webservice.response;

import com.torbetix.evt.webservice.payload.TransactionDetailsList;

public class StatusResult {

  
    /**
     * response status
     */
    private int status = -1;
    
    private TransactionDetailsList payload;
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus( int status ) {
        this.status = status;
    }
    
    public void setPayload( TransactionDetailsList payload ) {
        this.payload = payload;
    }
    
    public TransactionDetailsList getPayload() {
        return payload;
    }
}
