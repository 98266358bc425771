/*
 * Interprets the status bytes in mStatus for the PT model family and derives print permissions
 * from them. checkStatus branches on byte 18. It runs checkPrinter and then checkPaper for a
 * reply-OK status, runs checkError for the error statuses, and stores the outcome in mError.
 * checkPaper compares the reported tape against the static width, length and type in Parameter.
 * canSendUsbData reads byte 18 directly, while the other permission methods go through checkStatus
 * and so may also overwrite mError.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.InputStream;
import java.io.OutputStream;

public class PTStatus extends Status {

	/**
	 * Determine the state of the printer based on the status data (Overridden method)
	 */
	@Override
	public ProcessStatus checkStatus() {
		// Statuses 5 and 6 assign mError on every path here; status 1 leaves it unchanged.
		ProcessStatus processStatus;

		switch (mStatus[18]) {
		case 0:
			mError = checkPrinter();

			if (mError != ErrorCode.ERROR_NONE) {
				processStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
			} else {
				mError = checkPaper();
				if (mError != ErrorCode.ERROR_NONE) {
					processStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
				} else {
					processStatus = ProcessStatus.PROCESS_REPLY_OK;
				}
			}
			break;

		// Status 24 is handled exactly like status 2.
		case 24:
		case 2:
			mError = checkError();
			processStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;

		case 1:
			processStatus = ProcessStatus.PROCESS_PRINT_COMPLETE;
			break;

		case 5:
			// Byte 22 settles status 5: 1 means cover open, 2 means OK, and anything else is a
			// communication error.
			if (mStatus[22] == 1) {
				mError = ErrorCode.ERROR_COVER_OPEN;
				processStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
			} else if (mStatus[22] == 2) {
				mError = ErrorCode.ERROR_NONE;
				processStatus = ProcessStatus.PROCESS_REPLY_OK;
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				processStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
			}

			break;

		case 6:
			// Byte 19 of 1 with bytes 20 and 21 of 0 and 20 is reported as cover open before the
			// edit/normal split. For example, 1, 0, 21 gives PROCESS_REPLY_NORMAL.
			if ((mStatus[19] == 1) && (0 == mStatus[20]) && (20 == mStatus[21])) {
				mError = ErrorCode.ERROR_COVER_OPEN;
				processStatus = ProcessStatus.PROCESS_ERROR_OCCURED;

			} else {
				if (mStatus[19] == 1) {
					mError = ErrorCode.ERROR_NONE;
					processStatus = ProcessStatus.PROCESS_REPLY_NORMAL;
				} else if (mStatus[19] == 0) {
					mError = ErrorCode.ERROR_NONE;
					processStatus = ProcessStatus.PROCESS_REPLY_EDIT;
				} else {
					mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
					processStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
				}
			}
			break;

		default:
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			processStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		}

		return processStatus;
	}

	/**
	 * To get the error details based on the status data
	 */
	private ErrorCode checkError() {
		ErrorCode code = ErrorCode.ERROR_COMMUNICATION_ERROR;
		// Byte 9 is consulted only when byte 8 matches none of the five values. Its cases are all
		// below 0x80, so no unsigned mask is needed there.
		switch (mStatus[8]) {
		case (byte)0x01:
			code = ErrorCode.ERROR_PAPER_EMPTY;
			break;
		case (byte)0x04:
			code = ErrorCode.ERROR_PAPER_JAM;
			break;
		case (byte)0x08:
			code = ErrorCode.ERROR_BATTERY_EMPTY;
			break;
		case (byte)0x10:
			code = ErrorCode.ERROR_BUSY;
			break;
		case (byte)0x40:
			code = ErrorCode.ERROR_HIGH_VOLTAGE_ADAPTER;
			break;
		default:
			switch (mStatus[9]) {
			case 0x01:
				code = ErrorCode.ERROR_WRONG_LABEL;
				break;
			case 0x10:
				code = ErrorCode.ERROR_COVER_OPEN;
				break;
			case 0x20:
				code = ErrorCode.ERROR_OVERHEAT;
				break;
			default:
				code = ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;
			}
		}
		return code;
	}

	/**
	 * Check the mediatype-width-Length
	 */
	private ErrorCode checkPaper() {
		ErrorCode code = ErrorCode.ERROR_NONE;

		// No cassette is reported when byte 11 is zero, or when bytes 10 and 17 are both zero.
		if ((mStatus[10] == 0) && (mStatus[17] == 0) || (mStatus[11] == 0) ) {
			code = ErrorCode.ERROR_NO_CASSETTE;
		} else if (mStatus[10] == Parameter.mLabelWidth && mStatus[17] == Parameter.mLabelLength && 
				(!(mStatus[11] == 0x11 && Parameter.mLabelType != 0x11) && !(mStatus[11] != 0x11 && Parameter.mLabelType == 0x11))) {
		} else {
			// Reached when width or length differ from Parameter, or when exactly one of byte 11
			// and Parameter.mLabelType is 0x11. For example, byte 11 of 0x11 with a label type of
			// 0x03 gives a wrong label. A full match takes the empty branch and keeps ERROR_NONE.
			code = ErrorCode.ERROR_WRONG_LABEL;
		}
		return code;
	}

	/**
	 * Check the state of the model
	 */
	private ErrorCode checkPrinter() {
		ErrorCode code = ErrorCode.ERROR_NONE;
		// Only PT_E550W and PT_P750W with their expected bytes 3 and 4 pass; any other configured
		// model gets ERROR_NOT_SAME_MODEL.
		if(mStatus[0] == (byte)0x80 && mStatus[1] == (byte)0x20 && mStatus[2] == (byte)0x42) {
			if(mModelName == Model.PT_E550W && mStatus[3] == (byte)0x30 &&mStatus[4] == (byte)0x66) {
				code = ErrorCode.ERROR_NONE;
			} else if(mModelName == Model.PT_P750W && mStatus[3] == (byte)0x30 &&mStatus[4] == (byte)0x68) {
				code = ErrorCode.ERROR_NONE;
			} else {
				code = ErrorCode.ERROR_NOT_SAME_MODEL;
			}
		} else {
			code = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		}

		return code;
	}
	
	/**
	 * Retrieves the remaining battery capacity
	 */
	@Override
	public int getBatteryLevel(UsbDeviceConnection connection, UsbEndpoint usbInEndpoint, UsbEndpoint usbOutEndpoint) {
		// Ignores the connection and endpoints and returns byte 6 sign-extended, so 0x64 gives 100
		// and 0xFF gives -1.
		return mStatus[6];
	}

	/**
	 * Retrieves the remaining battery capacity
	 */
	@Override
	public int getBatteryLevel(InputStream inputStream, OutputStream outputStream) {
		return mStatus[6];
	}

	
	/**
	 * Statuses 0 and 2 allow sending, and status 6 allows it only with byte 19 of 0. Statuses 1
	 * and 5, and any other status, do not.
	 */
	@Override
	public boolean canSendUsbData() {
		boolean result = false;
		switch (mStatus[18]) {
		case 1:
		case 5:
			break;
		case 6:
			if (mStatus[19] != 0) {
				break;
			}
			result = true;
			break;
		case 0:
		case 2:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	/**
	 * Calls checkStatus, which may overwrite mError; only the OK and edit replies allow printing.
	 */
	@Override
	public boolean canUsbPrint() {
		boolean result = false;
		ProcessStatus processStatus = checkStatus();
		switch (processStatus) {
		case PROCESS_REPLY_OK:
		case PROCESS_REPLY_EDIT:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Any outcome except an error allows printing, including print complete and normal reply.
	 */
	@Override
	public boolean canNetPrint() {
		boolean result = false;
		ProcessStatus processStatus = checkStatus();
		switch (processStatus) {
		case PROCESS_ERROR_OCCURED:
			result = false;
			break;
		default:
			result = true;
			break;
		}
		return result;
	}
	
	@Override
	public boolean canSendNetData() {
		return canNetPrint();
	}

}
