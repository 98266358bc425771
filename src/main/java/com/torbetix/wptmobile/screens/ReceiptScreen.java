/*
 * The five buttons share one click handler. Each receipt path stores receiptType and then reaches
 * receiptDone. E-mail and SMS go through askDestination, then sendReceipt, then applyReceipt on a
 * task. Print goes through the printer screen and onActivityResult, and handwritten goes straight
 * to receiptDone. receiptDone may end in cardPaymentComplete twice, and the completed flag makes
 * only the first call open CardPaymentComplete.
 */
package com.torbetix.wptmobile.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.request.DetailRecord;
import com.torbetix.transaction.TransactionData;
import com.torbetix.wptmobile.capture.CaptureHelper;
import com.torbetix.wptmobile.configuration.TransactionUtility;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.handlers.TransactionWebServiceHandler;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Issues a receipt for the last transaction, opened from CardPaymentComplete. Print goes through
 * BluetoothPrinter, e-mail and SMS through the sendReceipt operation, and handwritten needs
 * nothing sent. With the CAPTURE_FLAG extra the stored captures are sent afterwards, and
 * CaptureHelper reports the end through cardPaymentComplete.
 */
public class ReceiptScreen extends BaseActivity implements View.OnClickListener {

	/** Request code of the printer screen. */
	private static final int PRINT_REQUEST = 1;

	/** The print button. */
	private Button printBtn = null;

	/** The e-mail button. */
	private Button emailBtn = null;

	/** The SMS button. */
	private Button smsBtn = null;

	/** The handwritten button. */
	private Button handwrittenBtn = null;

	/** The send button for e-mail and SMS. */
	private Button sendBtn = null;

	/** The e-mail address or mobile number. */
	private EditText destinationField = null;

	/** The question text. */
	private TextView questionText = null;

	/** The logger. */
	private Logger logger = null;

	/** The app state. */
	private AppState appState = null;

	/** Whether the stored captures are sent once the receipt is issued. */
	private boolean captureFlag = false;

	/** The receipt type chosen, one of the receipt_type strings. */
	private String receiptType = null;

	/** Whether the receipt was issued. */
	private boolean receiptIssued = false;

	/** Set once CardPaymentComplete has been opened. */
	private boolean completed = false;

