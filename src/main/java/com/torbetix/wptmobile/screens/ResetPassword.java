/*
 * Shows the forgotten-password and locked-account help screen with support phone labels and an
 * underlined, coloured support mail address. Tapping the mail address calls setDialogText with the
 * mail prompt. That dialog's confirm button opens a mail client through
 * showPermissionDeniedDialog, while the two phone prompts open the dialer instead. The OK button,
 * the back handler and the back key all go through goToLogin, which starts Login and finishes this
 * screen. The logger is assigned in setupListeners, and the hooks that log depend on it already
 * being set.
 */
package com.torbetix.wptmobile.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetix.wptmobile.messages.HelpMessages;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Activity to display option to reset password in case of a locked account
 * 
 */
public class ResetPassword extends BaseActivity implements View.OnClickListener {

	/** The logger. */
	private Logger logger = null;

	/** The account locked view. */
	private TextView accountLockedView = null;

	/** The email view. */
	private TextView emailView = null;

	/** The forgotten text. */
	private TextView forgottenText = null;

	/** The phone uk view. */
	private TextView phoneUkView = null;

	/** The phone roi view. */
	private TextView phoneRoiView = null;

	/**
	 * Set information in alert dialog.
	 * 
	 * @param title
	 *            title for alert dialog
	 * @param message
	 *            message for alert dialog
	 */
	private void setDialogText(String title, String message) {
		// The message string is also the dialog's mode key. Comparisons ignore case and
		// surrounding spaces, so only a match with one of the HelpMessages constants picks a
		// special button label or action.
		logger.info("ENTERING=> alertOkCancel()");
		if (CommonUtils.equalsIgnoreCaseTrimmed(message, HelpMessages.callHelpDeskMail)) {
			// Only the mail prompt gets a yes label on the confirm button; every other message
			// gets OK.
			alertDialog = createDialog(title, message, getString(R.string.cancel_btn), getString(R.string.yes_btn), true);
		} else {
			alertDialog = createDialog(title, message, getString(R.string.cancel_btn), getString(R.string.ok_btn), true);
		}
		// The primary (cancel) button only closes the dialog.
		alertDialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (CommonUtils.equalsIgnoreCaseTrimmed(message, HelpMessages.callHelpDeskMail)) {
					alertDialog.dismiss();
				} else {
					alertDialog.dismiss();
				}
			}
		});

		// The secondary button dials for the two phone prompts and opens a mail client for the
		// mail prompt. It always dismisses the dialog afterwards.
		alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = null;

				if (CommonUtils.equalsIgnoreCaseTrimmed(message, HelpMessages.callHelpDeskPrompt)) {

					// Drops the last character of the help desk number text before building the
					// tel: URI; for example, an eleven-character resource text dials its first ten
					// characters.
					String number = ContextManager.getContext()
							.getString(R.string.call_our_help_desk_no_text)
							.substring(0, ContextManager.getContext().getString(R.string.call_our_help_desk_no_text).length() - 1);

					// ACTION_DIAL only fills in the dialer with the number; the user still has to
					// place the call.
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
					startActivity(intent);
				}
				else if (CommonUtils.equalsIgnoreCaseTrimmed(message, HelpMessages.callHelpDeskWptNumber)) {

					// The substring spans the full length, so the whole wpt_number text is used as
					// it stands.
					String number = ContextManager.getContext().getString(R.string.wpt_number)
							.substring(0, ContextManager.getContext().getString(R.string.wpt_number).length());

					intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
					startActivity(intent);
				}
				else if (CommonUtils.equalsIgnoreCaseTrimmed(message, HelpMessages.callHelpDeskMail)) {
					// Opens a mail composer addressed to the support mail id.
					showPermissionDeniedDialog();
				}
				// Runs after whichever branch matched, so a message matching none of the three
				// only closes the dialog.
				alertDialog.dismiss();
			}
		});

		logger.info("EXITING=> alertOkCancel()");
	}

	/**
	 * Open a mail client addressed to the support mail id.
	 */
	private void showPermissionDeniedDialog() {
		// ACTION_SEND with the message/rfc822 type asks for apps that handle mail; EXTRA_EMAIL
		// takes a String array, here holding one recipient.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.wpt_mail_id) });

		emailIntent.setType("message/rfc822");

		// If no app can handle the intent, startActivity throws ActivityNotFoundException, which
		// is turned into a short toast instead of a crash.
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(ResetPassword.this, getString(R.string.wpt_no_client_available_msg), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Navigate to login screen.
	 */
	private void goToLogin() {

		Intent i = new Intent(this, Login.class);
		startActivity(i);

		// Finishing removes this screen from the back stack, so pressing back on Login does not
		// come back here.
		finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupViews() {

		enableCustomTitle();
		setContentView(R.layout.reset_password);
	}

	/**
	 * Initialize the logger and register the screen.
	 */
	@Override
	void setupListeners() {

		logger = LogConfigurator.getLogger("ResetPassword=>");
		logger.info("ENTERING=> init()");

		// setDialogText and setupToolbar read strings through ContextManager.getContext(), so they
		// rely on this screen being set as the shared context here.
		ContextManager.setContext(this);
		ContextManager.pendingActivities.add(this);
	}

	/**
	 * On back button click.
	 * 
	 * @param view
	 *            the view
	 */
	public void back(View view) {
		goToLogin();
	}

	/**
	 * Set up the title bar.
	 */
	@Override
	void setupData() {

		initToolbarViews();
		textLabel.setText(R.string.forgotten_password);
		torbetixIconLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Find the views, fill in their texts and set listeners on them.
	 */
	@Override
	void setupToolbar() {

		logger.info("ENTERING=> createUI()");

		emailView = (TextView) findViewById(R.id.msg4);
		phoneUkView = (TextView) findViewById(R.id.phoneText_uk);
		phoneRoiView = (TextView) findViewById(R.id.phoneText_roi);

		forgottenText = (TextView) findViewById(R.id.msg1);
		Button reset_ok_btn = (Button) findViewById(R.id.reset_ok_btn);

		reset_ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goToLogin();
			}
		});

		accountLockedView = (TextView) findViewById(R.id.msg2);
		// Both phone labels take their text from buildCurrencyLabel and are set as spannable, so
		// any spans in that text are kept.
		phoneUkView.setText(buildCurrencyLabel(826), TextView.BufferType.SPANNABLE);

		phoneRoiView.setText(buildCurrencyLabel(978), TextView.BufferType.SPANNABLE);

		SpannableStringBuilder builder = new SpannableStringBuilder();
		final String link = getString(R.string.wpt_mail_id);
		SpannableString email_link = new SpannableString(link);
		// The colour and underline spans both run from 0 to the address length, so the whole
		// address is styled as a link.
		email_link.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wp_btn_primary)), 0, link.length(), 0);

		email_link.setSpan(new UnderlineSpan(), 0, link.length(), 0);
		builder.append(email_link);

		emailView.setText(builder, TextView.BufferType.SPANNABLE);
		// Taps on the address reach this activity's onClick, which matches the view by its id.
		emailView.setOnClickListener(this);

		forgottenText.setText(ContextManager.getContext().getString(R.string.wpt_text_forgotten_password_2));
		accountLockedView.setText(ContextManager.getContext().getString(R.string.wpt_account_locked_detail_2));

		logger.info("EXITING=> createUI()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupLayout() {

		logger.info("ENTERING=> applyCustomFonts()");

		applyBoldFontToViews(toViewArray(textLabel));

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
		// The two checks are separate ifs on the view id, and each opens its own prompt with a
		// title taken from resources.
		if (v.getId() == R.id.phoneText_uk) {

			String title = getString(R.string.title_call_number);

			setDialogText(title, HelpMessages.callHelpDeskWptNumber);

		}
		if (v.getId() == R.id.msg4) {
			String title = getString(R.string.wpt_title_sent_mail);
			setDialogText(title, HelpMessages.callHelpDeskMail);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToLogin();
		}
		// After starting Login, the back key is still passed to the superclass, so its default
		// handling also runs.
		return super.onKeyDown(keyCode, event);
	}
}
