package com.torbetix.evt.webservice.response;

import com.torbetix.evt.webservice.payload.ExtendedOptionsList;

/**
 * Status starts at -1 and payload as null. The setters store what they are given, including null.
 */
public class CancelResult {

    /**
     *    Result status to be returned
     */
    private int status = -1;

    /**
     *    Payload of transaction 
     */
    private ExtendedOptionsList payload;

    /**
     * Set Status
     * @param status 
     */
    public void setStatus( int status ) {
        this.status = status;
    }

    /**
     * Get Status
     * @return  status
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * Set Payload
     * @param payload
     */
    public void setPayload( ExtendedOptionsList payload ) {
        this.payload = payload;
    }

    /**
     * Get Payload 
     * @return  payload
     */
    public ExtendedOptionsList getPayload() {
        // Returns the stored payload, not a copy.
        return this.payload;
    }
}
