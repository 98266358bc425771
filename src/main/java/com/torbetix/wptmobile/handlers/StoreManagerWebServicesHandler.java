package com.torbetix.wptmobile.handlers;

import android.content.Intent;

import com.torbetix.storemanager.webservice.MobileStoreManagerWebServiceCaller;
import com.torbetix.storemanager.webservice.RequestContext;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.screens.ApplicationStatusService;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

/**
 * Singleton front for the store manager web service calls. Each request method builds its request
 * on the calling thread, runs the call in an asynchronous task and passes the result to the
 * listener. All methods share the response field, so one request should finish before the next one
 * starts, or an earlier callback may receive a later result.
 */
public class StoreManagerWebServicesHandler {

	private static StoreManagerWebServicesHandler instance = null;
	private Logger logger;
	private MobileStoreManagerWebServiceCaller service = null;
	private ResponseListener listener = null;
	private RequestBuilder requestBuilder = null;
	private RequestContext response = null;

	private StoreManagerWebServicesHandler() {
		init7();
	}

	/**
	 * The handler is created on first call. After destroy() clears instance, the next call builds
	 * a new handler with a new logger and with the caller and builder fetched again.
	 */
	public static StoreManagerWebServicesHandler getInstance() {
		if (CommonUtils.isNull(instance)) {
			instance = new StoreManagerWebServicesHandler();
		}
		return instance;
	} // end getInstance()

	/**
	 * Initialises the logger, the web service caller and the request builder
	 */
	private void init7() {
		logger = LogConfigurator.getLogger("StoreManagerWebServicesHandler()=>");
		logger.info("ENTERING => init()");
		service = MobileStoreManagerWebServiceCaller.getInstance();
		requestBuilder = RequestBuilder.getInstance();
	} // end init7() method

	/**
	 * Set listener
	 * 
	 * @param listener
	 */
	public void setListener(ResponseListener listener) {
		this.listener = listener;
	} // end setListener(ResponseListener) method

