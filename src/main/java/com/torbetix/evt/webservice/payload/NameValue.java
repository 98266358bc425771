/*
 * One name and value pair of strings, both null until set and stored unchanged.
 */
package com.torbetix.evt.webservice.payload;

public class NameValue {
	
	private String name;
	private String value;
	public void setName(String name) {
		this.name = name;
	}
	public void setValue(String value) {
		this.value = value;
	}
	

	
	

}
