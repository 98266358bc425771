/*
 * Stand-in: the SOAP library's primitive value (the text of an untyped leaf element) under the
 * obfuscated name.
 */
package org.c.a;

public class k {

	private final String value;

	/**
	 * Keeps only the text; ksoap2's SoapPrimitive also holds the element's namespace and name.
	 */
	public k(String value) {
		this.value = value;
	}

	/** The text. */
	@Override
	public String toString() {
		return value;
	}
}
