/*
 * Turns a session-renewal response into a SecurityResponse and stores it on the RequestContext
 * through setMerchantResponse. It reads anything only when d reports statusCode. Code 0 copies
 * message, securityContext, timeStamp, code and valid, and any other code copies just code and
 * message. A null input or caught exception stores null, and only exceptions also set a status
 * code on the context.
 */
package com.torbetix.response.parsers;

import org.c.a.j;

import com.torbetix.session.SessionHolder;
import com.torbetix.dto.SecurityResponse;
import com.torbetix.storemanager.webservice.RequestContext;

/**
 * Class RenewSessionParser represents parser for renewing session
 * 
 * @see SecurityResponse
 * @see RequestContext
 * @see SessionHolder
 */
public class RenewSessionParser {

	static RenewSessionParser instance = null;
	private SecurityResponse response = new SecurityResponse();
	private SessionHolder logger = null;

	/**
	 * Method getInstance() returns instance of RenewSessionParser
	 * 
	 * @return RenewSessionParser Instance
	 */
	public static RenewSessionParser getInstance() {
		// instanceof is false only while the typed field is null, so the first call creates the
		// instance.
		if (!(instance instanceof RenewSessionParser))
			instance = new RenewSessionParser();
		return instance;
	}

	/**
	 * Method parse() represents parser for renewing session
	 * 
	 * @param responseJSON
	 *            Service response object
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see SecurityResponse
	 * @see RequestContext
	 * @see SessionHolder
	 */
	public RequestContext parse(j responseJSON, RequestContext requestContext)

	{

		logger = SessionHolder.getInstance();
		logger.loadSession("RenewSessionHelper=> ");
		logger.setText("ENTERING=> parse()");

		response = new SecurityResponse();

		if (responseJSON != null) {
			try {

				// If d is false for statusCode, an empty SecurityResponse, not null, is stored and
				// no status code is set.
				if (responseJSON.d("statusCode")) {
					if (Integer.parseInt(String.valueOf(responseJSON
							.c("statusCode"))) == 0) {
						response.setResponseMessage(String.valueOf(responseJSON
								.c("responseMessage")));
						response.setSecurityContext(String.valueOf(responseJSON
								.c("securityContext")));
						response.setStatusCode(Integer.parseInt(String
								.valueOf(responseJSON.c("statusCode"))));
						response.setTimeStamp(String.valueOf(responseJSON
								.c("timeStamp")));
						// Boolean.parseBoolean gives false for anything but a case-insensitive
						// "true".
						response.setValid(Boolean.parseBoolean(String
								.valueOf(responseJSON.c("valid"))));
					} else {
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
			logger.appendText("renewSessionResponse is null");
			response = null;
		}
		// addLogFilter seeds this merchant-response slot with a SecurityResponse whose status code
		// is -1; this call replaces it with the parsed object or null.
		requestContext.setMerchantResponse(response);

		logger.setText("EXITING=> parse()");
		return requestContext;

	}

}
