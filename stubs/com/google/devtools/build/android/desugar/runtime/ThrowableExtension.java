/*
 * Stand-in: the desugaring runtime's throwable helper that the build tool would inject.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

	private ThrowableExtension() {
	}

	public static void printStackTrace(Throwable t) {
		// Always uses the throwable's own printStackTrace, with none of the desugar runtime's
		// separate handling of suppressed exceptions on releases that lack them.
		t.printStackTrace();
	}
}
