/*
 * Callback reporting success or failure, each tagged with an integer type.
 */
package com.torbetix.wptmobile.listener;

public interface StatusListener {

	public void onSuccess(int type);

	public void onFailure(int type);
}
