/*
 * Stand-in: the SOAP library's serialization envelope (SOAP 1.1) under the obfuscated name. It
 * writes the request (headers, then the body object with xsi:type attributes) and reads the
 * reply's Body into generic objects, primitives or a fault. XML reading and writing are handed on
 * to kxml2.
 */
package org.c.a;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class l {

	/** bodyIn: the first element of the reply's Body (a j, a k or a value), or an org.c.c fault. */
	public Object a;
	/** bodyOut */
	public Object b;
	/** headerOut */
	public Element[] d;
	/** encodingStyle, written on the Body when set. */
	public String e;
	/** env, enc, xsi and xsd namespaces. */
	public String g;
	public String h;
	public String i;
	public String j;
	/** implicitTypes: no xsi:type for the xsd types. */
	public boolean o;
	/** dotNet: the body element is written without a prefix, with a plain xmlns attribute. */
	public boolean q;

	private boolean addAdornments = true;
	private final Hashtable<String, Object[]> typeToClass = new Hashtable<String, Object[]>();
	private final Hashtable<Class, Object[]> classToType = new Hashtable<Class, Object[]>();

	/** Only SOAP 1.1 (110) is supported. */
	public l(int version) {
		// Only 110 is accepted in this stub, unlike ksoap2, whose envelope also takes SOAP 1.0 and
		// 1.2 (100 and 120).
		if (version != 110) {
			throw new IllegalArgumentException("unsupported SOAP version: " + version);
		}
		g = "http://schemas.xmlsoap.org/soap/envelope/";
		h = "http://schemas.xmlsoap.org/soap/encoding/";
		i = "http://www.w3.org/2001/XMLSchema-instance";
		j = "http://www.w3.org/2001/XMLSchema";
	}

	/** setAddAdornments: the id and root attributes on the body element. */
	public void a(boolean adornments) {
		addAdornments = adornments;
	}

	/** setOutputSoapObject */
	public void a(Object body) {
		b = body;
	}

	/** addMapping */
	public void a(String namespace, String name, Class type) {
		a(namespace, name, type, null);
	}

	/** addMapping with a marshal; a later mapping of the same class wins for writing. */
	public void a(String namespace, String name, Class type, g marshal) {
		Object[] entry = new Object[] { namespace, name, type, marshal };
		typeToClass.put(namespace + "}" + name, entry);
		classToType.put(type, entry);
	}

	/**
	 * getResponse: null when the body object has no property, the property when it has one, a Vector
	 * of them otherwise. Throws the fault if the reply was one.
	 */
	public Object a() throws org.c.c {
		if (a instanceof org.c.c) {
			throw (org.c.c) a;
		}
		j body = (j) a;
		if (body.a() == 0) {
			return null;
		} else if (body.a() == 1) {
			return body.a(0);
		}
		Vector<Object> values = new Vector<Object>();
		for (int index = 0; index < body.a(); index++) {
			values.addElement(body.a(index));
		}
		return values;
	}

	/** Writes the whole envelope. */
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", i);
		writer.setPrefix("d", j);
		writer.setPrefix("c", h);
		writer.setPrefix("v", g);
		writer.startTag(g, "Envelope");
		writer.startTag(g, "Header");
		if (d != null) {
			for (Element header : d) {
				header.write(writer);
			}
		}
		writer.endTag(g, "Header");
		writer.startTag(g, "Body");
		if (e != null) {
			writer.attribute(g, "encodingStyle", e);
		}
		if (b != null) {
			j body = (j) b;
			String namespace = q ? null : body.namespace;
			writer.startTag(namespace, body.name);
			if (q) {
				writer.attribute(null, "xmlns", body.namespace);
			}
			if (addAdornments) {
				writer.attribute(null, "id", "o0");
				writer.attribute(h, "root", "1");
			}
			writeProperties(writer, body);
			writer.endTag(namespace, body.name);
		}
		writer.endTag(g, "Body");
		writer.endTag(g, "Envelope");
	}

	private void writeProperties(XmlSerializer writer, f object) throws IOException {
		for (int index = 0; index < object.a(); index++) {
			i info = new i();
			object.a(index, new Hashtable(), info);
			String namespace = q ? null : info.namespace;
			writer.startTag(namespace, info.h);
			writeValue(writer, object.a(index), info.l);
			writer.endTag(namespace, info.h);
		}
	}

	private void writeValue(XmlSerializer writer, Object value, Object declared) throws IOException {
		if (value == null) {
			writer.attribute(i, "null", "true");
			return;
		}
		Class type = (declared instanceof Class && declared != Object.class) ? (Class) declared
				: value.getClass();
		Object[] entry = classToType.get(type);
		if (entry == null) {
			entry = xsdType(type);
		}
		if (entry == null && value instanceof j) {
			entry = new Object[] { ((j) value).namespace, ((j) value).name };
		}
		if (entry == null && value instanceof f) {
			entry = new Object[] { j, "anyType" };
		}
		// A Vector value ends here and throws in this stub, whereas ksoap2 writes a Vector as a
		// SOAP-ENC:Array.
		if (entry == null) {
			throw new RuntimeException("Cannot serialize: " + value);
		}
		if (!o || !j.equals(entry[0])) {
			writer.attribute(i, "type", writer.getPrefix((String) entry[0], true) + ":" + entry[1]);
		}
		if (entry.length > 3 && entry[3] != null) {
			((g) entry[3]).a(writer, value);
		} else if (value instanceof f) {
			writeProperties(writer, (f) value);
		} else {
			writer.text(value.toString());
		}
	}

	private Object[] xsdType(Class type) {
		String name = type == String.class ? "string" : type == Integer.class ? "int"
				: type == Long.class ? "long" : type == Boolean.class ? "boolean" : null;
		return name == null ? null : new Object[] { j, name };
	}

	/** Reads a reply: the Envelope, an optional Header (skipped), and the first element of the Body. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "Envelope");
		String envelope = parser.getNamespace();
		parser.nextTag();
		if ("Header".equals(parser.getName())) {
			// The Header is skipped and its elements are dropped, while ksoap2 keeps them in
			// headerIn.
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, envelope, "Body");
		a = null;
		if (parser.nextTag() == XmlPullParser.START_TAG) {
			if ("Fault".equals(parser.getName()) && envelope.equals(parser.getNamespace())) {
				org.c.c fault = new org.c.c();
				fault.parse(parser);
				a = fault;
			} else {
				a = read(parser);
			}
		}
	}

	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		if ("true".equals(parser.getAttributeValue(i, "nil"))
				|| "true".equals(parser.getAttributeValue(i, "null"))) {
			skip(parser);
			return null;
		}
		String type = parser.getAttributeValue(i, "type");
		if (type != null) {
			int colon = type.indexOf(':');
			String typeNamespace = parser.getNamespace(colon < 0 ? "" : type.substring(0, colon));
			String typeName = type.substring(colon + 1);
			Object[] entry = typeToClass.get(typeNamespace + "}" + typeName);
			// Only mappings with a marshal take part in reading; a class mapped without one is
			// read as a generic j, unlike ksoap2, which builds an instance of the mapped class.
			if (entry != null && entry[3] != null) {
				i expected = new i();
				expected.h = name;
				expected.l = entry[2];
				// A parse error inside a marshal comes out as an IOException, as it always has here.
				try {
					return ((g) entry[3]).a(parser, typeNamespace, typeName, expected);
				} catch (XmlPullParserException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
			if (j.equals(typeNamespace)) {
				if ("string".equals(typeName)) {
					return parser.nextText();
				} else if ("int".equals(typeName)) {
					return Integer.valueOf(parser.nextText().trim());
				} else if ("long".equals(typeName)) {
					return Long.valueOf(parser.nextText().trim());
				} else if ("boolean".equals(typeName)) {
					String text = parser.nextText().trim();
					return Boolean.valueOf("true".equals(text) || "1".equals(text));
				}
			}
		}
		// No href or id multi-reference is resolved: ksoap2 follows href to the referenced
		// element, but here such an element has no children and reads as an empty j.
		j object = null;
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (object == null) {
					object = new j(namespace, name);
				}
				i property = new i();
				property.h = parser.getName();
				property.namespace = parser.getNamespace();
				property.value = read(parser);
				object.a(property);
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		if (object == null && text.length() > 0) {
			return new k(text.toString());
		}
		return object != null ? object : new j(namespace, name);
	}

	/** Moves from a start tag to its end tag. */
	public static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
	}
}
