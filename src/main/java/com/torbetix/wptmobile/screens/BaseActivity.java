/*
 * Shared base for the app's screens: onCreate runs six abstract setup hooks in a fixed order, and
 * the class gives subclasses toolbar wiring, font styling, dialogs, currency display and a
 * runtime-permission flow. Dialog helpers share the alertDialog and progressDialog fields, so
 * opening one dialog first closes the progress dialog. Permissions are checked by
 * checkPermissions, which asks for missing ones with request code 99. The reply comes back through
 * onRequestPermissionsResult, which either reports to the registered PermissionCallback or shows a
 * denial dialog. When that dialog closes, it checks again.
 */
package com.torbetix.wptmobile.screens;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.tags.TagFormats;
import com.torbetix.wptmobile.ui.utils.CustomDialog;
import com.torbetix.wptmobile.ui.utils.CustomKeyboard;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import yes.worldpaytotal.R;

public abstract class BaseActivity extends Activity {

	protected LinearLayout torbetixIconLayout = null;
	protected RelativeLayout mainLayout = null;
	protected ImageView icon = null;
	protected ImageView menuImage = null;
	protected ImageView homeImage = null;
	protected ImageView tickLogo = null;
	protected Button backButton = null;
	protected TextView textLabel = null;
	protected Button menuCancelButton = null;
	protected ImageView torbetixLogo = null;
	protected PopupWindow menuPopup = null;
	protected TextView settingsMenu;
	protected TextView logoutMenu;

	/**
	 * Must run after the popup layout is inflated, since it looks up the menu entries inside
	 * popupView and would throw if the layout lacked them.
	 */
	private void setupMenuViews(View popupView) {
		settingsMenu = (TextView) popupView.findViewById(R.id.settings_menu);

		logoutMenu = (TextView) popupView.findViewById(R.id.logout_menu);

		settingsMenu.setTypeface(getRegularTypeface());
		logoutMenu.setTypeface(getRegularTypeface());
	}

	/**
	 * Closes any progress dialog first so the two are never on screen together. It prepares a
	 * Looper so callers on a background thread can build dialogs, then posts show() to the UI
	 * thread.
	 */
	private void showDialog(final CustomDialog dialog) {
		dismissProgressDialog();
		prepareLooper();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
	}

	/**
	 * Reads the alertDialog field, not a parameter, so createDialog must assign that field and set
	 * its content view before calling this. A blank title or message keeps the layout's default
	 * text, but fonts and size are applied in both cases.
	 */
	private void setDialogText(String title, String members) {
		TextView titleTextView = (TextView) alertDialog.findViewById(R.id.title_txt);
		TextView memberTextView = (TextView) alertDialog.findViewById(R.id.discription_txt);

		if (!CommonUtils.isBlank(title)) {
		titleTextView.setText(title);
		}

		if (!CommonUtils.isBlank(members)) {
		memberTextView.setText(members);
		}
		titleTextView.setTypeface(getBoldTypeface());
		memberTextView.setTextSize(14);
		memberTextView.setTypeface(getRegularTypeface());
	}

	/**
	 * Walks the view tree depth first: EditTexts get the regular font and every other TextView
	 * gets the bold one. An EditText is checked before TextView because it is a TextView subclass.
	 */
	private void applyFontsRecursively(View v) {
		if (v instanceof ViewGroup) {
      final ViewGroup vg = (ViewGroup) v;
      for (int i = 0; i < vg.getChildCount(); i++) {
      	View child = vg.getChildAt(i);
      	applyFontsRecursively(child);
      }
		} else if (v instanceof EditText) {
			((EditText)v).setTypeface(getRegularTypeface());
		} else if (v instanceof TextView) {
			((TextView)v).setTypeface(getBoldTypeface());
		}
	}

	/**
	 * Same walk as applyFontsRecursively, but every TextView, EditTexts included, gets the regular
	 * font.
	 */
	private void applyRegularFontRecursively(View v) {
		if (v instanceof ViewGroup) {
      final ViewGroup vg = (ViewGroup) v;
      for (int i = 0; i < vg.getChildCount(); i++) {
      	View child = vg.getChildAt(i);
      	applyRegularFontRecursively(child);
      }
		} else if (v instanceof TextView) {
			((TextView)v).setTypeface(getRegularTypeface());
		}
	}
	