	/**
	 * Shows the address field for e-mail or SMS.
	 */
	private void askDestination(String type) {
		// Stored now because sendReceipt and applyReceipt read it later to pick the address check
		// and fill the request.
		receiptType = type;
		// Clears an address typed for the other type, such as an e-mail left over when SMS is
		// picked.
		destinationField.setText("");
		// Any type other than the e-mail string gets the phone set-up.
		if (CommonUtils.equalsIgnoreCaseTrimmed(type, getString(R.string.receipt_type_email))) {
			destinationField.setHint(R.string.receipt_email_hint);
			destinationField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else {
			destinationField.setHint(R.string.receipt_sms_hint);
			destinationField.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		destinationField.setVisibility(View.VISIBLE);
		sendBtn.setVisibility(View.VISIBLE);
		destinationField.requestFocus();
	}

	/**
	 * Checks the address and sends the receipt on a background task.
	 */
	private void sendReceipt() {
		// The kind comes from receiptType, set by the last e-mail or SMS tap.
		final boolean email = CommonUtils.equalsIgnoreCaseTrimmed(receiptType, getString(R.string.receipt_type_email));
		// Spaces inside a mobile number are dropped.
		final String destination = email ? destinationField.getText().toString().trim()
				: destinationField.getText().toString().replaceAll("\\s", "");
		if (email && !Patterns.EMAIL_ADDRESS.matcher(destination).matches()) {
			showAlertDialog(getString(R.string.title_invalid_destination), getString(R.string.msg_invalid_email));
		} else if (!email && !destination.matches("\\+?\\d{10,15}")) {
			showAlertDialog(getString(R.string.title_invalid_destination), getString(R.string.msg_invalid_mobile));
		} else if (!NetworkChecker.isCoverageSufficient()) {
			showAlertDialog(getString(R.string.title_no_network_connection), getString(R.string.msg_no_network_connection));
		} else {
			// onPostExecute dismisses the dialog on both outcomes.
			showProgressDialog(getString(R.string.please_wait_text));
			new ExecutableTask<Void, Void, Boolean>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected Boolean doInBackground(Void... params) {
					CommonUtils.prepareLooper();
					return Boolean.valueOf(applyReceipt(destination));
				}

				@Override
				protected void onPostExecute(Boolean sent) {
					dismissProgressDialog();
					// A failed send leaves the screen open with receiptType unchanged, so tapping
					// Send again retries with the same type.
					if (sent.booleanValue()) {
						receiptDone();
					} else {
						showAlertDialog(getString(R.string.title_receipt_not_sent), getString(R.string.msg_receipt_not_sent));
					}
				}
			}.startTask();
		}
	}

	/**
	 * Sends the receipt of the transaction, known by its PGTR, to the address.
	 *
	 * @return true when the service reports status 0
	 */
	private boolean applyReceipt(String destination) {
		logger.info("ENTERING=> applyReceipt()");
		// The request takes the update URL as code, the cleaned destination as text and the
		// receipt type string as date. The status is "20" for transaction types 13 and 20, and "0"
		// for any other type, such as 1.
		DetailRecord receiptRequest = new DetailRecord();
		receiptRequest.setCode(appState.getUpdateUrl());
		receiptRequest.setText(destination);
		receiptRequest.setDate(receiptType);
		// Token sale and refund are sent as the card types 0 and 20.
		receiptRequest.setStatus((appState.getTransactionType() == 20 || appState.getTransactionType() == 13) ? "20" : "0");
		TransactionWebService service = new TransactionWebService();
		service.setReceiptRequest(receiptRequest);
		service = TransactionWebServiceHandler.getInstance().applyReceipt(service);
		// A null service or null response counts as not sent, just like any status other than 0.
		boolean sent = !CommonUtils.isNull(service) && !CommonUtils.isNull(service.getReceiptResponse())
				&& service.getReceiptResponse().getStatus() == 0;
		logger.info("EXITING=> applyReceipt() :: " + sent);
		return sent;
	}

	/**
	 * Hands the receipt pages of the last transaction to the printer screen.
	 */
	private void printReceipt() {
		// Set before the data check, so receiptType names print even when printing is refused.
		receiptType = getString(R.string.receipt_type_print);
		TransactionData data = TransactionUtility.getInstance().getTransactionData();
		// Printing needs at least one batch; a missing transaction or an empty batch list only
		// shows an alert.
		if (CommonUtils.isNull(data) || CommonUtils.isNull(data.getBatches()) || data.getBatches().isEmpty()) {
			showAlertDialog(getString(R.string.print), getString(R.string.msg_no_receipt_data));
		} else {
			// The pages go through a static setter on BluetoothPrinter, not the Intent, so they
			// must be set before the activity starts.
			BluetoothPrinter.setReceiptData(data.getBatches());
			startActivityForResult(new Intent(this, BluetoothPrinter.class), PRINT_REQUEST);
		}
	}

	/**
	 * The receipt is issued: its type goes to AppState, then the stored captures are sent when
	 * the flag asks for it, or CardPaymentComplete opens at once.
	 */
	private void receiptDone() {
		logger.info("ENTERING=> receiptDone()");
		// Set before cardPaymentComplete so that the intent reports the receipt as issued.
		receiptIssued = true;
		appState.setWsdlHost(receiptType);
		// Cleared so CardPaymentComplete takes the new type from AppState.
		CardPaymentComplete.receiptType = null;
		// With the flag set, CardPaymentComplete opens when CaptureHelper calls back or when the
		// task ends, whichever comes first.
		if (captureFlag) {
			showProgressDialog(getString(R.string.please_wait_text));
			new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

				@Override
				protected Void doInBackground(Void... params) {
					CommonUtils.prepareLooper();
					CaptureHelper.getInstance().startStoredCaptures(true);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// With no capture left to send, CaptureHelper does not call back.
					cardPaymentComplete();
				}
			}.startTask();
		} else {
			cardPaymentComplete();
		}
		logger.info("EXITING=> receiptDone()");
	}

