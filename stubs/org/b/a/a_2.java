/*
 * Stand-in: the SOAP library's Base64 codec under the obfuscated name. Standard alphabet with '='
 * padding; "\r\n" follows every 15th group of four characters (every 60 characters).
 */
package org.b.a;

import java.io.ByteArrayOutputStream;

public class a_2 {

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/** encode */
	public static String a(byte[] data) {
		StringBuilder out = new StringBuilder(data.length * 4 / 3 + 8);
		int groups = 0;
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			out.append(ALPHABET[(n >> 18) & 63]).append(ALPHABET[(n >> 12) & 63]);
			out.append(i + 1 < data.length ? ALPHABET[(n >> 6) & 63] : '=');
			out.append(i + 2 < data.length ? ALPHABET[n & 63] : '=');
			if (++groups % 15 == 0) {
				out.append("\r\n");
			}
		}
		return out.toString();
	}

	/** decode; characters up to ' ' are skipped, decoding stops at '='. */
	public static byte[] a(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
		int n = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch <= ' ') {
				continue;
			}
			if (ch == '=') {
				break;
			}
			n = (n << 6) | value(ch);
			if (++count == 4) {
				out.write(n >> 16);
				out.write(n >> 8);
				out.write(n);
				n = 0;
				count = 0;
			}
		}
		if (count == 3) {
			out.write(n >> 10);
			out.write(n >> 2);
		} else if (count == 2) {
			out.write(n >> 4);
		}
		return out.toByteArray();
	}

	private static int value(char ch) {
		if (ch >= 'A' && ch <= 'Z') {
			return ch - 'A';
		} else if (ch >= 'a' && ch <= 'z') {
			return ch - 'a' + 26;
		} else if (ch >= '0' && ch <= '9') {
			return ch - '0' + 52;
		} else if (ch == '+') {
			return 62;
		} else if (ch == '/') {
			return 63;
		}
		throw new IllegalArgumentException("Illegal character: " + ch);
	}
}
