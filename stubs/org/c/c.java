/*
 * Stand-in: the SOAP library's fault (a SOAP 1.1 Fault element read from a reply) under the
 * obfuscated name.
 */
package org.c;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class c extends IOException {

	/** faultcode */
	public String a;
	/** faultstring */
	public String b;
	private String faultactor;

	/** Reads the Fault element the parser is on, up to its end tag; the detail is skipped. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("faultcode".equals(name)) {
				a = parser.nextText();
			} else if ("faultstring".equals(name)) {
				b = parser.nextText();
			} else if ("faultactor".equals(name)) {
				faultactor = parser.nextText();
			} else {
				// Any other child, detail included, is skipped, whereas ksoap2's SoapFault parses
				// detail into a kdom Node.
				org.c.a.l.skip(parser);
			}
		}
	}

	@Override
	public String getMessage() {
		return b;
	}

	@Override
	public String toString() {
		return "SoapFault - faultcode: '" + a + "' faultstring: '" + b + "' faultactor: '"
				+ faultactor + "'";
	}
}
