package com.torbetix.evt.webservice.request;

/**
 * Extends BaseRequest, not CardTransactionData, so none of the card data is inherited. The amount,
 * reasonOnlineCode and receiptNumber fields here are separate from the same-named fields on the
 * card classes.
 */
public class MobileChargeEPOSAccountRequest extends BaseRequest {
	private String subscripAccId;
	/**
	 * Amount, currencyCode and terminalCountryCode are kept as text with no parsing or range
	 * check. A blank or non-numeric value passes through unchanged.
	 */
	private String amount;
	private String cvv;
	private String pgtr;
	private String sequenceNumber;
	private String merchantReferenceNumber;
	private String currencyCode;
	private String receiptNumber;
	private String posEntryMode;
	private String reasonOnlineCode;
	private String terminalCountryCode;
	private String swVersion;

	/**
	 * @return the subscription account ID
	 */
	public String getSubscripAccId() {
		return subscripAccId;
	}

	/**
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
	}
	
	
	/**
	 * @return the currencyCode
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * @return the cvv
	 */
	public String getCvv() {
		return cvv;
	}

	/**
	 * @return the merchantReferenceNumber
	 */
	public String getMerchantReferenceNumber() {
		return merchantReferenceNumber;
	}

	/**
	 * @return the pgtr
	 */
	public String getPgtr() {
		return pgtr;
	}

	/**
	 * @return the posEntryMode
	 */
	public String getPosEntryMode() {
		return posEntryMode;
	}

	/**
	 * @return the reasonOnlineCode
	 */
	public String getReasonOnlineCode() {
		return reasonOnlineCode;
	}

	/**
	 * @return the receiptNumber
	 */
	public String getReceiptNumber() {
		return receiptNumber;
	}

	/**
	 * @return the sequenceNumber
	 */
	public String getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * @return the swVersion
	 */
	public String getSwVersion() {
		// This property is swVersion, while CaptureRequest uses SWVer. The two classes share no
		// field, so setting one never sets the other.
		return swVersion;
	}

	/**
	 * @return the terminalCountryCode
	 */
	public String getTerminalCountryCode() {
		return terminalCountryCode;
	}

	/**
	 * @param subscripAccId
	 *            the subscripAccId to set
	 */
	public void setSubscripAccId(String subscripAccId) {
		this.subscripAccId = subscripAccId;
	}

	/**
	 * @param amount
	 *            the amount to set
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * @param currencyCode the currencyCode to set
	 */
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	/**
	 * @param cvv
	 *            the cvv to set
	 */
	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	/**
	 * @param merchantReferenceNumber
	 *            the merchantReferenceNumber to set
	 */
	public void setMerchantReferenceNumber(String merchantReferenceNumber) {
		this.merchantReferenceNumber = merchantReferenceNumber;
	}

	/**
	 * @param pgtr
	 *            the pgtr to set
	 */
	public void setPgtr(String pgtr) {
		this.pgtr = pgtr;
	}

	/**
	 * @param posEntryMode
	 *            the posEntryMode to set
	 */
	public void setPosEntryMode(String posEntryMode) {
		this.posEntryMode = posEntryMode;
	}

	/**
	 * @param reasonOnlineCode
	 *            the reasonOnlineCode to set
	 */
	public void setReasonOnlineCode(String reasonOnlineCode) {
		this.reasonOnlineCode = reasonOnlineCode;
	}

	/**
	 * @param receiptNumber the receiptNumber to set
	 */
	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	/**
	 * @param sequenceNumber
	 *            the sequenceNumber to set
	 */
	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * @param swVersion
	 *            the swVersion to set
	 */
	public void setSwVersion(String swVersion) {
		this.swVersion = swVersion;
	}

	/**
	 * @param terminalCountryCode
	 *            the terminalCountryCode to set
	 */
	public void setTerminalCountryCode(String terminalCountryCode) {
		this.terminalCountryCode = terminalCountryCode;
	}

}
