/*
 * Builds placeholder error responses for a WebServiceContext. Each method, given a non-null
 * context, creates one response object with status -1, stores it in the one context slot that
 * method is tied to, and returns the same context. A null context is returned unchanged and
 * nothing is created. The methods share no state, so they can be called in any order and any
 * number of times, and a later call replaces what its slot held.
 */
package com.torbetix.evt.fallback;

import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.response.BatchResponse;
import com.torbetix.evt.webservice.response.CancelResult;
import com.torbetix.evt.webservice.response.ChargeResult;
import com.torbetix.evt.webservice.response.DeviceResult;
import com.torbetix.evt.webservice.response.ItemsResponse;
import com.torbetix.evt.webservice.response.ReceiptResponse;
import com.torbetix.evt.webservice.response.StatusResult;
import com.torbetix.evt.webservice.response.TokenResponse;
import com.torbetix.evt.webservice.response.TransactionFlags;

public class ResponseFallback {
	
	/**
	 * Response type and context slot are paired per method, so here a TokenResponse lands in the
	 * cancellation slot; a caller looking for this error must read that slot, not one suggested by
	 * the method name.
	 */
	public WebServiceContext keyStatusExFallback(WebServiceContext context) {
		if(context != null) {
			TokenResponse result = new TokenResponse();
			// -1 is the only status these methods set, and each new response object carries
			// nothing else from this class.
			result.setStatus(-1);
			context.setCancellation(result);
		}

		return context;
	}
	
	public WebServiceContext eftDatasetStatusFallback(WebServiceContext context) {
		if(context != null) {
			TransactionFlags result = new TransactionFlags();
			result.setStatus(-1);
			context.setResponseHeader(result);
		}
		
		return context;
	}
	
	public WebServiceContext issuerDatasetFallback(WebServiceContext context) {
		if(context != null) {
			CancelResult result = new CancelResult();
			result.setStatus(-1);
		    context.setResultInfo(result);
		}
		
		return context;
	}

	public WebServiceContext acquirerDatasetFallback(WebServiceContext context) {
		if(context != null) {
			StatusResult result = new StatusResult();
			result.setStatus(-1);
		    // Fills the same refund-result slot with the same StatusResult type that
		    // AcquirerDataSetParser.applyResult writes, and that parser's exception path also sets
		    // its status text to "-1", so both sources show up in the same place.
		    context.setRefundResult(result);
		}
		
		return context;
	}

	public WebServiceContext merchantDatasetFallback(WebServiceContext context) {
		if(context != null) {
			DeviceResult result = new DeviceResult();
			result.setStatus(-1);
		    context.setPaymentResult(result);
		}
		
		return context;
	}

	public WebServiceContext emvConfigurationExFallback(WebServiceContext context) {
		if(context != null) {
			BatchResponse result = new BatchResponse();
			result.setStatus(-1);
			context.setStatusInfo(result);
		}		

		return context;
	}

	public WebServiceContext emvConfigurationFallback(WebServiceContext context) {
		if(context != null) {
			ChargeResult result = new ChargeResult();
			result.setStatus(-1);
		    context.setErrorInfo(result);
		}
		
		return context;
	}
	
	public WebServiceContext keyChangeFallback(WebServiceContext context) {
		if(context != null) {
			ReceiptResponse result = new ReceiptResponse();
			result.setStatus(-1);
			context.setSettlement(result);
		}
		
		return context;
	}

	public WebServiceContext ctlsConfigurationFallback(WebServiceContext context) {
		if(context != null) {
			ItemsResponse result = new ItemsResponse();
			result.setStatus(-1);
			context.setTransactionInfo(result);
		}
		
		return context;
	}
}
