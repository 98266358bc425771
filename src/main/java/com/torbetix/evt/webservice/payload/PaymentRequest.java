/*
 * Top-level request payload that groups a request id string with five wrapper lists: name-value
 * parameters, cards, payment details, billing addresses and shipping addresses. Each wrapper is
 * held by reference and is null until its setter runs, so code that walks getPayments().getItems()
 * must check both levels for null.
 */
package com.torbetix.evt.webservice.payload;

public class PaymentRequest {
	
	private NameValueList parameters;
	private String requestId;
	private CardInfoList cards;
	private PaymentDetailsList payments;
	private BillingAddressList billingAddresses;
	private ShippingAddressList shippingAddresses;
	
	
	
	public PaymentDetailsList getPayments() {
		return payments;
	}
	public void setPayments(PaymentDetailsList payments) {
		this.payments = payments;
	}
	public void setCards(CardInfoList cards) {
		this.cards = cards;
	}
	public void setBillingAddresses(BillingAddressList billingAddresses) {
		this.billingAddresses = billingAddresses;
	}
	public void setParameters(NameValueList parameters) {
		this.parameters = parameters;
	}
	public void setShippingAddresses(ShippingAddressList shippingAddresses) {
		this.shippingAddresses = shippingAddresses;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public ShippingAddressList getShippingAddresses() {
		return shippingAddresses;
	}


	

}
