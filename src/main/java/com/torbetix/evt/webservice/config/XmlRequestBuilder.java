/*
 * Turns the request objects carried by a TransactionWebService or WebServiceContext into XML
 * strings for card authorisation, capture, refund, cancel, receipt, account charge, key change,
 * key status and dataset or configuration calls, all through the one instance that getInstance
 * hands out. Most public builders check that their request object exists, append tags in a fixed
 * order, and on a missing mandatory value usually set 5005 and return null. Any exception sets
 * 5034 (5038 where a NumberFormatException is caught separately) and also yields null. Transaction
 * builders report codes through setWebServiceStatusCode, and the configuration and key builders
 * through setMode. buildCaptureEposRequest parses the transaction type and dispatches to the
 * capture, refund or cancel builder; capture pulls in the ICC and receipt helpers, authorise pulls
 * in its own ICC helper, and most finished requests are logged through printRequest.
 */
package com.torbetix.evt.webservice.config;

import com.torbetix.evt.util.MessageSigner;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.request.NameValuePair;
import com.torbetix.session.SessionHolder;
import com.torbetix.soap.SoapRequestBuilder;
import com.torbetix.validation.ResponseLogger;

/**
 * Builds the XML request bodies sent to the EVT web services.
 */
public class XmlRequestBuilder {

	/**
	 * Holds the single builder created by getInstance. It is package-private, so other code in the
	 * same package can read or replace it directly.
	 */
	static XmlRequestBuilder						instance						= null;
	/**
	 * Refilled from the audit info item array on every pass of the key change loop and then handed
	 * to appendKeyFile. Because the builder is shared, the last array stays here between calls.
	 */
	private NameValuePair[]				keyFiles						= null;
	/**
	 * Each builder that checks a TID or MID puts a fresh ResponseLogger here first and uses its
	 * isEightCharacters and isFifteenCharacters checks. On the shared instance the field holds
	 * whatever the latest call created.
	 */
	private ResponseLogger					validator						= null;
	/**
	 * printRequest stores a new MessageSigner here on each call and uses it to mask the request
	 * before logging it.
	 */
	private MessageSigner						formatter						= null;
	/**
	 * Every method re-fetches this from SessionHolder.getInstance on entry and loads the same
	 * prefix. A helper called in the middle of a build overwrites it before the calling method
	 * continues to use the field.
	 */
	private SessionHolder						logger							= null;
	private ServiceConfig				settings						= null;


	/**
	 * Private, so instances come only from getInstance.
	 */
	private XmlRequestBuilder() {
	}

	/**
	 * Creates the builder on the first call and returns that same object afterwards. instanceof is
	 * false for null, so the test acts as a null check on the static field.
	 */
	public static XmlRequestBuilder getInstance() {
		if (!(instance instanceof XmlRequestBuilder)) {
			instance = new XmlRequestBuilder();
		}
		return instance;
	}

	/**
	 * Replaces the card holder signature with a placeholder so that it is not written to the log.
	 */
	private String maskSignature(String xml) {
		// Starts like every method here: take the session logger, load the fixed prefix, and
		// bracket the work with ENTERING and EXITING text lines.
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> encryptSignature()");

		// A null input skips all the work and is returned as null, with only the entry and exit
		// lines logged.
		if (xml !=null){
			try {
				// Only the first CardHolderSignature element is rewritten, because indexOf finds
				// the first opening tag and the first closing tag.
				if (xml.contains("<CardHolderSignature>")) {
					int startingIndex=xml.indexOf("<CardHolderSignature>");
					String starting=xml.substring(0, startingIndex);
					// 21 and 22 are the lengths of the opening and closing tags. Example: in
					// <A><CardHolderSignature>abc</CardHolderSignature></A> the opening tag starts
					// at 3 and the content runs from 24 up to the closing tag at 27, giving abc.
					// The tail then starts at 27 + 22 = 49, giving </A>.
					String signature=xml.substring(startingIndex+21, xml.indexOf("</CardHolderSignature>"));
					String ending=xml.substring(xml.indexOf("</CardHolderSignature>")+22,xml.length());
					// substring never returns null, so only the length decides. Any content, even
					// spaces, becomes SIGNATURE VERIFIED, and empty content gives an empty
					// element.
					signature=(signature !=null && signature.length() >0) ?"<CardHolderSignature>SIGNATURE VERIFIED</CardHolderSignature>":"<CardHolderSignature></CardHolderSignature>";
					xml=starting+signature+ending;
				}        
			} catch(Exception e) {
				// With no closing tag, indexOf returns -1 and substring throws. xml is reassigned
				// only after all three pieces exist, so after this log line the input is returned
				// unchanged.
				logger.setRaw("Exception ::" + e);
			}
		}
		logger.setText("EXITING=> encryptSignature()");
		return xml;
	}

