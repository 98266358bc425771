/*
 * Turns the web-service callbacks for the login, merchant, logout, log, authentication, password,
 * validation and renewal calls into onSuccess or onFailure reports on a StatusListener, or into
 * follow-up service calls. Each callback reads a status code from its response type, and a
 * top-level -1 is translated through handleExceptionStatus. The lazily created singleton registers
 * itself as the StoreManagerWebServicesHandler listener when it is constructed. When a status of
 * 40 arrives, the interrupted call is recorded in pendingApiCode and a session renewal is
 * requested. onKeyStatus then replays or reports that call once renewal succeeds. setListener must
 * be called before responses arrive, because the callbacks use the listener without a null check.
 */
package com.torbetix.wptmobile.handlers;

import com.torbetix.dto.LookupResult;
import com.torbetix.storemanager.webservice.RequestContext;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.configuration.SessionHandler;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import org.apache.log4j.Logger;

public class ResponseHandler extends SessionHandler implements ResponseListener {

	/* <---- Member Variables ----> */
	private static ResponseHandler instance = null;
	private StatusListener listener = null;
	private StoreManagerWebServicesHandler webService = null;
	private Logger logger2 = null;
	/**
	 * Call to resume after a session renewal: 2 set by onAcquirerDataset, 1 by onIssuerDataset, 6
	 * by onMerchantDataset, 7 by onEmvConfigurationEx and 5 by onCtlsConfiguration. It starts at
	 * -1 and keeps its value until the next status 40 overwrites it.
	 */
	private int pendingApiCode = -1;
	private PrefsStore preferences = null;
	private AppState appSettings = null;

	/* <---- Methods ----> */
	/**
	 * Constructor to initialize member variables.
	 */
	private ResponseHandler() {
		// All setup, including registration as the web-service listener, happens once per instance
		// here.
		prepareDigestData();
	}

	/**
	 * Method which handles the Exceptional cases
	 * 
	 * @param statusCode
	 */
	private void handleExceptionStatus(int statusCode) {

		logger2.info("ENTERING => exceptionHandling()");

		// Maps the top-level status used when a response reports -1. Codes 3, 6 and 10 record
		// error 51 and report 107. Codes 5002 and 5003 record 52 and report 106. The listed 50xx
		// codes and any other value are passed through unchanged.
		switch (statusCode) {
		case 3:
		case 6:
		case 10:

			logger2.error("Exception StatusCode is :: 3, 6, 10");
			storeErrorStatus(51);
			listener.onFailure(107);
			break;

		case 5001:
		case 5004:
		case 5005:
		case 5031:
		case 5032:
		case 5034:
		case 5036:
		case 5037:
			logger2.error("Exception StatusCode is :: 5001, 5004, 5005, 5031, 5032, 5034, 5036, 5037");
			listener.onFailure(statusCode);
			break;


		case 5002:
		case 5003:
			logger2.error("Exception StatusCode is :: 5002, 5003");
			storeErrorStatus(52);
			listener.onFailure(106);
			break;

		default:
			logger2.error("Exception in case of default");
			listener.onFailure(statusCode);
			break;
		}
		logger2.info("EXITING => exceptionHandling()");

	}

	/**
	 * Method to update terminal details in preferences file.
	 * 
	 * @param loginResult
	 */
	private void updateTerminalDetails(LookupResult loginResult) {

		// Settings are loaded before the null check but are only written back when login info is
		// present.
		MerchantSettings merchantSettings = (MerchantSettings) preferences
				.getConfiguration(MerchantSettings.class);

		if (loginResult != null && loginResult.getLoginInfo() != null) {

			// Role M takes its country code from the department and its currency from the
			// APPLICATION_TID preference. Role T takes its currency from the department without
			// its first character, e.g. "T0042" gives "0042", so its department must be non-empty.
			// Any other role stores the settings unchanged.
			if (loginResult.getLoginInfo().getRole().equalsIgnoreCase("M")) {
				merchantSettings.setCountryCode(loginResult.getLoginInfo().getDepartment());
				merchantSettings.setCurrency(preferences
						.getPreferenceString("APPLICATION_TID"));
			} else if (loginResult.getLoginInfo().getRole().equalsIgnoreCase("T")) {
				merchantSettings.setCurrency(loginResult.getLoginInfo().getDepartment()
						.substring(1, loginResult.getLoginInfo().getDepartment().length()));
			}
			preferences.storeConfiguration(merchantSettings);
		}
	}

