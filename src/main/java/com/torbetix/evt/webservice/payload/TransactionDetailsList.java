/*
 * Wraps an array of TransactionDetails; getItems hands back the stored array, which is null until
 * setItems is called.
 */
package com.torbetix.evt.webservice.payload;

public class TransactionDetailsList {

	private TransactionDetails items[];

	public void setItems(TransactionDetails[] items) {
		this.items = items;
	}

	public TransactionDetails[] getItems() {
		return items;
	}

}
