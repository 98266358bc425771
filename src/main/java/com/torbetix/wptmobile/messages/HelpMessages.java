/*
 * Builds help-desk, phone, mail and web-link prompts as public constants. Each one joins a
 * localized prefix string, a space, a second localized string and a trailing question mark.
 * Several constants trim characters off the end of their second string before the question mark is
 * added.
 */
package com.torbetix.wptmobile.messages;

import com.torbetix.wptmobile.context.ContextManager;

import yes.worldpaytotal.R;

/**
 * Every prompt is built once, when the class is first loaded, from ContextManager.getContext().
 * That context must exist before first use, and the text does not change after loading.
 */
public class HelpMessages {

	/**
	 * Drops the last character of the help-desk number text: a 12-character string keeps its first
	 * 11 characters before "?" is appended.
	 */
	public static final String callHelpDeskPrompt = ContextManager.getContext().getString(R.string.message_constant_mobileevt_call_number_help_desk)+
			" "+ContextManager.getContext().getString(R.string.call_our_help_desk_no_text).substring(0, ContextManager.getContext().getString(R.string.call_our_help_desk_no_text).length()-1)+
			"?";

	/**
	 * The substring spans the full length here, so the whole number text is kept.
	 */
	public static final String callHelpDeskWptNumber = ContextManager.getContext().getString(R.string.message_constant_mobileevt_call_number_help_desk)
			+" "+ContextManager.getContext().getString(R.string.wpt_number).substring(0, ContextManager.getContext().getString(R.string.wpt_number).length())+"?";


	public static final String callHelpDeskRoiNumber = ContextManager.getContext().getString(R.string.message_constant_mobileevt_call_number_help_desk)
			+" "+ContextManager.getContext().getString(R.string.wpt_number_roi).substring(0, ContextManager.getContext().getString(R.string.wpt_number_roi).length())+"?";

	/**
	 * Uses a different prefix resource from the other help-desk prompts.
	 */
	public static final String callHelpDeskMail = ContextManager.getContext().getString(R.string.wpt_message_constant_mobileevt_call_number_help_desk)
			+" "+ContextManager.getContext().getString(R.string.wpt_mail_id)+"?";

	/**
	 * Drops the last two characters of the user phone text, while callUserNumberAlt below drops
	 * only one; a text shorter than the trimmed count makes substring throw during class
	 * initialization, which leaves the class unusable.
	 */
	public static final String callUserNumber = ContextManager.getContext().getString(R.string.message_constant_mobileevt_call_number_user)+" "+
			ContextManager.getContext().getString(R.string.text_phone_user_no_text).substring(0, ContextManager.getContext().getString(R.string.text_phone_user_no_text).length()-2)+"?";


	public static final String callUserNumberAlt = ContextManager.getContext().getString(R.string.message_constant_mobileevt_call_number_user)+" "+
			ContextManager.getContext().getString(R.string.text_phone_user_no_text).substring(0, ContextManager.getContext().getString(R.string.text_phone_user_no_text).length()-1)+"?";

	public static final String helpLinkPrompt = ContextManager.getContext().getString(R.string.message_constant_mobileevt_go_to_web_site_url_help)+" "+ 
			ContextManager.getContext().getString(R.string.wpt_text_help_link)+"?";

	/**
	 * Built from the same two resources as helpLinkPrompt, so the two constants hold equal text.
	 */
	public static final String helpLinkPromptAlt = ContextManager.getContext().getString(R.string.message_constant_mobileevt_go_to_web_site_url_help)+" "+ 
			ContextManager.getContext().getString(R.string.wpt_text_help_link)+"?";

	public static final String contactUsWebLinkPrompt = ContextManager.getContext().getString(R.string.message_constant_mobileevt_go_to_web_site_url_contact_us)+
			" "+ContextManager.getContext().getString(R.string.wpt_text_contact_us_link)+"?";  

	public static final String helpWebsitePrompt = ContextManager.getContext().getString(R.string.message_constant_mobileevt_go_to_web_site_url_help)+
			" "+ContextManager.getContext().getString(R.string.wpt_website_link)+"?";

	public static final String helpLinkUkRoiPrompt = ContextManager.getContext().getString(R.string.message_constant_mobileevt_go_to_web_site_url_help)+
			" "+ContextManager.getContext().getString(R.string.wpt_website_link_uk_roi)+"?";

}