	/**
	 * Method stores the error status code
	 * 
	 * @param statusCode
	 */
	private void storeErrorStatus(int statusCode) {
		AppState session = AppState.getInstance();

		// Reduces to: not ready, or input request not blank. For example, a ready session with a
		// blank input request skips the store and keeps the previous last error code.
		if (!session.isReady()
				|| (session.isReady() && !CommonUtils.isBlank(session
						.getInputRequest()))) {
			session.setLastErrorCode(statusCode);
		}
	}

	/**
	 * Method to get instance of ResponseHandler class
	 * 
	 */
	public static ResponseHandler parseValueListFlags() {
		// Singleton accessor despite its name; the first call constructs the handler and registers
		// it with the web service.
		if (CommonUtils.isNull(instance)) {
			instance = new ResponseHandler();
		}
		return instance;
	}

	/**
	 * Method to initialize member variables.
	 */
	private void prepareDigestData() {
		logger2 = LogConfigurator
				.getLogger("StoreManagerResponseHandler=>");
		logger2.info("ENTERING=> init()");
		webService = StoreManagerWebServicesHandler.getInstance();
		webService.setListener(this);
		preferences = new PrefsStore();
		appSettings = AppState.getInstance();

		// initialize() is inherited from SessionHandler and runs after the fields above are set.
		initialize();
	}

	@Override
	public void onDatasetStatus(RequestContext response) {
		logger2.info("ENTERING=> onLoginExResponseReceived()");
		// A missing response, user session or login info is reported as -3.
		if (CommonUtils.isNull(response)
				|| CommonUtils.isNull(response.getUserSession())
				|| CommonUtils.isNull(response.getUserSession().getLoginInfo())) {

			logger2.debug("LoginExResponse is null");
			listener.onFailure(-3);

		} else {

			this.setContextMessage(response);
			// The login level serves as this callback's status code.
			int statusCode = response.getUserSession().getLoginInfo().getLevel();

			switch (statusCode) {
			case 0:

				logger2.debug("StatusCode is :: 0");
				// A returning setup needs a valid merchant or terminal session before merchant
				// details are fetched. A first setup that can authenticate is marked configured,
				// saves its terminal details and then fetches merchant details. A first setup that
				// cannot authenticate only sets digest data and reports success 0.
				if (isAppConfiguredPreviously()) {

					if (isMerchantSessionValid()
							|| isTerminalSessionValid()) {

						// The terminal ID comes from the stored APPLICATION_TID preference, and
						// setDigestData runs before the merchant-details request is sent.
						appSettings.setTerminalId(preferences
								.getPreferenceString("APPLICATION_TID"));
						setDigestData();
						webService.getMerchantDetails();

					} else {
						listener.onFailure(101);
					}

				} else {

					if (canAuthenticate()) {

						// remember that the app has been configured
						preferences.storeBooleanPreference(
								"APP_CONFIGURED_PREVIOUSLY", true);
						appSettings.setTerminalId(preferences
								.getPreferenceString("APPLICATION_TID"));
						updateTerminalDetails(response.getUserSession());
						setDigestData();
						webService.getMerchantDetails();
					} else {
						setDigestData();
						listener.onSuccess(0);
					}
				}

				break;

			case -1:
				logger2.debug("StatusCode is :: -1");
				// For -1 the detail is in the response's top-level status code, not in the login
				// level.
				handleExceptionStatus(response.getStatusCode());
				break;

			case 1:
			case 4:

				logger2.debug("StatusCode is :: 1, 4");
				listener.onFailure(102);
				break;

			case 27:

				logger2.debug("StatusCode is :: 27");
				// Status 27 sends a logout call instead of reporting to the listener.
				webService.logout3();
				break;

			case 35:

				logger2.debug("StatusCode is :: 35");
				listener.onFailure(103);
				break;

			default:
				logger2.debug("in default case");
				listener.onFailure(statusCode);
				break;
			}
		}

		logger2.info("EXITING=> onLoginExResponseReceived()");
	}

