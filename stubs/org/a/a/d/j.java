/*
 * Stand-in: log4j 1.x's LoggingEvent under the obfuscated name that the app uses. Wraps log4j 1.2's event.
 */
package org.a.a.d;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class j {

	public final LoggingEvent event;

	public j(LoggingEvent event) {
		this.event = event;
	}

	/** getLevel */
	public Level b() {
		return new Level(event.getLevel().toInt());
	}

	/** getThrowableInformation */
	public Info i() {
		ThrowableInformation info = event.getThrowableInformation();
		return info == null ? null : new Info(info.getThrowable());
	}

	public static class Level {
		private final int value;

		Level(int value) {
			this.value = value;
		}

		/** toInt */
		public int a() {
			return value;
		}
	}

	public static class Info {
		private final Throwable throwable;

		Info(Throwable throwable) {
			this.throwable = throwable;
		}

		/** getThrowable */
		public Throwable a() {
			return throwable;
		}
	}
}
