/*
 * Stand-in: the XML pull parser interface under the obfuscated name the marshals are handed.
 * Wraps an org.xmlpull.v1 parser (kxml2's KXmlParser in the SOAP stand-in).
 */
package org.e.a;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class a_2 {

	private final XmlPullParser parser;

	public a_2(XmlPullParser parser) {
		this.parser = parser;
	}

	/** nextText; a parse error comes out as an IOException, the only exception the callers declare. */
	public String l() throws IOException {
		try {
			return parser.nextText();
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
