package com.torbetix.wptmobile.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.configuration.TransactionUtility;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Activity to display session expiry.
 * 
 */

public class SessionTimeOut extends BaseActivity {

	/** Button to log in again. */
	private Button loginButton;

	/** The logger. */
	private Logger logger = null;

	/** The detail text. */
	private TextView detailText = null;

	/** The session. */
	private AppState session = null;

	/**
	 * Close the open screens and return to the login screen.
	 */

	private void showPermissionDeniedDialog() {
		// Both registered lists are closed before Login starts, so no earlier screen stays behind
		// it.
		ContextManager.finishActivities();
		ContextManager.finishPendingActivities();
		Intent i = new Intent(this, Login.class);
		startActivity(i);
		finish();
	}

	/**
	 * Finish the current transaction when the session is not ready.
	 */
	private void logoutIfActive() {

		// Falls back to the singleton if the session field was never set.
		if (CommonUtils.isNull(session)) {
			session = AppState.getInstance();
		}
		// The transaction is finished only when the session is not ready.
		if (!session.isReady()) {
			TransactionUtility.getInstance().finishTransaction();
		}
	}

	/**
	 * Hide the back button and turn the login button into a retry button.
	 */
	private void showRetryButton() {
		// With the back button gone, the title gets its own left padding.
		backButton.setVisibility(View.GONE);
		final float scale = getResources().getDisplayMetrics().density;
		// Converts 12dp to pixels, rounding to nearest. At density 2.0, 12 * 2.0 + 0.5 = 24.5,
		// which truncates to 24 px.
		int pixels = (int) (12 * scale + 0.5f);
		textLabel.setPadding(pixels, 0, 0, 0);
		loginButton.setText(ContextManager.getContext().getString(R.string.retry));
	}

	/**
	 * Stop status service in case if the service is running.
	 */
	private void stopStatusService() {
		stopService(new Intent(this, ApplicationStatusService.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupViews() {

		enableCustomTitle();
		setContentView(R.layout.session_expired);
	}

	/**
	 * Initialize the logger, register the screen and get the session.
	 */
	@Override
	void setupListeners() {

		logger = LogConfigurator.getLogger("SessionTimeOut=>");
		logger.info("ENTERING=> init()");

		ContextManager.setContext(this);
		ContextManager.activities.add(this);

		session = AppState.getInstance();
	}

	/**
	 * Functionality for back button.
	 * 
	 * @param v
	 *            the v
	 */
	public void back(View v) {

		if (CommonUtils.isNull(session)) {
			session = AppState.getInstance();
		}
		// Back does nothing while the session is not ready, so the user cannot leave this screen
		// that way.
		if (session.isReady()) {
			showPermissionDeniedDialog();
		}
	}

	/**
	 * Set up the title bar.
	 */
	@Override
	void setupData() {

		initToolbarViews();
		textLabel.setText(R.string.title_Session_Expired);
		torbetixIconLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Find the views and show the session expired alert when requested.
	 */
	@Override
	void setupToolbar() {

		logger.info("ENTERING=> createUI()");

		loginButton = (Button) findViewById(R.id.buttonLogin);

		detailText = (TextView) findViewById(R.id.session_expired_detail);

		// Clears the receipt flag on the status service whenever this screen is built.
		ApplicationStatusService.receiptScreenShown = false;

		Intent intent = getIntent();
		// The alert shows only when the launching intent sets this flag to true. A missing extra
		// defaults to false.
		if (intent.getBooleanExtra(getString(R.string.message_constant_session_exp_msg), false)) {
			logger.debug("SESSION_EXPIRED_MSG::");

			showAlertDialog(getString(R.string.title_Session_Expired), getString(R.string.message_constant_session_exp_msg));
		}

		if (CommonUtils.isNull(session)) {
			session = AppState.getInstance();
		}

		if (!session.isReady()) {
			showRetryButton();
		}
		logger.info("EXITING=> createUI()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupLayout() {

		logger.info("ENTERING=> applyCustomFonts()");

		applyRegularFontToViews(toViewArray(detailText));

		logger.info("EXITING=> applyCustomFonts()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupBehavior() {

		logger.info("ENTERING=> viewEventHandling()");

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (CommonUtils.isNull(session)) {
					session = AppState.getInstance();
				}
				// When the session is not ready, the button retries by finishing the transaction.
				// Otherwise it closes all screens and returns to Login.
				if (!session.isReady()) {
					logoutIfActive();
				} else {
					showPermissionDeniedDialog();
				}
			}
		});

		logger.info("EXITING=> viewEventHandling()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops the status service as soon as this screen is created.
		stopStatusService();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving this screen also finishes the transaction if the session is still not ready.
		logoutIfActive();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean keyHandled = true;
		if (CommonUtils.isNull(session)) {
			session = AppState.getInstance();
		}
		// Back is always consumed, and it acts only when the session is ready.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (session.isReady()) {
				showPermissionDeniedDialog();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU && !session.isReady()) {
			keyHandled = true;
		} else {
			keyHandled = super.onKeyDown(keyCode, event);
		}
		return keyHandled;
	}
}
