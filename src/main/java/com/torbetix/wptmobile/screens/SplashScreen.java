/*
 * Launcher that does its start-up work in setupListeners. setupBehavior then schedules
 * openNextScreen on a Handler after SPLASH_DELAY, and openNextScreen picks Login or
 * NoInternetScreen by coverage and closes the splash. onDestroy drops the pending step, and
 * onKeyDown swallows Back, so the splash leaves only through the timed step.
 */
package com.torbetix.wptmobile.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.util.TerminalManager;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Launcher screen. Shows the splash, then opens Login when there is coverage and NoInternetScreen
 * otherwise. The watchdog service restarts the app through this screen with the APP_KILL extra.
 */
public class SplashScreen extends BaseActivity {

	/** How long the splash stays on screen, in milliseconds. */
	private static final long SPLASH_DELAY = 2000L;

	/** The logger. */
	private Logger logger = null;

	/** Posts the next step after the splash delay. */
	private Handler handler = null;

	/** Opens the next screen. */
	private final Runnable nextScreen = new Runnable() {
		@Override
		public void run() {
			openNextScreen();
		}
	};

	/**
	 * Opens Login when coverage is sufficient, otherwise NoInternetScreen, and closes the splash.
	 */
	private void openNextScreen() {
		logger.info("ENTERING=> openNextScreen()");
		// Coverage is checked when the delay ends, not at launch, so a connection gained during
		// the splash still leads to Login.
		if (NetworkChecker.isCoverageSufficient()) {
			startActivity(new Intent(this, Login.class));
		} else {
			startActivity(new Intent(this, NoInternetScreen.class));
		}
		// Closing the splash removes it from the back stack, so Back from the next screen does not
		// return to it.
		finish();
		logger.info("EXITING=> openNextScreen()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupViews() {
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
	}

	/**
	 * Initialize the logger, make this screen the current context, which NetworkChecker reads, and
	 * store the default reader sleep timeout.
	 */
	@Override
	void setupListeners() {
		logger = LogConfigurator.getLogger("SplashScreen=>");
		logger.info("ENTERING=> init()");
		ContextManager.setContext(this);
		ContextManager.pendingActivities.add(this);
		// The reader's sleep timeout written into MPI-Dynamic.cfg, as the integration entry sets it.
		TerminalManager.getInstance().ensureSleepTimeout();
		// File logging (the logs sent to the help desk from the settings), as the integration entry
		// starts it.
		startService(new Intent(this, ApplicationLoggerService.class));
		// The APP_KILL extra only adds a debug log; start-up runs the same way either way.
		if (getIntent().getBooleanExtra(getString(R.string.APP_KILL), false)) {
			logger.debug("Restarted by the application status service");
		}
		logger.info("EXITING=> init()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupData() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupToolbar() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupLayout() {

	}

	/**
	 * Schedule the next screen after the splash delay.
	 */
	@Override
	void setupBehavior() {
		// A Handler made with no arguments binds to the calling thread's looper, so nextScreen
		// runs on that thread once 2000 ms have passed.
		handler = new Handler();
		handler.postDelayed(nextScreen, SPLASH_DELAY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash closed early does not open the next screen later.
		handler.removeCallbacks(nextScreen);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while the splash shows.
		return (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyDown(keyCode, event);
	}
}
