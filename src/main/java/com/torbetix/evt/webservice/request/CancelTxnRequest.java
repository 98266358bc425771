/*
 * Adds six string fields, read through getters, to BaseRequest's two ids. This class declares no
 * setters, so nothing shown gives these six fields a value other than null.
 */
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
		// Returns the stored value as it is, or null when unset.
		return pgtr;
	}

	/**
	 * @return the expiryDate
	 */
	public String getExpiryDate() {
		return expiryDate;
	}

	/**
	 * @return the transactionReference
	 */
	public String getTransactionReference() {
		return transactionReference;
	}

	/**
	 * @return the cardNumber
	 */
	public String getCardNumber() {
		return cardNumber;
	}

	/**
	 * @return the receiptType
	 */
	public String getReceiptType() {
		return receiptType;
	}

	/**
	 * @return the receiptDestination
	 */
	public String getReceiptDestination() {
		return receiptDestination;
	}
}
