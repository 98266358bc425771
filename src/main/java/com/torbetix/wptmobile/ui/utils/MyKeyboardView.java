package com.torbetix.wptmobile.ui.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.List;

import yes.worldpaytotal.R;

public class MyKeyboardView extends KeyboardView {
	private Context context;
	public MyKeyboardView(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		this.context = ctxt;
	}

	/**
	 *  OnDraw override - Applied for "Done button" effect in custom keyboard
	 * 
	 */
	
	@Override
	public void onDraw(Canvas canvas) {
		// The default keys are drawn first, so the done-button image is painted over the normal
		// key face.
		super.onDraw(canvas);
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		for (Keyboard.Key key : keys) {
			Drawable dw = null;
			// Every key needs at least one code. The 1111 key shows the dark image only while it
			// is pressed.
			if (key.codes[0] == 1111 && key.pressed) {
				dw = context.getResources().getDrawable(R.drawable.keyboard_done_btn_dark);
				dw.setBounds(key.x, key.y, key.x + key.width,	key.y + key.height); // The image covers the entire area of the key.
				dw.draw(canvas);
			} else if (key.codes[0] == 1111) {
				dw = context.getResources().getDrawable(R.drawable.keyboard_done_btn);
				dw.setBounds(key.x, key.y, key.x + key.width,	key.y + key.height); // The image covers the entire area of the key.
				dw.draw(canvas);
			}
		}
	}

}
