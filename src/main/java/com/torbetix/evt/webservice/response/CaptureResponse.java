/*
 * Holds a capture reply's status and message. The status starts at -1, and when no reply arrives
 * the capture caller sets it to 88 or -1.
 */
package com.torbetix.evt.webservice.response;

public class CaptureResponse {
    
    
    /**
     * Status
     */
    private int status = -1;
    
    /**
     * Message
     */
     private String message;
    
    public void setStatus( int status ) {
        this.status = status;
    }
    
    public void setMessage( String message ) {
        this.message = message;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    public int getStatus() {
        return this.status;
    }
}
