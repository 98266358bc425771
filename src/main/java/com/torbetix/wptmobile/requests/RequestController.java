package com.torbetix.wptmobile.requests;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.config.TerminalSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.handlers.StoreManagerWebServicesHandler;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.message.MessageException;
import com.torbetix.wptmobile.message.Receipt;
import com.torbetix.wptmobile.message.Transaction;
import com.torbetix.wptmobile.message.TransactionMessage;
import com.torbetix.wptmobile.messages.ErrorCode;
import com.torbetix.wptmobile.util.CardRangeUtility;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Handler of the incoming business transaction request(s).
 * 
 */
public class RequestController implements StatusListener {

	private Logger logger = null;

	private PrefsStore serviceLocator = null;

	private ResponseController remoteConfigController = null;

	private AppState preferences = AppState.getInstance();

	/**
	 * Stays -1 until a validator records a code. continueWithRequest treats -1 and any other
	 * unlisted value like 11.
	 */
	private int errorCode = -1;

	private MerchantSettings remoteConfig = null;

	private TransactionMessage requestFormatter = null;

	private StoreManagerWebServicesHandler authenticator = null;

	private ServiceConfig webService = null;

	/**
	 * Shared by all instances and dereferenced without a null check. setHandler must run before
	 * processRequest or any authentication callback, or a NullPointerException follows.
	 */
	public static Handler handler = null;

	private float ceilingLimit;

	/**
	 * Initialize logger.
	 */
	public RequestController() {

		this.logger = LogConfigurator.getLogger("requestController=>");

	}

	/**
	 * Initialize required variables and either prepare the transaction
	 * (when the application state is ready) or process the request.
	 * @param context
	 */
	public void initialize(Context context) {

		logger.info("ENTERING => requestController()");

		this.remoteConfigController = ResponseController
				.getInstance();
		this.requestFormatter = new TransactionMessage();

		// The ready branch never calls processRequest and leaves serviceLocator unset.
		// processRequest relies on initialize having set serviceLocator and requestFormatter.
		if (this.preferences.isReady()) {

			this.remoteConfigController.prepareTransaction();

		} else {

			this.serviceLocator = new PrefsStore();
			this.preferences = AppState.getInstance();

			this.processRequest();

		}

	}
	
	/**
	 * Check all conditions/requirements for given request/flow is applicable or not. 
	 * If applicable then check the connection and start the authentication.
	 */
	public void processRequest() {

		logger.debug("INPUT REQUEST :: "
				+ this.requestFormatter.maskSensitiveFields(this.preferences.getInputRequest()));

		logger.debug("NETWORK INFO :: " + CommonUtils.getNetworkInfo());
		this.preferences = AppState.getInstance();
		
		String storeUUID = this.serviceLocator
				.getPreferenceString("APPLICATION_TID");
		String remoteConfigStatus = this.serviceLocator
				.getPreferenceString("REMOTE_CONFIGURATION_STATUS");
		
		logger.debug("Last Remote Configuration Status::" + remoteConfigStatus);
		
		// The && skips loadSecondaryConfig when the merchant config fails. Each load re-reads the
		// stored configuration and copies one field into AppState.
		if (this.loadMerchantConfig() && this.loadSecondaryConfig()) {
			
			this.remoteConfigController.prepareTransaction();

			if (this.isValidRequest(this.preferences.getTransactionType(),remoteConfigStatus)) {
				
				// Only transaction type 72 may go on when the last remote configuration status is
				// not SUCCESS. Every other type clears the session and sends message 9.
				if(this.preferences.getTransactionType() != 72 && (!CommonUtils.equalsIgnoreCaseTrimmed(remoteConfigStatus, "SUCCESS"))){	
					//Application is not configured
					this.clearSession();
					RequestController.handler.sendEmptyMessage(9);
				}else if (this.checkSession()) {
					
					// A blank APPLICATION_TID is accepted only for type 71 with status SUCCESS and
					// for type 72. For example, type 0 with a blank TID clears the session and
					// sends 9.
					if(CommonUtils.isBlank(storeUUID) && (this.preferences.getTransactionType() != 71 || !CommonUtils.equalsIgnoreCaseTrimmed(remoteConfigStatus, "SUCCESS"))){
						if(this.preferences.getTransactionType() == 72){
							this.checkConnectionAndAuth();
						}else{
							this.clearSession();
							RequestController.handler.sendEmptyMessage(9);
						}
					}else{
						this.checkConnectionAndAuth();	
					}
					
				} else {
					
					// When data sets are missing, only type 72 may still authenticate.
					if(this.preferences.getTransactionType() == 72){
						this.checkConnectionAndAuth();	
					}else{
						this.clearSession();
						RequestController.handler.sendEmptyMessage(9);
					}
				}

			} else {

				// Validation failed, so the recorded errorCode chooses which message the handler
				// gets.
				this.continueWithRequest(this.errorCode);

			}

		} else {

			this.clearSession();
			RequestController.handler.sendEmptyMessage(9);
		}
	}
	
