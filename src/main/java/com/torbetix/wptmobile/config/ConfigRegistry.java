/*
 * Lazily creates one process-wide holder for two key routes: a FallbackRoute kept as the terminal
 * config and a PaymentRoute kept as the payment config. Both routes are plain fields, null until
 * their setters run.
 */
package com.torbetix.wptmobile.config;

import com.torbetix.wptmobile.util.CommonUtils;

public class ConfigRegistry {
	private static ConfigRegistry instance = null;
	private FallbackRoute terminalConfig;
	private PaymentRoute paymentConfig;

	private ConfigRegistry() {
	}

	public static ConfigRegistry getInstance() {
		// The first call builds the instance; later calls return the same object, so routes set
		// through one caller are seen by all others.
		if (CommonUtils.isNull(instance)) {
			instance = new ConfigRegistry();
		}
		return instance;
	}

	public void setPaymentConfig(PaymentRoute paymentConfig) {
		this.paymentConfig = paymentConfig;
	}

	public void setTerminalConfig(FallbackRoute terminalConfig) {
		this.terminalConfig = terminalConfig;
	}

	public FallbackRoute getTerminalConfig() {
		return terminalConfig;
	}

	public PaymentRoute getPaymentConfig() {
		return paymentConfig;
	}
}
