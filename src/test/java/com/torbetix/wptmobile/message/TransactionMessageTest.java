/*
 * Tests that TransactionMessage reads a request sent in chunks into a Receipt and AppState, and
 * writes a Transaction back as key=value lines ending in 99=0. Each test starts from a reset
 * AppState session with transaction status TYPE_NONE, because the parser and buildTransaction both
 * read and write that shared singleton. The reply tests cover set fields only, default fields, a
 * refused request, a busy controller, and terminal info with no stored merchant data.
 */
package com.torbetix.wptmobile.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.state.AppState;

/**
 * Reading a request from an integrating app, and the reply text sent back.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionMessageTest {

	private AppState state;

	@Before
	public void setUp() {
		// AppState and the preference-backed stores read the context from ContextManager, so it is
		// set before the singleton is used.
		ContextManager.setContext(RuntimeEnvironment.getApplication());
		state = AppState.getInstance();
		state.resetSession();
		state.setTxStatus(Transaction.TYPE_NONE);
	}

	@Test
	public void requestSplitOverTwoChunksIsReadWhenTheEndSentinelArrives() throws Exception {
		TransactionMessage parser = new TransactionMessage();

		// The first chunk has no 99 key, so parseMessage returns null and keeps the fields it has
		// read so far. The second chunk ends with 99=0 and completes the same request.
		assertNull(parser.parseMessage("1=REF1\n2=20\n"));
		Receipt request = parser.parseMessage("3=12.50\n71=com.pos\n74=SALT\n99=0\n");

		// Key 1 goes into AppState, not into the Receipt.
		assertEquals("REF1", state.getLogUrl());
		assertEquals(20, request.getCount());
		// The decimal amount is read in hundredths: 12.50 becomes 1250.
		assertEquals(1250, request.getTimestamp());
		assertEquals("com.pos", request.getMerchantId());
		assertEquals("SALT", request.getResponseText());
		assertEquals("0", request.getSignature());
	}

	@Test(expected = MessageException.class)
	public void nonNumericTransactionTypeIsRefused() throws Exception {
		// Key 2 must be a number, so "abc" makes parseMessage throw even though the end sentinel
		// is present.
		new TransactionMessage().parseMessage("2=abc\n99=0\n");
	}

	@Test
	public void replyCarriesOnlyTheSetFieldsAndTheEndSentinel() {
		Transaction result = new Transaction(Transaction.TYPE_UNKNOWN);
		result.setDescription("APPROVED");
		result.setEntryMode(19);
		result.setStatus(0);

		// Only the three set fields appear, in this fixed order, followed by the sentinel.
		assertEquals("98=APPROVED\n3=19\n2=0\n99=0\n", TransactionMessage.toMessage(result));
	}

	@Test
	public void fullReplyPadsTheResponseCodeAndFormatsTheTip() {
		Transaction result = new Transaction(Transaction.TYPE_NONE);
		result.setStatus(0);
		result.setResponseCode(5);
		result.setStartMillis(250);

		String reply = TransactionMessage.toMessage(result);

		// The response code is padded to two digits: 5 becomes "05".
		assertTrue(reply, reply.contains("30=05\n"));
		// The value 250 is written as 2.50, in hundredths like the request amount. The 3=19 line
		// is expected even though this test never sets an entry mode.
		assertTrue(reply, reply.contains("40=2.50\n"));
		assertTrue(reply, reply.contains("3=19\n"));
	}

	@Test
	public void refusedRequestIsAnsweredWithItsReferenceAndType() {
		state.setLogUrl("REF9");
		state.setTransactionType(0);
		// TYPE_UNKNOWN marks the request as refused, so buildTransaction answers with the stored
		// reference and type.
		state.setTxStatus(Transaction.TYPE_UNKNOWN);

		String reply = TransactionMessage.toMessage(new TransactionMessage().buildTransaction());

		assertTrue(reply, reply.startsWith("98=REF9\n"));
		assertTrue(reply, reply.contains("3=19\n2=0\n"));
		assertTrue(reply, reply.endsWith("99=0\n"));
	}

	@Test
	public void busyReplyReportsTheNewRequestsReference() throws Exception {
		state.setLogUrl("CURRENT");
		// busy is a shared static, so its old value is saved and restored in finally to keep it
		// from leaking into other tests.
		boolean busy = com.torbetix.wptmobile.requests.ResponseController.busy;
		com.torbetix.wptmobile.requests.ResponseController.busy = true;
		try {
			new TransactionMessage().parseMessage("1=NEW\n2=0\n99=0\n");
		} finally {
			com.torbetix.wptmobile.requests.ResponseController.busy = busy;
		}

		// While busy, the running request's reference stays in place. The new reference is
		// recorded separately under the language-code field.
		assertEquals("CURRENT", state.getLogUrl());
		assertEquals("NEW", state.getLanguageCode());
	}

	@Test
	public void terminalInfoWithoutStoredMerchantDataStillCarriesTheVersions() {
		com.torbetix.wptmobile.util.PrefsStore store = new com.torbetix.wptmobile.util.PrefsStore();
		store.storePreferenceString("APPLICATION_TID", "31000000");
		// The merchant data set is cleared, so the reply can only draw on the stored TID and the
		// app's own values.
		store.clearDataSet("MERCHANTDATASET");
		// With type 28, buildTransaction produces the terminal-info reply checked below.
		state.setTransactionType(28);

		String reply = TransactionMessage.toMessage(new TransactionMessage().buildTransaction());

		assertTrue(reply, reply.contains("67=7-15\n"));
		assertTrue(reply, reply.contains("68=1-53\n"));
	}

}
