package com.torbetix.wptmobile.handlers;

import com.torbetix.evt.webservice.request.CaptureRequest;
import com.torbetix.evt.webservice.request.MobileChargeEPOSAccountRequest;
import com.torbetix.evt.webservice.request.PlainCardTransactionData;
import com.torbetix.transaction.TransactionData;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.tags.TagFormats;
import com.torbetix.wptmobile.util.CheckValueUtility;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.DateUtils;
import com.torbetix.wptmobile.util.HexUtility;
import com.torbetix.wptmobile.util.PrefsStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Builds the authorisation, capture and charge EPOS requests from a TransactionData and the shared
 * AppState. The sequence number is kept in PrefsStore under "SEQUENCE_NUMBER".
 */
public class TransactionRequestHandler {

	private static TransactionRequestHandler instance = null;
	private PlainCardTransactionData authorisationRequest = null;
	private CaptureRequest captureRequest = null;
	private Logger logger = null;
	private AppState transactionData = null;
	private final byte trackStart = 0x3b;
	private final byte trackEnd = 0x3f;
	private MobileChargeEPOSAccountRequest chargeEPOSRequest = null;

	/**
	 * The constructor is public, so objects made directly do not share the cached requests held by
	 * the getInstance object.
	 */
	public TransactionRequestHandler() {
	} // end default constructor

	public static TransactionRequestHandler getInstance() {
		if (!(instance instanceof TransactionRequestHandler)) {
			instance = new TransactionRequestHandler();
		}
		return instance;
	} // end getInstance()

