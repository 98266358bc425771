/*
 * Logs the full stack trace of any uncaught exception through the given logger, then hands the
 * exception on to the handler that was the default when this reporter was built.
 */
package com.torbetix.wptmobile.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private Writer stringWriter;

	private PrintWriter printWriter;

	private String stackTrace;

	private Logger logger = null;

	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashReporter(Logger log) {
		this.logger = log;
		// LogConfigurator builds this before installing it, so this refers to the earlier handler,
		// not to this reporter.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {

		this.stringWriter = new StringWriter();
		this.printWriter = new PrintWriter(this.stringWriter);
		exception.printStackTrace(this.printWriter);
		this.stackTrace = this.stringWriter.toString();
		this.printWriter.close();

		// Only the trace text is kept between calls.
		this.stringWriter = null;
		this.printWriter = null;
		this.logger.error(this.stackTrace);

		defaultHandler.uncaughtException(thread, exception);
	}
}
