package com.torbetix.wptmobile.context;

import android.app.Activity;
import android.content.Context;

import com.torbetix.evt.util.MessageSigner;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.config.TerminalSettings;
import com.torbetix.wptmobile.screens.Login;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This program contains all method/s required for handling activities and displaying screens on device.
 * 
 */
public class ContextManager {

	/**
	 * Initializing the logger module
	 */
	private static Logger logger = null;

	/**
	 * Declaring a static variable for storing the context of the first screen
	 * to be displayed on the device.
	 */
	private static Context currentContext = null;

	/**
	 * Having an array object to keep references of all the
	 * displayed activities on the device
	 */
	public static List<Context> activities = new ArrayList<Context>();

	/**
	 * Having an array object to keep references of the pending
	 * activities on the device.
	 */
	public static List<Context> pendingActivities = new ArrayList<Context>();

	/**
	 * This method is used to get context of Login Screen.
	 * @return context of the first screen to be displayed on device.
	 */
	public static Context getContext() {
		// The logger is rebuilt on every call, so it exists before the catch block below can use
		// it.
		logger = Logger.getLogger("ContextBean=>");
		AppState appState = AppState.getInstance();
		try {

			// Setup runs only while no context is cached. Later calls return the cached value
			// untouched until setContext replaces it; passing null to setContext makes the next
			// call run setup again.
			if (CommonUtils.isNull(currentContext)) {

				// The context is cached before the settings lookup. If a later step throws, the
				// exception is only logged, this instance stays cached, and the remaining setup is
				// not retried on later calls.
				currentContext = (Context) Login.class.newInstance();
				
				PrefsStore storeData = new PrefsStore();
				ServiceConfig webService = ServiceConfig.getInstance();
				MessageSigner messageSigner = MessageSigner.getInstance();
				// ServiceConfig receives the new context before the settings are read through that
				// same context.
				webService.setContext(currentContext);
				TerminalSettings merchantSettings = (TerminalSettings) storeData
						.getApplicationResource(currentContext,
								TerminalSettings.class);
				appState.setPendingMessage(messageSigner.decryptField(
						merchantSettings.getTerminalId(),
						messageSigner.getCodeValue('d')));
				appState.setServiceHost(merchantSettings.getMerchantId());

			}
		} catch (Exception e) {
			logger.error("Exception in getContext() :: " + e);
		}

		return currentContext;

	}
	
	/**
	 * This method is used to set the context of the screen in which an activity is to be displayed.
	 * @param context context of the selected screen.
	 */
	public static void setContext(Context context) {

		currentContext = context;

	}

	/**
	 * This method is used to finish all the currently displayed activities on the device.
	 */
	public static void finishActivities() {

		// Every non-null entry is cast to Activity, so a non-Activity Context here throws
		// ClassCastException. Null entries are skipped.
		for (Context activity : activities) {

			if (!CommonUtils.isNull(activity)) {

				((Activity) activity).finish();

			}
		}

		// The list is cleared only after the loop, because removing entries during a for-each
		// would throw ConcurrentModificationException.
		activities.clear();

	}

	/**
	 * This method is used to finish the pending activities on the device.
	 */
	public static void finishPendingActivities() {

		for (Context activity : pendingActivities) {

			if (!CommonUtils.isNull(activity)) {

				((Activity) activity).finish();

			}

		}

		// Cleared after the loop for the same reason as finishActivities.
		pendingActivities.clear();

	}

}
