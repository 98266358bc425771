/*
 * Builds the outgoing messages for the login, session, account and log-upload calls. Each builder
 * fills one message from its arguments and from AppState, attaches it to the shared RequestContext
 * field and returns that field. The class is a lazily created singleton whose constructor captures
 * AppState, a RequestContext, a PrefsStore and a logger. prepareLoginExRequest stores the
 * normalized user name in AppState as the service host, and the other builders read that value
 * back as the user name or user ID. Login therefore has to be prepared before those fields can
 * hold the logged-in user.
 */
package com.torbetix.wptmobile.handlers;

import com.torbetix.auth.message.ApplicationSecurityRequest;
import com.torbetix.auth.message.FileUploadResponse;
import com.torbetix.auth.message.LoginRequest;
import com.torbetix.auth.message.LoginResponse;
import com.torbetix.auth.message.SecurityCodeRequest;
import com.torbetix.auth.message.TerminalSecurityResponse;
import com.torbetix.auth.message.TransactionAuthMessage;
import com.torbetix.auth.message.UserIdRequest;
import com.torbetix.auth.message.ValueListQuery;
import com.torbetix.auth.message.ValueListResult;
import com.torbetix.storemanager.webservice.RequestContext;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import org.apache.log4j.Logger;

public class RequestBuilder {

	/* <---- Member Variables ----> */
	private static RequestBuilder instance = null;
	/**
	 * Outgoing request that every prepare method writes one message into and returns;
	 * prepareUserAppLogRetrievalSecureRequest replaces it with a fresh
	 * RequestContext.getInstance() result before use.
	 */
	private RequestContext request = null;
	/**
	 * Source of the terminal type, device indicator, terminal and store IDs and the logged-in user
	 * name that the builders copy into messages.
	 */
	private AppState session = null;
	private PrefsStore preferences = null;
	private Logger logger = null;

	/* <---- Methods ----> */
	/**
	 * Constructor to initialize member variables
	 */
	private RequestBuilder() {
		// Services are captured once per instance, so they are only looked up again after
		// clearInstance and a new getInstance call.
		initServices();
	}

	/**
	 * Method to get instance of RequestBuilder class
	 * 
	 * @return instance
	 */
	public static RequestBuilder getInstance() {
		// Created on the first call; later calls return the same object until clearInstance resets
		// the reference.
		if (CommonUtils.isNull(instance)) {
			instance = new RequestBuilder();
		}
		return instance;
	}

	/**
	 * Method to instantiate service objects
	 */
	private void initServices() {
		session = AppState.getInstance();
		request = RequestContext.getInstance();
		preferences = new PrefsStore();
		logger = LogConfigurator
				.getLogger("StoreManagerRequestCreator()=>");
	}

	/**
	 * Method to create login request
	 * 
	 * @return request
	 */
	public RequestContext prepareLoginExRequest(String userName,
			String password) {

		logger.info("ENTERING => prepareLoginExRequest()");
		LoginRequest loginRequest = new LoginRequest();
		// Lower-cased and trimmed so the name sent here and stored below has one form, e.g. "
		// Admin01 " becomes "admin01"; a null user name or password throws NullPointerException.
		loginRequest.setUserName(userName.toLowerCase().trim());
		loginRequest.setPassword(password.trim());
		loginRequest.setRole(session.getTerminalTypeCode());
		loginRequest.setApplicationType(session.getDeviceIndicator());

		ValueListQuery valueListQuery = new ValueListQuery();
		valueListQuery.setValid(true);
		// Value list in key[SEP]value form, here carrying the single pair userLockFlag = Y.
		valueListQuery.setValueList("userLockFlag" + "[SEP]" + "Y");

		request.setLoginRequest(loginRequest);
		request.setLoginExRequest(valueListQuery);

		// The service host set here is what the logout, renew, password, merchant-details,
		// authenticate and log-upload builders later send as the user name or ID; the same name is
		// also kept in preferences under LOGIN_USER_NAME.
		session.setServiceHost(loginRequest.getUserName().trim().toLowerCase());
		preferences.storePreferenceString("LOGIN_USER_NAME",
				loginRequest.getUserName());

		logger.info("EXITING => prepareLoginExRequest()");
		return request;
	}

	/**
	 * Method to create update store manager log
	 * 
	 * @return request
	 */
	public RequestContext prepareUserAppLogRetrievalSecureRequest(
			String lastLogWriteFilePath, byte[] fileDataDiff) {

		logger.info("ENTERING => prepareUserAppLogRetrievalSecureRequest()");
		FileUploadResponse userAppLogRetrievalResponse = new FileUploadResponse();
		userAppLogRetrievalResponse.setFileName(lastLogWriteFilePath);
		userAppLogRetrievalResponse.setFileContent(fileDataDiff);
		userAppLogRetrievalResponse.setUserId(session.getServiceHost());
		userAppLogRetrievalResponse.setValid(true);

		// Re-fetched instead of reusing the field, and the field keeps this result for all later
		// builders.
		request = RequestContext.getInstance();
		request.setUserAppLogRetrievalExRequest(userAppLogRetrievalResponse);

		logger.info("EXITING => prepareUserAppLogRetrievalSecureRequest()");
		return request;
	}

