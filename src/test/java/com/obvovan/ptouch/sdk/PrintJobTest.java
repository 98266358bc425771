/*
 * Robolectric tests drive the SDK's print steps without a real printer. One test asks for the
 * printer status over a shadowed Bluetooth RFCOMM socket while a background thread plays the
 * printer: it reads the three request bytes and feeds back the bytes from MwStatusTest.ready().
 * The other tests call the page-layout and raster-command builders directly and compare their
 * numbers and bytes. The shadow device hands the socket it creates to the test through a static
 * field, so the printer thread has to poll until the SDK has opened it before it touches the
 * streams.
 */
package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obvovan.ptouch.sdk.PrinterInfo.Align;
import com.obvovan.ptouch.sdk.PrinterInfo.Orientation;
import com.obvovan.ptouch.sdk.PrinterInfo.PaperSize;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The print job's steps through the SDK. The SDK package is instrumented so that its missing native
 * library is not loaded; its native methods are not called here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obvovan.ptouch.sdk", shadows = PrintJobTest.ShadowPrinterDevice.class)
public class PrintJobTest {

	/** Keeps the RFCOMM socket the SDK opens, so the test can answer as the printer. */
	@Implements(BluetoothDevice.class)
	public static class ShadowPrinterDevice extends ShadowBluetoothDevice {
		/**
		 * Volatile, so the polling thread sees the SDK thread's write. Being static, it is never
		 * cleared between tests.
		 */
		static volatile BluetoothSocket socket;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// The parent shadow builds the socket; this override only keeps a reference to it.
			socket = super.createRfcommSocketToServiceRecord(uuid);
			return socket;
		}
	}

	@Test
	public void statusJobAsksTheBondedPrinterAndReportsItsReply() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Registers a single bonded device, so the adapter handed to the printer has one to list.
		shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:80:77:31:01:07")));
		Printer printer = new Printer();
		printer.setBluetooth(adapter);
		PrinterInfo info = printer.getPrinterInfo();
		info.printerModel = PrinterInfo.Model.MW_140BT;
		printer.setPrinterInfo(info);

		// readFully blocks until exactly this many bytes arrive, which is the length of the
		// three-byte command checked at the end.
		byte[] request = new byte[3];
		// The reply has to come from another thread, because the test thread is inside
		// getPrinterStatus while the SDK waits for it.
		Thread device = new Thread(() -> {
			try {
				while (ShadowPrinterDevice.socket == null) {
					Thread.sleep(10);
				}
				ShadowBluetoothSocket socket = shadowOf(ShadowPrinterDevice.socket);
				// The output stream sink holds what the SDK wrote to the socket.
				new DataInputStream(socket.getOutputStreamSink()).readFully(request);
				socket.getInputStreamFeeder().write(MwStatusTest.ready());
			} catch (IOException | InterruptedException e) {
				// An error thrown here does not fail the test by itself; it shows up as a request
				// that is still all zeros.
				throw new AssertionError(e);
			}
		});
		device.start();
		PrinterStatus status = printer.getPrinterStatus();
		// The five-second bound keeps a stuck printer thread from hanging the test.
		device.join(5000);

		assertArrayEquals(new byte[] { 0x1B, 0x69, 0x53 }, request);
		assertEquals(PrinterInfo.ErrorCode.ERROR_NONE, status.errorCode);
	}

	@Test
	public void bitmapLinesAreScaledAndPlacedOnThePage() {
		Parameter param = new Parameter();
		param.setPaperSize(PaperSize.A7);
		param.setPjFeedMode(PrinterInfo.PjFeedMode.PJ_FEED_MODE_FIXEDPAGE);
		param.setPrintMode(PrinterInfo.PrintMode.FIT_TO_PAGE);
		param.setOrientation(Orientation.PORTRAIT);
		param.setVAlign(PrinterInfo.VAlign.TOP);
		param.setMargin(new PrinterInfo.Margin(0, 0));
		Paper paper = new Paper();
		int width = paper.getWidth(PaperSize.A7);
		int height = paper.getHeight(PaperSize.A7);
		PrintData data = new PrintData();

		// A 576 x 850 receipt is bounded by the page height: 850 lines become the page's 1180.
		double scale = data.getScale(576, 850, width, height);
		assertEquals(1180.0 / 850, scale, 1e-9);
		// Rounds to the nearest pixel: 576 × 1180 / 850 ≈ 799.6, plus 0.5 gives 800.
		int lineWidth = (int) (576 * scale + 0.5);
		param.setAlign(Align.LEFT);
		assertEquals(0, data.getLeftMargin(width, lineWidth));
		param.setAlign(Align.CENTER);
		// With the 816-wide page and an 800-wide line, centring leaves 8 on the left.
		assertEquals((816 - lineWidth) / 2, data.getLeftMargin(width, lineWidth));
		assertEquals(0, data.getTopMargin(height, 1180));
		assertTrue(data.marginCheck(lineWidth, 1180, (816 - lineWidth) / 2, 0, width, height));
		// One line taller than the 1180-line page fails the check.
		assertFalse(data.marginCheck(lineWidth, 1181, 0, 0, width, height));

		// In landscape the image's sides are swapped before fitting.
		param.setOrientation(Orientation.LANDSCAPE);
		// The swapped 850 × 576 image is bound by width, since 816/850 ≈ 0.96 is smaller than
		// 1180/576 ≈ 2.05.
		assertEquals(816.0 / 850, data.getScale(576, 850, width, height), 1e-9);
	}

	@Test
	public void labelPrintInfoCarriesTheRasterLineCountAndCutFlags() {
		// These flags are static, so they stay set for any later test in the same run.
		Parameter.mIsAutoCut = true;
		Parameter.mIsEndCut = false;
		// 71180 is 0x0001160C, which is written little-endian as 0C 16 01 00.
		byte[] command = new PrinterQL().initCommand(71180);
		// The command follows 200 zero bytes; ESC i z is at 6, the line count at 13 to 16.
		byte[] printInfo = Arrays.copyOfRange(command, 200, command.length);
		assertArrayEquals(new byte[] { 0x1B, 0x69, 0x7A }, Arrays.copyOfRange(printInfo, 6, 9));
		assertArrayEquals(new byte[] { 0x0C, 0x16, 0x01, 0x00 }, Arrays.copyOfRange(printInfo, 13, 17));
		// Ties 0x40 at offset 22 to auto cut being on, and 0x00 at offset 30 to end cut being off.
		assertEquals(0x40, printInfo[22]);
		assertEquals(0x00, printInfo[30]);
	}

	@Test
	public void tapePagesAfterTheFirstStartWithTheirPrintInfo() {
		byte[] command = new PrinterPT().createNextPageCommand(300);
		assertArrayEquals(new byte[] { 0x1B, 0x69, 0x7A }, Arrays.copyOf(command, 3));
	}
}
