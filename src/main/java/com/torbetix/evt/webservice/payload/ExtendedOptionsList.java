/*
 * Wraps an array of ExtendedOptions; getItems returns the stored array itself, null until set.
 */
package com.torbetix.evt.webservice.payload;

public class ExtendedOptionsList {

	private ExtendedOptions items[];

	public void setItems(ExtendedOptions[] items) {
		this.items = items;
	}

	public ExtendedOptions[] getItems() {
		return items;
	}

}
