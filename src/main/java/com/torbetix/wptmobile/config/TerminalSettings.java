/*
 * Plain value holder for device and terminal identity strings. Every setter stores its argument
 * unchanged, null included, and each getter returns the last stored value, or null if its setter
 * was never called. No field depends on another, so setters may run in any order.
 */
package com.torbetix.wptmobile.config;

public class TerminalSettings {
	
	private String softwareVersion;
	private String osVersion;
	private String deviceModel;
	private String locale;
	private String appVersion;
	private String terminalId;
	private String merchantId;
	private String serialNumber;

	public String getAppVersion() {
		return appVersion;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getLocale() {
		return locale;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
