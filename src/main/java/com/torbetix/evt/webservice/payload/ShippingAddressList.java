/*
 * Wraps an array of ShippingAddress; both accessors pass the same array reference through without
 * copying it.
 */
package com.torbetix.evt.webservice.payload;

public class ShippingAddressList {

	private ShippingAddress items[];

	public ShippingAddress[] getItems() {
		return items;
	}

	public void setItems(ShippingAddress[] items) {
		this.items = items;
	}

}