	/**
	 * Check internet connection and if its valid call startAuthentication() method.
	 */
	private void checkConnectionAndAuth(){
		// startAuthentication checks coverage again before sending anything.
		if (NetworkChecker.isCoverageSufficient()) {
			this.startAuthentication();
		} else {
			this.handleNoInternet();
		}
	}
	
	/**
	 * Check all required fields are exist and have valid values.
	 * @return TRUE if all fields are valid or FALSE if not.
	 */
	private boolean isValidRequest(int transactionType,String configState) {

		boolean valid = false;
		logger.info("ENTERING => isValidRequest()");

		
		// Types 0, 20, 12 and 13 also need a positive amount and valid optional fields. An unknown
		// type is rejected without changing errorCode.
		switch (transactionType) {

		case 0:
		case 20:
			if (this.isInputRequestValid() && this.preferences.getStartTime() > 0L
					&& this.validateOptionalFields()) {
				valid = true;
			}
			break;

		case 3:
		case 28:
		case 72:
		case 73:
		case 74:
			if (this.isInputRequestValid()) {
				valid = true;
			}

			break;

		case 12:
		case 13:
			if (this.isInputRequestValid() && this.preferences.getStartTime() > 0L
					&& this.validateOptionalFields()) {

				// A blank last receipt rejects types 12 and 13 but leaves errorCode unchanged.
				// Only type 13 goes on to the token check.
				if (!CommonUtils.isBlank(this.preferences.getLastReceipt())) {

					valid = this.validateSubscriptionAccount();

					if (valid && this.preferences.getTransactionType() == 13) {
						valid = this.validateTokenPgtr();
					}

				} else {

					logger.debug("Invalid input request :: Subscription Account Identifier is blank/null");

				}
			}

			break;

		case 71:
			if (this.isInputRequestValid()) {

				if(CommonUtils.equalsIgnoreCaseTrimmed(configState, "SUCCESS")){
					valid = true;				
				}else{
					logger.debug("Invalid input request :: Application is not configured");
					// This code makes continueWithRequest clear the session and send message 9.
					this.errorCode = 9;
				}
			}

			break;
		default:
			logger.debug("Invalid input request :: Unknown Transaction Type");
			break;

		}

		logger.info("EXITING => isValidRequest()");

		return valid;

	}

