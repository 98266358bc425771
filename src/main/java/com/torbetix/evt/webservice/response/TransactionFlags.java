/*
 * Holds a status code, a message and six independent boolean flags for one transaction. The flags
 * start false and the status starts at -1. Each setter stores its value without touching any other
 * field, so every combination of flags is accepted.
 */
package com.torbetix.evt.webservice.response;

public class TransactionFlags {

    private int status = -1;
    
    /**
     * Boolean fields need no initializer, because Java sets them to false when the object is
     * constructed.
     */
    private boolean signatureRequired;
    
    private boolean pinRequired;

    private boolean offline;

    private boolean refunded;

    private boolean voided;

    private boolean captured;
    
    /**
     * status message
     */
    private String message;

    public int getStatus() {
        return this.status;
    }

    /**
     * Any int is stored, including the -1 starting value, so -1 on read does not prove this setter
     * was never called.
     */
    public void setStatus( int status ) {
        this.status = status;
    }

    public void setMessage( String message ) {
        this.message = message;
    }

    public void setSignatureRequired( boolean signatureRequired ) {
        this.signatureRequired = signatureRequired;
    }

    public void setPinRequired( boolean pinRequired ) {
        this.pinRequired = pinRequired;
    }

    public boolean isSignatureRequired() {
        return this.signatureRequired;
    }

    public void setOffline( boolean offline ) {
        this.offline = offline;
    }

    public boolean isPinRequired() {
        return this.pinRequired;
    }

    public void setRefunded( boolean refunded ) {
        this.refunded = refunded;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public void setVoided( boolean voided ) {
        this.voided = voided;
    }

    public boolean isRefunded() {
        return this.refunded;
    }

    public void setCaptured( boolean captured ) {
        this.captured = captured;
    }

    public boolean isCaptured() {
        return this.captured;
    }

    public String getMessage() {
        return this.message;
    }

}
