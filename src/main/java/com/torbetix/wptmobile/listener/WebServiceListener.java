package com.torbetix.wptmobile.listener;

import com.torbetix.evt.webservice.WebServiceContext;

/**
 * Callback interface to handle the outcome of a web service request.
 */

public interface WebServiceListener {

	/**
	 * Called when a web service request is started.
	 *
	 * @param request
	 */
	public void onRequestStarted(WebServiceContext request);

	/**
	 * Called when a web service request succeeded.
	 *
	 * @param request
	 */
	public void onRequestSucceeded(WebServiceContext request);

	/**
	 * Called when a web service request failed.
	 *
	 * @param request
	 */
	public void onRequestFailed(WebServiceContext request);

	/**
	 * Called when a web service request timed out.
	 *
	 * @param request
	 */
	public void onTimeout(WebServiceContext request);

	/**
	 * Called when a web service request failed due to a network error.
	 *
	 * @param request
	 */
	public void onNetworkError(WebServiceContext request);

	/**
	 * Called when a web service request failed due to an authentication
	 * failure.
	 *
	 * @param request
	 */
	public void onAuthenticationFailed(WebServiceContext request);

	/**
	 * Called with the response of a merchant login request.
	 *
	 * @param request
	 */
	public void onMerchantResponse(WebServiceContext request);

	/**
	 * Called with the response of a terminal login request.
	 *
	 * @param request
	 */
	public void onTerminalResponse(WebServiceContext request);

	/**
	 * Called when a web service request is cancelled.
	 *
	 * @param request
	 */
	public void onCancelled(WebServiceContext request);

}
