/*
 * main runs the one method Device.run through JUnitCore, so that Robolectric builds its sandbox
 * around it. Device keeps a stack of activity controllers whose top is the screen showing. run
 * steps the main looper's clock, pushes the app's started activities onto the stack and pops the
 * finished ones, collecting intents meant for other apps as replies. The replies list and the done
 * flag are shared with a shutdown hook, so replies are printed whether run ends normally or the
 * app exits the JVM first.
 */
package com.torbetix.wptmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import com.torbetix.standin.reader.CardReaderStandIn;
import com.torbetix.standin.reader.ShadowReaderDevice;
import com.torbetix.standin.webservice.WebServiceStandIn;
import com.torbetix.wptmobile.screens.IntegrationSplashScreen;

/**
 * The start: the app's host under Robolectric, doing a device's part and no more. It starts the
 * web-service stand-in and installs the card-reader stand-in as a bonded device, grants the
 * manifest's permissions (as an install with them granted), and opens the launcher activity, or
 * IntegrationSplashScreen with the request of the file named by -Dapp.request as its INPUT_REQUEST
 * extra. It then runs the app's clock and opens the activities the app starts, until the app is
 * quiet; it prints the screen showing with its visible texts, saves its picture under target/start,
 * and prints what the app sent to another app (the OUTPUT_TXT reply), also when the app ends its
 * process. Run by {@code mvn -q process-test-classes exec:exec@start [-Dapp.request=FILE]}.
 */
public class AppHost {

	/**
	 * The process exit code is 0 only when run passed; otherwise each failure's trace is printed
	 * to stderr first.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(Device.class, "run"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The device; a Robolectric test class only so that Robolectric sets up its sandbox. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp")
	public static class Device {

		/**
		 * Stack of open activities: peek() is the one showing, and each one below it was paused
		 * and stopped when the next one was pushed.
		 */
		private final Deque<ActivityController<? extends Activity>> tasks = new ArrayDeque<ActivityController<? extends Activity>>();
		/** Activities started for other apps: the replies. */
		private final List<Intent> replies = new ArrayList<Intent>();
		private ShadowApplication shadowApp;
		/** Set when run ends; an exit before that is the app's own. */
		private volatile boolean done;

