/*
 * Sends an application type and a user id, both strings, readable and writable by index 0 and 1
 * with a() returning 2; the naming switch gives both i.b.
 */
package com.torbetix.auth.message;

import java.util.Hashtable;

import org.c.a.i;

public class UserIdRequest  implements org.c.a.f  {
	
	private String applicationType;
		
	
	private String userId;
	
	

	@Override
	public int a() {
		return 2;
	}

	@Override
	public Object a(int index) {
		Object ret;

		switch (index) {
		
		case 0:
			ret = applicationType;
			break;
		case 1:
			ret = userId;
			break;
		
		
		default:
			ret = null;
			break;
		}
		return ret;
	}

	@Override
	public void a(int index, Object value) {
		
		// A null value throws from toString; indices other than 0 and 1 are ignored.
		switch (index) {
		
		case 0:
			applicationType =  value.toString();
			break;
			
		case 1:
			userId =  value.toString();
			break;
			
		
	
		

		}
		
	}

	// Sets the serialized name and type of the property at the given index
	@Override
	public void a(int index, Hashtable hashtable, i infoProp) {
		// Names must stay paired with the same indices as the getter and setter.
		switch (index) {
		
		case 0:
			infoProp.l = i.b;
			infoProp.h = "applicationType";
			break;
		case 1:
			infoProp.l = i.b;
			infoProp.h = "userId";

			break;
		
			

		}

	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	


}
