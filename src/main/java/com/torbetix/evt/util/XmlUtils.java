package com.torbetix.evt.util;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
			String txt = nd.getNodeValue();
			if (txt != null) {
				// Only "true", in any case and after trimming, gives true.
				if (txt.trim().equalsIgnoreCase("true"))
					ret = true;
			}
		}

		return ret;
	}
}
