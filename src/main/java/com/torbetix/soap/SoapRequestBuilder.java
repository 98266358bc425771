/*
 * Turns request objects into the SOAP body text that StoreManagerServiceHelper signs, blanks
 * properties named SC, and creates the four digest header elements. serializeElements reads each
 * object index by index through its a methods and picks the element form from the value put in the
 * i object's l field, escaping string values through escapeXml and escapeChar. buildEnvelope wraps
 * each serialized object in a prefixed, typed element and then strips declarations and type
 * attributes with one regular expression.
 */
package com.torbetix.soap;

import java.util.Hashtable;

import org.c.a.f;
import org.c.a.h;
import org.c.a.i;
import org.kxml2.kdom.Element;

public class SoapRequestBuilder {
	private static SoapRequestBuilder instance = null;

	public static SoapRequestBuilder getInstance() {
		// instanceof is false for null, so the first call creates the instance and later calls
		// return that same one.
		if (!(instance instanceof SoapRequestBuilder)) {
			instance = new SoapRequestBuilder();
		}
		return instance;
	}

	/**
	 * Escapes one character for XML text. Characters from U+00A0 upward become hex references, so
	 * U+00E9 gives "&#xE9;". The characters ", &, < and > become named entities, and everything
	 * else is kept as is.
	 */
	public static String escapeChar(char character) {
		String result;
		// The test is on UTF-16 code units, so a character outside the BMP is escaped as two
		// surrogates: U+1F600 becomes "&#xD83D;&#xDE00;".
		if (character >= '\u00a0') {
			result = "&#x" + Integer.toHexString(character).toUpperCase()
					+ ";";
		} else {
			if (character == '"') {
				result = "&quot;";
			} else {
				if (character == '&') {
					result = "&amp;";
				} else {
					if (character == '<') {
						result = "&lt;";
					} else {
						if (character == '>') {
							result = "&gt;";
						} else {
							result = "" + character;
						}
					}
				}
			}
		}
		return result;
	}

	private String serializeElements(Object object) {
		String xml = "";
		if (object != null) {
			// Any non-null object must implement f, or this cast throws ClassCastException.
			f serializable = (f) object;
			for (int index = 0; index < serializable.a(); index++) {
				i propertyInfo = new i();
				serializable.a(index, new Hashtable(), propertyInfo);
				if (propertyInfo.l.equals(i.a)) {
					xml = xml + "<" + propertyInfo.h
							+ " xsi:type=\"d:anyType\">";
					xml = xml + serializeElements((f) serializable.a(index));
					xml = xml + "</" + propertyInfo.h + ">";
				} else if (propertyInfo.l.equals(i.b)) {
					// Three cases: a value other than null, "" or the text "null" is written
					// escaped, so "A&B" gives <name xsi:type="d:string">A&amp;B</name>; "" gives a
					// self-closing d:string element; null or "null" gives an xsi:null element.
					if ((serializable.a(index) != null)
							&& (!serializable.a(index).equals(""))
							&& (!serializable.a(index).equals("null"))) {
						xml = xml + "<" + propertyInfo.h
								+ " xsi:type=\"d:string\">"
								+ escapeXml(serializable.a(index).toString()) + "</"
								+ propertyInfo.h + ">";
					} else if ((serializable.a(index) != null)
							&& (!serializable.a(index).equals("null"))) {
						xml = xml + "<" + propertyInfo.h
								+ " xsi:type=\"d:string\"/>";
					} else {
						xml = xml + "<" + propertyInfo.h
								+ " xsi:null=\"true\"/>";
					}
				} else if (propertyInfo.l.equals(i.c)) {
					// The value is appended by string concatenation, so statusCode 200 gives
					// <statusCode xsi:type="d:int">200</statusCode>.
					xml = xml + "<" + propertyInfo.h
							+ " xsi:type=\"d:int\">" + serializable.a(index) + "</"
							+ propertyInfo.h + ">";
				} else {
					if (propertyInfo.l.equals(i.e)) {
						xml = xml + "<" + propertyInfo.h
								+ " xsi:type=\"d:boolean\">" + serializable.a(index)
								+ "</" + propertyInfo.h + ">";
					} else {
						// Here the value must be a byte[], which is passed to org.b.a.a_2.a and
						// tagged c:base64.
						if (propertyInfo.l.equals(h.a)) {
							xml = xml
									+ "<"
									+ propertyInfo.h
									+ " xsi:type=\"c:base64\">"
									+ org.b.a.a_2.a((byte[]) serializable.a(index)) + "</"
									+ propertyInfo.h + ">";
						} else {
							System.out.println("in other part");
						}
					}
				}
			}
		}
		return xml;
	}

	public static String escapeXml(String text) {
		// Builds the result with one escapeChar call per char, so "a<b" becomes "a&lt;b"; a null
		// text throws NullPointerException at toCharArray.
		String result = "";
		char[] characters = text.toCharArray();
		for (int index = 0; index < characters.length; index++) {
			result = result + escapeChar(characters[index]);
		}
		return result;
	}

