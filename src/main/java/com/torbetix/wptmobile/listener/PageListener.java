/*
 * Callback told of a page change, with page number and orientation.
 */
package com.torbetix.wptmobile.listener;

public interface PageListener {

	public void onPageChanged(int page, int orientation);
}
