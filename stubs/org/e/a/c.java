/*
 * Stand-in: the XML serializer interface under the obfuscated name the marshals are handed.
 * Wraps an org.xmlpull.v1 serializer (kxml2's KXmlSerializer in the SOAP stand-in).
 */
package org.e.a;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class c {

	private final XmlSerializer serializer;

	public c(XmlSerializer serializer) {
		this.serializer = serializer;
	}

	/** text */
	public c d(String text) throws IOException {
		serializer.text(text);
		return this;
	}
}
