/*
 * Holds the fields of a user-details reply and exposes all ten by index through the a methods it
 * implements for f. a() returns the count, a(int) reads a field, a(int, Object) writes one from
 * its text form, and a(int, Hashtable, i) puts the element name into info.h and a value into
 * info.l. All four must agree on the index order, because SoapRequestBuilder reads each index
 * through them when it writes or blanks properties.
 */
package com.torbetix.dto;

import java.util.Hashtable;

import org.c.a.f;
import org.c.a.i;

/**
 * This Class is used for storing users's data.
 * 
 * 
 */
public class UserDetailsResponse implements f {
	/**
	 * Each field has a fixed index in every switch below, given in alphabetical order of field
	 * name (applicationType 0 through versionId 9), not in declaration order.
	 */
	private String applicationType;
	private String name;
	private String responseMessage;
	private String versionId;

	private boolean valid;

	private String valueList;
	private String securityQuestions;
	private int statusCode;
	private int valueListCount;
	private String userName;

	@Override
	public int a(){
		// Must equal the number of index cases, since callers loop from 0 up to this value.
		return 10;
	}
	
	@Override
	public Object a(int index){
		Object value = null;
		// int and boolean fields come back boxed as Integer and Boolean; any index outside 0 to 9
		// yields null.
		switch (index) {
		case 0: {
			value = this.applicationType;
			break;
		}
		case 1: {
			value = this.name;
			break;
		}
		case 2: {
			value = this.responseMessage;
			break;
		}
		case 3: {
			value = this.securityQuestions;
			break;
		}
		case 4: {
			value = this.statusCode;
			break;
		}
		case 5: {
			value = this.userName;
			break;
		}
		case 6: {
			value = this.valid;
			break;
		}
		case 7: {
			value = this.valueList;
			break;
		}
		case 8: {
			value = this.valueListCount;
			break;
		}
		case 9: {
			value = this.versionId;
			break;
		}
		default:
			value = null;
		}
		return value;
	}

	@Override
	public void a(int index, Object newValue){
		// Every value goes through toString, so a null newValue throws NullPointerException; an
		// index outside 0 to 9 changes nothing.
		switch (index) {
		case 0: {
			this.applicationType = newValue.toString();
			break;
		}
		case 1: {
			this.name = newValue.toString();
			break;
		}
		case 2: {
			this.responseMessage = newValue.toString();
			break;
		}
		case 3: {
			this.securityQuestions = newValue.toString();
			break;
		}
		case 4: {
			// Parsed from text, so "42" or an Integer 42 both give 42, while "4.2" throws
			// NumberFormatException.
			this.statusCode = Integer.parseInt(newValue.toString());
			break;
		}
		case 5: {
			this.userName = newValue.toString();
			break;
		}
		case 6: {
			// Only "true" in any letter case gives true; "yes", "1" or "" give false.
			this.valid =Boolean.parseBoolean( newValue.toString());
			break;
		}
		case 7: {
			this.valueList = newValue.toString();
			break;
		}
		case 8: {
			this.valueListCount = Integer.parseInt(newValue.toString());
			break;
		}
		case 9: {
			this.versionId = newValue.toString();
			break;
		}
		}
	}

	@Override
	public void a(int index, Hashtable properties, i info) {
		switch (index) {
		case 0: {
			// String fields get i.b, int fields get i.c and the boolean gets i.e;
			// serializeElements turns these into d:string, d:int and d:boolean elements.
			info.l = org.c.a.i.b;
			info.h = "applicationType";
			break;
		}
		case 1: {
			info.l = org.c.a.i.b;
			info.h = "name";
			break;
		}
		case 2: {
			info.l = org.c.a.i.b;
			info.h = "responseMessage";
			break;
		}
		case 3: {
			info.l = org.c.a.i.b;
			info.h = "securityQuestions";
			break;
		}
		case 4: {
			info.l = org.c.a.i.c;
			info.h = "statusCode";
			break;
		}
		case 5: {
			info.l = org.c.a.i.b;
			info.h = "userName";
			break;
		}
		case 6: {
			info.l = org.c.a.i.e;
			info.h = "valid";
			break;
		}
		case 7: {
			info.l = org.c.a.i.b;
			info.h = "valueList";
			break;
		}
		case 8: {
			info.l = org.c.a.i.c;
			info.h = "valueListCount";
			break;
		}
		case 9: {
			info.l = org.c.a.i.b;
			// The element name written for versionId is "versionID", which differs from the field
			// in letter case.
			info.h = "versionID";
			break;
		}
		}
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getResponseMessage() {
		return this.responseMessage;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public void setValueListCount(int valueListCount) {
		this.valueListCount = valueListCount;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public void setSecurityQuestions(String securityQuestions) {
		this.securityQuestions = securityQuestions;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}
}
