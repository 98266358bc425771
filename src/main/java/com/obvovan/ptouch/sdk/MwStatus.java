/*
 * Interprets the printer status bytes held in mStatus, inherited from Status, for the MW model
 * family, and reads battery charge by querying the printer directly. checkStatus branches on byte
 * 18. A reply-OK status goes through checkPrinter, which matches a header and the model bytes, and
 * then through checkPaper. An error status is resolved by checkError, and the outcome is stored in
 * mError. getBatteryLevel picks a per-model routine that sends a fixed 32-byte command, over USB
 * bulk endpoints or over a stream pair, and reads back a one-byte reply.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MwStatus extends Status {

	/**
	 * Retrieves the remaining battery capacity when USB connected
	 */
	private int getBatteryMw145(UsbDeviceConnection connection, UsbEndpoint usbInEndpoint, UsbEndpoint usbOutEndpoint) {
		// Holds the byte count from the last bulk transfer, so a short or negative return from
		// bulkTransfer keeps the send loop running.
		int transferedBytes = 0;
		int retry;

		// Only the first eight bytes are set and the other 24 stay zero, but the whole 32-byte
		// buffer is sent.
		byte[] writeCommand = new byte[32];
		writeCommand[0] = 0x1B;
		writeCommand[1] = 0x69;
		writeCommand[2] = 0x61;
		writeCommand[3] = 0x01;
		writeCommand[4] = 0x55;
		writeCommand[5] = 0x0E;
		writeCommand[6] = 0x04;
		writeCommand[7] = 0x01;

		// Allows five retries after the first attempt, and each bulkTransfer waits up to 1000 ms.
		// The counter is checked after each transfer, and -1 is returned as soon as an attempt is
		// made with it at zero.
		retry = 5;
		// Send data to the printer
		while (transferedBytes < writeCommand.length) {
			transferedBytes = connection.bulkTransfer(usbOutEndpoint, writeCommand, writeCommand.length, 1000);
			
			if (retry <= 0) {
				// timeout error
				return -1;
			}
			retry--;
		}
		// Pauses 100 ms between sending the command and reading the reply; the MW260 USB routine
		// reads without this pause.
		wait(100);

		byte[] readCommand = new byte[1];
		int readbytes = 0;
		// Same retry scheme as the send loop, here reading a single byte from the IN endpoint.
		retry = 5;

		// Receives a reply from the printer
		while (readbytes < readCommand.length) {
			readbytes = connection.bulkTransfer(usbInEndpoint, readCommand, readCommand.length, 1000);
			
			if (retry <= 0) {
				// timeout error
				return -1;
			}
			retry--;
		}
		// Bytes compare as unsigned values: a reply of 0xc5 gives 3, 0xb9 gives 2, and 0xa0 or any
		// reply from 0x00 to 0x7F gives 1.
		if((readCommand[0] & 0xff) >= 0xc2) {
			return 3;
		} else if((readCommand[0] & 0xff) >= 0xb7) {
			return 2;
		} else {
			return 1;
		}

	}
	
	/**
	 * Retrieves the remaining battery capacity over the given streams
	 */
	private int getBatteryMw145(InputStream inputStream, OutputStream outputStream) {
		
		// Same command as the USB variant, written in one call and flushed so it leaves any stream
		// buffering before the reply is read.
		byte[] writeCommand = new byte[32];
		writeCommand[0] = 0x1B;
		writeCommand[1] = 0x69;
		writeCommand[2] = 0x61;
		writeCommand[3] = 0x01;
		writeCommand[4] = 0x55;
		writeCommand[5] = 0x0E;
		writeCommand[6] = 0x04;
		writeCommand[7] = 0x01;

		try {
			outputStream.write(writeCommand);
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
			return -1;
		}
		try {
			outputStream.flush();
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
			return -1;
		}

		byte[] readCommand = new byte[1];
		try {
			// If read stores no byte, readCommand[0] keeps its initial 0, which maps to 1 below.
			inputStream.read(readCommand);
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "IOException is catched in read method.");
			return -1;
		}

		// Same unsigned thresholds as the USB variant, so 0xc5 gives 3 and 0xb9 gives 2.
		if((readCommand[0] & 0xff) >= 0xc2) {
			return 3;
		} else if((readCommand[0] & 0xff) >= 0xb7) {
			return 2;
		} else {
			return 1;
		}

	}

	/**
	 * Retrieves the remaining battery capacity USB connected
	 */
	private int getBatteryMw260(UsbDeviceConnection connection, UsbEndpoint usbInEndpoint, UsbEndpoint usbOutEndpoint) {
		int transferedBytes = 0;
		int retry;

		// Create data
		byte[] writeCommand = new byte[32];
		// The command differs from the MW145 one only in bytes 6 and 7.
		writeCommand[0] = 0x1B;
		writeCommand[1] = 0x69;
		writeCommand[2] = 0x61;
		writeCommand[3] = 0x01;
		writeCommand[4] = 0x55;
		writeCommand[5] = 0x0E;
		writeCommand[6] = 0x05;
		writeCommand[7] = 0x00;

		// Same five-retry send loop as the MW145 USB routine.
		retry = 5;
		// Send data to the printer
		while (transferedBytes < writeCommand.length) {
			transferedBytes = connection.bulkTransfer(usbOutEndpoint, writeCommand, writeCommand.length, 1000);
			if (retry <= 0) {
				// timeout error
				return -1;
			}
			retry--;
		}

		byte[] readCommand = new byte[1];
		int readbytes = 0;
		retry = 5;

		// Receives a reply from the printer
		while (readbytes < readCommand.length) {
			readbytes = connection.bulkTransfer(usbInEndpoint, readCommand, readCommand.length, 1000);
			if (retry <= 0) {
				// timeout error
				return -1;
			}
			retry--;
		}

		// Returns the reply byte sign-extended instead of bucketing it, so 0x32 gives 50 while
		// 0xC8 gives -56.
		return (int)readCommand[0];
	}

	/**
	 * Retrieves the remaining battery capacity over the given streams
	 */
	private int getBatteryMw260(InputStream inputStream, OutputStream outputStream) {

		// create data
		byte[] writeCommand = new byte[32];
		writeCommand[0] = 0x1B;
		writeCommand[1] = 0x69;
		writeCommand[2] = 0x61;
		writeCommand[3] = 0x01;
		writeCommand[4] = 0x55;
		writeCommand[5] = 0x0E;
		writeCommand[6] = 0x05;
		writeCommand[7] = 0x00;

		try {
			outputStream.write(writeCommand);
		} catch (IOException  e) {
			Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
			return -1;
		}
		try {
			outputStream.flush();
		} catch (IOException  e) {
			Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
			return -1;
		}

		byte[] readCommand = new byte[1];
		try {
			inputStream.read(readCommand);
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "IOException is catched in read method.");
			return -1;
		}

		// As in the USB variant, the raw byte is sign-extended; if read stores nothing, the
		// initial 0 is returned.
		return (int)readCommand[0];
	}

	/**
	 * Sleeps the calling thread. An interrupt is only logged, and because Thread.sleep clears the
	 * interrupt flag when it throws, callers cannot see it.
	 */
	private void wait(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			Log.e("Brother Print SDK", "InterruptedException is catched in wait method.");
		}		

	}

	/**
	 * Determine the state of the printer based on the status data (Overridden method)
	 */
	@Override
	public ProcessStatus checkStatus() {
		// Status 1, status 5 and the edit and normal outcomes of status 6 leave mError as it was;
		// every other path assigns it.
		ProcessStatus processStatus;

		switch (mStatus[18]) {
		case 0:
			// checkPaper runs only when checkPrinter passes, so mError holds the first failure
			// found.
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

		case 2:
			mError = checkError();
			processStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;

		case 1:
			processStatus = ProcessStatus.PROCESS_PRINT_COMPLETE;
			break;

		case 5:
			processStatus = ProcessStatus.PROCESS_REPLY_NORMAL;
			break;

		case 6:
			// Byte 19 picks edit for 0 or normal for 1; any other value is reported as a
			// communication error.
			if (mStatus[19] == 0) {
				processStatus = ProcessStatus.PROCESS_REPLY_EDIT;
			} else if (mStatus[19] == 1) {
				processStatus = ProcessStatus.PROCESS_REPLY_NORMAL;
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				processStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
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
		// Byte 8 must equal one of the four values exactly. Anything else, such as 0x05 or 0x00,
		// falls through to the byte 9 checks.
		ErrorCode code = ErrorCode.ERROR_COMMUNICATION_ERROR;
		switch (mStatus[8]) {
		case (byte)0x01:
			code = ErrorCode.ERROR_NO_CASSETTE;
			break;
		case (byte)0x04:
			code = ErrorCode.ERROR_PAPER_JAM;
			break;
		case (byte)0x08:
			code = ErrorCode.ERROR_BATTERY_EMPTY;
			break;
		case (byte)0x40:
			code = ErrorCode.ERROR_HIGH_VOLTAGE_ADAPTER;
			break;
		default:
			// Masking with 0xff lets the 0x80 case match, since the signed byte would otherwise be
			// -128.
			switch (mStatus[9] & 0xff) {
			case 0x01:
				code = ErrorCode.ERROR_CHANGE_CASSETTE;
				break;
			case 0x20:
				code = ErrorCode.ERROR_OVERHEAT;
				break;
			case 0x40:
				code = ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
				break;
			case 0x80:
				code = ErrorCode.ERROR_SYSTEM_ERROR;
				break;
			default:
				code = ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;
			}
			break;
		}
		return code;
	}

	/**
	 * Check the mediatype-width-Length
	 */
	private ErrorCode checkPaper() {
		// Returns the first failing check in this order: byte 11 of 0x0F, then the
		// missing-cassette codes in byte 11, then bytes 10 and 17 both zero.
		ErrorCode code = ErrorCode.ERROR_NONE;

		if (mStatus[11] == 0x0F) {
			code = ErrorCode.ERROR_WRONG_CASSETTE_DIRECT;
		} else if (mStatus[11] == 0x00 || 9 <= mStatus[11]&& mStatus[11] <= 13 || 23 <= mStatus[11]&& mStatus[11] <= -1) {
			code = ErrorCode.ERROR_NO_CASSETTE;
		} else if (mStatus[10] == 0 && mStatus[17] == 0)  {
			code = ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
		}
		return code;
	}

	/**
	 * Check the state of the model
	 */
	private ErrorCode checkPrinter() {
		ErrorCode code = ErrorCode.ERROR_NONE;
		// Bytes 0 to 2 must match a fixed header before bytes 3 and 4 are compared with the
		// configured model.
		if(mStatus[0] == (byte)0x80 && mStatus[1] == (byte)0x20 && mStatus[2] == (byte)0x42) {
			switch (mModelName) {
			case MW_145BT:
				if(mStatus[3] == (byte)0x32 &&mStatus[4] == (byte)0x35) {
					code = ErrorCode.ERROR_NONE;
				} else {
					code = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case MW_260:
				if(mStatus[3] == (byte)0x32 &&mStatus[4] == (byte)0x34) {
					code = ErrorCode.ERROR_NONE;
				} else {
					code = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			case MW_140BT:
				if(mStatus[3] == (byte)0x32 &&mStatus[4] == (byte)0x33) {
					code = ErrorCode.ERROR_NONE;
				} else {
					code = ErrorCode.ERROR_NOT_SAME_MODEL;
				}
				break;
			// Any other model keeps ERROR_NONE once the header bytes match.
			default:
				break;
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
		// Models without a battery routine get -1, the same value the routines return on failure.
		// This includes MW_140BT, which checkPrinter accepts.
		int batt = -1;
		switch (mModelName) {
		case MW_145BT:
			batt = getBatteryMw145(connection, usbInEndpoint, usbOutEndpoint);
			break;
		case MW_260:
			batt = getBatteryMw260(connection, usbInEndpoint, usbOutEndpoint);
			break;
		default:
			break;
		}
		return batt;
	}

	/**
	 * Stream counterpart of the USB method above, with the same model dispatch and the same -1
	 * default.
	 */
	@Override
	public int getBatteryLevel(InputStream inputStream, OutputStream outputStream) {
		int batt = -1;
		switch (mModelName) {
		case MW_145BT:
			batt = getBatteryMw145(inputStream, outputStream);
			break;
		case MW_260:
			batt = getBatteryMw260(inputStream, outputStream);
			break;
		default:
			break;
		}
		return batt;
	}

}
