/*
 * Carries a user name, role, SC and application type, readable, writable and nameable by index 0
 * to 3 with a() returning 4. SC sits at index 2 and applicationType at 3, and all three indexed
 * methods follow that order. There is no typed setter for SC, so it can be set only through the
 * indexed setter.
 */
package com.torbetix.auth.message;

import java.util.Hashtable;

import org.c.a.i;

public class SecurityCodeRequest  implements org.c.a.f  {
	
	private String userName;
	private String role;
	private String applicationType;
	
	private String SC;

	@Override
	public int a() {
		return 4;
	}

	@Override
	public Object a(int index) {
		Object ret;

		switch (index) {
		case 0:
			ret = userName;
			break;
		case 1:
			ret = role;
			break;
		case 2:
			ret = SC;
			break;
		case 3:
			ret = applicationType;
			break;
		
		default:
			ret = null;
			break;
		}
		return ret;
	}

	@Override
	public void a(int index, Object value) {
		
		// Every field is a string taken from toString, so a null value throws and an unknown index
		// changes nothing.
		switch (index) {
		case 0:
			userName =  value.toString();
			break;
			
		case 1:
			role =  value.toString();
			break;
			
		case 2:
			SC = value.toString();
			break;
		case 3:
			applicationType =  value.toString();
			break;
		
	
		

		}
		
	}

	// Sets the serialized name and type of the property at the given index
	@Override
	public void a(int index, Hashtable hashtable, i infoProp) {
		switch (index) {
		case 0:
			infoProp.l = i.b;
			infoProp.h = "userName";
			break;
			
		case 1:
			infoProp.l = i.b;
			infoProp.h = "role";

			break;
			
		case 2:
			infoProp.l = i.b;
			infoProp.h = "SC";

			break;
			
		case 3:
			infoProp.l = i.b;
			infoProp.h = "applicationType";
			break;
		
			

		}

	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}


}
