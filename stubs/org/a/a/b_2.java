/*
 * Stand-in: log4j 1.x's AppenderSkeleton under the obfuscated name that the app uses. Hands on to log4j 1.2.
 */
package org.a.a;

import org.a.a.d.j;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public abstract class b_2 extends AppenderSkeleton {

	/** setLayout */
	public void a(i layout) {
		setLayout(layout);
	}

	/** getLayout */
	public i f() {
		return (i) getLayout();
	}

	/** close */
	public abstract void a();

	/** append */
	protected abstract void a(j event);

	/** requiresLayout */
	public abstract boolean b();

	@Override
	public void close() {
		a();
	}

	@Override
	protected void append(LoggingEvent event) {
		a(new j(event));
	}

	@Override
	public boolean requiresLayout() {
		return b();
	}
}
