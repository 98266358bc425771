package com.torbetix.wptmobile.handlers;

import com.torbetix.dto.SecurityResponse;
import com.torbetix.dto.UserDetailsResponse;
import com.torbetix.storemanager.webservice.MobileStoreManagerWebServiceCaller;
import com.torbetix.storemanager.webservice.RequestContext;
import com.torbetix.wptmobile.util.CommonUtils;

/**
 * <p> ResponseExtractor is a singleton class with private constructor and<br>
 * involves extracting the service response from the server for specific<br>
 * parameters sent in the request.<p>
 */

public class ResponseExtractor {

	private static ResponseExtractor instance = null;
	private MobileStoreManagerWebServiceCaller serviceClient = null;

	private ResponseExtractor() {

	}

	public static ResponseExtractor getInstance() {

		// instanceof is false for null, so this creates the instance on first call.
		if (!(instance instanceof ResponseExtractor)) {
			instance = new ResponseExtractor();
		}
		return instance;
	}

	/**
	 * <p> extractLoginResult(RequestContext request) sends the request and <br>
	 * returns the merchant response of the result, or null if the request is null.<p>
	 * @param request
	 * @return SecurityResponse
	 */
	public SecurityResponse extractLoginResult(RequestContext request) {

		SecurityResponse response = null;
		// A null request returns null without calling the service.
		if (request != null) {
			serviceClient = MobileStoreManagerWebServiceCaller.getInstance();
			RequestContext loginResult = serviceClient
					.secureRenewSession(request);

			// Sent through secureRenewSession, and the result's merchant response is returned.
			response = loginResult.getMerchantResponse();
		}
		return response;
	}

	public UserDetailsResponse extractValidateResult(RequestContext request) {

		UserDetailsResponse response = null;
		if (!CommonUtils.isNull(request)) {
			serviceClient = MobileStoreManagerWebServiceCaller.getInstance();
			RequestContext validateResult = serviceClient
					.getSessionTimeOutStatus(request);
			// Returns the session response from getSessionTimeOutStatus().
			response = validateResult.getSessionResponse();
		}

		return response;
	}
}
