/*
 * Holds a login attempt's user name, password, role, application type and mobile identification
 * number, and lets generic code read, write and name them by index 0 to 4, with a() returning 5.
 * All five fields are strings, so the setter stores each value's toString text and the naming
 * switch gives every index i.b. The typed setters and getUserName serve code that fills or
 * inspects the request directly; mobileIdentificationNumber is reachable only through the indexed
 * methods.
 */
package com.torbetix.auth.message;

import java.util.Hashtable;

import org.c.a.i;

public class LoginRequest  implements org.c.a.f  {
	
	private String userName;
	private String password;
	private String role;
	private String applicationType;
	private String mobileIdentificationNumber;

	

	@Override
	public int a() {
		return 5;
	}

	@Override
	public Object a(int index) {
		Object ret;

		switch (index) {
		case 0:
			ret = userName;
			break;
		case 1:
			ret = password;
			break;
		case 2:
			ret = role;
			break;
		case 3:
			ret = applicationType;
			break;
		case 4:
			ret = mobileIdentificationNumber;
			break;
		default:
			ret = null;
			break;
		}
		return ret;
	}

	@Override
	public void a(int index, Object value) {
		
		// A null value throws NullPointerException from toString; an index outside 0..4 falls
		// through with no change.
		switch (index) {
		case 0:
			userName =  value.toString();
			break;
		
		case 1:
			password =  value.toString();
			break;
		case 2:
			role =  value.toString();
			break;
			
		case 3:
			applicationType =  value.toString();
			break;
		case 4:
			mobileIdentificationNumber =  value.toString();
			break;
		
		

		}
		
	}

	// Sets the serialized name and type of the property at the given index
	@Override
	public void a(int index, Hashtable table, i infoProp) {
		// The names must stay in the same index order as the getter and setter, since the three
		// switches are matched only by index.
		switch (index) {
		case 0:
			infoProp.l = i.b;
			infoProp.h = "userName";
			break;
		case 1:
			infoProp.l = i.b;
			infoProp.h = "password";

			break;
		case 2:
			infoProp.l = i.b;
			infoProp.h = "role";

			break;
		case 3:
			infoProp.l = i.b;
			infoProp.h = "applicationType";
			break;
		case 4:
			infoProp.l = i.b;
			infoProp.h = "mobileIdentificationNumber";
			break;
	
		

		}
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	
}
