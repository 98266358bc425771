package com.torbetix.evt.webservice.request;

/**
 * The array is stored and returned by reference, so later changes made by the caller show through.
 */
public class NameValueListRequest extends BaseRequest {
	private NameValuePair[] items;

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(NameValuePair[] items) {
		this.items = items;
	}

	/**
	 * @return the items
	 */
	public NameValuePair[] getItems() {
		return items;
	}

}
