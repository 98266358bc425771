package com.torbetix.evt.webservice.request;

/**
 * The refund request of a transaction, with the merchant and terminal ids of BaseRequest. A
 * non-blank reference makes the capture step send a refund.
 */
public class RefundTxnRequest extends BaseRequest {
	private String reference;
	private String pgtr;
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
	 * @param reference
	 *            the reference to set
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}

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
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
	}

	/**
	 * @param amount
	 *            the amount to set
	 */
	public void setAmount(String amount) {
		this.amount = amount;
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
