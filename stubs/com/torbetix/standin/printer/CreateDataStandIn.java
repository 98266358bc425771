/*
 * Stand-in for the printer SDK's native bitmap-to-raster library ("createdata"), which is not to
 * be had: the conversion its native methods do for the SDK's Java callers, in plain Java (the
 * Robolectric shadows of PrintData and PrinterModel hand on to it).
 * - byteFileWrite: appends (or, for the first band, writes) a band of the bitmap's ARGB pixels to
 *   the pixel file, four bytes each, big-endian.
 * - makeOneBitBitmap: reads the width x height pixels back, scales them to the size the caller
 *   worked out (nearest pixel), lays them on white paper (alpha), turns them 90 degrees clockwise
 *   for landscape, and makes them one bit a dot (1 = ink, rows padded to whole bytes, leftmost dot
 *   in the top bit) by the caller's halftone: 0 a plain threshold, 1 a pattern dither (4 x 4
 *   ordered), 2 error diffusion (Floyd-Steinberg).
 * - oneBitBitmapToRaster: the caller's init data, then one raster line for each line of the page,
 *   as wide as the line dots the caller names, with the bitmap placed at the caller's top and left
 *   margins, each line sent as G nL nH and its bytes in TIFF (PackBits) compression as the MW
 *   models' init data selects with M 02, and SUB 1A to print the page.
 * It depends on the JDK only.
 */
package com.torbetix.standin.printer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CreateDataStandIn {
	private static final int[][] BAYER = {
		{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

	private CreateDataStandIn() {
	}

	/** Writes count pixels to the file, after what it holds when append is set; false on failure. */
	public static boolean byteFileWrite(int[] pixels, int count, String path, boolean append) {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path, append)))) {
			for (int i = 0; i < count; i++)
				out.writeInt(pixels[i]);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The one-bit bitmap of the width x height pixels in the file, scaled to outWidth x outHeight
	 * (outHeight x outWidth when rotated), or null when the file does not hold them.
	 */
	public static byte[] makeOneBitBitmap(String path, int width, int height, int halftone, boolean rotate,
			int outWidth, int outHeight) {
		if (width <= 0 || height <= 0 || outWidth <= 0 || outHeight <= 0)
			return null;
		int[] pixels = new int[width * height];
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = in.readInt();
		} catch (IOException e) {
			return null;
		}
		int w = rotate ? outHeight : outWidth;
		int h = rotate ? outWidth : outHeight;
		int[] grey = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Turned clockwise, the image's top row becomes the right-hand column.
				int sx = rotate ? y : x;
				int sy = rotate ? outHeight - 1 - x : y;
				grey[y * w + x] = grey(pixels[(sy * height / outHeight) * width + sx * width / outWidth]);
			}
		}
		int rowBytes = (w + 7) / 8;
		byte[] bits = new byte[rowBytes * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int g = grey[y * w + x];
				boolean ink;
				if (halftone == 1) {
					ink = g * 16 < BAYER[y % 4][x % 4] * 255 + 128;
				} else {
					ink = g < 128;
					if (halftone == 2) {
						int error = g - (ink ? 0 : 255);
						spread(grey, w, h, x + 1, y, error * 7 / 16);
						spread(grey, w, h, x - 1, y + 1, error * 3 / 16);
						spread(grey, w, h, x, y + 1, error * 5 / 16);
						spread(grey, w, h, x + 1, y + 1, error / 16);
					}
				}
				if (ink)
					bits[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
			}
		}
		return bits;
	}

	/**
	 * The raster job: init data, lines raster lines of lineDots dots holding the width x height
	 * bitmap at (left, top), and SUB.
	 */
	public static byte[] oneBitBitmapToRaster(byte[] bits, int width, int height, int lineDots, int lines,
			int top, int left, byte[] init, int initSize) {
		if (bits == null || lineDots <= 0)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(init, 0, initSize);
		int rowBytes = (width + 7) / 8;
		for (int line = 0; line < lines; line++) {
			byte[] row = new byte[(lineDots + 7) / 8];
			int y = line - top;
			for (int x = 0; y >= 0 && y < height && x < width; x++) {
				int dot = left + x;
				if ((bits[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0 && dot >= 0 && dot < lineDots)
					row[dot / 8] |= 0x80 >> (dot % 8);
			}
			byte[] packed = packBits(row);
			out.write('G');
			out.write(packed.length & 0xFF);
			out.write(packed.length >> 8);
			out.write(packed, 0, packed.length);
		}
		out.write(0x1A);
		return out.toByteArray();
	}

	/** Grey level 0 (black) to 255 of an ARGB pixel laid on white. */
	private static int grey(int argb) {
		int a = argb >>> 24;
		int r = 255 - a * (255 - (argb >> 16 & 0xFF)) / 255;
		int g = 255 - a * (255 - (argb >> 8 & 0xFF)) / 255;
		int b = 255 - a * (255 - (argb & 0xFF)) / 255;
		return (299 * r + 587 * g + 114 * b) / 1000;
	}

	private static void spread(int[] grey, int w, int h, int x, int y, int error) {
		if (x >= 0 && x < w && y < h)
			grey[y * w + x] += error;
	}

	/** PackBits: runs of 2 to 128 equal bytes as 1 - n and the byte, others as n - 1 and the bytes. */
	private static byte[] packBits(byte[] row) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < row.length) {
			int run = 1;
			while (i + run < row.length && run < 128 && row[i + run] == row[i])
				run++;
			if (run > 1) {
				out.write(1 - run);
				out.write(row[i]);
				i += run;
				continue;
			}
			int start = i++;
			while (i < row.length && i - start < 128 && (i + 1 >= row.length || row[i] != row[i + 1]))
				i++;
			out.write(i - start - 1);
			out.write(row, start, i - start);
		}
		return out.toByteArray();
	}
}
