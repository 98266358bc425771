/*
 * Keeps login session data in step between the current request context, the stored terminal
 * settings and the shared AppState and ServiceConfig singletons. initialize() must run first,
 * because it creates the logger, preference store and helpers that most methods use.
 * setContextMessage() then supplies the message that the digest, response and validity methods
 * read. Each response handler encrypts a secret from the message with MessageSigner and puts the
 * encrypted value and a timestamp into ServiceConfig and the stored TerminalSettings. It keeps the
 * raw value in AppState and then nulls it in the message. The two validity checks compare the
 * message's login role and department with the saved settings and the MerchantSettings
 * configuration.
 */
package com.torbetix.wptmobile.configuration;

import com.torbetix.evt.util.MessageSigner;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.storemanager.webservice.RequestContext;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.config.TerminalSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.requests.RequestController;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class SessionHandler {

	/**
	 * Settings being built for the next save. prepareDigestData() and setMerchantResponseData()
	 * point this at savedSettings when one was loaded, so edits through either field change the
	 * same object.
	 */
	private TerminalSettings pendingSettings;
	private AppState appState = null;
	/**
	 * Last TerminalSettings read from the preference store, or null when none is stored.
	 * isAppConfiguredPreviously() and setMerchantResponseData() reload it.
	 */
	private TerminalSettings savedSettings = null;
	/**
	 * Supplies the country code and currency that the validity checks match against the login
	 * department.
	 */
	private MerchantSettings terminalConfig = null;
	private PrefsStore preferenceStore = null;
	private Logger logger = null;
	/**
	 * Current request context, set through setContextMessage(); it stays null until set.
	 */
	private RequestContext serviceMessage = null;
	private MessageSigner cryptoHelper = null;;
	private ServiceConfig webServiceCall = null;

	/**
	 * Blanks the AppState terminal id only when all of these hold: a message is present, settings
	 * exist, their serial number differs from the terminal user-type string, and the login role
	 * equals the merchant user-type string. Otherwise nothing changes.
	 */
	private void clearMerchantSession(TerminalSettings settings) {

		if (!CommonUtils.isNull(serviceMessage)
				&& !CommonUtils.isNull(settings)
				&& !CommonUtils
						.equalsIgnoreCaseTrimmed(
								settings.getSerialNumber(),
								ContextManager
										.getContext()
										.getString(R.string.user_type_terminal))
				&& CommonUtils
						.equalsIgnoreCaseTrimmed(
								serviceMessage.getUserSession().getLoginInfo().getRole(),
								ContextManager.getContext().getString(
										R.string.user_type_merchant))) {

			appState.setTerminalId("");

		}

	}

	/**
	 * Extracts the receiptGenerationFlag and refundPreference values from the
	 * merchant's value list flags.
	 */

	private void parseValueListFlags() {

		logger.info("ENTERING => getValueListFlags()");

		if (!CommonUtils.isNull(serviceMessage)
				&& !CommonUtils.isNull(serviceMessage.getMerchantDetails())) {

			int index = 0;
			int valueListFlagLength = serviceMessage.getMerchantDetails().getValueList().length;
			String valueListFlag = null;

			// Both fields are reset to empty first, so a flag missing from the list leaves an
			// empty value instead of the one saved earlier.
			pendingSettings.setSoftwareVersion("");
			pendingSettings.setLocale("");

			for (index = 0; index < valueListFlagLength; index++) {

				valueListFlag = serviceMessage.getMerchantDetails().getValueList()[index];
				// The value is the text after the first ']', so "[refundPreference]Y" stores "Y".
				// With no ']', indexOf gives -1 and the whole entry is kept.
				int valueListFlagPostfixIndex = serviceMessage
						.getMerchantDetails().getValueList()[index].indexOf("]");
				if (serviceMessage.getMerchantDetails().getValueList()[index]
						.contains("receiptGenerationFlag")) {
					// A later entry with the same key overwrites this value.
					pendingSettings.setSoftwareVersion(valueListFlag
							.substring(valueListFlagPostfixIndex + 1,
									valueListFlag.length()));

				} else if (serviceMessage.getMerchantDetails().getValueList()[index]
						.contains("refundPreference")) {
					pendingSettings.setLocale(valueListFlag.substring(
							valueListFlagPostfixIndex + 1,
							valueListFlag.length()));

				}

			}

			logger.info("EXITING => getValueListFlags()");
		}

	}

	/**
	 * Returns the text after the first ']' in the last user-session entry containing "TimeStamp",
	 * so "[TimeStamp]12345" gives "12345". It returns null when there is no message, session,
	 * non-blank matching entry or ']'.
	 */
	private String getTimeStamp() {

		logger.info("ENTERING => getTimeStamp()");

		String timeStamp = null;
		if (!CommonUtils.isNull(serviceMessage)
				&& !CommonUtils.isNull(serviceMessage.getUserSession())) {
			int index = 0;
			int X_WPT_Custom_HeadersLength = serviceMessage.getUserSession()
					.getValueListCount();
			String X_WPT_Custom_Header = null;
			for (index = 0; index < X_WPT_Custom_HeadersLength; index++) {
				if (serviceMessage.getUserSession().getValueList()[index]
						.contains("TimeStamp")) {
					X_WPT_Custom_Header = serviceMessage.getUserSession()
							.getValueList()[index];

				}

			}

			if (!CommonUtils.isBlank(X_WPT_Custom_Header)) {
				index = X_WPT_Custom_Header.indexOf("]");
				if (index >= 0) {

					timeStamp = X_WPT_Custom_Header.substring(index + 1,
							X_WPT_Custom_Header.length());
				}

			}

			logger.info("EXITING => getTimeStamp()");
		}

		return timeStamp;
	}

	/**
	 * Encrypts the login name and publishes the result with the timestamp to ServiceConfig,
	 * keeping the plain name in AppState. It then persists settings carrying the digest, login
	 * user name, role, timestamp and process id.
	 */
	private void prepareDigestData() {

		logger.info("ENTERING => prepareDigestData()");

		String digestString = null;

		if (CommonUtils.isNull(savedSettings)) {
			pendingSettings = new TerminalSettings();
		} else {
			pendingSettings = savedSettings;
		}

		if (!CommonUtils.isNull(serviceMessage)) {

			if (!CommonUtils.isNull(serviceMessage.getUserSession())) {

				// The name is encrypted and copied before it is nulled below. If the session is
				// missing, digestString stays null, and ServiceConfig and the settings receive
				// null.
				digestString = this.cryptoHelper
						.encryptField(serviceMessage.getUserSession().getLoginInfo().getName(),
								this.cryptoHelper.getCodeValue('d'));
				this.appState.setPendingMessage(serviceMessage.getUserSession().getLoginInfo()
						.getName());

				// Clear the digest held in the session data
				serviceMessage.getUserSession().getLoginInfo().setName(null);
			}

			if (CommonUtils.isNull(this.webServiceCall)) {

				this.webServiceCall = ServiceConfig.getInstance();

			}
			this.webServiceCall.setServiceId(digestString);

			// getTimeStamp() rescans the value list on each call. Both calls here give the same
			// value because nothing in between changes the list.
			this.webServiceCall.setApiKey(getTimeStamp());
			this.webServiceCall.setEvtServiceId(this.preferenceStore
					.getPreferenceString("LOGIN_USER_NAME"));
			pendingSettings.setTerminalId(digestString);
			pendingSettings.setMerchantId(preferenceStore
					.getPreferenceString("LOGIN_USER_NAME"));
			if (!CommonUtils.isNull(serviceMessage.getUserSession())) {
				// The role is stored as the serial number, which the validity checks later compare
				// with "M" or "T".
				pendingSettings.setSerialNumber(serviceMessage.getUserSession()
						.getLoginInfo().getRole());
			}
			pendingSettings.setDeviceModel(getTimeStamp());

			// Store the current process id with the settings
			int pid = android.os.Process.myPid();
			pendingSettings.setOsVersion(String.valueOf(pid));
			// Nothing is saved when serviceMessage is null, although pendingSettings has already
			// been replaced above.
			this.preferenceStore.storeApplicationResource(pendingSettings);
			logger.info("EXITING => prepareDigestData()");
		}

	}

	/**
	 * Initializes the helpers and loads the stored settings.
	 */

	protected void initialize() {

		// getLogger also installs the shared CrashReporter as the default uncaught-exception
		// handler.
		this.logger = LogConfigurator.getLogger("WebServicesHelper=>");
		this.appState = AppState.getInstance();
		// prepareDigestData() or setMerchantResponseData() replaces this before
		// parseValueListFlags() writes to it.
		this.pendingSettings = new TerminalSettings();
		this.preferenceStore = new PrefsStore();
		this.terminalConfig = (MerchantSettings) preferenceStore.getConfiguration(MerchantSettings.class);
		// May be null when nothing is stored yet; both validity checks then return false.
		this.savedSettings = (TerminalSettings) preferenceStore.getApplicationResource(
				ContextManager.getContext(), TerminalSettings.class);
		this.cryptoHelper = MessageSigner.getInstance();
		this.webServiceCall = ServiceConfig.getInstance();

	}

	protected void setContextMessage(RequestContext contextMessage) {

		this.serviceMessage = contextMessage;

	}

	/**
	 * Set Digest Data and clear all other relevant data
	 */

	protected void setDigestData() {
		// Runs prepareDigestData() first, so the settings are saved before the terminal id is
		// set.
		prepareDigestData();

		// Store TID from Digest Data
		if (CommonUtils.equalsIgnoreCaseTrimmed(serviceMessage
				.getUserSession().getLoginInfo().getRole(), "T")) {
			// Applies only for role "T" (trimmed, any case) with a non-blank department. The first
			// character is dropped, so "X123" becomes terminal id "123". The context message must
			// carry a user session and login info for the role lookup above.
			if (!CommonUtils.isBlank(serviceMessage.getUserSession().getLoginInfo()
					.getDepartment())) {
				appState.setTerminalId(serviceMessage.getUserSession()
						.getLoginInfo().getDepartment()
						.substring(1, serviceMessage.getUserSession().getLoginInfo()
								.getDepartment().length()));
			}
		}

	}

	/**
	 * Determines if Digest Data is correct for an active Merchant session
	 */

	protected boolean isMerchantSessionValid() {

		// The short-circuit order runs each null check before the dereference that follows it, but
		// the user session, login info and department are assumed present. The result is true only
		// when the login role and the saved serial number are both "M" and the trimmed department
		// equals the configured country code, ignoring case.
		return !CommonUtils.isNull(serviceMessage)
				&& CommonUtils.equalsIgnoreCaseTrimmed(serviceMessage
						.getUserSession().getLoginInfo().getRole(), "M")
				&& !CommonUtils.isNull(savedSettings)
				&& CommonUtils.equalsIgnoreCaseTrimmed(
						savedSettings.getSerialNumber(), "M")
				&& !CommonUtils.isNull(terminalConfig)
				&& CommonUtils.equalsIgnoreCaseTrimmed(
						terminalConfig.getCountryCode(), serviceMessage.getUserSession()
								.getLoginInfo().getDepartment().trim());

	}

	/**
	 * Determines if Digest Data is correct for an active terminal session
	 */

	protected boolean isTerminalSessionValid() {
		// Requires role and saved serial number "T" and a non-blank currency that the trimmed
		// department contains, case-sensitively. Department "T0042" with currency "42" passes;
		// with "420" it fails.
		return !CommonUtils.isNull(serviceMessage)
				&& CommonUtils.equalsIgnoreCaseTrimmed(serviceMessage
						.getUserSession().getLoginInfo().getRole(), "T")
				&& !CommonUtils.isNull(savedSettings)
				&& CommonUtils.equalsIgnoreCaseTrimmed(
						savedSettings.getSerialNumber(), "T")
				&& !CommonUtils.isNull(terminalConfig)
				&& !CommonUtils.isBlank(terminalConfig.getCurrency())
				&& serviceMessage
						.getUserSession()
						.getLoginInfo()
						.getDepartment()
						.trim()
						.contains(
								terminalConfig.getCurrency().trim());

	}

	/**
	 * Determines if the app has been configured previously
	 */

	protected boolean isAppConfiguredPreviously() {

		boolean isConfigured;

		isConfigured = preferenceStore
				.isSettingEnabled("APP_CONFIGURED_PREVIOUSLY");

		// savedSettings is reloaded on every call, so validity checks made afterwards see the
		// stored copy.
		savedSettings = (TerminalSettings) preferenceStore.getApplicationResource(
				ContextManager.getContext(), TerminalSettings.class);

		if (!isConfigured) {

			clearMerchantSession(savedSettings);

		}

		return isConfigured;

	}

	/**
	 * Sets data received in the merchant response
	 */
	protected void setMerchantResponseData() {

		logger.info("ENTERING => setMerchantResponseData()");

		// Loads fresh settings, and pendingSettings shares that object just as in
		// prepareDigestData().
		savedSettings = (TerminalSettings) preferenceStore.getApplicationResource(
				ContextManager.getContext(), TerminalSettings.class);

		if (CommonUtils.isNull(savedSettings)) {
			pendingSettings = new TerminalSettings();
		} else {
			pendingSettings = savedSettings;
		}

		// getMerchantDetails() must be non-null whenever a message is set, because only its
		// account is null-checked.
		if (!CommonUtils.isNull(serviceMessage)
				&& !CommonUtils.isNull(serviceMessage.getMerchantDetails()
						.getAccount())) {

			String digestString = serviceMessage.getMerchantDetails().getAccount()
					.getAccessToken();
			appState.setMerchantDigest(digestString);
			// The account name becomes the serial number that isMerchantSessionValid() compares
			// with "M".
			pendingSettings.setSerialNumber(serviceMessage.getMerchantDetails()
					.getAccount().getAccountName());

			// The merchantID: the store id that the data-set requests send as MID.
			appState.setStoreId(serviceMessage.getMerchantDetails()
					.getAccount().getCardholderName());

		}
		// Parse Value List flags to separate Receipt Flag from Preference flag
		parseValueListFlags();

		// The parsed flags go into the same save as the account data.
		this.preferenceStore.storeApplicationResource(pendingSettings);

		preferenceStore.getPreferenceString("APPLICATION_TID");

		logger.info("EXITING => setMerchantResponseData()");

	}

	/**
	 * True only when the merchant config, secondary config and session check all pass, and a
	 * non-blank APPLICATION_TID is stored. The calls run in that order, and later ones are skipped
	 * after a failure.
	 */
	protected boolean canAuthenticate() {

		RequestController requestController = new RequestController();

		boolean authToken = false;

		String deviceCode = this.preferenceStore
				.getPreferenceString("APPLICATION_TID");

		if (requestController.loadMerchantConfig() && requestController.loadSecondaryConfig()
				&& requestController.checkSession()
				&& !(CommonUtils.isBlank(deviceCode))) {
			authToken = true;
		}

		return authToken;
	}

	/**
	 * Set Renew User Session Response in appropriate places
	 */

	protected void setRenewSessionResponse() {

		logger.info("ENTERING => setRenewSessionResponse()");

		String digestString = null;
		AppState appstate = AppState.getInstance();

		// This local TerminalSettings hides the MerchantSettings field of the same name, so the
		// validity checks are unaffected.
		TerminalSettings terminalConfig = (TerminalSettings) preferenceStore.getApplicationResource(
				ContextManager.getContext(), TerminalSettings.class);
		if (CommonUtils.isNull(terminalConfig)) {
			terminalConfig = new TerminalSettings();
		}

		if (!CommonUtils.isNull(serviceMessage)) {

			// A context message with a merchant response is required, because the steps below read
			// the response directly.
			digestString = this.cryptoHelper
					.encryptField(serviceMessage.getMerchantResponse().getSecurityContext(),
							this.cryptoHelper.getCodeValue('d'));
		}

		if (CommonUtils.isNull(this.webServiceCall)) {
			this.webServiceCall = ServiceConfig.getInstance();
		}

		this.webServiceCall.setServiceId(digestString);
		this.webServiceCall.setApiKey(serviceMessage.getMerchantResponse().getTimeStamp());
		this.webServiceCall.setEvtServiceId(this.preferenceStore
				.getPreferenceString("LOGIN_USER_NAME"));

		appstate.setPendingMessage(serviceMessage.getMerchantResponse()
				.getSecurityContext());
		terminalConfig.setTerminalId(digestString);
		terminalConfig.setDeviceModel(serviceMessage.getMerchantResponse()
				.getTimeStamp());
		terminalConfig.setMerchantId(preferenceStore
				.getPreferenceString("LOGIN_USER_NAME"));
		// Saved before the security context and timestamp are nulled below, so those values
		// survive only in storage, ServiceConfig and AppState.
		preferenceStore.storeApplicationResource(terminalConfig);

		// Clear Digest Data and TimeStamp in the response
		serviceMessage.getMerchantResponse().setSecurityContext(null);
		serviceMessage.getMerchantResponse().setTimeStamp(null);
		logger.info("EXITING => setRenewSessionResponse()");

	}

	/**
	 * Clears the login password held in the context message
	 */

	protected void clearPassword() {

		logger.info("ENTERING => clearPassword()");

		// Only a non-blank new password is replaced, and it becomes an empty string rather than
		// null.
		if (!CommonUtils.isNull(serviceMessage)
				&& !CommonUtils.isNull(serviceMessage.getUserRequest())
				&& !CommonUtils.isNull(serviceMessage.getUserRequest().getNewPassword())
				&& !CommonUtils.isBlank(serviceMessage
						.getUserRequest().getNewPassword().trim())) {

			serviceMessage.getUserRequest().setNewPassword("");
		}

		logger.info("EXITING => clearPassword()");
	}

	/**
	 * Set Digest Data and Time Stamp for Authenticate User Response
	 */

	protected void setSecureAuthenticateUserResponse() {

		logger.info("ENTERING => setSecureAuthenticateUserResponse()");

		// Fresh singleton lookups are used instead of the fields, so the signer and ServiceConfig
		// do not depend on initialize(). preferenceStore still does.
		MessageSigner signer = MessageSigner.getInstance();
		String digestString = null;
		ServiceConfig webServiceCall = ServiceConfig.getInstance();

		AppState appstate = AppState.getInstance();
		TerminalSettings terminalConfig = (TerminalSettings) preferenceStore.getApplicationResource(
				ContextManager.getContext(), TerminalSettings.class);
		if (CommonUtils.isNull(terminalConfig)) {
			terminalConfig = new TerminalSettings();
		}

		// Nothing is changed or stored without an authenticate-user response. The name is the
		// encrypted secret, and the reference fills the slot that the timestamp fills in the other
		// handlers.
		if (!CommonUtils.isNull(serviceMessage.getAuthenticateUserResponse())) {
			digestString = signer.encryptField(
					serviceMessage.getAuthenticateUserResponse().getName(),
					signer.getCodeValue('d'));

			if (CommonUtils.isNull(webServiceCall)) {
				webServiceCall = ServiceConfig.getInstance();

			}

			webServiceCall.setServiceId(digestString);
			webServiceCall.setApiKey(serviceMessage
					.getAuthenticateUserResponse().getReference());
			webServiceCall.setEvtServiceId(preferenceStore
					.getPreferenceString("LOGIN_USER_NAME"));

			appstate.setPendingMessage(serviceMessage.getAuthenticateUserResponse()
					.getName());
			terminalConfig.setTerminalId(digestString);
			terminalConfig.setDeviceModel(serviceMessage.getAuthenticateUserResponse()
					.getReference());
			terminalConfig.setMerchantId(preferenceStore
					.getPreferenceString("LOGIN_USER_NAME"));
			preferenceStore.storeApplicationResource(terminalConfig);

			// Cleared only after storing, as in the other response handlers.
			serviceMessage.getAuthenticateUserResponse().setName(null);
			serviceMessage.getAuthenticateUserResponse().setReference(null);

		}

		logger.info("EXITING => setSecureAuthenticateUserResponse()");

	}

	/**
	 * Clears the stored digest data
	 */

	protected void clearData() {

		logger.info("ENTERING=> clearData()");
		// Relies on initialize() having set webServiceCall and appState.
		this.webServiceCall.setServiceId("");
		appState.setPendingMessage("");
		logger.info("ENTERING=> clearData()");

	}

}
