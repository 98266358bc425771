/*
 * A StringTokenizer under its own name: every delimiter character splits the text, and empty
 * tokens are dropped.
 */
package com.torbetix.wptmobile.message;

import java.util.StringTokenizer;

/**
 * Splits message text on the given delimiters.
 */
public class DelimitedTokenizer extends StringTokenizer {

	public DelimitedTokenizer(String text, String delimiters) {
		super(text, delimiters);
	}

}
