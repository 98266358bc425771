/*
 * Describes the 128-pin tape printer's supported tapes and turns a raw status byte array into a
 * tape index and colour values. The constructor records the pin count in the shared Parameter
 * class and refills three static tables: tape geometry keyed by LabelInfo.PT, and two
 * byte-to-colour tables. Callers read the width, length and type bytes from the status array
 * through getLabelNameIndex to get an ordinal, then pass that ordinal to setLabel, which copies
 * the matching geometry into Parameter's static fields. Both the tables and Parameter are static,
 * so every instance shares them and the last write wins.
 */
package com.obvovan.ptouch.sdk;

import java.util.HashMap;
import java.util.Map;

public class LabelPT700 extends LabelParam {

	/**
	 * Until some instance is constructed the static maps are empty, so setLabel does nothing and
	 * both colour lookups return UNSUPPORT. Each construction clears and refills them.
	 */
	public LabelPT700() {
		headPinNum = 128;
		Parameter.mHeadPinNum = headPinNum;
		initLabelParamMap();
	}

	/**
	 * These are offsets into the status array. getLabelColor and getLabelFontColor read indexes 24
	 * and 25, so the array must hold at least 26 bytes or an ArrayIndexOutOfBoundsException
	 * follows. LabelQL700 reuses the width and length offsets.
	 */
	static final int LABEL_WIDHT_ID = 10;
	static final int LABEL_LENGTH_ID = 17;
	static final int LABEL_TYPE_ID = 11;
	static final int LABEL_COLOR_ID = 24;
	static final int LABEL_FONT_COLOR_ID = 25;
	/**
	 * These maps are public and static, so all instances share them, and so does any other code
	 * that writes to them.
	 */
	public static HashMap<LabelInfo.PT, LabelParam> labelParamMap = new HashMap<LabelInfo.PT, LabelParam>();
	public static HashMap<Byte, LabelInfo.LabelColor> labelColorMap = new HashMap<Byte, LabelInfo.LabelColor>();
	public static HashMap<Byte, LabelInfo.LabelColor> labelColorFontMap = new HashMap<Byte, LabelInfo.LabelColor>();

	/**
	 * Scans the map for an entry whose width and length bytes equal the given ones and whose type
	 * agrees under the rule below. It returns that key's ordinal, or -1 when nothing fits. HashMap
	 * iteration order is unspecified, so if two entries ever matched, which ordinal comes back
	 * would not be fixed.
	 */
	private int getLabelNameIndex(byte labelW, byte labelLen, byte labelType) {
		int labelNameIndex = -1;
		for (Map.Entry<LabelInfo.PT, LabelParam> entry : labelParamMap.entrySet()) {
			LabelParam labelParam = entry.getValue();
			// type 17 (heat-shrink tube) only matches 17; all other types match each other
			if ((labelParam.labelWidth == labelW) && (labelParam.labelLength == labelLen)
					&& ((labelParam.labelType == 17 && labelType == 17) || (labelParam.labelType != 17 && labelType != 17))) {
				// setLabel later turns this ordinal back into a PT value through PT.values().
				labelNameIndex = entry.getKey().ordinal();
				break;
			}
		}
		return labelNameIndex;
	}

	/**
	 * Each fill touches a separate map, so their order among themselves does not matter.
	 */
	private void initLabelParamMap() {
		setLabelParamMap();
		setLabelColorMap();
		setLabelFontColorMap();
	}

