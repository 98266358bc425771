package com.torbetix.evt.webservice;

import com.torbetix.evt.webservice.response.CancelTxnResponse;
import com.torbetix.evt.webservice.response.CaptureResponse;
import com.torbetix.evt.webservice.response.EmptyResult;
import com.torbetix.evt.webservice.response.RefundResponse;
import com.torbetix.evt.webservice.response.StatusMessage;
import com.torbetix.evt.webservice.response.TransactionDetails;
import com.torbetix.evt.webservice.response.TransactionRecord;
import com.torbetix.evt.webservice.request.CancelTxnRequest;
import com.torbetix.evt.webservice.request.CaptureRequest;
import com.torbetix.evt.webservice.request.DetailRecord;
import com.torbetix.evt.webservice.request.MobileChargeEPOSAccountRequest;
import com.torbetix.evt.webservice.request.PlainCardTransactionData;
import com.torbetix.evt.webservice.request.RefundTxnRequest;
import com.torbetix.evt.webservice.request.RequestHolder;

/**
 * Holds the requests, responses and state of the current transaction.
 */
public class TransactionWebService {
	
	/**
	 * Entry mode codes are Strings while the TXN_TYPE_ codes below are ints.
	 */
	public static final String CAPTURE_SWIPE_POS_ENTERY_MODE_81 = "81";
	public static final String CAPTURE_SWIPE_POS_ENTERY_MODE_11 = "11";
	public static final String SWIPE_POS_ENTERY_MODE = "2";
	public static final String CHIP_POS_ENTERY_MODE = "5";
	public static final int TXN_TYPE_SALE = 0;
	public static final int TXN_TYPE_CANCEL = 3;
	public static final int TXN_TYPE_REFUND = 20;
	/**
	 * Shared instance; clear() drops it so the next getInstance() call starts with default field
	 * values.
	 */
	static TransactionWebService transaction = null;
	private boolean chipTransactionFlag = false;
	/**
	 * Stays -1, and receiptGenerationFlag stays "N", until their setters run on this instance.
	 */
	private int webServiceStatusCode = -1;
	private String receiptGenerationFlag = "N";
	/**
	 * Every request and response starts null; getters never create them, so callers must handle
	 * null until the matching setter is called.
	 */
	private PlainCardTransactionData authorisationRequest;
	private TransactionDetails authorisationResponse;
	private CaptureRequest captureRequest;
	private CaptureResponse captureResponse;
	private CancelTxnRequest cancelTxnRequest;
	private CancelTxnResponse cancelTxnResponse;
	private RefundTxnRequest refundTxnRequest;
	private RefundResponse refundTxnResponse;
	private DetailRecord receiptRequest;
	private StatusMessage receiptResponse;
	private MobileChargeEPOSAccountRequest mobileChargeEPOSAccountRequest;
	private TransactionRecord mobileChargeEPOSAccountResponse;
	private RequestHolder checkCardVerificationRequest;
	private EmptyResult checkCardVerificationResponse;
	/**
	 * Held as a String; this class never compares it with the int TXN_TYPE_ constants.
	 */
	private String transactionType;

	/**
	 * Gets the instance.
	 * 
	 * @return the instance
	 */
	public static TransactionWebService getInstance() {
		// The instanceof test is false only for null, so a new instance appears on first use and
		// after clear().
		if (!(transaction instanceof TransactionWebService))
			transaction = new TransactionWebService();
		return transaction;
	}

	/**
	 * Clear the transaction object to make it ready fresh.
	 */
	public void clear() {
		// Only the static reference is dropped; this object's fields keep their values, so anyone
		// still holding it sees the old requests and responses.
		transaction = null;
	}

	/**
	 * Gets the authorisation request.
	 * 
	 * @return the authorisation request
	 */
	public PlainCardTransactionData getAuthorisationRequest() {
		return authorisationRequest;
	}

	/**
	 * Gets the authorisation response.
	 * 
	 * @return the authorisation response
	 */
	public TransactionDetails getAuthorisationResponse() {
		return authorisationResponse;
	}

