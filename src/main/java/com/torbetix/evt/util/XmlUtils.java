package com.torbetix.evt.util;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The Class XmlUtils is used to parse xml
 */
public class XmlUtils {

	/**
	 * Instantiates a new xml utils.
	 */
	public XmlUtils() {
	}

	/**
	 * Gets the elementtext in xml
	 * 
	 * @param el
	 *            is the parent element
	 * @return returns the associated value
	 */
	public String getElementText(Element el) {
		// Returns an empty string, never null, when the element is null or its first child is not
		// character data.
		String ret = "";
		if (el != null) {
			Node nd = el.getFirstChild();
			if (nd instanceof CharacterData) {
				CharacterData cd = (CharacterData) nd;
				ret = cd.getData();
			}
		}

		return ret;
	}

	/**
	 * Reads a reply's Status as an int; a non-numeric status is reported as -1.
	 */
	public static int parseStatus(String status) {
		try {
			return Integer.parseInt(status);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Gets the boolean value of property
	 * 
	 * @param el
	 *            is the parent element
	 * @return returns the associated boolean value
	 */
	public boolean readBoolean(Element el) {
		boolean ret = false;
		if (el != null) {
			Node nd = el.getFirstChild();
			String txt = nd != null ? nd.getNodeValue() : null;
			if (txt != null) {
				// Only "true", in any case and after trimming, gives true.
				if (txt.trim().equalsIgnoreCase("true"))
					ret = true;
			}
		}

		return ret;
	}

	/**
	 * Parses the reply with DOCTYPE and external entities refused, as the dataset parsers do.
	 */
	public Document parseDocument(String xmlString) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// not every parser supports these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource source = new InputSource();
		source.setCharacterStream(new StringReader(xmlString));
		return builder.parse(source);
	}
}
