/*
 * Stand-in: log4j 1.x's Logger under the obfuscated name that the app calls. Hands on to log4j 1.2.
 */
package org.a.a;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class l extends Logger {

	private static final LoggerFactory FACTORY = l::new;

	protected l(String name) {
		super(name);
	}

	/** getLogger */
	public static l b(String name) {
		return (l) Logger.getLogger(name, FACTORY);
	}

	/** shutdown */
	public static void i() {
		LogManager.shutdown();
	}

	/** resetConfiguration */
	public static void h() {
		LogManager.resetConfiguration();
	}

	/** debug */
	public void a(Object message) {
		debug(message);
	}

	/** debug */
	public void a(Object message, Throwable t) {
		debug(message, t);
	}

	/** error */
	public void b(Object message) {
		error(message);
	}

	/** info */
	public void c(Object message) {
		info(message);
	}
}
