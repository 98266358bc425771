/*
 * Log4j appender that sends each event to the Android log at the matching priority. The message is
 * formatted with the main layout and the tag with a second layout, which defaults to the logger
 * name (%c).
 */
package com.torbetix.wptmobile.logging;

import android.util.Log;

import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 *
 * LogcatAppender writes log events to the Android log.
 *
 */

public class LogcatAppender extends AppenderSkeleton {

	protected Layout tagLayout;

	public LogcatAppender() {
		// The default message layout is the message text followed by a line separator.
		this(new PatternLayout("%m%n"));
	}

	public LogcatAppender(Layout layout) {
		this(layout, new PatternLayout("%c"));
	}

	public LogcatAppender(Layout layout,
			Layout tagLayout) {
		this.tagLayout = tagLayout;
		setLayout(layout);
	}

	/**
	 * Nothing to release, since every event is written straight to the Android log.
	 */
	@Override
	public void close() {

	}

	/**
	 *
	 * Based on the event level show the log message in the available log levels.
	 *
	 */

	@Override
	protected void append(LoggingEvent event) {
		// Maps the log4j level integers TRACE, DEBUG, INFO, WARN, ERROR and FATAL to Log.v, d, i,
		// w, e and wtf. Any other value, such as ALL or OFF, falls to default and the event is
		// dropped.
		switch (event.getLevel().toInt()) {
		case 5000:
			// When the event carries extra data, its getThrowable() result is passed as the Throwable
			// argument, so the stack trace appears in the Android log.
			if (!CommonUtils.isNull(event.getThrowableInformation())) {
				// Attaching the throwable makes the Android log print its stack trace after the
				// message.
				Log.v(getTagLayout().format(event), getLayout().format(event),
						event.getThrowableInformation().getThrowable());
			} else {
				Log.v(getTagLayout().format(event), getLayout().format(event));
			}
			break;
		case 10000:
			if (!CommonUtils.isNull(event.getThrowableInformation())) {
				Log.d(getTagLayout().format(event), getLayout().format(event),
						event.getThrowableInformation().getThrowable());
			} else {
				Log.d(getTagLayout().format(event), getLayout().format(event));
			}
			break;
		case 20000:
			if (!CommonUtils.isNull(event.getThrowableInformation())) {
				Log.i(getTagLayout().format(event), getLayout().format(event),
						event.getThrowableInformation().getThrowable());
			} else {
				Log.i(getTagLayout().format(event), getLayout().format(event));
			}
			break;
		case 30000:
			if (!CommonUtils.isNull(event.getThrowableInformation())) {
				Log.w(getTagLayout().format(event), getLayout().format(event),
						event.getThrowableInformation().getThrowable());
			} else {
				Log.w(getTagLayout().format(event), getLayout().format(event));
			}
			break;
		case 40000:
			if (!CommonUtils.isNull(event.getThrowableInformation())) {
				Log.e(getTagLayout().format(event), getLayout().format(event),
						event.getThrowableInformation().getThrowable());
			} else {
				Log.e(getTagLayout().format(event), getLayout().format(event));
			}
			break;
		// FATAL events go to Log.wtf, the highest Android priority used here.
		case 50000:
			if (!CommonUtils.isNull(event.getThrowableInformation())) {
				Log.wtf(getTagLayout().format(event), getLayout().format(event),
						event.getThrowableInformation().getThrowable());
			} else {
				Log.wtf(getTagLayout().format(event), getLayout().format(event));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean requiresLayout() {
		// Tells log4j configuration that this appender formats messages through its layout.
		return true;
	}

	/**
	 *
	 * Fetch the layout used for the log tag.
	 *
	 */

	public Layout getTagLayout() {
		// Returns the layout that builds the Android log tag for each event.
		return tagLayout;
	}

}
