/*
 * Stand-in: the support library's ActivityCompat (served only inside an AAR), with the one member
 * the app calls. Hands on to the framework's permission request.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Calls the framework method at every API level, unlike the support library's version,
		// which on releases before Android 6.0 answers through the activity's result callback
		// instead.
		activity.requestPermissions(permissions, requestCode);
	}

}
