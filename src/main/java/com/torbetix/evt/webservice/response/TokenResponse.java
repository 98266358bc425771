package com.torbetix.evt.webservice.response;

/**
 * Token and expiry start as null and status as -1. The setters store values as given, including
 * null.
 */
public class TokenResponse {

    /**
     *    	Token id
     */
    private String token = null;

    /**
     *    expiry date
     */
    private String expiry = null;

    /**
     *    Result status to be returned
     */
    private int status = -1;

    /**
     * Set Token
     * @param token 
     */
    public void setToken( String token ) {
        this.token = token;
    }

    /**
     * Get Token
     * @return   token
     */
    public String getToken() {
        return this.token;
    }

    /**
     * Set Expiry
     * @param expiry 
     */
    public void setExpiry( String expiry ) {
        this.expiry = expiry;
    }

    /**
     * Get Expiry
     * @return expiry
     */
    public String getExpiry() {
        return this.expiry;
    }

    /**
     * Set Status
     * @param status 
     */
    public void setStatus( int status ) {
        this.status = status;
    }

    /**
     * Get Status
     * @return status
     */
    public int getStatus() {
        return this.status;
    }
}
