/*
 * Tests the receivers and service that run behind the screens by sending them system broadcasts
 * through Robolectric and checking what they start or change. A lost mobile network, while a Login
 * screen is on top, opens a DialogActivity titled to check the signal. Pressing OK in that dialog
 * starts a different screen depending on the title and on AppState readiness. A Bluetooth state
 * change updates the wizard's keypad spinner, and the logger service creates its log file on fresh
 * storage.
 */
package com.torbetix.wptmobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.state.AppState;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import yes.worldpaytotal.R;

/**
 * The jobs without a screen of their own: the network-loss receiver and the dialog it opens, the
 * Bluetooth state receiver, and the log keeper.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Clicks OK on the DialogActivity the intent opens; gives the screen it starts, or null. */
	private Intent ok(Intent dialog) {
		// Pressing OK must finish the dialog. The next started activity, read from the shadow
		// application, is whatever OK opened.
		DialogActivity screen = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
		screen.findViewById(R.id.ok_btn).performClick();
		assertTrue(screen.isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	private Intent titled(int title) {
		// The dialog decides what OK does from the TITLE extra, so the helper passes the title
		// text, not the resource id.
		return new Intent(app, DialogActivity.class).putExtra("TITLE", app.getString(title));
	}

	@Test
	public void mobileNetworkLostWhileInFrontShowsCheckSignalDialog() {
		Robolectric.buildActivity(Login.class).setup();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, Login.class);
		// The shadow ActivityManager reports Login as the top task, which is what makes the
		// receiver treat the app as being in front.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
		// Idling the main looper delivers the broadcast and anything the receiver posts before the
		// started activity is read.
		ShadowLooper.idleMainLooper();

		Intent dialog = shadowOf(app).getNextStartedActivity();
		DialogActivity screen = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
		assertEquals(app.getString(R.string.title_check_mob_signal),
				((TextView) screen.findViewById(R.id.title_txt)).getText().toString());
		// OK on the signal dialog only closes it and starts no screen.
		assertNull(ok(dialog));
	}

	@Test
	public void dialogOkLeadsToSessionTimeOutOrBackToLogin() {
		assertEquals(SessionTimeOut.class.getName(), ok(titled(R.string.title_Session_Expired)).getComponent().getClassName());
		// Once AppState is ready, OK on the invalid-server dialog goes back to Login.
		AppState.getInstance().setReady(true);
		assertEquals(Login.class.getName(), ok(titled(R.string.title_invalid_server)).getComponent().getClassName());
	}

	@Test
	public void bluetoothOffLeavesTheWizardOnlyTheChosenKeypad() {
		SetupWizardSecond wizard = Robolectric.buildActivity(SetupWizardSecond.class,
				new Intent(app, SetupWizardSecond.class).putExtra("device_address", "TORBETIX 0009")).setup().get();
		Spinner keypads = wizard.findViewById(R.id.keypad_list);
		// With Bluetooth off, the spinner falls back to the address passed in the intent.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		ShadowLooper.idleMainLooper();
		assertEquals("TORBETIX 0009", keypads.getItemAtPosition(0));
		// On again: the paired keypads (none here).
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		ShadowLooper.idleMainLooper();
		// When Bluetooth turns on, the spinner is filled with the paired keypads, and the test
		// adapter has none, so the list ends up empty.
		assertEquals(0, keypads.getCount());
	}

	@Test
	public void logKeeperStartsLoggingAgainWhenTheLogFolderIsGone() throws Exception {
		// The storage must report as mounted, or the service would have no external directory to
		// write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContextManager.setContext(app);
		// A new device's storage: no log folder yet.
		File log = new File(Environment.getExternalStorageDirectory(), AppState.getLogFilePath());
		Robolectric.buildService(ApplicationLoggerService.class).create();
		// The loop waits up to 20 rounds, each advancing the main looper by one second and
		// sleeping 50 ms, and stops as soon as the log file appears.
		for (int i = 0; i < 20 && !log.exists(); i++) {
			ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue(log.exists());
	}
}
