/*
 * Mutable record of one customer's name, contact and address strings. Every field starts null and
 * each setter stores its argument unchanged, so a getter returns null for anything not yet set.
 * Setters may be called in any order, and a second call to the same setter replaces the earlier
 * value. Nothing here validates the email, phone or postcode text.
 */
package com.torbetix.evt.webservice.payload;

public class CustomerDetails {
	
	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	private String address;
	private String city;
	private String postcode;
	private String country;
	
	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getEmail() {
		return email;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getPhone() {
		return phone;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAddress() {
		return address;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getCity() {
		return city;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getPostcode() {
		return postcode;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	
	

}
