/*
 * Holds the fields of one application security message and exposes them by position through the
 * three indexed a methods, so generic code can read, write and name each field without knowing the
 * class. Each index means the same field in all three switches, from 0 for SC to 10 for
 * newPassword, and a() returns 11, the count of those indices. Values written by position arrive
 * as objects and are stored from their toString text, parsed where the field is boolean or int.
 * The typed setters and getNewPassword give direct access to some fields.
 */
package com.torbetix.auth.message;

import java.util.Hashtable;

import org.c.a.i;

public class ApplicationSecurityRequest implements org.c.a.f {

	private String SC;
	private String applicationType;

	private String securityQA;
	private String userName;
	private boolean valid;
	private String valueList;
	private int valueListCount;
	private String versionID;
	private String applicationAllowed;
	
	private String confirmPassword; 
	private String newPassword;
	
	
	@Override
	public int a() {
		// Must equal the number of cases in each switch below, so adding a field means raising
		// this and adding the same index to all three switches.
		return 11;
	}

	@Override
	public Object a(int index) {
		Object ret;

		// Primitive fields come back boxed: index 4 yields a Boolean and index 6 an Integer, and
		// any index outside 0..10 yields null.
		switch (index) {

		case 0:
			ret = SC;
			break;
		case 1:
			ret = applicationType;
			break;

			
		case 2:
			ret = securityQA;
			break;
			
			
		case 3:
			ret = userName;
			break;

		case 4:
			ret = valid;
			break;
		case 5:
			ret = valueList;
			break;
		case 6:
			ret = valueListCount;
			break;

		case 7:
			ret = versionID;
			break;
			
		case 8:
			ret = applicationAllowed;
			break;
		case 9: 
			ret = confirmPassword; 
			break;
		case 10: 
			ret = newPassword; 
			break;
			

		default:
			ret = null;
			break;
		}
		return ret;
	}

	@Override
	public void a(int index, Object value) {

		// Every case calls toString on the value, so a null value throws NullPointerException,
		// while an index outside 0..10 matches no case and changes nothing.
		switch (index) {

			
		case 0:
			SC = value.toString();
			break;

		case 1:
			applicationType = value.toString();
			break;
			
			
			
		case 2:
			securityQA = value.toString();
			break;
			
		case 3:
			userName = value.toString();
			break;

		case 4:
			// parseBoolean gives true only for the text true in any letter case, so "yes", "1" or
			// an empty string all set false.
			valid = Boolean.parseBoolean(value.toString());
			break;
		case 5:

			valueList = value.toString();
			break;
		case 6:

			// Integer.parseInt throws NumberFormatException for text such as "3.0" or "", leaving
			// the previous count in place.
			valueListCount = Integer.parseInt(value.toString());
			break;
		case 7:
			versionID = value.toString();
			break;
		case 8:
			applicationAllowed = value.toString();
			break;
		case 9: 
			confirmPassword = value.toString(); 
			break;
		case 10: 
			  newPassword = value.toString();
			  break;

		
		}

	}

	// Sets the serialized name and type of the property at the given index
	@Override
	public void a(int index, Hashtable hashtable, i infoProp) {
		// The boolean field at index 4 takes i.e and the int field at index 6 takes i.c, while
		// every string field takes i.b; the names written to h are the field names, so they must
		// stay at the same indices as the getter and setter.
		switch (index) {

		case 0:

			infoProp.l = i.b;
			infoProp.h = "SC";
			break;
		case 1:
			infoProp.l = i.b;
			infoProp.h = "applicationType";

			break;

			
			
		case 2:
			infoProp.l = i.b;
			infoProp.h = "securityQA";
			break;
			
			
		case 3:
			infoProp.l = i.b;
			infoProp.h = "userName";

			break;
		case 4:
			infoProp.l = i.e;
			infoProp.h = "valid";

			break;
		case 5:

			infoProp.l = i.b;
			infoProp.h = "valueList";
			break;
		case 6:

			infoProp.l = i.c;
			infoProp.h = "valueListCount";

			break;
		case 7:
			infoProp.l = i.b;
			infoProp.h = "versionID";
			break;
		case 8:
			infoProp.l = i.b;
			infoProp.h = "applicationAllowed";
			break;
		case 9: 
			infoProp.l = i.b;
			infoProp.h = "confirmPassword";
			break;
		case 10: 
			infoProp.l = i.b;
			infoProp.h = "newPassword";
			break;
			
		
		}

	}

	public void setSC(String SC) {
		this.SC = SC;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setValueListCount(int valueListCount) {
		this.valueListCount = valueListCount;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setValueList(String valueList) {
		this.valueList = valueList;
	}

	public void setApplicationAllowed(String applicationAllowed) {
		this.applicationAllowed = applicationAllowed;
	}

	
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	} 
		
	

}
