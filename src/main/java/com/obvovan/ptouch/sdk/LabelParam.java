/*
 * Plain holder for one label type's geometry and cut options. All fields are public and mutable,
 * and nothing here checks that widths, lengths and offsets agree with each other.
 */
package com.obvovan.ptouch.sdk;

/**
 * Size and placement values of one label type, and the cut options that go with it. The label
 * classes publish these into Parameter.
 */
public class LabelParam {
	public int headPinNum;
	public int labelWidth;
	public int labelLength;
	public float paperWidth;
	public float paperLength;
	public int imageAreaWidth;
	public int imageAreaLength;
	public int pinOffsetLeft;
	public int pinOffsetRight;
	public int physicalOffsetX;
	public int physicalOffsetY;
	public byte labelType;
	public boolean isAutoCut;
	public boolean isEndCut;
	public boolean isHalfCut;
	public boolean isSpecialTape;

	/**
	 * Leaves every field at zero or false so the caller can fill it in field by field.
	 */
	public LabelParam() {
	}

	/**
	 * Sets only the sizes, offsets and label type. headPinNum and the four cut flags stay at 0 and
	 * false and must be assigned afterwards.
	 */
	public LabelParam(int labelWidth, int labelLength, float paperWidth, float paperLength,
			int imageAreaWidth, int imageAreaLength, int pinOffsetLeft, int pinOffsetRight,
			int physicalOffsetX, int physicalOffsetY, byte labelType) {
		this.labelWidth = labelWidth;
		this.labelLength = labelLength;
		this.paperWidth = paperWidth;
		this.paperLength = paperLength;
		this.imageAreaWidth = imageAreaWidth;
		this.imageAreaLength = imageAreaLength;
		this.pinOffsetLeft = pinOffsetLeft;
		this.pinOffsetRight = pinOffsetRight;
		this.physicalOffsetX = physicalOffsetX;
		this.physicalOffsetY = physicalOffsetY;
		this.labelType = labelType;
	}
}
