/*
 * Keeps one shared object that carries nine request-package objects, nine response-package objects
 * and an int mode from one caller to another. Callers reach it through getInstance, store values
 * with the setters and read them back with the getters. Each setter and getter touches only its
 * own field, so values can be stored and read in any order. The object sits in a static field, so
 * every caller of getInstance sees the same values until clearInstance drops it; the next
 * getInstance then builds a fresh object with every field null and mode at -1.
 */
package com.torbetix.evt.webservice;

import com.torbetix.evt.webservice.response.BatchResponse;
import com.torbetix.evt.webservice.response.CancelResult;
import com.torbetix.evt.webservice.response.ChargeResult;
import com.torbetix.evt.webservice.response.DeviceResult;
import com.torbetix.evt.webservice.response.ItemsResponse;
import com.torbetix.evt.webservice.response.ReceiptResponse;
import com.torbetix.evt.webservice.response.StatusResult;
import com.torbetix.evt.webservice.response.TokenResponse;
import com.torbetix.evt.webservice.response.TransactionFlags;
import com.torbetix.evt.webservice.request.ConfirmRequest;
import com.torbetix.evt.webservice.request.ExtendedDetails;
import com.torbetix.evt.webservice.request.NameValueListRequest;
import com.torbetix.evt.webservice.request.PlainRequest;
import com.torbetix.evt.webservice.request.QueryRequest;
import com.torbetix.evt.webservice.request.ReportRequest;
import com.torbetix.evt.webservice.request.StatusRequest;
import com.torbetix.evt.webservice.request.StringHolder;
import com.torbetix.evt.webservice.request.SubmitRequest;

public class WebServiceContext {

	/**
	 * Package-private, so classes in this package can read or replace the shared object directly
	 * without going through getInstance; null means no context exists yet.
	 */
	static WebServiceContext instance = null;
	
	/**
	 * All eighteen object fields start null and stay null until their setter runs, so each getter
	 * may return null.
	 */
	private ExtendedDetails paymentRequest;
	private ReportRequest merchantInfo;
	private StringHolder customerDetails;
	private SubmitRequest shippingDetails;
	private ConfirmRequest taxDetails;
	private PlainRequest billingInfo;
	private NameValueListRequest auditInfo;
	private QueryRequest lineItems;
	private StatusRequest cardDetails;
	private TransactionFlags responseHeader;
	private ChargeResult errorInfo;
	private BatchResponse statusInfo;
	private CancelResult resultInfo;
	private DeviceResult paymentResult;
	private StatusResult refundResult;
	private ReceiptResponse settlement;
	private TokenResponse cancellation;
	private ItemsResponse transactionInfo;
	/**
	 * Starts at -1 rather than the int default of 0, and each new instance made by getInstance
	 * starts at -1 again; setMode stores any int without a check.
	 */
	private int mode = -1;

	public static WebServiceContext getInstance() {
		// An instanceof test is false for null, so this branch builds a new object on the first
		// call and again on the first call after clearInstance.
		if (!( instance instanceof WebServiceContext)) {
			instance = new WebServiceContext();
		}

		return instance;
	}

	
	 public StatusRequest getCardDetails() {
		return cardDetails;
	}

	
	/**
	 * Changes the mode seen by every caller of the shared instance, not only by the caller that
	 * set it.
	 */
	public void setMode(final int mode) {
		this.mode = mode;
	}

	public void setRefundResult(StatusResult refundResult) {
		this.refundResult = refundResult;
	}

	public void setTransactionInfo(ItemsResponse transactionInfo) {
		this.transactionInfo = transactionInfo;
	}

	public void setErrorInfo(ChargeResult errorInfo) {
		this.errorInfo = errorInfo;
	}

	public void setStatusInfo(BatchResponse statusInfo) {
		this.statusInfo = statusInfo;
	}

	public void setResponseHeader(TransactionFlags responseHeader) {
		this.responseHeader = responseHeader;
	}

	public void setCancellation(TokenResponse cancellation) {
		this.cancellation = cancellation;
	}

	public void setPaymentResult(DeviceResult paymentResult) {
		this.paymentResult = paymentResult;
	}

	public void setSettlement(ReceiptResponse settlement) {
		this.settlement = settlement;
	}

	public void setResultInfo(CancelResult resultInfo) {
		this.resultInfo = resultInfo;
	}

	public void setBillingInfo(PlainRequest billingInfo) {
		this.billingInfo = billingInfo;
	}

	public void setCardDetails(StatusRequest cardDetails) {
		this.cardDetails = cardDetails;
	}

	public void setMerchantInfo(ReportRequest merchantInfo) {
		this.merchantInfo = merchantInfo;
	}

	public void setCustomerDetails(StringHolder customerDetails) {
		this.customerDetails = customerDetails;
	}

	public void setPaymentRequest(ExtendedDetails paymentRequest) {
		this.paymentRequest = paymentRequest;
	}


	public void setShippingDetails(SubmitRequest shippingDetails) {
		this.shippingDetails = shippingDetails;
	}

	public void setAuditInfo(NameValueListRequest auditInfo) {
		this.auditInfo = auditInfo;
	}

	public void setLineItems(QueryRequest lineItems) {
		this.lineItems = lineItems;
	}

	public void setTaxDetails(ConfirmRequest taxDetails) {
		this.taxDetails = taxDetails;
	}

	public DeviceResult getPaymentResult() {
		return paymentResult;
	}

	public StatusResult getRefundResult() {
		return refundResult;
	}

	public ChargeResult getErrorInfo() {
		return errorInfo;
	}

	public BatchResponse getStatusInfo() {
		return statusInfo;
	}


	public TransactionFlags getResponseHeader() {
		return responseHeader;
	}

	public ReceiptResponse getSettlement() {
		return settlement;
	}


	public TokenResponse getCancellation() {
		return cancellation;
	}

	public CancelResult getResultInfo() {
		return resultInfo;
	}


	public ExtendedDetails getPaymentRequest() {
		return paymentRequest;
	}


	public ReportRequest getMerchantInfo() {
		return merchantInfo;
	}


	public StringHolder getCustomerDetails() {
		return customerDetails;
	}


	public SubmitRequest getShippingDetails() {
		return shippingDetails;
	}


	public ConfirmRequest getTaxDetails() {
		return taxDetails;
	}


	public PlainRequest getBillingInfo() {
		return billingInfo;
	}

	public NameValueListRequest getAuditInfo() {
		return auditInfo;
	}

	public QueryRequest getLineItems() {
		return lineItems;
	}

	public ItemsResponse getTransactionInfo() {
		return transactionInfo;
	}
	
	public int getMode() {
		return mode;
	}

	/**
	 * Clears only the static reference; objects already handed out keep their fields, so code
	 * still holding an old reference will not see values stored on the next instance.
	 */
	public void clearInstance() {
		instance = null;
	}



}
