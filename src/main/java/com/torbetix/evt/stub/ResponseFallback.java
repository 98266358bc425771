package com.torbetix.evt.stub;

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

/**
 * Each method attaches a new response with status -1 to the given context and returns that same
 * context. Any response of the same type already on the context is replaced.
 */
public class ResponseFallback {
	
	/**
	 * A null context is passed back as null and nothing is set, so callers can use the return
	 * value without a separate check.
	 */
	public WebServiceContext addTokenResponse(WebServiceContext context) {
		if(context != null) {
			TokenResponse result = new TokenResponse();
			// Only the status is set. Every other field keeps the response type's own defaults.
			result.setStatus(-1);
			context.setTokenResponse(result);
		}

		return context;
	}
	
	public WebServiceContext addTransactionFlags(WebServiceContext context) {
		if(context != null) {
			TransactionFlags result = new TransactionFlags();
			result.setStatus(-1);
			context.setTransactionFlags(result);
		}
		
		return context;
	}
	
	public WebServiceContext addCancelResult(WebServiceContext context) {
		if(context != null) {
			CancelResult result = new CancelResult();
			result.setStatus(-1);
		    context.setCancelResult(result);
		}
		
		return context;
	}

	public WebServiceContext addStatusResult(WebServiceContext context) {
		if(context != null) {
			StatusResult result = new StatusResult();
			result.setStatus(-1);
		    context.setStatusResult(result);
		}
		
		return context;
	}

	public WebServiceContext addDeviceResult(WebServiceContext context) {
		if(context != null) {
			DeviceResult result = new DeviceResult();
			result.setStatus(-1);
		    context.setDeviceResult(result);
		}
		
		return context;
	}

	public WebServiceContext addBatchResponse(WebServiceContext context) {
		if(context != null) {
			BatchResponse result = new BatchResponse();
			result.setStatus(-1);
			context.setBatchResponse(result);
		}		

		return context;
	}

	public WebServiceContext addChargeResult(WebServiceContext context) {
		if(context != null) {
			ChargeResult result = new ChargeResult();
			result.setStatus(-1);
		    context.setChargeResult(result);
		}
		
		return context;
	}
	
	public WebServiceContext addReceiptResponse(WebServiceContext context) {
		if(context != null) {
			ReceiptResponse result = new ReceiptResponse();
			result.setStatus(-1);
			context.setReceiptResponse(result);
		}
		
		return context;
	}

	public WebServiceContext addItemsResponse(WebServiceContext context) {
		if(context != null) {
			ItemsResponse result = new ItemsResponse();
			result.setStatus(-1);
			context.setItemsResponse(result);
		}
		
		return context;
	}
}
