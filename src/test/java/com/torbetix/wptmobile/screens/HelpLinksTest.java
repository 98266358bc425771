package com.torbetix.wptmobile.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yes.worldpaytotal.R;

/**
 * The help, contact and locked-account screens hand their links to the dialer, the mail app and
 * the browser once the user says yes, reached from Login and the settings as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpLinksTest {

	/** The screen Login opens for the button of the given id. */
	private static Activity fromLogin(int button, Class<? extends Activity> screen) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(button).performClick();
		return Robolectric.buildActivity(screen, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Clicks the link, answers yes, and gives the action and address of the activity started. */
	private static String yes(Activity screen, int link) {
		screen.findViewById(link).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		return started.getAction() + " " + (started.getData() != null ? started.getData().getScheme()
				: started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void linksOpenTheDialerMailAndBrowserOnYes() {
		Activity reset = fromLogin(R.id.forgot_btn, ResetPassword.class);
		assertEquals(Intent.ACTION_SEND + " " + reset.getString(R.string.wpt_mail_id), yes(reset, R.id.msg4));
		assertEquals(Intent.ACTION_DIAL + " tel", yes(reset, R.id.phoneText_uk));

		Activity contact = fromLogin(R.id.contact_us_btn, ContactUs.class);
		assertEquals(Intent.ACTION_DIAL + " tel", yes(contact, R.id.textHelpDesk));
		assertEquals(Intent.ACTION_VIEW + " https", yes(contact, R.id.text_online_link));
		assertEquals(Intent.ACTION_SEND, yes(contact, R.id.text_email_link).split(" ")[0]);

		Activity help = fromLogin(R.id.help_btn, Help.class);
		assertEquals(Intent.ACTION_VIEW + " https", yes(help, R.id.text_help_link));
		Activity locked = Robolectric.buildActivity(AccountLocked.class).setup().get();
		assertEquals(Intent.ACTION_DIAL + " tel", yes(locked, R.id.acc_call_text));
		assertEquals(Intent.ACTION_DIAL + " tel", yes(locked, R.id.acc_lock_number_text_roi));
		Activity configurationHelp = Robolectric.buildActivity(ConfigurationHelp.class).setup().get();
		assertEquals(Intent.ACTION_VIEW + " https", yes(configurationHelp, R.id.linkText));

		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		settings.findViewById(R.id.privacyPolicyBtn).performClick();
		assertEquals(settings.getString(R.string.privacy_policy_website_link),
				shadowOf(settings).getNextStartedActivity().getDataString());
	}
}
