/*
 * Tells the user the account is locked and offers help desk numbers to call; the back key is
 * swallowed and the toolbar shows no back button. When onClick gets one of three view ids, a
 * yes/no dialog opens whose message is the matching HelpMessages value. Choosing yes compares that
 * message again to pick which string resource becomes a tel: URI for the dialer. The setup hooks
 * depend on order: setupListeners creates the logger that setupToolbar and showCallConfirmation
 * use, and setupToolbar finds the views that setupLayout styles.
 */
package com.torbetix.wptmobile.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.torbetix.wptmobile.messages.HelpMessages;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Allows a user to contact various help desks
 * 
 */
public class AccountLocked extends BaseActivity implements View.OnClickListener {

	private Logger logger = null;

	private TextView accountCallText = null;
	private TextView callCostText = null;
	private TextView lockNumberTextUk = null;
	private TextView lockNumberTextRoi = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes the back key, so back never closes the locked screen.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		// Clicks from views other than these three ids are ignored.
		if (v.getId() == R.id.acc_call_text) {
			showCallConfirmation(HelpMessages.callHelpDeskPrompt);
		} else if (v.getId() == R.id.acc_lock_number_text_uk) {
			showCallConfirmation(HelpMessages.callHelpDeskWptNumber);
		} else if (v.getId() == R.id.acc_lock_number_text_roi) {
			showCallConfirmation(HelpMessages.callHelpDeskRoiNumber);
		}

	}

	/**
	 * phoneNumber is both the dialog text and the key that decides which number is dialed, so
	 * every value passed in needs a matching branch in the yes handler.
	 */
	private void showCallConfirmation(final String phoneNumber) {

		logger.info("ENTERING=> processOkCancleAlert()");

		// The "no" label goes on the primary button and "yes" on the secondary one, which is why
		// the dial logic is attached to the secondary button.
		alertDialog = createDialog(getString(R.string.title_call_number), phoneNumber, getString(R.string.no),
				getString(R.string.yes_btn), true);
		alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(phoneNumber, HelpMessages.callHelpDeskPrompt)) {
					// ACTION_DIAL only fills in the dialer and does not place the call. The
					// resource text loses its final character: a 12-character string contributes
					// its first 11 characters after tel:.
					final Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
							+ ContextManager.getContext().getString(R.string.call_our_help_desk_no_text)
									.substring(0, ContextManager.getContext().getString(R.string.call_our_help_desk_no_text).length() - 1)));
					startActivity(callIntent);
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(phoneNumber, HelpMessages.callHelpDeskWptNumber)) {
					final Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
							+ ContextManager.getContext().getString(R.string.text_phone_user_no_text).substring(0,
									ContextManager.getContext().getString(R.string.text_phone_user_no_text).length() - 1)));
					startActivity(callIntent);
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(phoneNumber, HelpMessages.callHelpDeskRoiNumber)) {
					// Unlike the other two branches, this resource is used whole, with no
					// character dropped.
					final Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
							+ ContextManager.getContext().getString(R.string.wpt_number_roi)));
					startActivity(callIntent);
				}
			}
		});

		alertDialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The "no" button only closes the dialog.
				alertDialog.dismiss();
			}
		});

		logger.info("EXITING=> processOkCancleAlert()");
	}

	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.account_locked);
	}

	@Override
	void setupListeners() {
		logger = LogConfigurator.getLogger("AccountLocked ==> ");

		logger.info("ENTERING=> init()");

		ContextManager.setContext(this);
		// Registered in pendingActivities, the list that ApplicationStatusService finishes through
		// finishPendingActivities before a restart.
		ContextManager.pendingActivities.add(this);
		logger.info("EXITING=> init()");

	}

	@Override
	void setupData() {
		initToolbarViews();
		textLabel.setText(getResources().getString(R.string.account_locked_heading));
		torbetixIconLayout.setVisibility(View.GONE);
		icon.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		
		// left padding of 12dp, converted to pixels
		int marginPixel = 12; 
	    final float scale = getResources().getDisplayMetrics().density; 
	    // Converts 12 dp to pixels with rounding. At density 2.0 this gives 12 × 2.0 + 0.5 = 24.5,
	    // which the cast truncates to 24 px; at density 1.5 it gives 18.5, which becomes 18.
	    int pixels = (int) (marginPixel * scale + 0.5f);
	    textLabel.setPadding(pixels, 0, 0, 0);
	}

	@Override
	void setupToolbar() {
		logger.info("ENTERING==> createUI()");

		accountCallText = (TextView) findViewById(R.id.acc_call_text);
		callCostText = (TextView) findViewById(R.id.call_cost_text);
		lockNumberTextUk = (TextView) findViewById(R.id.acc_lock_number_text_uk);
		lockNumberTextRoi = (TextView) findViewById(R.id.acc_lock_number_text_roi);

		accountCallText.setText(ContextManager.getContext().getString(R.string.wpt_account_locked_detail));
		accountCallText.setTextSize(14);
		lockNumberTextUk.setVisibility(View.VISIBLE);
		lockNumberTextRoi.setVisibility(View.VISIBLE);
		callCostText.setText(ContextManager.getContext().getString(R.string.wpt_account_locked_detail_2));
		// Both number views take their text from buildCurrencyLabel with a numeric code, stored as
		// SPANNABLE so the text can carry styling spans.
		lockNumberTextUk.setText(buildCurrencyLabel(826), TextView.BufferType.SPANNABLE);
		lockNumberTextRoi.setText(buildCurrencyLabel(978), TextView.BufferType.SPANNABLE);

		logger.info("EXITING==> createUI()");
	}

	@Override
	void setupBehavior() {
	}

	@Override
	void setupLayout() {

		logger.info("ENTERING=> applyCustomFonts()");
		applyRegularFontToViews(toViewArray(accountCallText, callCostText, lockNumberTextUk, lockNumberTextRoi));

		logger.info("EXITING=> applyCustomFonts()");
	}
}
