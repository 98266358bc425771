/*
 * Tests that RequestController.initialize takes the request text held in AppState, reads it into
 * state, validates it, and sends one message to its static handler. The handler is replaced so
 * that each message number is recorded in a list and never delivered. setUp stores merchant
 * settings, a successful remote-configuration status and a TID, then resets the session so that
 * every request starts from the same state.
 */
package com.torbetix.wptmobile.requests;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.config.TerminalSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.message.Transaction;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.util.PrefsStore;

/**
 * An integration request is read into AppState and checked before authentication. With no data
 * sets stored, an accepted request stops with message 9 (not configured); a refused one with 11.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestControllerTest {

	/**
	 * The sale has no 99=0, so each test appends the sentinel itself, and the refused list can
	 * leave it off.
	 */
	private static final String SALE = "1=REF1\n2=0\n3=12.50\n71=com.pos\n74=SALT1\n75=HASH\n76=20240101\n";

	private final List<Integer> sent = new ArrayList<Integer>();
	private Application app;
	private AppState state;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ContextManager.setContext(app);
		PrefsStore store = new PrefsStore();
		MerchantSettings merchant = new MerchantSettings();
		merchant.setCurrency("12345678");
		merchant.setCountryCode("STORE1");
		store.storeConfiguration(merchant);
		store.storePreferenceString("REMOTE_CONFIGURATION_STATUS", "SUCCESS");
		store.storePreferenceString("APPLICATION_TID", "12345678");
		state = AppState.getInstance();
		state.resetSession();
		state.clearTransactionFields();
		state.setTxStatus(Transaction.TYPE_NONE);
		state.setReady(false);
		// Handler.sendMessage and its delayed variants go through sendMessageAtTime, so overriding
		// it captures every message number in order.
		RequestController.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				sent.add(msg.what);
				return true;
			}
		};
	}

	/**
	 * The request is passed through AppState because initialize reads it from there.
	 */
	private void process(String request) {
		state.setInputRequest(request);
		new RequestController().initialize(app);
	}

	@Test
	public void validSaleIsReadIntoStateAndPassesTheChecks() {
		process(SALE + "99=0\n");

		assertEquals(0, state.getTransactionType());
		// The amount is stored in state's start time in hundredths: 12.50 becomes 1250.
		assertEquals(1250L, state.getStartTime());
		assertEquals("com.pos", state.getConnectionType());
		// The terminal id comes from the stored APPLICATION_TID, not from the request.
		assertEquals("12345678", state.getTerminalId());
		assertEquals(List.of(9), sent);
	}

	@Test
	public void refusedRequestsAreAnsweredAsInvalidInput() {
		String[] refused = {
				SALE.replace("74=SALT1", "74=SA'LT") + "99=0\n", // salt with a forbidden character
				SALE.replace("3=12.50\n", "") + "99=0\n", // sale without an amount
				SALE, // no end sentinel
				SALE.replace("2=0", "2=55") + "99=0\n", // unknown type
		};
		for (String request : refused) {
			sent.clear();
			// The session is reset between cases so that fields from the previous request cannot
			// satisfy or fail the next one.
			state.resetSession();
			process(request);
			// The request text is the assertion message, so a failure shows which case broke.
			assertEquals(request, List.of(11), sent);
			assertEquals(Transaction.TYPE_UNKNOWN, state.getTxStatus());
		}
	}

	@Test
	public void receiptContactsAreCheckedOnlyWhenAReceiptIsRequired() {
		// Key 72 carries a 12-digit mobile number.
		String longMobile = SALE + "72=123456789012\n99=0\n";

		process(longMobile);
		// With no terminal settings stored, the mobile number is not checked and the request
		// reaches message 9.
		assertEquals(List.of(9), sent);

		TerminalSettings settings = new TerminalSettings();
		settings.setSoftwareVersion("Y");
		// After terminal settings with software version "Y" are stored, the same request fails
		// validation and gets 11.
		new PrefsStore().storeApplicationResource(settings);
		sent.clear();
		state.resetSession();
		process(longMobile);
		assertEquals(List.of(11), sent);
	}

	@Test
	public void amountAboveTheCeilingIsRefused() {
		RequestController controller = new RequestController();
		// isValidAmount compares the amount in state's start time with the 150 passed in. 15000 is
		// 150.00 and equal to it, so it passes. 15001 is one hundredth above, so it is refused.
		state.setStartTime(15000);
		assertEquals(true, controller.isValidAmount(150f));
		state.setStartTime(15001);
		assertEquals(false, controller.isValidAmount(150f));
	}

}