	/**
	 * Method to set the Status Listener with object reference.
	 * 
	 * @param listener
	 */
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAcquirerDataset(RequestContext response) {

		if (CommonUtils.isNull(response)) {

			logger2.debug("Merchant DetailsEx Response is null");
			listener.onFailure(-3);

		} else {

			this.setContextMessage(response);

			// Missing merchant details or account data is reported as -3, the same as a null
			// response.
			if (!CommonUtils.isNull(response.getMerchantDetails())
					&& !CommonUtils.isNull(response.getMerchantDetails().getAccount())) {

				int statusCode = response.getMerchantDetails().getAccount().getCreditLimit();

				switch (statusCode) {
				case 0:

					logger2.debug("StatusCode is :: 0");
					setMerchantResponseData();
					// Merchant data is stored first; then 105 is reported when canAuthenticate
					// holds, otherwise 108.
					if (canAuthenticate()) {
						listener.onSuccess(105);

					} else {
						listener.onSuccess(108);
					}

					break;

				case -1:

					logger2.debug("StatusCode is :: -1");
					handleExceptionStatus(response.getStatusCode());
					break;

				case 6:
				case 10:

					logger2.debug("StatusCode is :: 6, 10");
					storeErrorStatus(51);
					listener.onFailure(107);
					break;

				case 8:

					logger2.debug("StatusCode is :: 8");
					listener.onFailure(109);
					break;

				case 40:

					logger2.debug("StatusCode is :: 40");
					// Session expired: code 2 makes onKeyStatus call getMerchantDetails again
					// after renewal.
					pendingApiCode = 2;
					webService.renewSession3();
					break;

				default:
					logger2.debug("in default case");
					listener.onFailure(statusCode);
					break;

				}
			} else {
				logger2.debug("Merchant Details are null");
				listener.onFailure(-3);
			}
		}
	}

	@Override
	public void onIssuerDataset(RequestContext response) {

		if (CommonUtils.isNull(response)) {

			logger2.debug("storeManagerWebService object is null");
			// Unlike the other callbacks, this one reports failure 1 and clears data on every
			// outcome except status 40, regardless of the server code.
			clearData();
			listener.onFailure(1);

		} else {

			this.setContextMessage(response);

			if (CommonUtils.isNull(response.getUserAppLogResponse())) {

				logger2.debug("LogoutResponse is null");
				clearData();
				listener.onFailure(1);

			} else {

				switch (response.getUserAppLogResponse().getStatusCode()) {

				case 0:

					logger2.debug("StatusCode is :: 0");
					clearData();
					listener.onSuccess(1);
					break;

				case 40:

					logger2.debug("StatusCode is :: 40");
					// No data is cleared here; code 1 makes onKeyStatus call logout3 again once
					// renewal succeeds.
					pendingApiCode = 1;
					webService.renewSession3();
					break;

				default:
					logger2.debug("in default case");
					clearData();
					listener.onFailure(1);
					break;

				}
			}
		}

	}

	@Override
	public void onMerchantDataset(RequestContext response) {

		if (CommonUtils.isNull(response)
				|| CommonUtils.isNull(response.getPasswordResponse())) {

			listener.onFailure(-3);
			logger2.debug("userAppLogRetrievalResponse is null.");

		} else {

			this.setContextMessage(response);
			// The password response size acts as the status code.
			int statusCode = response.getPasswordResponse().getSize();

			switch (statusCode) {
			case 0:

				logger2.debug("StatusCode is :: 0");
				listener.onSuccess(statusCode);
				break;

			case -1:

				logger2.debug("StatusCode is :: -1");
				// Here session expiry arrives as -1 with a top-level status of 40, not as a case
				// of its own.
				if (response.getStatusCode() == 40) {

					logger2.debug("StatusCode is :: 40");
					pendingApiCode = 6;
					webService.renewSession3();

				} else {

					handleExceptionStatus(response.getStatusCode());
				}
				break;

			case 6:
			case 10:

				logger2.debug("StatusCode is :: 6, 10");
				storeErrorStatus(51);
				listener.onFailure(107);
				break;

			case 3:
			case 8:
			case 12:

				logger2.debug("StatusCode is :: 3, 8, 12");
				listener.onFailure(statusCode);
				break;

			default:

				logger2.debug("in default case");
				listener.onFailure(statusCode);
				break;

			}
		}
	}

