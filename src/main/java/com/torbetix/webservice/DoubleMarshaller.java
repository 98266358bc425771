package com.torbetix.webservice;

import java.io.IOException;

import org.c.a.g;
import org.c.a.i;
import org.c.a.l;
import org.e.a.c;

/**
 * Marshals the "double" type as plain text.
 */
public class DoubleMarshaller implements g {
	@Override
	public Object a(org.e.a.a_2 parser, String namespace,
			String name, i propertyInfo) throws IOException {
		return parser.l();
	}

	@Override
	public void a(l soapEnvelope) {
		// Registers this marshaller for the type named "double" in the namespace held by
		// soapEnvelope.j, mapped to Object.
		soapEnvelope.a(
				soapEnvelope.j, "double", Object.class, this);
	}

	@Override
	public void a(c serializer,
			Object value) throws IOException {
		// Writes value.toString(), so a Double of 1.5 is sent as "1.5". A null value throws
		// NullPointerException.
		serializer.d(value.toString());
	}
}
