/*
 * Shows the settings menu when the session is ready, and only a splash layout otherwise. In the
 * ready case nine buttons are looked up and kept in an array. Each tap first disables all of them
 * and then opens another screen, a link or a confirm dialog; closing a dialog or resuming the
 * screen enables them again. Confirming logout shows progress and calls logout3 with this screen
 * as listener, and onSuccess or onFailure with request code 1 then goes to Login. Confirming log
 * retrieval starts RolHelper on a background task, and its progress and outcome arrive as
 * onMessage codes. Back returns to TransactionScreen with the REFERENCE and AMOUNT extras read in
 * onCreate.
 */
package com.torbetix.wptmobile.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.configuration.RolHelper;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.handlers.StoreManagerWebServicesHandler;
import com.torbetix.wptmobile.listener.MessageListener;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Activity to display settings
 * 
 */
public class SettingsScreen extends BaseActivity implements View.OnClickListener, MessageListener, StatusListener {

	/** The configuration button. */
	private Button configBtn;

	/** The logoutbutton. */
	private Button logoutBtn;

	/** The helpbutton. */
	private Button helpBtn;

	/** The change password button. */
	private Button changePasswordBtn;

	/** The log button. */
	private Button logBtn;

	/** The about button. */
	private Button aboutBtn;

	/** The contact us button. */
	private Button contactBtn;

	/** The tips button. */
	private Button tipsBtn = null;

	/** The privacy policy button. */
	private Button privacyPolicyBtn = null;

	/** The logger. */
	private Logger logger = null;

	/** The session. */
	private AppState session = null;

	/** The storage. */
	private ResponseController storage = null;

	/** The web services handler used for logout. */
	private StoreManagerWebServicesHandler logoutHandler = null;

	/** The response handler. */
	private ResponseHandler activityTracker = null;

	/** The buttons. */
	private View[] buttons = null;

	/** The log collector. */
	private RolHelper logCollector = null;

	/** The reference. */
	private String referenceExtra = null;

	/** The amount. */
	private String amountExtra = null;

