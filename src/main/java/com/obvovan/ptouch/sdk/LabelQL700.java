/*
 * Maps the 720-pin roll printer's die-cut and continuous rolls to LabelInfo.QL700 ordinals and
 * loads each roll's geometry into Parameter. Unlike LabelPT700 it keeps no lookup tables:
 * getLabelNameIndex matches width and length with a fixed chain of comparisons. setLabel fills the
 * inherited fields through a switch, then copies them into Parameter's static fields. The status
 * array is read at the width and length offsets that LabelPT700 defines, so the two classes share
 * that layout. Whichever constructor or setLabel call runs last determines what Parameter holds.
 */
package com.obvovan.ptouch.sdk;

public class LabelQL700 extends LabelParam {

	/**
	 * Writes the shared Parameter pin count, replacing any value a LabelPT700 set earlier. No
	 * tables are built here.
	 */
	public LabelQL700() {
		headPinNum = 720;
		Parameter.mHeadPinNum = headPinNum;
	}

	// a length of 0 denotes continuous tape
	public int getLabelNameIndex(int labelW, int labelLen) {
		// Tries each known width and length pair in turn and returns the matching QL700 ordinal,
		// or -1 when none fits. For example, width 29 with length 90 picks W29H90, while width 29
		// with length 0 picks the continuous W29. Width 29 with length 60 falls through every
		// branch and stays -1. No two branches test the same pair, so the order of the checks does
		// not change the result.
		int labelNameIndex = -1;
		if (labelW == 17 && labelLen == 54) {
			labelNameIndex = LabelInfo.QL700.W17H54.ordinal();
		} else if (labelW == 17 && labelLen == 87) {
			labelNameIndex = LabelInfo.QL700.W17H87.ordinal();
		} else if (labelW == 23 && labelLen == 23) {
			labelNameIndex = LabelInfo.QL700.W23H23.ordinal();
		} else if (labelW == 29 && labelLen == 42) {
			labelNameIndex = LabelInfo.QL700.W29H42.ordinal();
		} else if (labelW == 29 && labelLen == 90) {
			labelNameIndex = LabelInfo.QL700.W29H90.ordinal();
		} else if (labelW == 38 && labelLen == 90) {
			labelNameIndex = LabelInfo.QL700.W38H90.ordinal();
		} else if (labelW == 39 && labelLen == 48) {
			labelNameIndex = LabelInfo.QL700.W39H48.ordinal();
		} else if (labelW == 52 && labelLen == 29) {
			labelNameIndex = LabelInfo.QL700.W52H29.ordinal();
		} else if (labelW == 62 && labelLen == 29) {
			labelNameIndex = LabelInfo.QL700.W62H29.ordinal();
		} else if (labelW == 62 && labelLen == 100) {
			labelNameIndex = LabelInfo.QL700.W62H100.ordinal();
		} else if (labelW == 12 && labelLen == 0) {
			labelNameIndex = LabelInfo.QL700.W12.ordinal();
		} else if (labelW == 29 && labelLen == 0) {
			labelNameIndex = LabelInfo.QL700.W29.ordinal();
		} else if (labelW == 38 && labelLen == 0) {
			labelNameIndex = LabelInfo.QL700.W38.ordinal();
		} else if (labelW == 50 && labelLen == 0) {
			labelNameIndex = LabelInfo.QL700.W50.ordinal();
		} else if (labelW == 54 && labelLen == 0) {
			labelNameIndex = LabelInfo.QL700.W54.ordinal();
		} else if (labelW == 62 && labelLen == 0) {
			labelNameIndex = LabelInfo.QL700.W62.ordinal();
		}
		return labelNameIndex;
	}

	/**
	 * The status bytes widen to int with sign extension, so a byte at or above 0x80 becomes
	 * negative and matches nothing. Unlike LabelPT700, this lookup does not read the type byte.
	 */
	public int getLabelNameIndex(byte[] pjlStatus) {
		return getLabelNameIndex(pjlStatus[LabelPT700.LABEL_WIDHT_ID], pjlStatus[LabelPT700.LABEL_LENGTH_ID]);
	}

	/**
	 * Only the auto-cut and end-cut flags are set here. The half-cut and special-tape values in
	 * Parameter keep whatever they held before.
	 */
	public void setCutOption(boolean isAutoCut, boolean isEndCut) {
		this.isAutoCut = isAutoCut;
		this.isEndCut = isEndCut;
		Parameter.mIsAutoCut = this.isAutoCut;
		Parameter.mIsEndCut = this.isEndCut;
	}