	private void setLabelColorMap() {
		// Clearing first keeps a repeated construction from leaving stale entries. The (byte)
		// casts wrap values above 0x7F to negative bytes, so 0xF0 is stored as -16 and still
		// equals the signed status byte read from the array. Any code not listed makes
		// getLabelColor report UNSUPPORT.
		labelColorMap.clear();
		labelColorMap.put((byte) 0x01, LabelInfo.LabelColor.WHITE);
		labelColorMap.put((byte) 0x02, LabelInfo.LabelColor.OTHERS);
		labelColorMap.put((byte) 0x03, LabelInfo.LabelColor.CLEAR);
		labelColorMap.put((byte) 0x04, LabelInfo.LabelColor.RED);
		labelColorMap.put((byte) 0x05, LabelInfo.LabelColor.BLUE);
		labelColorMap.put((byte) 0x06, LabelInfo.LabelColor.YELLOW);
		labelColorMap.put((byte) 0x07, LabelInfo.LabelColor.GREEN);
		labelColorMap.put((byte) 0x08, LabelInfo.LabelColor.BLACK);
		labelColorMap.put((byte) 0x09, LabelInfo.LabelColor.CLEAR_WHITE);
		labelColorMap.put((byte) 0x20, LabelInfo.LabelColor.MATTE_WHITE);
		labelColorMap.put((byte) 0x21, LabelInfo.LabelColor.MATTE_CLEAR);
		labelColorMap.put((byte) 0x22, LabelInfo.LabelColor.MATTE_SILVER);
		labelColorMap.put((byte) 0x23, LabelInfo.LabelColor.SATIN_GOLD);
		labelColorMap.put((byte) 0x24, LabelInfo.LabelColor.SATIN_SILVER);
		labelColorMap.put((byte) 0x30, LabelInfo.LabelColor.BLUE_WHITE);
		labelColorMap.put((byte) 0x31, LabelInfo.LabelColor.RED_WHITE);
		labelColorMap.put((byte) 0x40, LabelInfo.LabelColor.FLOURESCENT_ORANGE);
		labelColorMap.put((byte) 0x41, LabelInfo.LabelColor.FLOURESCENT_YELLOW);
		labelColorMap.put((byte) 0x50, LabelInfo.LabelColor.BERRY_PINK);
		labelColorMap.put((byte) 0x51, LabelInfo.LabelColor.LIGHT_GLAY);
		labelColorMap.put((byte) 0x52, LabelInfo.LabelColor.LIME_GREEN);
		labelColorMap.put((byte) 0x60, LabelInfo.LabelColor.FABRIC_YELLOW);
		labelColorMap.put((byte) 0x61, LabelInfo.LabelColor.FABRIC_PINK);
		labelColorMap.put((byte) 0x62, LabelInfo.LabelColor.FABRIC_BLUE);
		labelColorMap.put((byte) 0x70, LabelInfo.LabelColor.TUBE_WHITE);
		labelColorMap.put((byte) 0x80, LabelInfo.LabelColor.SELF_WHITE);
		labelColorMap.put((byte) 0x90, LabelInfo.LabelColor.FLEXIBLE_WHITE);
		labelColorMap.put((byte) 0x91, LabelInfo.LabelColor.FLEXIBLE_YELLOW);
		labelColorMap.put((byte) 0xF0, LabelInfo.LabelColor.CLEANING);
		labelColorMap.put((byte) 0xF1, LabelInfo.LabelColor.STENCIL);
	}

	private void setLabelFontColorMap() {
		// This set is smaller than the background table. A code present only there, such as 0x03,
		// yields UNSUPPORT from getLabelFontColor.
		labelColorFontMap.clear();
		labelColorFontMap.put((byte) 0x01, LabelInfo.LabelColor.WHITE);
		labelColorFontMap.put((byte) 0x02, LabelInfo.LabelColor.OTHERS);
		labelColorFontMap.put((byte) 0x04, LabelInfo.LabelColor.RED);
		labelColorFontMap.put((byte) 0x05, LabelInfo.LabelColor.BLUE);
		labelColorFontMap.put((byte) 0x08, LabelInfo.LabelColor.BLACK);
		labelColorFontMap.put((byte) 0x0A, LabelInfo.LabelColor.GOLD);
		labelColorFontMap.put((byte) 0x62, LabelInfo.LabelColor.FABRIC_BLUE);
		labelColorFontMap.put((byte) 0xF0, LabelInfo.LabelColor.CLEANING);
		labelColorFontMap.put((byte) 0xF1, LabelInfo.LabelColor.STENCIL);
	}

