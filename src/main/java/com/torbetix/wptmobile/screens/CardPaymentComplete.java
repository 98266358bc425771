/*
 * Shows the outcome of the current transaction read from the AppState singleton: amount,
 * reference, a title chosen by retry count and transaction type, and the receipt method. The
 * static receiptType carries the chosen receipt method across instances; it is taken from the
 * transaction when blank and cleared when Done finishes a ready transaction. Issue Receipt opens
 * ReceiptScreen; Done calls putOutput on ResponseController and closes the screen only when the
 * transaction is ready. setupListeners must assign logger and transaction before setupToolbar and
 * the onCreate call to showPermissionDeniedDialog use them.
 */
package com.torbetix.wptmobile.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class CardPaymentComplete extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Public and static, so it outlives this screen; a non-blank value suppresses the first
	 * "receipt issued" alert and overrides the transaction's receipt type in the option text.
	 */
	public static String receiptType = null;
	private TextView currencyText = null;
	private TextView amountText = null;
	private TextView receiptIssueText = null;
	private TextView selectOptionText = null;
	private TextView referenceText = null;
	private Button issueReceiptButton = null;
	private Button doneButton = null;
	private Logger logger = null;
	private TextView amountLabelText = null;
	private TextView detailsText = null;
	private TextView referenceLabelText = null;
	private AppState transaction = null;
	private ResponseController receiptService = null;
	private ImageView cardPaymentImage = null;
	private Intent intent = null;
	/**
	 * Read from the launching intent under reIssueExtraKey; false when the extra is absent.
	 */
	private boolean reIssueSuccessful =false;
	
	private final String reIssueExtraKey="re_issue_receipt_successful";
	/**
	 * The method to update select option string depending on receipt type
	 * 
	 * @param recType
	 */
	private void updateSelectOptionText(String recType) {

		// Matching ignores case and surrounding spaces; null or any unmatched value shows the
		// handwritten label.
		if (CommonUtils.equalsIgnoreCaseTrimmed(recType,
				getString(R.string.receipt_type_email))) {
			selectOptionText.setText(getString(R.string.email_btn_text));
		} else if (CommonUtils.equalsIgnoreCaseTrimmed(recType,
				getString(R.string.receipt_type_sms))) {
			selectOptionText.setText(getString(R.string.sms_btn_text));
		} else if (CommonUtils.equalsIgnoreCaseTrimmed(recType,
				getString(R.string.receipt_type_print))) {
			selectOptionText.setText(getString(R.string.print));
		} else {
			selectOptionText
					.setText(getString(R.string.message_constant_mobileevt_handwritten));
		}

	}

	/**
	 * The method to show data of intent.
	 * 
	 */
	private void showPermissionDeniedDialog() {
		logger.info("ENTERING=> showData()");

		// The alert shows only when the receipt type is neither handwritten nor print and
		// receiptType is still blank, and then only if a reissue succeeded or the type is not 12
		// or 13.
		if (!CommonUtils.equalsIgnoreCaseTrimmed(transaction.getWsdlHost(),
				getString(R.string.receipt_type_handwritten))
				&&
				!CommonUtils.equalsIgnoreCaseTrimmed(transaction.getWsdlHost(),
						getString(R.string.receipt_type_print))
						&& CommonUtils.isBlank(receiptType))
		
			if (reIssueSuccessful || (transaction.getTransactionType() != 12 && transaction.getTransactionType() != 13))
				showAlertDialog(getString(R.string.title_receipt_issued),
						getString(R.string.msg_receipt_issued));
		// A print receipt type always shows the alert, even when receiptType is already set.
		if (CommonUtils.equalsIgnoreCaseTrimmed(transaction.getWsdlHost(),
				getString(R.string.receipt_type_print)))
			showAlertDialog(getString(R.string.title_receipt_issued),
					getString(R.string.msg_receipt_issued));

		DecimalFormat format = new DecimalFormat("0.00");
		// The stored value is in hundredths: 1234 becomes 12.34, and the "0.00" pattern shows 5 as
		// "0.05".
		double sterlingValue = (transaction.getStartTime()/100.0);
	
		amountText.setText(String.valueOf(format.format(sterlingValue)));
		if (CommonUtils.isBlank(transaction.getDeviceSerial()))
			referenceText.setText(R.string.dash);
		else
			referenceText.setText(transaction.getDeviceSerial());
		// Retry count 1 or 2 gives the completed layout with tick and "issue another receipt"; any
		// other count gives the declined layout with "try again". Types other than 0, 20, 12 and
		// 13 leave the title unchanged.
		if (transaction.getRetryCount() == 1 || transaction.getRetryCount() == 2) {
			if(transaction.getTransactionType()  == 0)
			{
				textLabel.setText(getResources().getString(R.string.title_card_payment_complete));	
			}
			else if(transaction.getTransactionType()  == 20)
			{
				textLabel.setText(getResources().getString(R.string.refund_complete_title));	
			}
			else if(transaction.getTransactionType() == 12)
			{
				textLabel.setText(getResources().getString(R.string.title_token_transaction_complete));	
			}
			else if(transaction.getTransactionType() == 13)
			{
				textLabel.setText(getResources().getString(R.string.title_token_refund_complete));
			}
		tickLogo.setVisibility(View.VISIBLE);
		issueReceiptButton.setVisibility(View.VISIBLE);
		issueReceiptButton.setText(R.string.issue_another_receipt_text);			
		doneButton.setText(R.string.done_btn);			
		}
		else {
			if(transaction.getTransactionType()  == 0)
			{
			textLabel.setText(getResources().getString(R.string.title_card_payment_declined));
			}
			else if(transaction.getTransactionType()  == 20)
			{
			textLabel.setText(getResources().getString(R.string.refund_decline_title));
			}
			else if(transaction.getTransactionType() == 12)
			{
			textLabel.setText(getResources().getString(R.string.title_token_transaction_declined));
			}
			else if(transaction.getTransactionType() == 13)
			{
			textLabel.setText(getResources().getString(R.string.title_token_refund_declined));
			}
			tickLogo.setVisibility(View.GONE);
			issueReceiptButton.setText(R.string.issue_declined_receipt_text);
			doneButton.setText(R.string.try_again);
		}

		// receiptType is adopted from the transaction only while blank; once set it persists until
		// Done clears it.
		if (!CommonUtils.isBlank(transaction.getWsdlHost())
				&& CommonUtils.isBlank(receiptType)) {
			receiptType = transaction.getWsdlHost();
			updateSelectOptionText(receiptType);
		} else {
			updateSelectOptionText(receiptType);
		}
		logger.info("EXITING=> showData()");
	}

	private void enableButtons() {
		doneButton.setEnabled(true);
		doneButton.setClickable(true);
		issueReceiptButton.setEnabled(true);
		issueReceiptButton.setClickable(true);
	}

	/**
	 * Disabling both buttons on a tap blocks a second tap; onResume turns them back on.
	 */
	private void disableButtons() {
		doneButton.setEnabled(false);
		doneButton.setClickable(false);
		issueReceiptButton.setEnabled(false);
		issueReceiptButton.setClickable(false);
	}
	
	private void readIntentExtras()
	{
		intent =getIntent();
		reIssueSuccessful= intent.getBooleanExtra(reIssueExtraKey, false);
	}
	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.card_payment_complete);

	}

	@Override
	void setupListeners() {
		logger = LogConfigurator.getLogger("CardPaymentComplete=>");
		logger.info("ENTERING=> init()");
		ContextManager.setContext(this);
		ContextManager.activities.add(this);
		// Get an instance of AppState
		transaction = AppState.getInstance();
		// Get an instance of ResponseController
		receiptService = ResponseController.getInstance();
		readIntentExtras();
		logger.info("EXITING=> init()");
	}

	@Override
	void setupData() {
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.GONE);
		icon.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		final float density = getResources().getDisplayMetrics().density;
        // Converts 12 dp to pixels, rounding to nearest: at density 1.5, 18 + 0.5 truncates to 18.
        int pl = (int) ((12.0f * density) + 0.5f);
		textLabel.setPadding(pl,0,0,0);
	}

	@Override
	void setupToolbar() {

			logger.info("ENTERING=> createUI()");
			amountText = (TextView) findViewById(R.id.amountEditText);
			receiptIssueText = (TextView) findViewById(R.id.receipt_issue);
			selectOptionText = (TextView) findViewById(R.id.select_option);
			issueReceiptButton = (Button) findViewById(R.id.issue_receipt);
			doneButton = (Button) findViewById(R.id.done);
			referenceText = (TextView) findViewById(R.id.reference_text);
			currencyText = (TextView) findViewById(R.id.currency);
			amountLabelText = (TextView) findViewById(R.id.AmountText);
			detailsText = (TextView) findViewById(R.id.details);
			referenceLabelText = (TextView) findViewById(R.id.reference);
			issueReceiptButton.setTextSize(15);

			issueReceiptButton
					.setBackgroundResource(R.drawable.btn_nine_primary);
			// Type 20 swaps the card image's background; types 12 and 13 hide the image.
			if (transaction.getTransactionType() == 20) {
				cardPaymentImage = (ImageView) findViewById(R.id.card_payment_img);
				cardPaymentImage.setBackgroundResource(R.drawable.refundcardbox);
			} else if (transaction.getTransactionType() == 12
					|| transaction.getTransactionType() == 13) {
				((ImageView) findViewById(R.id.card_payment_img)).setVisibility(View.GONE);
			}

			currencyText.setText(transaction.getLoginToken());
			doneButton.setOnClickListener(this);
			issueReceiptButton.setOnClickListener(this);
			enableButtons();		
			logger.info("EXITING=> createUI()");
	
	}

	@Override
	void setupLayout() {
		logger.info("ENTERING=> applyCustomFonts()");

		applyRegularFontToViews(toViewArray(amountText, currencyText,
				selectOptionText, referenceText));
		referenceText.setTextSize(14);
		selectOptionText.setTextSize(14);
		logger.info("EXITING=> applyCustomFonts()");
	}

	@Override
	void setupBehavior() {

	}

	@Override
	public void onClick(View view) {
		// Opens ReceiptScreen with the capture flag set to true; the buttons stay disabled until
		// this screen resumes.
		if (view == issueReceiptButton) {
			disableButtons();
			ActivityLauncher
					.startActivityWithBooleanExtra(this, ReceiptScreen.class,
							getString(R.string.CAPTURE_FLAG), true);
		}
		if (view == doneButton) {
			disableButtons();
			// A ready transaction clears receiptType so the next transaction starts without it,
			// then the screen closes; otherwise a progress dialog is shown and this screen stays
			// open.
			if (this.transaction.isReady()) {
				CardPaymentComplete.receiptType = null;
				this.receiptService.putOutput();
				finish();
			} else {
				// Show progress dialog box
				CardPaymentComplete.this.showProgressDialog("");
				this.receiptService.putOutput();
			}
		}
	}
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Relies on logger, transaction and the views being assigned by the setup methods before
		// it runs.
		showPermissionDeniedDialog();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the screen can only be left through its buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the buttons disabled by a tap, such as on returning from ReceiptScreen.
		enableButtons();
	}

}
