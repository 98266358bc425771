/*
 * Stand-in: the SOAP library's marshal interface (reads and writes one XML schema type) under the
 * obfuscated name.
 */
package org.c.a;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface g {

	/** readInstance: reads the value of the element the parser is on. */
	Object a(XmlPullParser parser, String namespace, String name, i expected)
			throws IOException, XmlPullParserException;

	/** writeInstance: writes the value as the element's content. */
	void a(XmlSerializer writer, Object value) throws IOException;

	/** register: adds this marshal's mappings to the envelope. */
	void a(l envelope);
}
