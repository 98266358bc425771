/*
 * Wraps an array of BillingAddress; setItems keeps the caller's array itself rather than a copy.
 */
package com.torbetix.evt.webservice.payload;

public class  BillingAddressList {
	
	private BillingAddress items[];

	public void setItems(BillingAddress[] items) {
		this.items = items;
	}

}
