/*
 * Runs one payment at a time from an amount typed on the custom keypad. The amount and reference
 * are checked and stored in the AppState singleton. Types 12 and 13 then go through a background
 * charge request; other types go through TransactionProcess, with this screen as listener and with
 * handler and appTimeout driving its timer. Reader statuses arrive in onStatusChanged, which sends
 * them to authoriseOnline, completeCardTransaction or failTransaction. The volatile finished flag
 * lets only the first outcome act. Results open CardPaymentComplete through showResult; failures
 * stay here with an alert, and a not-ready AppState that holds a payment type starts at once.
 */
package com.torbetix.wptmobile.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.response.TransactionRecord;
import com.torbetix.transaction.TransactionData;
import com.torbetix.transaction.TransactionListener;
import com.torbetix.wptmobile.capture.CaptureHelper;
import com.torbetix.wptmobile.configuration.TransactionProcess;
import com.torbetix.wptmobile.configuration.TransactionUtility;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.handlers.StoreManagerWebServicesHandler;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.message.TransactionMessage;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.ui.utils.CustomKeyboard;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Payment screen. Takes the amount on the custom keypad and runs a card sale or refund through
 * TransactionProcess as its TransactionListener, or a token sale or refund through the charge
 * request. The result is shown on CardPaymentComplete. Integration requests of those types start
 * at once with the requested amount.
 */
public class TransactionScreen extends BaseActivity implements TransactionListener, StatusListener {

	/**
	 * The layout around the amount field. Static, as CustomKeyboard resets its background when the
	 * keypad's done key is pressed.
	 */
	public static View layoutAmount = null;

	/** Message sent by CustomKeyboard when an OK or done key is pressed. */
	private static final int MSG_AMOUNT_DONE = 7;

	/** The amount field. */
	private EditText amountField = null;

	/** The reference field. */
	private EditText referenceField = null;

	/** The currency sign. */
	private TextView currencyText = null;

	/** The sale button. */
	private Button saleBtn = null;

	/** The refund button. */
	private Button refundBtn = null;

	/** The logger. */
	private Logger logger = null;

	/** The app state. */
	private AppState appState = null;

	/** The transaction process. */
	private TransactionProcess transactionProcess = null;

	/** The transaction utility. */
	private TransactionUtility transactionUtility = null;

	/** Handles the keypad's done message; also carries the transaction timer. */
	private Handler handler = null;

	/** The reference passed back by SettingsScreen. */
	private String referenceExtra = null;

	/** The amount passed back by SettingsScreen. */
	private String amountExtra = null;

	/**
	 * Set once the running transaction has reached its result or failed, so later status
	 * notifications of the same transaction are ignored.
	 */
	private volatile boolean finished = true;

	/** Cancels the transaction when the transaction timer runs out. */
	private final Runnable appTimeout = new Runnable() {
		@Override
		public void run() {
			// Uses the same code as the reader's status 142, so a timeout is reported like that
			// status. If the timer fires after a result, failTransaction returns at once because
			// finished is already true.
			failTransaction(142);
		}
	};

	/**
	 * Extract intent extras.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		referenceExtra = intent.getStringExtra("REFERENCE");
		amountExtra = intent.getStringExtra("AMOUNT");
		String outputText = intent.getStringExtra("OUTPUT_TXT");
		// The previous request's output is logged only when present, and only after
		// maskSensitiveFields has run over it.
		if (!CommonUtils.isBlank(outputText)) {
			logger.debug("Output of the last request :: " + new TransactionMessage().maskSensitiveFields(outputText));
		}
	}

	/**
	 * @return the entered amount in minor units, -1 when the field does not hold an amount
	 */
	private long getEnteredAmount() {
		return CommonUtils.parseAmountToMinorUnits(amountField.getText().toString().trim());
	}

