/*
 * Checks once per second whether the app has gone to the background. On the first tick after it
 * returns to the foreground, a worker thread checks whether the process has changed and whether
 * the user's session is still valid. A changed process id restarts the app from SplashScreen.
 * Otherwise a validation request built from AppState sets showError, and a set flag triggers the
 * timeout flow on the UI thread. skipNextCheck and receiptScreenShown are static flags shared with
 * other classes, and the restart, timeout and handshake-error paths all end by stopping the
 * service and its timer.
 */
package com.torbetix.wptmobile.screens;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.auth.message.ApplicationSecurityRequest;
import com.torbetix.dto.UserDetailsResponse;
import com.torbetix.storemanager.webservice.RequestContext;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.config.TerminalSettings;
import com.torbetix.wptmobile.configuration.ConfigurationProcessHandler;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.handlers.ResponseExtractor;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import java.util.List;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class ApplicationStatusService extends Service {

	/**
	 * When set, the next process change is ignored once instead of restarting the app, and the
	 * flag is then cleared.
	 */
	public static boolean skipNextCheck = false;
	/**
	 * Records whether ReceiptScreen was the current context when a timeout or handshake error was
	 * handled; initHelpers resets it to false before each validation.
	 */
	public static boolean receiptScreenShown = false;
	private CountDownTimer timer = null;
	private final long timeoutMillis = 1000;
	private final long intervalMillis = 1000;
	/**
	 * Set by the response handlers and read by the timer thread to decide whether to run the
	 * timeout flow.
	 */
	private boolean showError = false;
	/**
	 * Set while another package's task is on top; the first tick that finds this app on top again
	 * runs the checks and clears it.
	 */
	private boolean wasBackgrounded = false;

	private Logger logger = null;
	private PrefsStore helper = null;
	private String storedPid = null;
	private TerminalSettings session = null;
	private ResponseExtractor serviceHelper = null;
	private RequestContext requestBuilder = null;
	private AppState appData = null;
	private ConfigurationProcessHandler connectionManager = null;
	private String outputText = null;

	@Override
	public IBinder onBind(final Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		logger = LogConfigurator.getLogger("ApplicationStatus=>");
		helper = new PrefsStore();
		serviceHelper = ResponseExtractor.getInstance();
		appData = AppState.getInstance();
		timer = new StatusTimer(timeoutMillis, intervalMillis);
		timer.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.debug("Service stop::");
		outputText = null;
		stopMonitoring();
	}

	private boolean isOtherAppInForeground() {
		final ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
		// Only the top task is requested; an empty list counts as this app being in front.
		final List<ActivityManager.RunningTaskInfo> services = am.getRunningTasks(1);
		return (!services.isEmpty() && !CommonUtils.equalsIgnoreCaseTrimmed(services.get(0).topActivity.getPackageName(),
				getApplicationContext().getPackageName()));
	}

	private void checkSessionState() {
		if (NetworkChecker.isCoverageSufficient()) {
			// Validation needs a non-blank service host plus either a pending message or a service
			// id; with insufficient coverage nothing is checked.
			if ((!CommonUtils.isBlank(appData.getServiceHost()))
					&& ((!CommonUtils.isBlank(appData.getPendingMessage())) || (!CommonUtils.isBlank(ServiceConfig
							.getInstance().getServiceId())))) {
				sessionTimeOut();
			} else {
				logger.debug("USER_NAME || SC_CODE is null.");
			}
		}
	}

	private boolean isDifferentProcess() {
		boolean flag = true;

		final String currentPid = String.valueOf(android.os.Process.myPid());

		if (CommonUtils.isNull(helper)) {
			helper = new PrefsStore();
		}

		if (CommonUtils.isBlank(storedPid)) {

			// The reference pid is read once from TerminalSettings through getOsVersion and cached
			// in storedPid; later calls compare against the cache.
			session = (TerminalSettings) helper.getApplicationResource(getApplicationContext(), TerminalSettings.class);

			if ((!CommonUtils.isNull(session)) && (!CommonUtils.isBlank(session.getOsVersion()))) {
				storedPid = session.getOsVersion().trim();
			}
		}

		// True when the stored value differs from the current pid. For example, stored 4120 and
		// current 5033 count as a different process.
		flag = !(CommonUtils.equalsIgnoreCaseTrimmed(storedPid, currentPid));
		return flag;
	}

	private void restartApplication() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				// Both tracked activity lists are finished before the relaunch, so none of those
				// activities remain under the new SplashScreen.
				clearSessionState();

				final Intent i = new Intent(getApplicationContext(), SplashScreen.class);
				// NEW_TASK is required to start an activity from a service context. CLEAR_TOP is
				// added, and the launch carries the APP_KILL extra set to true.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				i.putExtra(getString(R.string.APP_KILL), true);
				getApplicationContext().startActivity(i);
				stopMonitoring();
			}
		}.start();
	}

	private void sessionTimeOut() {
		logger.info("ENTERING => sessionTimeOut()");
		initHelpers();
		// attachSessionInfo puts the pending message as SC, the device indicator as application
		// type and the service host as user name into the shared RequestContext before validation.
		final UserDetailsResponse resultDto = serviceHelper.extractValidateResult(attachSessionInfo(requestBuilder));
		handleUserResponse(resultDto);
		logger.info("EXITING => sessionTimeOut()");
	}

	private RequestContext attachSessionInfo(final RequestContext requestContext) {
		final ApplicationSecurityRequest loginRequest = new ApplicationSecurityRequest();
		loginRequest.setSC(appData.getPendingMessage());
		loginRequest.setApplicationType(appData.getDeviceIndicator());
		loginRequest.setUserName(appData.getServiceHost());
		requestContext.setUserRequest(loginRequest);
		return requestContext;
	}

	private void handleException(final int statusCode) {
		logger.info("ENTERING => handleException()");
		// Status 3 records error 51 and flags the timeout flow. 5002 and 5003 record 52 and run
		// the handshake path directly, leaving showError as it was. Any other status clears the
		// flag.
		switch (statusCode) {

		case 3:
			logger.error("Exception StatusCode is :: 3");
			appData.setLastErrorCode(51);
			showError = true;
			break;

		case 5002:
		case 5003:
			logger.error("Exception StatusCode is :: 5002, 5003");
			appData.setLastErrorCode(52);
			handleSslHandshakeError();
			break;
		default:
			logger.error("Exception in default case");
			showError = false;
			break;
		}
		logger.info("EXITING => handleException()");
	}

	private void handleUserResponse(final UserDetailsResponse resultDto) {
		logger.info("ENTERING => handlerUserResponse()");
		if (!CommonUtils.isNull(resultDto)) {
			// Status -1 defers to the request context's own status via handleException. 0 is an
			// error unless the message is SUCCESSFUL, ignoring case and surrounding spaces. 6 and
			// 10 record error 51 and flag an error. 40, any other code or a null result clear the
			// flag.
			switch (resultDto.getStatusCode()) {

			case -1:
				logger.debug("StatusCode is :: -1");
				if (CommonUtils.isNull(requestBuilder)) {
					requestBuilder = RequestContext.getInstance();
				}

				handleException(requestBuilder.getStatusCode());
				break;

			case 0:
				logger.debug("StatusCode is :: 0");
				if (CommonUtils.equalsIgnoreCaseTrimmed(resultDto.getResponseMessage(), "SUCCESSFUL")) {
					showError = false;
				} else {
					showError = true;
				}
				break;

			case 40:
				logger.debug("StatusCode is :: 40");
				showError = false;
				break;

			case 6:
			case 10:
				logger.debug("StatusCode is :: 6, 10");
				appData.setLastErrorCode(51);
				showError = true;
				break;
			default:
				logger.debug("in default case");
				showError = false;
				break;
			}
		} else {
			showError = false;
		}
		logger.info("EXITING => handlerUserResponse()");
	}

	/**
	 * Is called to launch a specified activity.
	 * 
	 * @param classToBeLunched
	 *            {@link Class} object for activity
	 */
	private void launchScreen(final Class<?> classToBeLunched) {
	    final Intent intent = new Intent(ApplicationStatusService.this, classToBeLunched);
	    intent.putExtra("OUTPUT_TXT", outputText);
	    // NEW_TASK lets the service start an activity; the OUTPUT_TXT extra carries outputText,
	    // which onDestroy resets to null.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	}


	private void onSessionTimeOut() {
		logger.info("ENTERING => callSessionTimeOut()");
		// The connection is closed and the transaction screen released first. When AppState holds
		// an input request, output goes back through ResponseController instead of showing
		// SessionTimeOut.
		cancelConnection();
		finishTransaction();
		checkReceiptScreen();
		clearPendingRequest();
		if (!CommonUtils.isBlank(appData.getInputRequest())) {
			ResponseController.getInstance().putOutput();
		} else {
			launchScreen(SessionTimeOut.class);
		}
		stopMonitoring();
		logger.info("EXITING => callSessionTimeOut()");
	}

	private void clearPendingRequest() {
		if (!(CommonUtils.isNull(appData.getPaymentResult()))
				&& (appData.getPaymentResult().getState() == 3)) {
			appData.getPaymentResult().close();
		}
	}

	private void clearSessionState() {
		ContextManager.finishPendingActivities();
		ContextManager.finishActivities();
	}

	private void checkReceiptScreen() {
		if (ContextManager.getContext() instanceof ReceiptScreen) {
			receiptScreenShown = true;
		} else {
			receiptScreenShown = false;
		}
	}

	private void finishTransaction() {
		if (ContextManager.getContext() instanceof TransactionScreen) {
			((TransactionScreen) ContextManager.getContext()).releaseResources();
		}
	}

	private void cancelConnection() {
		if (!CommonUtils.isNull(connectionManager)) {
			connectionManager.closeConnection();
		}
	}

	private void handleSslHandshakeError() {
		logger.info("ENTERING => handleSSLHandshakeException()");
		finishTransaction();
		cancelConnection();
		checkReceiptScreen();
		// Monitoring stops before the invalid server dialog appears, so no further checks run
		// after this error.
		stopMonitoring();
		ActivityLauncher.startActivityWithTitle(ContextManager.getContext(), DialogActivity.class,
				getString(R.string.title_invalid_server), getString(R.string.message_constant_invalid_server));
		logger.info("EXITING => handleSSLHandshakeException()");
	}

	private void stopMonitoring() {
		stopSelf();
		if (!CommonUtils.isNull(timer)) {
			timer.cancel();
		}
	}

	private void initHelpers() {
		if (CommonUtils.isNull(appData)) {
			appData = AppState.getInstance();
		}

		if (CommonUtils.isNull(serviceHelper)) {
			serviceHelper = ResponseExtractor.getInstance();
		}

		if (CommonUtils.isNull(requestBuilder)) {
			requestBuilder = RequestContext.getInstance();
		}

		// connectionManager is refreshed on every validation, while the other helpers are fetched
		// only when null.
		connectionManager = ConfigurationProcessHandler.getInstance();

		receiptScreenShown = false;
	}

	public class StatusTimer extends CountDownTimer {

		/**
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive
		 *            {@link #onTick(long)} callbacks.
		 */
		public StatusTimer(final long millisInFuture, final long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			try {
				// Restarting first makes the one-second countdown repeat; any exception here stops
				// the service and cancels the timer.
				timer.start();
				
				if (isOtherAppInForeground()) {
					wasBackgrounded = true;
				} else if (wasBackgrounded) {
					// The checks run off the main thread because they read stored settings and
					// send the validation request; only onSessionTimeOut is posted back to the UI
					// thread.
					new Thread() {
						@Override
						public void run() {
							super.run();

							if (isDifferentProcess()) {
								if (!skipNextCheck) {
									restartApplication();
								} else {
									skipNextCheck = false;
								}
							} else {
								if (CommonUtils.isNull(appData)) {
									appData = AppState.getInstance();
								}

								if (appData.isReady()) {
									checkSessionState();
								}

								if (showError) {
									((Activity) ContextManager.getContext()).runOnUiThread(new Runnable() {

										@Override
										public void run() {
											onSessionTimeOut();	
										}
									});
									
								}
							}
						}
					}.start();
					// Cleared right after the thread starts, so the checks run once per return to
					// the foreground, even while that thread is still working.
					wasBackgrounded = false;
				}
			} catch (final Exception e) {
				stopMonitoring();
			}

		}

		@Override
		public void onTick(final long millisUntilFinished) {
		}

	}

}
