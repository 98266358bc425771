/*
 * Stand-in: the SOAP library's serializable-object interface (indexed properties) under the
 * obfuscated name that the request and response classes implement.
 */
package org.c.a;

import java.util.Hashtable;

public interface f {

	/** getProperty */
	Object a(int index);

	/** getPropertyCount */
	int a();

	/** setProperty */
	void a(int index, Object value);

	/** getPropertyInfo: fills the name (h) and the type (l) of the property. */
	void a(int index, Hashtable properties, i info);
}
