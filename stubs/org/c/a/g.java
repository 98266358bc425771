/*
 * Stand-in: the SOAP library's marshal interface (reads and writes one XML schema type) under the
 * obfuscated name.
 */
package org.c.a;

import java.io.IOException;

public interface g {

	/** readInstance: reads the value of the element the parser is on. */
	Object a(org.e.a.a_2 parser, String namespace, String name, i expected) throws IOException;

	/** writeInstance: writes the value as the element's content. */
	void a(org.e.a.c writer, Object value) throws IOException;

	/** register: adds this marshal's mappings to the envelope. */
	void a(l envelope);
}
