/*
 * Holds a validity flag, a value list and its count, with the getter, the setter and the naming
 * switch each handling indices 0 to 2 in that order while a() returns 2. The typed setters let
 * producing code fill all three fields directly, and the indexed setter parses the flag and the
 * count from text.
 */
package com.torbetix.auth.message;

import java.util.Hashtable;

import org.c.a.i;

public class ValueListResult  implements org.c.a.f{

	private String valueList;
	private int valueListCount;
	private boolean valid;

	
	
	@Override
	public int a() {
		return 2;
	}

	@Override
	public Object a(int index) {
		Object ret;
		switch (index) {
		case 0:
			ret = valid;
			break;
		case 1:
			ret = valueList;
			break;
		case 2:
			// The int count comes back boxed as an Integer.
			ret = valueListCount;
			break;
		default:
			ret = null;
			break;
		}

		return ret;
	}

	@Override
	public void a(int index, Object object) {
		
		switch (index) {
		case 0:
			// Only the text true, in any letter case, sets valid; everything else clears it.
			valid = Boolean.parseBoolean(object.toString());
			break;
		case 1:
			valueList =  object.toString();
			break;
		case 2:
			// Non-numeric text throws NumberFormatException and keeps the old count.
			valueListCount = Integer.parseInt(object.toString());
			break;
		

		}
		
	}

	// Sets the serialized name and type of the property at the given index
	@Override
	public void a(int index, Hashtable table, i infoProp) {
		switch (index) {
		case 0:
			infoProp.l = i.e;
			infoProp.h = "valid";
			break;
		case 1:
			infoProp.l = i.b;
			infoProp.h = "valueList";

			break;
		case 2:
			infoProp.l = i.c;
			infoProp.h = "valueListCount";

			break;
		

		}
	}

	public void setValueList(String valueList) {
		this.valueList = valueList;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setValueListCount(int valueListCount) {
		this.valueListCount = valueListCount;
	}
	
}
