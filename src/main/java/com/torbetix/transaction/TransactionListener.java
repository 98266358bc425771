package com.torbetix.transaction;

/**
 * Listener for responding to changes in transaction status.
 *
 */
public interface TransactionListener {

	/**
	 * Handles notification of a transaction status change.
	 *
	 * @param data         the updated transaction
	 * @param statusCode   the status value for the transaction
	 * @param errorCode    the category within that status
	 *
	 */
	public void onStatusChanged(TransactionData data, int statusCode, int errorCode);

}