	/**
	 * Appends one RemoteKeyFiles entry to the given buffer. Returns null and sets status 5005
	 * when the files or the entry's name or value are missing.
	 */
	private StringBuffer appendKeyFile(StringBuffer xml, int iterationCount, NameValuePair[] keyFiles,
			WebServiceContext contextObject) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> setFiles()");
		// The array is checked before it is indexed, so a null or empty array fails with mode 5005
		// instead of an exception. An iterationCount past the end still throws, and the caller's
		// catch turns that into 5034.
		if ((keyFiles != null) && (keyFiles.length > 0)) {

			// The opening tag goes into the caller's buffer before the entry is validated. If
			// validation fails, the method returns null and the caller appends nothing from that
			// buffer.
			xml.append("<RemoteKeyFiles>");
			String fileNameString = keyFiles[iterationCount].getName();
			String filevalueString = keyFiles[iterationCount].getValue();

			// Name and value must each contain a character other than whitespace. Both are still
			// appended exactly as given, untrimmed.
			if (fileNameString != null && fileNameString.trim().length() > 0 && filevalueString != null
					&& filevalueString.trim().length() > 0) {

				// Only the file name reaches the log. The value is written into the buffer alone.
				logger.appendText("FileName is :::: " + fileNameString);

				xml.append("<fileName>" + fileNameString + "</fileName>");

				xml.append("<fileValue>" + filevalueString + "</fileValue>");

				xml.append("</RemoteKeyFiles>");
				logger.setText("EXITING=> setFiles()");
			}

			else {
				logger.appendText(iterationCount + " File value is null");
				contextObject.setMode(5005);
				// A null return is how buildKeyChangeRequest learns that this entry failed. The
				// status itself is recorded through setMode on the WebServiceContext.
				xml = null;
			}

		} else {
			logger.appendText("KeyChange Files are null.");
			contextObject.setMode(5005);
			xml = null;
		}
		return xml;
	}

	private void printRequest(String requestXml) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> printRequest()");
		// A new MessageSigner is made on each call and kept in the shared formatter field.
		formatter = new MessageSigner();
		settings = ServiceConfig.getInstance();
		// Callers pass only complete requests, after the closing root tag has been appended. A
		// null argument logs only the entry and exit markers.
		if(requestXml!=null){
			// The request carries card data, so it is only ever logged masked
			logger.appendText("Request :::: "+ formatter.maskSensitiveData(requestXml));
		}
		logger.setText("EXITING=> printRequest()");
	}

	/**
	 * Builds the ICCData block of the authorisation request. Returns null when there is no
	 * authorisation request.
	 */
	private String buildAuthorisationIccTags(TransactionWebService contextObject) {
		// xml stays null unless the block is finished, so both the early return and the exception
		// path give null.
		String xml = null;
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");

		logger.setText("ENTERING=> getICCtagsForAuthorisation()");

		StringBuffer authXML = new StringBuffer();
		try {
			// A missing context or authorisation request returns null with no status code set.
			// buildAuthoriseRequest has already checked both before calling.
			if (contextObject != null && contextObject.getAuthorisationRequest() != null) {
				// Tags follow a fixed order from Crypto to IACOnline, then PANSeqNo. A blank or
				// null value still produces an empty element, so the block keeps the same set of
				// tags.
				authXML.append("<ICCData>");

				if (contextObject.getAuthorisationRequest().getCrypto() != null
						&& contextObject.getAuthorisationRequest().getCrypto().trim().length() > 0) {
					authXML.append("<Crypto>" + contextObject.getAuthorisationRequest().getCrypto() + "</Crypto>");
				} else {
					logger.setRaw("Crypto is null");
					authXML.append("<Crypto></Crypto>");
				}

				if (contextObject.getAuthorisationRequest().getAIP() != null
						&& contextObject.getAuthorisationRequest().getAIP().trim().length() > 0) {
					authXML.append("<AIP>" + contextObject.getAuthorisationRequest().getAIP() + "</AIP>");
				} else {
					logger.setRaw("AIP is null");
					authXML.append("<AIP></AIP>");
				}

				if (contextObject.getAuthorisationRequest().getATC() != null
						&& contextObject.getAuthorisationRequest().getATC().trim().length() > 0) {
					authXML.append("<ATC>" + contextObject.getAuthorisationRequest().getATC() + "</ATC>");
				} else {
					logger.setRaw("ATC is null");
					authXML.append("<ATC></ATC>");
				}

				if (contextObject.getAuthorisationRequest().getUnPredNum() != null
						&& contextObject.getAuthorisationRequest().getUnPredNum().trim().length() > 0) {
					authXML.append(
							"<UnPredNum>" + contextObject.getAuthorisationRequest().getUnPredNum() + "</UnPredNum>");
				} else {
					logger.setRaw("UnPredNum is null");
					authXML.append("<UnPredNum></UnPredNum>");
				}

				if (contextObject.getAuthorisationRequest().getTVR() != null
						&& contextObject.getAuthorisationRequest().getTVR().trim().length() > 0) {
					authXML.append("<TVR>" + contextObject.getAuthorisationRequest().getTVR() + "</TVR>");
				} else {
					logger.setRaw("TVR is null");
					authXML.append("<TVR></TVR>");
				}

				if (contextObject.getAuthorisationRequest().getCTT() != null
						&& contextObject.getAuthorisationRequest().getCTT().trim().length() > 0) {
					authXML.append("<CTT>" + contextObject.getAuthorisationRequest().getCTT() + "</CTT>");
				} else {
					logger.setRaw("CTT is null");
					authXML.append("<CTT></CTT>");
				}

				if (contextObject.getAuthorisationRequest().getIAD() != null
						&& contextObject.getAuthorisationRequest().getIAD().trim().length() > 0) {
					authXML.append("<IAD>" + contextObject.getAuthorisationRequest().getIAD() + "</IAD>");
				} else {
					logger.setRaw("IAD is null");
					authXML.append("<IAD></IAD>");
				}

				if (contextObject.getAuthorisationRequest().getAID() != null
						&& contextObject.getAuthorisationRequest().getAID().trim().length() > 0) {
					authXML.append("<AID>" + contextObject.getAuthorisationRequest().getAID() + "</AID>");
				} else {
					logger.setRaw("AID is null");
					authXML.append("<AID></AID>");
				}

				if (contextObject.getAuthorisationRequest().getAVN() != null
						&& contextObject.getAuthorisationRequest().getAVN().trim().length() > 0) {
					authXML.append("<AVN>" + contextObject.getAuthorisationRequest().getAVN() + "</AVN>");
				} else {
					logger.setRaw("AVN is null");
					authXML.append("<AVN></AVN>");
				}

				if (contextObject.getAuthorisationRequest().getCID() != null
						&& contextObject.getAuthorisationRequest().getCID().trim().length() > 0) {
					authXML.append("<CID>" + contextObject.getAuthorisationRequest().getCID() + "</CID>");
				} else {
					logger.setRaw("CID is null");
					authXML.append("<CID></CID>");
				}

				if (contextObject.getAuthorisationRequest().getCVMR() != null
						&& contextObject.getAuthorisationRequest().getCVMR().trim().length() > 0) {
					authXML.append("<CVMR>" + contextObject.getAuthorisationRequest().getCVMR() + "</CVMR>");
				} else {
					logger.setRaw("CVMR is null");
					authXML.append("<CVMR></CVMR>");
				}

				if (contextObject.getAuthorisationRequest().getAUC() != null
						&& contextObject.getAuthorisationRequest().getAUC().trim().length() > 0) {
					authXML.append("<AUC>" + contextObject.getAuthorisationRequest().getAUC() + "</AUC>");
				} else {
					logger.setRaw("AUC is null");
					authXML.append("<AUC></AUC>");
				}
				if (contextObject.getAuthorisationRequest().getIACDefault() != null
						&& contextObject.getAuthorisationRequest().getIACDefault().trim().length() > 0) {
					authXML.append("<IACDefault>" + contextObject.getAuthorisationRequest().getIACDefault()
							+ "</IACDefault>");
				} else {
					logger.setRaw("IACDefault is null");
					authXML.append("<IACDefault></IACDefault>");
				}

				if (contextObject.getAuthorisationRequest().getIACDenial() != null
						&& contextObject.getAuthorisationRequest().getIACDenial().trim().length() > 0) {
					authXML.append(
							"<IACDenial>" + contextObject.getAuthorisationRequest().getIACDenial() + "</IACDenial>");
				} else {
					logger.setRaw("IACDenial is null");
					authXML.append("<IACDenial></IACDenial>");
				}

				if (contextObject.getAuthorisationRequest().getIACOnline() != null
						&& contextObject.getAuthorisationRequest().getIACOnline().trim().length() > 0) {
					authXML.append(
							"<IACOnline>" + contextObject.getAuthorisationRequest().getIACOnline() + "</IACOnline>");
				} else {
					logger.setRaw("IACOnline is null");
					authXML.append("<IACOnline></IACOnline>");
				}

				// PANSeqNo is the only tag omitted when blank and the only value converted. It
				// goes through Integer.parseInt, so 01 is sent as 1, and a value such as 1A throws
				// NumberFormatException.
				if (contextObject.getAuthorisationRequest().getPANSeqNo() != null
						&& contextObject.getAuthorisationRequest().getPANSeqNo().trim().length() > 0) {
					authXML.append("<PANSeqNo>" + (Integer.parseInt(contextObject.getAuthorisationRequest().getPANSeqNo()))
							+ "</PANSeqNo>");

				} else {
					logger.setRaw("PANSeqNo is null");
				}

				authXML.append("</ICCData>");
			} else {
				logger.setText("EXITING=> getICCtagsForAuthorisation()");
				return xml;
			}
		} catch (Exception e) {
			// Any exception, including that parse failure, sets 5034 and drops the buffer, so the
			// caller gets null. contextObject is non-null whenever this runs, because the null
			// case returns before anything can throw.
			contextObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in getICCtags :: " + e);
			authXML = null;
		}
		logger.setText("EXITING=> getICCtagsForAuthorisation()");
		// A buffer nulled by the catch becomes a null result; otherwise its text is returned.
		xml = authXML == null ? null : authXML.toString();
		return xml;
	}

	/**
	 * Builds the CaptureEPOSEMVTransactionRequest XML. Returns null when there is no capture
	 * request.
	 */
	private StringBuffer buildCaptureRequest(TransactionWebService contextObject) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getCaptureRequest()");
		// The method returns this buffer itself, not a String; buildCaptureEposRequest converts
		// it.
		StringBuffer captureXML = new StringBuffer();

		try {
			// Without a capture request the method returns null with no status set, and
			// buildCaptureEposRequest passes that null on as its own result.
			if (contextObject != null && contextObject.getCaptureRequest() != null) {

				// Tags follow a fixed order. A blank value still gives an empty element, except
				// Gratuity, StartDate, FormFactorContent and DiscretionaryData, which are left out
				// entirely when blank.
				captureXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				captureXML.append("<CaptureEPOSEMVTransactionRequest>");

				if (contextObject.getCaptureRequest().getTransactionReference() != null
						&& contextObject.getCaptureRequest().getTransactionReference().trim().length() > 0) {
					captureXML.append("<TransReference>" + contextObject.getCaptureRequest().getTransactionReference()
							+ "</TransReference>");
				} else {
					logger.setRaw("TransReference is null");
					captureXML.append("<TransReference></TransReference>");
				}

				if (contextObject.getCaptureRequest().getAmount() != null
						&& contextObject.getCaptureRequest().getAmount().trim().length() > 0) {
					captureXML.append("<Amnt>" + contextObject.getCaptureRequest().getAmount() + "</Amnt>");
				} else {
					logger.setRaw("Amnt is null");
					captureXML.append("<Amnt></Amnt>");
				}

				if (contextObject.getCaptureRequest().getCashAmount() != null
						&& contextObject.getCaptureRequest().getCashAmount().trim().length() > 0) {
					captureXML.append("<CashAmnt>" + contextObject.getCaptureRequest().getCashAmount() + "</CashAmnt>");
				} else {
					logger.setRaw("CashAmnt is null");
					captureXML.append("<CashAmnt></CashAmnt>");
				}

				if (contextObject.getCaptureRequest().getGratuity() != null
						&& contextObject.getCaptureRequest().getGratuity().trim().length() > 0) {
					captureXML.append("<Gratuity>" + contextObject.getCaptureRequest().getGratuity() + "</Gratuity>");
				} else {
					logger.setRaw("Gratuity is null");
				}

				if (contextObject.getCaptureRequest().getPAN() != null
						&& contextObject.getCaptureRequest().getPAN().trim().length() > 0) {
					captureXML.append("<PAN>" + contextObject.getCaptureRequest().getPAN() + "</PAN>");
				} else {
					logger.setRaw("PAN is null");
					captureXML.append("<PAN></PAN>");
				}

				if (contextObject.getCaptureRequest().getExpDate() != null
						&& contextObject.getCaptureRequest().getExpDate().trim().length() > 0) {
					captureXML.append("<ExpDate>" + contextObject.getCaptureRequest().getExpDate() + "</ExpDate>");
				} else {
					logger.setRaw("ExpDate is null");
					captureXML.append("<ExpDate></ExpDate>");
				}

				// TransType is read from the context, not from the capture request, the same as in
				// the authorise and charge builders.
				if (contextObject.getTransactionType() != null
						&& contextObject.getTransactionType().trim().length() > 0) {
					captureXML.append("<TransType>" + contextObject.getTransactionType() + "</TransType>");
				} else {
					logger.setRaw("TransType is null");
					captureXML.append("<TransType></TransType>");
				}

				if (contextObject.getCaptureRequest().getCurrCode() != null
						&& contextObject.getCaptureRequest().getCurrCode().trim().length() > 0) {
					captureXML.append("<CurrCode>" + contextObject.getCaptureRequest().getCurrCode() + "</CurrCode>");
				} else {
					logger.setRaw("CurrCode is null");
					captureXML.append("<CurrCode></CurrCode>");
				}

				if (contextObject.getCaptureRequest().getTermCountryCode() != null
						&& contextObject.getCaptureRequest().getTermCountryCode().trim().length() > 0) {

					// The literal text null, in any letter case, is treated as missing and sent as
					// an empty element. AuthResultCode and AuthId below follow the same rule, so
					// NULL gives <TermCountryCode></TermCountryCode>.
					if (contextObject.getCaptureRequest().getTermCountryCode().equalsIgnoreCase("null")) {
						logger.setRaw("Value of getTermCountryCode is String null");
						captureXML.append("<TermCountryCode></TermCountryCode>");

					} else {
						captureXML.append("<TermCountryCode>" + contextObject.getCaptureRequest().getTermCountryCode()
								+ "</TermCountryCode>");
					}

				} else {
					logger.setRaw("TermCountryCode is null");
					captureXML.append("<TermCountryCode></TermCountryCode>");
				}

				if (contextObject.getCaptureRequest().getEMVTermType() != null
						&& contextObject.getCaptureRequest().getEMVTermType().trim().length() > 0) {
					captureXML.append("<EMVTermType>" + contextObject.getCaptureRequest().getEMVTermType()
							+ "</EMVTermType>");
				} else {
					logger.setRaw("EMVTermType is null");
					captureXML.append("<EMVTermType></EMVTermType>");
				}

				if (contextObject.getCaptureRequest().getTID() != null
						&& contextObject.getCaptureRequest().getTID().trim().length() > 0) {
					captureXML.append("<TID>" + contextObject.getCaptureRequest().getTID() + "</TID>");
				} else {
					logger.setRaw("TID is null");
					captureXML.append("<TID></TID>");
				}

				if (contextObject.getCaptureRequest().getMID() != null
						&& contextObject.getCaptureRequest().getMID().trim().length() > 0) {
					captureXML.append("<MID>" + contextObject.getCaptureRequest().getMID() + "</MID>");
				} else {
					logger.setRaw("MID is null");
					captureXML.append("<MID></MID>");
				}

				// ICC data is only sent for chip transactions of type 0 or 20
				if (contextObject.isChipTransactionFlag() && contextObject.getTransactionType() != null
						&& contextObject.getTransactionType().trim().length() > 0
						&& ((contextObject.getTransactionType().equalsIgnoreCase(String.valueOf(0)))
								|| (contextObject.getTransactionType().equalsIgnoreCase(String.valueOf(20)))))

				{
					// The type test compares exact text, so a type of 00 gets no ICCData block,
					// even though buildCaptureEposRequest parses it as 0 and routes it here. A
					// null block comes back only after an exception in the helper, which has
					// already set 5034; it is logged and the capture request is built without the
					// block.
					String xmlString = buildCaptureIccTags(contextObject);

					if (xmlString != null && xmlString.trim().length() > 0) {
						captureXML.append(xmlString);
					} else {
						logger.setRaw("ICCtags are null");
					}

				}

				if (contextObject.getCaptureRequest().getPEM() != null
						&& contextObject.getCaptureRequest().getPEM().trim().length() > 0) {
					captureXML.append("<PEM>" + contextObject.getCaptureRequest().getPEM() + "</PEM>");
				} else {
					logger.setRaw("PEM is null");
					captureXML.append("<PEM></PEM>");
				}

				if (contextObject.getCaptureRequest().getReasonOnlineCode() != null
						&& contextObject.getCaptureRequest().getReasonOnlineCode().trim().length() > 0) {
					captureXML.append("<ReasonOnlineCode>" + contextObject.getCaptureRequest().getReasonOnlineCode()
							+ "</ReasonOnlineCode>");
				} else {
					logger.setRaw("ReasonOnlineCode is null");
					captureXML.append("<ReasonOnlineCode></ReasonOnlineCode>");
				}

				if (contextObject.getCaptureRequest().getTermCap() != null
						&& contextObject.getCaptureRequest().getTermCap().trim().length() > 0) {
					captureXML.append("<TermCap>" + contextObject.getCaptureRequest().getTermCap() + "</TermCap>");
				} else {
					logger.setRaw("TermCap is null");
					captureXML.append("<TermCap></TermCap>");
				}

				if (contextObject.getCaptureRequest().getTSI() != null
						&& contextObject.getCaptureRequest().getTSI().trim().length() > 0) {
					captureXML.append("<TSI>" + contextObject.getCaptureRequest().getTSI() + "</TSI>");
				} else {
					logger.setRaw("TSI is null");
					captureXML.append("<TSI></TSI>");
				}

				if (contextObject.getCaptureRequest().getCardDetails() != null
						&& contextObject.getCaptureRequest().getCardDetails().trim().length() > 0) {
					captureXML.append("<CardDetails>" + contextObject.getCaptureRequest().getCardDetails()
							+ "</CardDetails>");
				} else {
					logger.setRaw("CardDetails is null");
					captureXML.append("<CardDetails></CardDetails>");
				}

				if (contextObject.getCaptureRequest().getTrack2() != null
						&& contextObject.getCaptureRequest().getTrack2().trim().length() > 0) {
					captureXML.append("<Track2>" + contextObject.getCaptureRequest().getTrack2() + "</Track2>");
				} else {
					logger.setRaw("Track2 is null");
					captureXML.append("<Track2></Track2>");
				}

				if (contextObject.getCaptureRequest().getDate() != null
						&& contextObject.getCaptureRequest().getDate().trim().length() > 0) {
					captureXML.append("<Date>" + contextObject.getCaptureRequest().getDate() + "</Date>");
				} else {
					logger.setRaw("Date is null");
					captureXML.append("<Date></Date>");
				}

				if (contextObject.getCaptureRequest().getTime() != null
						&& contextObject.getCaptureRequest().getTime().trim().length() > 0) {
					captureXML.append("<Time>" + contextObject.getCaptureRequest().getTime() + "</Time>");
				} else {
					logger.setRaw("Time is null");
					captureXML.append("<Time></Time>");
				}

				if (contextObject.getCaptureRequest().getSeqNo() != null
						&& contextObject.getCaptureRequest().getSeqNo().trim().length() > 0) {
					captureXML.append("<SeqNo>" + contextObject.getCaptureRequest().getSeqNo() + "</SeqNo>");
				} else {
					logger.setRaw("SeqNo is null");
					captureXML.append("<SeqNo></SeqNo>");
				}

				if (contextObject.getCaptureRequest().getTransactionResult() != null
						&& contextObject.getCaptureRequest().getTransactionResult().trim().length() > 0) {
					captureXML.append("<TransResult>" + contextObject.getCaptureRequest().getTransactionResult()
							+ "</TransResult>");
				} else {
					logger.setRaw("TransResult is null");
					captureXML.append("<TransResult></TransResult>");
				}

				if (contextObject.getCaptureRequest().getIssueNo() != null
						&& contextObject.getCaptureRequest().getIssueNo().trim().length() > 0) {
					captureXML.append("<IssueNo>" + contextObject.getCaptureRequest().getIssueNo() + "</IssueNo>");
				} else {
					logger.setRaw("IssueNo is null");
					captureXML.append("<IssueNo></IssueNo>");
				}

				if (contextObject.getCaptureRequest().getAuthResultCode() != null
						&& contextObject.getCaptureRequest().getAuthResultCode().trim().length() > 0) {

					if (contextObject.getCaptureRequest().getAuthResultCode().equalsIgnoreCase("null")) {
						logger.setRaw("Value of getAuthResultCode is String null");
						captureXML.append("<AuthResultCode></AuthResultCode>");

					} else {
						captureXML.append("<AuthResultCode>" + contextObject.getCaptureRequest().getAuthResultCode()
								+ "</AuthResultCode>");
					}

				} else {
					logger.setRaw("AuthResultCode is null");
					captureXML.append("<AuthResultCode></AuthResultCode>");
				}

				if (contextObject.getCaptureRequest().getAuthCode() != null
						&& contextObject.getCaptureRequest().getAuthCode().trim().length() > 0) {
					captureXML.append("<AuthCode>" + contextObject.getCaptureRequest().getAuthCode() + "</AuthCode>");
				} else {
					logger.setRaw("AuthCode is null");
					captureXML.append("<AuthCode></AuthCode>");
				}

				if (contextObject.getCaptureRequest().getAuthId() != null
						&& contextObject.getCaptureRequest().getAuthId().trim().length() > 0) {
					if (contextObject.getCaptureRequest().getAuthId().equalsIgnoreCase("null")) {
						logger.setRaw("Value of AuthId is String null");
						captureXML.append("<AuthId></AuthId>");
					} else {
						captureXML.append("<AuthId>" + contextObject.getCaptureRequest().getAuthId() + "</AuthId>");
					}
				} else {
					logger.setRaw("AuthId is null");
					captureXML.append("<AuthId></AuthId>");
				}

				if (contextObject.getCaptureRequest().getSWVer() != null
						&& contextObject.getCaptureRequest().getSWVer().trim().length() > 0) {
					captureXML.append("<SWVer>" + contextObject.getCaptureRequest().getSWVer() + "</SWVer>");
				} else {
					logger.setRaw("SWVer is null");
					captureXML.append("<SWVer></SWVer>");
				}

				if (contextObject.getCaptureRequest().getReceiptNumber() != null
						&& contextObject.getCaptureRequest().getReceiptNumber().trim().length() > 0) {
					captureXML.append("<ReceiptNumber>" + contextObject.getCaptureRequest().getReceiptNumber()
							+ "</ReceiptNumber>");
				} else {
					logger.setRaw("ReceiptNumber is null");
					captureXML.append("<ReceiptNumber></ReceiptNumber>");
				}

				if (contextObject.getCaptureRequest().getCHDKSN() != null
						&& contextObject.getCaptureRequest().getCHDKSN().trim().length() > 0) {
					captureXML.append("<CHDKSN>" + contextObject.getCaptureRequest().getCHDKSN() + "</CHDKSN>");
				} else {
					logger.setRaw("CHDKSN is null");
					captureXML.append("<CHDKSN></CHDKSN>");
				}

				if (contextObject.getCaptureRequest().getCHDEncryptionData() != null
						&& contextObject.getCaptureRequest().getCHDEncryptionData().trim().length() > 0) {
					captureXML.append("<CHDEncryptionData>" + contextObject.getCaptureRequest().getCHDEncryptionData()
							+ "</CHDEncryptionData>");
				} else {
					logger.setRaw("CHDEncryptionData is null");
					captureXML.append("<CHDEncryptionData></CHDEncryptionData>");
				}

				if (contextObject.getCaptureRequest().getCHDEncryptionType() != null
						&& contextObject.getCaptureRequest().getCHDEncryptionType().trim().length() > 0) {
					captureXML.append("<CHDEncryptionType>" + contextObject.getCaptureRequest().getCHDEncryptionType()
							+ "</CHDEncryptionType>");
				} else {
					logger.setRaw("CHDEncryptionType is null");
					captureXML.append("<CHDEncryptionType></CHDEncryptionType>");
				}

				// The receipt tags sit between CHDEncryptionType and CardHolderSignature.
				// buildReceiptData returns a buffer on every path that does not throw, so this
				// append never adds the text null.
				captureXML.append(buildReceiptData(contextObject));

				if (contextObject.getCaptureRequest().getCardHolderSignature() != null
						&& contextObject.getCaptureRequest().getCardHolderSignature().trim().length() > 0) {
					// The signature value is inserted as given, without escaping.
					captureXML.append("<CardHolderSignature>"
							+ contextObject.getCaptureRequest().getCardHolderSignature() + "</CardHolderSignature>");
				} else {
					logger.setRaw("CardHolderSignature is null");
					captureXML.append("<CardHolderSignature></CardHolderSignature>");
				}

				if (contextObject.getCaptureRequest().getGPSLatitude() != null
						&& contextObject.getCaptureRequest().getGPSLatitude().trim().length() > 0) {
					captureXML.append(
							"<GPSLatitude>" + contextObject.getCaptureRequest().getGPSLatitude() + "</GPSLatitude>");
				} else {
					logger.setRaw("GPSLatitude is null");
					captureXML.append("<GPSLatitude></GPSLatitude>");
				}

				if (contextObject.getCaptureRequest().getGPSLongitude() != null
						&& contextObject.getCaptureRequest().getGPSLongitude().trim().length() > 0) {
					captureXML.append("<GPSLongitude>" + contextObject.getCaptureRequest().getGPSLongitude()
							+ "</GPSLongitude>");
				} else {
					logger.setRaw("GPSLongitude is null");
					captureXML.append("<GPSLongitude></GPSLongitude>");
				}

				if (contextObject.getCaptureRequest().getStartDate() != null
						&& contextObject.getCaptureRequest().getStartDate().trim().length() > 0) {
					captureXML.append("<StartDate>" + contextObject.getCaptureRequest().getStartDate() + "</StartDate>");
				} else {
					logger.setRaw("StartDate is null");
				}

				if (contextObject.getCaptureRequest().getPaymentReference() != null
						&& contextObject.getCaptureRequest().getPaymentReference().trim().length() > 0) {
					captureXML.append("<PaymentReference>" + contextObject.getCaptureRequest().getPaymentReference()
							+ "</PaymentReference>");
				} else {
					logger.setRaw("PaymentReference is null");
					captureXML.append("<PaymentReference></PaymentReference>");
				}

				// The getter and the tag are spelled differently; the tag actually written is
				// ApplicationPreferedName.
				if (contextObject.getCaptureRequest().getApplicationPrefferedName() != null
						&& contextObject.getCaptureRequest().getApplicationPrefferedName().trim().length() > 0) {
					captureXML.append("<ApplicationPreferedName>"
							+ contextObject.getCaptureRequest().getApplicationPrefferedName()
							+ "</ApplicationPreferedName>");
				} else {
					logger.setRaw("ApplicationPreferedName is null");
					captureXML.append("<ApplicationPreferedName></ApplicationPreferedName>");
				}

				if (contextObject.getCaptureRequest().getFormFactorContent() != null
						&& contextObject.getCaptureRequest().getFormFactorContent().trim().length() > 0) {
					captureXML.append("<FormFactorContent>" + contextObject.getCaptureRequest().getFormFactorContent()
							+ "</FormFactorContent>");
				} else {
					logger.setRaw("FormFactorContent is null");
				}

				if (contextObject.getCaptureRequest().getDiscretionaryData() != null
						&& contextObject.getCaptureRequest().getDiscretionaryData().trim().length() > 0) {
					captureXML.append("<DiscretionaryData>" + contextObject.getCaptureRequest().getDiscretionaryData()
							+ "</DiscretionaryData>");
				} else {
					logger.setRaw("DiscretionaryData is null");
				}

				captureXML.append("</CaptureEPOSEMVTransactionRequest>");
				// Only the copy written to the log has its signature replaced. captureXML, which
				// is returned to the caller, still carries the real CardHolderSignature value. The
				// replaced string then also goes through maskSensitiveData inside printRequest.
				printRequest(maskSignature(captureXML.toString()));
			} else {
				logger.setText("EXITING=> getCaptureRequest()");
				return null;
			}
		}

		catch (Exception e) {
			// An exception anywhere in the build sets 5034 and returns null. Failures inside
			// buildCaptureIccTags are caught in that method and never reach this block.
			contextObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in getCaptureRequest() :: " + e);
			captureXML = null;
		}
		logger.setText("EXITING=> getCaptureRequest()");
		return captureXML;
	}

	/**
	 * Builds the ICCData block of the capture request. Returns null when there is no capture
	 * request.
	 */
	private String buildCaptureIccTags(TransactionWebService contextObject) {

		String xml = null;
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getICCtagsForCapture()");

		StringBuffer captureICCXML = new StringBuffer();
		try {
			// Matches the authorisation ICC block tag for tag but reads every value from the
			// capture request. The two methods are separate copies, so a change to one must be
			// repeated in the other.
			if (contextObject != null && contextObject.getCaptureRequest() != null) {
				captureICCXML.append("<ICCData>");

				if (contextObject.getCaptureRequest().getCrypto() != null
						&& contextObject.getCaptureRequest().getCrypto().trim().length() > 0) {
					captureICCXML.append("<Crypto>" + contextObject.getCaptureRequest().getCrypto() + "</Crypto>");
				} else {
					logger.setRaw("Crypto is null");
					captureICCXML.append("<Crypto></Crypto>");
				}

				if (contextObject.getCaptureRequest().getAIP() != null
						&& contextObject.getCaptureRequest().getAIP().trim().length() > 0) {
					captureICCXML.append("<AIP>" + contextObject.getCaptureRequest().getAIP() + "</AIP>");
				} else {
					logger.setRaw("AIP is null");
					captureICCXML.append("<AIP></AIP>");
				}

				if (contextObject.getCaptureRequest().getATC() != null
						&& contextObject.getCaptureRequest().getATC().trim().length() > 0) {
					captureICCXML.append("<ATC>" + contextObject.getCaptureRequest().getATC() + "</ATC>");
				} else {
					logger.setRaw("ATC is null");
					captureICCXML.append("<ATC></ATC>");
				}

				if (contextObject.getCaptureRequest().getUnPredNum() != null
						&& contextObject.getCaptureRequest().getUnPredNum().trim().length() > 0) {
					captureICCXML
							.append("<UnPredNum>" + contextObject.getCaptureRequest().getUnPredNum() + "</UnPredNum>");
				} else {
					logger.setRaw("UnPredNum is null");
					captureICCXML.append("<UnPredNum></UnPredNum>");
				}

				if (contextObject.getCaptureRequest().getTVR() != null
						&& contextObject.getCaptureRequest().getTVR().trim().length() > 0) {
					captureICCXML.append("<TVR>" + contextObject.getCaptureRequest().getTVR() + "</TVR>");
				} else {
					logger.setRaw("TVR is null");
					captureICCXML.append("<TVR></TVR>");
				}

				if (contextObject.getCaptureRequest().getCTT() != null
						&& contextObject.getCaptureRequest().getCTT().trim().length() > 0) {
					captureICCXML.append("<CTT>" + contextObject.getCaptureRequest().getCTT() + "</CTT>");
				} else {
					logger.setRaw("CTT is null");
					captureICCXML.append("<CTT></CTT>");
				}

				if (contextObject.getCaptureRequest().getIAD() != null
						&& contextObject.getCaptureRequest().getIAD().trim().length() > 0) {
					captureICCXML.append("<IAD>" + contextObject.getCaptureRequest().getIAD() + "</IAD>");
				} else {
					logger.setRaw("IAD is null");
					captureICCXML.append("<IAD></IAD>");
				}

				if (contextObject.getCaptureRequest().getAID() != null
						&& contextObject.getCaptureRequest().getAID().trim().length() > 0) {
					captureICCXML.append("<AID>" + contextObject.getCaptureRequest().getAID() + "</AID>");
				} else {
					logger.setRaw("AID is null");
					captureICCXML.append("<AID></AID>");
				}

				if (contextObject.getCaptureRequest().getAVN() != null
						&& contextObject.getCaptureRequest().getAVN().trim().length() > 0) {
					captureICCXML.append("<AVN>" + contextObject.getCaptureRequest().getAVN() + "</AVN>");
				} else {
					logger.setRaw("AVN is null");
					captureICCXML.append("<AVN></AVN>");
				}

				if (contextObject.getCaptureRequest().getCID() != null
						&& contextObject.getCaptureRequest().getCID().trim().length() > 0) {
					captureICCXML.append("<CID>" + contextObject.getCaptureRequest().getCID() + "</CID>");
				} else {
					logger.setRaw("CID is null");
					captureICCXML.append("<CID></CID>");
				}

				if (contextObject.getCaptureRequest().getCVMR() != null
						&& contextObject.getCaptureRequest().getCVMR().trim().length() > 0) {
					captureICCXML.append("<CVMR>" + contextObject.getCaptureRequest().getCVMR() + "</CVMR>");
				} else {
					logger.setRaw("CVMR is null");
					captureICCXML.append("<CVMR></CVMR>");
				}

				if (contextObject.getCaptureRequest().getAUC() != null
						&& contextObject.getCaptureRequest().getAUC().trim().length() > 0) {
					captureICCXML.append("<AUC>" + contextObject.getCaptureRequest().getAUC() + "</AUC>");
				} else {
					logger.setRaw("AUC is null");
					captureICCXML.append("<AUC></AUC>");
				}
				if (contextObject.getCaptureRequest().getIACDefault() != null
						&& contextObject.getCaptureRequest().getIACDefault().trim().length() > 0) {
					captureICCXML.append(
							"<IACDefault>" + contextObject.getCaptureRequest().getIACDefault() + "</IACDefault>");
				} else {
					logger.setRaw("IACDefault is null");
					captureICCXML.append("<IACDefault></IACDefault>");
				}

				if (contextObject.getCaptureRequest().getIACDenial() != null
						&& contextObject.getCaptureRequest().getIACDenial().trim().length() > 0) {
					captureICCXML
							.append("<IACDenial>" + contextObject.getCaptureRequest().getIACDenial() + "</IACDenial>");
				} else {
					logger.setRaw("IACDenial is null");
					captureICCXML.append("<IACDenial></IACDenial>");
				}

				if (contextObject.getCaptureRequest().getIACOnline() != null
						&& contextObject.getCaptureRequest().getIACOnline().trim().length() > 0) {
					captureICCXML
							.append("<IACOnline>" + contextObject.getCaptureRequest().getIACOnline() + "</IACOnline>");
				} else {
					logger.setRaw("IACOnline is null");
					captureICCXML.append("<IACOnline></IACOnline>");
				}

				if (contextObject.getCaptureRequest().getPANSeqNo() != null
						&& contextObject.getCaptureRequest().getPANSeqNo().trim().length() > 0) {
					// PANSeqNo is parsed to an int here too, so 007 becomes 7, and a non-numeric
					// value sends control to the catch below.
					captureICCXML.append("<PANSeqNo>" + (Integer.parseInt(contextObject.getCaptureRequest().getPANSeqNo()))
							+ "</PANSeqNo>");
				} else {
					logger.setRaw("PANSeqNo is null");
				}

				captureICCXML.append("</ICCData>");
			} else {
				logger.setText("EXITING=> getICCtagsForCapture()");
				return xml;
			}
		} catch (Exception e) {
			// Sets 5034 and returns null. buildCaptureRequest then logs that the ICC tags are null
			// and finishes the request without them.
			contextObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in getICCtags :: " + e);
			captureICCXML = null;
		}
		logger.setText("EXITING=> getICCtagsForCapture()");
		xml = captureICCXML == null ? null : captureICCXML.toString();
		return xml;
	}

	/**
	 * Builds the ReceiptType and ReceiptDestination tags of the capture request according to the
	 * receipt generation flag.
	 */
	private StringBuffer buildReceiptData(TransactionWebService contextObject) {

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");

		logger.setText("ENTERING=> getReceiptDataAccordingToFlag()");
		// The buffer returned holds exactly two tags, ReceiptType then ReceiptDestination.
		// getCaptureRequest is read without a null check, relying on buildCaptureRequest having
		// checked it.
		StringBuffer receiptTypeString = new StringBuffer();

		// The receipt destination is only sent when receipt generation is enabled
		if (contextObject.getReceiptGenerationFlag() != null
				&& contextObject.getReceiptGenerationFlag().trim().length() > 0
				&& contextObject.getReceiptGenerationFlag().equalsIgnoreCase("Y")) {

			// With the flag on, any non-blank receipt type is passed through as given, and a blank
			// one becomes N.
			if (contextObject.getCaptureRequest().getReceiptType() != null
					&& contextObject.getCaptureRequest().getReceiptType().trim().length() > 0) {
				receiptTypeString.append(
						"<ReceiptType>" + contextObject.getCaptureRequest().getReceiptType() + "</ReceiptType>");
			} else {
				logger.setRaw("ReceiptType is null");
				receiptTypeString.append("<ReceiptType>N</ReceiptType>");

			}

			if (contextObject.getCaptureRequest().getReceiptDestination() != null
					&& contextObject.getCaptureRequest().getReceiptDestination().trim().length() > 0) {
				// The destination goes through SoapRequestBuilder.escapeXml, so markup characters
				// in the value are escaped rather than ending the element early.
				receiptTypeString.append("<ReceiptDestination>"
						+ SoapRequestBuilder.escapeXml(contextObject.getCaptureRequest().getReceiptDestination()) + "</ReceiptDestination>");
			} else {
				logger.setRaw("ReceiptDestination is null");
				receiptTypeString.append("<ReceiptDestination></ReceiptDestination>");

			}
		}

		else {
			
			if (contextObject.getCaptureRequest().getReceiptType() != null
					&& contextObject.getCaptureRequest().getReceiptType().trim().length() > 0) {
				// With the flag off, only H or P in either letter case is kept, and anything else
				// becomes N. Example: flag null and type E give
				// <ReceiptType>N</ReceiptType><ReceiptDestination></ReceiptDestination>.
				if(contextObject.getCaptureRequest().getReceiptType().equalsIgnoreCase("H") || contextObject.getCaptureRequest().getReceiptType().equalsIgnoreCase("P")){
					receiptTypeString.append("<ReceiptType>" + contextObject.getCaptureRequest().getReceiptType() + "</ReceiptType>");
				}else{
					logger.setRaw("ReceiptType is other than H and P");
					receiptTypeString.append("<ReceiptType>N</ReceiptType>");
				}
					
			} else {
				logger.setRaw("ReceiptType is null");
				receiptTypeString.append("<ReceiptType>N</ReceiptType>");
			}

			// On this branch the destination is always sent empty, even when the capture request
			// holds one, and the log line is written every time.
			logger.setRaw("ReceiptDestination is null");
			receiptTypeString.append("<ReceiptDestination></ReceiptDestination>");
		}

		logger.setText("EXITING=> getReceiptDataAccordingToFlag()");

		return receiptTypeString;

	}

	/**
	 * Builds the AuthoriseEPOSEMVTransactionRequest XML. Returns null and sets status 5005 when a
	 * mandatory field is missing.
	 */
	public String buildAuthoriseRequest(TransactionWebService contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getAuthoriseEPOSTransactionRequest()");

		StringBuffer authXML = new StringBuffer();
		// This fresh ResponseLogger supplies the length checks applied to TID and MID below.
		validator = new ResponseLogger();
		try {
			// A missing context or authorisation request returns null with no status set.
			if (contextObject != null && contextObject.getAuthorisationRequest() != null) {

				authXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				authXML.append("<AuthoriseEPOSEMVTransactionRequest>");

				// Amount, TransType, CurrCode, TID, MID, PEM, CHDKSN, CHDEncryptionData and
				// CHDEncryptionType are mandatory. A failure on any of them sets 5005 and returns
				// null at once, discarding the partial buffer and skipping the request log. The
				// other fields fall back to empty elements or are left out.
				if (contextObject.getAuthorisationRequest().getAmount() != null
						&& contextObject.getAuthorisationRequest().getAmount().trim().length() > 0) {
					authXML.append("<Amnt>" + contextObject.getAuthorisationRequest().getAmount() + "</Amnt>");
				} else {
					logger.setRaw("Amount is null");

					contextObject.setWebServiceStatusCode(5005);

					return xml;
				}
				if (contextObject.getAuthorisationRequest().getCashAmount() != null
						&& contextObject.getAuthorisationRequest().getCashAmount().trim().length() > 0) {
					authXML.append(
							"<CashAmnt>" + contextObject.getAuthorisationRequest().getCashAmount() + "</CashAmnt>");
				} else {
					logger.setRaw("CashAmnt is null");
					// A blank cash amount is sent as 0 rather than as an empty element.
					authXML.append("<CashAmnt>0</CashAmnt>");
				}

				if (contextObject.getAuthorisationRequest().getPAN() != null
						&& contextObject.getAuthorisationRequest().getPAN().trim().length() > 0) {
					authXML.append("<PAN>" + contextObject.getAuthorisationRequest().getPAN() + "</PAN>");
				} else {
					logger.setRaw("PAN is null");
					authXML.append("<PAN></PAN>");
				}

				if (contextObject.getAuthorisationRequest().getExpDate() != null
						&& contextObject.getAuthorisationRequest().getExpDate().trim().length() > 0) {
					authXML.append("<ExpDate>" + contextObject.getAuthorisationRequest().getExpDate() + "</ExpDate>");
				} else {
					logger.setRaw("ExpDate is null");
					authXML.append("<ExpDate></ExpDate>");
				}

				if (contextObject.getTransactionType() != null
						&& contextObject.getTransactionType().trim().length() > 0) {
					authXML.append("<TransType>" + contextObject.getTransactionType() + "</TransType>");
				} else {
					logger.setRaw("TransType is null");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}
				if (contextObject.getAuthorisationRequest().getCurrCode() != null
						&& contextObject.getAuthorisationRequest().getCurrCode().trim().length() > 0) {
					authXML.append("<CurrCode>" + contextObject.getAuthorisationRequest().getCurrCode() + "</CurrCode>");
				} else {
					logger.setRaw("CurrCode is null");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				if (contextObject.getAuthorisationRequest().getTermCountryCode() != null
						&& contextObject.getAuthorisationRequest().getTermCountryCode().trim().length() > 0) {
					authXML.append("<TermCountryCode>" + contextObject.getAuthorisationRequest().getTermCountryCode()
							+ "</TermCountryCode>");
				} else {
					logger.setRaw("TermCountryCode is null");
					authXML.append("<TermCountryCode></TermCountryCode>");
				}

				if (contextObject.getAuthorisationRequest().getEMVTermType() != null
						&& contextObject.getAuthorisationRequest().getEMVTermType().trim().length() > 0) {
					authXML.append(
							"<EMVTermType>" + contextObject.getAuthorisationRequest().getEMVTermType() + "</EMVTermType>");
				} else {
					logger.setRaw("EMVTermType is null");
					authXML.append("<EMVTermType></EMVTermType>");
				}

				// TID and MID must pass the validator's isEightCharacters and isFifteenCharacters
				// checks; being non-blank is not enough.
				if (contextObject.getAuthorisationRequest().getTID() != null
						&& validator.isEightCharacters(contextObject.getAuthorisationRequest().getTID())) {
					authXML.append("<TID>" + contextObject.getAuthorisationRequest().getTID() + "</TID>");
				} else {
					logger.setRaw("TID is null or length is not proper");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}
				if (contextObject.getAuthorisationRequest().getMID() != null
						&& validator.isFifteenCharacters(contextObject.getAuthorisationRequest().getMID())) {
					authXML.append("<MID>" + contextObject.getAuthorisationRequest().getMID() + "</MID>");
				} else {
					logger.setRaw("MID is null or length is not proper");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				// Here the ICC block is added for any chip transaction, whatever its type. The
				// capture path also requires type 0 or 20.
				if (contextObject.isChipTransactionFlag()) {

					String xmlString = buildAuthorisationIccTags(contextObject);

					if (xmlString != null && xmlString.trim().length() > 0) {
						authXML.append(xmlString);
					} else {
						// A null block follows an exception inside buildAuthorisationIccTags,
						// which has already set 5034. So null is returned here without setting
						// 5005.
						return xml;

					}

				}

				if (contextObject.getAuthorisationRequest().getReasonOnlineCode() != null
						&& contextObject.getAuthorisationRequest().getReasonOnlineCode().trim().length() > 0) {
					authXML.append("<ReasonOnlineCode>" + contextObject.getAuthorisationRequest().getReasonOnlineCode()
							+ "</ReasonOnlineCode>");
				}

				else {

					logger.setRaw("ReasonOnlineCode is null");
					authXML.append("<ReasonOnlineCode></ReasonOnlineCode>");

				}

				if (contextObject.getAuthorisationRequest().getTermCap() != null
						&& contextObject.getAuthorisationRequest().getTermCap().trim().length() > 0) {
					authXML.append("<TermCap>" + contextObject.getAuthorisationRequest().getTermCap() + "</TermCap>");
				} else {
					logger.setRaw("TermCap is null");

					authXML.append("<TermCap></TermCap>");
				}

				if (contextObject.getAuthorisationRequest().getPEM() != null
						&& contextObject.getAuthorisationRequest().getPEM().trim().length() > 0) {
					authXML.append("<PEM>" + contextObject.getAuthorisationRequest().getPEM() + "</PEM>");
				} else {
					logger.setRaw("PEM is null");
					authXML.append("<PEM></PEM>");
					contextObject.setWebServiceStatusCode(5005);

					return xml;
				}

				if (contextObject.getAuthorisationRequest().getTSI() != null
						&& contextObject.getAuthorisationRequest().getTSI().trim().length() > 0) {
					authXML.append("<TSI>" + contextObject.getAuthorisationRequest().getTSI() + "</TSI>");
				} else {
					logger.setRaw("TSI is null");
					authXML.append("<TSI></TSI>");
				}

				if (contextObject.getAuthorisationRequest().getCardDetails() != null
						&& contextObject.getAuthorisationRequest().getCardDetails().trim().length() > 0) {
					authXML.append(
							"<CardDetails>" + contextObject.getAuthorisationRequest().getCardDetails() + "</CardDetails>");
				} else {
					logger.setRaw("CardDetails is null");
					authXML.append("<CardDetails></CardDetails>");
				}

				if (contextObject.getAuthorisationRequest().getDate() != null
						&& contextObject.getAuthorisationRequest().getDate().trim().length() > 0) {
					authXML.append("<Date>" + contextObject.getAuthorisationRequest().getDate() + "</Date>");
				} else {
					logger.setRaw("Date is null");
					authXML.append("<Date></Date>");
				}

				if (contextObject.getAuthorisationRequest().getTime() != null
						&& contextObject.getAuthorisationRequest().getTime().trim().length() > 0) {
					authXML.append("<Time>" + contextObject.getAuthorisationRequest().getTime() + "</Time>");
				} else {
					logger.setRaw("Time is null");
					authXML.append("<Time></Time>");
				}

				if (contextObject.getAuthorisationRequest().getSeqNo() != null
						&& contextObject.getAuthorisationRequest().getSeqNo().trim().length() > 0) {
					authXML.append("<SeqNo>" + contextObject.getAuthorisationRequest().getSeqNo() + "</SeqNo>");
				} else {
					logger.setRaw("SeqNo is null");
					authXML.append("<SeqNo></SeqNo>");
				}

				if (contextObject.getAuthorisationRequest().getTrack2() != null
						&& contextObject.getAuthorisationRequest().getTrack2().trim().length() > 0) {
					authXML.append("<Track2>" + contextObject.getAuthorisationRequest().getTrack2() + "</Track2>");
				} else {
					logger.setRaw("Track2 is null");
					authXML.append("<Track2></Track2>");
				}

				if (contextObject.getAuthorisationRequest().getIssueNo() != null
						&& contextObject.getAuthorisationRequest().getIssueNo().trim().length() > 0) {
					authXML.append("<IssueNo>" + contextObject.getAuthorisationRequest().getIssueNo() + "</IssueNo>");
				} else {
					logger.setRaw("IssueNo is null");
					authXML.append("<IssueNo></IssueNo>");
				}

				// DoReversal has no presence check and is written as the string form of whatever
				// its getter returns.
				authXML.append("<DoReversal>" + contextObject.getAuthorisationRequest().getDoReversal() + "</DoReversal>");

				if (contextObject.getAuthorisationRequest().getCHDKSN() != null
						&& contextObject.getAuthorisationRequest().getCHDKSN().trim().length() > 0) {
					authXML.append("<CHDKSN>" + contextObject.getAuthorisationRequest().getCHDKSN() + "</CHDKSN>");
				} else {
					logger.setRaw("CHDKSN is null");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				if (contextObject.getAuthorisationRequest().getCHDEncryptionData() != null
						&& contextObject.getAuthorisationRequest().getCHDEncryptionData().trim().length() > 0) {
					authXML.append("<CHDEncryptionData>" + contextObject.getAuthorisationRequest().getCHDEncryptionData()
							+ "</CHDEncryptionData>");
				} else {
					logger.setRaw("CHDEncryptionData is null");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				if (contextObject.getAuthorisationRequest().getCHDEncryptionType() != null
						&& contextObject.getAuthorisationRequest().getCHDEncryptionType().trim().length() > 0) {
					authXML.append("<CHDEncryptionType>" + contextObject.getAuthorisationRequest().getCHDEncryptionType()
							+ "</CHDEncryptionType>");
				} else {
					logger.setRaw("CHDEncryptionType is null");

					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				// FormFactorContent and DiscretionaryData are optional and are left out entirely
				// when blank.
				if (contextObject.getAuthorisationRequest().getFormFactorContent() != null
						&& contextObject.getAuthorisationRequest().getFormFactorContent().trim().length() > 0) {
					authXML.append("<FormFactorContent>"
							+ contextObject.getAuthorisationRequest().getFormFactorContent() + "</FormFactorContent>");
				} else {
					logger.setRaw("FormFactorContent is null");
				}

				if (contextObject.getAuthorisationRequest().getDiscretionaryData() != null
						&& contextObject.getAuthorisationRequest().getDiscretionaryData().trim().length() > 0) {
					authXML.append("<DiscretionaryData>"
							+ contextObject.getAuthorisationRequest().getDiscretionaryData() + "</DiscretionaryData>");
				} else {
					logger.setRaw("DiscretionaryData is null");
				}

				authXML.append("</AuthoriseEPOSEMVTransactionRequest>");
				// Logged without maskSignature because the authorisation request has no
				// CardHolderSignature element. printRequest still masks it.
				printRequest(authXML.toString());

			} else {
				logger.setText("EXITING=> getAuthoriseEPOSTransactionRequest()");
				return xml;
			}
		} catch (NumberFormatException e) {
			// A NumberFormatException that reaches this method is reported as 5038. A bad PANSeqNo
			// is caught inside buildAuthorisationIccTags and shows up as 5034 instead.
			contextObject.setWebServiceStatusCode(5038);
			logger.setRaw("NumberFormatException in getAuthoriseEPOSTransactionRequest :: " + e);
			authXML = null;

		} catch (Exception e) {
			contextObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in getAuthoriseEPOSTransactionRequest :: " + e);
			authXML = null;
		}
		logger.setText("EXITING=> getAuthoriseEPOSTransactionRequest()");
		xml = authXML == null ? null : authXML.toString();
		return xml;
	}

	/**
	 * Builds the MobileEFTIssuerDataSetRequest XML.
	 */
	public String buildIssuerDatasetRequest(WebServiceContext contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");

		logger.setText("ENTERING=> getIssuerDatasetRequest()");

		StringBuffer issuerDataSetXML = new StringBuffer();
		validator = new ResponseLogger();
		try {
			// Both IDs come from getShippingDetails. Without it the method logs and returns null
			// with no mode set.
			if (contextObject != null && contextObject.getShippingDetails() != null) {

				issuerDataSetXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				issuerDataSetXML.append("<MobileEFTIssuerDataSetRequest>");

				// MerchantId is checked before TerminalId. A failure on either sets mode 5005 on
				// the WebServiceContext and returns null before the request is logged.
				if (contextObject.getShippingDetails().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getShippingDetails().getMerchantId())) {
					issuerDataSetXML
							.append("<MerchantId>" + contextObject.getShippingDetails().getMerchantId() + "</MerchantId>");
				} else {
					logger.setRaw("MerchantID is null");
					contextObject.setMode(5005);
					return xml;
				}
				if (contextObject.getShippingDetails().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getShippingDetails().getTerminalId())) {
					issuerDataSetXML
							.append("<TerminalId>" + contextObject.getShippingDetails().getTerminalId() + "</TerminalId>");
				} else {
					logger.setRaw("TerminalID is null");
					contextObject.setMode(5005);
					return xml;
				}

				issuerDataSetXML.append("</MobileEFTIssuerDataSetRequest>");
				printRequest(issuerDataSetXML.toString());
			} else {
				logger.appendText("configuration Object is null");
				logger.setText("EXITING=> getIssuerDatasetRequest()");
				return xml;
			}

		} catch (Exception e) {
			// contextObject is non-null whenever this catch runs, because the null case returns
			// before the try body can throw.
			contextObject.setMode(5034);
			logger.setRaw("Exception in getIssuerDatasetRequest() :: " + e);
			issuerDataSetXML = null;
		}
		logger.setText("EXITING=> getIssuerDatasetRequest()");
		xml = issuerDataSetXML == null ? null : issuerDataSetXML.toString();
		return xml;
	}

	/**
	 * Builds the capture, refund or cancel request depending on the transaction type.
	 */
	public String buildCaptureEposRequest(TransactionWebService contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getCaptureEPOSTransactionRequest()");

		// If the transaction type is blank, or parses to a number other than 0, 20 or 3, no case
		// runs. This empty buffer then becomes an empty string result rather than null.
		StringBuffer captureXML = new StringBuffer();

		try {
			if (contextObject != null) {
				// 0: capture, 20: refund by PGTR (capture when there is no refund request), 3: cancel
				if (contextObject.getTransactionType() != null
						&& contextObject.getTransactionType().trim().length() > 0) {
					// Integer.parseInt rejects text such as 0.0 or a padded type like " 0", which
					// passes the blank check above. The resulting NumberFormatException is
					// reported as 5038 by the catch below.
					switch (Integer.parseInt(contextObject.getTransactionType())) {
					case 0:
						captureXML = buildCaptureRequest(contextObject);
						break;
					case 20:
						// Type 20 with a refund request but a blank PGTR sets 5005 and returns
						// null before any XML is built.
						if (contextObject.getRefundTxnRequest() != null) {
							if (contextObject.getRefundTxnRequest().getPgtr() != null
									&& contextObject.getRefundTxnRequest().getPgtr().trim().length() > 0) {
								// Each branch stores the helper's StringBuffer, which is null when
								// the helper found no request or failed. That null passes straight
								// through as this method's result.
								captureXML = buildRefundTxnRequest(contextObject);
								break;
							} else {
								logger.appendText("PGTR is null");
								contextObject.setWebServiceStatusCode(5005);
								return xml;
							}
						} else {
							captureXML = buildCaptureRequest(contextObject);
							break;
						}
						
						case 3:
							// For type 3, a missing cancel request makes buildCancelTxnRequest
							// return null with no status set.
							captureXML = buildCancelTxnRequest(contextObject);
							break;

					}
				}
			} else {
				// Reached only when contextObject itself is null. A blank transaction type never
				// gets here; it falls through to the empty result.
				logger.appendText("Transaction Type is null");
				logger.setText("EXITING=> getCaptureEPOSTransactionRequest()");
				return xml;
			}
		} catch (NumberFormatException e) {
			contextObject.setWebServiceStatusCode(5038);
			logger.setRaw("NumberFormatException in getCaptureEPOSTransactionRequest :: " + e);
			captureXML = null;

		} catch (Exception e) {
			contextObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in getCaptureEPOSTransactionRequest :: " + e);
			captureXML = null;
		}
		logger.setText("EXITING=> getCaptureEPOSTransactionRequest()");
		xml = captureXML == null ? null : captureXML.toString();
		return xml;
	}

	/**
	 * Builds the MobileEFTAcquirerDataSetRequest XML.
	 */
	public String buildAcquirerDatasetRequest(WebServiceContext contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getAcquirerDatasetRequest()");

		StringBuffer acquirerDataSetXML = new StringBuffer();
		validator = new ResponseLogger();
		try {
			// Same two-field layout as the issuer and merchant dataset requests, with both IDs
			// read from getBillingInfo.
			if (contextObject != null && contextObject.getBillingInfo() != null) {

				acquirerDataSetXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				acquirerDataSetXML.append("<MobileEFTAcquirerDataSetRequest>");

				if (contextObject.getBillingInfo().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getBillingInfo().getMerchantId())) {
					acquirerDataSetXML
							.append("<MerchantId>" + contextObject.getBillingInfo().getMerchantId() + "</MerchantId>");
				} else {
					logger.setRaw("MerchantID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}
				if (contextObject.getBillingInfo().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getBillingInfo().getTerminalId())) {
					acquirerDataSetXML
							.append("<TerminalId>" + contextObject.getBillingInfo().getTerminalId() + "</TerminalId>");
				} else {
					logger.setRaw("TerminalID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}

				acquirerDataSetXML.append("</MobileEFTAcquirerDataSetRequest>");
				printRequest(acquirerDataSetXML.toString());
			} else {
				logger.appendText("configuration Object is null");
				logger.setText("EXITING=> getAcquirerDatasetRequest()");
				return xml;
			}

		} catch (Exception e) {
			contextObject.setMode(5034);
			logger.setRaw("Exception in getAcquirerDatasetRequest() :: " + e);
			acquirerDataSetXML = null;
		}
		logger.setText("EXITING=> getAcquirerDatasetRequest()");
		xml = acquirerDataSetXML == null ? null : acquirerDataSetXML.toString();
		return xml;
	}

	/**
	 * Builds the MobileEFTMerchantDatasetRequest XML.
	 */
	public String buildMerchantDatasetRequest(WebServiceContext contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getMerchantDatasetRequest()");

		StringBuffer merchantDataSetXML = new StringBuffer();
		validator = new ResponseLogger();
		try {
			// Both IDs are read from getTaxDetails. As in the other dataset builders, a failure on
			// either sets mode 5005 and returns null.
			if (contextObject != null && contextObject.getTaxDetails() != null) {

				merchantDataSetXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				merchantDataSetXML.append("<MobileEFTMerchantDatasetRequest>");

				if (contextObject.getTaxDetails().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getTaxDetails().getMerchantId())) {
					merchantDataSetXML
							.append("<MerchantId>" + contextObject.getTaxDetails().getMerchantId() + "</MerchantId>");
				} else {
					logger.setRaw("MerchantID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}

				if (contextObject.getTaxDetails().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getTaxDetails().getTerminalId())) {
					merchantDataSetXML
							.append("<TerminalId>" + contextObject.getTaxDetails().getTerminalId() + "</TerminalId>");
				} else {
					logger.setRaw("TerminalID is null or length is not null");
					contextObject.setMode(5005);
					return xml;
				}

				merchantDataSetXML.append("</MobileEFTMerchantDatasetRequest>");
				printRequest(merchantDataSetXML.toString());
			} else {
				logger.appendText("configuration Object is null");
				logger.setText("EXITING=> getMerchantDatasetRequest()");
				return xml;
			}
		} catch (Exception e) {
			contextObject.setMode(5034);
			logger.setRaw("Exception in getMerchantDatasetRequest() :: " + e);
			merchantDataSetXML = null;
		}
		logger.setText("EXITING=> getMerchantDatasetRequest()");
		xml = merchantDataSetXML == null ? null : merchantDataSetXML.toString();
		return xml;
	}

	/**
	 * Builds the MobileEVTCancelEPOSTransactionRequest XML. Returns null when there is no cancel
	 * request.
	 */
	public StringBuffer buildCancelTxnRequest(TransactionWebService contextObject) {
		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getCancelTxnRequest()");
		StringBuffer cancelTxnXML = new StringBuffer();
		formatter = new MessageSigner();
		validator = new ResponseLogger();
		try {
			// No field here is mandatory. A missing or invalid value is only logged and its tag
			// left out, so the request is still built and returned even when every field is
			// absent.
			if (contextObject != null && contextObject.getCancelTxnRequest() != null) {

				cancelTxnXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				cancelTxnXML.append("<MobileEVTCancelEPOSTransactionRequest>");

				// The literal text PGTR is placed before the stored value, so 12345 is sent as
				// <PGTR>PGTR12345</PGTR>. buildRefundTxnRequest does the same, while
				// buildReceiptRequest sends its value with no prefix.
				if (contextObject.getCancelTxnRequest().getPgtr() != null
						&& contextObject.getCancelTxnRequest().getPgtr().trim().length() > 0)
					cancelTxnXML.append("<PGTR>PGTR" + contextObject.getCancelTxnRequest().getPgtr() + "</PGTR>");
				else
					logger.setRaw("PGTR is null");

				// An empty AuthorisationRequest element is always sent between PGTR and
				// terminalId.
				cancelTxnXML.append("<AuthorisationRequest></AuthorisationRequest>");

				// Tag names in this request begin in lower case, unlike the authorise and capture
				// requests.
				if (contextObject.getCancelTxnRequest().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getCancelTxnRequest().getTerminalId()))
					cancelTxnXML.append("<terminalId>" + contextObject.getCancelTxnRequest().getTerminalId() + "</terminalId>");
				else
					logger.setRaw("TID is null or length is not proper");

				if (contextObject.getCancelTxnRequest().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getCancelTxnRequest().getMerchantId()))
					cancelTxnXML.append("<merchantId>" + contextObject.getCancelTxnRequest().getMerchantId() + "</merchantId>");
				else
					logger.setRaw("MID is null or length is not proper");

				if (contextObject.getCancelTxnRequest().getExpiryDate() != null
						&& contextObject.getCancelTxnRequest().getExpiryDate().trim().length() > 0)
					cancelTxnXML.append("<expiryDate>" + contextObject.getCancelTxnRequest().getExpiryDate() + "</expiryDate>");
				else
					logger.setRaw("Expiry Date is null");

				if (contextObject.getCancelTxnRequest().getTransactionReference() != null
						&& contextObject.getCancelTxnRequest().getTransactionReference().trim().length() > 0)
					cancelTxnXML.append(
							"<transactionReference>" + contextObject.getCancelTxnRequest().getTransactionReference() + "</transactionReference>");
				else
					logger.setRaw("Transaction Reference is null");

				if (contextObject.getCancelTxnRequest().getCardNumber() != null
						&& contextObject.getCancelTxnRequest().getCardNumber().trim().length() > 0)
					cancelTxnXML.append("<cardNumber>" + contextObject.getCancelTxnRequest().getCardNumber() + "</cardNumber>");
				else
					logger.setRaw("Card Number is null");

				if (contextObject.getCancelTxnRequest().getReceiptType() != null
						&& contextObject.getCancelTxnRequest().getReceiptType().trim().length() > 0)
					cancelTxnXML.append("<receiptType>" + contextObject.getCancelTxnRequest().getReceiptType() + "</receiptType>");
				else
					logger.setRaw("Receipt Type is null");

				if (contextObject.getCancelTxnRequest().getReceiptDestination() != null
						&& contextObject.getCancelTxnRequest().getReceiptDestination().trim().length() > 0)
					cancelTxnXML.append(
							"<receiptDestination>" + contextObject.getCancelTxnRequest().getReceiptDestination() + "</receiptDestination>");
				else
					logger.setRaw("Receipt Destination is null");

				cancelTxnXML.append("</MobileEVTCancelEPOSTransactionRequest>");
				printRequest(cancelTxnXML.toString());
			} else {
				logger.setText("EXITING=> getCancelTxnRequest()");
				return null;
			}
		} catch (Exception e) {
			// Failures are reported through setWebServiceStatusCode, as in the other transaction
			// builders.
			contextObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in getCancelTxnRequest " + e);
			cancelTxnXML = null;
		}
		logger.setText("EXITING=> getCancelTxnRequest()");
		return cancelTxnXML;
	}
	
	/**
	 * Builds the EFTConfigurationRequest XML.
	 */
	public String buildEmvConfigurationExRequest(WebServiceContext contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getEMVConfigurationExRequest()");

		StringBuffer emvConfigurationExXML = new StringBuffer();
		validator = new ResponseLogger();
		try {
			// The terminal ID comes from getCustomerDetails().getValue(). Unlike the other
			// configuration builders, a failed check only drops the TerminalId tag; the request is
			// still built, logged and returned, with no mode set.
			if (contextObject != null && contextObject.getCustomerDetails() != null) {
				emvConfigurationExXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				emvConfigurationExXML.append("<EFTConfigurationRequest>");

				if (contextObject.getCustomerDetails().getValue() != null
						&& validator.isEightCharacters(contextObject.getCustomerDetails().getValue())) {
					emvConfigurationExXML
							.append("<TerminalId>" + contextObject.getCustomerDetails().getValue() + "</TerminalId>");
				} else {
					logger.appendText("TerminalID is null or length is not proper");
				}

				emvConfigurationExXML.append("</EFTConfigurationRequest>");
				printRequest(emvConfigurationExXML.toString());
			} else {
				logger.appendText("configuration Object is null");
				logger.setText("EXITING=> getEMVConfigurationExRequest()");
				return xml;
			}
		} catch (Exception e) {
			contextObject.setMode(5034);
			logger.setRaw("Exception in getEMVConfigurationRequest() :: " + e);
			emvConfigurationExXML = null;
		}
		logger.setText("EXITING=> getEMVConfigurationExRequest()");
		xml = emvConfigurationExXML == null ? null : emvConfigurationExXML.toString();
		return xml;
	}

	/**
	 * Builds the MobileEVTRefundReferenceRequest XML. Returns null and sets status 5005 when the
	 * PGTR is missing.
	 */
	public StringBuffer buildRefundTxnRequest(TransactionWebService contextObject) {
		// The result stays null until the request is complete, so every early return gives null.
		StringBuffer refundTxnXML = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getRefundTxnRequest()");

		StringBuffer refundTxnBuffer = new StringBuffer();

		validator = new ResponseLogger();
		try {
			if (contextObject != null && contextObject.getRefundTxnRequest() != null) {

				refundTxnBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				refundTxnBuffer.append("<MobileEVTRefundReferenceRequest>");

				// PGTR is the only mandatory field: a blank one sets 5005 and returns null. When
				// called from buildCaptureEposRequest this branch is not reached, because that
				// method checks the same PGTR first.
				if (contextObject.getRefundTxnRequest().getPgtr() != null
						&& contextObject.getRefundTxnRequest().getPgtr().trim().length() > 0) {
					refundTxnBuffer.append("<PGTR>PGTR" + contextObject.getRefundTxnRequest().getPgtr() + "</PGTR>");
				} else {
					logger.setRaw("PGTR is null");
					contextObject.setWebServiceStatusCode(5005);
					return refundTxnXML;
				}

				// An empty merchantReference element is always sent right after PGTR.
				refundTxnBuffer.append("<merchantReference></merchantReference>");

				// TID, MID, amount and the two receipt fields are optional. An invalid or blank
				// value is logged and its tag left out.
				if (contextObject.getRefundTxnRequest().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getRefundTxnRequest().getTerminalId()))
					refundTxnBuffer.append("<terminalId>" + contextObject.getRefundTxnRequest().getTerminalId() + "</terminalId>");
				else
					logger.setRaw("TID is null or length is not proper");

				if (contextObject.getRefundTxnRequest().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getRefundTxnRequest().getMerchantId()))
					refundTxnBuffer.append("<merchantId>" + contextObject.getRefundTxnRequest().getMerchantId() + "</merchantId>");
				else
					logger.setRaw("MID is null or length is not proper");

				if (contextObject.getRefundTxnRequest().getAmount() != null
						&& contextObject.getRefundTxnRequest().getAmount().trim().length() > 0)
					refundTxnBuffer.append("<amount>" + contextObject.getRefundTxnRequest().getAmount() + "</amount>");
				else
					logger.setRaw("Amount is null");

				if (contextObject.getRefundTxnRequest().getReceiptType() != null
						&& contextObject.getRefundTxnRequest().getReceiptType().trim().length() > 0)
					refundTxnBuffer.append("<receiptType>" + contextObject.getRefundTxnRequest().getReceiptType() + "</receiptType>");
				else
					logger.setRaw("Receipt type is null");

				if (contextObject.getRefundTxnRequest().getReceiptDestination() != null
						&& contextObject.getRefundTxnRequest().getReceiptDestination().trim().length() > 0)
					refundTxnBuffer.append(
							"<receiptDestination>" + contextObject.getRefundTxnRequest().getReceiptDestination() + "</receiptDestination>");
				else
					logger.setRaw("Receipt destination is null");

				refundTxnBuffer.append("</MobileEVTRefundReferenceRequest>");
				refundTxnXML = refundTxnBuffer;
				printRequest(refundTxnXML.toString());
			} else {
				logger.setText("EXITING=> getRefundTxnRequest()");
				return refundTxnXML;
			}
		} catch (Exception e) {
			contextObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in getRefundTxnRequest():: " + e);
			refundTxnXML = null;
		}
		logger.setText("EXITING=> getRefundTxnRequest()");
		return refundTxnXML;
	}

	/**
	 * Builds the MobileEVTEmailReceiptRequest XML.
	 */
	public String buildReceiptRequest(TransactionWebService contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getReceiptRequest()");

		StringBuffer receiptXML = new StringBuffer();
		try {
			if (contextObject != null && contextObject.getReceiptRequest() != null) {

				// Unlike the other builders, this request has no XML declaration before the root
				// element.
				receiptXML.append("<MobileEVTEmailReceiptRequest>");

				// The getters map to tags as follows: getCode fills PGTR, getText fills
				// destinationValue, getDate fills mode, getReference fills msgType and getStatus
				// fills transType. Every field is optional and left out when blank, so a request
				// with no values gives just the two root tags.
				if (contextObject.getReceiptRequest().getCode() != null
						&& contextObject.getReceiptRequest().getCode().trim().length() > 0) {
					receiptXML.append("<PGTR>" + contextObject.getReceiptRequest().getCode() + "</PGTR>");
				} else {
					logger.setRaw("PGTR is null");
				}

				if (contextObject.getReceiptRequest().getText() != null
						&& contextObject.getReceiptRequest().getText().trim().length() > 0) {
					// Only the destination value is passed through escapeXml before insertion.
					receiptXML.append("<destinationValue>" + SoapRequestBuilder.escapeXml(contextObject.getReceiptRequest().getText()) + "</destinationValue>");
				} else {
					logger.setRaw("DestinationValue is null");
				}

				if (contextObject.getReceiptRequest().getDate() != null
						&& contextObject.getReceiptRequest().getDate().trim().length() > 0) {
					receiptXML.append("<mode>" + contextObject.getReceiptRequest().getDate() + "</mode>");
				} else {
					logger.setRaw("mode is null");
				}

				if (contextObject.getReceiptRequest().getReference() != null
						&& contextObject.getReceiptRequest().getReference().trim().length() > 0) {
					receiptXML.append("<msgType>" + contextObject.getReceiptRequest().getReference() + "</msgType>");
				} else {
					logger.setRaw("msgType is null");
				}

				if (contextObject.getReceiptRequest().getStatus() != null
						&& contextObject.getReceiptRequest().getStatus().trim().length() > 0) {
					receiptXML.append("<transType>" + contextObject.getReceiptRequest().getStatus() + "</transType>");
				} else {
					logger.setRaw("Transaction type is null");
				}

				receiptXML.append("</MobileEVTEmailReceiptRequest>");
				printRequest(receiptXML.toString());
			}

			else {
				logger.setText("EXITING=> getReceiptRequest()");
				return xml;
			}
		} catch (NumberFormatException e) {
			// NumberFormatException is reported as 5038 and every other exception as 5034; both
			// return null.
			contextObject.setWebServiceStatusCode(5038);
			logger.setRaw("NumberFormatException in getReceiptRequest() :: " + e);
			receiptXML = null;

		} catch (Exception e) {
			contextObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in getReceiptRequest() :: " + e);
			receiptXML = null;
		}
		logger.setText("EXITING=> getReceiptRequest()");
		xml = receiptXML == null ? null : receiptXML.toString();
		return xml;
	}

	/**
	 * Builds the KeyStatusExRequest XML.
	 */
	public String buildKeyStatusRequest(WebServiceContext contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");

		logger.setText("ENTERING=> getKeyStatusExRequest()");

		StringBuffer keyStatusXMlBuffer = new StringBuffer();
		validator = new ResponseLogger();
		try {
			// Both IDs are read from getLineItems and written as MID and TID.
			if (contextObject != null && contextObject.getLineItems() != null) {

				keyStatusXMlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				keyStatusXMlBuffer.append("<KeyStatusExRequest>");

				if (contextObject.getLineItems().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getLineItems().getMerchantId())) {
					keyStatusXMlBuffer.append("<MID>" + contextObject.getLineItems().getMerchantId() + "</MID>");
				} else {
					// A bad merchant ID returns null without setting any mode, and the terminal ID
					// branch below does the same. The caller learns of the failure only from the
					// null result.
					logger.setRaw("MerchantID is null or length is not proper");
					return xml;
				}
				if (contextObject.getLineItems().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getLineItems().getTerminalId())) {
					keyStatusXMlBuffer.append("<TID>" + contextObject.getLineItems().getTerminalId() + "</TID>");
				} else {
					logger.setRaw("TerminalID is null or length is not proper");
					keyStatusXMlBuffer.append("<TID></TID>");
					return xml;
				}

				keyStatusXMlBuffer.append("</KeyStatusExRequest>");
				printRequest(keyStatusXMlBuffer.toString());
			} else {
				logger.appendText("configuration Object is null");
				logger.setText("EXITING=> getKeyStatusRequest()");
				return xml;
			}
		} catch (Exception e) {
			contextObject.setMode(5034);
			logger.setRaw("Exception in getKeyStatusRequest() :: " + e);
			keyStatusXMlBuffer = null;
		}
		logger.setText("EXITING=> getKeyStatusRequest()");
		xml = keyStatusXMlBuffer == null ? null : keyStatusXMlBuffer.toString();
		return xml;
	}

	/**
	 * Builds the MobileChargeEPOSAccountRequest XML. Returns null and sets status 5005 when a
	 * mandatory field is missing.
	 */
	public String buildChargeAccountRequest(TransactionWebService contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getChargeEPOSAccountRequest()");

		StringBuffer chargeEPOSRequestXML = new StringBuffer();
		formatter = new MessageSigner();
		validator = new ResponseLogger();
		try {
			// Amount, TerminalId, MerchantId, SubscripAccId, SequenceNumber, CurrencyCode,
			// PosEntryMode and TransactionType are mandatory; any failure sets 5005 and returns
			// null. The remaining fields are optional and left out when blank.
			if (contextObject != null && contextObject.getMobileChargeEPOSAccountRequest() != null) {

				chargeEPOSRequestXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

				chargeEPOSRequestXML.append("<MobileChargeEPOSAccountRequest>");

				if (contextObject.getMobileChargeEPOSAccountRequest().getAmount() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getAmount().trim().length() > 0) {
					// The amount is copied into AmountTimes100 exactly as given; no scaling
					// happens here.
					chargeEPOSRequestXML.append("<AmountTimes100>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getAmount() + "</AmountTimes100>");
				} else {
					logger.setRaw("Amount is null");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				if (contextObject.getMobileChargeEPOSAccountRequest().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getMobileChargeEPOSAccountRequest().getTerminalId()))
					chargeEPOSRequestXML.append("<TerminalId>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getTerminalId() + "</TerminalId>");
				else {
					logger.setRaw("TID is null or length is not proper");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				if (contextObject.getMobileChargeEPOSAccountRequest().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getMobileChargeEPOSAccountRequest().getMerchantId()))
					chargeEPOSRequestXML.append(
							"<MerchantId>" + contextObject.getMobileChargeEPOSAccountRequest().getMerchantId() + "</MerchantId>");
				else {
					logger.setRaw("MID is null or length is not proper");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				if (contextObject.getMobileChargeEPOSAccountRequest().getSubscripAccId() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getSubscripAccId().trim().length() > 0)
					chargeEPOSRequestXML.append("<SubscripAccId>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getSubscripAccId() + "</SubscripAccId>");
				else {
					logger.setRaw("SubscripAccId is null");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				if (contextObject.getMobileChargeEPOSAccountRequest().getSequenceNumber() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getSequenceNumber().trim().length() > 0)
					chargeEPOSRequestXML.append("<SequenceNumber>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getSequenceNumber() + "</SequenceNumber>");
				else {
					logger.setRaw("SequenceNumber is null");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				if (contextObject.getMobileChargeEPOSAccountRequest().getCurrencyCode() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getCurrencyCode().trim().length() > 0)
					chargeEPOSRequestXML.append("<CurrencyCode>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getCurrencyCode() + "</CurrencyCode>");
				else {
					logger.setRaw("CurrencyCode is null");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}
				if (contextObject.getMobileChargeEPOSAccountRequest().getPosEntryMode() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getPosEntryMode().trim().length() > 0)
					chargeEPOSRequestXML.append("<PosEntryMode>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getPosEntryMode() + "</PosEntryMode>");
				else {
					logger.setRaw("PosEntryMode is null");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				// TransactionType comes from the context, not the charge request. Passing this
				// check also guarantees the non-null type that the Pgtr test further down reads.
				if (contextObject.getTransactionType() != null
						&& contextObject.getTransactionType().trim().length() > 0) {
					chargeEPOSRequestXML
							.append("<TransactionType>" + contextObject.getTransactionType() + "</TransactionType>");

				} else {
					logger.setRaw("TransactionType is null");
					contextObject.setWebServiceStatusCode(5005);
					return xml;
				}

				if (contextObject.getMobileChargeEPOSAccountRequest().getSwVersion() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getSwVersion().trim().length() > 0)
					chargeEPOSRequestXML.append("<SwVersion>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getSwVersion() + "</SwVersion>");
				else {
					logger.setRaw("SwVersion is null");
				}

				if (contextObject.getMobileChargeEPOSAccountRequest().getReasonOnlineCode() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getReasonOnlineCode().trim().length() > 0)
					chargeEPOSRequestXML.append("<ReasonOnlineCode>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getReasonOnlineCode() + "</ReasonOnlineCode>");
				else {
					logger.setRaw("ReasonOnlineCode is null");
				}

				if (contextObject.getMobileChargeEPOSAccountRequest().getMerchantReferenceNumber() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getMerchantReferenceNumber().trim()
								.length() > 0)
					chargeEPOSRequestXML.append("<MerchantReferenceNumber>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getMerchantReferenceNumber()
							+ "</MerchantReferenceNumber>");
				else {

					logger.setRaw("MerchantReferenceNumber is null");
				}

				// CVV is inserted as given. Like the rest of the request, it reaches the log only
				// through maskSensitiveData in printRequest.
				if (contextObject.getMobileChargeEPOSAccountRequest().getCvv() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getCvv().trim().length() > 0)
					chargeEPOSRequestXML
							.append("<CVV>" + contextObject.getMobileChargeEPOSAccountRequest().getCvv() + "</CVV>");
				else {
					logger.setRaw("CVV is null");
				}

				if (contextObject.getMobileChargeEPOSAccountRequest().getReceiptNumber() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getReceiptNumber().trim().length() > 0)
					chargeEPOSRequestXML.append("<ReceiptNumber>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getReceiptNumber() + "</ReceiptNumber>");
				else {
					logger.setRaw("ReceiptNumber is null");
				}

				if (contextObject.getMobileChargeEPOSAccountRequest().getTerminalCountryCode() != null
						&& contextObject.getMobileChargeEPOSAccountRequest().getTerminalCountryCode().trim().length() > 0)
					chargeEPOSRequestXML.append("<TerminalCountryCode>"
							+ contextObject.getMobileChargeEPOSAccountRequest().getTerminalCountryCode() + "</TerminalCountryCode>");
				else {
					logger.setRaw("TerminalCountryCode is null");
				}

				// The Pgtr is only sent for transaction type 20
				if (contextObject.getTransactionType().trim().length() > 0
						&& contextObject.getTransactionType().equalsIgnoreCase(String.valueOf(20))) {

					// The type test is an exact text match, so 20 qualifies but 020 does not. For
					// a qualifying type, a blank Pgtr is only logged and the tag is left out.
					if (contextObject.getMobileChargeEPOSAccountRequest().getPgtr() != null
							&& contextObject.getMobileChargeEPOSAccountRequest().getPgtr().trim().length() > 0)
						chargeEPOSRequestXML.append("<Pgtr>" + contextObject.getMobileChargeEPOSAccountRequest().getPgtr()
								+ "</Pgtr>");
					else {
						logger.setRaw("Pgtr is null");
					}

				}

				chargeEPOSRequestXML.append("</MobileChargeEPOSAccountRequest>");
				printRequest(chargeEPOSRequestXML.toString());
			} else {
				logger.setText("EXITING=> getChargeEPOSAccountRequest()");
				return xml;
			}
		} catch (Exception e) {
			contextObject.setWebServiceStatusCode(5034);
			logger.setRaw("Exception in getChargeEPOSAccountRequest " + e);
			chargeEPOSRequestXML = null;
		}
		logger.setText("EXITING=> getChargeEPOSAccountRequest()");
		xml = chargeEPOSRequestXML == null ? null : chargeEPOSRequestXML.toString();
		return xml;
	}

	/**
	 * Builds the EFTDatasetStatusExRequest XML. Returns null and sets status 5005 when a
	 * mandatory field is missing.
	 */
	public String buildEftDatasetStatusRequest(WebServiceContext contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getEFTDatasetStatusExRequest()");

		// vtSF collects the request. The getters map to tags as follows: getName to
		// softwareVersion, getDescription to deviceType, getCode to deviceInterface, getType to
		// deviceInterfaceVer, getStatus to terminalOS, getMessage to terminalOSVer and
		// getReference to serialNo.
		StringBuffer vtSF = new StringBuffer();
		validator = new ResponseLogger();
		try {
			if (contextObject != null && contextObject.getPaymentRequest() != null) {

				vtSF.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				vtSF.append("<EFTDatasetStatusExRequest>");

				// merchantId, terminalId, softwareVersion, deviceType, deviceInterface and
				// terminalOS are mandatory; each failure sets mode 5005 and returns null.
				// deviceInterfaceVer, terminalOSVer and serialNo are left out when blank.
				if (contextObject.getPaymentRequest().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getPaymentRequest().getMerchantId())) {
					vtSF.append("<merchantId>" + contextObject.getPaymentRequest().getMerchantId() + "</merchantId>");
				} else {
					logger.setRaw("MerchantID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}
				if (contextObject.getPaymentRequest().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getPaymentRequest().getTerminalId())) {
					vtSF.append("<terminalId>" + contextObject.getPaymentRequest().getTerminalId() + "</terminalId>");
				} else {
					logger.setRaw("TerminalID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}

				if (contextObject.getPaymentRequest().getName() != null
						&& contextObject.getPaymentRequest().getName().trim().length() > 0) {
					vtSF.append("<softwareVersion>" + contextObject.getPaymentRequest().getName() + "</softwareVersion>");
				} else {
					logger.setRaw("Software Version is null");
					contextObject.setMode(5005);
					return xml;
				}
				if (contextObject.getPaymentRequest().getDescription() != null
						&& contextObject.getPaymentRequest().getDescription().trim().length() > 0) {
					vtSF.append("<deviceType>" + contextObject.getPaymentRequest().getDescription() + "</deviceType>");
				} else {
					logger.setRaw("DeviceType is null");
					contextObject.setMode(5005);
					return xml;
				}

				if (contextObject.getPaymentRequest().getCode() != null
						&& contextObject.getPaymentRequest().getCode().trim().length() > 0) {
					vtSF.append("<deviceInterface>" + contextObject.getPaymentRequest().getCode() + "</deviceInterface>");
				} else {
					logger.setRaw("Device Interface is null");
					contextObject.setMode(5005);
					return xml;
				}

				if (contextObject.getPaymentRequest().getType() != null
						&& contextObject.getPaymentRequest().getType().trim().length() > 0) {
					vtSF.append("<deviceInterfaceVer>" + contextObject.getPaymentRequest().getType() + "</deviceInterfaceVer>");
				} else {
					logger.setRaw("Device Interface Version is null");
				}

				if (contextObject.getPaymentRequest().getStatus() != null
						&& contextObject.getPaymentRequest().getStatus().trim().length() > 0) {
					vtSF.append("<terminalOS>" + contextObject.getPaymentRequest().getStatus() + "</terminalOS>");
				} else {
					logger.setRaw("Terminal OS is null");
					contextObject.setMode(5005);
					return xml;
				}

				if (contextObject.getPaymentRequest().getMessage() != null
						&& contextObject.getPaymentRequest().getMessage().trim().length() > 0) {
					vtSF.append("<terminalOSVer>" + contextObject.getPaymentRequest().getMessage() + "</terminalOSVer>");
				} else {
					logger.setRaw("Terminal OS Version is null");
				}

				// terminalMode is always the fixed text MOBILE, placed between terminalOSVer and
				// serialNo.
				vtSF.append("<terminalMode>MOBILE</terminalMode>");

				if (contextObject.getPaymentRequest().getReference() != null
						&& contextObject.getPaymentRequest().getReference().trim().length() > 0) {
					vtSF.append("<serialNo>" + contextObject.getPaymentRequest().getReference() + "</serialNo>");
				} else {
					logger.setRaw("Serial No is null");
				}

				vtSF.append("</EFTDatasetStatusExRequest>");
				printRequest(vtSF.toString());
			} else {
				logger.appendText("configuration Object is null");
				logger.setText("EXITING=> getEFTDatasetStatusExRequest()");
				return xml;
			}
		} catch (Exception e) {
			contextObject.setMode(5034);
			logger.setRaw("Exception in getEFTDatasetStatusExRequest() :: " + e);
			vtSF = null;
		}
		logger.setText("EXITING=> getEFTDatasetStatusExRequest()");
		xml = vtSF == null ? null : vtSF.toString();
		return xml;
	}

	/**
	 * Builds the MobileCTLSEMVConfigurationRequest XML.
	 */
	public String buildCtlsEmvConfigurationRequest(WebServiceContext contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");

		logger.setText("ENTERING=> mobileCTLSEMVConfigurationRequest()");

		StringBuffer mobileCTLSEMVConfigurationXML = new StringBuffer();
		validator = new ResponseLogger();
		try {
			// Both IDs are read from getCardDetails. A failure on either sets mode 5005 and
			// returns null.
			if (contextObject != null && contextObject.getCardDetails() != null) {

				mobileCTLSEMVConfigurationXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				mobileCTLSEMVConfigurationXML.append("<MobileCTLSEMVConfigurationRequest>");

				if (contextObject.getCardDetails().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getCardDetails().getMerchantId())) {
					mobileCTLSEMVConfigurationXML
							.append("<MerchantId>" + contextObject.getCardDetails().getMerchantId() + "</MerchantId>");
				} else {
					logger.setRaw("MerchantID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}
				if (contextObject.getCardDetails().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getCardDetails().getTerminalId())) {
					mobileCTLSEMVConfigurationXML
							.append("<TerminalId>" + contextObject.getCardDetails().getTerminalId() + "</TerminalId>");
				} else {
					logger.setRaw("TerminalID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}

				mobileCTLSEMVConfigurationXML.append("</MobileCTLSEMVConfigurationRequest>");
				printRequest(mobileCTLSEMVConfigurationXML.toString());
			} else {
				logger.appendText("configuration Object is null");
				logger.setText("EXITING=> mobileCTLSEMVConfigurationRequest()");
				return xml;
			}
		} catch (Exception e) {
			contextObject.setMode(5034);
			logger.setRaw("Exception in mobileCTLSEMVConfigurationRequest() :: " + e);
			mobileCTLSEMVConfigurationXML = null;
		}
		logger.setText("EXITING=> mobileCTLSEMVConfigurationRequest()");
		xml = mobileCTLSEMVConfigurationXML == null ? null : mobileCTLSEMVConfigurationXML.toString();
		return xml;
	}

	/**
	 * Builds the MobileEMVConfigurationRequest XML.
	 */
	public String buildEmvConfigurationRequest(WebServiceContext contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");

		logger.setText("ENTERING=> mobileEMVConfigurationRequest()");

		StringBuffer emvConfigurationXML = new StringBuffer();
		validator = new ResponseLogger();
		try {
			// Same shape as the contactless configuration request, but reads from getMerchantInfo
			// and uses the MobileEMVConfigurationRequest root.
			if (contextObject != null && contextObject.getMerchantInfo() != null) {

				emvConfigurationXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				emvConfigurationXML.append("<MobileEMVConfigurationRequest>");

				if (contextObject.getMerchantInfo().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getMerchantInfo().getMerchantId())) {
					emvConfigurationXML
							.append("<MerchantId>" + contextObject.getMerchantInfo().getMerchantId() + "</MerchantId>");
				} else {
					logger.setRaw("MerchantID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}
				if (contextObject.getMerchantInfo().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getMerchantInfo().getTerminalId())) {
					emvConfigurationXML
							.append("<TerminalId>" + contextObject.getMerchantInfo().getTerminalId() + "</TerminalId>");
				} else {
					logger.setRaw("TerminalID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}

				emvConfigurationXML.append("</MobileEMVConfigurationRequest>");
				printRequest(emvConfigurationXML.toString());
			} else {
				logger.appendText("configuration Object is null");
				logger.setText("EXITING=> mobileEMVConfigurationRequest()");
				return xml;
			}
		} catch (Exception e) {
			contextObject.setMode(5034);
			logger.setRaw("Exception in mobileEMVConfigurationRequest() :: " + e);
			emvConfigurationXML = null;
		}
		logger.setText("EXITING=> mobileEMVConfigurationRequest()");
		xml = emvConfigurationXML == null ? null : emvConfigurationXML.toString();
		return xml;
	}

	/**
	 * Builds the KeyChangeRequestEx XML with one RemoteKeyFiles entry per key file.
	 */
	public String buildKeyChangeRequest(WebServiceContext contextObject) {
		String xml = null;

		logger = SessionHolder.getInstance();
		logger.loadSession("MobileEVTServiceCreator=> ");
		logger.setText("ENTERING=> getKeyChangeRequest()");

		// appendKeyFileSB is one scratch buffer reused for every file entry. appendKeyFileBuffer
		// receives either that same buffer or null from appendKeyFile.
		StringBuffer appendKeyFileBuffer = new StringBuffer();
		StringBuffer keyChangeXML = new StringBuffer();
		StringBuffer appendKeyFileSB = new StringBuffer();
		validator = new ResponseLogger();
		try {
			if (contextObject != null) {

				// The file count is read once, before anything is appended. A null audit info or
				// item array throws here and the catch sets mode 5034. A count of zero gives an
				// empty FilesList.
				int keyLength = contextObject.getAuditInfo().getItems().length;

				keyChangeXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				keyChangeXML.append("<KeyChangeRequestEx>");

				// TID is checked before MID here, the reverse of the other two-ID requests. Either
				// failure sets mode 5005 and returns null.
				if (contextObject.getAuditInfo().getTerminalId() != null
						&& validator.isEightCharacters(contextObject.getAuditInfo().getTerminalId())) {
					keyChangeXML.append("<TID>" + contextObject.getAuditInfo().getTerminalId() + "</TID>");
				} else {
					logger.setRaw("TerminalID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}
				if (contextObject.getAuditInfo().getMerchantId() != null
						&& validator.isFifteenCharacters(contextObject.getAuditInfo().getMerchantId())) {
					keyChangeXML.append("<MID>" + contextObject.getAuditInfo().getMerchantId() + "</MID>");
				} else {
					logger.setRaw("MerchantID is null or length is not proper");
					contextObject.setMode(5005);
					return xml;
				}

				// EncodingType is always the fixed value hex.
				keyChangeXML.append("<EncodingType>hex</EncodingType>");

					keyChangeXML.append("<FilesList>");
					
					for (int i = 0; i < keyLength; i++) {
						// The item array is fetched again on each pass and stored in the shared
						// keyFiles field before being passed to appendKeyFile.
						this.keyFiles = contextObject.getAuditInfo().getItems();
						// Each entry is built in an emptied buffer so earlier files are not repeated
						appendKeyFileSB.setLength(0);
						appendKeyFileBuffer = appendKeyFile(appendKeyFileSB, i, this.keyFiles, contextObject);
						if (appendKeyFileBuffer != null && appendKeyFileBuffer.length() > 0) {
							// Appending a StringBuffer copies its current characters, so clearing
							// the scratch buffer on the next pass does not change what was already
							// added here.
							keyChangeXML.append(appendKeyFileBuffer);
						} else {
							logger.appendText("fileName or value is null");
							// The first bad entry stops the whole request. appendKeyFile has
							// already set mode 5005, and null is returned without the exit log
							// line.
							return xml;
						}
					}
					
				keyChangeXML.append("</FilesList>");

				// The key change request is not passed to printRequest, so file values are not
				// logged by this method. appendKeyFile logs only the file names.
				keyChangeXML.append("</KeyChangeRequestEx>");
			} else {
				logger.appendText("configuration Object is null");
				logger.setText("EXITING=> getKeyChangeRequest()");
				return xml;
			}
		} catch (Exception e) {
			// Also covers an index past the end of the item array, which appendKeyFile does not
			// guard against.
			contextObject.setMode(5034);
			logger.setRaw("Exception in getKeyChangeRequest() :: " + e);
			keyChangeXML = null;
		}
		logger.setText("EXITING=> getKeyChangeRequest()");
		xml = keyChangeXML == null ? null : keyChangeXML.toString();
		return xml;
	}
}
