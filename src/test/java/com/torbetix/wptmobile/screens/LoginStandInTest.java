/*
 * Logs in through the real Login screen against one WebServiceStandIn, started once for the class
 * and shared by every test. login builds a fresh screen, types the credentials and clicks. It then
 * alternates real sleeps with main-looper idles until an activity starts or the password field is
 * emptied. configuredTerminal writes the stored settings that the payment-screen tests rely on,
 * and onTop sets the foreground task that the watchdog reads.
 */
package com.torbetix.wptmobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetix.standin.webservice.Accounts;
import com.torbetix.standin.webservice.WebServiceStandIn;
import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.util.PrefsStore;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import yes.worldpaytotal.R;

/**
 * Logging in from the Login screen against the web-service stand-in (started from the settings):
 * loginExt, then getMerchantDetailsExt on a configured terminal, and the screen or dialog each
 * outcome leads to, and the session watchdog the log in starts. The JDK's TLS serves both ends, so
 * Robolectric's Conscrypt is off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginStandInTest {

	private static WebServiceStandIn standIn;

	/**
	 * Reassigned on every login call, so a test reads strings and dialogs from the screen it built
	 * last.
	 */
	private Login screen;

	@BeforeClass
	public static void startStandIn() throws Exception {
		standIn = WebServiceStandIn.startFromSettings();
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	/**
	 * Types the user and password, clicks log in, and idles until a screen starts (its class name
	 * is returned) or a failure clears the password (null).
	 */
	private String login(String user, String password) throws InterruptedException {
		// A new Login activity each call, while preferences written earlier stay stored; this is
		// what lets the second login in the loop test see data kept from the first.
		screen = Robolectric.buildActivity(Login.class).setup().get();
		EditText passwordField = screen.findViewById(R.id.edit_pass);
		((EditText) screen.findViewById(R.id.edit_uname)).setText(user);
		passwordField.setText(password);
		screen.findViewById(R.id.login_btn).performClick();
		// Up to 200 rounds of 50 ms, about 10 seconds, because the server's reply arrives in real
		// time; each idle lets the reply's handling, posted to the main looper, run.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
			// A started activity takes precedence over a cleared field; null marks the failure
			// path, which tests then tell apart by the dialog shown.
			if (next != null || passwordField.length() == 0) {
				return next == null ? null : next.getComponent().getClassName();
			}
		}
		throw new AssertionError("no answer to the log in");
	}

	@Test
	public void firstLoginOpensTheSetupWizard() throws Exception {
		assertEquals(SetupWizardFirst.class.getName(), login(Accounts.MERCHANT_USER, Accounts.INITIAL_PASSWORD));
	}

	@Test
	public void wrongPasswordShowsInvalidDetails() throws Exception {
		// A password the account does not have, so the failure path empties the field and login
		// returns null.
		assertNull(login(Accounts.MERCHANT_USER, "Wrong#2026"));
		TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_txt);
		assertEquals(screen.getString(R.string.title_invalid_details), title.getText().toString());
	}

	/** A terminal configured before: the merchant settings, TID and data sets the log in checks. */
	private static void configuredTerminal() {
		ContextManager.setContext(RuntimeEnvironment.getApplication());
		MerchantSettings terminal = new MerchantSettings();
		terminal.setCurrency(Accounts.TERMINAL_ID);
		terminal.setCountryCode(Accounts.MERCHANT_ID);
		PrefsStore store = new PrefsStore();
		store.storeConfiguration(terminal);
		// The TID is written as its own preference, apart from the stored configuration.
		store.storePreferenceString("APPLICATION_TID", Accounts.TERMINAL_ID);
		for (String set : new String[] { "ACQUIRERDATASET", "ISSUERDATASET", "MERCHANTDATASET", "EMVCONFIGURATIONDATASET" }) {
			store.storeDataSet(set, terminal);
		}
	}

	@Test
	public void configuredTerminalGetsMerchantDetailsAndThePaymentScreenAtEachLogin() throws Exception {
		configuredTerminal();
		// The second log in checks the user type and merchant kept from the first one's replies.
		for (int i = 0; i < 2; i++) {
			assertEquals(TransactionScreen.class.getName(), login(Accounts.MERCHANT_USER, Accounts.INITIAL_PASSWORD));
		}
	}

	/** Which app the device shows on top, as the watchdog asks the activity manager. */
	private static void onTop(String packageName) {
		// Robolectric's activity manager reports exactly the task list set here, so this one task
		// decides which package counts as on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/**
	 * The status watchdog that the log in starts asks the host about the session when the app
	 * comes back to the front; a session timed out there opens SessionTimeOut.
	 */
	@Test
	public void sessionTimedOutWhileInTheBackgroundOpensSessionTimeOutOnReturn() throws Exception {
		configuredTerminal();
		assertEquals(TransactionScreen.class.getName(), login(Accounts.MERCHANT_USER, Accounts.INITIAL_PASSWORD));
		// Robolectric records started services but does not run them, so the watchdog is built
		// from the recorded intent and started by hand.
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// No flags and start id 1.
		Robolectric.buildService(ApplicationStatusService.class, started).create().startCommand(0, 1);
		// Another package on top first, so the watchdog sees the app go to the background before
		// the session ends.
		onTop("com.example.other");
		// Moves the paused clock 1.1 seconds so the watchdog's scheduled work runs while the app
		// is still in the background.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		// The session is ended on the server only after the background state was seen, so the
		// check on return finds it timed out.
		standIn.accounts().timeOutSessions();
		onTop(RuntimeEnvironment.getApplication().getPackageName());
		Intent next = null;
		// Up to 100 rounds, each moving the clock 1 second and waiting 50 ms of real time for the
		// host's answer; the started activity is read from the application because a service
		// starts it, not the Login screen.
		for (int i = 0; i < 100 && next == null; i++) {
			ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
			next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(SessionTimeOut.class.getName(), next == null ? null : next.getComponent().getClassName());
	}
}
