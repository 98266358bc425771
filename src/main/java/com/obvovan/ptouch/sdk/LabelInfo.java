/*
 * Groups the enums naming PT tapes, QL labels and PT tape colours, plus four public cut flags that
 * stay false until a caller sets them.
 */
package com.obvovan.ptouch.sdk;

/**
 * Label names of the PT and QL printers, the tape colours a PT printer reports, and the cut options
 * a caller chooses for a label.
 */
public class LabelInfo {

	/** PT tapes by width in mm; HS_ are heat-shrink tubes. */
	public enum PT {
		W3_5, W6, W9, W12, W18, W24, HS_W6, HS_W9, HS_W12, HS_W18, HS_W24
	}

	/** QL labels by width and height in mm; a name without a height is continuous tape. */
	public enum QL700 {
		W17H54, W17H87, W23H23, W29H42, W29H90, W38H90, W39H48, W52H29, W62H29, W62H100,
		W12, W29, W38, W50, W54, W62
	}

	public enum LabelColor {
		WHITE, OTHERS, CLEAR, RED, BLUE, YELLOW, GREEN, BLACK, CLEAR_WHITE,
		MATTE_WHITE, MATTE_CLEAR, MATTE_SILVER, SATIN_GOLD, SATIN_SILVER,
		BLUE_WHITE, RED_WHITE, FLOURESCENT_ORANGE, FLOURESCENT_YELLOW,
		BERRY_PINK, LIGHT_GLAY, LIME_GREEN, FABRIC_YELLOW, FABRIC_PINK, FABRIC_BLUE,
		TUBE_WHITE, SELF_WHITE, FLEXIBLE_WHITE, FLEXIBLE_YELLOW, CLEANING, STENCIL, GOLD,
		UNSUPPORT
	}

	/**
	 * LabelParam carries the same four flags alongside a label's sizes.
	 */
	public boolean isAutoCut;
	public boolean isEndCut;
	public boolean isHalfCut;
	public boolean isSpecialTape;
}
