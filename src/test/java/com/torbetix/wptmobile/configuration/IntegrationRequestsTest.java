/*
 * Uses a ReaderFlowsTest instance as the terminal: its log-in and configure run in @Before, and
 * its stopHost runs in @After. Each test hands a request to a new IntegrationSplashScreen and
 * drives the main looper with runUntil. runUntil collects receipt-action intents as replies and
 * opens every other started activity as the next screen. The security manager turns an exit from
 * ResponseController into a SecurityException and sets ended. reply() then demands that the app
 * ended and that exactly one reply went to the POS package. AppState is a singleton shared with
 * the app, so it is reset before each request and after each test.
 */
package com.torbetix.wptmobile.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.torbetix.standin.reader.CardReaderStandIn;
import com.torbetix.standin.reader.ShadowReaderDevice;
import com.torbetix.standin.reader.StandInCard;
import com.torbetix.standin.webservice.Accounts;
import com.torbetix.wptmobile.message.Transaction;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.screens.CardPaymentComplete;
import com.torbetix.wptmobile.screens.IntegrationSplashScreen;
import com.torbetix.wptmobile.screens.TransactionScreen;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.util.PrefsStore;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import yes.worldpaytotal.R;

/**
 * Requests of an integrating POS app, handed to IntegrationSplashScreen as its INPUT_REQUEST extra
 * on the terminal ReaderFlowsTest logs in and configures. The reply is the activity the app starts
 * for the package in field 71 (action outputReq.intent.action.receipt, the text in OUTPUT_TXT);
 * then the app ends its process, which a security manager turns into an exception here, as
 * AppHost sees the app's own exit.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IntegrationRequestsTest {

	/**
	 * The package that replies must go to; the request names it in field 71.
	 */
	private static final String POS = "com.example.pos";
	/**
	 * Request lines are "field=value". The reply echoes field 1 as 98 and field 2 as 2, and tests
	 * append field 2 and any amount in field 3. The request's end line is added by request().
	 */
	private static final String REQUEST = "1=REF1\n71=" + POS + "\n74=SALT1\n75=HASH\n76=20260101\n";

	private final ReaderFlowsTest terminal = new ReaderFlowsTest();
	private final List<Intent> replies = new ArrayList<Intent>();
	private Activity screen;
	/**
	 * volatile because checkExit can run on whichever thread called exit, while runUntil reads the
	 * flag on the test thread.
	 */
	private volatile boolean ended;

	@Before
	public void configuredTerminal() throws Exception {
		terminal.logInWithReaderPaired();
		terminal.configure();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Lets every check pass except an exit from ResponseController; other exits go ahead
		// unchanged.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkPermission(Permission permission, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// Any frame whose class name starts with ResponseController's name counts, which
				// also covers its nested classes.
				for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
					if (frame.getClassName().startsWith(ResponseController.class.getName())) {
						ended = true;
						throw new SecurityException("the app ended its process");
					}
				}
			}
		});
	}

	/** The app's state cleared, as its end would, so that its work left running cannot end it. */
	@After
	public void stop() {
		AppState.getInstance().resetSession();
		AppState.getInstance().clearTransactionFields();
		// The security manager is removed only after the app's state is cleared; stopHost then
		// stops the host and puts back wptmobile.host.
		System.setSecurityManager(null);
		terminal.stopHost();
	}

	/** Hands a request (without its end line) to a new process of the app. */
	private void send(String request) {
		AppState state = AppState.getInstance();
		// The same clearing a new process of the app would start with, so one request's session
		// and transaction fields cannot leak into the next.
		state.resetSession();
		state.clearTransactionFields();
		state.setTxStatus(Transaction.TYPE_NONE);
		ended = false;
		open(request(request));
	}

	private Intent request(String request) {
		// "99=0" is the end line every request gets; the busy reply checked below also ends with
		// it.
		return new Intent().setClassName(RuntimeEnvironment.getApplication(), IntegrationSplashScreen.class.getName())
				.putExtra("INPUT_REQUEST", request + "99=0\n");
	}

	private void open(Intent intent) {
		try {
			// screen always follows the newest activity; earlier ones are left as they are.
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the app's clock, opening the screens it starts, until done or the app ends. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		// A 20 s real-time cap. On timeout the method just returns, so the caller's asserts report
		// what is missing.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				// Receipt-action intents are replies to the integrating app; every other started
				// activity is the app's next screen.
				if ("outputReq.intent.action.receipt".equals(next.getAction())) {
					replies.add(next);
				} else {
					open(next);
				}
			}
			// Checked only after draining, so a reply started just before the exit is still
			// collected.
			if (ended || done.getAsBoolean() || System.currentTimeMillis() > end) {
				return;
			}
			Thread.sleep(10);
			try {
				// The SecurityException from checkExit comes out of the looper task that exited.
				// It is caught so the loop can drain that task's reply and then return on ended.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			} catch (SecurityException exit) {
				// The app's exit, noted.
			}
		}
	}

	/** Runs the request to its end and gives the reply, checked to go to the app named in it. */
	private String reply(String request) throws InterruptedException {
		send(request);
		return reply();
	}

	private String reply() throws InterruptedException {
		// The condition is never true, so this runs until the app ends or the 20 s pass.
		runUntil(() -> false);
		assertTrue("the app ended its process", ended);
		// Exactly one reply per request: a second one would mean a request was answered twice.
		assertEquals(1, replies.size());
		assertEquals(POS, replies.get(0).getPackage());
		return replies.remove(0).getStringExtra("OUTPUT_TXT");
	}

	private static void assertHas(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text, text.contains(part));
		}
	}

	private boolean dialogShows(int view, int text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// False when no dialog is showing or it lacks the view; otherwise the view's text is
		// compared with the string resource.
		TextView shown = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(view);
		return shown != null && screen.getString(text).equals(shown.getText().toString());
	}

	private void cardSaleHeld() throws InterruptedException {
		// A 12.50 sale (field 2 = 0), left waiting on the payment screen for a card.
		send(REQUEST + "2=0\n3=12.50\n");
		runUntil(() -> screen instanceof TransactionScreen);
	}

	/** The approved sale's screen; Done sends the reply. */
	private String approvedSaleReply() throws InterruptedException {
		runUntil(() -> screen instanceof CardPaymentComplete);
		// Done on the result screen sends the reply, and the app then ends.
		screen.findViewById(R.id.done).performClick();
		return reply();
	}

	@Test
	public void cardSaleIsRunAndRepliedWithItsResultAndARefusedRequestWithAnError() throws Exception {
		terminal.reader.presentCard(StandInCard.chip("4761730000000010", "2912", "1234"));
		cardSaleHeld();
		// The reply carries the reference as 98, the card number with all but its first six and
		// last four digits masked, and the amount as 18.
		assertHas(approvedSaleReply(), "98=REF1\n", "\n5=476173XXXXXX0010\n", "\n3=1\n2=0\n", "\n18=12.50\n");

		// A ';' in field 74 gets the request refused: an error dialog is shown, and its OK sends
		// 3=19.
		send((REQUEST + "2=0\n3=12.50\n").replace("SALT1", "SALT;1"));
		runUntil(() -> dialogShows(R.id.title_txt, R.string.title_error));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		assertHas(reply(), "98=REF1\n", "\n3=19\n2=0\n");
	}

	@Test
	public void remoteConfigurationThatFailsLeavesTheTerminalUnconfiguredAndConfiguresANewlyPairedReader() throws Exception {
		// The reader waits until the request is authenticated and its configuration starts; then
		// the host fails.
		synchronized (terminal.reader) {
			// The host error is set while the reader's lock is held, so the configuration only
			// reaches the host after the host has started to fail.
			send(REQUEST + "2=72\n");
			runUntil(() -> dialogShows(R.id.progress_title, R.string.configuring_please_wait));
			terminal.host.setServerError(503);
		}
		assertHas(reply(), "\n3=47\n2=72\n");
		PrefsStore store = new PrefsStore();
		// A failed run leaves both preferences as empty strings rather than keeping a partial
		// configuration.
		assertEquals("", store.getPreferenceString("REMOTE_CONFIGURATION_STATUS"));
		assertEquals("", store.getPreferenceString("APPLICATION_TID"));
		// 0 stops the host failing, so the requests below reach it normally.
		terminal.host.setServerError(0);
		// An update needs a configured terminal (error 101).
		assertHas(reply(REQUEST + "2=71\n"), "\n3=19\n21=101\n2=71\n");

		ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
		// The old reader is unpaired by emptying the bonded set, then a reader with a new name and
		// address is installed.
		adapter.setBondedDevices(new HashSet<BluetoothDevice>());
		CardReaderStandIn newReader = new CardReaderStandIn("TORBETIX 0002", "00:1B:AD:00:00:02", "123-456-790", true);
		ShadowReaderDevice.install(newReader);
		assertHas(reply(REQUEST + "2=72\n"), "\n3=46\n2=72\n");
		assertEquals("SUCCESS", store.getPreferenceString("REMOTE_CONFIGURATION_STATUS"));
		assertEquals(Accounts.TERMINAL_ID, store.getPreferenceString("APPLICATION_TID"));
		assertTrue(newReader.getFileNames().contains("contact.cfg"));
		TransactionUtility.getInstance().loadConfig();
		// After the configuration is reloaded, the stored device address is the new reader's.
		assertEquals(newReader.getAddress(), AppState.getInstance().getDeviceAddress());

		// The log size before the update, so only the update's own commands are searched for P2PE
		// IMPORT.
		int loaded = newReader.getCommandLog().size();
		assertHas(reply(REQUEST + "2=71\n"), "\n3=46\n2=71\n");
		assertTrue(newReader.getCommandLog().subList(loaded, newReader.getCommandLog().size()).contains("P2PE IMPORT"));
	}

	@Test
	public void dayFirstTransactionRefreshesTheReaderOnceADay() throws Exception {
		// The first 2=74 request of the day streams a binary to the reader and stores today's date
		// as yyyyMMdd.
		int before = terminal.reader.getCommandLog().size();
		assertHas(reply(REQUEST + "2=74\n"), "\n3=46\n2=74\n");
		List<String> commands = terminal.reader.getCommandLog();
		assertTrue(commands.subList(before, commands.size()).contains("STREAM BINARY"));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), new PrefsStore().getPreferenceString("STORE_CURRENT_DATE"));

		// A second request on the same date finds the stored date matching, and streams nothing.
		assertHas(reply(REQUEST + "2=74\n"), "\n3=46\n2=74\n");
		List<String> again = terminal.reader.getCommandLog();
		assertFalse(again.subList(commands.size(), again.size()).contains("STREAM BINARY"));
	}

	@Test
	public void terminalInfoIsRepliedAtOnceAndARequestWhileOneIsHeldIsBusy() throws Exception {
		// Answered at once without a card: field 12 is the host's merchant id, and 22 and 13 are
		// further merchant details.
		assertHas(reply(REQUEST + "2=28\n"), "\n12=" + Accounts.MERCHANT_ID + "\n", "\n22=1 Loopback Street", "\n13=Miura\n2=28\n65=");

		cardSaleHeld();
		// Opened directly, not through send, so the held sale's AppState stays as it is.
		open(request("1=REF2\n2=28\n71=com.other.pos\n74=SALT2\n75=HASH\n76=20260101\n"));
		runUntil(() -> !replies.isEmpty());
		// The busy request is answered to its own package and the app goes on, so ended stays
		// false.
		assertFalse(ended);
		assertEquals("com.other.pos", replies.get(0).getPackage());
		assertEquals("3=42\n98=REF2\n2=28\n99=0", replies.remove(0).getStringExtra("OUTPUT_TXT"));
		// The held sale goes on, and its reply goes to its own app.
		terminal.reader.presentCard(StandInCard.chip("4761730000000010", "2912", "1234"));
		assertHas(approvedSaleReply(), "98=REF1\n", "\n3=1\n2=0\n");
	}
}
