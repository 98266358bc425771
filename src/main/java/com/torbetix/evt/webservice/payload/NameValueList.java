/*
 * Holds an array of NameValue pairs; items is public, so it can be replaced directly without
 * setItems.
 */
package com.torbetix.evt.webservice.payload;

public class NameValueList {
	
	public NameValue items[];

	public void setItems(NameValue[] items) {
		this.items = items;
	}
	


	

}