	private void setLabelParamMap() {
		labelParamMap.clear();
		labelParamMap.put(LabelInfo.PT.W3_5,
				new LabelParam(4, 0, 3.5f, 0f, 24, 0, 52, 52, 0, 14, (byte) 0));
		labelParamMap.put(LabelInfo.PT.W6,
				new LabelParam(6, 0, 6f, 0f, 32, 0, 48, 48, 5, 14, (byte) 0));
		labelParamMap.put(LabelInfo.PT.W9,
				new LabelParam(9, 0, 9f, 0f, 50, 0, 39, 39, 7, 14, (byte) 0));
		labelParamMap.put(LabelInfo.PT.W12,
				new LabelParam(12, 0, 12f, 0f, 70, 0, 29, 29, 7, 14, (byte) 0));
		labelParamMap.put(LabelInfo.PT.W18,
				new LabelParam(18, 0, 18f, 0f, 112, 0, 8, 8, 8, 14, (byte) 0));
		labelParamMap.put(LabelInfo.PT.W24,
				new LabelParam(24, 0, 24f, 0f, 128, 0, 0, 0, 21, 14, (byte) 0));
		labelParamMap.put(LabelInfo.PT.HS_W6,
				new LabelParam(6, 0, 5.8f, 0f, 28, 0, 50, 50, 6, 14, (byte) 17));
		labelParamMap.put(LabelInfo.PT.HS_W9,
				new LabelParam(9, 0, 8.8f, 0f, 48, 0, 40, 40, 8, 14, (byte) 17));
		labelParamMap.put(LabelInfo.PT.HS_W12,
				new LabelParam(12, 0, 11.7f, 0f, 66, 0, 31, 31, 8, 14, (byte) 17));
		labelParamMap.put(LabelInfo.PT.HS_W18,
				new LabelParam(18, 0, 17.7f, 0f, 106, 0, 11, 11, 10, 14, (byte) 17));
		labelParamMap.put(LabelInfo.PT.HS_W24,
				new LabelParam(24, 0, 23.6f, 0f, 128, 0, 0, 0, 20, 14, (byte) 17));
	}

	public LabelInfo.LabelColor getLabelColor(byte[] pjlStatus) {
		// The byte index is boxed to Byte, so the lookup uses the raw signed value. An unmapped
		// code gives UNSUPPORT instead of null.
		LabelInfo.LabelColor color = labelColorMap.get(pjlStatus[LABEL_COLOR_ID]);
		return color == null ? LabelInfo.LabelColor.UNSUPPORT : color;
	}

	public LabelInfo.LabelColor getLabelFontColor(byte[] pjlStatus) {
		LabelInfo.LabelColor fontColor = labelColorFontMap.get(pjlStatus[LABEL_FONT_COLOR_ID]);
		return fontColor == null ? LabelInfo.LabelColor.UNSUPPORT : fontColor;
	}

	/**
	 * Returns -1 when no tape matches. That value cannot be handed to setLabel, which indexes
	 * PT.values() directly and would throw.
	 */
	public int getLabelNameIndex(byte[] pjlStatus) {
		return getLabelNameIndex(pjlStatus[LABEL_WIDHT_ID], pjlStatus[LABEL_LENGTH_ID], pjlStatus[LABEL_TYPE_ID]);
	}

	/**
	 * Copies the four cut flags into this instance and mirrors them into Parameter's static
	 * fields, so whatever reads Parameter next sees them.
	 */
	public void setCutOption(LabelInfo labelInfo) {
		this.isAutoCut = labelInfo.isAutoCut;
		this.isEndCut = labelInfo.isEndCut;
		this.isHalfCut = labelInfo.isHalfCut;
		this.isSpecialTape = labelInfo.isSpecialTape;
		Parameter.mIsAutoCut = this.isAutoCut;
		Parameter.mIsEndCut = this.isEndCut;
		Parameter.mIsHalfCut = this.isHalfCut;
		Parameter.mIsSpecialTape = this.isSpecialTape;
	}

	public void setLabel(int index) {
		// index must be a valid PT ordinal or values() throws. A PT with no map entry leaves
		// Parameter unchanged, keeping the previous tape's geometry.
		LabelParam labelParam = labelParamMap.get(LabelInfo.PT.values()[index]);
		if (labelParam != null) {
			Parameter.mLabelWidth = labelParam.labelWidth;
			Parameter.mLabelLength = labelParam.labelLength;
			Parameter.mPaperWidth = labelParam.paperWidth;
			Parameter.mPaperLength = labelParam.paperLength;
			Parameter.mImageAreaWidth = labelParam.imageAreaWidth;
			Parameter.mImageAreaLength = labelParam.imageAreaLength;
			Parameter.mPinOffsetLeft = labelParam.pinOffsetLeft;
			Parameter.mPinOffsetRight = labelParam.pinOffsetRight;
			Parameter.mPhysicalOffsetX = labelParam.physicalOffsetX;
			Parameter.mPhysicalOffsetY = labelParam.physicalOffsetY;
			Parameter.mLabelType = labelParam.labelType;
		}
	}
}
