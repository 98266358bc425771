/*
 * Stand-in for the printer SDK's native library, Robolectric glue: the shadow of PrinterModel's
 * native raster method, handing on to CreateDataStandIn. Like the library it sets the model's
 * write size to the raster's length (no Java code sets it for the MW models, and the send uses
 * it). oneBitBitmapToRasterPj (PocketJet only, reached by no path of the app) is not stood in
 * for. Its other methods run as written. Registered in src/test/resources/robolectric.properties.
 */
package com.torbetix.standin.printer;

import com.obvovan.ptouch.sdk.PrinterModel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Only oneBitBitmapToRaster is replaced. Every other PrinterModel method runs its own Java code
 * and still reads writeSize as that code defines.
 */
@Implements(PrinterModel.class)
public class ShadowPrinterModel {

	/**
	 * The bitmap, its width and height, the line width in dots, the page length in lines, the top
	 * and left margins, the init data and its length; the last argument (0 for MW and PT, 1 for the
	 * other models) is not read.
	 */
	@Implementation
	protected static byte[] oneBitBitmapToRaster(byte[] bits, int width, int height, int lineDots, int lines,
			int top, int left, byte[] init, int initSize, int type) {
		// Every argument except the unread type is handed on in the same order.
		byte[] raster = CreateDataStandIn.oneBitBitmapToRaster(bits, width, height, lineDots, lines, top, left,
				init, initSize);
		// writeSize is changed only when a raster was produced. A null result leaves whatever size
		// an earlier call set, and the null goes back to the caller.
		if (raster != null)
			ReflectionHelpers.setStaticField(PrinterModel.class, "writeSize", raster.length);
		return raster;
	}
}
