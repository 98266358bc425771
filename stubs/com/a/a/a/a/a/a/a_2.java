/*
 * Stand-in: the desugaring runtime's throwable helper under the obfuscated name that the code calls.
 */
package com.a.a.a.a.a.a;

public final class a_2 {

	private a_2() {
	}

	/** printStackTrace */
	public static void a(Throwable t) {
		t.printStackTrace();
	}
}
