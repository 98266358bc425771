/*
 * Superclass holding two identifier strings behind plain getters and setters, with no checks and
 * no trimming.
 */
package com.torbetix.evt.webservice.request;

/**
 * The merchant and terminal ids every EVT request carries. Both stay null until set.
 */
public class BaseRequest {
	/**
	 * Values are stored exactly as given, including null and blank ones.
	 */
	private String merchantId;
	private String terminalId;

	/**
	 * @return the merchantId
	 */
	public String getMerchantId() {
		return merchantId;
	}

	/**
	 * @param merchantId
	 *            the merchantId to set
	 */
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	/**
	 * @return the terminalId
	 */
	public String getTerminalId() {
		return terminalId;
	}

	/**
	 * @param terminalId
	 *            the terminalId to set
	 */
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
}
