/*
 * Drives an on-screen amount keypad, built from a KeyboardView and a keyboard layout resource, in
 * place of the system soft keyboard. The constructor binds the view and the key listener.
 * registerEditText then binds one amount field, resets it to 0.00, opens the keypad on click and
 * rebuilds every edit as a two-decimal amount. Key presses edit whichever EditText holds focus, at
 * its caret, and some keys post message 7 to the Handler given in setHandler. The static helpers
 * stand alone: one empties the clipboard, the other makes other text fields unfocusable once the
 * system keyboard closes.
 */
package com.torbetix.wptmobile.ui.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.screens.TransactionScreen;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class CustomKeyboard {

	/** Member Variables  **/
	private KeyboardView keyboardView = null;
	private Activity activity = null;
	private EditText amountField = null;
	private Logger logger = null;
	/**
	 * Shared by every detector installed through installKeyboardDetector, so a layout pass only
	 * acts when the measured height differs from the last height seen by any of them.
	 */
	private static int lastKeyboardHeight = 0;
	private Handler handler;

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public CustomKeyboard(Activity hostActivity, int viewid, int layoutid) {

		logger = LogConfigurator.getLogger("CustomKeyboard=>");
		logger.info("ENTERING=> CustomKeyboard=>");
		this.activity = hostActivity;
		// The view id must name a KeyboardView in the activity's current layout, otherwise the
		// cast or the calls below throw.
		this.keyboardView = (KeyboardView) this.activity
				.findViewById(viewid);
		this.keyboardView.setKeyboard(new Keyboard(this.activity, layoutid));
		this.keyboardView.setPreviewEnabled(false); // NOTE Do not show the
													// preview balloons
		this.keyboardView.setOnKeyboardActionListener(keyListener);
		keyboardView.setBackgroundColor(ContextManager.getContext().getResources()
				.getColor(R.color.wp_btn_text));
		
		// Keeps the system soft keyboard hidden when the window gets focus, so only this keypad
		// edits the fields.
		this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		logger.info("EXITING=> CustomKeyboard=>");
	}
	
	/** The handler gets message 7 when a done key is pressed. */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public static void clearClipboard(Context context){
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Replacing the primary clip with an empty plain-text clip leaves nothing earlier to
		// paste.
		ClipData clip = ClipData.newPlainText("", "");
		clipboard.setPrimaryClip(clip);
	}
	
	/** Disables the other EditTexts of the layout whenever the soft keyboard gets hidden */
	public static void installKeyboardDetector( final ViewGroup contentView) {
		contentView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				contentView.getWindowVisibleDisplayFrame(r);
				int screenHeight = contentView.getRootView().getHeight();
				// The keyboard height is the root view's height minus the visible frame's height;
				// with a 1920 root and a frame from 0 to 1200 it is 720.
				int keypadHeight = screenHeight - (r.bottom - r.top);

				if (lastKeyboardHeight != keypadHeight) {
					lastKeyboardHeight = keypadHeight;
					// Heights under 100 are treated as keyboard hidden, and only that case
					// disables fields.
					boolean isKeypadShown =  (keypadHeight < 100) ? false : true;
					if (!isKeypadShown && contentView instanceof ViewGroup) {
						disableOtherEditTexts(contentView);
					}
				}
			}
		});
	}
	
	/**
	 * Walks the view tree depth first and, for each EditText other than amountEditText and
	 * edit_mid, removes focusability and restores the input_std background; nested ViewGroups are
	 * visited recursively.
	 */
	private static void disableOtherEditTexts(final ViewGroup viewGroup) {
		if(viewGroup instanceof ViewGroup){
			int count = viewGroup.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = viewGroup.getChildAt(i);
				if(v instanceof EditText){
					if(v.getId() != R.id.amountEditText && v.getId() != R.id.edit_mid){
						v.setFocusable(false);
						v.setBackgroundResource(R.drawable.input_std);
					}
				} else if (v instanceof ViewGroup) {
					disableOtherEditTexts((ViewGroup) v);
				}
			}
		}
	}

	/** Create a custom keyboard listener for displaying the custom keyboard */
	private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {
		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			try {
				logger.info("ENTERING=> OnKeyboardActionListener=>onKey ");

				// Keys act on whatever view has focus in the activity window; if that is not an
				// EditText or nothing is focused, the cast or the next call throws and the catch
				// hides the keypad.
				EditText currentFlagView = (EditText) activity.getWindow()
						.getCurrentFocus();
				
				if(  CommonUtils.isBlank(currentFlagView.getText().toString())){
					currentFlagView.setText("");
					currentFlagView.append("0.00");
				}

				// Output is the editText component , with the keyboard action , will be kept on the screen
				Editable editable = currentFlagView.getText();

				// Get the cursor/ ('caret' for Apple people) in the currently focused text field and save its position
				int start = currentFlagView.getSelectionStart();
				// Delete removes only the character before the caret and does nothing at position
				// 0; 12.34 with the caret at the end becomes 12.3, which the text watcher turns
				// into 1.23.
				if (primaryCode == Keyboard.KEYCODE_DELETE) {
					if (! CommonUtils.isNull(editable) && start > 0) {
						editable.delete(start - 1, start);
					}
				} else if (primaryCode == 4848) {
					editable.insert(start, "00");
				} else if (primaryCode == 1111) {
					if(! CommonUtils.isNull(handler)){
						handler.sendEmptyMessage(7);
					}
					hideCustomKeyboard();
					if(! CommonUtils.isNull(TransactionScreen.layoutAmount)){
						TransactionScreen.layoutAmount.setBackgroundResource(R.drawable.input_std);
					}
				} else if (primaryCode == 2222) {
					if(! CommonUtils.isNull(handler)){
						handler.sendEmptyMessage(7);
					}
				} else {
					// Any other code is inserted as the character with that code point, so code 49
					// inserts 1.
					editable.insert(start, Character.toString((char) primaryCode));
				}

				logger.info("EXITING => OnKeyboardActionListener =>onKey");
			} catch (Exception e) {
				logger.error("Exception => Exception in OnKeyboardActionListener =>onKey ");
				if (isKeyboardVisible()) {
					hideCustomKeyboard();
				}
			}
		}

		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeUp() {
		}
	};
	
	/**
	 * Custom Keyboard  - This method is used for registering the amount field with the custom keyboard 
	 * 
	 * @param resid
	 *            - id of the amount EditText.
	 */
	public void registerEditText(int resid) {

		logger.info("ENTERING=> registerEditText()");
		// Find the EditText 'resid'
		this.amountField = (EditText) this.activity.findViewById(resid);
	    amountField.setText("");
		amountField.append("0.00");

		// Show the custom keyboard when edit field is touched
		this.amountField.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unused")
			@Override
			public void onClick(View v) {
				showCustomKeyboard(v);
			}
		});
		this.amountField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Text passes unchanged only when it starts with a dollar sign and matches the
				// grouped or plain amount pattern; anything else is rebuilt from its digits alone.
				if (!s.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {
					String userInput = ""+ s.toString().replaceAll("[^\\d]", "");
					StringBuilder cashAmountBuilder = new StringBuilder(userInput);
					// Leading zeros are trimmed down to three digits and short input is padded to
					// three, so 0.005 gives 0005, then 005, then 0.05 once the point goes two
					// digits from the end.
					while (cashAmountBuilder.length() > 3 && cashAmountBuilder.charAt(0) == '0') {
						cashAmountBuilder.deleteCharAt(0);
					}
					while (cashAmountBuilder.length() < 3) {
						cashAmountBuilder.insert(0, '0');
					}

					cashAmountBuilder.insert(cashAmountBuilder.length() - 2, '.');
					// The watcher is detached around setText so the rewrite does not call this
					// method again; an empty field is left as it is.
					if(amountField.getText().length() != 0){
					    amountField.removeTextChangedListener(this);
						amountField.setText(cashAmountBuilder.toString());
						amountField.addTextChangedListener(this);
					}

					
					try{
						Selection.setSelection(amountField.getText(), cashAmountBuilder.toString().length());
					}catch(Exception e){
						logger.error("Exception in registerEditText() :: "+e);
					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		logger.info("EXITING=> registerEditText()");
	}//End of registerEditText


	/**
	 * Custom Keyboard - This method is used to show the custom keyboard 
	 * 
	 */
	public void showCustomKeyboard(final View v) {
		logger = LogConfigurator.getLogger("showCustomKeyboard=>");
		logger.info("ENTERING=> showCustomKeyboard");
		this.keyboardView.setVisibility(View.VISIBLE);
		this.keyboardView.setEnabled(true);
		// When a view is given, the system soft keyboard for its window is also closed; a null
		// view only shows the keypad.
		if (! CommonUtils.isNull(v)) {

			((InputMethodManager) this.activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0);

		}
		logger.info("EXITING=> showCustomKeyboard");
	}//End of showCustomKeyboard.

	public boolean isKeyboardVisible() {
		// Only VISIBLE counts; INVISIBLE and GONE both report false.
		if (this.keyboardView.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 *  Custom Keyboard - This method is used to disappear the custom keyboard.
	 * 
	 */
	public void hideCustomKeyboard() {
		logger = LogConfigurator.getLogger("hideCustomKeyboard=>");
		logger.info("ENTERING=> hideCustomKeyboard");
		this.keyboardView.setVisibility(View.GONE);
		this.keyboardView.setEnabled(false);
		logger.info("EXITING=> hideCustomKeyboard");
	}//End of hideCustomKeyboard.

}
