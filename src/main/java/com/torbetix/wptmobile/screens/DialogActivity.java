/*
 * Shows a small dialog whose title and message come from the "TITLE" and "DESCRIPTION" intent
 * extras. The OK button and the back key choose what to do by comparing that title with the
 * session-expired and invalid-server string resources. Session-expired tears down the session and
 * open screens, sends the pending response and opens SessionTimeOut. Invalid-server sets a retry
 * count, may clear stored preferences, sends the response and may return to Login. State is shared
 * through the AppState, ResponseController and ConfigurationProcessHandler2 singletons, all
 * fetched in setupToolbar, which must run before setupBehavior attaches listeners that use
 * okButton.
 */
package com.torbetix.wptmobile.screens;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.configuration.ConfigurationProcessHandler2;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class DialogActivity extends BaseActivity {

	/**
	 * Drives every branch in onClick, onKeyDown and setupToolbar; each comparison ignores case and
	 * surrounding spaces.
	 */
	private String title = null;
	private Logger logger = null;
	private String description = null;
	private Button okButton = null;
	/**
	 * Created lazily the first time OK is pressed on an invalid-server dialog.
	 */
	private PrefsStore settings = null;
	private AppState appState = null;

	private ResponseController transactionManager = null;
	private ConfigurationProcessHandler2 sessionMonitor = null;

	/**
	 * Clears the session state and opens the session time-out screen.
	 */
	private void showPermissionDeniedDialog() {

		logger.info("ENTERING=>clear()");

		// The session monitor is released before any screen is closed or the response is sent.
		sessionMonitor.release();

		if (ContextManager.getContext() instanceof TransactionScreen) {

			TransactionScreen txnScreen = (TransactionScreen) ContextManager
					.getContext();

			txnScreen.releaseResources();
		}

		// The retry count is forced to 19 only when it is still zero, so a nonzero count set
		// earlier is kept for the response.
		if (!CommonUtils.isBlank(appState.getInputRequest())) {
			if (appState.getRetryCount() == 0) {
				appState.setRetryCount(19);
			}
			// Any open payment result is closed before putOutput sends the response.
			cancelActiveRequest();
			transactionManager.putOutput();

		}

		// This dialog and the tracked activities are finished before SessionTimeOut starts, so the
		// time-out screen is left alone on top.
		finish();

		ContextManager.finishPendingActivities();
		ContextManager.finishActivities();

		ActivityLauncher.startActivity2(DialogActivity.this,
				SessionTimeOut.class);

		logger.info("EXITING=>clear()");

	}

	/**
	 * Does nothing unless a payment result exists and its state is 3.
	 */
	private void cancelActiveRequest() {
		if (!CommonUtils.isNull(appState.getPaymentResult())
				&& appState.getPaymentResult().getState() == 3) {
			appState.getPaymentResult().close();
		}
	}

	@Override
	void setupViews() {
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A color of 0 is fully transparent, so only the layout's own views are drawn over the
		// screen behind.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.alert_dialog_ok_torbetix);

	}

	@Override
	void setupListeners() {
		logger = LogConfigurator.getLogger("DialogActivity=>");
		logger.info("ENTERING=> onCreate()");

	}

	@Override
	void setupData() {

	}

	@Override
	void setupToolbar() {
		Intent i = getIntent();
		setFinishOnTouchOutside(false);
		title = i.getStringExtra("TITLE");
		description = i.getStringExtra("DESCRIPTION");
		appState = AppState.getInstance();
		transactionManager = ResponseController.getInstance();
		TextView titleTextView = (TextView) findViewById(R.id.title_txt);
		titleTextView.setText(title);

		TextView descriptionTextView = (TextView) findViewById(R.id.discription_txt);
		descriptionTextView.setText(description);
		descriptionTextView.setTypeface(getRegularTypeface());
		titleTextView.setTypeface(getBoldTypeface());
		sessionMonitor = ConfigurationProcessHandler2.getInstance();
		okButton = (Button) findViewById(R.id.ok_btn);
		// For the invalid-server title, the payment result is closed as soon as the dialog is
		// built, before OK is pressed.
		if (CommonUtils.equalsIgnoreCaseTrimmed(title,
				getString(R.string.title_invalid_server))) {

			cancelActiveRequest();
		}
	}

	@Override
	void setupLayout() {

	}

	@Override
	void setupBehavior() {
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				okButton.setBackgroundResource(R.color.wp_bg_clicked);
				if (CommonUtils.equalsIgnoreCaseTrimmed(title,
						getString(R.string.title_Session_Expired))) {

					showPermissionDeniedDialog();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(title,
						getString(R.string.title_invalid_server))) {

					ApplicationStatusService.receiptScreenShown = false;

					if (!CommonUtils.isBlank(appState.getInputRequest())) {
						// For types 71 and 72 the count becomes 47 when the payment result is in
						// state 3, otherwise 19. Other types keep their count.
						if ((appState.getTransactionType() == 71 || appState
								.getTransactionType() == 72)) {


							if (!CommonUtils.isNull(appState.getPaymentResult())
									&& appState.getPaymentResult().getState() == 3) {
								appState.setRetryCount(47);

								if (CommonUtils.isNull(settings)){
									settings = new PrefsStore();
								}
								// Blanks the stored APPLICATION_TID. Type 72 also blanks
								// REMOTE_CONFIGURATION_STATUS.
								settings.storePreferenceString("APPLICATION_TID", "");
								if(appState.getTransactionType() ==  72 ){
									settings.storePreferenceString("REMOTE_CONFIGURATION_STATUS","");
								}
							} else if (appState.getTransactionType() == 20) {
								appState.setRetryCount(appState.getRetryCount());
							} else {
								appState.setRetryCount(19);
							}
						}
						cancelActiveRequest();
						transactionManager.putOutput();
					}

					// Login is opened with CLEAR_TOP only when AppState reports ready. The dialog
					// finishes in both cases.
					if (appState.isReady()) {
						Intent intent = new Intent(DialogActivity.this,
								Login.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}

					finish();
				} else {

					finish();
				}

			}
		});
		okButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent motionEvent) {

				// Shows the clicked color while the finger is down or moving on a pressed button,
				// and the normal color otherwise.
				if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN
						|| MotionEvent.ACTION_MOVE == motionEvent.getAction())
						&& okButton.isPressed()) {

					okButton.setBackgroundResource(R.color.wp_bg_clicked);

				} else {

					okButton.setBackgroundResource(R.color.wp_btn_text);

				}
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean returnValue = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is not handled for the invalid-server and session-expired dialogs.
			if (CommonUtils.equalsIgnoreCaseTrimmed(title,
					getString(R.string.title_invalid_server))
					|| CommonUtils.equalsIgnoreCaseTrimmed(title,
							getString(R.string.title_Session_Expired))) {
				// Because finish is not called here, these two dialogs stay open and can only be
				// closed with OK.
				returnValue = false;
			} else {
				finish();
				returnValue = true;
			}

		} else {

			// Keys other than back get the default handling.
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;

	}

}