	/**
	 * Continue transaction/operation by given error code
	 */
	private void continueWithRequest(int errorCode) {

		logger.info("ENTERING => continueWithRequest()");

		// Code 18 is forwarded as is. Code 9 also clears the session. Every other code, including
		// -1, sets TYPE_UNKNOWN and sends 11.
		if (errorCode == 18) {

			RequestController.handler.sendEmptyMessage(18);

		} else if (errorCode == 11) {

			this.preferences.setTxStatus(Transaction.TYPE_UNKNOWN);
			RequestController.handler.sendEmptyMessage(11);

		} else if (errorCode == 9) {

			this.clearSession();
			RequestController.handler.sendEmptyMessage(9);

		} else {

			this.preferences.setTxStatus(Transaction.TYPE_UNKNOWN);
			RequestController.handler.sendEmptyMessage(11);

		}

		logger.info("EXITING => continueWithRequest()");

	}

	/**
	 * Validate the mandatory input fields, the salt and the end sentinel.
	 * @return TRUE if the input request is valid, otherwise FALSE.
	 */
	private boolean isInputRequestValid() {

		logger.info("ENTERING => isInputReqValid()");

		boolean valid = false;

		// The checks short-circuit, so isValidSalt only sees a non-blank value. logMissingFields
		// runs whatever the result, so every blank field is logged, not just the first.
		if (!CommonUtils.isBlank(this.preferences.getExpiryDate())
				&& this.isValidSalt((this.preferences.getExpiryDate()))
				&& !CommonUtils.isBlank(this.preferences.getEndpointUrl())
				&& !CommonUtils.isNull(this.preferences.getTransactionType())
				&& !CommonUtils.isBlank(this.preferences.getMaskedPan())
				&& !CommonUtils.isBlank(this.preferences.getAmount())
				&& !CommonUtils.isBlank(this.preferences.getConnectionType())
				&& this.validateEndSentinel()) {

			valid = true;

		}

		this.logMissingFields();

		logger.info("EXITING => isInputReqValid()");

		return valid;

	}

	/**
	 * Validate salt is not blank and has no disallowed characters.
	 * @param salt.
	 * @return TRUE if salt is valid, otherwise FALSE.
	 */
	private boolean isValidSalt(String salt) {

		boolean valid = false;
		char[] saltBuffer = null;

		if (!CommonUtils.isBlank(salt)) {

			saltBuffer = salt.toCharArray();

			if (saltBuffer != null && saltBuffer.length > 0) {

				valid = true;

				for (int index = 0; index < saltBuffer.length; index++) {

					// The salt is rejected if any character appears in this literal, brackets
					// included. For example, "ab_c" fails because of '_'.
					if ("[,';&=?~|!%*<>_$()]".contains(Character
							.toString(saltBuffer[index]))) {

						valid = false;

						break;

					}

				}
			}
		}

		if (!valid) {

			logger.debug("Invalid input request :: SALT is invalid");

		}

		return valid;

	}

	/**
	 * CHeck for given data have non-alpha-numeric characters.
	 * @param data.
	 * @return TRUE if data contains non-alpha-numeric characters.
	 */
	private boolean containsNonAlphanumeric(String data) {

		boolean contains = false;
		String pattern = "[^a-zA-Z0-9]";

		// This is true if any character is outside ASCII letters and digits. An empty string gives
		// false and null throws, so callers check for blank first.
		contains = Pattern.compile(pattern).matcher(data).find();

		return contains;

	}

	/**
	 * Check that the given data consists of digits only.
	 * @param number.
	 * @return TRUE if data is not blank and contains only digits.
	 */
	private boolean isNumeric(String number) {

		boolean isNumeric = false;
		String pattern = "[0-9]+";

		if (!CommonUtils.isBlank(number)) {

			// matches() needs the whole string to be digits: "0123" passes and "12a" fails.
			isNumeric = Pattern.compile(pattern).matcher(number).matches();

		}

		return isNumeric;

	}

	/**
	 * Load merchant configuration settings.
	 * @return merchant configuration settings set.
	 */
	private MerchantSettings loadConfig() {

		if (CommonUtils.isNull(this.serviceLocator)) {

			this.serviceLocator = new PrefsStore();

		}

		return (MerchantSettings) this.serviceLocator
				.getConfiguration(MerchantSettings.class);
		
	}

