/*
 * Adds five string fields, read through getters, to BaseRequest's two ids. This class declares no
 * setters, so nothing shown gives these fields a value other than null.
 */
package com.torbetix.evt.webservice.request;

/**
 * The refund request of a transaction, with the merchant and terminal ids of BaseRequest. A
 * non-blank reference makes the capture step send a refund.
 */
public class RefundTxnRequest extends BaseRequest {
	private String reference;
	private String pgtr;
	/**
	 * The amount is held as text; nothing here parses it as a number or checks its format.
	 */
	private String amount;
	private String receiptType;
	private String receiptDestination;

	/**
	 * @return the reference
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * @return the pgtr
	 */
	public String getPgtr() {
		return pgtr;
	}

	/**
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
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
