/*
 * Carries a user name, SC, application type, a validity flag and TID, indexed 0 to 4 with a()
 * returning 5. The flag at index 3 is the only non-string field: the getter boxes it to a Boolean,
 * the setter parses it with parseBoolean and the naming switch gives it i.e. The typed setters
 * cover every field except the flag, which is set only by index.
 */
package com.torbetix.auth.message;

import java.util.Hashtable;

import org.c.a.i;

public class TerminalSecurityResponse  implements org.c.a.f  {

	private String userName;
	private String SC;
	private String applicationType;
	private boolean valid;
	private String TID;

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
			ret = SC;
			break;
		case 2:
			ret = applicationType;
			break;
		case 3:
			ret = valid;
			break;
		case 4:
			ret = TID;
			break;
		
		
		default:
			ret = null;
			break;
		}
		return ret;
	}

	@Override
	public void a(int index, Object value) {
		
		// An index outside 0..4 changes nothing; a null value throws NullPointerException from
		// toString.
		switch (index) {
		case 0:
			userName =  value.toString();
			break;
			
		case 1:
			SC = value.toString();
			break;
			
		case 2:
			applicationType =  value.toString();
			break;
		// Only the text true, ignoring case, makes valid true.
		case 3:
			valid = Boolean.parseBoolean(value.toString());
			break;
		
			
		case 4:
			TID = value.toString();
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
			infoProp.h = "SC";

			break;
			
		case 2:
			infoProp.l = i.b;
			infoProp.h = "applicationType";

			break;
			
		case 3:
			infoProp.l = i.e;
			infoProp.h = "valid";
			break;
			
		case 4:
			infoProp.l = i.b;
			infoProp.h = "TID";
			break;
	
		

		}

	}

	public void setSC(String SC) {
		this.SC = SC;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setTID(String TID) {
		this.TID = TID;
	}

	
}