	/**
	 * Check Merchant configuration data set is null or not
	 * @return TRUE if merchant configuration settings are loaded,
	 * otherwise FALSE.
	 */
	public boolean loadMerchantConfig() {

		boolean loaded = true;

		// remoteConfig is overwritten on each load, so it always holds the latest read.
		this.remoteConfig = this.loadConfig();

		if (CommonUtils.isNull(this.remoteConfig)
				|| CommonUtils.isBlank(this.remoteConfig.getCurrency())) {

			loaded = false;

		} else {

			this.preferences.setTerminalId(this.remoteConfig.getCurrency());
		}

		return loaded;

	}

	/**
	 * Check Secondary Merchant configuration data set is null or not
	 * @return TRUE if merchant configuration settings are loaded, otherwise FALSE.
	 */
	public boolean loadSecondaryConfig() {

		boolean loaded = true;

		this.remoteConfig = this.loadConfig();
		if (CommonUtils.isNull(this.remoteConfig)
				|| CommonUtils.isBlank(this.remoteConfig.getCountryCode())) {
			loaded = false;

		} else {

			this.preferences.setStoreId(this.remoteConfig.getCountryCode());
		}

		return loaded;

	}

	/**
	 * Clear the session data of the web service and the pending message.
	 */
	private void clearSession() {

		this.webService = ServiceConfig.getInstance();
		// This empties both the service id and the pending message that getContext may have set.
		this.webService.setServiceId("");

		if (!CommonUtils.isNull(this.preferences)) {

			this.preferences.setPendingMessage("");

		}

	}

	/**
	 * Checks whether all data sets exist in the store.
	 * @return TRUE if data set(s) exists otherwise FALSE. 
	 */
	public boolean checkSession() {

		boolean validSession = true;

		if (CommonUtils.isNull(this.serviceLocator)) {

			this.serviceLocator = new PrefsStore();

		}

		if (this.serviceLocator.hasAllDataSets()) {

			validSession = true;

		} else {

			validSession = false;

		}

		return validSession;

	}

	/**
	 * Checks the Token PGTR is present and alphanumeric.
	 * @return TRUE if tokens are valid, otherwise FALSE.
	 */
	private boolean validateTokenPgtr() {
		boolean validToken = false;
		logger.info("ENTERING => validateTokenPGTR()");

		// For type 13, a blank token records 18, a token with a non-alphanumeric character records
		// 11, and a valid token resets errorCode to -1. Other types always pass.
		if (this.preferences.getTransactionType() == 13) {
			if ((this.preferences.getTransactionType() == 13)
					&& CommonUtils.isBlank(this.preferences.getUpdateUrl())) {

				logger.debug("Invalid input request :: Token PGTR is blank/null");

				this.errorCode = 18;

			} else if ((this.preferences.getTransactionType() == 13)
					&& !CommonUtils.isBlank(this.preferences.getUpdateUrl())
					&& this.containsNonAlphanumeric(this.preferences.getUpdateUrl())) {

				logger.debug("Invalid input request :: Token PGTR is invalid");

				this.errorCode = 11;

			} else {

				this.errorCode = -1;

				validToken = true;

			}

		} else {

			validToken = true;

		}

		logger.info("EXITING => validateTokenPGTR()");

		return validToken;

	}

	/**
	 * Checks for Subscription Account Identifier is empty or not.
	 * @return TRUE if tokens are valid, otherwise FALSE.
	 */
	private boolean validateSubscriptionAccount() {

		boolean validToken = true;

		logger.info("ENTERING => validateToken()");

		if ((this.preferences.getTransactionType() == 12 || this.preferences
				.getTransactionType() == 13)) {
			// A blank identifier, or one with a non-alphanumeric character, records 11.
			if (CommonUtils.isBlank(this.preferences.getLastReceipt())
					|| (!CommonUtils.isBlank(this.preferences.getLastReceipt()) && this
							.containsNonAlphanumeric(this.preferences
									.getLastReceipt()))) {

				logger.debug("Invalid input request :: Subscription Account Identifier is invalid");

				this.errorCode = 11;

				validToken = false;

			}

		}

		logger.info("EXITING => validateToken()");

		return validToken;

	}

