/*
 * Robolectric tests of how CaptureHelper keeps completed transactions in the preferences through
 * PrefsStore. The tests read stored transactions back in order, round-trip the older string-array
 * form, send a stored capture to a host that cannot resolve, and hand a malformed legacy entry to
 * handlePreviousCaptures. Each test first gives ContextManager the Robolectric application.
 */
package com.torbetix.wptmobile.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.request.CaptureRequest;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.util.PrefsStore;

import yes.worldpaytotal.R;

/**
 * Completed transactions are kept in the preferences until their capture is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureHelperTest {

	@Before
	public void setUp() {
		ContextManager.setContext(RuntimeEnvironment.getApplication());
	}

	/**
	 * Sets only the type, because that is the field the order test reads back.
	 */
	private static TransactionWebService capture(String type) {
		TransactionWebService capture = new TransactionWebService();
		capture.setTransactionType(type);
		return capture;
	}

	@Test
	public void storedCapturesAreReadBackInOrder() {
		// Two stores in a row, expected to read back in the order they were appended.
		CaptureHelper.getInstance().storeCaptureRequest(capture("0"));
		CaptureHelper.getInstance().storeCaptureRequest(capture("20"));

		TransactionWebService[] stored = (TransactionWebService[]) new PrefsStore()
				.getStoredTransactions(TransactionWebService.class);

		assertEquals(2, stored.length);
		assertEquals("0", stored[0].getTransactionType());
		assertEquals("20", stored[1].getTransactionType());
	}

	@Test
	public void legacyCaptureListRoundTripsAndIsClearedByNull() {
		PrefsStore store = new PrefsStore();
		store.storeCaptureObject(new String[] { "<a/>", "<b/>" });
		assertArrayEquals(new String[] { "<a/>", "<b/>" }, store.getCaptureRequest());

		// Storing null leaves no list, so the getter returns null.
		store.storeCaptureObject(null);
		assertNull(store.getCaptureRequest());
	}

	@Test
	public void captureToAnUnknownServerShowsTheServerErrorAndEnds() throws InterruptedException {
		TransactionWebService stored = capture("0");
		stored.setCaptureRequest(new CaptureRequest());
		CaptureHelper.getInstance().storeCaptureRequest(stored);
		// Keeps the configured host so the finally block can put it back.
		String host = System.getProperty("wptmobile.host");
		// The .invalid top-level domain is reserved and never resolves, so the connection always
		// fails.
		System.setProperty("wptmobile.host", "unknown-server.invalid:18443");
		// A separate thread lets the test bound its wait at ten seconds and then check that the
		// run ended.
		Thread run = new Thread(() -> CaptureHelper.getInstance().startStoredCaptures(true));
		try {
			run.start();
			run.join(10000);
		} finally {
			System.setProperty("wptmobile.host", host);
		}

		// A live thread here would mean the failed send never returned.
		assertFalse(run.isAlive());
		// The server error is shown as a started activity whose intent carries the title extra.
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_invalid_server),
				shown.getStringExtra("TITLE"));
	}

	@Test
	public void malformedLegacyCaptureIsNotStoredAgainAsTheLastOne() {
		TransactionWebService.getInstance().setTransactionType("0");
		// An opening tag with no close, so the entry cannot be parsed.
		new PrefsStore().storeCaptureObject(new String[] { "<CaptureEPOSEMVTransactionRequest>" });

		CaptureHelper.getInstance().handlePreviousCaptures(RuntimeEnvironment.getApplication());

		// Null means no transaction was stored, so the malformed entry was not saved back as the
		// last one.
		assertNull(new PrefsStore().getStoredTransactions(TransactionWebService.class));
	}

}
