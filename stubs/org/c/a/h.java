/*
 * Stand-in: the SOAP library's base64 marshal (byte[] as base64 text) under the obfuscated name.
 */
package org.c.a;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class h implements g {

	/** The type it marshals. */
	public static Class a = byte[].class;

	@Override
	public Object a(XmlPullParser parser, String namespace, String name, i expected)
			throws IOException, XmlPullParserException {
		return org.b.a.a_2.a(parser.nextText());
	}

	@Override
	public void a(XmlSerializer writer, Object value) throws IOException {
		writer.text(org.b.a.a_2.a((byte[]) value));
	}

	/** Maps xsd:base64Binary and then SOAP-ENC:base64; the later one is used for writing. */
	@Override
	public void a(l envelope) {
		envelope.a(envelope.j, "base64Binary", a, this);
		envelope.a(envelope.h, "base64", a, this);
	}
}
