/*
 * Shows a static help screen of questions and answers, with a help link and two website links.
 * Each link opens a confirmation dialog whose second button launches the browser. The "fromLogin"
 * extra, read in setupListeners, decides which answer texts setupToolbar shows and whether closing
 * the screen reopens Login. When the screen was not opened from Login, the currency code chooses
 * between the default and ROI answer variants. Because setupToolbar and setupLayout use the
 * logger, fromLogin and views created earlier, setupListeners and setupData must run before them.
 */
package com.torbetix.wptmobile.screens;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.messages.HelpMessages;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class Help extends BaseActivity implements OnClickListener {

	private Logger logger = null;

	private TextView helpLinkView = null;

	private TextView headingView = null;

	private TextView text1View = null;

	private TextView text2View = null;

	private TextView text3View = null;

	private TextView webAddressView = null;

	private TextView webAddressView2 = null;

	private TextView quesView = null;

	private TextView question1View = null;

	private TextView question2View = null;

	private TextView question3View = null;

	private TextView question4View = null;

	private TextView question5View = null;

	private TextView question7View = null;

	private TextView question8View = null;

	private TextView question9View = null;

	private TextView question10View = null;

	private TextView question11View = null;

	private TextView question12View = null;

	private TextView question13View = null;

	private TextView question14View = null;

	private TextView question15View = null;

	private TextView answer5View = null;

	private TextView answer7View = null;

	private TextView answer8View = null;

	private TextView answer13View = null;

	private TextView question0View = null;

	private TextView answer0View = null;

	private TextView question9AltView = null;

	private TextView answer9View = null;

	/**
	 * Defaults to false when the "fromLogin" extra is absent.
	 */
	private boolean fromLogin;

	/**
	 * Colors and underlines the range from startIndex up to but not including endIndex. When
	 * fromLogin is set, it also marks the place where wpt_number_roi occurs in ans5_text_uk_roi.
	 * For example, a number found at index 40 with length 12 covers 40 to 52. The searched text
	 * must actually contain the number, because a missing one makes indexOf return -1 and gives a
	 * negative span start.
	 */
	private SpannableStringBuilder buildUnderlinedSpan(String completeText,
			int startIndex, int endIndex) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		SpannableString href = new SpannableString(completeText);
		href.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wp_btn_primary)),
				startIndex, endIndex, 0);
		href.setSpan(new UnderlineSpan(), startIndex, endIndex, 0);
		if (fromLogin) {
			int index = getString(R.string.ans5_text_uk_roi).indexOf(
					getString(R.string.wpt_number_roi));
			int spanlength = this.getString(R.string.wpt_number_roi).length();
			href.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.wp_btn_primary)), index, spanlength + index,
					0);
			href.setSpan(new UnderlineSpan(), index, spanlength + index, 0);
		}
		sb.append(href);
		return sb;
	}

	/**
	 * The url argument is one of the HelpMessages prompt constants and is shown as the dialog
	 * message.
	 */
	private void showConfirmDialog(String url) {

		logger.info("ENTERING=> processOkCancelAlert()");

		alertDialog = createDialog(this.getString(R.string.title_go_to_website), url,
				this.getString(R.string.cancel_btn), this.getString(R.string.yes_btn), true);

		alertDialog.getSecondaryButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The prompt text chooses which link resource to open. An unmatched prompt only
				// dismisses the dialog.
				if (CommonUtils.equalsIgnoreCaseTrimmed(url,
						HelpMessages.helpLinkPromptAlt)) {
					Intent browse = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.wpt_text_help_link)));
					startActivity(browse);
					alertDialog.dismiss();
				}  else if (CommonUtils.equalsIgnoreCaseTrimmed(url,
						HelpMessages.helpLinkUkRoiPrompt)) {
					Intent browse = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.wpt_text_help_link_uk_roi)));
					startActivity(browse);
					alertDialog.dismiss();
				}
				else {
					alertDialog.dismiss();
				}

			}
		});

		// The primary button only dismisses the dialog and never opens a link.
		alertDialog.getPrimaryButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				alertDialog.dismiss();

			}
		});

		logger.info("EXITING=> processOkCancelAlert()");
	}

	/**
	 * Closes the help screen, returning to the Login screen when opened from it.
	 */
	private void showPermissionDeniedDialog() {

		// Login is restarted only when it opened this screen. The help screen finishes in both
		// cases.
		if (fromLogin) {
			Intent loginIntent = new Intent(this, Login.class);
			startActivity(loginIntent);
		}
		finish();

	}

	private void applyUkRoiText() {
		// Finds wpt_number inside the UK/ROI answer to set the underlined range.
		// buildUnderlinedSpan then adds the wpt_number_roi range as well, because fromLogin is
		// true.
		if (fromLogin) {
			int index = getString(R.string.ans5_text_uk_roi).indexOf(
					getString(R.string.wpt_number));
			int spanlength = this.getString(R.string.wpt_number).length();
			answer5View.setText(buildUnderlinedSpan(
					getString(R.string.ans5_text_uk_roi), index, spanlength
							+ index), BufferType.SPANNABLE);
			answer8View.setText(R.string.ans8_text_uk_roi);
			answer13View.setText(R.string.ans13_text_uk_roi);
		}
	}

	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.help);
	}

	@Override
	void setupListeners() {
		logger = LogConfigurator.getLogger("Help=>");

		logger.info("ENTERING=> init()");

		// Makes this activity the current context and adds it to the tracked activity list.
		ContextManager.setContext(this);
		ContextManager.activities.add(this);
		Intent helpIntent = getIntent();
		fromLogin = helpIntent.getBooleanExtra("fromLogin", false);
		logger.info("EXITING=> init()");
	}

	public void back(View view) {
		showPermissionDeniedDialog();
	}

	@Override
	void setupData() {
		// Must come before textLabel and torbetixIconLayout are used, here and in setupLayout.
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.VISIBLE);
		textLabel.setText(getResources().getString(R.string.title_help));
	}

	@Override
	void setupToolbar() {

		logger.info("ENTERING=> createUI()");

		headingView = (TextView) findViewById(R.id.textheading);

		text1View = (TextView) findViewById(R.id.text1);
		text2View = (TextView) findViewById(R.id.text2);
		text3View = (TextView) findViewById(R.id.text3);

		helpLinkView = (TextView) findViewById(R.id.text_help_link);
		webAddressView = (TextView) findViewById(R.id.webAddress);
		webAddressView2 = (TextView) findViewById(R.id.webAddress2);
		// This string is read through ContextManager.getContext(), not through this activity.
		helpLinkView.setText(ContextManager.getContext().getString(
				R.string.wpt_text_help_link1));
		// The single underlined UK/ROI website text is built once and set on both address views.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		String text2 = getString(R.string.wpt_website_link_uk_roi);
		SpannableString href = new SpannableString(text2);
		href.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wp_btn_primary)),
				0, text2.length(), 0);
		href.setSpan(new UnderlineSpan(), 0, text2.length(), 0);
		sb.append(href);
		webAddressView.setVisibility(View.VISIBLE);
		webAddressView.setText(sb, BufferType.SPANNABLE);
		webAddressView.setOnClickListener(this);

		// Re-wraps the help link text so its full length, helpLinkView.length(), is underlined.
		SpannableString spanStr = new SpannableString(helpLinkView.getText()
				.toString());
		spanStr.setSpan(new UnderlineSpan(), 0, helpLinkView.length(), 0);
		helpLinkView.setText(spanStr);
		helpLinkView.setOnClickListener(this);

		webAddressView2.setVisibility(View.VISIBLE);
		webAddressView2.setText(sb, BufferType.SPANNABLE);
		webAddressView2.setOnClickListener(this);

		quesView = (TextView) findViewById(R.id.ques);
		question1View = (TextView) findViewById(R.id.q1);
		question2View = (TextView) findViewById(R.id.q2);
		question3View = (TextView) findViewById(R.id.q3);
		question4View = (TextView) findViewById(R.id.q4);
		question5View = (TextView) findViewById(R.id.q5);

		question7View = (TextView) findViewById(R.id.q7);
		question8View = (TextView) findViewById(R.id.q8);
		question9View = (TextView) findViewById(R.id.q9);
		question10View = (TextView) findViewById(R.id.q10);
		question11View = (TextView) findViewById(R.id.q11);
		question12View = (TextView) findViewById(R.id.q12);
		question13View = (TextView) findViewById(R.id.q13);
		question14View = (TextView) findViewById(R.id.q14);
		question15View = (TextView) findViewById(R.id.q15);

		question0View = (TextView) findViewById(R.id.q0);
		answer0View = (TextView) findViewById(R.id.an0);

		question9AltView = (TextView) findViewById(R.id.que9);
		answer9View = (TextView) findViewById(R.id.ans9);

		answer5View = (TextView) findViewById(R.id.an5);
		answer7View = (TextView) findViewById(R.id.an7);
		answer8View = (TextView) findViewById(R.id.an8);
		answer13View = (TextView) findViewById(R.id.an13);

		// Not from Login with a non-euro currency gives the default answer 5. The euro gives the
		// ROI texts for answers 5, 7, 8 and 13. From Login gives the UK/ROI texts for answers 5, 8
		// and 13.
		if (!fromLogin) {
			// 978 is the ISO 4217 code of the euro
			if (getCurrencyCode() != 978) {
				int index = getString(R.string.ans5_text).indexOf(
						getString(R.string.wpt_number));
				int spanlength = this.getString(R.string.wpt_number).length();
				answer5View.setText(buildUnderlinedSpan(
						getString(R.string.ans5_text), index, spanlength
								+ index), BufferType.SPANNABLE);
			} else {
				int index = getString(R.string.ans5_text_roi).indexOf(
						getString(R.string.wpt_number_roi));
				int spanlength = this.getString(R.string.wpt_number_roi).length();

				answer5View.setText(buildUnderlinedSpan(
						getString(R.string.ans5_text_roi), index, spanlength
								+ index), BufferType.SPANNABLE);

				answer7View.setText(R.string.ans7_text_roi);
				answer8View.setText(R.string.ans8_text_roi);
				answer13View.setText(R.string.ans13_text_roi);
			}
		}
		else {
			applyUkRoiText();
		}

		logger.info("EXITING=> createUI()");

	}

	@Override
	void setupLayout() {

		logger.info("ENTERING=> applyCustomFonts()");
		// Heading texts get the app's bold font. Question texts get the platform default bold
		// style, since the typeface passed is null.
		applyBoldFontToViews(toViewArray(textLabel, headingView, text1View, text2View,
				text3View));

		quesView.setTypeface(null, Typeface.BOLD);
		question1View.setTypeface(null, Typeface.BOLD);
		question2View.setTypeface(null, Typeface.BOLD);
		question3View.setTypeface(null, Typeface.BOLD);
		question4View.setTypeface(null, Typeface.BOLD);
		question5View.setTypeface(null, Typeface.BOLD);
		question7View.setTypeface(null, Typeface.BOLD);
		question8View.setTypeface(null, Typeface.BOLD);
		question9View.setTypeface(null, Typeface.BOLD);
		question10View.setTypeface(null, Typeface.BOLD);
		question11View.setTypeface(null, Typeface.BOLD);
		question12View.setTypeface(null, Typeface.BOLD);
		question13View.setTypeface(null, Typeface.BOLD);
		question14View.setTypeface(null, Typeface.BOLD);
		question15View.setTypeface(null, Typeface.BOLD);
		question0View.setTypeface(null, Typeface.BOLD);
		question9AltView.setTypeface(null, Typeface.BOLD);

		logger.info("EXITING=> applyCustomFonts()");

	}

	@Override
	void setupBehavior() {

	}

	@Override
	public void onClick(View v) {

		// The help link uses the alternate prompt. Either website address uses the UK/ROI prompt,
		// so both open the same link.
		if (v.getId() == R.id.text_help_link) {
			showConfirmDialog(HelpMessages.helpLinkPromptAlt);
		} else if ( v.getId() == R.id.webAddress || v.getId() == R.id.webAddress2) {
			showConfirmDialog(HelpMessages.helpLinkUkRoiPrompt);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key closes the screen first and is still passed to the default handler.
			showPermissionDeniedDialog();
		}
		return super.onKeyDown(keyCode, event);

	}

}
