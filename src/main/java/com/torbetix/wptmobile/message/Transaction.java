/*
 * Data holder whose level is fixed by the constructor. Some fields have both a getter and a
 * setter. Others have only a getter, such as lastError, approved, cardScheme, totalAmount and the
 * card-data strings, and no code in this class writes them. Those keep their initial values for
 * the life of the object: -1, false, 0 or null.
 */
package com.torbetix.wptmobile.message;

import java.util.Date;

/**
 * The result of a request, written by TransactionMessage into the reply sent back to the
 * integrating app. The level picks which fields the reply carries; int fields set to -1 are left
 * out of it.
 */
public class Transaction {

	/**
	 * The level constants; MessageParser uses TYPE_NONE. Nothing in this class checks that a level
	 * is one of them, so any int is accepted.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_UNKNOWN = 1;
	public static final int TYPE_CREDIT = 2;
	public static final int TYPE_DEBIT = 3;
	public static final int TYPE_REFUND = 4;
	public static final int TYPE_PLAIN = 5;

	/**
	 * Set only in the constructor, and no setter exists.
	 */
	private int level;
	/**
	 * status, entryMode, pinTries, accountType, lastError and responseCode start at -1. flags,
	 * errorCode, version and sequenceNumber start at 0. Only in the first group can "unset" be
	 * told apart from zero.
	 */
	private int status = -1;
	private String description;
	private String cardholderName;
	private String zone;
	private String authorisationCode;
	private String language;
	private int entryMode = -1;
	private String aid;
	/**
	 * The three millisecond fields are set on their own; elapsedMillis is never worked out from
	 * startMillis or sentMillis here.
	 */
	private long sentMillis;
	private long elapsedMillis;
	private String terminalLocation;
	private int pinTries = -1;
	private int accountType = -1;
	private String pinKey;
	private int flags;
	private int lastError = -1;
	/**
	 * With no setter, isApproved returns false for every instance.
	 */
	private boolean approved;
	private String cardScheme;
	/**
	 * The Date fields hold references: setUpdated and setTransactionDate keep the caller's object,
	 * and the getters return that same object.
	 */
	private Date created;
	private String refNumber;
	private String sessionKey;
	private String channel;
	private String agent;
	private int version;
	private String terminalNumber;
	private String merchantName;
	private String merchantAddress;
	private Date expiry;
	private Date updated;
	/**
	 * errorCode starts at 0 and is a separate field from lastError, which stays at -1.
	 */
	private int errorCode;
	/**
	 * Amounts are kept as strings with no arithmetic. totalAmount has no setter, so it stays null
	 * and is not built from the tip and cashback.
	 */
	private String tipAmount;
	private String cashbackAmount;
	private String totalAmount;
	private String currencyCode;
	private Date transactionDate;
	/**
	 * No setter, so getSequenceNumber always returns 0.
	 */
	private int sequenceNumber;
	private long startMillis;
	private String applicationLabel;
	private int responseCode = -1;
	private String invoiceNumber;
	private String receiptText;
	private String transactionCurrency;
	private String pinBlock;
	private String cryptogram;
	/**
	 * These card-data strings have getters only, so they are always null.
	 */
	private String atc;
	private String cardSequence;
	private String notes;
	private String signatureData;
	private String pin;
	private String tvr;
	private String cvm;
	private String iad;
	private String issuerScript;

	/**
	 * Only the level is set here; every other field takes its declared initial value.
	 */
	public Transaction(int level) {
		this.level = level;
	}

