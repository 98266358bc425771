/*
 * Maps a user-details response into a UserDetailsResponse and stores it in the RequestContext
 * session-response slot. Reading starts only when d reports statusCode. Code 0 copies the user
 * fields, version id and value-list count, and other codes copy only code and message. The
 * singleton rewrites its response field each call. A null input or caught exception stores null,
 * and only exceptions set 5036, 5037 or 5034 on the context.
 */
package com.torbetix.response.parsers;

import org.c.a.j;

import com.torbetix.session.SessionHolder;
import com.torbetix.dto.UserDetailsResponse;
import com.torbetix.storemanager.webservice.RequestContext;

/**
 * Class SessionTimeOutParser represents parser for session time out
 * 
 * @see UserDetailsResponse
 * @see RequestContext
 * @see SessionHolder
 */
public class SessionTimeOutParser {

	static SessionTimeOutParser instance = null;
	private UserDetailsResponse response = new UserDetailsResponse();
	private SessionHolder logger = null;

	/**
	 * Method getInstance() returns instance of SessionTimeOutParser
	 * 
	 * @return SessionTimeOutParser Instance
	 */
	public static SessionTimeOutParser getInstance() {
		// instanceof on the typed field is false only while it is null, so the first call creates
		// the instance.
		if (!(instance instanceof SessionTimeOutParser))
			instance = new SessionTimeOutParser();
		return instance;
	}

	/**
	 * Method parse() represents parser for session time out
	 * 
	 * @param responseJSON
	 *            Service response object
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see UserDetailsResponse
	 * @see RequestContext
	 * @see SessionHolder
	 */
	public RequestContext parse(j responseJSON, RequestContext requestContext)

	{

		logger = SessionHolder.getInstance();
		logger.loadSession("SessionTimeOutHelper=> ");
		logger.setText("ENTERING=> parse()");

		response = new UserDetailsResponse();

		if (responseJSON != null) {
			try {
				logger.appendText("UserResponse is not null");

				// When d is false for statusCode, an empty UserDetailsResponse is stored rather
				// than null.
				if (responseJSON.d("statusCode")) {
					if (Integer.parseInt(String.valueOf(responseJSON
							.c("statusCode"))) == 0) {

						response.setApplicationType(String.valueOf(responseJSON
								.c("applicationType")));
						response.setName(String.valueOf(responseJSON
								.c("name")));
						response.setResponseMessage(String.valueOf(responseJSON
								.c("responseMessage")));
						response.setSecurityQuestions(String
								.valueOf(responseJSON.c("securityQuestions")));
						response.setStatusCode(Integer.parseInt(String
								.valueOf(responseJSON.c("statusCode"))));
						response.setUserName(String.valueOf(responseJSON
								.c("userName")));

						response.setValid(Boolean.parseBoolean(String
								.valueOf(responseJSON.c("valid"))));

						// valueListCount is parsed without a presence check; a non-numeric value
						// throws NumberFormatException, lands in the general catch with 5034, and
						// discards every field set above.
						response.setValueListCount(Integer.parseInt(String
								.valueOf(responseJSON.c("valueListCount"))));

						response.setVersionId(String.valueOf(responseJSON
								.c("versionID")));

					} else {
						// E.g. statusCode 9 stores 9 and the message, and the success-only fields
						// keep their defaults.
						response.setStatusCode(Integer.parseInt(String
								.valueOf(responseJSON.c("statusCode"))));
						response.setResponseMessage(String.valueOf(responseJSON
								.c("responseMessage")));
					}
				}
			} catch (NullPointerException e) {
				response = null;
				requestContext.setStatusCode(5036);
				logger.setRaw("NullPointer Exception in parse :: " + e);
			} catch (ArrayIndexOutOfBoundsException e) {
				response = null;
				requestContext.setStatusCode(5037);
				logger.setRaw("Array Index OutOfBounds Exception in parse :: "
						+ e);
			} catch (Exception e) {
				response = null;
				requestContext.setStatusCode(5034);
				logger.setRaw("Exception in parse :: " + e);
			}
		} else {
			logger.appendText("UserResponse is null");
			// No status code is set on the context for a null input.
			response = null;
		}
		// Stored in the session-response slot, which addRenewFilter seeds with -1.
		requestContext.setSessionResponse(response);

		logger.setText("EXITING=> parse()");
		return requestContext;

	}

}
