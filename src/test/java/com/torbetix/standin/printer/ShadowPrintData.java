/*
 * Stand-in for the printer SDK's native library, Robolectric glue: the shadow of PrintData's
 * native methods (the pixel file and the one-bit bitmap), handing on to CreateDataStandIn. Its
 * other methods run as written. Registered in src/test/resources/robolectric.properties.
 */
package com.torbetix.standin.printer;

import com.obvovan.ptouch.sdk.PrintData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintData.class)
public class ShadowPrintData {

	/**
	 * Writes the pixel file through CreateDataStandIn with the same four arguments and returns its
	 * boolean result unchanged.
	 */
	@Implementation
	protected static boolean byteFileWrite(int[] pixels, int count, String path, boolean append) {
		return CreateDataStandIn.byteFileWrite(pixels, count, path, append);
	}

	/**
	 * The form PrinterModel calls (last argument 1): the pixel file, its width and height, the
	 * halftone, 1, rotation, the scale and the scaled width and height. The PocketJet form (last
	 * argument 0, with a print area, gamma table and model in their place) is not stood in for:
	 * no path of the app prints to a PocketJet, and it gets null, the callers' "no bitmap".
	 */
	@Implementation
	protected static byte[] makeOneBitBitmap(String path, int width, int height, int halftone, int one,
			boolean rotate, double scale, int outWidth, int outHeight, int form) {
		// Any form other than 1 returns null without touching the pixel file.
		if (form != 1)
			return null;
		// The scale and the argument named one are not passed on. The scaled size reaches
		// CreateDataStandIn only as outWidth and outHeight.
		return CreateDataStandIn.makeOneBitBitmap(path, width, height, halftone, rotate, outWidth, outHeight);
	}
}
