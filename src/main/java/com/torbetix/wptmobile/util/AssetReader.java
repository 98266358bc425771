/*
 * Converts hex-nibble track data to text through one static method that keeps no state.
 */
package com.torbetix.wptmobile.util;

import java.util.Locale;

/**
 * Reads card data held as hex nibbles.
 */
public class AssetReader {

	/**
	 * Turns track 2 equivalent data in hex nibbles (digits, 'D' as field separator, 'F' as pad)
	 * into track 2 text, with '=' as the separator, e.g. "4111D2512201F" gives "4111=2512201".
	 *
	 * @param data the nibbles
	 * @return the track 2 text, or null for null
	 */
	public static String decode(String data) {
		if (data == null) {
			return null;
		}
		// Upper-casing first makes lowercase 'd' and 'f' count too. Every 'D' becomes '=' and
		// every 'F' is removed, wherever it stands.
		return data.toUpperCase(Locale.US).replace('D', '=').replace("F", "");
	}

}
