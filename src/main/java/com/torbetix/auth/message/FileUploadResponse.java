/*
 * Returns an uploaded file's bytes, name, user id and a validity flag, exposed by position with
 * a() reporting the four indices 0 to 3. Indexing starts with the file bytes here, so the same
 * field sits at a different index than in FileUploadRequest and the two classes' indices must not
 * be mixed.
 */
package com.torbetix.auth.message;

import java.util.Hashtable;

import org.c.a.h;
import org.c.a.i;

public class FileUploadResponse implements org.c.a.f {

	private String userId;
	
	private byte[] fileContent ;
	private String fileName ;
	private boolean valid;
	
	@Override
	public int a() {
		return 4;
	}

	@Override
	public Object a(int index) {
		Object ret;

		switch (index) {
		
	
			
		// Hands back the stored array itself, so a caller that modifies it changes this response.
		case 0:
			ret = fileContent;
			break;
		case 1:
			ret = fileName;
			break;

		case 2:
			ret = userId;
			break;
		case 3:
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
		
		// Index 3 parses with parseBoolean, so only true in any letter case sets the flag; unknown
		// indices are ignored and a null value throws.
		switch (index) {
	
		
		case 0:
			// A byte array is kept as is; any other value is read as base64 text and decoded.
			fileContent = value instanceof byte[] ? (byte[]) value : java.util.Base64.getMimeDecoder().decode(value.toString());
			break;
		case 1:
			fileName = value.toString();
			break;
		case 2:
			userId =  value.toString();
			break;
		case 3:
			valid = Boolean.parseBoolean(value.toString());
			break;
	
		

		}
		
	}

	// Sets the serialized name and type of the property at the given index
	@Override
	public void a(int index, Hashtable hashtable, i infoProp) {
		switch (index) {
		
		
		// Index 0 uses h.a like the request's file bytes; the other indices use constants from i,
		// with i.e only for the boolean.
		case 0:
			infoProp.l = h.a;
			infoProp.h = "fileContent";
			break;
		case 1:
			infoProp.l = i.b;
			infoProp.h = "fileName";
			break;

		case 2:
			infoProp.l = i.b;
			infoProp.h = "userId";
			break;
		case 3:
			infoProp.l = i.e;
			infoProp.h = "valid";
			break;
			

		}

	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	



}
