package com.torbetix.evt.webservice.request;

/**
 * Both name and value may be null. equals is not overridden, so two pairs with equal text are
 * still different objects.
 */
public class NameValuePair {
	private String name = null;
	private String value = null;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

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