	/**
	 * Returns to CardPaymentComplete, telling it whether the receipt was issued. CaptureHelper
	 * calls this, from its own thread, when the stored captures have been sent.
	 */
	public void cardPaymentComplete() {
		// Posted to the UI thread because CaptureHelper calls from its own thread. Since every run
		// happens there one at a time, the completed check lets only one call open
		// CardPaymentComplete.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (completed) {
					return;
				}
				completed = true;
				dismissProgressDialog();
				Intent intent = new Intent(ReceiptScreen.this, CardPaymentComplete.class);
				intent.putExtra("re_issue_receipt_successful", receiptIssued);
				// Replaces the CardPaymentComplete below, so it shows the new receipt type.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields that setupToolbar filled; a view
		// matching none does nothing.
		if (v == printBtn) {
			printReceipt();
		} else if (v == emailBtn) {
			askDestination(getString(R.string.receipt_type_email));
		} else if (v == smsBtn) {
			askDestination(getString(R.string.receipt_type_sms));
		} else if (v == handwrittenBtn) {
			// Set here because receiptDone stores whatever receiptType holds.
			receiptType = getString(R.string.receipt_type_handwritten);
			receiptDone();
		} else if (v == sendBtn) {
			sendReceipt();
		}
	}

	/**
	 * A receipt the printer screen reports as printed is issued.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Makes this screen the context again before receiptDone runs.
		ContextManager.setContext(this);
		// Any result other than RESULT_OK leaves the screen open so another type can be chosen.
		if (requestCode == PRINT_REQUEST && resultCode == Activity.RESULT_OK) {
			receiptDone();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.receipt_screen);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupListeners() {
		// logger and appState are created here, and receiptDone, applyReceipt and sendReceipt use
		// them, so none of those may run before this method.
		logger = LogConfigurator.getLogger("ReceiptScreen=>");
		logger.info("ENTERING=> init()");
		ContextManager.setContext(this);
		ContextManager.activities.add(this);
		appState = AppState.getInstance();
		// A missing extra means false, so CardPaymentComplete opens right after the receipt is
		// issued.
		captureFlag = getIntent().getBooleanExtra(getString(R.string.CAPTURE_FLAG), false);
		logger.info("EXITING=> init()");
	}

	/**
	 * Set up the title bar.
	 */
	@Override
	void setupData() {
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.GONE);
		icon.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		textLabel.setText(getResources().getString(R.string.title_receipt));
	}

	/**
	 * Find the views.
	 */
	@Override
	void setupToolbar() {
		questionText = (TextView) findViewById(R.id.receipt_question);
		printBtn = (Button) findViewById(R.id.print_btn);
		emailBtn = (Button) findViewById(R.id.email_btn);
		smsBtn = (Button) findViewById(R.id.sms_btn);
		handwrittenBtn = (Button) findViewById(R.id.handwritten_btn);
		sendBtn = (Button) findViewById(R.id.send_btn);
		destinationField = (EditText) findViewById(R.id.receipt_destination);
		// Every button, send included, shares this screen as its listener, so onClick must tell
		// them apart.
		Button[] buttons = { printBtn, emailBtn, smsBtn, handwrittenBtn, sendBtn };
		for (Button button : buttons) {
			button.setBackgroundResource(R.drawable.btn_nine_primary);
			button.setOnClickListener(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupLayout() {
		applyRegularFontToViews(toViewArray(questionText, destinationField));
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// CaptureHelper calls back only while this screen is the current context.
		ContextManager.setContext(this);
	}
}
