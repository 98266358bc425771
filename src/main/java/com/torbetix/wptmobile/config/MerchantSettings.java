/*
 * Holds merchant-level strings through plain accessors. Setting a currency that is not blank also
 * copies it into reference, which has no public setter, so reference tracks the last usable
 * currency.
 */
package com.torbetix.wptmobile.config;

import com.torbetix.wptmobile.util.CommonUtils;

public class MerchantSettings {
	
	private String countryCode;
	private String bankCode;
	private String region;
	private String currency;
	private String timezone;
	private String language;
	private String accountName;
	private String reference;

	/**
	 * Reached only from setCurrency, which keeps reference in step with a currency that is not
	 * blank.
	 */
	private void storeReference(String currency){
		this.reference=currency;
	}
	public String getReference(){
		return reference;
	}
	
	public void setAccountName(String accountName) {
		this.accountName = accountName;
		
	}

	public String getAccountName() {
		return accountName;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public String getLanguage(){
		return language;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
		
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
		// A blank or null currency still replaces currency but leaves reference unchanged, e.g.
		// setCurrency("X") then setCurrency("") gives currency "" and reference "X".
		if (!CommonUtils.isBlank(this.currency)){
			storeReference(this.currency);
		}
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getRegion() {
		return region;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public void setRegion(String region) {
		this.region = region;
	}
	

}
