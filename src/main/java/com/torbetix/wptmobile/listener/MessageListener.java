/*
 * Callback receiving an integer code together with a message string.
 */
package com.torbetix.wptmobile.listener;

public interface MessageListener {

	public void onMessage(int err_code, String message);
}
