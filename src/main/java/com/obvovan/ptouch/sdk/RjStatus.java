/*
 * Decodes the 32-byte status reply in mStatus for the RJ models into a ProcessStatus and stores
 * the matching error in mError. checkStatus branches on byte 18: a ready reply only has to pass
 * checkPrinter, and an error reply goes through checkError, which picks a decoding table by
 * mModelName. Both getBatteryLevel overloads return byte 6 of the last stored reply instead of
 * querying the printer. setStatusData must therefore run first for the level to be current.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.InputStream;
import java.io.OutputStream;

public class RjStatus extends Status {

	/**
	 * エラーチェック(RJシリーズ用) モデル別に処理を行う
	 * 
	 * @return 変換結果
	 */
	private PrinterInfo.ErrorCode checkError() {

		PrinterInfo.ErrorCode ret;
		// RJ_4030 and RJ_4040 use the shorter table in checkErrorR4, and every other model,
		// RJ_3050 and RJ_3150 included, uses checkErrorR3.
		if (mModelName == PrinterInfo.Model.RJ_4030 || mModelName == PrinterInfo.Model.RJ_4040) {
			ret = checkErrorR4();
		}
		else {
			ret = checkErrorR3();
		}

		return ret;
	}

	/**
	 * エラーチェック(RJシリーズ用)
	 * 
	 * @return 変換結果
	 */
	private PrinterInfo.ErrorCode checkErrorR3() {

		// Byte 8 values are matched exactly. Only 1, 2, 16 and 32 are decoded, and anything else,
		// including a mix of those values, goes on to byte 9.
		PrinterInfo.ErrorCode ret;

		// エラー情報1
		switch (mStatus[8]) {
			case 1:
				// 用紙セットなし
				ret = PrinterInfo.ErrorCode.ERROR_NO_CASSETTE;
				break;
			case 2:
				// 用紙なし
				ret = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
				break;
			case 16:
				// 印刷中
				ret = PrinterInfo.ErrorCode.ERROR_BUSY;
				break;
			case 32:
				ret = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;
			default:
				// エラー情報2
				switch (mStatus[9]) {
					case 0x40:
						// Case PRINT_FROM_COMPUTERPAPER_END:
						ret = PrinterInfo.ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
						break;
					case 0x10:
						// Cover opened
						ret = PrinterInfo.ErrorCode.ERROR_COVER_OPEN;

						break;
					case 2:
						// Pausing printing
						ret = PrinterInfo.ErrorCode.ERROR_BUSY;

						break;
					case 4:
						// Paper jams
						ret = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;

						break;
					case 1:
						// No tape
						ret = PrinterInfo.ErrorCode.ERROR_WRONG_LABEL;

						break;
					// -0x80 is how the byte 0x80 reads as a signed Java byte.
					case -0x80:
						// System error
						ret = PrinterInfo.ErrorCode.ERROR_SYSTEM_ERROR;

						break;
					default:
						ret = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
						break;

				}
		}

		return ret;
	}

	/**
	 * エラーチェック(RJ4030,RJ4040用)
	 * 
	 * @return 変換結果
	 */
	private PrinterInfo.ErrorCode checkErrorR4() {

		// Only byte 8 value 2 is decoded; every other value defers to byte 9. There, 0x10 and 0x40
		// are decoded and everything else becomes ERROR_COMMUNICATION_ERROR.
		PrinterInfo.ErrorCode ret;

		// エラー情報1
		switch (mStatus[8]) {
			case 2:
				// 用紙なし
				ret = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
				break;
			default:
				// エラー情報2
				switch (mStatus[9]) {
					case 0x10:
						// カバーオープン
						ret = PrinterInfo.ErrorCode.ERROR_COVER_OPEN;
						break;
					case 0x40:
						// カートリッジ装着エラー
						ret = PrinterInfo.ErrorCode.ERROR_WRONG_LABEL;
						break;

					default:
						// そのほか、エラーと判断した場合
						ret = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
						break;
				}
		}

		return ret;
	}

	/**
	 * プリンタチェック(RJ用)
	 * 
	 * @return チェック結果
	 */
	private PrinterInfo.ErrorCode checkPrinter() {
		PrinterInfo.ErrorCode ret = PrinterInfo.ErrorCode.ERROR_NONE;
		// This is the same fixed header check on bytes 0 to 2 as in QlStatus. Bytes 3 and 4 must
		// then match the pair for one of the four RJ models listed, and any other model gives
		// ERROR_NOT_SAME_MODEL.
		if (mStatus[0] == -0x80 && mStatus[1] == 0x20 && mStatus[2] == 0x42) {
			switch (mModelName) {
				case RJ_4030:
					if (mStatus[3] != 0x37 || mStatus[4] != 0x31) {
						// 指定モデル以外
						ret = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
					}
					break;
				case RJ_4040:
					if (mStatus[3] != 0x37 || mStatus[4] != 0x32) {
						// 指定モデル以外
						ret = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
					}
					break;
				case RJ_3050:
					if (mStatus[3] != 0x37 || mStatus[4] != 0x33) {
						// 指定モデル以外
						ret = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
					}
					break;
				case RJ_3150:
					if (mStatus[3] != 0x37 || mStatus[4] != 0x34) {
						// 指定モデル以外
						ret = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
					}
					break;
				default:
					// 指定モデル以外
					ret = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
					break;
			}
		}
		else {
			ret = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		}
		return ret;
	}

	/**
	 * ステータスのチェック
	 * 
	 * @return 応答の成否
	 */
	@Override
	public ProcessStatus checkStatus() {
		ProcessStatus ret;

		// 19バイト
		switch (mStatus[18]) {
			case 0: // No error
				// printer check
				mError = checkPrinter();
				if (mError != PrinterInfo.ErrorCode.ERROR_NONE) {
					ret = ProcessStatus.PROCESS_ERROR_OCCURED;
				}
				else {
					ret = ProcessStatus.PROCESS_REPLY_OK;
				}
				break;
			case 1:// Printing completed
				ret = ProcessStatus.PROCESS_PRINT_COMPLETE;
				break;
			case 2:// Error occurs
					// Error info
				mError = checkError();
				ret = ProcessStatus.PROCESS_ERROR_OCCURED;
				break;
			case 5:// Phase change
				// Byte 22 separates cooling start (0x03), cooling end (0x04) and peel wait (0x05).
				// The last two clear mError, and any other value is a communication error.
				if (mStatus[22] == 0x03) {
					// Heat cooling start
					mError = PrinterInfo.ErrorCode.ERROR_OVERHEAT;
					ret = ProcessStatus.PROCESS_COOLING_START;
				}
				else if (mStatus[22] == 0x04) {
					// Heat cooling end
					mError = PrinterInfo.ErrorCode.ERROR_NONE;
					ret = ProcessStatus.PROCESS_COOLING_END;
				}
				else if (mStatus[22] == 0x05) {
					// ピールモード待ち
					mError = PrinterInfo.ErrorCode.ERROR_NONE;
					ret = ProcessStatus.PROCESS_WAIT_PEEL;
				}
				else {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					ret = ProcessStatus.PROCESS_ERROR_OCCURED;
				}
				break;
			case 6: // Notification
				// Notification byte 19 picks edit mode (0x00) or print-transfer mode (0x01) and,
				// like completion, leaves mError unchanged.
				if (mStatus[19] == 0x00) {
					// Edit mode
					ret = ProcessStatus.PROCESS_REPLY_EDIT;
				}
				else if (mStatus[19] == 0x01) {
					// Print-transfer mode
					ret = ProcessStatus.PROCESS_REPLY_NORMAL;
				}
				else {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					ret = ProcessStatus.PROCESS_ERROR_OCCURED;
				}
				break;
			default: // other
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				ret = ProcessStatus.PROCESS_ERROR_OCCURED;
				break;
		}
		return ret;
	}

	/**
	 * バッテリー残量の取得
	 * <ul>
	 * <li>バッテリー残量(%)を返す
	 * </ul>
	 * 
	 * @param usbConnection
	 *            接続ポートのUsbDeviceConnectionオブジェクト
	 * @param usbEpOut
	 *            ステータス要求を送るためのUsbEndpointオブジェクト
	 * @param usbEpIn
	 *            ステータス受信するためのUsbEndpointオブジェクト
	 * @return バッテリー残量(%)
	 */
	@Override
	public int getBatteryLevel(UsbDeviceConnection usbConnection,
			UsbEndpoint usbEpOut, UsbEndpoint usbEpIn) {
		// Returns byte 6 of the last stored reply, and the connection and endpoints are not used.
		// Because Java bytes are signed, any raw value above 127 comes back negative.
		return mStatus[6];
	}

	/**
	 * バッテリー残量の取得
	 * <ul>
	 * <li>バッテリー残量(%)を返す
	 * </ul>
	 * 
	 * @param input
	 *            受信端末
	 * @param output
	 *            送信端末
	 * @return バッテリー残量(%)
	 */
	@Override
	public int getBatteryLevel(InputStream input, OutputStream output) {
		// Works like the USB overload: it returns byte 6 of the stored reply and does not use the
		// streams.
		return mStatus[6];
	}
}
