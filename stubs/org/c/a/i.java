/*
 * Stand-in: the SOAP library's property descriptor (name, namespace, type, value) under the
 * obfuscated name.
 */
package org.c.a;

public class i {

	/** Type constant for a nested object. */
	public static final Class a = Object.class;
	/** Type constant for a string. */
	public static final Class b = String.class;
	/** Type constant for an int. */
	public static final Class c = Integer.class;
	/** Type constant for a boolean. */
	public static final Class e = Boolean.class;

	/** The name. */
	public String h;
	/** The type: a Class, Object (a) by default. */
	public Object l = a;

	String namespace;
	Object value;

	/** setName */
	public void a(String name) {
		h = name;
	}

	/** setValue */
	public void b(Object value) {
		this.value = value;
	}

	/** getName */
	public String b() {
		return h;
	}
}