	public int getLevel() { return level; }
	public int getStatus() { return status; }
	/**
	 * Any int is accepted, and passing -1 makes the status read as unset again.
	 */
	public void setStatus(int status) { this.status = status; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getCardholderName() { return cardholderName; }
	public void setCardholderName(String cardholderName) { this.cardholderName = cardholderName; }
	public String getZone() { return zone; }
	public void setZone(String zone) { this.zone = zone; }
	public String getAuthorisationCode() { return authorisationCode; }
	public void setAuthorisationCode(String authorisationCode) { this.authorisationCode = authorisationCode; }
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	public int getEntryMode() { return entryMode; }
	public void setEntryMode(int entryMode) { this.entryMode = entryMode; }
	public String getAid() { return aid; }
	public void setAid(String aid) { this.aid = aid; }
	public long getSentMillis() { return sentMillis; }
	public void setSentMillis(long sentMillis) { this.sentMillis = sentMillis; }
	public long getElapsedMillis() { return elapsedMillis; }
	public void setElapsedMillis(long elapsedMillis) { this.elapsedMillis = elapsedMillis; }
	public String getTerminalLocation() { return terminalLocation; }
	public void setTerminalLocation(String terminalLocation) { this.terminalLocation = terminalLocation; }
	/**
	 * Returns -1 until setPinTries is called.
	 */
	public int getPinTries() { return pinTries; }
	public void setPinTries(int pinTries) { this.pinTries = pinTries; }
	public int getAccountType() { return accountType; }
	public String getPinKey() { return pinKey; }
	public void setPinKey(String pinKey) { this.pinKey = pinKey; }
	public int getFlags() { return flags; }
	/**
	 * Replaces the whole int at once; there are no per-bit setters.
	 */
	public void setFlags(int flags) { this.flags = flags; }
	public int getLastError() { return lastError; }
	public boolean isApproved() { return approved; }
	public String getCardScheme() { return cardScheme; }
	public Date getCreated() { return created; }
	public String getRefNumber() { return refNumber; }
	public void setRefNumber(String refNumber) { this.refNumber = refNumber; }
	public String getSessionKey() { return sessionKey; }
	public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }
	public String getChannel() { return channel; }
	public void setChannel(String channel) { this.channel = channel; }
	public String getAgent() { return agent; }
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	public String getTerminalNumber() { return terminalNumber; }
	public void setTerminalNumber(String terminalNumber) { this.terminalNumber = terminalNumber; }
	public String getMerchantName() { return merchantName; }
	public String getMerchantAddress() { return merchantAddress; }
	public Date getExpiry() { return expiry; }
	public Date getUpdated() { return updated; }
	public void setUpdated(Date updated) { this.updated = updated; }
	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
	public String getTipAmount() { return tipAmount; }
	public void setTipAmount(String tipAmount) { this.tipAmount = tipAmount; }
	public String getCashbackAmount() { return cashbackAmount; }
	public void setCashbackAmount(String cashbackAmount) { this.cashbackAmount = cashbackAmount; }
	public String getTotalAmount() { return totalAmount; }
	public String getCurrencyCode() { return currencyCode; }
	public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
	public Date getTransactionDate() { return transactionDate; }
	public void setTransactionDate(Date transactionDate) { this.transactionDate = transactionDate; }
	public int getSequenceNumber() { return sequenceNumber; }
	public long getStartMillis() { return startMillis; }
	public void setStartMillis(long startMillis) { this.startMillis = startMillis; }
	public String getApplicationLabel() { return applicationLabel; }
	public int getResponseCode() { return responseCode; }
	public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
	public String getInvoiceNumber() { return invoiceNumber; }
	public String getReceiptText() { return receiptText; }
	public String getTransactionCurrency() { return transactionCurrency; }
	public String getPinBlock() { return pinBlock; }
	public String getCryptogram() { return cryptogram; }
	public String getAtc() { return atc; }
	public String getCardSequence() { return cardSequence; }
	public String getNotes() { return notes; }
	public String getSignatureData() { return signatureData; }
	public void setSignatureData(String signatureData) { this.signatureData = signatureData; }
	public String getPin() { return pin; }
	public void setPin(String pin) { this.pin = pin; }
	public String getTvr() { return tvr; }
	public void setTvr(String tvr) { this.tvr = tvr; }
	public String getCvm() { return cvm; }
	public void setCvm(String cvm) { this.cvm = cvm; }
	public String getIad() { return iad; }
	public void setIad(String iad) { this.iad = iad; }
	public String getIssuerScript() { return issuerScript; }
	public void setIssuerScript(String issuerScript) { this.issuerScript = issuerScript; }

}
