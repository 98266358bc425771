/*
 * Runs a receipt print from end to end in Robolectric. printOn pairs both printer objects, stores
 * a rendered card receipt in the shared TransactionUtility singleton and opens ReceiptScreen. It
 * builds BluetoothPrinter from the intent the print button starts, picks the printer by name,
 * presses print, and polls in real time until that screen finishes. It then hands the result code
 * back to ReceiptScreen. Each test checks what the chosen printer object recorded, against figures
 * derived from the same rendered pages.
 */
package com.torbetix.wptmobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Spinner;

import com.torbetix.flow.ReceiptRenderer;
import com.torbetix.standin.printer.EscPosPrinterStandIn;
import com.torbetix.standin.printer.LabelPrinterStandIn;
import com.torbetix.standin.printer.PrinterStandIn;
import com.torbetix.standin.reader.ShadowReaderDevice;
import com.torbetix.transaction.TransactionData;
import com.torbetix.wptmobile.configuration.TransactionUtility;
import com.torbetix.wptmobile.context.ContextManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import yes.worldpaytotal.R;

/**
 * The receipt of the last transaction, handed by the receipt screen to the printer screen, printed
 * on the printer the user picks from its list (a receipt printer paired before a label printer),
 * as that printer received it. Native graphics: the ESC/POS path reads real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BluetoothPrinterTest.ShadowRealSleep.class)
public class BluetoothPrinterTest {

	/**
	 * SystemClock.sleep also waits for real off the main thread, as on a device: BixolonPrinter
	 * gives its connect thread 10 ms to end before it takes the connection as made.
	 */
	@Implements(SystemClock.class)
	public static class ShadowRealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			// Only worker threads really sleep. The main looper thread is the test's own thread,
			// which drives that looper, so a real sleep there would only stall the test.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the caller can still see it; the paused clock
					// below is advanced either way.
					Thread.currentThread().interrupt();
				}
			}
			// Every caller still advances the paused clock, so code that times itself with
			// SystemClock sees the sleep pass on the main thread too.
			ShadowPausedSystemClock.sleep(millis);
		}
	}

	/**
	 * JUnit builds a new test instance for each test method, so both printers start empty and
	 * recorded commands or pages never carry over between tests.
	 */
	private final EscPosPrinterStandIn escPos = new EscPosPrinterStandIn();
	private final LabelPrinterStandIn label = new LabelPrinterStandIn();

	/**
	 * A card receipt (header and card pages) printed from the receipt screen on one of the two
	 * printers paired (the receipt printer first); returns whether the receipt screen, handed the
	 * printer screen's result, goes on to the payment's result screen with the receipt issued.
	 */
	private boolean printOn(PrinterStandIn printer) throws InterruptedException {
		// Both printers are installed on every run, so the printer list always holds two entries
		// and the loop below must choose by name.
		ShadowReaderDevice.install(escPos);
		ShadowReaderDevice.install(label);
		ContextManager.setContext(RuntimeEnvironment.getApplication());
		TransactionData sale = new TransactionData();
		sale.setMerchantName("Shop");
		sale.setTransactionDateValue("Card");
		// The rendered receipt becomes the shared transaction data; the ESC/POS test later reads
		// its first batch back from this same singleton to build its expected commands.
		TransactionUtility.getInstance().setTransactionData(new ReceiptRenderer().generateReceipt(sale));
		ReceiptScreen receipt = Robolectric.buildActivity(ReceiptScreen.class).setup().get();
		receipt.findViewById(R.id.print_btn).performClick();

		// This one intent serves twice: it builds BluetoothPrinter here and, at the end, it is the
		// request that the result is delivered against.
		Intent print = shadowOf(receipt).getNextStartedActivityForResult().intent;
		BluetoothPrinter screen = Robolectric.buildActivity(BluetoothPrinter.class, print).setup().get();
		Spinner list = (Spinner) screen.findViewById(R.id.bt_printer_list);
		// A name that matches no item leaves the spinner on its default first position instead of
		// failing here.
		for (int i = 0; i < list.getCount(); i++) {
			if (printer.getName().equals(list.getItemAtPosition(i)))
				list.setSelection(i);
		}
		// AdapterView reports a selection change through a posted message, so the looper must idle
		// before the print button's state reflects the choice.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.findViewById(R.id.btn_bt_print).isEnabled());
		screen.findViewById(R.id.btn_bt_print).performClick();
		// Up to 300 rounds of 100 ms, about 30 seconds of real time, because the printer's connect
		// thread runs on its own; each round idles the main looper so work posted back can run.
		for (int wait = 0; wait < 300 && !screen.isFinishing(); wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The two activities were built separately, so the printer screen's result code is handed
		// to ReceiptScreen by hand with the original request intent.
		shadowOf(receipt).receiveResult(print, shadowOf(screen).getResultCode(), null);
		Intent next = shadowOf(receipt).getNextStartedActivity();
		// False both when nothing was started and when the extra is absent, since the extra
		// defaults to false.
		return next != null && next.getBooleanExtra("re_issue_receipt_successful", false);
	}

	@Test
	public void eachReceiptPageReachesTheEscPosPrinterAsRasterThenTheFeed() throws Exception {
		assertTrue(printOn(escPos));

		// Each page centred and cut from 576 to 384 dots wide (48 bytes), its height scaled alike.
		List<String> expected = new ArrayList<String>();
		// Uses the pages of the first batch that printOn stored, so the expectation follows
		// whatever the renderer produced rather than fixed heights.
		for (byte[] page : TransactionUtility.getInstance().getTransactionData().getBatches().get(0)) {
			int height = BitmapFactory.decodeByteArray(page, 0, page.length).getHeight();
			// Multiplying before dividing keeps precision; a page 850 dots tall gives 850 * 384 /
			// 576 = 566 (integer division drops .67), so its raster command reads "GS v 0 48x566".
			expected.addAll(Arrays.asList("ESC a 1", "GS v 0 48x" + height * 384 / 576));
		}
		// The two line feeds come once, after all pages, not after each page.
		expected.addAll(Arrays.asList("LF", "LF"));
		// Two pages give 2 x 2 commands plus the two line feeds, 6 in all; this guards against the
		// loop having seen a different page count.
		assertEquals("two pages", 6, expected.size());
		assertEquals(expected, escPos.getCommands());
	}

	@Test
	public void receiptReachesTheLabelPrinterAsOneA7Page() throws Exception {
		assertTrue(printOn(label));

		// The 576 x 850 receipt fitted to the A7 page: 1180 lines of 102 bytes, ended by SUB.
		LabelPrinterStandIn.Page page = label.getPages().get(0);
		assertEquals(1180, page.lines.size());
		assertEquals(102, page.lineBytes());
		assertEquals(0x1A, page.end);
	}
}
