/*
 * Carries mid, tid, hash, salt, time stamp, user id and a validity flag, exposed by index 0 to 6
 * with a() returning 7. The naming switch writes MID and TID in capitals although the fields are
 * lower case, so the names other code sees differ from the field names. The six strings can be set
 * through typed setters or by index; valid is set only by index, through parseBoolean.
 */
package com.torbetix.auth.message;

import java.util.Hashtable;

import org.c.a.i;

public class TransactionAuthMessage  implements org.c.a.f  {
	
	private String mid ;
	private String tid ;
	private String hash;
	private String salt;
	private String timeStamp;
	private String userId;
	
	private boolean valid ;
	
	
	@Override
	public int a() {
		return 7;
	}

	@Override
	public Object a(int index) {
		Object ret;

		// Index 6 returns the flag boxed as a Boolean; any index outside 0..6 returns null.
		switch (index) {
		case 0:
			ret = mid;
			break;
		case 1:
			ret = tid;
			break;
		case 2:
			ret = hash;
			break;
		case 3:
			ret = salt;
			break;
		case 4:
		ret = timeStamp;
		break;
		case 5:
			ret = userId;
			break;
		
		case 6:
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
		
		switch (index) {
		case 0:
			mid =  value.toString();
			break;
		case 1:
			tid = value.toString();
			break;
		case 2:
			hash = value.toString();
			break;
		case 3:
			salt =  value.toString();
			break;
		case 4:
			timeStamp =  value.toString();
			break;
		case 5:
			userId =  value.toString();
			break;
		case 6:
			// Text other than true, in any letter case, gives false.
			valid = Boolean.parseBoolean(value.toString());
			break;
		

		}
		
	}

	// Sets the serialized name and type of the property at the given index
	@Override
	public void a(int index, Hashtable hashtable, i infoProp) {
		// The order of names must follow the getter and setter indices 0 to 6, since nothing else
		// ties a name to its field.
		switch (index) {
		case 0:
			infoProp.l = i.b;
			infoProp.h = "MID";
			break;
		case 1:
			infoProp.l = i.b;
			infoProp.h = "TID";
			break;
		case 2:
			infoProp.l = i.b;
			infoProp.h = "hash";
			break;
		case 3:
			infoProp.l = i.b;
			infoProp.h = "salt";

			break;
		case 4:
			infoProp.l = i.b;
			infoProp.h = "timeStamp";

			break;
		case 5:
			infoProp.l = i.b;
			infoProp.h = "userId";

			break;
		case 6:
			infoProp.l = i.b;
			infoProp.h = "valid";
			break;
		

		}

	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	
}
