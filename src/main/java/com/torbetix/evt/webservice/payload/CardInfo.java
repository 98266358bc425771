/*
 * Holds four card strings (number, holder, expiry and type), each null until set and stored
 * exactly as passed, with no format check.
 */
package com.torbetix.evt.webservice.payload;

public class CardInfo {
	
	private String number;
	private String holder;
	private String expiry;
	private String type;
	
	public void setNumber(String number) {
		this.number = number;
	}
	public void setHolder(String holder) {
		this.holder = holder;
	}
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	
	
	

}