	/**
	 * Stores the entered amount, reference and type and starts the transaction.
	 *
	 * @param type
	 *            0 for a card sale, 20 for a card refund
	 */
	private void startPayment(int type) {
		logger.info("ENTERING=> startPayment()");
		long amount = getEnteredAmount();
		// Both the -1 for an unreadable field and an amount of zero stop here. Neither check
		// touches AppState, so a rejected tap leaves the earlier transaction's values in place.
		if (amount <= 0) {
			showAlertDialog(getString(R.string.title_no_amount_entered), getString(R.string.msg_no_amount_entered));
		} else if (!NetworkChecker.isCoverageSufficient()) {
			showAlertDialog(getString(R.string.title_no_network_connection), getString(R.string.msg_no_network_connection));
		} else {
			// runTransaction and TransactionProcess read the type from AppState, so it must be
			// stored before the call. The amount goes in through setStartTime, which setupBehavior
			// reads back as the amount.
			appState.setTransactionType(type);
			appState.setStartTime(amount);
			// The trimmed reference text is stored through setDeviceSerial.
			appState.setDeviceSerial(referenceField.getText().toString().trim());
			// The standalone sale's own transaction reference; a request brings its own.
			transactionUtility.nextTransactionReference();
			runTransaction();
		}
		logger.info("EXITING=> startPayment()");
	}

