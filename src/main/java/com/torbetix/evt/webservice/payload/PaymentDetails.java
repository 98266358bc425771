/*
 * One payment entry made entirely of strings: merchant and order codes, card number, expiry,
 * holder and security code, currency, amount and reference. Each setter stores its argument
 * unchanged, and anything never set stays null.
 */
package com.torbetix.evt.webservice.payload;

public class PaymentDetails {

	private String merchantCode;
	private String orderCode;
	private String cardNumber;
	private String expiryDate;
	private String cardHolder;
	private String currency;
	/**
	 * Kept as text, so a value such as 10.50 is neither parsed nor rounded here; any check of its
	 * format has to happen where it is set or read.
	 */
	private String amount;
	private String reference;
	private String securityCode;
	

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getCurrency() {
		return currency;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

}
