/*
 * Turns hexadecimal text into bytes: decode reads the string two characters at a time, and
 * fromDigit maps each character of either case to its 4-bit value or throws
 * IllegalArgumentException.
 */
package com.torbetix.evt.util;

public final class Hex {

	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static int fromDigit(char digit) {
		if (digit >= '0' && digit <= '9')
			return digit - '0';
		if (digit >= 'A' && digit <= 'F')
			return digit - 'A' + 10;
		if (digit >= 'a' && digit <= 'f')
			return digit - 'a' + 10;
		throw new IllegalArgumentException(
				"Hex.fromDigit : Not a valid Hex character - " + digit);
	}

	public static byte[] decode(String str) {
		int len = str.length();
		// Odd lengths round up, so "ABC" gives two bytes, 0x0A then 0xBC; an empty string gives an
		// empty array.
		byte data[] = new byte[(len + 1) / 2];
		int x = 0;
		int l = 0;
		// an odd-length string starts with a single low nibble
		if (len % 2 == 1)
			data[l++] = (byte) fromDigit(str.charAt(x++));
		if (len > 1) {
			while (x < len) {
				char c = str.charAt(x++);
				char c2 = str.charAt(x++);
				data[l++] = (byte) (fromDigit(c) << 4 | fromDigit(c2));
			}
		}
		return data;
	}

}
