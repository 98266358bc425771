/*
 * Logs a web-service response to the session log and checks account-number lengths after trimming.
 * The response is appended only when it is non-null and either the caller enables logging or
 * ServiceConfig leaves logs unmasked.
 */
package com.torbetix.validation;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.session.SessionHolder;

public class ResponseLogger {

	private SessionHolder logger = null;
	
	
	public void printResponse (String lb_strResponse, boolean isLoggingEnabled) {

		logger = SessionHolder.getInstance();
		logger.loadSession("Validation=> ");
		logger.setText("ENTERING=> printResponse()");
		ServiceConfig configuration = ServiceConfig.getInstance();
		
		if (lb_strResponse != null) {
			if(isLoggingEnabled){
				logger.appendText("Response is :::: "	+ lb_strResponse);
			} else if (!configuration.isEvtLogMasked()) {
				logger.appendText("Response is :::: "	+ lb_strResponse);
			}

		}

		logger.setText("EXITING=> printResponse()");
	}
	
	public boolean isFifteenCharacters(String ls_accountNumber){
		// Null returns false, and surrounding spaces are ignored, so " 123456789012345 " counts as
		// 15.
		return ((ls_accountNumber != null) && (ls_accountNumber.trim().length() == 15))?true:false;
	}
	
	public boolean isEightCharacters(String ls_accountNumber){
		return ((ls_accountNumber != null) && (ls_accountNumber.trim().length() == 8))?true:false;
	}
}
