package com.torbetix.wptmobile.listener;

import com.torbetix.transaction.Transaction;

/**
 * Callback interface to handle the response from a background task.
 */

public interface ResponseListener {

	/**
	 * Called with the response of the background task.
	 *
	 * @param response
	 * @param flag
	 * @param type
	 */
	public void onResult(Transaction response, int flag, int type);
}