	@Override
	public void onEmvConfiguration(RequestContext response) {

		logger2.info("ENTERING=> onAuthenticateUserResponseReceived()");
		int statusCode;

		if (CommonUtils.isNull(response)
				|| CommonUtils.isNull(response.getAuthenticateUserResponse())) {

			listener.onFailure(-3);
			logger2.debug("AuthenticateUserResponse is null.");

		} else {

			this.setContextMessage(response);
			// This callback has no renewal path: a count of 40 falls into default and is reported
			// as failure 40.
			statusCode = response.getAuthenticateUserResponse().getCount();

			switch (statusCode) {
			case 0:

				logger2.debug("StatusCode is :: 0");
				setSecureAuthenticateUserResponse();
				listener.onSuccess(statusCode);
				break;

			case -1:

				logger2.debug("StatusCode is :: -1");
				handleExceptionStatus(response.getStatusCode());
				break;

			default:
				logger2.debug("in default case");
				listener.onFailure(statusCode);
				break;
			}
		}

		logger2.info("EXITING=> onAuthenticateUserResponseReceived()");
	}

	@Override
	public void onEmvConfigurationEx(RequestContext response) {

		logger2.info("ENTERING=> onChangePasswordResponseReceived()");

		int statusCode;

		if (CommonUtils.isNull(response)
				|| (CommonUtils.isNull(response.getSessionResponse())
				&& CommonUtils.isNull(response.getLoginValidateResponse()))) {

			listener.onFailure(-3);
			logger2.debug("updateStoreManagerPasswordResponse is null");

		} else {

			this.setContextMessage(response);
			// The session response status is used when present; otherwise the login-validate count
			// is used, and the null check above ensures that one exists.
			statusCode = !CommonUtils.isNull(response.getSessionResponse()) ? response
					.getSessionResponse().getStatusCode() : response
					.getLoginValidateResponse().getCount();

			switch (statusCode) {
			case 0:

				logger2.debug("StatusCode is :: 0");
				clearPassword();
				listener.onSuccess(statusCode);
				break;

			case -1:

				logger2.debug("StatusCode is :: -1");
				handleExceptionStatus(response.getStatusCode());
				break;

			case 3:

				logger2.debug("StatusCode is :: 3");
				listener.onFailure(102);
				break;

			case 8:

				logger2.debug("StatusCode is :: 8");
				listener.onFailure(statusCode);
				break;

			case 6:
			case 10:

				logger2.debug("StatusCode is :: 6, 10");
				storeErrorStatus(51);
				listener.onFailure(107);
				break;

			case 35:

				logger2.debug("StatusCode is :: 35");
				listener.onFailure(103);
				break;

			case 40:

				logger2.debug("StatusCode is :: 40");
				pendingApiCode = 7;
				webService.renewSession3();
				break;

			default:
				logger2.debug("in default case");
				listener.onFailure(statusCode);
				break;
			}
		}

		logger2.info("EXITING=> onChangePasswordResponseReceived()");

	}

