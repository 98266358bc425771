/*
 * Stand-in ESC/POS receipt printer: a plain stand-in for the Bluetooth receipt printer (a name
 * holding "SPP") that the app prints to with ESC/POS raster images. It answers nothing: it takes
 * the job's bytes and records them as a printer would act on them: ESC @ (initialise), ESC a n
 * (justification), GS v 0 m xL xH yL yH with its x * y bytes of raster (an image, kept with its
 * width in bytes, height in dots and justification), LF (a line feed, printing the text before it)
 * and text. NUL is ignored; any other control byte is listed as unknown.
 */
package com.torbetix.standin.printer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EscPosPrinterStandIn extends PrinterStandIn {
	private final List<Image> images = Collections.synchronizedList(new ArrayList<Image>());
	private final StringBuilder text = new StringBuilder();
	private int justification;

	/** A raster image as printed: its justification (0 left, 1 centre, 2 right) and dots. */
	public static final class Image {
		public final int justification;
		public final int widthBytes;
		public final int height;
		public final byte[] raster;

		Image(int justification, int widthBytes, int height, byte[] raster) {
			this.justification = justification;
			this.widthBytes = widthBytes;
			this.height = height;
			this.raster = raster;
		}
	}

	/** A printer named "SPP 0001". */
	public EscPosPrinterStandIn() {
		this("SPP 0001", "00:19:01:00:00:01");
	}

	public EscPosPrinterStandIn(String name, String address) {
		super(name, address);
	}

	/** The raster images printed, in order. */
	public List<Image> getImages() {
		synchronized (images) {
			return new ArrayList<Image>(images);
		}
	}

	/** The text printed, each line ended by its line feed. */
	public synchronized String getText() {
		return text.toString();
	}

	@Override
	protected synchronized int command(byte[] data, int pos) {
		int left = data.length - pos;
		int b = u(data, pos);
		if (b == 0x00)
			return 1;
		if (b == 0x0A) {
			text.append('\n');
			log("LF");
			return 1;
		}
		if ((b == 0x1B || b == 0x1D) && left < 2)
			return 0;
		if (b == 0x1B) {
			if (data[pos + 1] == '@') {
				justification = 0;
				log("ESC @");
				return 2;
			}
			if (data[pos + 1] == 'a') {
				if (left < 3)
					return 0;
				justification = u(data, pos + 2) % 48;
				log("ESC a " + justification);
				return 3;
			}
		}
		if (b == 0x1D && data[pos + 1] == 'v') {
			if (left < 8)
				return 0;
			int widthBytes = u(data, pos + 4) | u(data, pos + 5) << 8;
			int height = u(data, pos + 6) | u(data, pos + 7) << 8;
			int size = widthBytes * height;
			if (left < 8 + size)
				return 0;
			images.add(new Image(justification, widthBytes, height, Arrays.copyOfRange(data, pos + 8, pos + 8 + size)));
			log("GS v 0 " + widthBytes + "x" + height);
			return 8 + size;
		}
		if (b < 0x20) {
			log(String.format("unknown %02X", b));
			return 1;
		}
		text.append(new String(data, pos, 1, StandardCharsets.ISO_8859_1));
		return 1;
	}
}