	/**
	 * Validate end sentinel is empty or not.
	 * @return TRUE if end sentinel is valid, otherwise FALSE.
	 */
	private boolean validateEndSentinel() {

		boolean validEndSentinel = false;

		// The value must be "0" after trimming: " 0 " passes and "00" fails.
		if (!CommonUtils.isBlank(this.preferences.getReportUrl())
				&& this.preferences.getReportUrl().trim().equals("0")) {

			validEndSentinel = true;

		} else {

			logger.debug("Invalid input request :: End sentinel is invalid/blank/null");

		}

		return validEndSentinel;

	}

	/**
	 * Logs given fields is empty or not.
	 */
	private void logMissingFields() {

		if (CommonUtils.isBlank(this.preferences.getExpiryDate())) {

			logger.debug("Invalid input request :: SALT is blank/null");

		}
		if (CommonUtils.isBlank(this.preferences.getEndpointUrl())) {

			logger.debug("Invalid input request :: Transaction Reference is blank/null");

		}
		if (CommonUtils.isNull(this.preferences.getTransactionType())) {

			logger.debug("Invalid input request :: Transaction Type is blank/null");

		}
		if (CommonUtils.isBlank(this.preferences.getMaskedPan())) {

			logger.debug("Invalid input request :: Hash is blank/null");

		}
		if (CommonUtils.isBlank(this.preferences.getAmount())) {

			logger.debug("Invalid input request :: Timestamp is blank/null");

		}
		if (CommonUtils.isBlank(this.preferences.getConnectionType())) {

			logger.debug("Invalid input request :: Integrator's Application Identifier is blank/null");

		}
		// Here the start time is the amount, and it must be positive for types 0, 20, 12 and 13.
		if ((this.preferences.getTransactionType() == 0
				|| this.preferences.getTransactionType() == 20
				|| this.preferences.getTransactionType() == 12 || this.preferences
				.getTransactionType() == 13)
				&& this.preferences.getStartTime() <= 0L) {

			logger.debug("Invalid input request :: Amount must be greater than zero");

		}

	}

	/**
	 * Validate the optional receipt contact fields.
	 * @return TRUE if all fields are valid, otherwise FALSE.
	 */
	private boolean validateOptionalFields() {

		boolean validOptionalFields = false;

		// When a receipt is required, blank contact values pass, the support phone may have at
		// most 50 characters, and the support email must be at most 11 digits. Otherwise both are
		// cleared to null.
		if (this.isReceiptRequired()) {
			if (!CommonUtils.isBlank(this.preferences.getSupportPhone())
					&& this.preferences.getSupportPhone().length() > 50) {

				logger.debug("Invalid input request :: Email Address is invalid");

				return validOptionalFields;

			} else if (!CommonUtils.isBlank(this.preferences.getSupportEmail())
					&& this.preferences.getSupportEmail().length() > 11) {

				logger.debug("Invalid input request :: Mobile Number is invalid");

				return validOptionalFields;

			} else if (!CommonUtils.isBlank(this.preferences.getSupportEmail())
					&& !this.isNumeric(this.preferences.getSupportEmail())) {

				logger.debug("Invalid input request :: Mobile Number should be numeric");

				return validOptionalFields;

			}
		} else {

			this.preferences.setSupportPhone(null);
			this.preferences.setSupportEmail(null);

		}

		validOptionalFields = true;

		return validOptionalFields;

	}

