/*
 * Carries a fixed set of on/off switches that other payload objects hold by reference, such as the
 * settings field of ExtendedOptions and the details field of TransactionDetails. Each setter
 * assigns only its own field, so flags can be set in any order and a later call simply overwrites
 * an earlier value.
 */
package com.torbetix.evt.webservice.payload;

/**
 * Thirteen independent flags, all false until their setters are called. A new Options therefore has
 * every option off. Setters take plain booleans, so no flag can be left unknown.
 */
public class Options {

	private boolean allowPartial;
	private boolean allowRefund;
	private boolean allowCapture;
	private boolean requireCvv;
	private boolean threeDSecure;
	private boolean sendEmail;
	private boolean sendSms;
	private boolean testMode;
	private boolean verbose;
	private boolean retry;
	private boolean logging;
	private boolean archived;
	private boolean refundCnp;

	/**
	 * Passing false to a fresh object changes nothing, because false is already stored; it matters
	 * only after an earlier true.
	 */
	public void setAllowPartial(boolean allowPartial) {
		this.allowPartial = allowPartial;
	}

	public void setAllowRefund(boolean allowRefund) {
		this.allowRefund = allowRefund;
	}

	public void setAllowCapture(boolean allowCapture) {
		this.allowCapture = allowCapture;
	}

	public void setRequireCvv(boolean requireCvv) {
		this.requireCvv = requireCvv;
	}

	public void setThreeDSecure(boolean threeDSecure) {
		this.threeDSecure = threeDSecure;
	}

	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public void setSendSms(boolean sendSms) {
		this.sendSms = sendSms;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public void setRefundCnp(boolean refundCnp) {
		this.refundCnp = refundCnp;
	}

}
