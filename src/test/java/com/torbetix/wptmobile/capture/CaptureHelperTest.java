/*
 * Gives ContextManager the Robolectric application before each test, then checks two stores.
 * Captures handed to CaptureHelper are appended to the list that PrefsStore reads back, in storing
 * order. PrefsStore's string-array capture slot round-trips, and storing null clears it.
 */
package com.torbetix.wptmobile.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.util.PrefsStore;

/**
 * Completed transactions are kept in the preferences until their capture is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureHelperTest {

	@Before
	public void setUp() {
		// CaptureHelper and PrefsStore reach the preferences through ContextManager, so it must
		// hold the application first.
		ContextManager.setContext(RuntimeEnvironment.getApplication());
	}

	private static TransactionWebService capture(String type) {
		TransactionWebService capture = new TransactionWebService();
		capture.setTransactionType(type);
		return capture;
	}

	@Test
	public void storedCapturesAreReadBackInOrder() {
		CaptureHelper.getInstance().storeCaptureRequest(capture("0"));
		CaptureHelper.getInstance().storeCaptureRequest(capture("20"));

		// getStoredTransactions returns an array of the class it is given, read here from the same
		// preferences CaptureHelper wrote.
		TransactionWebService[] stored = (TransactionWebService[]) new PrefsStore()
				.getStoredTransactions(TransactionWebService.class);

		assertEquals(2, stored.length);
		assertEquals("0", stored[0].getTransactionType());
		assertEquals("20", stored[1].getTransactionType());
	}

	@Test
	public void legacyCaptureListRoundTripsAndIsClearedByNull() {
		PrefsStore store = new PrefsStore();
		// The slot holds the array as stored: storing it and reading it back gives equal elements
		// in the same order.
		store.storeCaptureObject(new String[] { "<a/>", "<b/>" });
		assertArrayEquals(new String[] { "<a/>", "<b/>" }, store.getCaptureRequest());

		store.storeCaptureObject(null);
		assertNull(store.getCaptureRequest());
	}

}
