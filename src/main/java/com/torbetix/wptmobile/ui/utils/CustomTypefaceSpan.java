package com.torbetix.wptmobile.ui.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.torbetix.wptmobile.util.CommonUtils;

public class CustomTypefaceSpan extends TypefaceSpan {
	private final Typeface typeface;

	/**
	 * Constructor
	 * 
	 * @param family
	 *            the font family.
	 * @param typeface
	 *            the typeface to apply.
	 */
	public CustomTypefaceSpan(final String family, final Typeface typeface) {
		super(family);
		this.typeface = typeface;
	}

	/**
	 * Apply the typeface to Paint object
	 * 
	 * @param paint
	 *            the paint to update.
	 * @param tf
	 *            the typeface to apply.
	 */
	private static void applyTypeface(final Paint paint, final Typeface tf) {
		// A null current typeface counts as normal style.
		final Typeface old = paint.getTypeface();
		final int oldStyle = CommonUtils.isNull(old) ? 0 : old
				.getStyle();
		// Style bits the old typeface had but tf lacks are faked, and tf must not be null. For
		// example, old BOLD_ITALIC (3) with tf NORMAL (0) gives fake 3, so both bold and a -0.25
		// skew are applied.
		final int fake = oldStyle & ~tf.getStyle();
		if ((fake & Typeface.BOLD) != 0)
			paint.setFakeBoldText(true);
		if ((fake & Typeface.ITALIC) != 0)
			paint.setTextSkewX(-0.25f);
		paint.setTypeface(tf);
	}

	/**
	 * Override update draw status
	 * 
	 * @param ds
	 *            the paint to update.
	 */
	@Override
	public void updateDrawState(final TextPaint ds) {
		applyTypeface(ds, this.typeface);
	}

	/**
	 * Override update measure status
	 * @param paint
	 *            the paint to update.
	 */
	@Override
	public void updateMeasureState(final TextPaint paint) {
		// Measuring and drawing apply the same changes, so the measured width matches the drawn
		// text.
		applyTypeface(paint, this.typeface);
	}
}
