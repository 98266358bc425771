/*
 * Groups one KeyRecord with one KeyBundle under plain setters and getters; nothing links the two
 * or checks them for null.
 */
package com.torbetix.wptmobile.config;

public class KeyProfile {
	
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
