package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.torbetix.standin.printer.LabelPrinterStandIn;
import com.torbetix.standin.reader.ShadowReaderDevice;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A bitmap printed through the SDK to a bonded label printer, as the printer received it. */
@RunWith(RobolectricTestRunner.class)
public class PrintImageTest {

	@Test
	public void receiptBitmapReachesTheLabelPrinterAsRasterLinesOfItsPage() {
		LabelPrinterStandIn mw = new LabelPrinterStandIn();
		ShadowReaderDevice.install(mw);
		Printer printer = new Printer();
		printer.setBluetooth(BluetoothAdapter.getDefaultAdapter());
		PrinterInfo info = printer.getPrinterInfo();
		info.printerModel = PrinterInfo.Model.MW_140BT;
		info.paperSize = PrinterInfo.PaperSize.A7;
		printer.setPrinterInfo(info);
		// A 576 x 850 receipt, white with its top tenth black.
		Bitmap receipt = Bitmap.createBitmap(576, 850, Bitmap.Config.ARGB_8888);
		receipt.eraseColor(Color.WHITE);
		int[] band = new int[576 * 85];
		Arrays.fill(band, Color.BLACK);
		receipt.setPixels(band, 0, 576, 0, 0, 576, 85);

		assertEquals(PrinterInfo.ErrorCode.ERROR_NONE, printer.printImage(receipt).errorCode);

		// Fitted to the A7 page (816 x 1180 dots) from its left edge: 800 x 1180 dots, the band
		// 118 lines.
		assertEquals(Arrays.asList("ESC i S", "ESC @", "ESC i a 1", "ESC @", "M 2", "SUB"), mw.getCommands());
		LabelPrinterStandIn.Page page = mw.getPages().get(0);
		// The page ends with 0x1A, matching the final SUB command.
		assertEquals(0x1A, page.end);
		assertEquals(1180, page.lines.size());
		// An 816-dot line takes 102 bytes, at 8 dots a byte.
		assertEquals(102, page.lineBytes());
		byte[] inked = new byte[102];
		Arrays.fill(inked, 0, 100, (byte) 0xFF);
		assertArrayEquals(inked, page.lines.get(117));
		assertArrayEquals(new byte[102], page.lines.get(118));
	}
}