	/**
	 * Login to store manager method
	 */
	@SuppressWarnings("unused")
	public void login(String username, String password) {
		logger.info("ENTERING => loginEx()");

		// instantiate a RequestCtx object
		response = requestBuilder.prepareLoginExRequest(username, password);

		// When the builder returns null, no task starts and the listener is never called, so
		// callers must not wait for a callback in that case.
		if (!CommonUtils.isNull(response)) {
			new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected Void doInBackground(Void... params) {
					// The background thread gets a looper before the web service call is made.
					CommonUtils.prepareLooper();
					response = service.loginExt(response);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The listener may have been cleared while the task ran, in which case the
					// result is dropped. Login results arrive through onDatasetStatus.
					if (!CommonUtils.isNull(listener)) {
						listener.onDatasetStatus(response);
					}
				}
			}.startTask();
		} // end if block
		logger.info("EXITING => loginEx()");
	} // end login(String,String) method

	/**
	 * Retrieve user app log information based from the login token and phone
	 * id passed as parameters
	 * 
	 * @param loginToken
	 * @param phoneId
	 */
	public void retrieveUserAppLog(String loginToken, byte[] phoneId) {
		logger.info("ENTERING => userAppLogRetrieval()");
		// instantiate a RequestCtx object
		response = requestBuilder.prepareUserAppLogRetrievalSecureRequest(loginToken, phoneId);

		if (!CommonUtils.isNull(response)) {
			new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					response = service.userAppLogRetrieval(response);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Results of the user app log retrieval arrive through onMerchantDataset.
					if (!CommonUtils.isNull(listener)) {
						listener.onMerchantDataset(response);
					}
				}
			}.startTask();
		} // end if block
		logger.info("EXITING => userAppLogRetrieval()");
	} // end retrieveUserAppLog(String,byte[]) method

	public void getMerchantDetails() {
		logger.info("ENTERING => getMerchantDetailsEx()");

		// instantiate a RequestCtx object
		response = requestBuilder.prepareMerchantDetailsExRequest();

		if (!CommonUtils.isNull(response)) {
			new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected Void doInBackground(Void... params) {
					CommonUtils.prepareLooper();
					response = service.getMerchantDetailsExt(response);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Results of the merchant details request arrive through onAcquirerDataset.
					if (!CommonUtils.isNull(listener)) {
						listener.onAcquirerDataset(response);
					}
				}
			}.startTask();
		} // end if
		logger.info("EXITING => getMerchantDetailsEx()");
	} // end getMerchantDetails() method

	/**
	 * Clear listener
	 * 
	 * @param listener
	 */
	public void clearListener(ResponseListener listener) {
		// The argument is ignored, and the listener is cleared whatever is passed.
		this.listener = null;
	} // end clearListener(ResponseListener) method

	/**
	 * Update user password with the supplied username and password
	 * 
	 * @param username
	 * @param password
	 */
	@SuppressWarnings("unused")
	public void updateUserPassword(String username, String password) {
		logger.info("ENTERING => updateUserPassword()");

		// instantiate a RequestCtx object
		response = requestBuilder.prepareUserRequest(username, password);

		if (!CommonUtils.isNull(response)) {
			new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					response = service.changePassword(response);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Results of the password change arrive through onEmvConfigurationEx.
					if (!CommonUtils.isNull(listener)) {
						listener.onEmvConfigurationEx(response);
					}
				}

			}.startTask();
		} // end if block
		logger.info("EXITING => updateUserPassword()");
	} // end updateUserPassword(String,String) method

	/**
	 * Method logout
	 */
	@SuppressWarnings("unused")
	public void logout3() {
		logger.info("ENTERING => logout()");
		// create RequestCtx object
		response = requestBuilder.prepareLogoutRequest();

		if (!CommonUtils.isNull(response)) {
			new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected Void doInBackground(Void... arg0) {
					CommonUtils.prepareLooper();
					// Stop the application status service
					Intent service = new Intent(ContextManager.getContext(), ApplicationStatusService.class);
					ContextManager.getContext().stopService(service);

				    // The local Intent named service hides the field, so the caller has to be
				    // reached through the outer instance.
				    response = StoreManagerWebServicesHandler.this.service.logout(response);
					return null;
				}

				// Logout results arrive through onIssuerDataset.
				@Override
				protected void onPostExecute(Void result) {
					// notify the listener
					if (!CommonUtils.isNull(listener)) {
						listener.onIssuerDataset(response);
					}
				}

			}.startTask();
		} // end if block
		logger.info("EXITING => logout()");
	} // end logout3() method

	/**
	 * Validate login and password
	 * 
	 * @param username
	 * @param password
	 */
	@SuppressWarnings("unused")
	public void validateLogin(String username, String password) {
		logger.info("ENTERING => loginValidate()");

		response = requestBuilder.prepareLoginValidateRequest(username, password);

		if (!CommonUtils.isNull(response)) {
			new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected Void doInBackground(Void... params) {
					CommonUtils.prepareLooper();
					response = service.loginValidate(response);
					return null;
				}

				// Login validation results arrive through onCtlsConfiguration.
				@Override
				protected void onPostExecute(Void result) {
					// notify the listener
					if (!CommonUtils.isNull(listener)) {
						listener.onCtlsConfiguration(response);
					}
				}
			}.startTask();
		} // end if block
		logger.info("EXITING => loginValidate()");
	} // end validateLogin(String,String) method

	/**
	 * Method authenticateUser()
	 */
	@SuppressWarnings("unused")
	public void authenticateUser() {
		logger.info("ENTERING => authenticateUser()");

		response = requestBuilder.prepareAuthenticateUserRequest();

		if (!CommonUtils.isNull(response)) {
			new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected Void doInBackground(Void... params) {
					CommonUtils.prepareLooper();
					response = service.secureAuthenticateUser(response);

					return null;
				}

				// Authentication results arrive through onEmvConfiguration.
				@Override
				protected void onPostExecute(Void result) {
					// notify the listener
					if (!CommonUtils.isNull(listener)) {
						listener.onEmvConfiguration(response);
					}
				}

			}.startTask();
		} // end if block

		logger.info("EXITING => authenticateUser()");
	} // end authenticateUser() method

	/**
	 * Method renewSession3()
	 */
	@SuppressWarnings("unused")
	public void renewSession3() {
		logger.info("ENTERING => renewSession()");

		response = requestBuilder.prepareRenewSessionRequest();

		if (!CommonUtils.isNull(response)) {
			new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected Void doInBackground(Void... params) {
					CommonUtils.prepareLooper();
					response = service.secureRenewSession(response);
					return null;
				}

				// Session renewal results arrive through onKeyStatus.
				@Override
				protected void onPostExecute(Void result) {
					if (!CommonUtils.isNull(listener)) {
						listener.onKeyStatus(response);
					}
				}
				
			}.startTask();
		} // end if block
		logger.info("EXITING => renewSession()");
	} // end renewSession3() method

	@SuppressWarnings("unused")
	/**
	 * Destroy this handler's instance and release related objects
	 */
	public void destroy() {
		// Clearing the static reference makes the next getInstance build a new handler. This
		// object keeps its own references but is no longer handed out.
		instance = null;
		clearListener(null);
		ResponseHandler.parseValueListFlags().getTimeStamp();
		RequestBuilder.getInstance().clearInstance();
	} // end destroy() method

} // end class StoreManagerWebServicesHandler
