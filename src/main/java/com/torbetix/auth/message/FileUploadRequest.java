/*
 * Carries a file upload together with its SC, TID, user, MID, standalone flag, hash, salt and time
 * stamp, exposed by position for generic readers and writers. Indices 0 to 10 mean the same field
 * in the getter, the setter and the naming switch, and a() returns 11. The file bytes at index 2
 * are the only field that is not text or a flag: the setter accepts either raw bytes or base64
 * text, and the naming switch gives that index h.a instead of a constant from i.
 */
package com.torbetix.auth.message;

import java.util.Base64;
import java.util.Hashtable;

import org.c.a.h;
import org.c.a.i;

public class FileUploadRequest implements org.c.a.f {

	private String SC;
	private String TID;
	private byte[] fileContent;
	private String fileName;
	private String userId;
	private String MID;
	private boolean isStandalone;
	private String hash;
	private String salt;
	private String timeStamp;
	
	private boolean valid ;
	
	
	@Override
	public int a() {
		// Eleven indices, 0 to 10; keep this in step with every switch below.
		return 11;
	}

	@Override
	public Object a(int index) {
		Object ret;

		switch (index) {
		case 0:
			ret = SC;
			break;
		case 1:
			ret = TID;
			break;
		// Returns the stored array itself, not a copy, so a caller that changes it changes this
		// request.
		case 2:
			ret = fileContent;
			break;
		case 3:
			ret = fileName;
			break;

		case 4:
			ret = userId;
			break;
		case 5:
			ret = valid;
			break;

		case 6:
			ret = MID;
			break;
		case 7:
			ret = isStandalone;
			break;
		case 8:
			ret = hash;
			break;
		case 9:
			ret = salt;
			break;	
		case 10:
			ret = timeStamp;
			break;

		default:
			ret = null;
			break;
		}
		return ret;
	}

	@Override
	public void a(int index, Object value) {
		
		// There is no default case: an unknown index is ignored, while a null value at a known
		// index throws NullPointerException from toString.
		switch (index) {
		case 0:
			SC = value.toString();
			break;
		case 1:
			TID = value.toString();
			break;
		// MIME decoding skips line breaks and other characters outside the base64 alphabet, so
		// text wrapped over lines decodes as if joined; a malformed base64 length still throws
		// IllegalArgumentException.
		case 2:
			// A byte array is stored as it is; any other value is taken as base64 text and decoded.
			fileContent = value instanceof byte[] ? (byte[]) value : Base64.getMimeDecoder().decode(value.toString());
			break;
		case 3:
			fileName = value.toString();
			break;
		case 4:
			userId =  value.toString();
			break;
		case 5:
			valid = Boolean.parseBoolean(value.toString());
			break;
		case 6:
			MID = value.toString();
			break;
		case 7:
			// Both flags, at 5 and 7, go through parseBoolean, so anything but true in some letter
			// case reads as false.
			isStandalone = Boolean.parseBoolean(value.toString());
			break;
		case 8:
			hash = value.toString();
			break;
		case 9:
			salt = value.toString();
			break;	
		case 10:
			timeStamp = value.toString();
			break;
		

		}
		
	}

	// Sets the serialized name and type of the property at the given index
	@Override
	public void a(int index, Hashtable hashtable, i infoProp) {
		switch (index) {
		case 0:
			infoProp.l = i.b;
			infoProp.h = "SC";
			break;
		case 1:
			infoProp.l = i.b;
			infoProp.h = "TID";
			break;
		case 2:
			infoProp.l = h.a;
			infoProp.h = "fileContent";
			break;
		case 3:
			infoProp.l = i.b;
			infoProp.h = "fileName";
			break;

		case 4:
			infoProp.l = i.b;
			infoProp.h = "userId";
			break;
		case 5:
			infoProp.l = i.e;
			infoProp.h = "valid";
			
			break;
		case 6:
			infoProp.l = i.b;
			infoProp.h = "MID";
			break;
		case 7:
			infoProp.l = i.e;
			infoProp.h = "isStandalone";
			
			break;
		case 8:
			infoProp.l = i.b;
			infoProp.h = "hash";
			break;
		case 9:
			infoProp.l = i.b;
			infoProp.h = "salt";
			break;
		case 10:
			infoProp.l = i.b;
			infoProp.h = "timeStamp";
			break;
			

		}

	}
}
