package com.torbetix.evt.webservice.response;

import com.torbetix.evt.webservice.payload.CustomerDetails;

/**
 * Status starts at -1 and the customer details payload as null until set.
 */
public class DeviceResult {

    /**
     *    Result status to be returned
     */
    private int status = -1;

    /**
     *     Customer details
     */
    private CustomerDetails payload = null;


    //PUBLIC SETTERS
    /**
     * Set Payload
     * @param payload 
     */
    public void setPayload( CustomerDetails payload ) {
        // Stored as given; null is accepted.
        this.payload = payload;
    }

    /**
     * Set Status
     * @param status 
     */
    public void setStatus( int status ) {
        this.status = status;
    }

    //PUBLIC GETTERS
    
    /**
     * Get Payload
     * @return  payload
     */
    public CustomerDetails getPayload() {
        return this.payload;
    }

    /**
     * Get Status
     * @return status
     */
    public int getStatus() {
        return this.status;
    }
}
