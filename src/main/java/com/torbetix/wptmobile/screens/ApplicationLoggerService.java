/*
 * Runs as a sticky background service that checks about once a second whether the log folder on
 * external storage still exists, and rebuilds the log4j setup when it does not. A LoggerTimer
 * counts down one second, restarts itself in onFinish and hands the folder check to a new thread,
 * keeping file system work off the main thread. Stopping the service cancels the timer.
 */
package com.torbetix.wptmobile.screens;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;

import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.util.CommonUtils;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ApplicationLoggerService extends Service {

	private CountDownTimer timer = null;
	private final long timeoutMillis = 1000;
	private final long intervalMillis = 1000;

	private Logger logger = null;

	private void stopLogging() {
		stopSelf();
		if (!CommonUtils.isNull(timer)) {
			timer.cancel();
		}
	}

	@Override
	public IBinder onBind(final Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, so monitoring
		// resumes without a new start request.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		logger = LogConfigurator.getLogger("ApplicationLoggerService=>");
		timer = new LoggerTimer(timeoutMillis, intervalMillis);
		timer.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.debug("Service stop::");
		stopLogging();
	}

	private boolean isLogFolderExist() {
		boolean flag = false;
		try {
			final String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ AppState.getLogFilePath();
			final File folder = new File(folderPath);
			// Any exception, such as unavailable storage, leaves the result false, and the caller
			// then rebuilds logging.
			if (folder.isDirectory() && folder.exists()) {
				flag = true;
			}
		} catch (final Exception e) {
			logger.error("Exception in isLogFolderExist() :: " + e);
		}
		return flag;
	}

	/**
	 * Points AppState.logPrefix at the external-storage log path, then shuts log4j down and clears
	 * its configuration before configuring it again from the current context, so the old setup is
	 * discarded first.
	 */
	private void initLogging() {
		AppState.logPrefix = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ AppState.getLogFilePath();
		LogManager.shutdown();
		LogManager.resetConfiguration(); 
		LogConfigurator.getLogger("ApplicationLoggerService :: ");
		LogConfigurator.configure(ContextManager.getContext());
	}

	public class LoggerTimer extends CountDownTimer {

		/**
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive
		 *            {@link #onTick(long)} callbacks.
		 */
		public LoggerTimer(final long millisInFuture, final long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			try {
				// Restarting before the check makes the one-second countdown repeat; if this block
				// throws, the service stops itself and cancels the timer.
				timer.start();
				new Thread() {
					@Override
					public void run() {
						super.run();

						if (!isLogFolderExist()) {
							initLogging();
						}
					}
				}.start();
			} catch (final Exception e) {
				stopLogging();
			}

		}

		@Override
		public void onTick(final long millisUntilFinished) {
		}

	}

}
