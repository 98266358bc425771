/*
 * Declares the enums used across the SDK and five public settings that Printer.setPrinterInfo
 * reads. A caller sets the fields directly and then passes the object in. Changing a field after
 * that call does not reach Parameter until setPrinterInfo is called again, because the values are
 * copied only at that call.
 */
package com.obvovan.ptouch.sdk;

/**
 * The print settings a caller fills in and hands to Printer.setPrinterInfo, which copies them into
 * the shared Parameter that the Com* and Printer* classes read. The nested types name the models,
 * settings, results and progress messages used throughout the SDK.
 */
public class PrinterInfo {

	/** Printer models, each mapped to its status parser and raster model by Communication. */
	public enum Model {
		RJ_3050, RJ_3150, RJ_4030, RJ_4040,
		PJ_520, PJ_522, PJ_523, PJ_560, PJ_562, PJ_563, PJ_622, PJ_623, PJ_662, PJ_663,
		MW_140BT, MW_145BT, MW_260,
		PT_E550W, PT_P750W,
		QL_580N, QL_710W, QL_720NW,
		TD_2020, TD_2120N, TD_2130N, TD_4000, TD_4100N
	}

	/** Transport to the printer. */
	public enum Port {
		/**
		 * Bluetooth is the only transport; Printer always talks through ComBluetooth.
		 */
		BLUETOOTH
	}

	public enum PaperSize {
		A4, A5, A6, A7, LETTER, LEGAL, CUSTOM
	}

	public enum Orientation {
		PORTRAIT, LANDSCAPE
	}

	/**
	 * No field of PrinterInfo holds a Halftone, PrintMode, VAlign or PjFeedMode value; these enums
	 * only declare constants.
	 */
	public enum Halftone {
		PATTERNDITHER, ERRORDIFFUSION
	}

	public enum PrintMode {
		FIT_TO_PAGE
	}

	/** Horizontal placement of the image. */
	public enum Align {
		LEFT, CENTER, RIGHT
	}

	/** Vertical placement of the image. */
	public enum VAlign {
		TOP, MIDDLE, BOTTOM
	}

	public enum PjFeedMode {
		PJ_FEED_MODE_FREE, PJ_FEED_MODE_FIXEDPAGE, PJ_FEED_MODE_ENDOFPAGE, PJ_FEED_MODE_ENDOFPAGERETRACT
	}

	/** Outcome of a job, as left in Communication.mError and reported in PrinterStatus. */
	public enum ErrorCode {
		/**
		 * ERROR_NONE is also PrinterStatus's default, so a status whose errorCode is never set
		 * reads as success.
		 */
		ERROR_NONE,
		ERROR_COMMUNICATION_ERROR,
		ERROR_BROTHER_PRINTER_NOT_FOUND,
		ERROR_CLOSE_SOCKET_FAILED,
		ERROR_CREATE_SOCKET_FAILED,
		ERROR_CONNECT_SOCKET_FAILED,
		ERROR_GET_OUTPUT_STREAM_FAILED,
		ERROR_GET_INPUT_STREAM_FAILED,
		ERROR_NOT_SAME_MODEL,
		ERROR_PRINTER_SETTING_NOT_SUPPORTED,
		ERROR_WRONG_LABEL,
		ERROR_NO_CASSETTE,
		ERROR_WRONG_CASSETTE_DIRECT,
		ERROR_PAPER_EMPTY,
		ERROR_INVALID_PARAMETER,
		ERROR_NOT_MATCH_ADDRESS,
		ERROR_CANCEL,
		ERROR_NO_ADDRESS,
		ERROR_FILE_NOT_FOUND,
		ERROR_COVER_OPEN,
		ERROR_PORT_NOT_SUPPORTED,
		ERROR_FEED_OR_CASSETTE_EMPTY,
		ERROR_OUT_OF_MEMORY,
		ERROR_SET_OVER_MARGIN,
		ERROR_NO_SD_CARD,
		ERROR_FILE_NOT_SUPPORTED,
		ERROR_WRONG_CUSTOM_INFO,
		ERROR_INTERNAL_ERROR,
		ERROR_PAPER_JAM,
		ERROR_BATTERY_EMPTY,
		ERROR_HIGH_VOLTAGE_ADAPTER,
		ERROR_CHANGE_CASSETTE,
		ERROR_OVERHEAT,
		ERROR_SYSTEM_ERROR,
		ERROR_BUSY,
		ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL,
		ERROR_TEMPLATE_NOT_TRANS_MODEL
	}

	/** Progress messages sent to the caller's handler; the handler receives the name. */
	public enum Msg {
		MESSAGE_START_COMMUNICATION,
		MESSAGE_START_CONNECT,
		MESSAGE_END_CONNECTED,
		MESSAGE_START_SEND_STATUS_REQUEST,
		MESSAGE_END_SEND_STATUS_REQUEST,
		MESSAGE_START_READ_PRINTER_STATUS,
		MESSAGE_END_READ_PRINTER_STATUS,
		MESSAGE_START_CREATE_DATA,
		MESSAGE_END_CREATE_DATA,
		MESSAGE_START_SEND_DATA,
		MESSAGE_END_SEND_DATA,
		MESSAGE_START_SEND_TEMPLATE,
		MESSAGE_END_SEND_TEMPLATE,
		MESSAGE_PAPER_EMPTY,
		MESSAGE_WAIT_PEEL,
		MESSAGE_START_COOLING,
		MESSAGE_END_COOLING,
		MESSAGE_PRINT_COMPLETE,
		MESSAGE_PRINT_ERROR,
		MESSAGE_START_SOCKET_CLOSE,
		MESSAGE_END_SOCKET_CLOSE
	}

	/** Left and top margins in dots. */
	public static class Margin {
		/**
		 * Stored as given, with no range check, so negative margins are kept.
		 */
		public int left;
		public int top;

		public Margin(int left, int top) {
			this.left = left;
			this.top = top;
		}
	}

	// The defaults are those of Parameter, so an untouched field keeps the setting as it was.
	public Model printerModel = Model.PJ_663;
	public PaperSize paperSize = PaperSize.A4;
	public Orientation orientation = Orientation.PORTRAIT;
	public Align align = Align.LEFT;
	/**
	 * The value is not checked here; zero or negative counts pass unchanged to
	 * Parameter.setNumberOfCopies.
	 */
	public int numberOfCopies = 1;
}
