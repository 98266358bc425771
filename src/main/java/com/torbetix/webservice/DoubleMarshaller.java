/*
 * Handles the "double" type as plain text: reading returns the element text as a String via
 * nextText, writing emits value.toString(), and a(l) passes this object to the envelope with that
 * name, soapEnvelope.j and Object.class.
 */
package com.torbetix.webservice;

import java.io.IOException;

import org.c.a.g;
import org.c.a.i;
import org.c.a.l;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Marshals the "double" type as plain text.
 */
public class DoubleMarshaller implements g {
	@Override
	public Object a(XmlPullParser parser, String namespace,
			String name, i propertyInfo) throws IOException, XmlPullParserException {
		return parser.nextText();
	}

	@Override
	public void a(l soapEnvelope) {
		soapEnvelope.a(
				soapEnvelope.j, "double", Object.class, this);
	}

	@Override
	public void a(XmlSerializer serializer,
			Object value) throws IOException {
		serializer.text(value.toString());
	}
}