	/**
	 * Check Receipt is required or not.
	 * @return TRUE if receipt required, otherwise FALSE.
	 */
	private boolean isReceiptRequired() {

		boolean receiptRequired = false;

		// ContextManager.getContext() may run its first-time setup here.
		TerminalSettings merchantSettings = (TerminalSettings) this.serviceLocator
				.getApplicationResource(ContextManager.getContext(),
						TerminalSettings.class);

		// Missing settings mean no receipt. "y" and " Y " also count as required.
		if (!CommonUtils.isNull(merchantSettings)
				&& CommonUtils.equalsIgnoreCaseTrimmed(
						merchantSettings.getSoftwareVersion(), "Y")) {

			logger.debug("Receipt required :: Y");

			receiptRequired = true;

		} else {

			logger.debug("Receipt required :: N");

			receiptRequired = false;

		}

		return receiptRequired;

	}

	/**
	 * Assign the given handler to the "RequestController.handler" field.
	 * @param handler.
	 */
	public void setHandler(Handler handler) {

		RequestController.handler = handler;

	}

	/**
	 * Gracefully handles unsuccessful remote configuration transaction
	 * and hands the output to the response controller.
	 * @param preferences.
	 */
	public void abortRemoteConfiguration(AppState preferences) {

		// The retry count is set before parsing, so it applies even if parsing fails. A count of
		// -1 keeps the existing copy count, and a parse error is only logged.
		preferences.setRetryCount(19);

		TransactionMessage messageFormatter = new TransactionMessage();
		Receipt receipt = null;

		if (!CommonUtils.isBlank(preferences.getInputRequest())) {

			try {

				receipt = messageFormatter.parseMessage(preferences
						.getInputRequest());

				if (!CommonUtils.isNull(receipt) && receipt.getCount() != -1) {
					preferences.setTransactionType(receipt.getCount());
				}

			} catch (MessageException me) {

				logger.error("Exception in abortRemoteConfiguration() :: " + me);

			}

		}

		// Output is produced on every path, parsed or not.
		ResponseController.getInstance().putOutput();

	}

	/**
	 * Validate amount is exceeds ceiling limit or not.
	 * @param ceilingLimit.
	 * @return TRUE if amount is less than or equal to ceiling limit, otherwise FALSE.
	 */
	public boolean isValidAmount(float ceilingLimit) {

		logger.info("ENTERING => isValidAmount()");

		boolean validAmount = false;

		// The start time is divided by 100 before comparing, so 2550 becomes 25.50. An amount
		// equal to the limit is valid.
		if ((((this.preferences.getStartTime() / 100.00))) > ceilingLimit) {

			validAmount = false;

		} else {

			validAmount = true;

		}

		return validAmount;

	}

	/**
	 * Sends the authentication request if network coverage is sufficient.
	 */
	private void startAuthentication() {

		if (NetworkChecker.isCoverageSufficient()) {

			RequestController.handler.sendEmptyMessage(16);

			this.authenticator = StoreManagerWebServicesHandler.getInstance();
			ResponseHandler connectionListener = ResponseHandler
					.parseValueListFlags();
			// The listener is registered before the request is sent, so the result reaches
			// onSuccess or onFailure here.
			connectionListener.setListener(this);

			this.authenticator.authenticateUser();

		} else {

			this.handleNoInternet();

		}

	}

	@Override
	public void onSuccess(int code) {

		this.handleAuthResponse();

	}

	@Override
	public void onFailure(int code) {

		this.handleInvalidUuid();

	}

