/*
 * Wraps an array of PaymentDetails; getItems returns the stored array itself, so callers can
 * change its elements in place.
 */
package com.torbetix.evt.webservice.payload;

public class PaymentDetailsList {

	private PaymentDetails items[];

	public void setItems(PaymentDetails[] items) {
		this.items = items;
	}

	public PaymentDetails[] getItems() {
		return items;
	}

}
