/*
 * Turns a service response object into a ResultHolder and stores it on the RequestContext through
 * setAuthenticateUserResponse. A lazily created singleton keeps the response and logger in
 * instance fields that each parse call overwrites. The statusCode value picks the branch: 0 copies
 * the message plus the optional securityContext, timeStamp and valid values, and any other code
 * keeps only the code and message. A null input or any caught exception leaves a null result, and
 * only exceptions also set a numeric status code on the context.
 */
package com.torbetix.response.parsers;

import org.c.a.j;

import com.torbetix.session.SessionHolder;
import com.torbetix.dto.ResultHolder;
import com.torbetix.storemanager.webservice.RequestContext;

/**
 * Class AuthenticateUserParser represents parser for user authentication
 * 
 * @see ResultHolder
 * @see RequestContext
 * @see SessionHolder
 */
public class AuthenticateUserParser {

	private static AuthenticateUserParser instance = null;
	private ResultHolder response = null;
	private SessionHolder logger = null;

	/**
	 * Method getInstance() returns instance of AuthenticateUserParser
	 * 
	 * @return AuthenticateUserParser Instance
	 */
	public static AuthenticateUserParser getInstance() {
		// The field is typed AuthenticateUserParser, so instanceof is false only while it is null;
		// the first call creates the instance and later calls reuse it.
		if (!(instance instanceof AuthenticateUserParser))
			instance = new AuthenticateUserParser();
		return instance;
	}

	/**
	 * Method parse() represents parser for user authentication
	 * 
	 * @param responseJSON
	 *            Service response object
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see ResultHolder
	 * @see SessionHolder
	 * @see RequestContext
	 */
	public RequestContext parse(j responseJSON, RequestContext requestContext) {
		logger = SessionHolder.getInstance();
		logger.loadSession("AuthenticateUserHelper=> ");
		logger.setText("ENTERING=> parse()");

		response = new ResultHolder();

		try {
			if (responseJSON != null) {
				logger.appendText("AuthenticateUserResponse is not null");
				// Integer.parseInt throws NumberFormatException on a non-numeric code such as
				// "abc"; that falls to the general Exception handler, giving 5034 and a null
				// result.
				if (Integer.parseInt(String.valueOf(responseJSON
						.c("statusCode"))) == 0) {
					response.setCount(Integer.parseInt(String
							.valueOf(responseJSON.c("statusCode"))));
					response.setMessage(String.valueOf(responseJSON
							.c("responseMessage")));

					// Each optional field is copied only when d returns true for its key;
					// otherwise that setter is skipped and the ResultHolder keeps its default.
					if (responseJSON.d("securityContext")) {
						response.setName(String.valueOf(responseJSON
								.c("securityContext")));
					}

					if (responseJSON.d("timeStamp")) {
						response.setReference(String.valueOf(responseJSON
								.c("timeStamp")));
					}

					if (responseJSON.d("valid"))
						response.setEnabled(Boolean.parseBoolean(String
								.valueOf(responseJSON.c("valid"))));

				} else {
					response.setCount(Integer.parseInt(String
							.valueOf(responseJSON.c("statusCode"))));
					response.setMessage(String.valueOf(responseJSON
							.c("responseMessage")));

				}
			} else {
				logger.appendText("AuthenticateUserResponse is null");
				// A null input stores null but sets no status code on the context.
				response = null;
			}
		} catch (NullPointerException e) {
			response = null;
			// Catch order matters: NullPointerException and ArrayIndexOutOfBoundsException are
			// matched before the general Exception, so they get 5036 and 5037 rather than 5034.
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
		}

		// requestContext must be non-null, since it is used here outside the try as well as in the
		// handlers.
		requestContext.setAuthenticateUserResponse(response);
		logger.setText("EXITING=> parse()");
		return requestContext;
	}

}
