/*
 * Covers two screens. afterSplash starts SplashScreen, advances the paused clock two seconds and
 * returns the class the application was asked to start, first with the default network and then
 * with none. press works TransactionScreen's keypad by calling the KeyboardView's own listener for
 * each key whose label matches. The sale and refund buttons then show what the shared
 * TransactionData holds.
 */
package com.torbetix.wptmobile.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.torbetix.evt.webservice.response.StatusResult;
import com.torbetix.transaction.TransactionData;
import com.torbetix.wptmobile.configuration.TransactionUtility;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.tags.TagFormats;
import com.torbetix.wptmobile.util.PrefsStore;

import yes.worldpaytotal.R;

/**
 * The launcher goes on by coverage; the amount screen hands the amount typed on its keypad to
 * the transaction.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

	/** The screen that the splash opens once its time is up. */
	private static String afterSplash() {
		Robolectric.buildActivity(SplashScreen.class).setup();
		// Two seconds of the paused clock pass with no real waiting; the splash's delayed start
		// fires within them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Read from the application, since each call builds a new splash and the started activity
		// is recorded application-wide.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void splashOpensLoginWithCoverageAndNoInternetScreenWithout() {
		assertEquals(Login.class.getName(), afterSplash());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric starts with a connected network, so clearing it here is what sends the
		// second splash down the other branch.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(NoInternetScreen.class.getName(), afterSplash());
	}

	/** Presses the payment screen's keypad keys of the given labels, in order. */
	public static void press(TransactionScreen screen, String... labels) throws Exception {
		KeyboardView keypad = (KeyboardView) screen.findViewById(R.id.keyboard_view);
		// getOnKeyboardActionListener is protected in KeyboardView, so reflection reaches the same
		// listener a touch on the view would call.
		Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		listener.setAccessible(true);
		for (String label : labels) {
			for (Keyboard.Key key : keypad.getKeyboard().getKeys()) {
				// Every key carrying the label is pressed, and a label with no key is passed over
				// without error; codes[0] is the key's primary code.
				if (label.contentEquals(key.label)) {
					((KeyboardView.OnKeyboardActionListener) listener.invoke(keypad)).onKey(key.codes[0], key.codes);
				}
			}
		}
	}

	@Test
	public void typedKeysBecomeTheSaleAmount() throws Exception {
		AppState.getInstance().setReady(true);
		// A configured terminal's card tables and acquirer data set.
		TagFormats.populateFormats();
		TagFormats.formats.put("5F2A", "0826");
		ContextManager.setContext(RuntimeEnvironment.getApplication());
		new PrefsStore().storeDataSet("ACQUIRERDATASET", new StatusResult());
		TransactionScreen screen = Robolectric.buildActivity(TransactionScreen.class).setup().get();
		EditText amount = (EditText) screen.findViewById(R.id.amountEditText);
		amount.requestFocus();
		amount.performClick();
		// The expected 12.30 fits digits entered from the right: 1, 2 and 3 make 1.23, 00 makes
		// 123.00, and DEL drops the last digit.
		press(screen, "1", "2", "3", "00", "DEL", "Done");
		assertEquals("12.30", amount.getText().toString());

		// The reader part of the transaction is held back; the card layer reads the amount from getTimeoutMillis.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		screen.findViewById(R.id.sale_btn).performClick();
		TransactionData sale = TransactionUtility.getInstance().getTransactionData();
		// The typed 12.30 is held as 1230, in cents.
		assertEquals(1230L, sale.getTimeoutMillis());
		assertEquals(0, sale.getState());
		// A refund keeps its type where the card layer reads it for the reader's transaction type.
		screen.findViewById(R.id.refund_btn).performClick();
		assertEquals(20, TransactionUtility.getInstance().getTransactionData().getState());
	}
}
