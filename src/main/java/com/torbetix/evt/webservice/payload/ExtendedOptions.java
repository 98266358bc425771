/*
 * Mutable bag of request options: four strings that can be read back, numeric limits and sizes,
 * on/off flags, a callback string and a nested Options object. Each setter assigns its argument
 * with no range or null check, so zero, negative or empty values pass straight through. Anything
 * never set keeps the Java default: null for strings and Options, 0 for ints, false for booleans.
 */
package com.torbetix.evt.webservice.payload;

public class ExtendedOptions {
	
	private String reference;
	private String description;
	private String channel;
	private String locale;
	/**
	 * Stays 0 until setTimeout is called; getTimeout returns whatever was stored, negative values
	 * included, because nothing here bounds it.
	 */
	private int timeout;
	private int maxRetries;
	private boolean secure;
	private boolean debug;
	private int delay;
	private int interval;
	private String callbackUrl;
	private boolean notify;
	/**
	 * An int with no range check, so both 0 from an unset field and any negative value come back
	 * unchanged from getPriority.
	 */
	private int priority;
	private boolean compress;
	private int batchSize;
	private int windowSize;
	private boolean async;
	private int depth;
	private int threads;
	private boolean cache;
	private int version;
	/**
	 * Holds the caller's Options object itself, not a copy, so flags set on that object after
	 * setSettings are seen through this field.
	 */
	private Options settings;
	
	
	public String getReference() {
		return reference;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public void setSettings(Options settings) {
		this.settings = settings;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	public String getDescription() {
		return description;
	}
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	public String getChannel() {
		return channel;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public void setNotify(boolean notify) {
		this.notify = notify;
	}
	public String getLocale() {
		return locale;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public void setCompress(boolean compress) {
		this.compress = compress;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}
	public void setAsync(boolean async) {
		this.async = async;
	}
	public int getMaxRetries() {
		return maxRetries;
	}
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	public void setCache(boolean cache) {
		this.cache = cache;
	}
	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}
	/**
	 * Returns false until setNotify(true) is called, since a primitive boolean field starts false.
	 */
	public boolean getNotify() {
		return notify;
	}
	public int getPriority() {
		return priority;
	}
	public void setDepth(int depth) {
		this.depth = depth;
	}
	public void setThreads(int threads) {
		this.threads = threads;
	}
	public void setVersion(int version) {
		this.version = version;
	}


}