	/**
	 * Set information in alert dialog.
	 * 
	 * @param title
	 *            title for alert dialog
	 * @param message
	 *            message for alert dialog
	 */
	private void showConfirmDialog(String title, String message) {
		// The message string picks both the confirm label and the action. It is compared, ignoring
		// case and surrounding spaces, with the logout and log-retrieval resource texts.
		logger.info("ENTERING=> alertOkCancel()");

		String okButtonText = null;
		if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.msg_logout))) {
			okButtonText = getString(R.string.logout);
		} else if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.msg_rol))) {
			okButtonText = getString(R.string.yes_btn);
		} else {
			okButtonText = getString(R.string.ok_btn);
		}

		// The cancel label goes on the primary button and the chosen label on the secondary one;
		// the listeners below wire these as cancel and confirm.
		alertDialog = createDialog(title, message, getString(R.string.cancel_btn), okButtonText, true);

		alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing triggers the dismiss listener registered below, which enables the
				// menu buttons again.
				alertDialog.dismiss();

				if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.msg_logout))) {

					showProgressDialog("");
					// The response handler must point at this screen before logout3 runs, so that
					// the result reaches onSuccess or onFailure here.
					activityTracker.setListener(SettingsScreen.this);
					logoutHandler.logout3();

				} else if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.msg_rol))) {

					showProgressDialog(getString(R.string.progress_retreive_logs));
					// Log retrieval runs on the task's background step. CommonUtils.prepareLooper
					// runs first in that step, and the old listener is cleared before this screen
					// is set, so RolHelper reports to this screen's onMessage.
					new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

						@Override
						protected Void doInBackground(Void... params) {

							CommonUtils.prepareLooper();
							logCollector = RolHelper.getInstance();
							logCollector.clearListener();
							logCollector.setListener(SettingsScreen.this);
							logCollector.startROLProcess();
							return null;
						}

					}.startTask();
				}
			}
		});

		alertDialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();

				// Cancel only does extra work when the session is not ready and the transaction
				// type is 73: it sets the retry count, calls putOutput on storage and closes this
				// screen. In every other case cancel just closes the dialog.
				if (!session.isReady()) {
					if (session.getTransactionType() == 73) {
						session.setRetryCount(49);
						storage.putOutput();
						finish();
					}
				}
			}
		});

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				enableButtons();

			}
		});

		logger.info("EXITING=> alertOkCancel()");
	}

	/**
	 * Show the given message in a dialog after a background step has run.
	 * 
	 * @param title
	 *            the title
	 * @param message
	 *            the message
	 */
	private void showResultAsync(final String title, final String message) {

		// The background step is empty; the dialog is built in onPostExecute once the task
		// completes, rather than directly inside onMessage.
		new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

			@Override
			protected Void doInBackground(Void... params) {

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setDialogText(title, message);
			}

		}.startTask();
	}

	/**
	 * Extract intent extras.
	 */
	private void readIntentExtras() {

		Intent intent = getIntent();

		// A missing extra leaves its field null, and buildExtras then passes that null back.
		referenceExtra = intent.getStringExtra("REFERENCE");
		amountExtra = intent.getStringExtra("AMOUNT");
	}

	/**
	 * Build the extras passed back to the transaction screen.
	 * 
	 * @return the hash map
	 */
	private HashMap buildExtras() {

		// The map uses the same keys that readIntentExtras read, so the values go back under the
		// names they arrived with.
		HashMap map = new HashMap();
		map.put("REFERENCE", referenceExtra);
		map.put("AMOUNT", amountExtra);
		return map;

	}

	/**
	 * Enable all the buttons on the screen.
	 */
	private void enableButtons() {

		// The readiness check guards the loop because the buttons array is only filled in
		// setupToolbar when the session is ready; otherwise it is null.
		if (session.isReady()) {
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].setClickable(true);
				buttons[i].setEnabled(true);
			}
		}
	}

	/**
	 * Disable all the buttons on the screen to prevent the click functionality.
	 */
	private void disableButtons() {

		if (session.isReady()) {
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].setClickable(false);
				buttons[i].setEnabled(false);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupViews() {

		if (CommonUtils.isNull(session)) {
			session = AppState.getInstance();
		}
		// The title mode has to be chosen before a content view is set: a custom title when the
		// session is ready, no title bar otherwise.
		if (session.isReady()) {
			enableCustomTitle();
		} else {
			requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSuccess(int requestCode) {

		logger.info("ENTERING=> apiResponseSuccess()");

		// Request code 1 is handled the same way here and in onFailure: progress is dismissed,
		// Login starts and this screen finishes. Other codes are ignored.
		switch (requestCode) {
		case 1:
			dismissProgressDialog();
			ActivityLauncher.startActivity2(this, Login.class);
			finish();
			break;
		}
		logger.info("EXITING=> apiResponseSuccess()");
	}

	/**
	 * Show alert message with the response return by the server.
	 * 
	 * @param responseCode
	 *            the response code
	 * @param value
	 *            the value
	 */
	@Override
	public void onMessage(int responseCode, String value) {

		// Codes 200 to 203 each show a result dialog through showResultAsync. Code 204 stores
		// output and closes the screen, 205 updates the progress text and 206 shows the
		// invalid-server dialog; any other code is ignored.
		switch (responseCode) {
		case 202:
			showResultAsync(getString(R.string.title_error_Log), getString(R.string.msg_rol_error));
			break;
		case 203:
			showResultAsync(getString(R.string.title_sent_Log), getString(R.string.msg_rol_sent));
			break;

		case 200:
			showResultAsync(getString(R.string.title_retrieval_Log), getString(R.string.msg_rol_time));
			break;
		case 204:

			storage.putOutput();
			finish();
			break;
		case 205:
			// A blank value is skipped, so an empty update never replaces the progress text.
			if (!CommonUtils.isBlank(value)) {
				updateProgressText(value);
			}
			break;
		case 206:
			showInvalidServerDialog();
			break;
		case 201:
			showResultAsync(getString(R.string.title_no_network_connection), getString(R.string.msg_no_network_connection));
			break;

		default:
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupListeners() {

		logger = LogConfigurator.getLogger("SettingsScreen=>");
		logger.info("ENTERING=> init()");

		// setupData, setupToolbar and the click paths use session, storage and the handlers
		// without null checks, so they rely on these assignments having run.
		storage = ResponseController.getInstance();
		ContextManager.setContext(this);
		ContextManager.activities.add(this);

		session = AppState.getInstance();
		logoutHandler = StoreManagerWebServicesHandler.getInstance();
		activityTracker = ResponseHandler.parseValueListFlags();

		logger.info("EXITING=> init()");

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFailure(int requestCode) {

		logger.info("ENTERING=> apiResponseFailed()");

		switch (requestCode) {
		case 1:
			dismissProgressDialog();
			ActivityLauncher.startActivity2(this, Login.class);
			finish();
			break;
		}
		logger.info("EXITING=> apiResponseFailed()");
	}

	/**
	 * Show raw message for server response.
	 * 
	 * @param title
	 *            title of alert
	 * @param message
	 *            message for alert
	 */
	public void setDialogText(String title, String message) {

		logger.info("ENTERING=> showOk()");
		dismissProgressDialog();

		// An empty primary label and an OK secondary button give a message dialog with a single
		// action.
		alertDialog = createDialog(title, message, "", getString(R.string.ok_btn), true);

		alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				alertDialog.dismiss();
				enableButtons();
			}
		});

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				// For transaction type 73, closing the result dialog also calls putOutput on
				// storage.
				if (session.getTransactionType() == 73) {
					storage.putOutput();
				}

				enableButtons();

			}
		});

		logger.info("EXITING=> showOk()");
	}

	/**
	 * Functionality for back button.
	 * 
	 * @param v
	 *            the v
	 */
	public void back(View v) {
		// Reopens TransactionScreen with the reference and amount extras this screen received.
		ActivityLauncher.startActivityWithExtras(this, TransactionScreen.class, buildExtras(), true);
	}

	/**
	 * Set the content view and the title bar.
	 */
	@Override
	void setupData() {

		// Only the ready case gets the settings layout and the title bar. The not-ready case shows
		// the splash layout, and setupToolbar and setupLayout then skip their view work.
		if (session.isReady()) {

			setContentView(R.layout.setting_screen);

			initToolbarViews();
			torbetixIconLayout.setVisibility(View.VISIBLE);
			textLabel.setText(getResources().getString(R.string.title_settings));
		} else {
			setContentView(R.layout.splash);
		}
	}

	/**
	 * Find the buttons and set listeners on them.
	 */
	@Override
	void setupToolbar() {
		logger.info("ENTERING=> createUI()");

		if (session.isReady()) {

			configBtn = (Button) findViewById(R.id.configBtn);
			configBtn.setOnClickListener(this);

			changePasswordBtn = (Button) findViewById(R.id.changePaswrdBtn);
			changePasswordBtn.setOnClickListener(this);

			logBtn = (Button) findViewById(R.id.log_btn);
			logBtn.setOnClickListener(this);

			tipsBtn = (Button) findViewById(R.id.tips_btn);
			tipsBtn.setOnClickListener(this);

			aboutBtn = (Button) findViewById(R.id.aboutBtn);
			aboutBtn.setOnClickListener(this);

			contactBtn = (Button) findViewById(R.id.contactBtn);
			contactBtn.setOnClickListener(this);

			helpBtn = (Button) findViewById(R.id.helpBtn);
			helpBtn.setOnClickListener(this);

			logoutBtn = (Button) findViewById(R.id.lougout);
			logoutBtn.setOnClickListener(this);

			privacyPolicyBtn = (Button) findViewById(R.id.privacyPolicyBtn);
			privacyPolicyBtn.setOnClickListener(this);

			// enableButtons and disableButtons walk the array in this order. All nine entries must
			// be non-null, since both loops call methods on each one.
			buttons = new View[9];
			buttons[0] = configBtn;
			buttons[1] = changePasswordBtn;
			buttons[2] = logBtn;
			buttons[3] = tipsBtn;
			buttons[4] = aboutBtn;
			buttons[5] = contactBtn;
			buttons[6] = privacyPolicyBtn;
			buttons[7] = helpBtn;
			buttons[8] = logoutBtn;
			enableButtons();
		}

		logger.info("EXITING=> createUI()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupLayout() {

		logger.info("ENTERING=> applyCustomFonts()");

		if (session.isReady()) {

			applyRegularFontToViews((View[]) null);
		}

		logger.info("EXITING=> applyCustomFonts()");

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupBehavior() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {

		// Buttons are disabled before dispatching, so a second tap cannot start another action.
		// onResume and dialog dismissal enable them again.
		disableButtons();

		// Each branch compares the tapped view, by identity, with the view found for that id, so
		// it fires only for the matching button.
		if (v == findViewById(R.id.configBtn)) {
			ActivityLauncher.startActivity2(this, ConfigurationSettings.class);
		} else if (v == findViewById(R.id.changePaswrdBtn)) {
			ActivityLauncher.startActivity2(this, ChangePassword.class);
		} else if (v == findViewById(R.id.log_btn)) {
			showConfirmDialog(getString(R.string.title_rol), getString(R.string.msg_rol));
		} else if (v == findViewById(R.id.tips_btn)) {
			ActivityLauncher.startActivity2(this, ConfigureTips.class);
		} else if (v == findViewById(R.id.aboutBtn)) {
			ActivityLauncher.startActivity2(this, About.class);
		} else if (v == findViewById(R.id.contactBtn)) {
			ActivityLauncher.startActivity2(this, ContactUs.class);
		} else if (v == findViewById(R.id.helpBtn)) {
			ActivityLauncher.startActivity2(this, Help.class);
		} else if (v == findViewById(R.id.lougout)) {
			showConfirmDialog(getString(R.string.title_logout), getString(R.string.msg_logout));
		} else if (v == findViewById(R.id.privacyPolicyBtn)) {
			// The privacy policy link opens in whatever app handles ACTION_VIEW for it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_website_link)));
			startActivity(intent);
		}
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are read once here so that back can return them later.
		readIntentExtras();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing here stops a progress dialog shown during logout or log retrieval from
		// outliving the screen.
		dismissProgressDialog();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean keyHandled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is always consumed: TransactionScreen is started and true is returned,
			// so the superclass never sees the key.
			ActivityLauncher.startActivityWithExtras(this, TransactionScreen.class, buildExtras(), true);
		} else {
			keyHandled = super.onKeyDown(keyCode, event);
		}
		return keyHandled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {

		super.onResume();
		// Coming back from a screen started in onClick enables the buttons that the tap disabled.
		enableButtons();

		ContextManager.getContext();
		// The getContext result is discarded; setContext then points the shared context back at
		// this screen.
		ContextManager.setContext(this);

		// For any transaction type other than 73, the response handler's listener is set back to
		// this screen.
		if (session.getTransactionType() != 73) {
			activityTracker.setListener(this);
		}
	}
}
