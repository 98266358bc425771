/*
 * Stand-in: log4j 1.x's Layout under the obfuscated name that the app uses. Hands on to log4j 1.2.
 */
package org.a.a;

import org.a.a.d.j;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public abstract class i extends Layout {

	/** format */
	public abstract String a(j event);

	@Override
	public String format(LoggingEvent event) {
		return a(new j(event));
	}

	@Override
	public boolean ignoresThrowable() {
		return true;
	}

	@Override
	public void activateOptions() {
	}
}