	/**
	 * Local 24-hour time with no separators, e.g. 14:05:09 becomes "140509". It is the fallback
	 * for the merchant id field, which later fills the request time.
	 */
	private String currentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		return sdf.format(Calendar.getInstance().getTime());
	} // end currentTime() method

	/**
	 * Method to truncate coordinate to required length
	 * 
	 * @param entry (coordinate to be truncated)
	 * @return output (truncated coordinate)
	 */
	private String truncateCoordinate(String entry) {
		final String CHAR_DECIMAL = ".";
		int len = 0;
		String output = entry;

		if (!CommonUtils.isBlank(entry)) { // test if parameter is null/empty
			len = entry.indexOf(CHAR_DECIMAL); // get index of decimal point
			// Keeps at most six digits after the decimal point. For example, "51.50735090" has its
			// point at index 2, so it is cut to its first 9 characters, "51.507350". A value with
			// no point, or one already short enough, comes back unchanged. A blank value becomes
			// "".
			if (len >= 0 && entry.length() > len + 7) {
				len = len + 7;
				output = entry.substring(0, len); // truncate
			} // end inner if block
		} // end 1st if block
		else
			output = "";
		return output;
	} // end truncateCoordinate(String) method

	/**
	 * Method to build card details
	 * 
	 * @param cardSalt
	 *            (track 2 data)
	 * @param cardDetails
	 *            (PAN sequence number)
	 * @return output (hex string of the card data, or null)
	 */
	private String buildCardDetails(String cardSalt, String cardDetails) {
		byte[] track;
		byte[] cardData;
		String output;
		byte serviceDoubleByteEscape = 0x1f;

		// The two parts are joined around the 0x1f byte before any check. A null part is appended
		// as "null" by string concatenation.
		cardDetails = cardSalt + (char) serviceDoubleByteEscape + cardDetails;
		if (!CommonUtils.isBlank(cardDetails)) {
			// getBytes uses the platform default charset, so a non-ASCII character may take more
			// than one byte.
			track = cardDetails.getBytes();

			// Data that starts with trackStart or ends with trackEnd is refused with null instead
			// of being encoded.
			if (track[0] == trackStart
					|| track[track.length - 1] == trackEnd) {
				return null;
			} // end if block

			cardData = new byte[track.length];
			boolean first = true;

			for (int i = 0; i < track.length; i++) {
				// Only the first 'd' or 'D' is replaced. Later ones are copied as they are.
				if (((track[i] == 'd') || (track[i] == 'D')) && (first == true)) {
					first = false;
					track[i] = (byte) 61;
				} // end if

				// Every upper-case 'F' becomes the same 0x1f byte used as the separator. A
				// lower-case 'f' is kept.
				if (track[i] == 'F') {
					track[i] = serviceDoubleByteEscape;
				} // end if

				cardData[i] = track[i];
			} // end for

			// convert the card data into a hex string
			output = HexUtility.toHexString(cardData);

		} // end if block
		else {
			return null;
		} // end else block
		return output;
	} // end buildCardDetails(String, String) method

	/**
	 * Get panSeqString; a two-character value starting with "0" is prefixed
	 * with "1", a blank value becomes null
	 * 
	 * @param panSequence
	 * 
	 * @return panSequence
	 */
	private String getPanSequence(String panSequence) {
		Logger logger1 = LogConfigurator
				.getLogger("StringUtils=>");
		logger1.info("ENTERING=> getPANSeq()");
		if (!CommonUtils.isBlank(panSequence)) { // test for null/empty parameter
			// For example, "05" becomes "105" and "15" stays "15". Values of any other length are
			// returned unchanged, and a blank value returns null.
			if (panSequence.length() == 2) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(
						panSequence.substring(0, 1), "0")) {
					panSequence = "1" + panSequence;
				} // end inner if block
			} // end 1st if block
		} // end 2nd if block
		else
			panSequence = null;
		logger1.info("EXITING=> getPANSeq()");
		return panSequence;
	} // end getPanSequence(String) method

	/**
	 * Strip decimals of the parameter passed
	 * 
	 * @param entry
	 * @return output (parameter with decimal removed)
	 */
	private String stripDecimals(String entry) {
		String output = "";
		if (!CommonUtils.isBlank(entry)) {
			// For example, "1.2.3" becomes "123". Blank input gives "".
			for (int i = 0; i < entry.length(); i++) { // iterate the length of
														// entry
				if (entry.charAt(i) != '.') {
					output += (entry.charAt(i)); // append value to string
				} // append
			} // end for
		} // end if
		return output;
	} // end stripDecimals(String) method

	private void applyDeviceId(TransactionData transactionData) {
		byte[] printerStatus = CheckValueUtility.buildCheckValue();
		if (CommonUtils.isNull(this.transactionData)) {
			this.transactionData = AppState.getInstance();
		}

		// The check value, trimmed, is written to the given transaction's max retries and to
		// AppState's printer status. A null, empty or blank check value leaves both untouched.
		if (!CommonUtils.isNull(printerStatus) && printerStatus.length > 0) {
			String tempValue = new String(printerStatus);
			if (!CommonUtils.isBlank(tempValue)) {
				transactionData.setMaxRetries(tempValue.trim());
				this.transactionData.setPrinterStatus(tempValue.trim());
			} // end inner if block
		} // end 1st if block
		// These two are set in every case. prepareCaptureRequest calls this method before it
		// reads the amount, so a capture that triggers it is sent with amount "0".
		transactionData.setPan("Y1");
		transactionData.setTimeoutMillis(0L);
	} // end applyDeviceId(TransactionData) method

	/**
	 * Prepare the authorisation request method
	 * 
	 * @param transactionData
	 * @return authorisationRequest
	 */
	public PlainCardTransactionData prepareAuthorisation(
			TransactionData transactionData) {
		logger = LogConfigurator
				.getLogger("TransactionRequestHandler=>");
		logger.info("ENTERING => performAuthorisation()");
		// AppState is fetched on every call, so the state kept below lives in the shared AppState
		// and not in this handler.
		this.transactionData = AppState.getInstance();

		// Get the current date and time
		Date currentDateTime = new Date();
		int tempSequenceNumber = -1;

		// Clear the stored request for a card-present transaction without
		// reversal
		if ((transactionData.isCardPresent())
				&& (!transactionData.isPinRequired())) {
			this.transactionData.setCurrentRequest(null);
		} // end if block

		// A new request is built only when no PIN is required. Otherwise the request stored by an
		// earlier call is reused and marked for reversal.
		if (!transactionData.isPinRequired()) {
			// The stored sequence number is only read here, not advanced. It is advanced when the
			// capture request is built.
			if (this.transactionData.getRetryLimit() <= 0) {
				tempSequenceNumber = getSequenceNumber();
			} // end if block

			// Date and time are set once per AppState and reused until cleared, so the
			// authorisation and the capture carry the same values.
			if (CommonUtils.isBlank(this.transactionData.getSessionToken())) {
				this.transactionData
						.setSessionToken(DateUtils
								.formatDate(
										currentDateTime,
										4));
			} // end if block

			if (CommonUtils.isBlank(this.transactionData.getMerchantId())) {
				this.transactionData.setMerchantId(currentTime());
			} // end if block

			// Create the authorisation request
			authorisationRequest = new PlainCardTransactionData();
			authorisationRequest.setAmount(String.valueOf(transactionData
					.getTimeoutMillis()));
			authorisationRequest.setCashAmount("0");

			authorisationRequest.setPAN(transactionData.getOfflineFlag());
			authorisationRequest.setExpDate(transactionData.getReceiptHeader());
			authorisationRequest.setTID(transactionData.getErrorCode());
			authorisationRequest.setMID(this.transactionData.getStoreId());
			// parseInt drops leading zeros, so "0042" is sent as "42". A blank or non-numeric
			// value throws NumberFormatException.
			authorisationRequest.setCurrCode("" + Integer
					.parseInt(transactionData.getAid()));
			authorisationRequest.setTermCountryCode("" + Integer
					.parseInt(transactionData.getAtc()));
			authorisationRequest.setEMVTermType(transactionData.getCvm());
			authorisationRequest.setTSI(transactionData.getPinBlockHex());
			authorisationRequest.setTermCap(transactionData.getMerchantId());
			authorisationRequest.setCrypto(transactionData.getTrack1());
			authorisationRequest.setAIP(transactionData.getEmvTags());
			authorisationRequest.setATC(transactionData.getIad());

			authorisationRequest.setUnPredNum(transactionData
					.getAppCryptogram());
			authorisationRequest.setTVR(transactionData.getTvr());

			authorisationRequest
					.setCTT("0");
			authorisationRequest.setIAD(transactionData.getTsi());
			authorisationRequest.setAID(transactionData.getAidHex());
			authorisationRequest.setAVN(transactionData.getAppLabel());
			authorisationRequest.setCID(transactionData.getCardData());
			authorisationRequest.setCVMR(transactionData.getCvmHex());
			authorisationRequest.setAUC(transactionData.getCardholderName());

			authorisationRequest
					.setIACDefault(transactionData.getReceiptLine1());
			authorisationRequest
					.setIACDenial(transactionData.getReceiptLine2());
			authorisationRequest.setIACOnline(transactionData.getReceiptLine3());
			authorisationRequest
					.setPANSeqNo(getPanSequence(transactionData
							.getReceiptFooter()));

			authorisationRequest.setReasonOnlineCode(transactionData
					.getTrack2());
			authorisationRequest.setDate(this.transactionData.getSessionToken());
			authorisationRequest.setTime(this.transactionData.getMerchantId());
			// The sequence number is set only when one was read above. With a positive retry limit
			// it is left unset.
			if (tempSequenceNumber > 0) {
				authorisationRequest.setSeqNo("" + tempSequenceNumber);
			} // end if
			else if ((transactionData.isPinRequired())
					&& (this.transactionData.getRetryLimit() > 0)) {
				authorisationRequest.setSeqNo(""
						+ this.transactionData.getRetryLimit());
			} // end else if block
			authorisationRequest.setTrack2(transactionData.getCardSalt());
			authorisationRequest.setPEM(String.valueOf(transactionData
					.getTransactionStatus()));

			// set the cardDetails object
			authorisationRequest.setCardDetails(buildCardDetails(
					transactionData.getCardSalt(),
					transactionData.getReceiptFooter()));

			// Status 5 gets issue number "-1" only when the PAN sequence source is blank. Every
			// other status gets "0".
			if (transactionData.getTransactionStatus() == 5) {
				if (!CommonUtils.isBlank(transactionData.getReceiptFooter())) {
					authorisationRequest.setIssueNo("0");
				} // end if
				else
					authorisationRequest.setIssueNo("-1");
			} // end if block
			else
				authorisationRequest.setIssueNo("0");

			authorisationRequest.setCHDKSN(transactionData.getKsn());
			authorisationRequest.setCHDEncryptionData(transactionData
					.getCurrency());
			authorisationRequest.setCHDEncryptionType(transactionData
					.getDukptDataLabel());

			authorisationRequest.setDoReversal(transactionData.isPinRequired());

			if (!CommonUtils.isBlank(transactionData.getCardHashHex())) {
				authorisationRequest.setFormFactorContent(transactionData
						.getCardHashHex());
			} // end inner if block
			if (!CommonUtils.isBlank(transactionData.getCardSalt())) {
				authorisationRequest.setDiscretionaryData(transactionData
						.getCardSalt());
			} // end inner if block

			// The request is stored so that a later call with a PIN required can send it again as
			// a reversal.
			this.transactionData.setCurrentRequest(authorisationRequest);

		} // end if block
		else {
			// An earlier call must have stored a request. Otherwise setDoReversal is called on
			// null.
			authorisationRequest = this.transactionData.getCurrentRequest();
			authorisationRequest.setDoReversal(true);
		} // end else block

		logger.info("EXITING => performAuthorisation()");
		return authorisationRequest;
	} // end prepareAuthorisation(TransactionData) method

	public CaptureRequest prepareCaptureRequest(
			TransactionData transactionData) {
		// The logger is created only if no earlier call has made one.
		if (CommonUtils.isNull(logger)) {
			logger = LogConfigurator
					.getLogger("TransactionRequestHandler=>");
		} // end if block

		logger.info("ENTERING => prepareCaptureRequest()");
		Date currentDateTime = new Date();
		this.transactionData = AppState.getInstance();
		captureRequest = new CaptureRequest();

		if (CommonUtils.isBlank(this.transactionData.getSessionToken())) {
			this.transactionData
					.setSessionToken(DateUtils
							.formatDate(currentDateTime,
									4));
		} // end if block

		if (CommonUtils.isBlank(this.transactionData.getMerchantId())) {
			this.transactionData.setMerchantId(currentTime());
		} // end if block

		String aid = (String) TagFormats.formats.get("5F2A");
		if (CommonUtils.isBlank(transactionData.getAid())) {
			transactionData.setAid(aid);
		} // end if block

		// The sequence number is copied into AppState's retry limit before the stored value is
		// advanced. This capture uses the number it read, and the next transaction gets the one
		// after it.
		if (!transactionData.isPinRequired()) {
			// Read the sequence number before incrementing it
			if (this.transactionData.getRetryLimit() <= 0) {
				this.transactionData.setRetryLimit(getSequenceNumber());
				incrementSequenceNumber();
			} // end if block
		} // end if block

		// A copy count of 20 or max retries of 2 triggers applyDeviceId. That call changes the
		// amount and max retries read further down, so it has to run before those fields are
		// copied.
		if ((this.transactionData.getTransactionType() == 20)
				|| (transactionData.getMaxRetries() == 2)) {
			applyDeviceId(transactionData);
		} // end if block

		captureRequest.setAID(transactionData.getAidHex());
		captureRequest.setAIP(transactionData.getEmvTags());

		captureRequest.setAmount(String.valueOf(transactionData
				.getTimeoutMillis()));

		if (!CommonUtils.isBlank(transactionData.getReceiptLine4())) {
			captureRequest
					.setApplicationPrefferedName(transactionData
							.getReceiptLine4());
		} // end if
		else {
			captureRequest.setApplicationPrefferedName(transactionData
					.getApplicationLabelText());
		} // end else block

		captureRequest.setATC(transactionData.getIad());

		captureRequest.setAUC(transactionData.getCardholderName());
		captureRequest.setAuthCode(transactionData.getAuthCode());
		captureRequest.setAuthId(String.valueOf(transactionData.getAmount()));
		captureRequest.setAuthResultCode(transactionData.getPan());
		captureRequest.setAVN(transactionData.getAppLabel());

		captureRequest.setCardDetails(buildCardDetails(
				transactionData.getCardSalt(),
				transactionData.getReceiptFooter()));

		if (!CommonUtils.isBlank(this.transactionData.getServiceUrl())) {
			captureRequest
					.setCardHolderSignature(this.transactionData
							.getServiceUrl());
		} // end if
		else {
			captureRequest.setCardHolderSignature("");
		} // end else block

		captureRequest.setCashAmount("0");

		captureRequest.setCHDEncryptionData(transactionData.getCurrency());
		captureRequest.setCHDEncryptionType(transactionData
				.getDukptDataLabel());
		captureRequest.setCHDKSN(transactionData.getKsn());
		captureRequest.setCID(transactionData.getCardData());
		captureRequest.setCrypto(transactionData.getTrack1());
		captureRequest.setCTT(String.valueOf(transactionData.getState()));
		// getAid must hold a number here, because a blank or non-numeric value throws
		// NumberFormatException.
		captureRequest.setCurrCode("" + Integer
				.parseInt(transactionData.getAid()));

		captureRequest.setCVMR(transactionData.getCvmHex());

		captureRequest.setDate(this.transactionData.getSessionToken());
		captureRequest.setDoReversal(transactionData.isPinRequired());

		captureRequest.setEMVTermType(transactionData.getCvm());
		captureRequest.setExpDate(transactionData.getReceiptHeader());

		// Both coordinates are sent or neither is. If either source is blank, both are sent as "".
		if ((CommonUtils.isNull(this.transactionData))
				|| (CommonUtils.isBlank(this.transactionData
						.getWsdlUrl()))
				|| (CommonUtils.isBlank(this.transactionData
						.getStoreManagerEndpoint()))) {
			captureRequest.setGPSLatitude("");
			captureRequest.setGPSLongitude("");
		} // end if
		else {
			captureRequest
					.setGPSLatitude(truncateCoordinate(this.transactionData
							.getWsdlUrl()));
			captureRequest
					.setGPSLongitude(truncateCoordinate(this.transactionData
							.getStoreManagerEndpoint()));
		} // end else block

		captureRequest.setIACDefault(transactionData.getReceiptLine1());
		captureRequest.setIACDenial(transactionData.getReceiptLine2());
		captureRequest.setIACOnline(transactionData.getReceiptLine3());
		captureRequest.setIAD(transactionData.getTsi());

		// The issue number is "0" for status 2 and for transaction types 11 and 81. Otherwise it
		// follows the same blank-footer rule as the authorisation.
		if ((transactionData.getTransactionStatus() == 2)
				|| (transactionData.getTransactionType() == 11)
				|| (transactionData.getTransactionType() == 81)) {
			captureRequest.setIssueNo("0");
		} // end if block
		else {
			if (!CommonUtils.isBlank(transactionData.getReceiptFooter())) {
				captureRequest.setIssueNo("0");
			} // end if
			else
				captureRequest.setIssueNo("-1");
		} // end else block

		captureRequest.setMID(this.transactionData.getStoreId());

		captureRequest.setPAN(transactionData.getOfflineFlag());
		captureRequest
				.setPANSeqNo(getPanSequence(transactionData
						.getReceiptFooter()));
		captureRequest.setPaymentReference(this.transactionData
				.getDeviceSerial());
		captureRequest.setPEM(String.valueOf(transactionData
				.getTransactionType()));

		captureRequest.setReasonOnlineCode(transactionData.getCardSeqNumber());
		captureRequest.setReceiptDestination(this.transactionData
				.getServiceName());
		captureRequest.setReceiptNumber(String.valueOf(this.transactionData
				.getTimeoutSeconds()));

		if (CommonUtils.isBlank(this.transactionData.getWsdlHost())) {
			// The receipt type defaults to "N" when no value is stored.
			captureRequest.setReceiptType("N");
		} // end if
		else
			captureRequest.setReceiptType(this.transactionData.getWsdlHost());

		// This takes AppState's retry limit as it stands after the increment above. A stored
		// 999999 is therefore sent as "1".
		captureRequest.setSeqNo("" + this.transactionData.getRetryLimit());
		captureRequest.setSWVer(this.transactionData.getStoreManagerHost());
		captureRequest.setTermCap(transactionData.getMerchantId());

		// The term country code is left unset when blank, so parseInt is not reached.
		if (!CommonUtils.isBlank(transactionData.getAtc())) {
			captureRequest.setTermCountryCode("" + Integer
					.parseInt(transactionData.getAtc()));
		} // end if block
		captureRequest.setTID(transactionData.getErrorCode());
		captureRequest.setTime(this.transactionData.getMerchantId());

		captureRequest.setTrack2(transactionData.getCardSalt());

		captureRequest
				.setTransactionReference(this.transactionData.getEndpointUrl());
		captureRequest.setTransactionResult(String.valueOf(transactionData
				.getMaxRetries()));
		captureRequest.setTSI(transactionData.getPinBlockHex());
		captureRequest.setTVR(transactionData.getTvr());
		captureRequest.setUnPredNum(transactionData.getAppCryptogram());

		if (!CommonUtils.isBlank(transactionData.getCardHash())) {
			captureRequest.setStartDate(transactionData.getCardHash());
		} // end inner if block
		if (!CommonUtils.isBlank(transactionData.getCardHashHex())) {
			captureRequest.setFormFactorContent(transactionData
					.getCardHashHex());
		} // end inner if block
		if (!CommonUtils.isBlank(transactionData.getCardSalt())) {
			captureRequest.setDiscretionaryData(transactionData
					.getCardSalt());
		} // end inner if block

		// A gratuity is sent only when the state is 0 and the menu index is positive.
		if (transactionData.getState() == 0) {
			if (this.transactionData.getMenuIndex() > 0) {
				captureRequest.setGratuity(String.valueOf(this.transactionData
						.getMenuIndex()));
			} // end inner if block
		} // end if block

		logger.info("EXITING => prepareCaptureRequest()");
		return captureRequest;
	} // end prepareCaptureRequest(TransactionData) method

	/**
	 * Increase sequenceNumber
	 */
	public void incrementSequenceNumber() {
		PrefsStore prefsStore = new PrefsStore();
		if (CommonUtils.isNull(this.transactionData)) {
			transactionData = AppState.getInstance();
		} // end if block

		// Zero and 999999 both restart the count at 1, which also rewrites AppState's retry limit,
		// and "2" is then stored. Any other value stores the in-memory value plus one, so 41
		// stores "42". The result is based on AppState, not on the value already in PrefsStore.
		if ((this.transactionData.getRetryLimit() == 0)
				|| (this.transactionData.getRetryLimit() == 999999)) {
			this.transactionData.setRetryLimit(1);
		} // end if block

		prefsStore.storeEvtResourceString("SEQUENCE_NUMBER",
				("" + (this.transactionData.getRetryLimit() + 1)));
	} // end incrementSequenceNumber()

	/**
	 * Obtain the current sequence number
	 * 
	 * @return the current sequence number
	 */
	public int getSequenceNumber() {
		PrefsStore prefsStore = new PrefsStore();
		String seqNumber = prefsStore
				.getEvtResourceString("SEQUENCE_NUMBER");

		// A missing, blank or "0" value counts as 1. Anything else must parse as an int, or
		// NumberFormatException is thrown.
		if (CommonUtils.isBlank(seqNumber)
				|| CommonUtils.equalsIgnoreCaseTrimmed(seqNumber, "0")) {
			return 1;
		} // end if
		else
			return Integer.parseInt(seqNumber);
	} // end getSequenceNumber() method

	/**
	 * Prepares the charge Epos Request call to obtain the string to send
	 * the data
	 * 
	 * @return chargeEPOSRequest
	 */
	public MobileChargeEPOSAccountRequest prepareChargeEPOSRequest() {

		logger = LogConfigurator
				.getLogger("TransactionRequestHandler=>");
		logger.info("ENTERING => prepareChargeEPOSRequest()");
		transactionData = AppState.getInstance();

		// Get the current date and time
		Date currentDateTime = new Date();

		int tempSequenceNumber;
		// As in the authorisation, the number is only read here, not advanced.
		if (transactionData.getRetryLimit() <= 0) {
			tempSequenceNumber = getSequenceNumber();
		} // end if
		else
			tempSequenceNumber = -1;

		if (CommonUtils.isBlank(transactionData.getSessionToken())) {
			transactionData
					.setSessionToken(DateUtils
							.formatDate(currentDateTime,
									4));
		} // end if

		if (CommonUtils.isBlank(transactionData.getMerchantId())) {
			transactionData.setMerchantId(currentTime());
		} // end if

		chargeEPOSRequest = new MobileChargeEPOSAccountRequest();
		chargeEPOSRequest
				.setAmount(String.valueOf(transactionData.getStartTime()));
		chargeEPOSRequest.setTerminalId(transactionData.getTerminalId());
		chargeEPOSRequest.setMerchantId(transactionData.getStoreId());
		// Both codes come from the TagFormats table. A missing entry makes parseInt throw
		// NumberFormatException.
		String value = (String) TagFormats.formats.get("5F2A");
		chargeEPOSRequest.setCurrencyCode(String.valueOf(Integer
				.parseInt(value)));
		value = (String) TagFormats.formats.get("9F1A");
		chargeEPOSRequest.setTerminalCountryCode(String.valueOf(Integer
				.parseInt(value)));
		chargeEPOSRequest.setReasonOnlineCode("06");
		chargeEPOSRequest.setPosEntryMode("81");
		if (tempSequenceNumber > 0) {
			chargeEPOSRequest.setSequenceNumber("" + tempSequenceNumber);
		} // end if
		chargeEPOSRequest.setMerchantReferenceNumber(transactionData
				.getEndpointUrl());
		chargeEPOSRequest.setSubscripAccId(transactionData.getLastReceipt());
		// The software version is sent without points, so "2.1.0" becomes "210".
		chargeEPOSRequest.setSwVersion(stripDecimals(transactionData
				.getStoreManagerHost()));
		chargeEPOSRequest.setReceiptNumber(String.valueOf(transactionData
				.getTimeoutSeconds()));

		// The int copy count is never null, so Pgtr is set only when the count equals 13.
		if ((CommonUtils.isNull(transactionData.getTransactionType()))
				|| (transactionData.getTransactionType() != 13)) {
		} // else nothing required
		else {
			chargeEPOSRequest.setPgtr(transactionData.getUpdateUrl());
		} // end else block

		logger.info("EXITING => prepareChargeEPOSRequest()");
		return chargeEPOSRequest;
	} // end prepareChargeEPOSRequest() method
} // end TransactionRequestHandler class