	/**
	 * Checks Last Authentication response condition and respective actions should be taken/completed.
	 */
	private void handleAuthResponse() {

		// If the state is not offline, the request is marked offline-rejected and message 11 is
		// sent.
		if (this.preferences.isOffline()) {

			// The ceiling is refreshed only for a positive amount. Otherwise the previous value, 0
			// at first, is used, and an amount of 0 still passes.
			if (this.preferences.getStartTime() > 0L) {

				CardRangeUtility cardRangeUtility = new CardRangeUtility();

				this.ceilingLimit = cardRangeUtility.getCeilingLimit();

			}

			if (this.isValidAmount(this.ceilingLimit)) {

				logger.debug("TransactionType :: "
						+ this.preferences.getTransactionType());

				this.saveRemoteConfig();

				// Only type 20 with an existing session id keeps the current session. Every other
				// case starts a new one.
				if (this.preferences.getTransactionType() == 20 && !CommonUtils.isBlank(this.preferences.getSessionId())) {

					this.preferences.setNewSession(false);

				} else {

					this.preferences.setNewSession(true);
				}

				// Type 28 goes straight to output instead of sending message 15.
				if(this.preferences.getTransactionType() == 28){
					ResponseController.getInstance().putOutput();
				}else{
					RequestController.handler.sendEmptyMessage(15);
				}

			} else {

				// Amount exceeds the ceiling limit; pass the limit along with the message
				Message message = RequestController.handler.obtainMessage(10);
				Bundle bundle = new Bundle();
				// The receiver of message 10 must read the limit under this exact key.
				bundle.putFloat("Ceiling_limit_Int", this.ceilingLimit);
				message.setData(bundle);
				RequestController.handler.sendMessage(message);

			}

		} else {

			this.preferences.setOfflineRejected(true);

			RequestController.handler.sendEmptyMessage(11);

		}

	}

	/**
	 * Sends for handling request when UUID is invalid.
	 */
	private void handleInvalidUuid() {

		// Message 17 is sent before the status is recorded. Types 71 and 72 then abort remote
		// configuration, and the rest send 12.
		RequestController.handler.sendEmptyMessage(17);

		this.preferences.setTxStatus(Transaction.TYPE_UNKNOWN);
		this.preferences.setLastStatus(ErrorCode.UUID_AUTHENTICATION_FAILED_INVALID_UUID
						.getCode());
		if (this.preferences.getTransactionType() == 72
				|| this.preferences.getTransactionType() == 71) {
			logger.debug("Error Occurred in Authentication Response.");
			
			this.abortRemoteConfiguration(this.preferences);
			
		} else {
			RequestController.handler.sendEmptyMessage(12);
		}

	}

	/**
	 * Handles requested operation when there is no network connection.
	 */
	private void handleNoInternet() {

		// This follows the same order as handleInvalidUuid, but the non-configuration types send
		// 13.
		RequestController.handler.sendEmptyMessage(17);

		this.preferences.setTxStatus(Transaction.TYPE_UNKNOWN);
		this.preferences
				.setLastStatus(ErrorCode.UUID_AUTHENTICATION_FAILED_NO_INTERNET
						.getCode());
		if (this.preferences.getTransactionType() == 72
				|| this.preferences.getTransactionType() == 71) {
			logger.debug("No Network Connection while sending Authentication Request.");
			
			this.abortRemoteConfiguration(this.preferences);
			
		} else {

			RequestController.handler.sendEmptyMessage(13);
		}

	}

	/**
	 * Saves the stored merchant configuration properties to the application state.
	 */
	private void saveRemoteConfig() {

		// serviceLocator is assumed to be set by the earlier processRequest path. Blank stored
		// fields leave the current AppState values unchanged.
		MerchantSettings merchantSettings = (MerchantSettings) this.serviceLocator
				.getConfiguration(MerchantSettings.class);

		if (!CommonUtils.isNull(merchantSettings)) {

			AppState preferences = AppState.getInstance();

			if (!CommonUtils.isBlank(merchantSettings.getAccountName())) {

				preferences.setDeviceAddress(merchantSettings.getAccountName());

			}
			if (!CommonUtils.isBlank(merchantSettings.getCurrency())) {

				preferences.setTerminalId(merchantSettings.getCurrency());

			}
			if (!CommonUtils.isBlank(merchantSettings.getCountryCode())) {

				preferences.setStoreId(merchantSettings.getCountryCode());

			}

		}

	}

}
