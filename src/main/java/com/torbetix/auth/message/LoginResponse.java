/*
 * Returns the outcome of a login: the same user fields as the request plus a validity flag,
 * readable, writable and nameable by index 0 to 5, with a() returning 6. The index order differs
 * from LoginRequest, starting with applicationType and mobileIdentificationNumber, so code must
 * not reuse one class's indices for the other. Only the flag is not a string; it is parsed from
 * text on the way in and named with i.e.
 */
package com.torbetix.auth.message;

import java.util.Hashtable;

import org.c.a.i;

public class LoginResponse implements org.c.a.f {
	
	private  String applicationType;
	private  String mobileIdentificationNumber;
	private String userName;
	private String password;
	private String role;
	private boolean valid;
	
	
	@Override
	public int a() {
		return 6;
	}

	@Override
	public Object a(int index) {
		Object ret;

		switch (index) {
		case 0:
			ret = applicationType;
			break;
		case 1:
			ret = mobileIdentificationNumber;
			break;
		case 2:
			ret = userName;
			break;
		case 3:
			ret = password;
			break;
		case 4:
			ret = role;
			break;
		// The primitive flag is boxed to a Boolean on the way out.
		case 5:
			ret = valid;
			break;

		default:
			ret = null;
			break;
		}
		return ret;
	}

	@Override
	public void a(int index, Object value) {
		
		// String fields take the value's toString text; a null value throws NullPointerException,
		// and an index outside 0..5 is ignored.
		switch (index) {
		case 0:
			applicationType =  value.toString();
			break;
		case 1:
			mobileIdentificationNumber =  value.toString();
			break;
		
		case 2:
			userName = value.toString();
			break;
		case 3:
			password =  value.toString();
			break;
		case 4:
			role =  value.toString();
			break;
			
		case 5:
			// Any text but true, in any letter case, sets the flag to false.
			valid = Boolean.parseBoolean(value.toString());
			break;
		

		}
		
	}

	// Sets the serialized name and type of the property at the given index
	@Override
	public void a(int index, Hashtable table, i infoProp) {
		switch (index) {
		case 0:
			infoProp.l = i.b;
			infoProp.h = "applicationType";
			break;
		case 1:
			infoProp.l = i.b;
			infoProp.h = "mobileIdentificationNumber";

			break;
		case 2:
			infoProp.l = i.b;
			infoProp.h = "userName";

			break;
		case 3:
			infoProp.l = i.b;
			infoProp.h = "password";
			break;
		case 4:
			infoProp.l = i.b;
			infoProp.h = "role";
			break;
		case 5:
			infoProp.l = i.e;
			infoProp.h = "valid";
			break;

		}

	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRole(String role) {
		this.role = role;
	}

	
}
