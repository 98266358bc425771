/*
 * Maps a flat login-validation response into a LoginResponse and stores it in the RequestContext
 * renew-session-response slot. A statusCode of 0 copies every login field, while any other code
 * copies only the code and message. The singleton reassigns its response field on every call. Null
 * input or a caught exception stores null, and only exceptions set 5036, 5037 or 5034 on the
 * context.
 */
package com.torbetix.response.parsers;

import org.c.a.j;

import com.torbetix.session.SessionHolder;
import com.torbetix.dto.LoginResponse;
import com.torbetix.storemanager.webservice.RequestContext;

/**
 * Class LoginValidateParser represents parser for login validation
 * 
 * @see LoginResponse
 * @see RequestContext
 * @see SessionHolder
 */
public class LoginValidateParser {

	static LoginValidateParser instance = null;
	/**
	 * This initial object is overwritten at the start of every parse call.
	 */
	private LoginResponse response = new LoginResponse();
	private SessionHolder logger = null;

	/**
	 * Method getInstance() returns instance of LoginValidateParser
	 * 
	 * @return LoginValidateParser Instance
	 */
	public static LoginValidateParser getInstance() {
		// instanceof on this typed field is false only while it is null, so the first call creates
		// the single instance.
		if (!(instance instanceof LoginValidateParser))
			instance = new LoginValidateParser();
		return instance;
	}

	/**
	 * Method parse() represents parser for login validation
	 * 
	 * @param responseJSON
	 *            Service response object
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see LoginResponse
	 * @see RequestContext
	 * @see SessionHolder
	 */
	public RequestContext parse(j responseJSON, RequestContext requestContext) {
		logger = SessionHolder.getInstance();
		logger.loadSession("LoginValidateHelper=> ");
		logger.setText("ENTERING=> parse()");

		response = new LoginResponse();

		if (responseJSON != null) {
			try {
				logger.appendText("LoginValidateResponse is not null");

				// Check status code to see whether authentication was
				// successfull
				if (Integer.parseInt(String.valueOf(responseJSON
						.c("statusCode"))) == 0) {
					// Keys on this path are read without a presence check. mustChangePassword and
					// valid go through Boolean.parseBoolean, which yields true only for a
					// case-insensitive "true".
					response.setSessionCode(String.valueOf(responseJSON
							.c("SC")));
					response.setAvsRequired(String.valueOf(responseJSON
							.c("isAVSRequire")));
					response.setPosEnabled(String.valueOf(responseJSON
							.c("isPOSEnabled")));
					response.setPostCodeRequired(String.valueOf(responseJSON
							.c("isPostCodeRequire")));
					response.setLastLoginDate(String.valueOf(responseJSON
							.c("lastLoginDate")));
					response.setLastLoginTime(String.valueOf(responseJSON
							.c("lastLoginTime")));
					response.setMerchantImageUrl(String.valueOf(responseJSON
							.c("merchantImageURL")));
					response.setMustChangePassword(Boolean.parseBoolean(String
							.valueOf(responseJSON.c("mustChangePassword"))));
					response.setResponseMessage(String.valueOf(responseJSON
							.c("responseMessage")));
					// The status code is parsed a second time here, and on this path it is always
					// 0.
					response.setStatusCode(Integer.parseInt(String
							.valueOf(responseJSON.c("statusCode"))));
					response.setUserType(String.valueOf(responseJSON
							.c("userType")));
					response.setUserTypeNumber(String.valueOf(responseJSON
							.c("userTypeNumber")));
					response.setValid(Boolean.parseBoolean(String
							.valueOf(responseJSON.c("valid"))));

				} else {
					// The failure path keeps only code and message; e.g. statusCode 3 stores 3
					// with the service message, and the other fields stay at their defaults.
					response.setStatusCode(Integer.parseInt(String
							.valueOf(responseJSON.c("statusCode"))));
					response.setResponseMessage(String.valueOf(responseJSON
							.c("responseMessage")));
				}
			} catch (NullPointerException e) {
				// NullPointerException maps to 5036 and ArrayIndexOutOfBoundsException to 5037
				// ahead of the general 5034, which also catches NumberFormatException from a
				// non-numeric statusCode.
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
			logger.appendText("LoginValidateResponse is null");
			// A null input stores null but leaves the context status code unchanged.
			response = null;
		}
		// Stored in the renew-session-response slot, the one addAuthFilter seeds with -1.
		requestContext.setRenewSessionResponse(response);
		logger.setText("EXITING=> parse()");
		return requestContext;
	}

}
