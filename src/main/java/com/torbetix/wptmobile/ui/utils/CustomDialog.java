/*
 * Builds a dialog with no title bar, a fully transparent window background and no dismissal on
 * outside touches, and holds a primary and a secondary button. Setting either button through its
 * setter also attaches a touch listener that swaps the button's background between two colour
 * resources while it is pressed.
 */
package com.torbetix.wptmobile.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import yes.worldpaytotal.R;

/**
 * 
 * Custom dialog - Untitled dialog with a transparent background, used for setting up the click feedback for primary and secondary buttons of a Dialog window.
 */

public class CustomDialog extends Dialog {
	/** Member Variables **/
	private Button primaryButton = null;
	private Button secondaryButton;

	public CustomDialog(Context context) {
		super(context);

		// Must run before any content view is set on the dialog, since window features cannot be
		// requested afterwards.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Colour value 0 is fully transparent, so only the content layout's own background shows.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		this.setCanceledOnTouchOutside(false);

		this.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (event.isLongPress()) {
					}
				}
				// Returning false leaves every key, Back included, to the default dialog handling.
				return false;
			}
		});

	}
	/**
	 * Apply touch feedback to buttons.
	 * 
	 * @param button
	 *            the button.
	 */
	private void applyTouchFeedback(Button button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| MotionEvent.ACTION_MOVE == event.getAction()) {
					if (v.isPressed()) {
						v.setBackgroundResource(R.color.wp_bg_clicked);
					} else {
						v.setBackgroundResource(R.color.wp_btn_text);
					}
				} else {
					v.setBackgroundResource(R.color.wp_btn_text);
				}
				// Returning false lets the button still go on to receive its normal click.
				return false;
			}
		});
	}

	public Button getPrimaryButton() {
		return primaryButton;
	}

	/**
	 * The button must not be null, because the touch listener is attached to it straight away.
	 */
	public void setPrimaryButton(Button primaryButton) {
		this.primaryButton = primaryButton;
		applyTouchFeedback(this.primaryButton);
	}

	public Button getSecondaryButton() {
		return secondaryButton;
	}

	public void setSecondaryButton(Button secondaryButton) {
		this.secondaryButton = secondaryButton;
		applyTouchFeedback(this.secondaryButton);
	}

}