	/**
	 * Gets the cancel txn request.
	 * 
	 * @return the cancel txn request
	 */
	public CancelTxnRequest getCancelTxnRequest() {
		return cancelTxnRequest;
	}

	/**
	 * Gets the cancel txn response.
	 * 
	 * @return the cancel txn response
	 */
	public CancelTxnResponse getCancelTxnResponse() {
		return cancelTxnResponse;
	}

	/**
	 * Gets the capture request.
	 * 
	 * @return the capture request
	 */
	public CaptureRequest getCaptureRequest() {
		return captureRequest;
	}

	/**
	 * Gets the capture response.
	 * 
	 * @return the capture response
	 */
	public CaptureResponse getCaptureResponse() {
		return captureResponse;
	}

	/**
	 * Gets the check card verification request.
	 * 
	 * @return the check card verification request
	 */
	public RequestHolder getCheckCardVerificationRequest() {
		return checkCardVerificationRequest;
	}

	/**
	 * Gets the check card verification response.
	 * 
	 * @return the check card verification response
	 */
	public EmptyResult getCheckCardVerificationResponse() {
		return checkCardVerificationResponse;
	}

	/**
	 * Gets the mobile charge epos account request.
	 * 
	 * @return the mobile charge epos account request
	 */
	public MobileChargeEPOSAccountRequest getMobileChargeEPOSAccountRequest() {
		return mobileChargeEPOSAccountRequest;
	}

	/**
	 * Gets the mobile charge epos account response.
	 * 
	 * @return the mobile charge epos account response
	 */
	public TransactionRecord getMobileChargeEPOSAccountResponse() {
		return mobileChargeEPOSAccountResponse;
	}

	/**
	 * Gets the receipt generation flag.
	 * 
	 * @return the receipt generation flag
	 */
	public String getReceiptGenerationFlag() {
		return receiptGenerationFlag;
	}

	/**
	 * Gets the receipt request.
	 * 
	 * @return the receipt request
	 */
	public DetailRecord getReceiptRequest() {
		return receiptRequest;
	}

	/**
	 * Gets the receipt response.
	 * 
	 * @return the receipt response
	 */
	public StatusMessage getReceiptResponse() {
		return receiptResponse;
	}

	/**
	 * Gets the refund txn request.
	 * 
	 * @return the refund txn request
	 */
	public RefundTxnRequest getRefundTxnRequest() {
		return refundTxnRequest;
	}

	/**
	 * Gets the refund txn response.
	 * 
	 * @return the refund txn response
	 */
	public RefundResponse getRefundTxnResponse() {
		return refundTxnResponse;
	}

	/**
	 * Gets the transaction type.
	 * 
	 * @return the transaction type
	 */
	public String getTransactionType() {
		return transactionType;
	}

	/**
	 * Gets the web service status code.
	 * 
	 * @return the web service status code
	 */
	public int getWebServiceStatusCode() {
		return webServiceStatusCode;
	}

	/**
	 * Checks if is chip transaction flag.
	 * 
	 * @return true, if is chip transaction flag
	 */
	public boolean isChipTransactionFlag() {
		// False unless setChipTransactionFlag(true) was called on this instance.
		return chipTransactionFlag;
	}

	/**
	 * Sets the authorisation request.
	 * 
	 * @param authorisationRequest the new authorisation request
	 */
	public void setAuthorisationRequest(
			PlainCardTransactionData authorisationRequest) {
		this.authorisationRequest = authorisationRequest;
	}

	/**
	 * Sets the authorisation response.
	 * 
	 * @param authorisationResponse the new authorisation response
	 */
	public void setAuthorisationResponse(
			TransactionDetails authorisationResponse) {
		this.authorisationResponse = authorisationResponse;
	}

	/**
	 * Sets the cancel txn request.
	 * 
	 * @param cancelTxnRequest the new cancel txn request
	 */
	public void setCancelTxnRequest(CancelTxnRequest cancelTxnRequest) {
		this.cancelTxnRequest = cancelTxnRequest;
	}

