/*
 * Stand-in: log4j 1.x's PatternLayout under the obfuscated name that the app uses. Hands on to log4j 1.2.
 */
package org.a.a;

import org.a.a.d.j;
import org.apache.log4j.PatternLayout;

public class p extends i {

	private final PatternLayout layout;

	public p(String pattern) {
		layout = new PatternLayout(pattern);
	}

	@Override
	public String a(j event) {
		return layout.format(event.event);
	}
}
