package com.torbetix.evt.webservice.response;

/**
 * Status starts at -1, and items is null rather than an empty array until setItems is called.
 */
public class ItemsResponse {

    /**
     *    Result status to be returned
     */
    private int status = -1;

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
     * Set Items
     * @param items 
     */
    public void setItems( ItemDetail[] items ) {
        this.items = items;
    }

    /**
     * Get Items
     * @return  items
     */
    public ItemDetail[] getItems() {
        // Returns the stored array itself, so changes to it show here.
        return this.items;
    }
}