	/**
	 * Sets the cancel txn response.
	 * 
	 * @param cancelTxnResponse the new cancel txn response
	 */
	public void setCancelTxnResponse(CancelTxnResponse cancelTxnResponse) {
		this.cancelTxnResponse = cancelTxnResponse;
	}

	/**
	 * Sets the capture request.
	 * 
	 * @param captureRequest the new capture request
	 */
	public void setCaptureRequest(CaptureRequest captureRequest) {
		this.captureRequest = captureRequest;
	}

	/**
	 * Sets the capture response.
	 * 
	 * @param captureResponse the new capture response
	 */
	public void setCaptureResponse(CaptureResponse captureResponse) {
		this.captureResponse = captureResponse;
	}

	/**
	 * Sets the check card verification request.
	 * 
	 * @param checkCardVerificationRequest the new check card verification request
	 */
	public void setCheckCardVerificationRequest(
			RequestHolder checkCardVerificationRequest) {
		this.checkCardVerificationRequest = checkCardVerificationRequest;
	}

	/**
	 * Sets the check card verification response.
	 * 
	 * @param checkCardVerificationResponse the new check card verification response
	 */
	public void setCheckCardVerificationResponse(
			EmptyResult checkCardVerificationResponse) {
		this.checkCardVerificationResponse = checkCardVerificationResponse;
	}

	/**
	 * Sets the chip transaction flag.
	 * 
	 * @param chipTransactionFlag the new chip transaction flag
	 */
	public void setChipTransactionFlag(boolean chipTransactionFlag) {
		this.chipTransactionFlag = chipTransactionFlag;
	}

	/**
	 * Sets the mobile charge epos account request.
	 * 
	 * @param mobileChargeEPOSAccountRequest the new mobile charge epos account request
	 */
	public void setMobileChargeEPOSAccountRequest(
			MobileChargeEPOSAccountRequest mobileChargeEPOSAccountRequest) {
		this.mobileChargeEPOSAccountRequest = mobileChargeEPOSAccountRequest;
	}

	/**
	 * Sets the mobile charge epos account response.
	 * 
	 * @param mobileChargeEPOSAccountResponse the new mobile charge epos account response
	 */
	public void setMobileChargeEPOSAccountResponse(
			TransactionRecord mobileChargeEPOSAccountResponse) {
		this.mobileChargeEPOSAccountResponse = mobileChargeEPOSAccountResponse;
	}

	/**
	 * Sets the receipt generation flag.
	 * 
	 * @param receiptGenerationFlag the new receipt generation flag
	 */
	public void setReceiptGenerationFlag(String receiptGenerationFlag) {
		this.receiptGenerationFlag = receiptGenerationFlag;
	}

	/**
	 * Sets the receipt request.
	 * 
	 * @param receiptRequest the new receipt request
	 */
	public void setReceiptRequest(DetailRecord receiptRequest) {
		this.receiptRequest = receiptRequest;
	}

	/**
	 * Sets the receipt response.
	 * 
	 * @param receiptResponse the new receipt response
	 */
	public void setReceiptResponse(StatusMessage receiptResponse) {
		this.receiptResponse = receiptResponse;
	}

	/**
	 * Sets the refund txn request.
	 * 
	 * @param refundTxnRequest the new refund txn request
	 */
	public void setRefundTxnRequest(RefundTxnRequest refundTxnRequest) {
		this.refundTxnRequest = refundTxnRequest;
	}

	/**
	 * Sets the refund txn response.
	 * 
	 * @param refundTxnResponse the new refund txn response
	 */
	public void setRefundTxnResponse(RefundResponse refundTxnResponse) {
		this.refundTxnResponse = refundTxnResponse;
	}

	/**
	 * Sets the transaction type.
	 * 
	 * @param transactionType the new transaction type
	 */
	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	/**
	 * Sets the web service status code.
	 * 
	 * @param webServiceStatusCode the new web service status code
	 */
	public void setWebServiceStatusCode(int webServiceStatusCode) {
		this.webServiceStatusCode = webServiceStatusCode;
	}

}
