package com.torbetix.evt.webservice.request;

/**
 * Extends CardTransactionData, so a capture carries every card and chip field of the parent as
 * well as the result and receipt fields below. All fields are Strings that start null, and nothing
 * here checks their format: gratuity, startDate and the GPS values hold whatever text the caller
 * sets.
 */
public class CaptureRequest extends CardTransactionData {
	private String transactionReference;
	private String paymentReference;
	private String transactionResult;
	private String authResultCode;
	private String authId;
	private String authCode;
	private String receiptNumber;
	private String applicationPrefferedName;
	private String gratuity;
	private String cardHolderSignature;
	private String receiptType;
	private String receiptDestination;
	/**
	 * GPSLatitude, GPSLongitude and SWVer begin with capitals, so their setters assign them by
	 * bare name. Each parameter differs from its field only in the case of the first letter, so it
	 * does not shadow the field.
	 */
	private String GPSLatitude;
	private String GPSLongitude;
	private String startDate;
	private String SWVer;

	/**
	 * @return the applicationPrefferedName
	 */
	public String getApplicationPrefferedName() {
		return applicationPrefferedName;
	}

	/**
	 * @return the authCode
	 */
	public String getAuthCode() {
		return authCode;
	}

	/**
	 * @return the authId
	 */
	public String getAuthId() {
		return authId;
	}

	/**
	 * @return the authResultCode
	 */
	public String getAuthResultCode() {
		return authResultCode;
	}

	/**
	 * @return the cardHolderSignature
	 */
	public String getCardHolderSignature() {
		return cardHolderSignature;
	}

	/**
	 * @return the gPSLatitude
	 */
	public String getGPSLatitude() {
		return GPSLatitude;
	}

	/**
	 * @return the gPSLongitude
	 */
	public String getGPSLongitude() {
		return GPSLongitude;
	}

	/**
	 * @return the gratuity
	 */
	public String getGratuity() {
		return gratuity;
	}

	/**
	 * @return the paymentReference
	 */
	public String getPaymentReference() {
		return paymentReference;
	}

	/**
	 * @return the receiptDestination
	 */
	public String getReceiptDestination() {
		return receiptDestination;
	}

	/**
	 * @return the receiptNumber
	 */
	public String getReceiptNumber() {
		return receiptNumber;
	}

	/**
	 * @return the receiptType
	 */
	public String getReceiptType() {
		return receiptType;
	}

	/**
	 * @return the sWVer
	 */
	public String getSWVer() {
		return SWVer;
	}

	/**
	 * @return the startDate
	 */
	public String getStartDate() {
		return startDate;
	}

	/**
	 * @return the transactionReference
	 */
	public String getTransactionReference() {
		return transactionReference;
	}

	/**
	 * @return the transactionResult
	 */
	public String getTransactionResult() {
		return transactionResult;
	}

	/**
	 * @param applicationPrefferedName
	 *            the applicationPrefferedName to set
	 */
	public void setApplicationPrefferedName(String applicationPrefferedName) {
		this.applicationPrefferedName = applicationPrefferedName;
	}

	/**
	 * @param authCode
	 *            the authCode to set
	 */
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	/**
	 * @param authId
	 *            the authId to set
	 */
	public void setAuthId(String authId) {
		this.authId = authId;
	}

	/**
	 * @param authResultCode
	 *            the authResultCode to set
	 */
	public void setAuthResultCode(String authResultCode) {
		this.authResultCode = authResultCode;
	}

	/**
	 * @param cardHolderSignature
	 *            the cardHolderSignature to set
	 */
	public void setCardHolderSignature(String cardHolderSignature) {
		this.cardHolderSignature = cardHolderSignature;
	}

	/**
	 * @param gPSLatitude
	 *            the gPSLatitude to set
	 */
	public void setGPSLatitude(String gPSLatitude) {
		// This assigns the field without this because the parameter name gPSLatitude does not
		// match it exactly. Giving the parameter the field's exact name would turn this line into
		// a self-assignment.
		GPSLatitude = gPSLatitude;
	}

	/**
	 * @param gPSLongitude
	 *            the gPSLongitude to set
	 */
	public void setGPSLongitude(String gPSLongitude) {
		GPSLongitude = gPSLongitude;
	}

	/**
	 * @param gratuity
	 *            the gratuity to set
	 */
	public void setGratuity(String gratuity) {
		this.gratuity = gratuity;
	}

	/**
	 * @param paymentReference
	 *            the paymentReference to set
	 */
	public void setPaymentReference(String paymentReference) {
		this.paymentReference = paymentReference;
	}

	/**
	 * @param receiptDestination
	 *            the receiptDestination to set
	 */
	public void setReceiptDestination(String receiptDestination) {
		this.receiptDestination = receiptDestination;
	}

	/**
	 * @param receiptNumber
	 *            the receiptNumber to set
	 */
	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	/**
	 * @param receiptType
	 *            the receiptType to set
	 */
	public void setReceiptType(String receiptType) {
		this.receiptType = receiptType;
	}

	/**
	 * @param sWVer
	 *            the sWVer to set
	 */
	public void setSWVer(String sWVer) {
		SWVer = sWVer;
	}

	/**
	 * @param startDate
	 *            the startDate to set
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	/**
	 * @param transactionReference
	 *            the transactionReference to set
	 */
	public void setTransactionReference(String transactionReference) {
		this.transactionReference = transactionReference;
	}

	/**
	 * @param transactionResult
	 *            the transactionResult to set
	 */
	public void setTransactionResult(String transactionResult) {
		this.transactionResult = transactionResult;
	}
}
