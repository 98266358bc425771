package com.torbetix.evt.webservice.response;

/**
 * Status starts at -1; reference, authCode and items start as null.
 */
public class BatchResponse {

    /**
     *    Result status to be returned
     */
    private int status = -1;

    /**
     *    Id of transaction 
     */
    private String reference = null;

    /**
     *    Authcode of transaction
     */
    private String authCode = null;

    /**
     *    Any items available 
     */
    private ItemDetail[] items = null;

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

    /**
     * Set Reference ID
     * @param reference 
     */
    public void setReference( String reference ) {
        this.reference = reference;
    }

    /**
     * Set Items
     * @param items 
     */
    public void setItems( ItemDetail[] items ) {
        this.items = items;
    }

    /**
     * Set Auth Code
     * @param authCode 
     */
    public void setAuthCode( String authCode ) {
        this.authCode = authCode;
    }

    /**
     * Get Items
     * @return  items
     */
    public ItemDetail[] getItems() {
        // Returns the stored array, not a copy.
        return this.items;
    }
}
