package com.torbetix.evt.webservice.request;

/**
 * Mutable holder for one String; value stays null until setValue is called.
 */
public class StringHolder {
	private String value;

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
