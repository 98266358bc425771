package com.torbetix.wptmobile.logging;

import android.util.Log;

import com.torbetix.wptmobile.util.CommonUtils;

import org.a.a.d.j;
import org.a.a.i;
import org.a.a.p;

/**
 *
 * LogcatAppender writes log events to the Android log.
 *
 */

public class LogcatAppender extends org.a.a.b_2 {

	/**
	 * Formats the Android log tag. The default "%c" uses the logger's category, and the message
	 * defaults to "%m%n".
	 */
	protected i tagLayout;

	public LogcatAppender() {
		this(new p("%m%n"));
	}

	public LogcatAppender(i layout) {
		this(layout, new p("%c"));
	}

	public LogcatAppender(i layout,
			i tagLayout) {
		this.tagLayout = tagLayout;
		a(layout);
	}

	@Override
	public void a() {

	}

	/**
	 *
	 * Based on the event level show the log message in the available log levels.
	 *
	 */

	@Override
	protected void a(j event) {
		// The six level values, in ascending order, go to verbose, debug, info, warn, error and
		// wtf. Any other value is silently dropped.
		switch (event.b().a()) {
		case 5000:
			// When the event carries extra data, its a() result is passed as the Throwable
			// argument, so the stack trace appears in the Android log.
			if (!CommonUtils.isNull(event.i())) {
				Log.v(getTagLayout().a(event), f().a(event),
						event.i().a());
			} else {
				Log.v(getTagLayout().a(event), f().a(event));
			}
			break;
		case 10000:
			if (!CommonUtils.isNull(event.i())) {
				Log.d(getTagLayout().a(event), f().a(event),
						event.i().a());
			} else {
				Log.d(getTagLayout().a(event), f().a(event));
			}
			break;
		case 20000:
			if (!CommonUtils.isNull(event.i())) {
				Log.i(getTagLayout().a(event), f().a(event),
						event.i().a());
			} else {
				Log.i(getTagLayout().a(event), f().a(event));
			}
			break;
		case 30000:
			if (!CommonUtils.isNull(event.i())) {
				Log.w(getTagLayout().a(event), f().a(event),
						event.i().a());
			} else {
				Log.w(getTagLayout().a(event), f().a(event));
			}
			break;
		case 40000:
			if (!CommonUtils.isNull(event.i())) {
				Log.e(getTagLayout().a(event), f().a(event),
						event.i().a());
			} else {
				Log.e(getTagLayout().a(event), f().a(event));
			}
			break;
		case 50000:
			if (!CommonUtils.isNull(event.i())) {
				Log.wtf(getTagLayout().a(event), f().a(event),
						event.i().a());
			} else {
				Log.wtf(getTagLayout().a(event), f().a(event));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean b() {
		return true;
	}

	/**
	 *
	 * Fetch the layout used for the log tag.
	 *
	 */

	public i getTagLayout() {
		return tagLayout;
	}

}
