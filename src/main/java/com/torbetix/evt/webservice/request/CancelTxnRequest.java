package com.torbetix.evt.webservice.request;

/**
 * The cancel request of a transaction, with the merchant and terminal ids of BaseRequest.
 */
public class CancelTxnRequest extends BaseRequest {
	private String pgtr;
	private String expiryDate;
	private String transactionReference;
	private String cardNumber;
	private String receiptType;
	private String receiptDestination;

	/**
	 * @return the pgtr
	 */
	public String getPgtr() {
		return pgtr;
	}

	/**
	 * @param pgtr
	 *            the pgtr to set
	 */
	public void setPgtr(String pgtr) {
		this.pgtr = pgtr;
	}

	/**
	 * @return the expiryDate
	 */
	public String getExpiryDate() {
		return expiryDate;
	}

	/**
	 * @param expiryDate
	 *            the expiryDate to set
	 */
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	/**
	 * @return the transactionReference
	 */
	public String getTransactionReference() {
		return transactionReference;
	}

	/**
	 * @param transactionReference
	 *            the transactionReference to set
	 */
	public void setTransactionReference(String transactionReference) {
		this.transactionReference = transactionReference;
	}

	/**
	 * @return the cardNumber
	 */
	public String getCardNumber() {
		return cardNumber;
	}

	/**
	 * @param cardNumber
	 *            the cardNumber to set
	 */
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * @return the receiptType
	 */
	public String getReceiptType() {
		return receiptType;
	}

	/**
	 * @param receiptType
	 *            the receiptType to set
	 */
	public void setReceiptType(String receiptType) {
		this.receiptType = receiptType;
	}

	/**
	 * @return the receiptDestination
	 */
	public String getReceiptDestination() {
		return receiptDestination;
	}

	/**
	 * @param receiptDestination
	 *            the receiptDestination to set
	 */
	public void setReceiptDestination(String receiptDestination) {
		this.receiptDestination = receiptDestination;
	}
}
