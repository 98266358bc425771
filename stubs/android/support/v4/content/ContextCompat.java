/*
 * Stand-in: the support library's ContextCompat (served only inside an AAR), with the one member
 * the app calls. Hands on to the framework's permission check.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		// Uses the Context method added in Android 6.0, unlike the support library's version,
		// which calls checkPermission with the process's own pid and uid and so also runs on older
		// releases.
		return context.checkSelfPermission(permission);
	}

}