	/**
	 * Single OK dialog that cannot be cancelled. Its dismiss listener checks permissions again, so
	 * closing it either fires the callback if everything is now granted, or asks the system for
	 * the missing permissions again.
	 */
	private void showPermissionDeniedDialog() {
		final CustomDialog mAlertDialog = createDialog(getString(R.string.title_permission_request), getString(R.string.msg_permission_request),"", getString(R.string.ok_btn), false);
		mAlertDialog.setCancelable(false);

		mAlertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mAlertDialog.dismiss();
			}
		});

		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (checkPermissions() && permissionCallback != null) {
					permissionCallback.onPermissionsGranted();
				}
			}
		});
	}

	/**
	 * Called by onCreate in declaration order: views, listeners, data, toolbar, layout, behavior.
	 */
	abstract void setupViews();
	abstract void setupListeners();
	abstract void setupData();
	abstract void setupToolbar();
	abstract void setupLayout();
	abstract void setupBehavior();

	protected TextView progressTitle = null;

	protected InputMethodManager inputMethodManager = null;



	protected void hideKeyboard(View appBgIV) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(appBgIV.getWindowToken(), 0);
	}

	/**
	 * Builds, shows and returns a dialog and also stores it in alertDialog. With both labels
	 * non-blank it shows two buttons, and uses the refund layout when the message equals the
	 * refund text, compared trimmed and ignoring case. Otherwise it shows one button and hides
	 * cancel. The OK or confirm button becomes the secondary button and cancel becomes the primary
	 * one, so callers attach OK handlers through getSecondaryButton.
	 */
	protected CustomDialog createDialog(String title, String message, String cancelButtonLabel, String okButtonLabel, boolean cancallable) {
		
		Button cancelButton = null;
		Button okButton = null;
		alertDialog = new CustomDialog(this);
		alertDialog.setCancelable(cancallable);

		if (!CommonUtils.isBlank(cancelButtonLabel) && !CommonUtils.isBlank(okButtonLabel)) {

			if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.refund_dialog_text))) {
				alertDialog.setContentView(R.layout.refund_alert_dialog);
				cancelButton = (Button)alertDialog.findViewById(R.id.cancel_btn);
				cancelButton.setText(cancelButtonLabel);
				okButton = (Button)alertDialog.findViewById(R.id.confirm_btn);
				okButton.setText(okButtonLabel);
			}
			else {
				alertDialog.setContentView(R.layout.alert_dialog_okcancel_torbetix);
				cancelButton = (Button)alertDialog.findViewById(R.id.cancel_btn);
				cancelButton.setText(cancelButtonLabel);
				okButton = (Button)alertDialog.findViewById(R.id.ok_btn);
				okButton.setText(okButtonLabel);
			}

		} else {
			alertDialog.setContentView(R.layout.alert_dialog_okcancel_torbetix);
			okButton = (Button)alertDialog.findViewById(R.id.ok_btn);
			cancelButton = (Button)alertDialog.findViewById(R.id.cancel_btn);
			cancelButton.setVisibility(View.GONE);
			okButton.setText(okButtonLabel);
		}

		if (!CommonUtils.isNull(okButton)) {
			alertDialog.setSecondaryButton(okButton);
		}

		if (!CommonUtils.isNull(cancelButton)) {
			alertDialog.setPrimaryButton(cancelButton);
		}

		setDialogText(title, message);

		showDialog(alertDialog);

		return alertDialog;
	}


	protected void clearClipboard() {
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("",""));
	}

	protected void applyRegularFontToViews(View[] views) {

		// Styles the whole window first, so the views passed in end up with the regular font and
		// override what the tree walk gave them. Each element is cast to TextView.
		View rootView = findViewById(android.R.id.content).getRootView();
		applyFontsRecursively((ViewGroup)rootView);

		if (!CommonUtils.isNull(views)) {
			for(int i = 0; i < views.length; i++) {
				TextView tv = (TextView)views[i];
				tv.setTypeface(getRegularTypeface());
			}
		}
	}


	protected void applyBoldFontToViews(View[] views) {

		// Styles the whole window regular first, then sets the passed views to bold. Passing null
		// only does the tree pass.
		View rootView = findViewById(android.R.id.content).getRootView();
		applyRegularFontRecursively((ViewGroup)rootView);

		if (!CommonUtils.isNull(views)) {
			for(int i = 0; i < views.length; i++) {
				TextView tv = (TextView)views[i];
				tv.setTypeface(getBoldTypeface());
			}
		}
	}

	/**
	 * Copies the varargs into a new array of the same length.
	 */
	protected View[] toViewArray(View... view) {
		View[] viewArray = new View[view.length];
		for(int i = 0; i < viewArray.length; i++) {
			viewArray[i] = (View)view[i];
		}

		return viewArray;
	}

	/**
	 * A window feature request, so it has to come before the content view is set.
	 */
	protected void enableCustomTitle() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**
	 * Needs the custom title feature to have been requested and the content view set, or the
	 * findViewById lookups return null.
	 */
	protected void initToolbarViews() {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_actionbar);
		torbetixIconLayout = (LinearLayout) findViewById(R.id.torbetix_icon);
		mainLayout = (RelativeLayout) findViewById(R.id.RelativeLayout01);
		icon = (ImageView) findViewById(R.id.icon);
		menuImage = (ImageView) findViewById(R.id.menu_img);
		homeImage = (ImageView) findViewById(R.id.worldpayhome);
		tickLogo = (ImageView) findViewById(R.id.tick_logo);
		backButton = (Button) findViewById(R.id.back_icon);
		textLabel = (TextView) findViewById(R.id.text);
		torbetixLogo = (ImageView) findViewById(R.id.worldpaylogo);
		menuCancelButton = (Button) findViewById(R.id.menu_cancel);
	}


	/**
	 * The field is cleared only when the dialog was showing, so a dialog that was created but
	 * hidden stays referenced.
	 */
	protected void dismissProgressDialog() {
		if (!CommonUtils.isNull(progressDialog) && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void dismissDialog(CustomDialog dialog) {
		if (!CommonUtils.isNull(dialog) && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Posted to the UI thread so background work can update the message. It does nothing until
	 * showProgressDialog has set progressTitle.
	 */
	protected void updateProgressText(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!CommonUtils.isNull(progressTitle)) {
					progressTitle.setText(text);
				}
			}
		});
	}

	protected ProgressDialog progressDialog = null;
	protected CustomDialog alertDialog = null;

	String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

	protected CustomKeyboard uiHelper = null;

	//Change font
	protected Typeface getRegularTypeface() {
		return Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));
	}

	protected Typeface getBoldTypeface() {
		return Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));
	}


	/**
	 * Looper.prepare throws if the thread already has a looper, hence the check. On the UI thread
	 * this does nothing.
	 */
	protected void prepareLooper() {
		if (CommonUtils.isNull(Looper.myLooper())) {
			Looper.prepare();
		}
	}

	/**
	 * Returns three spans in a row: region text in the primary text colour, a number in the button
	 * colour and underlined, then a star in the button colour. Only 978 selects the ROI strings;
	 * any other value, -1 included, gives the UK strings.
	 */
	public SpannableStringBuilder buildCurrencyLabel(int variant) {

		String wps = "";
		String currency = "";

		if (variant == 978) { // EURO
			wps = getString(R.string.roi);
			currency = getString(R.string.wpt_number_roi);
		} else {
			wps = getString(R.string.uk);
			currency = getString(R.string.wpt_number);
		}


		SpannableStringBuilder builder = new SpannableStringBuilder();

		SpannableString wpInUk = new SpannableString(wps);
		wpInUk.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wp_text_primary)), 0, wpInUk.length(), 0);
		builder.append(wpInUk);

		SpannableString wptNumber = new SpannableString(currency);
		wptNumber.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wp_btn_primary)), 0, wptNumber.length(), 0);
		wptNumber.setSpan(new UnderlineSpan(), 0, currency.length(), 0);
		builder.append(wptNumber);

		String starSign = getString(R.string.star);
		SpannableString star = new SpannableString(starSign);
		star.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wp_btn_primary)), 0, starSign.length(), 0);
		builder.append(star);

		return builder;

	}

	/**
	 * Replaces any open alert with a cancellable one-button dialog whose OK only dismisses it.
	 */
	protected void showAlertDialog(String title, String members) {

		dismissDialog(alertDialog);
		alertDialog = createDialog(title, members, "", getString(R.string.ok_btn), true);
		alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
	}

	protected void showInvalidServerDialog() {
		dismissProgressDialog();
		// Opens DialogActivity with the invalid-server title and message after closing the
		// progress dialog.
		ActivityLauncher.startActivityWithTitle(this, DialogActivity.class, getString(R.string.title_invalid_server), getString(R.string.message_constant_invalid_server));
	}

	/**
	 * Stores the currency sign through AppState.setLoginToken. For example, a code of 978 stores
	 * the euro sign, while 826, the -1 "unknown" code or any other value store the pound sign.
	 */
	protected void setCurrencySign() {
		AppState appState = AppState.getInstance();
		int currencyCode = getCurrencyCode();

		switch (currencyCode) {
			case 978:
				appState.setLoginToken(getString(R.string.euro_sign)); //ROI api currency code: 978
				break;
			case 826:
				appState.setLoginToken(getString(R.string.pound_sign)); //UK api currency code: 826
				break;
			default:
				appState.setLoginToken(getString(R.string.pound_sign));
				break;
		}

	}

	/**
	 * Replaces any existing progress dialog with a non-cancellable one using the custom layout,
	 * and keeps its title view in progressTitle for updateProgressText. A blank message leaves the
	 * layout's default title.
	 */
	protected void showProgressDialog(String message) {
		dismissProgressDialog();
		prepareLooper();
		progressDialog = new ProgressDialog(this);
		progressDialog = ProgressDialog.show(this, message, "");
		progressDialog.setContentView(R.layout.progress_dialog_torbetix);
		progressDialog.onBackPressed();
		progressDialog.setCancelable(false);

		progressTitle = (TextView)progressDialog.findViewById(R.id.progress_title);

		if (!CommonUtils.isBlank(message)) {
		progressTitle.setText(message);
		}
		progressTitle.setTypeface(getRegularTypeface());

		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});

		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

				KeyEvent ke=(KeyEvent)event;
				if(keyCode==KeyEvent.KEYCODE_MENU&&ke.isLongPress()){
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Set by a subclass before calling checkPermissions so it hears when every requested
	 * permission is granted.
	 */
	public interface PermissionCallback {
		void onPermissionsGranted();
	}

	protected PermissionCallback permissionCallback;

	public void setPermissionCallback(PermissionCallback permissionCallback) {
		this.permissionCallback = permissionCallback;
	}

	/**
	 * Reads the value stored under key "5F2A" in TagFormats.formats and loads the card tables
	 * first if the map is missing. It returns -1 when the map is still missing or the value is
	 * blank. For example, "978" gives 978. A non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	protected int getCurrencyCode() {
		int currencyCode = -1;
		if(CommonUtils.isNull(TagFormats.formats)){
			ResponseController.getInstance().loadCardTables();
		}
		if (!CommonUtils.isNull(TagFormats.formats)) {
			String currencyString = (String) TagFormats.formats.get("5F2A");
			if (!CommonUtils.isBlank(currencyString)) {
				currencyCode = Integer.parseInt(currencyString);
			}
		}


		return currencyCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		setupListeners();
		setupData();
		setupToolbar();
		setupLayout();
		setupBehavior();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 99: {

				if (grantResults.length > 0) {
					boolean granted = true;
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							granted = false;
						}
					}
					if (!granted) {
						showPermissionDeniedDialog();
					}
					else {
						if (permissionCallback != null) {
							permissionCallback.onPermissionsGranted();
						}
					}
				}
				return;
			}
		}
	}


	/**
	 * Returns true only if every permission in the permissions array is already granted. Otherwise
	 * it asks for the missing ones and returns false at once, and the answer arrives later in
	 * onRequestPermissionsResult. The context from ContextManager must be an Activity, or the cast
	 * throws.
	 */
	public boolean checkPermissions() {
		boolean granted = true;
		List<String> rejectedPermissions = new ArrayList<>();
		for (String permission : permissions) {
			int res = ContextCompat.checkSelfPermission(ContextManager.getContext(), permission);
			if (res != PackageManager.PERMISSION_GRANTED) {
				rejectedPermissions.add(permission);
			}
		}
		if (!rejectedPermissions.isEmpty()) {
			ActivityCompat.requestPermissions((Activity) ContextManager.getContext(), rejectedPermissions.toArray(new String[rejectedPermissions.size()]), 99);
			granted = false;
		}
		return granted;
	}

	public void clearPermissionCallback() {
		permissionCallback = null;
	}

	/**
	 * Inflates the menu, sizes it to its content and shows it under the anchor. Touches outside
	 * the popup dismiss it, and the first press of MENU closes it if it is showing, returning true
	 * so the key is consumed. The menu entries are styled only after the popup is shown.
	 */
	public void showPopup(View anchorView) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.menu_layout, null, false);

		menuPopup = new PopupWindow(popupView);
		menuPopup.setBackgroundDrawable(new BitmapDrawable());
		menuPopup.setOutsideTouchable(true);
		menuPopup.setTouchable(true);
		menuPopup.setFocusable(true);
		menuPopup.setOutsideTouchable(true);
		menuPopup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					//when user touch outside popup
					menuPopup.dismiss();
					return true;
				}
				return false;
			}
		});
		menuPopup.getContentView().setFocusableInTouchMode(true);
		menuPopup.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {

					if (menuPopup.isShowing()) {
						menuPopup.dismiss();
					}
					return true;
				}
				return false;
			}
		});

		menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopup.setOutsideTouchable(false);
		menuPopup.setContentView(popupView);
		menuPopup.showAsDropDown(anchorView, 0, 0);

		setupMenuViews(popupView);

	}

}