	@Override
	public void onCtlsConfiguration(RequestContext response) {

		logger2.info("ENTERING => onLoginValidateResponseReceived()");

		if (CommonUtils.isNull(response)
				|| CommonUtils.isNull(response.getRenewSessionResponse())) {

			logger2.debug("Login Validate Response is null");
			listener.onFailure(-3);

		} else {

			this.setContextMessage(response);
			int statusCode = response.getRenewSessionResponse().getStatusCode();

			switch (statusCode) {
			case 0:

				logger2.debug("StatusCode is :: 0");
				listener.onSuccess(statusCode);
				break;

			// -2 is passed straight to the listener.
			case -2:

				logger2.debug("StatusCode is :: -2");
				listener.onFailure(statusCode);
				break;
			case -1:

				logger2.debug("StatusCode is :: -1");
				handleExceptionStatus(response.getStatusCode());
				break;

			case 1:

				logger2.debug("StatusCode is :: 1");
				listener.onFailure(102);
				break;

			case 6:
			case 10:

				logger2.debug("StatusCode is :: 6, 10");
				storeErrorStatus(51);
				listener.onFailure(107);
				break;

			case 35:

				logger2.debug("StatusCode is :: 35");
				listener.onFailure(103);
				break;

			case 40:

				logger2.debug("StatusCode is :: 40");
				// Code 5 makes onKeyStatus report success 5 after renewal instead of sending the
				// request again.
				pendingApiCode = 5;
				webService.renewSession3();
				break;

			default:
				logger2.debug("in default case");
				listener.onFailure(statusCode);
				break;
			}
		}

		logger2.info("EXITING => onLoginValidateResponseReceived()");
	}
	

	@Override
	public void onKeyStatus(RequestContext response) {

		logger2.info("ENTERING => handleRenewSessionResponse()");
		if (CommonUtils.isNull(response)
				|| CommonUtils.isNull(response.getMerchantResponse())) {
			listener.onFailure(-3);
			logger2.debug("RenewSessionResponse is null.");

		} else {

			setContextMessage(response);
			// Outcome of the renewal requested by one of the status-40 paths.
			switch (response.getMerchantResponse().getStatusCode()) {
			case 0:

				logger2.debug("StatusCode is :: 0");
				setRenewSessionResponse();
				// repeat the call that was interrupted by the session time out
				switch (pendingApiCode) {
				case 2:

					logger2.debug("API_CODE_GET_MERCHANT_DETAILS_EXT");
					webService.getMerchantDetails();
					break;

				case 1:

					logger2.debug("API_CODE_LOGOUT");
					webService.logout3();
					break;

				case 7:

					logger2.debug("API_CODE_UPDATE_STORE_MANAGER_PASSWORD");
					// Codes 7, 5 and 6 are not sent again; the listener receives the code itself
					// as a success value. Any other value, including the initial -1, triggers no
					// call and no report.
					listener.onSuccess(pendingApiCode);
					break;

				case 5:

					logger2.debug("API_CODE_LOGIN_VALIDATE");
					listener.onSuccess(pendingApiCode);
					break;

				case 6:

					logger2.debug("API_CODE_USER_APP_LOG_RETRIEVAL");
					listener.onSuccess(pendingApiCode);
					break;

				}

				break;

			case -1:

				logger2.debug("StatusCode is :: -1");
				handleExceptionStatus(response.getStatusCode());
				break;

			case 3:

				logger2.debug("StatusCode is :: 3");
				// A pending password change maps 3 to 102; every other pending code maps it to 0.
				switch (pendingApiCode) {
				case 7:

					logger2.debug("API_CODE_UPDATE_STORE_MANAGER_PASSWORD");
					listener.onFailure(102);
					break;

				default:

					logger2.debug("in default case");
					listener.onFailure(0);
					break;
				}
				break;

			// Same mapping as handleExceptionStatus uses for 6, 10 and 5003, applied directly to
			// the renewal status.
			case 6:
			case 10:

				logger2.error("StatusCode is :: 6, 10");
				storeErrorStatus(51);
				listener.onFailure(107);
				break;

			case 5003:

				logger2.error("StatusCode is :: 5003");
				storeErrorStatus(52);
				listener.onFailure(106);
				break;

			default:
				logger2.error("in default case");
				listener.onFailure(0);
				break;

			}
		}

		logger2.info("EXITING => handleRenewSessionResponse()");
	}

	/**
	 * Method to reset the service message and the instance member variable
	 */
	public void getTimeStamp() {
		// Clears the stored context message and drops the singleton. The next parseValueListFlags
		// builds and registers a fresh handler, which needs setListener again.
		setContextMessage(null);
		instance = null;
	}
}
