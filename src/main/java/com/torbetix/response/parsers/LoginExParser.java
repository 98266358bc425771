/*
 * Reads an external-login response whose result sits in a nested loginResponse object and stores a
 * LookupResult in the RequestContext user-session slot. The nested statusCode decides how much of
 * LoginInfo is filled, while valid, valueListCount and valueList are read from the outer object.
 * The singleton's response and logger fields are replaced on every call. Any caught exception
 * nulls the result and sets a status code on the context.
 */
package com.torbetix.response.parsers;

import org.c.a.i;
import org.c.a.j;

import com.torbetix.session.SessionHolder;
import com.torbetix.dto.LoginInfo;
import com.torbetix.dto.LookupResult;
import com.torbetix.storemanager.webservice.RequestContext;

/**
 * Class LoginExParser represents parser for external login
 * 
 * @see LookupResult
 * @see LoginInfo
 * @see RequestContext
 * @see SessionHolder
 */
public class LoginExParser {

	static LoginExParser instance = null;
	private LookupResult response = null;
	private SessionHolder logger = null;

	/**
	 * Method getInstance() returns instance of LoginExParser
	 * 
	 * @return LoginExParser Instance
	 */
	public static LoginExParser getInstance() {
		if (!(instance instanceof LoginExParser))
			instance = new LoginExParser();
		return instance;
	}

	/**
	 * Method parse() represents parser for external login
	 * 
	 * @param responseJSON
	 *            Service response object
	 * @param requestContext
	 *            Request context
	 * @return RequestContext Response
	 * @see LookupResult
	 * @see LoginInfo
	 * @see RequestContext
	 * @see SessionHolder
	 */
	public RequestContext parse(j responseJSON, RequestContext requestContext) {
		logger = SessionHolder.getInstance();
		logger.loadSession("LoginExHelper=> ");
		logger.setText("ENTERING=> parse()");

		// loginInfo is attached to the response only inside the statusCode branches; on other
		// paths it is dropped.
		LoginInfo loginInfo = new LoginInfo();
		response = new LookupResult();

		if (responseJSON != null) {
			try {
				logger.appendText("LoginExResponse is not null");
				// When d is false for loginResponse nothing else is read, and an empty
				// LookupResult, not null, is stored.
				if (responseJSON.d("loginResponse")) {
					j responseJSON1 = (j) responseJSON.c("loginResponse");

					if (responseJSON1 != null) {
						if (responseJSON1.d("statusCode")) {
							if (Integer.parseInt(String.valueOf(responseJSON1
									.c("statusCode"))) == 0) {

								// The success path copies keys into LoginInfo setters exactly as
								// paired here, e.g. lastLoginDate into setCity and responseMessage
								// into setSessionToken; changing a key means changing its paired
								// setter too.
								loginInfo.setName(String
										.valueOf(responseJSON1.c("SC")));

								loginInfo
										.setEmail(String
												.valueOf(responseJSON1
														.c("isAVSRequire")));

								loginInfo
										.setPhone(String
												.valueOf(responseJSON1
														.c("isPOSEnabled")));

								loginInfo
										.setAddress(String
												.valueOf(responseJSON1
														.c("isPostCodeRequire")));

								loginInfo
										.setCity(String
												.valueOf(responseJSON1
														.c("lastLoginDate")));

								loginInfo
										.setCountry(String
												.valueOf(responseJSON1
														.c("lastLoginTime")));

								loginInfo
										.setPostcode(String
												.valueOf(responseJSON1
														.c("merchantImageURL")));

								loginInfo
										.setLocked(Boolean.parseBoolean(String
												.valueOf(responseJSON1
														.c("mustChangePassword"))));

								loginInfo
										.setSessionToken(String
												.valueOf(responseJSON1
														.c("responseMessage")));

								// Level takes the parsed status code, so it is 0 on this path and
								// replaces the seeded placeholder.
								loginInfo.setLevel(Integer
										.parseInt(String.valueOf(responseJSON1
												.c("statusCode"))));

								loginInfo.setRole(String
										.valueOf(responseJSON1.c("userType")));

								loginInfo
										.setDepartment(String
												.valueOf(responseJSON1
														.c("userTypeNumber")));

								loginInfo.setActive(Boolean.parseBoolean(String
										.valueOf(responseJSON1.c("valid"))));

								response.setLoginInfo(loginInfo);
							} else {
								// A non-zero code sets only level and session token; e.g.
								// statusCode 7 gives level 7 with the service message.
								loginInfo.setLevel(Integer
										.parseInt(String.valueOf(responseJSON1
												.c("statusCode"))));
								loginInfo.setSessionToken(String
										.valueOf(responseJSON1
												.c("responseMessage")));
								response.setLoginInfo(loginInfo);
							}

							// These checks read the outer object, not responseJSON1, after either
							// status branch.
							if (responseJSON.d("valid")) {
								response.setValid(Boolean.parseBoolean(String
										.valueOf(responseJSON.c("valid"))));
							}

							if (responseJSON.d("valueListCount")) {
								response.setValueListCount(Integer
										.parseInt(String.valueOf(responseJSON
												.c("valueListCount"))));
							}

							// The array is sized from valueListCount, and counter advances only
							// for indexes whose i, filled by a(count, ...), returns valueList from
							// b(). With valueListCount 2 and three such indexes, the third write
							// at index 2 throws ArrayIndexOutOfBoundsException, giving 5037 and a
							// null result; with one match, slot 1 stays null.
							if (responseJSON.d("valueList")
									&& response.getValueListCount() > 0) {
								String[] valueList = new String[response
										.getValueListCount()];
								int counter = 0;
								for (int count = 0; count < responseJSON.a(); count++) {
									i jsonArray = new i();
									responseJSON.a(count, jsonArray);
									if (jsonArray.b().equals("valueList")) {
										valueList[counter] = String
												.valueOf(responseJSON
														.a(count));
										counter++;
									}
								}
								response.setValueList(valueList);
							}

						} else {
							// With no nested statusCode, valueListCount is parsed from the outer
							// object and login info is explicitly null.
							response.setValueListCount(Integer
									.parseInt(String
											.valueOf(responseJSON
													.c("valueListCount"))));
							response.setLoginInfo((LoginInfo) null);
						}
					} else {
						// The empty LookupResult is still stored after this log.
						logger.appendText("loginResponse is null");
					}
				}
			} catch (NullPointerException e) {
				// Any failure discards every field set so far; partial results are never stored.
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
			logger.appendText("LoginExResponse is null");
			response = null;
		}
		// Written to the user-session slot, the one addSessionFilter seeds with -1.
		requestContext.setUserSession(response);
		logger.setText("EXITING=> parse()");
		return requestContext;
	}

}