	/**
	 * Method to create getmerchant details request
	 * 
	 * @return request
	 */
	public RequestContext prepareMerchantDetailsExRequest() {

		logger.info("ENTERING => prepareMerchantDetailsExRequest()");

		TerminalSecurityResponse terminalSecurityResponse = new TerminalSecurityResponse();
		terminalSecurityResponse.setSC(session.getPendingMessage());
		terminalSecurityResponse.setUserName(session.getServiceHost());
		terminalSecurityResponse.setApplicationType(session.getDeviceIndicator());
		terminalSecurityResponse.setTID(session.getTerminalId());

		ValueListResult valueListResult = new ValueListResult();
		valueListResult.setValid(true);
		valueListResult.setValueList(null);
		valueListResult.setValueListCount(5);

		request.setMerchantDetailsRequest(terminalSecurityResponse);
		request.setMerchantDetailsExRequest(valueListResult);

		logger.info("EXITING => prepareMerchantDetailsExRequest()");
		return request;
	}

	/**
	 * Method to create change password request
	 * 
	 * @return request
	 */
	public RequestContext prepareUserRequest(String oldPassword,
			String newPassword) {

		logger.info("ENTERING => prepareUserRequest()");

		ApplicationSecurityRequest userRequest = new ApplicationSecurityRequest();
		// Two key/value pairs joined by [SEP1], each key separated from its value by [SEP]; with
		// old password "p1" the list is ischangepassword[SEP]true[SEP1]oldpassword[SEP]p1.
		String valueList = "ischangepassword" + "[SEP]" + "true"
				+ "[SEP1]" + "oldpassword" + "[SEP]"
				+ oldPassword;
		userRequest.setUserName(session.getServiceHost());
		userRequest.setNewPassword(newPassword);
		userRequest.setApplicationType(session.getDeviceIndicator());
		userRequest.setValueList(valueList);
		userRequest.setValueListCount(0);
		userRequest.setApplicationAllowed("Y");

		request.setUserRequest(userRequest);

		logger.info("EXITING => prepareUserRequest()");
		return request;
	}

	/**
	 * Method to create Logout request
	 * 
	 * @return request
	 */
	public RequestContext prepareLogoutRequest() {

		logger.info("ENTERING => prepareLogoutRequest()");
		SecurityCodeRequest logoutRequest = new SecurityCodeRequest();
		logoutRequest.setApplicationType(session.getDeviceIndicator());
		logoutRequest.setRole(session.getTerminalTypeCode());
		logoutRequest.setUserName(session.getServiceHost());

		request.setLogoutRequest(logoutRequest);

		logger.info("EXITING => prepareLogoutRequest()");
		return request;
	}

	/**
	 * Method to create validate login request
	 * 
	 * @return request
	 */
	public RequestContext prepareLoginValidateRequest(String userName,
			String password) {

		logger.info("ENTERING => prepareLoginValidateRequest()");
		// Same normalization as prepareLoginExRequest, but the name is not written to AppState or
		// preferences, so the service host keeps the value from the last login.
		LoginResponse loginValidateResponse = new LoginResponse();
		loginValidateResponse.setUserName(userName.toLowerCase().trim());
		loginValidateResponse.setPassword(password.trim());
		loginValidateResponse.setRole(session.getTerminalTypeCode());
		loginValidateResponse.setApplicationType(session.getDeviceIndicator());

		request.setLoginValidateRequest(loginValidateResponse);

		logger.info("EXITING => prepareLoginValidateRequest()");
		return request;
	}

	/**
	 * Method to create authenticate user request
	 * 
	 * @return request
	 */
	public RequestContext prepareAuthenticateUserRequest() {

		logger.info("ENTERING => prepareAuthenticateUserRequest()");

		TransactionAuthMessage secureAuthenticateUserResponse = new TransactionAuthMessage();
		// refreshConfig runs before any of the AppState values below are read. The fields are
		// filled from differently named values: masked PAN as hash, expiry date as salt and amount
		// as timestamp.
		session.refreshConfig();
		secureAuthenticateUserResponse.setTid(session.getTerminalId());
		secureAuthenticateUserResponse.setMid(session.getStoreId());
		secureAuthenticateUserResponse.setHash(session.getMaskedPan());
		secureAuthenticateUserResponse.setSalt(session.getExpiryDate());
		secureAuthenticateUserResponse.setTimeStamp(session.getAmount());
		secureAuthenticateUserResponse.setUserId(session.getServiceHost());

		request.setSecureAuthenticateUserRequest(secureAuthenticateUserResponse);

		logger.info("EXITING => prepareAuthenticateUserRequest()");
		return request;
	}

	/**
	 * Method to create RenewSession request
	 * 
	 * @return request
	 */
	public RequestContext prepareRenewSessionRequest() {

		logger.info("ENTERING => prepareRenewSessionRequest()");
		UserIdRequest secureRenewSessionResponse = new UserIdRequest();
		secureRenewSessionResponse.setApplicationType(session
				.getDeviceIndicator());
		secureRenewSessionResponse.setUserId(session.getServiceHost());

		request.setSecureRenewSessionRequest(secureRenewSessionResponse);

		logger.info("EXITING => prepareRenewSessionRequest()");
		return request;
	}

	/**
	 * Method to reset the instance member variable
	 */
	public void clearInstance() {
		// Only drops the static reference; the next getInstance builds a new instance and captures
		// its services again, while references already held keep the old object.
		instance = null;
	}
}