	public void setLabel(int index) {
		// index must be a valid QL700 ordinal or values() throws, so a -1 from getLabelNameIndex
		// cannot be passed straight through.
		LabelInfo.QL700 type = LabelInfo.QL700.values()[index];
		// Each case overwrites all eleven inherited geometry fields, so no value from a previously
		// selected roll survives. The default branch, reached only by a constant without a case,
		// leaves the old values in place, and they are still copied below.
		switch (type) {
			case W17H54:
				labelWidth = 0x11;
				labelLength = 0x36;
				paperWidth = 17f;
				paperLength = 54f;
				imageAreaWidth = 0xa5;
				imageAreaLength = 0x236;
				pinOffsetLeft = 0x22b;
				pinOffsetRight = 0x0;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				// Die-cut sizes, which have a nonzero length, use type 11. The continuous rolls
				// further down use 10.
				labelType = 11;
				break;
			case W17H87:
				labelWidth = 0x11;
				labelLength = 0x57;
				paperWidth = 17f;
				paperLength = 87f;
				imageAreaWidth = 0xa5;
				imageAreaLength = 0x3bc;
				pinOffsetLeft = 0x22b;
				pinOffsetRight = 0x0;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 11;
				break;
			case W23H23:
				labelWidth = 0x17;
				labelLength = 0x17;
				paperWidth = 23f;
				paperLength = 23f;
				imageAreaWidth = 0xec;
				imageAreaLength = 0xca;
				pinOffsetLeft = 0x1ba;
				pinOffsetRight = 0x2a;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 11;
				break;
			case W29H42:
				labelWidth = 0x1d;
				labelLength = 0x2a;
				paperWidth = 29f;
				paperLength = 42f;
				imageAreaWidth = 0x132;
				imageAreaLength = 0x1a9;
				pinOffsetLeft = 0x198;
				pinOffsetRight = 0x6;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 11;
				break;
			case W29H90:
				labelWidth = 0x1d;
				labelLength = 0x5a;
				paperWidth = 29f;
				paperLength = 90f;
				imageAreaWidth = 0x132;
				imageAreaLength = 0x3df;
				pinOffsetLeft = 0x198;
				pinOffsetRight = 0x6;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 11;
				break;
			case W38H90:
				labelWidth = 0x26;
				labelLength = 0x5a;
				paperWidth = 38f;
				paperLength = 90f;
				imageAreaWidth = 0x19d;
				imageAreaLength = 0x3df;
				pinOffsetLeft = 0x127;
				pinOffsetRight = 0xc;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 11;
				break;
			case W39H48:
				labelWidth = 0x27;
				labelLength = 0x30;
				paperWidth = 39f;
				paperLength = 48f;
				imageAreaWidth = 0x1a9;
				imageAreaLength = 0x1ef;
				pinOffsetLeft = 0x121;
				pinOffsetRight = 0x6;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 11;
				break;
			case W52H29:
				labelWidth = 0x34;
				labelLength = 0x1d;
				paperWidth = 52f;
				paperLength = 29f;
				imageAreaWidth = 0x242;
				imageAreaLength = 0x10f;
				pinOffsetLeft = 0x8e;
				pinOffsetRight = 0x0;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 11;
				break;
			case W62H29:
				labelWidth = 0x3e;
				labelLength = 0x1d;
				paperWidth = 62f;
				paperLength = 29f;
				imageAreaWidth = 0x2b8;
				imageAreaLength = 0x10f;
				pinOffsetLeft = 0xc;
				pinOffsetRight = 0xc;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 11;
				break;
			case W62H100:
				labelWidth = 0x3e;
				labelLength = 0x64;
				paperWidth = 62f;
				paperLength = 100f;
				imageAreaWidth = 0x2b8;
				imageAreaLength = 0x455;
				pinOffsetLeft = 0xc;
				pinOffsetRight = 0xc;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 11;
				break;
			// On the continuous rolls, labelLength, paperLength and imageAreaLength are all zero,
			// matching the zero length that getLabelNameIndex uses to pick them.
			case W12:
				labelWidth = 0xc;
				labelLength = 0x0;
				paperWidth = 12f;
				paperLength = 0f;
				imageAreaWidth = 0x6a;
				imageAreaLength = 0x0;
				pinOffsetLeft = 0x249;
				pinOffsetRight = 0x1d;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 10;
				break;
			case W29:
				labelWidth = 0x1d;
				labelLength = 0x0;
				paperWidth = 29f;
				paperLength = 0f;
				imageAreaWidth = 0x132;
				imageAreaLength = 0x0;
				pinOffsetLeft = 0x198;
				pinOffsetRight = 0x6;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 10;
				break;
			case W38:
				labelWidth = 0x26;
				labelLength = 0x0;
				paperWidth = 38f;
				paperLength = 0f;
				imageAreaWidth = 0x19d;
				imageAreaLength = 0x0;
				pinOffsetLeft = 0x127;
				pinOffsetRight = 0xc;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 10;
				break;
			case W50:
				labelWidth = 0x32;
				labelLength = 0x0;
				paperWidth = 50f;
				paperLength = 0f;
				imageAreaWidth = 0x22a;
				imageAreaLength = 0x0;
				pinOffsetLeft = 0x9a;
				pinOffsetRight = 0xc;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 10;
				break;
			case W54:
				labelWidth = 0x36;
				labelLength = 0x0;
				paperWidth = 54f;
				paperLength = 0f;
				imageAreaWidth = 0x24e;
				imageAreaLength = 0x0;
				pinOffsetLeft = 0x82;
				pinOffsetRight = 0x0;
				// W54 is the only case whose physicalOffsetX differs from the value every other
				// case uses. physicalOffsetY is the same in all cases.
				physicalOffsetX = 0x17;
				physicalOffsetY = 0x23;
				labelType = 10;
				break;
			case W62:
				labelWidth = 0x3e;
				labelLength = 0x0;
				paperWidth = 62f;
				paperLength = 0f;
				imageAreaWidth = 0x2b8;
				imageAreaLength = 0x0;
				pinOffsetLeft = 0xc;
				pinOffsetRight = 0xc;
				physicalOffsetX = 0x12;
				physicalOffsetY = 0x23;
				labelType = 10;
				break;

			default:
				break;
		}
		// The copy runs after the switch, so Parameter receives all eleven fields together
		// whichever branch ran.
		Parameter.mLabelWidth = labelWidth;
		Parameter.mLabelLength = labelLength;
		Parameter.mPaperWidth = paperWidth;
		Parameter.mPaperLength = paperLength;
		Parameter.mImageAreaWidth = imageAreaWidth;
		Parameter.mImageAreaLength = imageAreaLength;
		Parameter.mPinOffsetLeft = pinOffsetLeft;
		Parameter.mPinOffsetRight = pinOffsetRight;
		Parameter.mPhysicalOffsetX = physicalOffsetX;
		Parameter.mPhysicalOffsetY = physicalOffsetY;
		Parameter.mLabelType = labelType;
	}
}
