/*
 * Reports whether the device currently has a usable network connection by asking Android's
 * ConnectivityManager, and logs the outcome.
 */
package com.torbetix.wptmobile.handlers;

import android.content.Context;
import android.net.ConnectivityManager;

import org.apache.log4j.Logger;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.util.CommonUtils;

public class NetworkChecker {

	/* ================================================================================
	 * METHOD TO DETERMINE THE NETWORK CONNECTIVITY
	 * ==============================================================================*/

	// CHECKS FOR THE NETWORK CONNECTIVITY
	public static boolean isCoverageSufficient() {
		boolean isCoverageSufficent = false;
		Logger log = LogConfigurator.getLogger("ConnectionHandler=>");
		log.info("ENTERING=> isCoverageSufficent()");
		
		
		// CHECKS FOR NETWORK CONNECTIVITY
		try {
			Context context = ContextManager.getContext();
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// When the system returns no ConnectivityManager, the method reports true, so
			// connectivity is assumed instead of refused.
			if (!CommonUtils.isNull(cm)) {
				// All three conditions must hold: an active network exists, is available and is
				// connected. getActiveNetworkInfo is queried again for each test.
				if (!CommonUtils.isNull(cm.getActiveNetworkInfo())
						&& cm.getActiveNetworkInfo().isAvailable()
						&& cm.getActiveNetworkInfo().isConnected()) {
					isCoverageSufficent = true;
					log.debug("Internet Connection Present");
				} else {
					isCoverageSufficent = false;
					log.debug("Internet Connection Not Present");
				}
			} else {
				isCoverageSufficent = true;
			}
		} catch (Exception ex) {
			log.error("Exception in isCoverageSufficent() :: " + ex);
			// Any exception, including a null context from ContextManager failing on
			// getSystemService, yields false.
			isCoverageSufficent = false;
		}

		log.info("EXITING=> isCoverageSufficent()");
		return isCoverageSufficent;
	}
}
