/*
 * Pairs a KeyProfile as primary with a KeySet as secondary under plain accessors, with no checks,
 * so either stays null until set.
 */
package com.torbetix.wptmobile.config;

public class PaymentRoute {
	
	private KeyProfile primaryProfile;
	private KeySet secondaryProfile;

	public KeyProfile getPrimaryProfile() {
		return primaryProfile;
	}

	public void setPrimaryProfile(KeyProfile profile) {
		this.primaryProfile=profile;
	}
	public void setSecondaryProfile(KeySet profile) {
		this.secondaryProfile=profile;
	}

	public KeySet getSecondaryProfile() {
		return secondaryProfile;
	}
}