	/**
	 * Clears the value of every non-empty property named "SC".
	 */
	private Object blankSecureFields(Object object) {
		if (object != null) {
			f serializable = (f) object;
			for (int index = 0; index < serializable.a(); index++) {
				i propertyInfo = new i();
				serializable.a(index, new Hashtable(), propertyInfo);
				// The name test ignores case, so "sc" also matches; values that are null, "" or
				// the text "null" are left alone.
				if ((serializable.a(index) != null)
						&& (!serializable.a(index).equals(""))
						&& (!serializable.a(index).equals("null"))
						&& (propertyInfo.h.equalsIgnoreCase("SC"))) {
					// Writes through a(index, Object) on the object itself, so the caller's object
					// is changed and the same reference is returned.
					serializable.a(index, "");
				}
			}
		}
		return object;
	}

	public String buildEnvelope(Object[] objects,
			String methodName, String namespace,
			String[] elementNames, String[] typeNames) {
		String xml = null;
		if ((objects != null) && (objects.length > 0)) {
			int length = objects.length;
			if (methodName.equalsIgnoreCase("userAppLogRetrieval"))
				xml = "<soapenv:Body><" + methodName
						+ " xmlns=\"http://logservice.api.yes.com\">";
			else {
				xml = "<soapenv:Body><" + methodName
						+ " xmlns=\"http://easyvhello.api.yes/\">";
			}
			// elementNames and typeNames are indexed alongside objects and must be at least as
			// long. Each wrapper gets its own prefix, so objects[0] with element "req" and type
			// "T" opens <req xsi:type="n0:T" xmlns:n0="..."> with namespace as the quoted value.
			for (int j = 0; j < length; j++) {
				xml = xml
						+ "<"
						+ elementNames[j]
						+ " xsi:type=\"n"
						+ j
						+ ":"
						+ typeNames[j]
						+ "\" "
						+ "xmlns:n" + j + "=" + "\"" + namespace + "\"" + ">";
				xml = xml + serializeElements(objects[j]);
				xml = xml + "</" + elementNames[j] + ">";
			}
			xml = xml + "</" + methodName + ">";
			xml = xml + "</soapenv:Body>";
			// Removes namespace declarations, type attributes and XML declarations
			xml = xml
					.replaceAll(
							"(\\s*xmlns:ns\\d=\"easyvhello.api.yes\"\\s*)|(\\s*xmlns\\d=\"easyvhello.api.yes\"\\s*)|(\\s*xmlns:ns\\d=\"storemanager.request.objects.easyvhello.api.yes\"\\s*)|(\\s*xmlns:n0\\d=\"storemanager.request.objects.easyvhello.api.yes\"\\s*)|(\\s*xmlns:ns\\d=\"logservice.api.yes\"\\s*)|(\\s*xmlns\\d=\"logservice.api.yes\"\\s*)|(\\s*xmlns:ns\\d=\"request.objects.logservice.api.yes\"\\s*)|(\\s*xmlns:n0\\d=\"request.objects.logservice.api.yes\"\\s*)|(\\s*ns\\d:\\s*)|(\\s*xmlns=\"(http|https?)://easyvhello.api.yes\"\\s*)|(\\s*xmlns:soapenv=\"(http|https?)://schemas.xmlsoap.org/soap/envelope/\"\\s*)|(\\s*xsi:nil=\"true\"\\s*)|(\\s*xmlns:xsi=\"(http|https?)://www.w3.org/2001/XMLSchema-instance\"\\s*)|(\\s*\"\\b(http|https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]\"\\s*)|(\\s*xmlns:ns\\d=\\s*)|(\\s*<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>\\s*)|(\\s*<\\?xml version=\"1.0\" encoding=\"\"\\?>\\s*)|(\\s*xsi:type=\"d:string\" xmlns:xsi=\\s*)|(\\s*xsi:type=\"d:boolean\" xmlns:xsi=\\s*)|(\\s*xsi:type=\"d:anyType\" xmlns:xsi=\\s*)|(\\s*xsi:type=\"d:int\" xmlns:xsi=\\s*)|(\\s*xsi:type=\"d:string\"\\s*)|(\\s*xsi:null=\"true\"\\s*)|(\\s*xsi:type=\"d:int\"\\s*)|(\\s*xsi:type=\"d:boolean\"\\s*)|(\r)",
							"");
		}
		return xml;
	}

	public Object[] clearSecureValues(Object[] objects) {
		Object[] clearedObjects = null;
		if ((objects != null) && (objects.length > 0)) {
			// A new array is returned, but its elements are the same objects after blanking, so
			// the caller's objects lose their SC values too.
			clearedObjects = new Object[objects.length];
			int length = objects.length;
			for (int i = 0; i < length; i++) {
				clearedObjects[i] = blankSecureFields(objects[i]);
			}
		}
		return clearedObjects;
	}

	public Element[] createDigestHeaders(String digest, String nonce,
			String timestamp, String userId) {
		// Elements are ordered Digest, UserId, Nonce, TimeStamp, which differs from the parameter
		// order.
		Element[] headers = new Element[4];
		headers[0] = new Element().createElement(null, "Digest");
		// Child type 4 is kXML's Node.TEXT, so each element carries its value as text.
		headers[0].addChild(4, digest);
		headers[1] = new Element().createElement(null, "UserId");
		headers[1].addChild(4, userId);
		headers[2] = new Element().createElement(null, "Nonce");
		headers[2].addChild(4, nonce);
		headers[3] = new Element().createElement(null, "TimeStamp");
		headers[3].addChild(4, timestamp);
		return headers;
	}
}
