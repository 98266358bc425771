/*
 * Holds a validity flag, a value list string and its count, exposed by index with a() returning 3:
 * 0 is the flag, 1 the list and 2 the count. The getter boxes the flag and the count into Boolean
 * and Integer, and the setter parses them back from text with parseBoolean and parseInt.
 */
package com.torbetix.auth.message;

import java.util.Hashtable;

import org.c.a.i;

public class ValueListQuery implements org.c.a.f {

	private String valueList;
	private int valueListCount;
	private boolean valid;
	
	@Override
	public int a() {
		return 3;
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
		
		// No default branch, so an index outside 0..2 leaves the query unchanged, while a null
		// value throws from toString.
		switch (index) {
		case 0:
			valid = Boolean.parseBoolean(object.toString());
			break;
		case 1:
			valueList =  object.toString();
			break;
		case 2:
			// Integer.parseInt rejects text such as "2.5" or "" with NumberFormatException, and
			// the previous count stays.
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

	
}
