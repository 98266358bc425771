/*
 * Has the same seven address and phone fields as BillingAddress, but as a separate type, so one
 * cannot be passed where the other is expected. Line1 and city can also be read back. Fields are
 * null until set and are kept exactly as given.
 */
package com.torbetix.evt.webservice.payload;

public class ShippingAddress {

	private String line1;
	private String line2;
	private String city;
	private String county;
	private String postcode;
	private String country;
	private String phone;

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getCity() {
		return city;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

}
