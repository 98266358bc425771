/*
 * Help screen for configuration that shows help text and an underlined link. Tapping the link
 * opens a confirmation dialog, and its accept button launches the help URL in an ACTION_VIEW
 * intent. setupListeners sets the logger and the ContextManager context that setupToolbar relies
 * on, and setupData assigns the textLabel that setupLayout uses.
 */
package com.torbetix.wptmobile.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.messages.HelpMessages;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Purpose:
 *          Configuration Help page
 */
public class ConfigurationHelp extends BaseActivity {

	private Logger log = null;

    private TextView subtextView = null;

	private TextView linkText, subtext3View;

	/**
	 * Asks the user to confirm opening the help website.
	 */
	private void showPermissionDeniedDialog() {
		log.info("ENTERING=> processURLClickEvent()");

        alertDialog = createDialog(
            getString(R.string.title_go_to_website), HelpMessages.helpLinkPromptAlt,
            getString(R.string.cancel_btn), getString(R.string.yes_btn), true);
		// The secondary button opens the URL from wpt_text_help_link, a different resource from
		// the wpt_text_help_link1 text shown on screen, then dismisses the dialog; the primary
		// button only dismisses it.
		alertDialog.getSecondaryButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View paramView) {
						Intent localIntent = new Intent("android.intent.action.VIEW",
								Uri.parse(getResources().getString(
										R.string.wpt_text_help_link)));
						startActivity(localIntent);
						alertDialog.dismiss();

					}
				});

		alertDialog.getPrimaryButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View paramView) {

						alertDialog.dismiss();

					}
				});
		log.info("EXITING=> processURLClickEvent()");
	}

	@Override
    void setupViews() {
        enableCustomTitle();
	    setContentView(R.layout.configuration_help);
	}

	@Override
    void setupListeners() {
		log = LogConfigurator.getLogger("ConfigurationHelp=>");
		log.info("ENTERING=> init()");
		ContextManager.setContext(this);
		ContextManager.activities.add(this);
		log.info("EXITING=> init()");
	}

	public void back(View view) {
			finish();
	}

	@Override
	void setupData() {
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.VISIBLE);
		textLabel.setText(getString(R.string.title_configuration_help));
		torbetixLogo.setVisibility(View.GONE);
	}

	@Override
    void setupToolbar() {
		log.info("ENTERING=> createUI()");

        linkText = (TextView) findViewById(R.id.linkText);
        linkText.setClickable(true);

        subtext3View = (TextView) findViewById(R.id.subtext3);
        // These strings are read through ContextManager's context, which setupListeners set to
        // this activity.
        linkText.setText(ContextManager.getContext().getString(R.string.wpt_text_help_link1));
        subtext3View.setText(ContextManager.getContext().getString(
                R.string.wpt_scan_and_select));

        // Rebuilds the link text as a SpannableString with one underline span from 0 to the text's
        // length, so the whole text is underlined.
        SpannableString spanString = new SpannableString(linkText.getText()
                .toString());
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spanString.setSpan(underlineSpan, 0, linkText.length(), 0);
        linkText.setText(spanString);
        subtextView = (TextView) findViewById(R.id.subtext);

		log.info("EXITING=> createUI()");
	}

	@Override
    void setupLayout() {
		log.info("ENTERING=> applyCustomFonts()");

        // textLabel is assigned by initToolbarViews in setupData, so setupData must have run
        // before this.
        applyBoldFontToViews(toViewArray(subtextView, textLabel));

		log.info("EXITING=> applyCustomFonts()");
	}

	@Override
    void setupBehavior() {
		log.info("ENTERING=> viewEventHandling()");
		linkText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPermissionDeniedDialog();

			}
		});

		log.info("EXITING=> viewEventHandling()");
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
