package com.torbetix.response.parsers;

import org.c.a.j;

import com.torbetix.session.SessionHolder;
import com.torbetix.dto.StatusResponse;
import com.torbetix.storemanager.webservice.RequestContext;

/**
 * Class LogoutParser represents parser for user logout
 * 
 * @see StatusResponse
 * @see RequestContext
 * @see SessionHolder
 */
public class LogoutParser {

	static LogoutParser instance = null;
	/**
	 * Overwritten at the start of every parse.
	 */
	private StatusResponse response = new StatusResponse();
	private SessionHolder logger = null;

	/**
	 * Method getInstance() returns instance of LogoutParser
	 * 
	 * @return LogoutParser Instance
	 */
	public static LogoutParser getInstance() {
		if (!(instance instanceof LogoutParser))
			instance = new LogoutParser();
		return instance;
	}

	/**
	 * Method parse() represents parser for user logout
	 * 
	 * @param responseJSON
	 *            Service response object
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see StatusResponse
	 * @see RequestContext
	 * @see SessionHolder
	 */
	public RequestContext parse(j responseJSON, RequestContext requestContext)

	{

		logger = SessionHolder.getInstance();
		logger.loadSession("LogoutHelper=> ");
		logger.setText("ENTERING=> parse()");
		// A new object is made on each call. It is set to null when the input is null or parsing
		// throws.
		response = new StatusResponse();
		if (responseJSON != null) {
			try {
				logger.appendText("LogoutResponse is not null");
				// statusCode 0 also copies valid. Any other code keeps only the code and message.
				if (Integer.parseInt(String.valueOf(responseJSON
						.c("statusCode"))) == 0) {
					response.setResponseMessage(String.valueOf(responseJSON
							.c("responseMessage")));
					response.setStatusCode(Integer.parseInt(String
							.valueOf(responseJSON.c("statusCode"))));
					response.setValid(Boolean.parseBoolean(String
							.valueOf(responseJSON.c("valid"))));
				} else {
					response.setStatusCode(Integer.parseInt(String
							.valueOf(responseJSON.c("statusCode"))));
					response.setResponseMessage(String.valueOf(responseJSON
							.c("responseMessage")));
				}
			} catch (NullPointerException e) {
				// Exceptions map to 5036, 5037 or 5034 on the context, and the subclasses must
				// precede Exception.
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
			logger.appendText("LogoutResponse is null");
			response = null;
		}

		// Stored in the user-app-log-response slot, which addLoginFilter seeds with -1.
		requestContext.setUserAppLogResponse(response);
		logger.setText("EXITING=> parse()");
		return requestContext;
	}

}
