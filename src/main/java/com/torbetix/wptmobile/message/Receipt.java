/*
 * Plain data holder for a request's fields. It has a setter for every field, with no checks, but a
 * getter for only some of them. A value written to a setter-only field, such as duration, pan or
 * issuer, cannot be read back through this class. The count starts at -1, and every other number
 * starts at zero.
 */
package com.torbetix.wptmobile.message;

import java.util.Date;

/**
 * The fields of a request from an integrating app, filled line by line by
 * TransactionMessage.parseMessage. The count (field 2, the transaction type) is -1 until set.
 */
public class Receipt {

	private String cardType;
	/**
	 * -1 marks a count that was never set; every other int and long starts at 0, so only for count
	 * can an explicit zero be told apart from an absent value.
	 */
	private int count = -1;
	private long timestamp;
	private long duration;
	private int sequence;
	private String token;
	private String transactionType;
	/**
	 * The Date setters keep the caller's object itself, so a later change to that Date also
	 * changes startDate or endDate here.
	 */
	private Date startDate;
	private String region;
	private String vendor;
	private String store;
	private Date endDate;
	private String product;
	private boolean online;
	private String locale;
	/**
	 * The amount is kept as text and never parsed, so its format is exactly what the setter was
	 * given.
	 */
	private String amount;
	private boolean approved;
	private String zone;
	private String tag;
	private int limit;
	private String cardLabel;
	private String pan;
	private String holder;
	private String expiry;
	private String network;
	private String memo;
	private String merchantId;
	private String terminalId;
	private String reference;
	private String responseText;
	private String authCode;
	private String currency;
	private String lane;
	private String batch;
	/**
	 * Read back only through getSignature, since there is no getEndOfMessage.
	 */
	private String endOfMessage;
	private String issuer;

	/**
	 * Setters store whatever they are given, including null strings and any int value.
	 */
	public String getCardType() { return cardType; }
	public void setCardType(String cardType) { this.cardType = cardType; }
	/**
	 * Returns -1 until setCount is called.
	 */
	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public void setDuration(long duration) { this.duration = duration; }
	public void setSequence(int sequence) { this.sequence = sequence; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getTransactionType() { return transactionType; }
	public void setTransactionType(String transactionType) { this.transactionType = transactionType; }
	public void setStartDate(Date startDate) { this.startDate = startDate; }
	public void setRegion(String region) { this.region = region; }
	public void setVendor(String vendor) { this.vendor = vendor; }
	public void setStore(String store) { this.store = store; }
	public void setEndDate(Date endDate) { this.endDate = endDate; }
	public void setProduct(String product) { this.product = product; }
	/**
	 * Both booleans start as false, and neither has a getter in this class.
	 */
	public void setOnline(boolean online) { this.online = online; }
	public String getLocale() { return locale; }
	public void setLocale(String locale) { this.locale = locale; }
	public String getAmount() { return amount; }
	public void setAmount(String amount) { this.amount = amount; }
	public void setApproved(boolean approved) { this.approved = approved; }
	public void setZone(String zone) { this.zone = zone; }
	public void setTag(String tag) { this.tag = tag; }
	public void setLimit(int limit) { this.limit = limit; }
	public String getCardLabel() { return cardLabel; }
	public void setCardLabel(String cardLabel) { this.cardLabel = cardLabel; }
	public void setPan(String pan) { this.pan = pan; }
	public void setHolder(String holder) { this.holder = holder; }
	public void setExpiry(String expiry) { this.expiry = expiry; }
	public void setNetwork(String network) { this.network = network; }
	public void setMemo(String memo) { this.memo = memo; }
	public String getMerchantId() { return merchantId; }
	public void setMerchantId(String merchantId) { this.merchantId = merchantId; }
	public String getTerminalId() { return terminalId; }
	public void setTerminalId(String terminalId) { this.terminalId = terminalId; }
	public String getReference() { return reference; }
	public void setReference(String reference) { this.reference = reference; }
	public String getResponseText() { return responseText; }
	public void setResponseText(String responseText) { this.responseText = responseText; }
	public String getAuthCode() { return authCode; }
	public void setAuthCode(String authCode) { this.authCode = authCode; }
	public String getCurrency() { return currency; }
	public void setCurrency(String currency) { this.currency = currency; }
	public void setLane(String lane) { this.lane = lane; }
	public void setBatch(String batch) { this.batch = batch; }
	public void setEndOfMessage(String endOfMessage) { this.endOfMessage = endOfMessage; }
	public void setIssuer(String issuer) { this.issuer = issuer; }
	/** The end sentinel (field 99), "0" on a complete request. */
	public String getSignature() { return endOfMessage; }

}
