/*
 * Stand-in card reader: the small BER-TLV codec the reader stand-in uses for the templates it is
 * sent (E0) and the ones it answers with (E1..E6, 6F). Tags are held as ints, e.g. 0xDFAE02.
 */
package com.torbetix.standin.reader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

final class Tlv {
	final int tag;
	final byte[] value;
	final List<Tlv> children = new ArrayList<Tlv>();

	private Tlv(int tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	static Tlv of(int tag, byte[] value) {
		return new Tlv(tag, value == null ? new byte[0] : value);
	}

	static Tlv of(int tag, String ascii) {
		return of(tag, ascii.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	static Tlv template(int tag, Tlv... children) {
		Tlv t = new Tlv(tag, null);
		for (Tlv c : children)
			if (c != null)
				t.children.add(c);
		return t;
	}

	Tlv add(Tlv child) {
		if (child != null)
			children.add(child);
		return this;
	}

	boolean isConstructed() {
		return (firstByte(tag) & 0x20) != 0;
	}

	/** Direct child with the tag, or null. */
	Tlv find(int childTag) {
		for (Tlv c : children)
			if (c.tag == childTag)
				return c;
		return null;
	}

	byte[] bytes(int childTag) {
		Tlv c = find(childTag);
		return c == null ? null : c.value;
	}

	byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] body;
		if (value == null) {
			ByteArrayOutputStream inner = new ByteArrayOutputStream();
			for (Tlv c : children) {
				byte[] e = c.encode();
				inner.write(e, 0, e.length);
			}
			body = inner.toByteArray();
		} else {
			body = value;
		}
		if (tag > 0xFFFF)
			out.write(tag >> 16);
		if (tag > 0xFF)
			out.write(tag >> 8);
		out.write(tag);
		if (body.length < 0x80) {
			out.write(body.length);
		} else if (body.length < 0x100) {
			out.write(0x81);
			out.write(body.length);
		} else {
			out.write(0x82);
			out.write(body.length >> 8);
			out.write(body.length);
		}
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	/** Parses a run of TLVs; constructed ones are parsed into children. Bad input stops the run. */
	static List<Tlv> parse(byte[] data, int off, int len) {
		List<Tlv> list = new ArrayList<Tlv>();
		int end = off + len;
		int i = off;
		while (i < end) {
			if ((data[i] & 0xFF) == 0x00 || (data[i] & 0xFF) == 0xFF) {
				i++;
				continue;
			}
			int tag = data[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				do {
					if (i >= end)
						return list;
					tag = (tag << 8) | (data[i] & 0xFF);
				} while ((data[i++] & 0x80) != 0);
			}
			if (i >= end)
				return list;
			int length = data[i++] & 0xFF;
			if (length == 0x81) {
				if (i >= end)
					return list;
				length = data[i++] & 0xFF;
			} else if (length == 0x82) {
				if (i + 1 >= end)
					return list;
				length = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
				i += 2;
			} else if (length > 0x80) {
				return list;
			}
			if (i + length > end)
				return list;
			Tlv t;
			if ((firstByte(tag) & 0x20) != 0) {
				t = new Tlv(tag, null);
				t.children.addAll(parse(data, i, length));
			} else {
				byte[] v = new byte[length];
				System.arraycopy(data, i, v, 0, length);
				t = new Tlv(tag, v);
			}
			list.add(t);
			i += length;
		}
		return list;
	}

	/** The first template with the tag in the data, or null. */
	static Tlv parseTemplate(byte[] data, int wantedTag) {
		if (data == null)
			return null;
		for (Tlv t : parse(data, 0, data.length))
			if (t.tag == wantedTag)
				return t;
		return null;
	}

	private static int firstByte(int tag) {
		if (tag > 0xFFFF)
			return (tag >> 16) & 0xFF;
		if (tag > 0xFF)
			return (tag >> 8) & 0xFF;
		return tag & 0xFF;
	}
}
