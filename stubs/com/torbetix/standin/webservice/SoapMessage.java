/*
 * Part of the web-service stand-in (see WebServiceStandIn): not the app's code. Reads a SOAP 1.1
 * request (as a ksoap2-style client writes it: SOAP encoding, typed leaves, i:null, href
 * references) with the JDK's DOM parser, and writes the replies: SOAP envelopes, faults and the
 * plain XML documents the transaction service returns inside its envelope.
 */
package com.torbetix.standin.webservice;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A parsed SOAP request: its operation, its header entries and its parameters.
 */
final class SoapMessage {

	static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** The local name of the first Body element. */
	final String operation;

	/** The namespace of the first Body element. */
	final String operationNamespace;

	/** Header entries by local name (for example Digest, UserId, Nonce, TimeStamp). */
	final Map<String, String> header = new HashMap<String, String>();

	/** Leaf values of the parameters, in document order, by local name. */
	private final List<String[]> leaves = new ArrayList<String[]>();

	/** The operation element. */
	final Element element;

	private final Map<String, Element> ids = new HashMap<String, Element>();

	private SoapMessage(Element envelope) {
		Element body = null;
		for (Element e : children(envelope)) {
			if ("Header".equals(e.getLocalName())) {
				for (Element h : children(e)) {
					header.put(h.getLocalName(), h.getTextContent().trim());
				}
			} else if ("Body".equals(e.getLocalName())) {
				body = e;
			}
		}
		if (body == null || children(body).isEmpty()) {
			throw new SoapFault("Client", "400", "no Body element");
		}
		for (Element e : children(body)) {
			if (e.hasAttribute("id")) {
				ids.put(e.getAttribute("id"), e);
			}
		}
		element = children(body).get(0);
		operation = element.getLocalName();
		operationNamespace = element.getNamespaceURI();
		collect(element, 0);
	}

	/**
	 * Parses a SOAP request.
	 *
	 * @param bytes the HTTP body
	 * @return the request
	 */
	static SoapMessage read(byte[] bytes) {
		Document document = parse(bytes);
		Element envelope = document.getDocumentElement();
		if (!"Envelope".equals(envelope.getLocalName()) || !SOAP_ENV.equals(envelope.getNamespaceURI())) {
			throw new SoapFault("Client", "400", "not a SOAP 1.1 envelope");
		}
		return new SoapMessage(envelope);
	}

	/**
	 * Parses an XML document, namespace aware, with DOCTYPEs refused.
	 *
	 * @param bytes the document
	 * @return the document
	 */
	static Document parse(byte[] bytes) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			throw new SoapFault("Client", "400", "malformed XML: " + e.getMessage());
		}
	}

	private void collect(Element parent, int depth) {
		for (Element e : children(parent)) {
			Element target = e;
			String href = e.getAttribute("href");
			if (href.startsWith("#") && ids.containsKey(href.substring(1)) && depth < 8) {
				target = ids.get(href.substring(1));
			}
			if (!children(target).isEmpty()) {
				collect(target, depth + 1);
			} else if ("true".equals(target.getAttributeNS(XSI, "nil"))
					|| "true".equals(target.getAttributeNS(XSI, "null"))) {
				leaves.add(new String[] { e.getLocalName(), null });
			} else {
				leaves.add(new String[] { e.getLocalName(), target.getTextContent() });
			}
		}
	}

	/**
	 * Gets the first non-null leaf of a name, among all parameters.
	 *
	 * @param name the local name
	 * @return the value, or null
	 */
	String get(String name) {
		for (String[] leaf : leaves) {
			if (leaf[0].equals(name) && leaf[1] != null) {
				return leaf[1];
			}
		}
		return null;
	}

	/**
	 * Gets the text of the parameter element of a name, for single-string parameters.
	 *
	 * @param name the parameter name
	 * @return its text, or null
	 */
	String parameter(String name) {
		for (Element e : children(element)) {
			if (name.equals(e.getLocalName())) {
				return e.getTextContent();
			}
		}
		return null;
	}

	static List<Element> children(Node parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * Gets the trimmed text of the first descendant of a name, or null.
	 */
	static String text(Element parent, String name) {
		org.w3c.dom.NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Wraps the content of a reply in a SOAP 1.1 envelope.
	 *
	 * @param operation the operation answered
	 * @param namespace the service namespace
	 * @param content the XML inside the response element
	 * @return the envelope
	 */
	static String envelope(String operation, String namespace, String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV
				+ "\"><soapenv:Body><ns:" + operation + "Response xmlns:ns=\"" + escape(namespace) + "\">"
				+ content + "</ns:" + operation + "Response></soapenv:Body></soapenv:Envelope>";
	}

	static String fault(SoapFault fault) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV
				+ "\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:" + fault.code + "</faultcode><faultstring>"
				+ escape(fault.faultString) + "</faultstring><detail><reason>" + escape(String.valueOf(fault.getMessage()))
				+ "</reason></detail></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
	}

	/**
	 * An element tree for a reply: leaves are strings, branches are Fields. Names may repeat.
	 */
	static final class Fields {

		private final List<Object[]> entries = new ArrayList<Object[]>();

		Fields add(String name, Object value) {
			entries.add(new Object[] { name, value });
			return this;
		}

		String xml(String root) {
			StringBuilder out = new StringBuilder();
			write(root, out);
			return out.toString();
		}

		private void write(String root, StringBuilder out) {
			out.append('<').append(root).append('>');
			for (Object[] entry : entries) {
				String name = (String) entry[0];
				if (entry[1] instanceof Fields) {
					((Fields) entry[1]).write(name, out);
				} else {
					out.append('<').append(name).append('>')
							.append(escape(entry[1] == null ? "" : String.valueOf(entry[1])))
							.append("</").append(name).append('>');
				}
			}
			out.append("</").append(root).append('>');
		}
	}

	/**
	 * A SOAP fault to answer with. In secure mode the app reads the fault string as its status
	 * code, so it is a number.
	 */
	static final class SoapFault extends RuntimeException {

		private static final long serialVersionUID = 1L;

		final String code;

		final String faultString;

		SoapFault(String code, String faultString, String reason) {
			super(reason);
			this.code = code;
			this.faultString = faultString;
		}
	}
}
