/*
 * Holds an integer status, starting at -1, and a message; the message can be set but this class
 * has no getter for it.
 */
package com.torbetix.evt.webservice.response;

public class StatusMessage {
    
    
    /**
     * status as an integer value
     */
    private int status = -1;

    /**
     * status message
     */
    private String message;
    
    public int getStatus() {
        return this.status;
    }
    
    public void setStatus( int status ) {
        this.status = status;
    }
    
    public void setMessage( String message ) {
        this.message = message;
    }

}
