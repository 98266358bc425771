/*
 * Shows a contact screen with help desk numbers, an online help link, an email link and
 * instruction text, and turns each confirmed choice into a browser, email or dial intent. Clicks
 * on the link views go through onClick to setDialogText, which builds a two-button dialog and
 * picks the action by comparing a type string against HelpMessages constants. setupListeners
 * creates the logger and reads the fromLogin extra, so it must run before setupToolbar,
 * setDialogText or showRoiContent. setupToolbar fills the views with spanned text and ends with
 * showRoiContent, which may overwrite the number views. Back, by key or by back(View), opens Login
 * when fromLogin is set and then finishes.
 */
package com.torbetix.wptmobile.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.messages.HelpMessages;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.ui.utils.CustomTypefaceSpan;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class ContactUs extends BaseActivity implements View.OnClickListener {
	private TextView helpDeskNumber;
	private TextView helpDeskRoiNumber = null;
	private Logger logger = null;
	private TextView messageText = null;
	private TextView onlineLinkText = null;
	private TextView emailLinkText = null;
	private TextView instructionText = null;
	private TextView callDeskText = null;
	/**
	 * Read from the "fromLogin" intent extra and false when the extra is absent; it decides both
	 * the dual-number layout and whether leaving opens Login.
	 */
	private boolean fromLogin = false;

	/**
	 * This method is used to Process the Ok & Cancel button actions
	 * @param issueSubject dialog title
	 * @param type kind of action the dialog confirms
	 */
	private void setDialogText(String issueSubject, final String type) {
		logger.info("ENTERING=> processOkCancelAlert()");
		// The dialog goes into the inherited alertDialog field, and the listeners below are
		// attached to that same instance.
		alertDialog = createDialog(issueSubject, type, getString(R.string.cancel_btn), getString(R.string.yes_btn), true);
		// The second button opens the help page, starts an email or dials the help desk number,
		// depending on type. For any other type it only dismisses.
		alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Each type is compared after trimming and ignoring case, so a type that matches
				// no constant falls through to a plain dismiss.
				if (CommonUtils.equalsIgnoreCaseTrimmed(type, HelpMessages.helpLinkPromptAlt)) {
					alertDialog.dismiss();
					// Go to the help page
					final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wpt_text_help_link)));
					startActivity(browserIntent);
				} else {
					if (CommonUtils.equalsIgnoreCaseTrimmed(type, HelpMessages.callHelpDeskMail)) {
						alertDialog.dismiss();
						sendEmail();
					} else if (CommonUtils.equalsIgnoreCaseTrimmed(type, HelpMessages.callUserNumberAlt)) {
						alertDialog.dismiss();
						// Dials "tel" text plus the user number string with its last character
						// removed; a 12-character string gives characters 0 to 10.
						final Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.tel)
								+ ContextManager.getContext().getString(R.string.text_phone_user_no_text).substring(0, (ContextManager.getContext().getString(R.string.text_phone_user_no_text).length() - 1))));
						startActivity(callIntent);
					} else {
						alertDialog.dismiss();
					}
				}

			}
		});

		// The primary button dismisses in every case after its branch; only the help desk, user
		// number and web link types start an activity.
		alertDialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view)

			{
				if (CommonUtils.equalsIgnoreCaseTrimmed(type, HelpMessages.callHelpDeskPrompt)) {
					final Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.tel)
							+ ContextManager.getContext().getString(R.string.call_our_help_desk_no_text).substring(0, (ContextManager.getContext().getString(R.string.call_our_help_desk_no_text).length() - 1))));
					startActivity(callIntent);
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(type, HelpMessages.callUserNumber)) {
					// Unlike the secondary button, this drops the last two characters; a
					// 12-character string gives characters 0 to 9.
					final Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.tel)
							+ ContextManager.getContext().getString(R.string.text_phone_user_no_text).substring(0, (ContextManager.getContext().getString(R.string.text_phone_user_no_text).length() - 2))));
					startActivity(callIntent);
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(type, HelpMessages.contactUsWebLinkPrompt)) {
					final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wpt_text_contact_us_link)));
					startActivity(browserIntent);
				} else if (!CommonUtils.equalsIgnoreCaseTrimmed(type, HelpMessages.helpLinkPromptAlt)) {
					if (CommonUtils.equalsIgnoreCaseTrimmed(type, HelpMessages.callHelpDeskMail)) {
						//do nothing
					}
				}
				alertDialog.dismiss();
			}
		});
		logger.info("EXITING=> processOkCancelAlert()");
	}

	/**
	 * Returns to the login screen when opened from there, then closes this screen.
	 */

	private void showPermissionDeniedDialog() {
		if(fromLogin){
			final Intent dashboardIntent = new Intent(ContactUs.this, Login.class);
			startActivity(dashboardIntent);
		}
			// finish runs whether or not Login was started, so this screen always closes.
			finish();
	}

	/**
	 * This method is used to set the email addresses directly from the device
	 * default mail application.
	 */

	private void sendEmail() {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// EXTRA_EMAIL takes an array of recipients; only the wpt_mail_id address is filled in.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.wpt_mail_id) });
		// The rfc822 MIME type limits the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");
		try {
			startActivity(emailIntent);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(ContactUs.this, getString(R.string.wpt_no_client_available_msg), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs at the end of setupToolbar, so when fromLogin is set it replaces the number text built
	 * there with two buildCurrencyLabel results and shows the second view.
	 */
	private void showRoiContent() {
		if(fromLogin){
			helpDeskRoiNumber.setVisibility(View.VISIBLE);
			helpDeskNumber.setText(buildCurrencyLabel(826), TextView.BufferType.SPANNABLE);
			helpDeskRoiNumber.setText(buildCurrencyLabel(978), TextView.BufferType.SPANNABLE);
		}
		
	}

	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.contact_us);
	}

	@Override
	void setupListeners() {
		// The logger exists only after this line; any earlier logger.info call would throw a
		// NullPointerException.
		logger = LogConfigurator.getLogger("ContactUs=>");
		logger.info("ENTERING=> init()");
		// Later getString calls through ContextManager.getContext() read from this activity.
		ContextManager.setContext(ContactUs.this);
		ContextManager.activities.add(this);
		fromLogin = getIntent().getBooleanExtra("fromLogin", false);
		logger.info("EXITING=> init()");
	}
	
	/**
	 * Takes a View so it can act as a click handler; it follows the same path as the back key.
	 */
	public void back(final View v) {
		showPermissionDeniedDialog();
	}

	@Override
	void setupData() {
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.VISIBLE);
		textLabel.setText(getString(R.string.title_contact_us));
	}

	/**
	 * This method will create all the UI elements.
	 */
	@Override
	void setupToolbar() {

		logger.info("ENTERING=> createUI()");

		/* UI elements */

		helpDeskNumber = (TextView) findViewById(R.id.textHelpDesk);
		helpDeskRoiNumber = (TextView) findViewById(R.id.textHelpDeskRoi);
		onlineLinkText = (TextView) findViewById(R.id.text_online_link);
		messageText = (TextView) findViewById(R.id.textMsg1);
		callDeskText =(TextView) findViewById(R.id.call_desk);
		onlineLinkText.setText(getString(R.string.wpt_text_help_link1));
		messageText.setText(getString(R.string.wpt_text_string1));
		callDeskText.setText(getString(R.string.wpt_call_our_help_desk_text));
		final SpannableString onlineLinkSpannable = new SpannableString(onlineLinkText.getText().toString());
		// The underline spans the whole link text, from 0 to the view's current length.
		onlineLinkSpannable.setSpan(new UnderlineSpan(), 0, onlineLinkText.length(), 0);
		onlineLinkText.setText(onlineLinkSpannable);
		onlineLinkText.setOnClickListener(this);

		emailLinkText = (TextView) findViewById(R.id.text_email_link);
		instructionText=(TextView) findViewById(R.id.instructionText);
		final SpannableStringBuilder textBuilderFirst = new SpannableStringBuilder();
		helpDeskNumber.setText(getString(R.string.wpt_number));
		// When getCurrencyCode() returns 978, the number text changes and the instruction block is
		// hidden, though its text is still built below.
		if (getCurrencyCode() == 978) {
			helpDeskNumber.setText(getString(R.string.wpt_number_roi));
			instructionText.setVisibility(View.GONE);
		}
		// The number is rebuilt as an underlined span and the star string is appended with the
		// primary button color, so the star keeps its own style.
		final SpannableString next = new SpannableString(helpDeskNumber.getText().toString());
		next.setSpan(new UnderlineSpan(), 0, helpDeskNumber.length(), 0);
		textBuilderFirst.append(next);
		final String primary = getString(R.string.star);
		final SpannableString dot = new SpannableString(primary);
		dot.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wp_btn_primary)) , 0, primary.length(), 0);

		textBuilderFirst.append(dot);
		helpDeskNumber.setText(textBuilderFirst, TextView.BufferType.SPANNABLE);

		emailLinkText.setText(ContextManager.getContext().getString(R.string.email_id));
		final SpannableString emailSpannable = new SpannableString(emailLinkText.getText().toString());
		emailSpannable.setSpan(new UnderlineSpan(), 0, emailLinkText.length(), 0);
		emailLinkText.setText(emailSpannable);
		emailLinkText.setOnClickListener(this);
		
		SpannableStringBuilder finalBuilder = new SpannableStringBuilder();
		Typeface bold = getBoldTypeface();
		SpannableStringBuilder builderFirst = new SpannableStringBuilder(getString(R.string.option_1_text)+" "+ getString(R.string.instruction_first_text)+" " );
		// Bold starts at index 1, so the first character of option_1_text stays regular; for a
		// 9-character label, characters 1 to 8 are bold.
		builderFirst.setSpan(new CustomTypefaceSpan("",bold), 1, getString(R.string.option_1_text).length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		finalBuilder.append(builderFirst);

		Typeface bold1 = getBoldTypeface();
		SpannableStringBuilder builderSecond = new SpannableStringBuilder(getString(R.string.option_2_text) +" "+ getString(R.string.instruction_second_text));
		// Here bold starts at 0 and covers the whole option_2_text label but not the space or the
		// instruction after it.
		builderSecond.setSpan(new CustomTypefaceSpan("",bold1), 0, getString(R.string.option_2_text).length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		finalBuilder.append(builderSecond);
		
		instructionText.setText(finalBuilder);
		// Must stay last among the text setters, or its labels would be overwritten by the text
		// above.
		showRoiContent();
		logger.info("EXITING=> createUI()");
	}

	@Override
	void setupLayout() {
		// Runs on the fields set in setupToolbar; it depends on that method having already
		// assigned the views.
		applyRegularFontToViews(toViewArray(helpDeskNumber, messageText, onlineLinkText,
                emailLinkText, instructionText, helpDeskRoiNumber));
	}

	@Override
	void setupBehavior() {
	}

	@Override
	public void onClick(final View v) {
		// Dispatches on view id; each branch passes a dialog title and the type string that
		// setDialogText matches on.
		if (v.getId() == R.id.textHelpDesk) {
			setDialogText(getString(R.string.title_call_number), HelpMessages.callUserNumberAlt);
		} else if (v.getId() == R.id.text_online_link) {
			setDialogText(getString(R.string.title_go_to_website), HelpMessages.helpLinkPromptAlt);
		} else if (v.getId() == R.id.text_email_link) {
			setDialogText(getString(R.string.wpt_title_sent_mail), HelpMessages.callHelpDeskMail);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key first may open Login and finish, then still passes the event to the
		// superclass and returns its result.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			showPermissionDeniedDialog();
		}
		return super.onKeyDown(keyCode, event);
	}
}
