/*
 * Groups one KeyRecord with one KeyBundle through plain accessors; either may be null, and nothing
 * ties the two together.
 */
package com.torbetix.wptmobile.config;

public class KeySet {
	
	private KeyRecord keyRecord;
	private KeyBundle keyBundle;

	public KeyRecord getKeyRecord() {
		return keyRecord;
	}

	public void setKeyBundle(KeyBundle bundle) {
		this.keyBundle=bundle;
	}
	
	public void setKeyRecord(KeyRecord record) {
		this.keyRecord=record;
	}

	public KeyBundle getKeyBundle() {
		return keyBundle;
	}
}