		@Test
		public void run() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			shadowApp = shadowOf(app);
			// Every permission the manifest requests is granted before any activity opens.
			shadowApp.grantPermissions(app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
			WebServiceStandIn.startFromSettings();
			ShadowReaderDevice.install(new CardReaderStandIn());
			// The hook runs on its own thread when the JVM ends. If done is still false, the exit
			// came from the app during run, so the replies gathered so far are printed here;
			// printReplies is synchronized for this reason.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					if (!done) {
						printReplies();
						System.out.println("The app ended its process.");
					}
				}
			});

			// A missing or blank property opens the launcher activity instead.
			String requestFile = System.getProperty("app.request", "").trim();
			Intent intent;
			if (requestFile.isEmpty()) {
				intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			} else {
				// As an integrating app does: an explicit intent with the request as an extra.
				String request = new String(Files.readAllBytes(Paths.get(requestFile)), StandardCharsets.UTF_8);
				intent = new Intent().setClassName(app, IntegrationSplashScreen.class.getName())
						.putExtra("INPUT_REQUEST", request);
			}
			try {
				open(intent);
				// Its active count keeps the loop below from counting a step as quiet while
				// background tasks still run.
				ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				// Half a second of the app's clock a step, until 5 s pass with nothing to do.
				for (int step = 0, quiet = 0; step < 240 && quiet < 10; step++) {
					// At most 240 steps (120 s of app clock), ending after 10 quiet steps in a
					// row. A step is quiet when nothing opened or closed and no background task
					// was active. For example, a screen opening at step 3 resets quiet to 0, so
					// the loop ends at step 13 at the earliest.
					Thread.sleep(100);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
					// A non-short-circuit | so both calls run every step; with || a started
					// activity would put off closing finished ones until a later step.
					boolean changed = openStartedActivities() | closeFinishedActivities();
					quiet = (changed || background.getActiveCount() > 0) ? 0 : quiet + 1;
				}
				printReplies();
				if (!tasks.isEmpty()) {
					printScreen(tasks.peek().get());
				}
			} finally {
				done = true;
			}
		}

		private void open(Intent intent) {
			if (!tasks.isEmpty()) {
				// The covered activity is paused and stopped as Android does before another opens
				// over it.
				tasks.peek().pause().stop();
			}
			Class<? extends Activity> screen;
			try {
				// The intent must name its component; getComponent() is read without a null check.
				screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			System.out.println("Opened " + screen.getSimpleName());
			// setup() takes the new activity to resumed; pushing it makes it the top.
			tasks.push(Robolectric.buildActivity(screen, intent).setup());
		}

		/** Opens the app's own activities that were started; the others are replies. */
		private boolean openStartedActivities() {
			boolean changed = false;
			Intent next;
			while ((next = shadowApp.getNextStartedActivity()) != null) {
				// Only intents explicitly naming a component of this package are opened. Implicit
				// intents and other packages' activities are kept as replies.
				if (next.getComponent() != null
						&& RuntimeEnvironment.getApplication().getPackageName().equals(next.getComponent().getPackageName())) {
					open(next);
				} else {
					replies.add(next);
				}
				changed = true;
			}
			return changed;
		}

		/** Destroys the finished activities; the one below a finished top comes back. */
		private boolean closeFinishedActivities() {
			boolean closed = false;
			// Iterates over a copy because tasks.remove changes the deque.
			for (ActivityController<? extends Activity> task : new ArrayList<ActivityController<? extends Activity>>(tasks)) {
				if (task.get().isFinishing()) {
					// Only the top is resumed, so only it needs pausing and stopping before
					// destroy; the ones below were already stopped by open.
					boolean top = task == tasks.peek();
					tasks.remove(task);
					if (top) {
						task.pause().stop();
					}
					task.destroy();
					if (top && !tasks.isEmpty()) {
						// The activity uncovered by the finished top comes back through restart
						// and resume.
						tasks.peek().restart().resume();
					}
					closed = true;
				}
			}
			return closed;
		}

		private synchronized void printReplies() {
			Intent next;
			// Activities started after the loop's last step, or just before an exit, are drained
			// into replies first so they are printed too.
			while ((next = shadowApp.getNextStartedActivity()) != null) {
				replies.add(next);
			}
			for (Intent reply : replies) {
				System.out.println("Sent to " + (reply.getPackage() != null ? reply.getPackage() : "another app")
						+ " (action " + reply.getAction() + "), OUTPUT_TXT:");
				// print, not println: the OUTPUT_TXT text is written as it is, with its own line
				// ends; a missing extra prints "null".
				System.out.print(reply.getStringExtra("OUTPUT_TXT"));
			}
			// Cleared so that a later call prints each reply only once.
			replies.clear();
		}

		private void printScreen(Activity activity) throws Exception {
			System.out.println("Screen: " + activity.getClass().getSimpleName());
			View root = activity.getWindow().getDecorView();
			for (String text : texts(root, new ArrayList<String>())) {
				System.out.println("  " + text);
			}
			// The picture takes the decor view's laid-out size, set by the w360dp-h640dp
			// qualifiers.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(picture);
			root.draw(canvas);
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					View dialogRoot = dialog.getWindow().getDecorView();
					System.out.println("Dialog:");
					for (String text : texts(dialogRoot, new ArrayList<String>())) {
						System.out.println("  " + text);
					}
					// Each showing dialog is drawn centred on the screen's picture. For example, a
					// root 360 wide and a dialog 300 wide give left = 30. The canvas is translated
					// back afterwards so the next dialog starts from the origin.
					int left = (root.getWidth() - dialogRoot.getWidth()) / 2;
					int top = (root.getHeight() - dialogRoot.getHeight()) / 2;
					canvas.translate(left, top);
					dialogRoot.draw(canvas);
					canvas.translate(-left, -top);
				}
			}
			// Named after the activity, so a later run on the same screen overwrites the picture.
			File file = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + file.getPath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
		}

		/** The texts of the shown text views, a field's hint in brackets while it is empty. */
		private static List<String> texts(View view, List<String> out) {
			// Hidden views and everything under them are skipped. A TextView, including its
			// subclasses, is taken as a leaf, and groups are walked in child order.
			if (view.isShown()) {
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					if (textView.getText().length() > 0) {
						out.add(textView.getText().toString());
					} else if (textView.getHint() != null && textView.getHint().length() > 0) {
						out.add("[" + textView.getHint() + "]");
					}
				} else if (view instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
						texts(((ViewGroup) view).getChildAt(i), out);
					}
				}
			}
			return out;
		}
	}
}
