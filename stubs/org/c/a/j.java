/*
 * Stand-in: the SOAP library's generic object (a named element holding named properties) under
 * the obfuscated name. The request body is built as one, and each compound element of a reply is
 * read into one.
 */
package org.c.a;

import java.util.Hashtable;
import java.util.Vector;

public class j implements f {

	final String namespace;
	final String name;
	private final Vector<i> properties = new Vector<i>();

	public j(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/** addProperty */
	public j a(i property) {
		properties.addElement(property);
		return this;
	}

	@Override
	public int a() {
		return properties.size();
	}

	@Override
	public Object a(int index) {
		return properties.elementAt(index).value;
	}

	@Override
	public void a(int index, Object value) {
		properties.elementAt(index).value = value;
	}

	/** getPropertyInfo: copies name, namespace, type and value into info. */
	public void a(int index, i info) {
		i property = properties.elementAt(index);
		info.h = property.h;
		info.namespace = property.namespace;
		info.l = property.l;
		info.value = property.value;
	}

	@Override
	public void a(int index, Hashtable properties, i info) {
		a(index, info);
	}

	/** getProperty(name): the first property of that name; throws if there is none. */
	public Object c(String name) {
		i property = find(name);
		if (property == null) {
			throw new RuntimeException("illegal property: " + name);
		}
		return property.value;
	}

	/** hasProperty */
	public boolean d(String name) {
		return find(name) != null;
	}

	/** getPropertySafely: the value (null when nil), or the default when there is no such property. */
	public Object b(String name, Object defaultValue) {
		i property = find(name);
		return property == null ? defaultValue : property.value;
	}

	private i find(String name) {
		for (i property : properties) {
			if (name.equals(property.h)) {
				return property;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(String.valueOf(name)).append('{');
		for (i property : properties) {
			text.append(property.h).append('=').append(property.value).append("; ");
		}
		return text.append('}').toString();
	}
}
