/*
 * Stand-in: the XML pull parser's exception under the obfuscated name. Checked, and not an
 * IOException, so it can be caught after IOException.
 */
package org.e.a;

public class b_2 extends Exception {

	public b_2(String message, Throwable cause) {
		super(message, cause);
	}
}
