package com.torbetix.evt.webservice.response;

/**
 * A name and value pair of strings. Both stay null until set, and nothing checks them.
 */
public class ItemDetail {

    /**
     *    Item Name
     */
    private String name = null;

    /**
     *    Item Value
     */
    private String value = null;

    /**
     *    Default Constructor
     */
    public ItemDetail() {

    }

    /**
     * Set Item Name
     * @param name 
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * Get Item Name
     * @return  name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set Item Value
     * @param value 
     */
    public void setValue( String value ) {
        this.value = value;
    }

    /**
     * Get Item Value
     * @return  value
     */
    public String getValue() {
        return this.value;
    }
}
