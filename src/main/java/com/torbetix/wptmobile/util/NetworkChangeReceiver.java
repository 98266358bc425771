/*
 * Reacts to network broadcasts: a Wi-Fi state change is only logged, while a Wi-Fi or mobile
 * disconnect opens DialogActivity with a check-signal title and message. Two helpers each read the
 * single most recent running task. The dialog is launched only when that task's top activity is in
 * this app's package and is not already DialogActivity. The shared ContextManager context supplies
 * the system services, the strings and the launch itself.
 */
package com.torbetix.wptmobile.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.screens.DialogActivity;

import org.apache.log4j.Logger;

import java.util.List;

import yes.worldpaytotal.R;

/**
 * Class listen for any changes in network connectivity status.
 * 
 */
@SuppressWarnings("unused")
public class NetworkChangeReceiver extends BroadcastReceiver {
	/** Member Variables **/
	private Logger logger = null;

	/**
	 * Method to check whether an application other than Wptmobile is on top
	 * in Android device.
	 * 
	 * @return true if the top activity belongs to another package, false otherwise.
	 */
	public static boolean isAppOnTop() {
		// Returns true when the top activity of the most recent task is in a different package,
		// and false when it is in this app's package or no task is reported.
		List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) ContextManager
				.getContext().getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningTasks(1);
		if (!taskInfo.isEmpty()) {
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (CommonUtils.equalsIgnoreCaseTrimmed(componentInfo.getPackageName(),
					ContextManager.getContext().getApplicationContext()
							.getPackageName().toString().trim())) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}// End of isAppOnTop.

	/**
	 * Compares the top activity's class name with DialogActivity's full name, so a disconnect
	 * while the dialog is already showing does not stack another one.
	 */
	private boolean isDialogActivityOnTop() {
		List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) ContextManager
				.getContext().getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningTasks(1);
		if (!taskInfo.isEmpty()) {
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (CommonUtils.equalsIgnoreCaseTrimmed(componentInfo.getClassName(),
					"com.torbetix.wptmobile.screens.DialogActivity")) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}// End of isDialogActivityOnTop.

	@Override
	public void onReceive(final Context context, final Intent intent) {

		logger = LogConfigurator.getLogger("NetworkChangeReceiver=>");
		logger.info("ENTERING=> onReceive()");

		if (CommonUtils.equalsIgnoreCaseTrimmed(intent.getAction(),
				WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (networkInfo.isConnected()) {
				logger.debug("Wifi is Connected: ");
			}
		} else if (intent.getAction().equals(
				ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			// Only Wi-Fi and mobile networks are considered; a drop on any other network type is
			// ignored.
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
					|| networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (!networkInfo.isConnected()) {
					logger.debug("Wifi / Mobile Network is Disconnected: ");

					try {
						// A false result from isAppOnTop means this app is in front, so the alert
						// appears only over the app's own screens.
						if (!isAppOnTop() && !isDialogActivityOnTop()) {
							Intent activityIntent = new Intent(ContextManager
									.getContext(), DialogActivity.class);
							// NEW_TASK is needed whenever the context used to start an activity is
							// not an Activity, and SINGLE_TOP reuses a DialogActivity already at
							// the top instead of creating another.
							activityIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activityIntent
									.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// The title and message are passed as the TITLE and DESCRIPTION
							// extras.
							activityIntent
									.putExtra(
											"TITLE",
											ContextManager
													.getContext()
													.getString(
															R.string.title_check_mob_signal));
							activityIntent.putExtra("DESCRIPTION",
									ContextManager.getContext().getString(
											R.string.msg_check_mob_signal));
							ContextManager.getContext().startActivity(
									activityIntent);
						}
					} catch (Exception e) {
						// Any failure while checking tasks or starting the dialog is logged, and
						// the broadcast is otherwise dropped.
						logger.error("Exception:: " + e);
					}
				}
			}
		}
		logger.info("EXITING=> onReceive()");
	}// End of onReceive.
}
