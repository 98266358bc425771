/*
 * Fills a transaction service with failure responses for one step. Each method builds the response
 * types that step uses, marks them with -1, installs them through the service's setters and hands
 * the service back for chaining. The authorisation response takes setStatusCode where the others
 * take setStatus.
 */
package com.torbetix.evt.handler;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.response.CancelTxnResponse;
import com.torbetix.evt.webservice.response.CaptureResponse;
import com.torbetix.evt.webservice.response.RefundResponse;
import com.torbetix.evt.webservice.response.StatusMessage;
import com.torbetix.evt.webservice.response.TransactionDetails;
import com.torbetix.evt.webservice.response.TransactionRecord;

/**
 * Each method gives the service a new response with status -1 and returns the same service. A null
 * service is returned as null and nothing is set.
 */
public class ErrorHandler {
	
	public TransactionWebService onReceiptError(TransactionWebService service) {
		if(service != null) {
			// All fields other than the status keep the defaults of a new StatusMessage.
			StatusMessage result = new StatusMessage();
			result.setStatus(-1);
			service.setReceiptResponse(result);
		}
		
		return service;
	}
	
	public TransactionWebService onAuthoriseError(TransactionWebService service) {
		if(service != null) {
			TransactionDetails result = new TransactionDetails();
			result.setStatusCode(-1);
			service.setAuthorisationResponse(result);
		}
		
		return service;
	}
	
	/**
	 * This one call sets refund, capture and cancel responses. Each gets its own object, so
	 * changing one never shows in the other two.
	 */
	public TransactionWebService onCaptureError(TransactionWebService service) {
		if(service != null) {
	    	RefundResponse refundResult = new RefundResponse();
	    	refundResult.setStatus(-1);
	    	service.setRefundTxnResponse(refundResult);
	    	
	    	CaptureResponse captureResult = new CaptureResponse();
	    	captureResult.setStatus(-1);
	    	service.setCaptureResponse(captureResult);
	    	
	    	CancelTxnResponse cancelResult = new CancelTxnResponse();
	    	cancelResult.setStatus(-1);
	    	service.setCancelTxnResponse(cancelResult);
		}
		
		return service;
	}
	
	public TransactionWebService onChargeError(TransactionWebService service) {
		// Only the mobile charge response is replaced; the service's other responses are left as
		// they were.
		if(service != null) {
			TransactionRecord result = new TransactionRecord();
			result.setStatus(-1);
			service.setMobileChargeEPOSAccountResponse(result);
		}

		return service;
	}
}
