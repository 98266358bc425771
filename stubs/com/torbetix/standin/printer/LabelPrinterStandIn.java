/*
 * Stand-in label printer: a plain stand-in for the MW-140BT mobile printer that the bundled printer
 * SDK drives over Bluetooth SPP, loaded with A7 paper (74 x 105 mm). It answers the status request
 * ESC i S with its 32-byte status block (head mark 80, size 20, 'B', series and model 32 33, no
 * error, the paper's width and length in mm, status type 00 "reply to a request", phase 00) and
 * takes the job the SDK sends: ESC @ (initialise), ESC i a n (command mode), M n (compression, 02
 * for TIFF / PackBits), G nL nH with n bytes (one raster line, unpacked when compression is on),
 * FF (end of a page, more follow) and SUB 1A (end of the job, print and feed). Each page is kept
 * with its raster lines and the byte that ended it. After SUB it sends the status of a finished
 * print (status type 01) and then of its return to the receiving phase (status type 06, phase 00).
 * NUL is ignored; any other command is listed as unknown.
 */
package com.torbetix.standin.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LabelPrinterStandIn extends PrinterStandIn {
	private static final int PAPER_WIDTH_MM = 74;
	private static final int PAPER_LENGTH_MM = 105;

	private final List<Page> pages = Collections.synchronizedList(new ArrayList<Page>());
	private List<byte[]> lines = new ArrayList<byte[]>();
	private int compression;

	/** A printed page: its raster lines, as unpacked, and the byte that ended it (1A or 0C). */
	public static final class Page {
		public final List<byte[]> lines;
		public final int end;

		Page(List<byte[]> lines, int end) {
			this.lines = Collections.unmodifiableList(lines);
			this.end = end;
		}

		/** The widest line's length in bytes. */
		public int lineBytes() {
			int max = 0;
			for (byte[] line : lines)
				max = Math.max(max, line.length);
			return max;
		}
	}

	/** A printer named "MW-140BT 0001". */
	public LabelPrinterStandIn() {
		this("MW-140BT 0001", "00:80:77:31:01:07");
	}

	public LabelPrinterStandIn(String name, String address) {
		super(name, address);
	}

	/** The pages printed, in order. */
	public List<Page> getPages() {
		synchronized (pages) {
			return new ArrayList<Page>(pages);
		}
	}

	@Override
	protected synchronized int command(byte[] data, int pos) throws IOException {
		int left = data.length - pos;
		int b = u(data, pos);
		switch (b) {
		case 0x00:
			return 1;
		case 0x1B:
			if (left < 2)
				return 0;
			if (data[pos + 1] == '@') {
				compression = 0;
				lines = new ArrayList<byte[]>();
				log("ESC @");
				return 2;
			}
			if (data[pos + 1] != 'i') {
				log(String.format("unknown ESC %02X", u(data, pos + 1)));
				return 2;
			}
			if (left < 3)
				return 0;
			if (data[pos + 2] == 'S') {
				log("ESC i S");
				answer(status(0x00, 0x00));
				return 3;
			}
			if (data[pos + 2] == 'a') {
				if (left < 4)
					return 0;
				log("ESC i a " + u(data, pos + 3));
				return 4;
			}
			log(String.format("unknown ESC i %02X", u(data, pos + 2)));
			return 3;
		case 'M':
			if (left < 2)
				return 0;
			compression = u(data, pos + 1);
			log("M " + compression);
			return 2;
		case 'G':
			if (left < 3)
				return 0;
			int n = u(data, pos + 1) | u(data, pos + 2) << 8;
			if (left < 3 + n)
				return 0;
			byte[] line = Arrays.copyOfRange(data, pos + 3, pos + 3 + n);
			lines.add(compression == 2 ? unpackBits(line) : line);
			return 3 + n;
		case 0x0C:
		case 0x1A:
			pages.add(new Page(lines, b));
			lines = new ArrayList<byte[]>();
			log(b == 0x1A ? "SUB" : "FF");
			if (b == 0x1A) {
				answer(status(0x01, 0x00));
				answer(status(0x06, 0x00));
			}
			return 1;
		default:
			log(String.format("unknown %02X", b));
			return 1;
		}
	}

	/** The status block with the given status type (byte 18) and phase (byte 19). */
	private static byte[] status(int type, int phase) {
		byte[] status = new byte[32];
		status[0] = (byte) 0x80;
		status[1] = 0x20;
		status[2] = 'B';
		status[3] = '2';
		status[4] = '3';
		status[10] = PAPER_WIDTH_MM;
		status[11] = 0x01;
		status[17] = PAPER_LENGTH_MM;
		status[18] = (byte) type;
		status[19] = (byte) phase;
		return status;
	}

	/** TIFF / PackBits: n 0..127 copies n + 1 bytes, n -127..-1 repeats the next byte 1 - n times. */
	private static byte[] unpackBits(byte[] packed) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < packed.length) {
			int n = packed[i++];
			if (n >= 0) {
				out.write(packed, i, Math.min(n + 1, packed.length - i));
				i += n + 1;
			} else if (n != -128 && i < packed.length) {
				for (int k = 0; k < 1 - n; k++)
					out.write(packed[i]);
				i++;
			}
		}
		return out.toByteArray();
	}
}
