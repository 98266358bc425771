/*
 * Mutable record of one transaction: identifying codes, result strings such as the auth and
 * response codes, six int counters, a note and a nested Options. Each setter assigns its own field
 * without checks, so the counters are independent and setting one never changes another. Strings
 * start null and ints start at 0.
 */
package com.torbetix.evt.webservice.payload;

public class TransactionDetails {


	private String transactionId;
	private String merchantCode;
	private String orderCode;
	private String description;
	private String authCode;
	private String responseCode;
	private String message;
	private int index;
	/**
	 * Starts at 0 and holds whatever setCount stores; getCount returns 0 both when the count was
	 * never set and when it was set to 0.
	 */
	private int count;
	private int total;
	private int retries;
	private int limit;
	private int offset;
	private String note;
	/**
	 * The same Options object the caller passed to setDetails, shared rather than copied, so later
	 * flag changes on it show here.
	 */
	private Options details;

	public String getTransactionId() {
		return transactionId;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setDetails(Options details) {
		this.details = details;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public int getCount() {
		return count;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
