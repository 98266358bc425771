/*
 * A singleton that holds the TransactionData of the current payment and moves values between it,
 * the AppState singleton, stored preferences and one shared TransactionWebService.
 * populateTransactionData and populateMerchantData fill a new transaction with defaults, merchant
 * details and settings. setChipFlags, populateTagValues and fetchIacValues complete the EMV fields
 * before prepareAuthorisationData or prepareCaptureData build requests on the service.
 * applyAuthorisationResponse and populateFromTransaction copy results back. Several methods, such
 * as setChipFlags and isFallbackType, dereference the held data without a null check, so they must
 * run between setTransactionData and finishTransaction.
 */
package com.torbetix.wptmobile.configuration;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.response.DeviceResult;
import com.torbetix.wptmobile.tags.TagFormats;
import com.torbetix.wptmobile.handlers.TransactionRequestHandler;
import com.torbetix.wptmobile.logging.LogConfigurator;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class TransactionUtility {

	/**
	 * initDependencies captures the other singletons once, at construction. If one of them is
	 * replaced later, this object keeps the old one until resetInstance and getInstance build a
	 * new helper.
	 */
	private static TransactionUtility instance = null;
	private com.torbetix.wptmobile.state.AppState applicationData = null;
	/**
	 * Working transaction shared with TransactionProcess; it is replaced by setTransactionData and
	 * populateMerchantData and set to null by clearTransactionObjects.
	 */
	private com.torbetix.transaction.TransactionData transactionData = null;
	private TransactionRequestHandler requestBuilder = null;
	private TransactionWebService service = null;
	private com.torbetix.wptmobile.util.CardRangeUtility tacIacHelper = null;
	private com.torbetix.wptmobile.requests.ResponseController statusReporter = null;
	/**
	 * Null until loadConfig finds a stored configuration; applyDeviceInfo reads it without a null
	 * check.
	 */
	private com.torbetix.wptmobile.config.MerchantSettings configData = null;
	/**
	 * Created lazily by populateTransactionData and replaced on every call to
	 * nextTransactionReference.
	 */
	private com.torbetix.wptmobile.util.PrefsStore preferences = null;
	private Logger logger = null;

	private TransactionUtility() {
		super();
		initDependencies();
	}

	/**
	 * Refund and pre-auth transactions are switched to token handling,
	 * all others get their merchant identifiers applied.
	 */
	private com.torbetix.transaction.TransactionData prepareCardData(
			com.torbetix.transaction.TransactionData cardData,
			TransactionWebService txnWebService,
			com.torbetix.wptmobile.util.CardRangeUtility tacIacHelperClass) {
		// A null cardData is returned unchanged.
		if (!com.torbetix.wptmobile.util.CommonUtils.isNull(cardData)) {
			if (cardData.getState() != 12
					&& cardData.getState() != 13) {
				cardData = applyMerchantIds(cardData, tacIacHelperClass);
			} else {
				// In the token path the retry count is written into MCC as text. The state is
				// forced to 81 and AppState's batch number becomes "81"; for example, state 12
				// leaves here as state 81. Then any EPOS account response fields are laid over the
				// data.
				cardData.setMcc("" + applicationData.getRetryCount());
				cardData.setTransactionDateValue("Token");

				cardData.setState(Integer
						.parseInt("81"));
				applicationData
						.setBatchNumber("81");
				cardData = applyChargeAccountResponse(txnWebService, cardData);
			}
		}
		return cardData;
	}
	private com.torbetix.transaction.TransactionData applyMerchantIds(
			com.torbetix.transaction.TransactionData cardData,
			com.torbetix.wptmobile.util.CardRangeUtility tacIacHelperClass) {
		if (com.torbetix.wptmobile.util.CommonUtils.isBlank(cardData
				.getReceiptLine4())) {
			if (com.torbetix.wptmobile.util.CommonUtils.isBlank(cardData
					.getApplicationLabelText())) {
				tacIacHelperClass.updateIssuerData(cardData
						.getOfflineFlag());
				cardData.setMcc(applicationData.getReceiptText());
			} else {
				applicationData.setReceiptText(cardData.getApplicationLabelText());
				applicationData.setCurrency(tacIacHelperClass
						.getIssuerCode(cardData.getOfflineFlag()));
			}

		} else {
			applicationData.setReceiptText(cardData.getReceiptLine4());
			applicationData.setCurrency(tacIacHelperClass
					.getIssuerCode(cardData.getOfflineFlag()));
		}
		return cardData;
	}

	private com.torbetix.transaction.TransactionData applyChargeAccountResponse(
			TransactionWebService txnWebService,
			com.torbetix.transaction.TransactionData cardData) {
		// A null service or a null account response returns cardData unchanged. Otherwise each
		// non-blank field is copied on its own: terminal id to auth code text, card number to ATC,
		// currency to receipt header.
		if (!com.torbetix.wptmobile.util.CommonUtils.isNull(txnWebService)) {
			if (!com.torbetix.wptmobile.util.CommonUtils.isNull(txnWebService
					.getMobileChargeEPOSAccountResponse())) {
				if (!com.torbetix.wptmobile.util.CommonUtils
						.isBlank(txnWebService
								.getMobileChargeEPOSAccountResponse().getTerminalId())) {
					cardData.setAuthCodeText(txnWebService
							.getMobileChargeEPOSAccountResponse().getTerminalId());
				}
				if (!com.torbetix.wptmobile.util.CommonUtils
						.isBlank(txnWebService
								.getMobileChargeEPOSAccountResponse().getCardNumber())) {
					cardData.setAtc(txnWebService
							.getMobileChargeEPOSAccountResponse().getCardNumber());
				}
				if (!com.torbetix.wptmobile.util.CommonUtils
						.isBlank(txnWebService
								.getMobileChargeEPOSAccountResponse().getCurrency())) {
					cardData.setReceiptHeader(txnWebService
							.getMobileChargeEPOSAccountResponse().getCurrency());
				}
			}
		}
		return cardData;
	}

	public static TransactionUtility getInstance() {
		if (com.torbetix.wptmobile.util.CommonUtils.isNull(instance)) {
			instance = new TransactionUtility();
		}
		return instance;
	}

	/**
	 * Sets the web service transaction type for refund and pre-auth modes.
	 */
	private void applyTransactionType(TransactionWebService txnWebService) {
		// Only types 12 and 13 set a value; any other type leaves whatever transaction type the
		// shared service already holds.
		if (applicationData.getTransactionType() == 12) {
			txnWebService
					.setTransactionType("0");
		} else if (applicationData.getTransactionType() == 13) {
			txnWebService
					.setTransactionType("20");
		}
	}

	/**
	 * Replaces all but the last five characters with X.
	 */
	private String maskPan(String maskedPan) {
		// Example: "1234567890" (length 10) loops five times and gives "XXXXX67890". A
		// five-character value gets no X, and blank or null input is returned as given.
		String newString = "";
		if (!com.torbetix.wptmobile.util.CommonUtils.isBlank(maskedPan)) {
			for (int i = 0; i < maskedPan.length() - 5; i++) {
				newString = newString + "X";
			}
			maskedPan = newString
					+ maskedPan.substring(maskedPan.length() - 5,
							maskedPan.length());
		}
		return maskedPan;
	}

	public void setTransactionData(
			com.torbetix.transaction.TransactionData transactionData) {
		this.transactionData = transactionData;
	}

	public boolean isMastercardAid(String aidValue) {
		boolean result = false;
		// The value must be longer than ten characters after trimming, so a ten-character AID
		// returns false; only the first ten characters are compared with the prefix.
		if (!com.torbetix.wptmobile.util.CommonUtils.isBlank(aidValue)
				&& aidValue.trim().length() > 10) {
			result = com.torbetix.wptmobile.util.CommonUtils
					.equalsIgnoreCaseTrimmed("A000000004",
							aidValue.substring(0, 10));
		}
		return result;
	}

	public void updateSessionState() {
		// The store id takes the sequence number before the increment: with sequence 7, the store
		// id becomes "7" and the builder moves on to 8.
		applicationData.setStoreId("" + requestBuilder.getSequenceNumber());
		requestBuilder.incrementSequenceNumber();
	}

	public boolean isAmexAid(String aidValue) {
		boolean result = false;
		if (!com.torbetix.wptmobile.util.CommonUtils.isBlank(aidValue)
				&& aidValue.trim().length() > 10) {
			result = com.torbetix.wptmobile.util.CommonUtils
					.equalsIgnoreCaseTrimmed("A000000025",
							aidValue.substring(0, 10));
		}
		return result;
	}

	public boolean isCTLSChipTransaction(
			com.torbetix.transaction.TransactionData transactionData2) {
		boolean result = false;
		// Tests bit 0 of the second response byte, when responseData holds at least two bytes.
		if (!com.torbetix.wptmobile.util.CommonUtils
				.isNull(transactionData2)
				&& !com.torbetix.wptmobile.util.CommonUtils
						.isNull(transactionData2.getResponseData())
				&& transactionData2.getResponseData().length > 1
				&& ((transactionData2.getResponseData()[1] & 1) == 1)) {
			logger.debug("In isCTLSChipTransaction(), CTLS Transaction type is :: EMV");
			result = true;
		}
		return result;
	}

	public com.torbetix.transaction.TransactionData getTransactionData() {
		return transactionData;
	}

	public com.torbetix.transaction.TransactionData populateTransactionData(
			com.torbetix.transaction.TransactionData transactionData2) {
		// The tag default is parsed as an int and back to text, which drops leading zeros ("0042"
		// becomes "42"); a non-numeric default throws NumberFormatException.
		transactionData2.setAid(Integer.toString(Integer
				.parseInt((String) TagFormats.formats.get("5F2A"))));
		transactionData2.setTimeoutMillis(applicationData.getStartTime());
		transactionData2.setErrorCode(applicationData.getTerminalId());
		transactionData2.setKeysLoaded(false);
		// Type 20 gets state 20 and a 60000 ms read timeout only. Every other type gets state 0, a
		// 60000 ms read timeout and a 30000 ms connect timeout.
		if (applicationData.getTransactionType() == 20) {
			transactionData2
					.setState(20);
			transactionData2
					.setReadTimeout(60000);

		} else {
			transactionData2
					.setState(0);
			transactionData2
					.setReadTimeout(60000);
			transactionData2
					.setConnectTimeout(30000);
		}
		transactionData2
				.setTransactionDateValue("Card");
		transactionData2
				.setStartMillis(com.torbetix.wptmobile.util.CardRangeUtility
						.getInstance().getCeilingLimitCents());
		if (com.torbetix.wptmobile.util.CommonUtils.isNull(preferences)) {
			preferences = new com.torbetix.wptmobile.util.PrefsStore();
		}
		String tippingStatus = preferences
				.getPreferenceString("PREF_TIP_STATUS");
		// PIN is required only when all of these hold: the tip status is non-blank, the tip status
		// differs from the NO string resource, the state is not 20, and SCA_VISA_REATTEMPT is
		// false. Example: tip "YES" with state 0 and the preference unset reads the default true,
		// so PIN is not required.
		if (!com.torbetix.wptmobile.util.CommonUtils.isBlank(tippingStatus)
				&& !com.torbetix.wptmobile.util.CommonUtils
						.equalsIgnoreCaseTrimmed(
								tippingStatus,
								com.torbetix.wptmobile.context.ContextManager
										.getContext()
										.getString(
												R.string.NO))) {
			if (transactionData2.getState() != 20
					&& !preferences
							.getBooleanDefaultTrue("SCA_VISA_REATTEMPT"))
				transactionData2.setPinRequired(true);
			else {
				transactionData2.setPinRequired(false);
			}
		} else {
			transactionData2.setPinRequired(false);
		}
		// The same preference, defaulting to true, selects the contactless config file; when it is
		// false the config file is left unchanged.
		if (preferences
				.getBooleanDefaultTrue("SCA_VISA_REATTEMPT")) {
			transactionData2
					.setConfigFile("temp-contactless-UK.cfg");
		}
		return transactionData2;
	}

	public boolean isVisaAid(String aidVal) {
		boolean result = false;
		if (!com.torbetix.wptmobile.util.CommonUtils.isBlank(aidVal)
				&& aidVal.trim().length() > 10) {

			result = com.torbetix.wptmobile.util.CommonUtils
					.equalsIgnoreCaseTrimmed("A000000003",
							aidVal.substring(0, 10));

		}
		return result;
	}

	/**
	 * Fills blank EMV fields with the default tag values.
	 */
	public void populateTagValues() {
		// Each blank field is filled from its tag default. Nothing happens when transactionData is
		// null.
		if (!com.torbetix.wptmobile.util.CommonUtils
				.isNull(transactionData)) {
			if (com.torbetix.wptmobile.util.CommonUtils
					.isBlank(transactionData.getAid())) {
				String result = (String) TagFormats.formats.get("5F2A");
				transactionData.setAid("" + Integer.parseInt(result));
			}
			if (com.torbetix.wptmobile.util.CommonUtils
					.isBlank(transactionData.getAtc())) {
				String result = (String) TagFormats.formats.get("9F1A");
				transactionData.setAtc("" + Integer.parseInt(result));
			}
			if (com.torbetix.wptmobile.util.CommonUtils
					.isBlank(transactionData.getMerchantId())) {
				String result = (String) TagFormats.formats.get("9F33");
				transactionData.setMerchantId(result);
			}
			if (com.torbetix.wptmobile.util.CommonUtils
					.isBlank(transactionData.getPinBlockHex())) {
				String result = (String) TagFormats.formats.get("9B");
				transactionData.setPinBlockHex(result);

			}
			if (com.torbetix.wptmobile.util.CommonUtils
					.isBlank(transactionData.getCvm())) {
				String result = (String) TagFormats.formats.get("9F35");
				// The default is held as hex text and stored as bytes.
				transactionData.setCvm(com.torbetix.HexCodec.hexToBytes(result));
			}
		}
	}

	public void populateMerchantData(
			com.torbetix.transaction.TransactionData cardData) {
		com.torbetix.wptmobile.util.PrefsStore pref = new com.torbetix.wptmobile.util.PrefsStore();
		// When no merchant data set is stored, nothing changes, including the held transaction
		// data.
		DeviceResult configData1 = (DeviceResult) pref.getDataSet(
				"MERCHANTDATASET",
				DeviceResult.class);
		if (!com.torbetix.wptmobile.util.CommonUtils.isNull(configData1)) {
			cardData.setAddressLine3(configData1.getPayload().getAddress());
			cardData.setAddressLine4(configData1.getPayload().getCity());
			cardData.setAddressLine5(configData1.getPayload().getPostcode());
			com.torbetix.wptmobile.util.CardRangeUtility cardRangeUtility = new com.torbetix.wptmobile.util.CardRangeUtility();
			// The merchant id is masked down to its last five characters before it is stored as
			// the sequence.
			cardData.setSequence(maskPan(cardRangeUtility.getMerchantId()));
			cardData.setErrorCode(applicationData.getTerminalId());
			cardData.setMerchantName(configData1.getPayload().getLastName());
			cardData.setAddressLine2(configData1.getPayload().getPhone());
			cardData.setAddressLine1(configData1.getPayload().getEmail());
			cardData.setTimeout(applicationData.getTimeoutSeconds());
			// The transaction id is overwritten only when AppState has a non-blank one, so
			// otherwise any earlier value stays.
			if (!com.torbetix.wptmobile.util.CommonUtils.isBlank(applicationData.getTransactionId())) {
				cardData.setTransactionId(applicationData.getTransactionId());
			}

			cardData.setTransactionType(applicationData.getTransactionType());
			cardData.setTimeoutMillis(applicationData.getStartTime());
			cardData.setAutoConfirm(true);
			// prepareCardData may switch the data to the token path. The result then replaces the
			// held transaction data, whichever object was held before.
			cardData = prepareCardData(cardData, service,
					cardRangeUtility);
			instance.setTransactionData(cardData);
		}
	}

	public void playAudioAsset(String filename) {
		MediaPlayer mediaPlayer = null;
		AssetFileDescriptor descriptor = null;
		try {
			// prepare audio output
			AudioManager audioManager = (AudioManager) com.torbetix.wptmobile.context.ContextManager
					.getContext().getSystemService(Context.AUDIO_SERVICE);
			// Sets the music stream to volume index 20 with no flags before playback.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);

			mediaPlayer = new MediaPlayer();
			descriptor = com.torbetix.wptmobile.context.ContextManager
					.getContext().getAssets().openFd(filename);
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			// After setDataSource the descriptor is closed and nulled, so the catch block does not
			// close it a second time.
			descriptor.close();
			descriptor = null;

			// play the asset
			mediaPlayer.prepare();
			// The player releases itself when playback ends, because no reference to it is kept
			// after this method returns.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			// On any failure the player is released and the descriptor closed, and the exception
			// is swallowed, so a missing asset plays nothing and reports nothing.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			if (descriptor != null) {
				try {
					descriptor.close();
				} catch (java.io.IOException ignored) {
				}
			}
		}
	}

	/**
	 * Updates AppState with data from TransactionData object
	 */
	public void populateFromTransaction() {
		if (!com.torbetix.wptmobile.util.CommonUtils
				.isNull(transactionData)) {

			// Only non-blank fields overwrite AppState; blank ones keep AppState's earlier values.
			if (!com.torbetix.wptmobile.util.CommonUtils
					.isBlank(transactionData.getOfflineFlag())) {
				applicationData.setReceiptNumber(transactionData
						.getOfflineFlag());
			}
			if (!com.torbetix.wptmobile.util.CommonUtils
					.isBlank(transactionData.getReceiptHeader())) {
				applicationData
						.setEndpointHost(transactionData
								.getReceiptHeader());

			}
			if (!com.torbetix.wptmobile.util.CommonUtils
					.isBlank(transactionData.getAidHex())) {
				applicationData.setStoreName(transactionData
						.getAidHex());
			}
			if (!com.torbetix.wptmobile.util.CommonUtils
					.isBlank(transactionData.getReceiptFooter())) {
				applicationData.setAuthCode(transactionData
						.getReceiptFooter());
			}
			if (!com.torbetix.wptmobile.util.CommonUtils
					.isBlank(transactionData.getDukptDataLabel())) {
				applicationData.setPrinterStatus(transactionData
						.getDukptDataLabel());
			}
			// For a positive status the cardholder name comes from the CVM, which is parsed as an
			// int, so a non-numeric CVM throws here.
			if (transactionData.getTransactionStatus() > 0) {
				com.torbetix.wptmobile.util.CardRangeUtility tacIacHelperClass = com.torbetix.wptmobile.util.CardRangeUtility
						.getInstance();

				applicationData
						.setCardholderName(tacIacHelperClass
								.getCardVerificationMethod(
										Integer.parseInt(transactionData
												.getCvm()),
										transactionData.getTransactionStatus(),
										tacIacHelperClass
												.hexStringToBytes(transactionData
														.getCvmHex())));
			}
			// This can blank the store name that was just set from the AID hex above.
			resetCtlsStatus(transactionData);
		}
	}

	private void resetCtlsStatus(
			com.torbetix.transaction.TransactionData txnData) {
		if (!com.torbetix.wptmobile.util.CommonUtils.isNull(txnData)) {
			// For statuses 2, 91, 92 and 98 the store name is cleared when the response data has
			// at least two bytes and bit 0 of the second byte is 0. Example: status 91 with bytes
			// {0x00, 0x02} clears it. Null or one-byte data leaves it unchanged.
			switch (txnData.getTransactionStatus()) {

				case 2:
				case 91:
				case 92:
				case 98:
					if (!com.torbetix.wptmobile.util.CommonUtils
							.isNull(txnData.getResponseData())
							&& txnData.getResponseData().length > 1
							&& (txnData.getResponseData()[1] & 1) != 1) {
						applicationData.setStoreName("");
					}
					break;

				default:
					break;
			}

		}
	}

	/**
	 * Clears the singleton instance
	 * 
	 */
	public static void resetInstance() {
		instance = null;
	}

	private void initDependencies() {
		applicationData = com.torbetix.wptmobile.state.AppState.getInstance();
		requestBuilder = TransactionRequestHandler.getInstance();
		service = TransactionWebService.getInstance();
		tacIacHelper = com.torbetix.wptmobile.util.CardRangeUtility.getInstance();
		statusReporter = com.torbetix.wptmobile.requests.ResponseController.getInstance();
		logger = LogConfigurator.getLogger("TransactionUtility()=>");
	}

	private void applyDeviceInfo() {
		// The device address set here is read by TransactionProcess to create the reader client;
		// loadConfig calls this only after configData is set.
		applicationData.setPairedDevice(configData.getRegion());
		applicationData.setDeviceAddress(configData.getAccountName());
		applicationData.setStoreId(configData.getCountryCode());
		applicationData.setDeviceType(configData.getBankCode());
	}

	public void setChipFlags() {
		// Trace for status 92 with bit 0 of the second response byte clear: the flag is set true
		// and IAC values are fetched, then isCTLSChipTransaction turns the flag false. Statuses
		// not listed in either check keep the flag from an earlier call.
		if (transactionData.getTransactionStatus() == 5
				|| transactionData.getTransactionStatus() == 92
				|| transactionData.getTransactionStatus() == 98
				|| transactionData.getTransactionStatus() == 91) {
			service.setChipTransactionFlag(true);
			fetchIacValues();
		}
		if (transactionData.getTransactionStatus() == 5) {
			
			service.setChipTransactionFlag(true);
		} else if (transactionData.getTransactionStatus() == 92
				|| transactionData.getTransactionStatus() == 98
				|| transactionData.getTransactionStatus() == 91) {
			if (isCTLSChipTransaction(transactionData)) {

				logger.info("setting ChipTransactionFlag true");
				service.setChipTransactionFlag(true);
			} else {

				service.setChipTransactionFlag(false);
			}
		}

		// The service type becomes the state. Status 2, or type 11 or 81, then forces the flag
		// false, whatever was set above.
		service.setTransactionType(String.valueOf(transactionData.getState()));
		if (transactionData.getTransactionStatus() == 2
				|| transactionData.getTransactionType() == 11
				|| transactionData.getTransactionType() == 81) {
			service.setChipTransactionFlag(false);
		}
		if (service.isChipTransactionFlag()) {
			// The second fetch does nothing when the receipt lines were already filled by the
			// first.
			fetchIacValues();
		}
		// Tag defaults are filled last, so they only cover fields still blank after the steps
		// above.
		populateTagValues();
	}

	public void fetchIacValues() {
		if (!com.torbetix.wptmobile.util.CommonUtils
				.isNull(transactionData)
				&& (com.torbetix.wptmobile.util.CommonUtils
						.isBlank(transactionData.getReceiptLine1())
						|| com.torbetix.wptmobile.util.CommonUtils
								.isBlank(transactionData.getReceiptLine2()) || com.torbetix.wptmobile.util.CommonUtils
						.isBlank(transactionData.getReceiptLine3()))) {
			logger.debug("fetching IAC values from data sets ");
			if (tacIacHelper.loadAidDataSet(transactionData.getAidHex())) {
				transactionData.setReceiptLine1(tacIacHelper.getEmvDf0dValue());
				transactionData.setReceiptLine3(tacIacHelper.getEmvDf0eValue());
				transactionData.setReceiptLine2(tacIacHelper.getEmvDf0fValue());
			} else {
				logger.debug("TAC values is null");
			}
		}
	}

	public void finishTransaction() {
		// Output is written only when AppState has a non-blank input request. The held data is
		// then reset and dropped, so the next transaction must set new data.
		if (!com.torbetix.wptmobile.util.CommonUtils.isNull(applicationData)
				&& !com.torbetix.wptmobile.util.CommonUtils.isBlank(applicationData.getInputRequest())) {
			statusReporter.putOutput();
		}
		if (!com.torbetix.wptmobile.util.CommonUtils
				.isNull(transactionData)) {
			transactionData.resetFields();
			clearTransactionObjects();
		}
	}

	/**
	 * @return whether a Mastercard transaction declined with "05" should fall forward
	 */
	public boolean isFallForward() {
		boolean result = false;
		logger.info("ENTERING=> isFallForward()");
		logger.debug("isFallForward :: false");
		if (!com.torbetix.wptmobile.util.CommonUtils
				.isNull(transactionData)) {
			String aid = transactionData.getAidHex();
			// True only when every condition holds: the AID starts with the ten-character prefix
			// and is longer than ten characters, the state is 0, the authorisation response code
			// is "05", and the status is 91, 92 or 98.
			if (!com.torbetix.wptmobile.util.CommonUtils.isBlank(aid)
					&& aid.trim().length() > 10
					&& com.torbetix.wptmobile.util.CommonUtils
							.equalsIgnoreCaseTrimmed(aid.substring(0, 10),
									"A000000004")) {
				if (transactionData.getState() == 0
						&& !com.torbetix.wptmobile.util.CommonUtils
								.isNull(service)
						&& !com.torbetix.wptmobile.util.CommonUtils
								.isNull(service.getAuthorisationResponse())
						&& com.torbetix.wptmobile.util.CommonUtils
								.equalsIgnoreCaseTrimmed(service
										.getAuthorisationResponse().getMessage(), "05")) {
					// isFallbackType reads the held data again, which the enclosing null check
					// already guarantees.
					if (isFallbackType()) {
						result = true;
						logger.debug("isFallForward :: true");
					}
				}
			}
		}
		return result;
	}

	public void applyAuthorisationResponse() {					
		// Only non-blank response fields are copied. The sequence number and the authorisation id
		// (kept in amount, where the capture reads it) must be numeric, or parsing throws.
		if (!com.torbetix.wptmobile.util.CommonUtils
				.isNull(transactionData)) {
				if(!com.torbetix.wptmobile.util.CommonUtils
						.isNull(service)) {
						if(!com.torbetix.wptmobile.util.CommonUtils
								.isNull(service.getAuthorisationResponse())) {
							if(!com.torbetix.wptmobile.util.CommonUtils
									.isBlank(service.getAuthorisationResponse().getAuthCode())) {
									transactionData.setSequenceNumber(Integer.parseInt(service.getAuthorisationResponse().getAuthCode()));
							}
							if(!com.torbetix.wptmobile.util.CommonUtils
									.isBlank(service.getAuthorisationResponse().getReference())) {
								transactionData.setAmount(Long.parseLong(service.getAuthorisationResponse().getReference()));
							}
							if(!com.torbetix.wptmobile.util.CommonUtils
									.isBlank(service.getAuthorisationResponse().getMessage())) {
								// The response message is stored in the PAN field.
								transactionData.setPan(service.getAuthorisationResponse().getMessage());
							}
							if(!com.torbetix.wptmobile.util.CommonUtils
									.isBlank(service.getAuthorisationResponse().getReceiptText())){
							transactionData.setAuthCodeText(service.getAuthorisationResponse().getReceiptText());
							}
							if(!com.torbetix.wptmobile.util.CommonUtils
									.isBlank(service.getAuthorisationResponse().getCardNumber())) {
								transactionData.setAuthCode(service.getAuthorisationResponse().getCardNumber());
							}
							if(!com.torbetix.wptmobile.util.CommonUtils
									.isBlank(service.getAuthorisationResponse().getExpiry())) {
								transactionData.setRrn(service.getAuthorisationResponse().getExpiry());
							}
				}
			}
		}
	}

	

	/**
	 * @return the web service holding the capture request
	 */
	public TransactionWebService prepareCaptureData() {
		logger.info("ENTERING=>prepareCaptureData");
		// The state is used as the service's transaction type, as in setChipFlags.
		service.setTransactionType(String.valueOf(transactionData.getState()));
		service.setCaptureRequest(requestBuilder.prepareCaptureRequest(transactionData));
		com.torbetix.wptmobile.capture.CaptureHelper.getInstance()
				.storeCaptureRequest(service);
		logger.info("EXITING=>prepareCaptureData");
		return service;
	}

	public TransactionWebService prepareAuthorisationData() {
		// setChipFlags runs first so the chip flag, the transaction type and the tag defaults are
		// in place before the request is built; the held data must be non-null.
		setChipFlags();
		service.setAuthorisationRequest(requestBuilder.prepareAuthorisation(transactionData));
		return service;
	}

	public void loadConfig() {
		com.torbetix.wptmobile.util.PrefsStore pref = new com.torbetix.wptmobile.util.PrefsStore();
		Object configDataSet = pref
				.getConfiguration(com.torbetix.wptmobile.config.MerchantSettings.class);
		// When no configuration is stored, AppState is left unchanged and configData keeps any
		// earlier value.
		if (!com.torbetix.wptmobile.util.CommonUtils.isNull(configDataSet)) {
			configData = (com.torbetix.wptmobile.config.MerchantSettings) configDataSet;
			applyDeviceInfo();
		}
	}

	/**
	 * Stores the next transaction reference, wrapping back to 1 after 999999999.
	 */
	public void nextTransactionReference() {
		preferences = new com.torbetix.wptmobile.util.PrefsStore();
		int iterator;
		// When AppState has no reference, it becomes "1", "1" is stored, and then "2" is stored.
		// So AppState ends at "1" and the stored value at "2".
		if (com.torbetix.wptmobile.util.CommonUtils.isBlank(applicationData
				.getEndpointUrl())) {
			applicationData
					.setEndpointUrl("1");
			preferences.storePreferenceString(
					"STORE_TRANSACTION_REFERENCE",
					applicationData.getEndpointUrl());
			iterator = Integer.parseInt(applicationData.getEndpointUrl()) + 1;
		} else {
			// Otherwise the stored value is reloaded into AppState and incremented: "41" stores
			// "42", while "999999999" wraps and stores "1".
			applicationData.setEndpointUrl(preferences
					.getPreferenceString("STORE_TRANSACTION_REFERENCE"));

			iterator = Integer.parseInt(applicationData.getEndpointUrl());
			if (iterator < 999999999) {
				iterator += 1;
			} else {
				iterator = 1;
			}
		}
		preferences
				.storePreferenceString(
						"STORE_TRANSACTION_REFERENCE",
						Integer.toString(iterator));
	}

	public void clearTransactionObjects() {
		logger.info("ENTERING=> clearTransactionObjects()");
		transactionData = null;
		logger.info("EXITING=> clearTransactionObjects()");
	}

	/**
	 * @return result by checking state of txn
	 */
	public boolean isCashTransaction() {
		// True only for status 2; throws when no transaction data is held.
		return transactionData.getTransactionStatus() == 2;
	}

	/**
	 * @return result by checking state of txn
	 */
	public boolean isChipTransactionType() {
		boolean result = false;
		if (transactionData.getTransactionStatus() == 5) {
			result = true;
		}
		return result;
	}

	/**
	 * @return result by checking state of txn
	 */
	public boolean isFallbackType() {
		boolean result = false;
		if (transactionData.getTransactionStatus() == 92
				|| transactionData.getTransactionStatus() == 98
				|| transactionData.getTransactionStatus() == 91) {
			result = true;
		}
		return result;
	}

	public void setContactlessType() {
		if (!com.torbetix.wptmobile.util.CommonUtils.isNull(transactionData.getResponseData())) {
			byte[] responseData = transactionData.getResponseData();
			// The loop runs only when there are at least two bytes, and each pass stores the
			// second byte. An empty or one-byte array leaves connect retries unchanged.
			for (int i = 1; i < responseData.length; i++) {
				applicationData.setConnectRetries(responseData[1]);
			}
		} else {
			logger.debug("Contactless Type value is null");
		}
	}

	public void preparePayment() {
		// Status and type are recorded as text before setChipFlags. setChipFlags fills a blank CVM
		// with its tag default before populateFromTransaction parses it.
		applicationData.setBatchNumber("" + transactionData.getTransactionStatus());
		applicationData.setOperatorId(""
				+ transactionData.getTransactionType());
		setChipFlags();
		populateFromTransaction();
		applicationData.setRetryCount(transactionData.getMaxRetries());
	}

	public void prepareOfflineTransaction() {
		applicationData.setRetryCount(transactionData.getMaxRetries());
		applicationData.setBatchNumber("" + transactionData.getTransactionStatus());
		applicationData.setOperatorId(""
				+ transactionData.getTransactionType());
		// Track 2 is set to "Z1", and the PAN is copied into the pairing code, before the chip
		// flags are set.
		transactionData.setTrack2("Z1");
		applicationData.setPairingCode(transactionData.getPan());
		setChipFlags();
		populateFromTransaction();
	}

	/**
	 * @return the web service holding the mobile charge EPOS request
	 */
	public TransactionWebService prepareChargeEposRequest() {
		// Only types 12 and 13 change the service's transaction type before the EPOS request is
		// attached.
		applyTransactionType(service);
		service.setMobileChargeEPOSAccountRequest(requestBuilder
				.prepareChargeEPOSRequest());
		return service;
	}

}
