package com.torbetix.response.parsers;

import org.c.a.j;

import com.torbetix.session.SessionHolder;
import com.torbetix.dto.SettingsBean;
import com.torbetix.storemanager.webservice.RequestContext;

/**
 * Class UserLogParser represents parser for user log
 * 
 * @see SettingsBean
 * @see RequestContext
 * @see SessionHolder
 */
public class UserLogParser {
	private static UserLogParser instance = null;
	public static boolean logEnabled = false;
	private SettingsBean response = new SettingsBean();
	private SessionHolder logger = null;

	/**
	 * Method getInstance() returns instance of UserLogParser
	 * 
	 * @return UserLogParser Instance
	 */
	public static UserLogParser getInstance() {
		if (!(instance instanceof UserLogParser)) {
			instance = new UserLogParser();
		}
		return instance;
	}

	/**
	 * Method parse() represents parser for user log
	 * 
	 * @param responseJSON
	 *            Service response object
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see SettingsBean
	 * @see RequestContext
	 * @see SessionHolder
	 */
	public RequestContext parse(j responseJSON, RequestContext requestContext) {
		try {
			logger = SessionHolder.getInstance();
			logger.loadSession("UserLogHelper=> ");
			logger.setText("ENTERING=> parse()");

			response = new SettingsBean();

			if (responseJSON != null) {
				logger.appendText("UserAppLogRetrievalResponse is not null");
				// Both branches store statusCode in size and responseMessage in label. Only the
				// success branch reads valid.
				if (Integer.parseInt(String.valueOf(responseJSON
						.c("statusCode"))) == 0) {
					response.setSize(Integer.parseInt(String
							.valueOf(responseJSON.c("statusCode"))));
					response.setLabel(String.valueOf(responseJSON
							.c("responseMessage")));
					// When this check fails, enabled keeps its default.
					if (responseJSON.d("valid")) {
						response.setEnabled(Boolean.parseBoolean(String
								.valueOf(responseJSON.c("valid"))));
					}
				} else {
					response.setSize(Integer.parseInt(String
							.valueOf(responseJSON.c("statusCode"))));
					response.setLabel(String.valueOf(responseJSON
							.c("responseMessage")));
				}
			} else {
				logger.appendText("UserAppLogRetrievalResponse is null");
				response = null;
			}
		} catch (NullPointerException e) {
			// Catch order runs from specific to general, and Throwable must come last.
			response = null;
			requestContext.setStatusCode(5036);
			logger.setRaw("NullPointer Exception in parse :: " + e);
		} catch (ArrayIndexOutOfBoundsException e) {
			response = null;
			requestContext.setStatusCode(5037);
			logger.setRaw("Array Index OutOfBounds Exception in parse :: " + e);
		} catch (Exception e) {
			response = null;
			requestContext.setStatusCode(5034);
			logger.setRaw("Exception in parse :: " + e);
		} catch (Throwable e) {
			// Errors reach this branch. It nulls the response but leaves the context status code
			// unchanged.
			response = null;
			logger.setRaw("Exception =>parse() :: " + e);
		} 
		// Stored in the password-response slot, which addLogoutFilter seeds with -1.
		requestContext.setPasswordResponse(response);
		logger.setText("EXITING=> parse()");
		return requestContext;
	}

}
