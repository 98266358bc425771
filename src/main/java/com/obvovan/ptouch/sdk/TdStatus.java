/*
 * Interprets a printer status reply held in the inherited mStatus array. checkStatus reads byte 18
 * to decide what kind of reply it is. For identity replies it calls checkPrinter, and for error
 * replies it calls checkError; both store their result in the inherited mError. checkError hands
 * two models to checkErrorTd4, which uses its own table for bytes 8 and 9. mStatus must already
 * hold a reply before any method here runs.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.InputStream;
import java.io.OutputStream;

public class TdStatus extends Status {

	/**
	 * Always assigns an error and never returns ERROR_NONE. If byte 8 is 0x02 the result is paper
	 * empty; otherwise byte 9 decides, and any unlisted value, zero included, becomes
	 * ERROR_COMMUNICATION_ERROR. Values are matched exactly rather than as bit flags, so a byte 9
	 * of 0x14 is not read as cover open.
	 */
	private ErrorCode checkError() {
		ErrorCode errCode = ErrorCode.ERROR_NONE;
		
		if (Parameter.mPrinter == Model.TD_4000 || Parameter.mPrinter == Model.TD_4100N) {
			errCode = checkErrorTd4();
		} else {
			switch (mStatus[8]) {
			case 0x02:
				errCode = ErrorCode.ERROR_PAPER_EMPTY;
				break;

			default:
				switch (mStatus[9]) {
				case 0x10:
					errCode = ErrorCode.ERROR_COVER_OPEN;
					break;

				case 0x04:
					errCode = ErrorCode.ERROR_COMMUNICATION_ERROR;
					break;

				case 0x40:
					errCode = ErrorCode.ERROR_WRONG_LABEL;
					break;

				// The cast is needed because Java bytes are signed, so 0x80 is -128. The int
				// constant 128 lies outside the byte range and cannot serve as a case label here.
				case (byte) 0x80:
					errCode = ErrorCode.ERROR_SYSTEM_ERROR;
					break;

				default:
					errCode = ErrorCode.ERROR_COMMUNICATION_ERROR;
				}
				break;
			}
		}
		
		return errCode;
	}

	/**
	 * This table is used for TD_4000 and TD_4100N. Listed byte 8 values take priority, and byte 9
	 * is read only when byte 8 matches none of them. Like checkError, every branch assigns an
	 * error.
	 */
	private ErrorCode checkErrorTd4() {
		ErrorCode errCode = ErrorCode.ERROR_NONE;

		switch (mStatus[8]) {
		case (byte) 0x80:
			errCode = ErrorCode.ERROR_SYSTEM_ERROR;
			break;

		case 0x01:
			errCode = ErrorCode.ERROR_NO_CASSETTE;
			break;
			
		case 0x02:
			errCode = ErrorCode.ERROR_PAPER_EMPTY;
			break;
			
		case 0x10:
			errCode = ErrorCode.ERROR_BUSY;
			break;

		case 0x20:
			errCode = ErrorCode.ERROR_COMMUNICATION_ERROR;
			break;

		default:
			switch (mStatus[9]) {
			case 0x10:
				errCode = ErrorCode.ERROR_COVER_OPEN;
				break;

			case 0x04:
				errCode = ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;

			case 0x40:
				errCode = ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
				break;

			case 0x01:
				errCode = ErrorCode.ERROR_WRONG_LABEL;
				break;

			case 0x02:
				errCode = ErrorCode.ERROR_BUSY;
				break;

			case (byte)0x80:
				errCode = ErrorCode.ERROR_SYSTEM_ERROR;
				break;

			default:
				errCode = ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
			break;
		}

		return errCode;
	}

	/**
	 * Bytes 0 to 2 must equal a fixed signature; if they don't, the device is reported as not
	 * found. Bytes 3 and 4 must then equal the pair for mModelName; for example, TD_2120N needs
	 * 0x35, 0x35. Models missing from the switch always give ERROR_NOT_SAME_MODEL.
	 */
	private ErrorCode checkPrinter() {
		ErrorCode errCode = ErrorCode.ERROR_NONE;

		if (mStatus[0] != (byte) 0x80 || mStatus[1] != 0x20
				|| mStatus[2] != 0x42) {
			errCode = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		} else {
			switch (mModelName) {
			case TD_2020:
				if (mStatus[3] != 0x35 || mStatus[4] != 0x33) {
					errCode = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case TD_2120N:
				if (mStatus[3] != 0x35 || mStatus[4] != 0x35) {
					errCode = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case TD_2130N:
				if (mStatus[3] != 0x35 || mStatus[4] != 0x36) {
					errCode = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case TD_4000:
				if (mStatus[3] != 0x35 || mStatus[4] != 0x31) {
					errCode = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case TD_4100N:
				if (mStatus[3] != 0x35 || mStatus[4] != 0x32) {
					errCode = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			default :
				errCode = ErrorCode.ERROR_NOT_SAME_MODEL;
			}
			
		}

		return errCode;
	}

	/**
	 * The print-complete branch (0x01) and the two valid mode replies under 0x06 leave the earlier
	 * mError as it was. Every other path assigns mError.
	 */
	@Override
	public ProcessStatus checkStatus() {
		ProcessStatus status = ProcessStatus.PROCESS_ERROR_OCCURED;

		switch (mStatus[18]) {

		case 0x00:
			// status reply
			mError = checkPrinter();
			if (mError != ErrorCode.ERROR_NONE) {
				status = ProcessStatus.PROCESS_ERROR_OCCURED;
			} else {
				status = ProcessStatus.PROCESS_REPLY_OK;
			}
			break;

		case 0x02:
			// error occured
			mError = checkError();
			status = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;

		// Byte 22 gives the phase. Only 0x03 sets an error (ERROR_OVERHEAT), while 0x04 and 0x05
		// clear mError.
		case 0x05:
			// check cooling stage
			if (mStatus[22] == 0x03) {
				// start cooling
				mError = ErrorCode.ERROR_OVERHEAT;
				status = ProcessStatus.PROCESS_COOLING_START;
			} else if (mStatus[22] == 0x04) {
				// finished cooling
				mError = ErrorCode.ERROR_NONE;
				status = ProcessStatus.PROCESS_COOLING_END;
			} else if (mStatus[22] == 0x05) {
				// wait for peeling paper
				mError = ErrorCode.ERROR_NONE;
				status = ProcessStatus.PROCESS_WAIT_PEEL;
			} else {
				// invalid reply occured
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				status = ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			break;

		case 0x06:
			// check hex/edit mode reply stage
			if (mStatus[19] == 0x00) {
				status = ProcessStatus.PROCESS_REPLY_EDIT;
			} else if (mStatus[19] == 0x01) {
				status = ProcessStatus.PROCESS_REPLY_NORMAL;
			} else {
				// invalid reply occured
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				status = ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			break;

		case 0x01:
			// print completed
			status = ProcessStatus.PROCESS_PRINT_COMPLETE;
			break;

		default:
			// invalid reply occured
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			status = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		}

		return status;
	}

	/**
	 * For TD_4100N and TD_4000 this returns -1 without touching the connection or endpoints.
	 * Otherwise it returns byte 6 widened with its sign, so 0x90 comes back as -112.
	 */
	@Override
	public int getBatteryLevel(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEpIn, UsbEndpoint usbEpOut) {
		int batt;
		if (mModelName == Model.TD_4100N || mModelName == Model.TD_4000) {
			batt = -1;
		} else {
			batt = mStatus[6];
		}
		return batt;
	}

	/**
	 * Gives the same result as the USB overload; the streams are never read, so the reply must
	 * already be stored.
	 */
	@Override
	public int getBatteryLevel(InputStream inputStream, OutputStream outputStream) {
		int batt;
		if (mModelName == Model.TD_4100N || mModelName == Model.TD_4000) {
			batt = -1;
		} else {
			batt = mStatus[6];
		}
		return batt;
	}

}
