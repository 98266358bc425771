/*
 * Stand-in: the XML DOM element under the obfuscated name (used for SOAP header elements).
 * Hands on to kxml2's org.kxml2.kdom.Element.
 */
package org.d.b;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlSerializer;

public class a_2 {

	private final Element element;

	public a_2() {
		this(new Element());
	}

	private a_2(Element element) {
		this.element = element;
	}

	/** createElement: a new element; a null namespace means none. */
	public a_2 a(String namespace, String name) {
		return new a_2(element.createElement(namespace == null ? "" : namespace, name));
	}

	/** addChild; type 4 is text. A null child throws NullPointerException. */
	public void a(int type, Object child) {
		element.addChild(type, child);
	}

	/** Writes the element and its children. */
	public void write(XmlSerializer serializer) throws IOException {
		element.write(serializer);
	}
}