	/**
	 * Runs the transaction of the type held in AppState: a charge request for the token types 12
	 * and 13, the card reader for the others.
	 */
	private void runTransaction() {
		logger.info("ENTERING=> runTransaction()");
		// The keypad is hidden and finished is cleared before anything starts. Until it is
		// cleared, onStatusChanged and failTransaction ignore everything, so this re-arms both for
		// this transaction.
		uiHelper.hideCustomKeyboard();
		finished = false;
		// startPayment only sets 0 or 20, so 12 and 13 reach here only from the integration path
		// in setupBehavior.
		if (appState.getTransactionType() == 12 || appState.getTransactionType() == 13) {
			showProgressDialog(getString(R.string.authorising_text));
			new ExecutableTask<Void, Void, TransactionWebService>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected TransactionWebService doInBackground(Void... params) {
					CommonUtils.prepareLooper();
					return transactionProcess.performChargeEPOSTransaction();
				}

				@Override
				protected void onPostExecute(TransactionWebService result) {
					onChargeResult(result);
				}
			}.startTask();
		} else {
			showProgressDialog(getString(R.string.present_card_text));
			// Passing this routes the reader's statuses to onStatusChanged. The same handler and
			// appTimeout are later handed to closeAppTimer to stop the timer.
			transactionProcess.performStartTransaction(this, handler, appTimeout, false);
		}
		logger.info("EXITING=> runTransaction()");
	}

	/**
	 * Result of a token charge. Status 0 with the authorisation decision 1 is an approval; a
	 * missing reply (no coverage) ends the transaction.
	 */
	private void onChargeResult(TransactionWebService result) {
		logger.info("ENTERING=> onChargeResult()");
		// A charge ends the transaction whatever the reply, so later notifications are ignored
		// from here on.
		finished = true;
		// A null reply ends the transaction in TransactionUtility and keeps this screen with a
		// no-network alert; no result screen is shown.
		if (CommonUtils.isNull(result)) {
			dismissProgressDialog();
			transactionUtility.finishTransaction();
			showAlertDialog(getString(R.string.title_no_network_connection), getString(R.string.msg_no_network_connection));
		} else {
			TransactionRecord response = result.getMobileChargeEPOSAccountResponse();
			// Approval needs all three: a non-null record, status 0 and getMerchantId equal to
			// "1". For example, status 0 with "2" is a decline. A result with a null record still
			// goes to the result screen as a decline.
			boolean approved = !CommonUtils.isNull(response) && response.getStatus() == 0
					&& "1".equals(response.getMerchantId());
			// The retry count is set to 1 for an approval and 5 for anything else.
			appState.setRetryCount(approved ? 1 : 5);
			if (approved) {
				// Only an approval writes the record's reference through setUpdateUrl; a decline
				// leaves the earlier value untouched.
				appState.setUpdateUrl(response.getReference());
			}
			showResult();
		}
		logger.info("EXITING=> onChargeResult()");
	}

	/**
	 * Opens CardPaymentComplete with the result held in AppState and closes this screen.
	 */
	private void showResult() {
		dismissProgressDialog();
		ActivityLauncher.startActivity2(this, CardPaymentComplete.class);
		// Finishing after the launch removes this screen, so it is not left under the result
		// screen.
		finish();
	}

	/**
	 * Ends a card transaction that the reader approved (51) or declined (52), or a refund the
	 * continue step ended (135): the result goes to
	 * AppState, the reader's receipt is built, an approval's capture is stored and the stored
	 * captures are sent before the result is shown.
	 */
	private void completeCardTransaction(final boolean approved) {
		// Called on the UI thread through runOnUiThread from onStatusChanged, which has already
		// set finished.
		new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

			@Override
			protected Void doInBackground(Void... params) {
				CommonUtils.prepareLooper();
				// The timer is stopped first. A late timeout would return anyway because finished
				// is already true.
				transactionProcess.closeAppTimer(appTimeout, handler);
				transactionUtility.preparePayment();
				// Ending is allowed only after the host response went to the reader.
				if (TransactionProcess.transactionStatus == 2) {
					transactionProcess.performEndTransaction();
				}
				// The capture is built before the reader is closed: closing a chip transaction
				// clears the card's result and the authorisation id. Sent as the confirmation,
				// so the last capture's PGTR is kept in AppState for the e-mail or SMS receipt.
				if (approved) {
					transactionUtility.prepareCaptureData();
					CaptureHelper.getInstance().startStoredCaptures(true);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Closed on the main thread, which handles the reader's replies.
				transactionProcess.closeConnection();
				showResult();
			}
		}.startTask();
	}

	/**
	 * Sends the card's request for online authorisation to the host and hands the reply back to
	 * the reader. Without coverage the transaction fails.
	 */
	private void authoriseOnline() {
		// The progress dialog shown by runTransaction is still open; only its text changes.
		updateProgressText(getString(R.string.authorising_text));
		new ExecutableTask<Void, Void, TransactionWebService>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

			@Override
			protected TransactionWebService doInBackground(Void... params) {
				CommonUtils.prepareLooper();
				return transactionProcess.performAuthorisation();
			}

			@Override
			protected void onPostExecute(TransactionWebService result) {
				// Only null and non-null are told apart here. Null fails with -1, which shows the
				// no-network alert. Otherwise the reply goes to the reader, and its next status
				// comes back through onStatusChanged.
				if (CommonUtils.isNull(result)) {
					failTransaction(-1);
				} else {
					transactionProcess.performCompleteTransaction();
				}
			}
		}.startTask();
	}

	/**
	 * Stops a running card transaction and tells the user. The output of an integration request
	 * is reported by finishTransaction.
	 *
	 * @param statusCode
	 *            the status that ended it; -1 for no coverage
	 */
	private void failTransaction(final int statusCode) {
		// A timeout, a failing reader status and a missing host reply can all arrive; only the
		// first one closes the transaction and shows an alert.
		if (finished) {
			return;
		}
		finished = true;
		logger.debug("Transaction ended with status :: " + statusCode);
		// The timer is stopped, then the reader connection is closed, then the transaction is
		// ended in TransactionUtility. After that no timeout or reader reply can start a second
		// failure.
		transactionProcess.closeAppTimer(appTimeout, handler);
		transactionProcess.closeConnection();
		transactionUtility.finishTransaction();
		// Callers include the reader's thread (onStatusChanged) and the timer, so the dialogs are
		// posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				if (statusCode == -1) {
					showAlertDialog(getString(R.string.title_no_network_connection), getString(R.string.msg_no_network_connection));
				} else {
					// The status is put into the message, for example 142 after a timeout.
					showAlertDialog(getString(R.string.title_transaction_failed), getString(R.string.msg_transaction_failed, statusCode));
				}
			}
		});
	}

	/**
	 * Status of the card transaction, reported from the reader's thread. 126 (129 for a refund's
	 * card read) asks for online authorisation, 51 is an approval and 52 a decline, 135 ends a
	 * refund with its result (2 approved); 101, 102 and 202 are prompts, 127 ends the continue step
	 * after its result, and the statuses that stop the reader's flow fail the transaction.
	 */
	@Override
	public void onStatusChanged(TransactionData data, int statusCode, int errorCode) {
		logger.debug("onStatusChanged :: " + statusCode + " / " + errorCode);
		// Before any transaction finished starts as true, so stray notifications are dropped then
		// as well as after a result.
		if (finished) {
			return;
		}
		switch (statusCode) {
		case 101:
		case 202:
			updateProgressText(getString(R.string.present_card_text));
			break;
		case 102:
			updateProgressText(getString(R.string.please_wait_text));
			break;
		case 126:
		case 129:
			// authoriseOnline is started from the UI thread, not from the reader's thread that
			// delivered the status.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					authoriseOnline();
				}
			});
			break;
		case 51:
		case 52:
		case 135:
			// Set on the reader's thread before posting, so a status that arrives before the
			// posted work runs is already ignored.
			finished = true;
			// For example, 51 gives true and 52 gives false. 135 gives true only when
			// getTransactionResult is 2; with any other result it is a decline.
			final boolean approved = (statusCode == 51) || (statusCode == 135 && data.getTransactionResult() == 2);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					completeCardTransaction(approved);
				}
			});
			break;
		case 104:
		case 141:
		case 142:
		case 143:
		case 144:
		case 147:
		case 148:
		case 150:
			// Runs on the reader's thread; failTransaction posts its own UI work.
			failTransaction(statusCode);
			break;
		// Any other status, 127 included, changes nothing here.
		default:
			break;
		}
	}

	/**
	 * Stops the running transaction, its timer and the reader connection. Called when the session
	 * ends while this screen is showing.
	 */
	public void releaseResources() {
		logger.info("ENTERING=> releaseResources()");
		// Unlike failTransaction, this neither ends the transaction in TransactionUtility nor
		// shows an alert; it only stops the timer, closes the reader and hides the progress
		// dialog.
		finished = true;
		transactionProcess.closeAppTimer(appTimeout, handler);
		transactionProcess.closeConnection();
		dismissProgressDialog();
		logger.info("EXITING=> releaseResources()");
	}

	/**
	 * Opens the settings and log-out menu under the menu icon.
	 */
	private void openMenu() {
		showPopup(menuImage);
		// The listeners are set again on every opening and replace the previous ones.
		settingsMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuPopup.dismiss();
				// SettingsScreen hands the amount and reference back on its way back here.
				HashMap<String, String> extras = new HashMap<String, String>();
				// The raw, untrimmed text is sent. readIntentExtras reads it back when this screen
				// is opened again, and setupToolbar restores only non-blank values.
				extras.put("REFERENCE", referenceField.getText().toString());
				extras.put("AMOUNT", amountField.getText().toString());
				ActivityLauncher.startActivityWithExtras(TransactionScreen.this, SettingsScreen.class, extras, true);
			}
		});
		logoutMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuPopup.dismiss();
				confirmLogout();
			}
		});
	}

	/**
	 * Asks before logging out; the reply comes to onSuccess or onFailure with code 1.
	 */
	private void confirmLogout() {
		// Kept in the alertDialog field, which the button listeners below read when they are
		// clicked.
		alertDialog = createDialog(getString(R.string.title_logout), getString(R.string.msg_logout), getString(R.string.cancel_btn), getString(R.string.logout), true);
		// createDialog stores the cancel button as primary and the OK button as secondary.
		alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				showProgressDialog("");
				// This screen is registered as listener before logout3 is sent, so the reply comes
				// to onSuccess or onFailure.
				ResponseHandler.parseValueListFlags().setListener(TransactionScreen.this);
				StoreManagerWebServicesHandler.getInstance().logout3();
			}
		});
		alertDialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSuccess(int requestCode) {
		// Only code 1 is handled; any other code is ignored.
		if (requestCode == 1) {
			dismissProgressDialog();
			ActivityLauncher.startActivity2(this, Login.class);
			finish();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFailure(int requestCode) {
		// A failed logout is handled like a successful one: the user still goes back to Login.
		onSuccess(requestCode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.transaction_screen);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupListeners() {
		// The logger is created first because readIntentExtras logs. appState and the extras must
		// be set before setupToolbar, which reads both.
		logger = LogConfigurator.getLogger("TransactionScreen=>");
		logger.info("ENTERING=> init()");
		ContextManager.setContext(this);
		ContextManager.activities.add(this);
		appState = AppState.getInstance();
		transactionProcess = TransactionProcess.getInstance();
		transactionUtility = TransactionUtility.getInstance();
		readIntentExtras();
		logger.info("EXITING=> init()");
	}

	/**
	 * Set up the title bar and the currency sign.
	 */
	@Override
	void setupData() {
		initToolbarViews();
		// Back is hidden here, and onKeyDown also consumes the hardware Back key.
		backButton.setVisibility(View.GONE);
		menuImage.setVisibility(View.VISIBLE);
		textLabel.setText(getResources().getString(R.string.title_take_payment));
		// Loads the card tables when needed and stores the sign in AppState.
		setCurrencySign();
	}

	/**
	 * Find the views and attach the custom keypad to the amount field.
	 */
	@Override
	void setupToolbar() {
		logger.info("ENTERING=> createUI()");
		layoutAmount = findViewById(R.id.amount_layout);
		amountField = (EditText) findViewById(R.id.amountEditText);
		referenceField = (EditText) findViewById(R.id.reference_edit);
		currencyText = (TextView) findViewById(R.id.currency);
		saleBtn = (Button) findViewById(R.id.sale_btn);
		refundBtn = (Button) findViewById(R.id.refund_btn);

		// The currency label is filled from appState.getLoginToken().
		currencyText.setText(appState.getLoginToken());
		// Starts with the plain background; a touch on the amount field switches to the focused
		// one.
		layoutAmount.setBackgroundResource(R.drawable.input_std);
		saleBtn.setBackgroundResource(R.drawable.btn_nine_primary);
		refundBtn.setBackgroundResource(R.drawable.btn_nine_primary);

		// The amount field is bound to the custom keypad, whose messages reach handler once
		// setupBehavior has set it.
		uiHelper = new CustomKeyboard(this, R.id.keyboard_view, R.xml.amount_keyboard);
		uiHelper.registerEditText(R.id.amountEditText);
		// Only non-blank extras are restored, so an empty field passed back keeps the layout's
		// default.
		if (!CommonUtils.isBlank(amountExtra)) {
			amountField.setText(amountExtra);
		}
		if (!CommonUtils.isBlank(referenceExtra)) {
			referenceField.setText(referenceExtra);
		}
		logger.info("EXITING=> createUI()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupLayout() {
		applyRegularFontToViews(toViewArray(amountField, referenceField, currencyText));
	}

	/**
	 * Attach the listeners. An integration request of a payment type starts at once.
	 */
	@Override
	void setupBehavior() {
		logger.info("ENTERING=> viewEventHandling()");
		// Created on the thread running setup, so it is bound to that thread's Looper. The same
		// handler carries the transaction timer through performStartTransaction and closeAppTimer.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The keypad's OK and done keys check that an amount was entered.
				if (msg.what == MSG_AMOUNT_DONE && getEnteredAmount() <= 0) {
					showAlertDialog(getString(R.string.title_no_amount_entered), getString(R.string.msg_no_amount_entered));
				}
			}
		};
		uiHelper.setHandler(handler);

		amountField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The keypad's done key turns the background back to the plain one.
				layoutAmount.setBackgroundResource(R.drawable.input_std_focus);
				// The keypad types at the caret: once the field has taken the tap, it goes back to the end.
				amountField.post(() -> amountField.setSelection(amountField.length()));
				// Returning false lets the field still handle the touch itself.
				return false;
			}
		});
		menuImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMenu();
			}
		});
		saleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPayment(0);
			}
		});
		refundBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPayment(20);
			}
		});
		// A not-ready AppState holding type 0, 20, 12 or 13 is treated as an integration request
		// and runs without a tap.
		if (!appState.isReady()) {
			int type = appState.getTransactionType();
			if (type == 0 || type == 20 || type == 12 || type == 13) {
				// The stored minor units are shown with two decimals, for example 1250 becomes
				// "12.50".
				amountField.setText(new DecimalFormat("0.00").format(appState.getStartTime() / 100.0));
				// Unlike startPayment, this skips the amount and coverage checks, and it does not
				// set a new reference or change AppState.
				runTransaction();
			}
		}
		logger.info("EXITING=> viewEventHandling()");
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
	protected void onResume() {
		super.onResume();
		// ContextManager is pointed back at this screen whenever it returns to the front.
		ContextManager.setContext(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so a running transaction is not left behind.
		return (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyDown(keyCode, event);
	}
}
