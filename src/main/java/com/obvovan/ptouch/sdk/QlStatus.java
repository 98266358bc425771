/*
 * Reads the 32-byte status reply that setStatusData stores in mStatus and turns it into a
 * ProcessStatus, recording a matching ErrorCode in mError. checkStatus branches on byte 18: a
 * ready reply runs checkPrinter and then checkPaper, and an error reply runs checkError. Byte
 * values such as 0x80 are compared as -0x80 because Java bytes are signed. setModel must be called
 * first, because checkPrinter rejects any model other than the three QL models it lists.
 */
package com.obvovan.ptouch.sdk;

import java.io.InputStream;
import java.io.OutputStream;

public class QlStatus extends Status {

	/**
	 * エラーチェック(QL用)
	 * 
	 * @return 変換結果
	 */
	private PrinterInfo.ErrorCode checkError() {
		// Byte 8 is matched by exact value, not by bit. Only 1, 2 and 4 are decoded, and any other
		// value, including a combination such as 3, falls through to byte 9. There, 0x04 and every
		// unlisted value both give ERROR_COMMUNICATION_ERROR.
		PrinterInfo.ErrorCode ret = PrinterInfo.ErrorCode.ERROR_NONE;

		// エラー情報1
		switch (mStatus[8]) {
			case 1:
				// No media when printing
				ret = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
				break;
			case 2:
				// End of media (die-cut)
				ret = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
				break;
			case 4:
				// Cutter jam
				ret = PrinterInfo.ErrorCode.ERROR_PAPER_JAM;
				break;
			default:
				// エラー情報2
				switch (mStatus[9]) {
					case 0x10:
						// Cover opened
						ret = PrinterInfo.ErrorCode.ERROR_COVER_OPEN;
						break;
					case 0x40:
						// 印刷データ処理中に用紙がなくなる
						ret = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
						break;
					case -0x80:
						// System error
						ret = PrinterInfo.ErrorCode.ERROR_SYSTEM_ERROR;
						break;
					case 0x04:
						ret = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
						break;
					default:
						ret = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
						break;
				}
				break;
		}
		return ret;
	}

	/**
	 * 用紙チェック(QL用) 用紙の有無と用紙幅チェックをする
	 * 
	 * @return チェック結果
	 */
	private PrinterInfo.ErrorCode checkPaper() {
		PrinterInfo.ErrorCode ret = PrinterInfo.ErrorCode.ERROR_NONE;
		// Bytes 10 and 17 both zero mean no media is reported. Otherwise they must equal
		// Parameter.mLabelWidth and Parameter.mLabelLength exactly, and a mismatch in either gives
		// ERROR_WRONG_LABEL.
		if (mStatus[10] == 0 && mStatus[17] == 0) {
			ret = PrinterInfo.ErrorCode.ERROR_NO_CASSETTE;
		}
		else {
			if (mStatus[10] != Parameter.mLabelWidth
					|| mStatus[17] != Parameter.mLabelLength) {
				ret = PrinterInfo.ErrorCode.ERROR_WRONG_LABEL;
			}
		}
		return ret;
	}

	/**
	 * プリンタチェック(QL用)
	 * 
	 * @return チェック結果
	 */
	private PrinterInfo.ErrorCode checkPrinter() {
		PrinterInfo.ErrorCode ret = PrinterInfo.ErrorCode.ERROR_NONE;
		// Bytes 0 to 2 must match a fixed header, or the reply is reported as not coming from a
		// printer of this family. Bytes 3 and 4 must then match the pair for mModelName.
		if (mStatus[0] == -0x80 && mStatus[1] == 0x20 && mStatus[2] == 0x42) {
			switch (mModelName) {
				case QL_710W:
					if (mStatus[3] != 0x34 || mStatus[4] != 0x36) {
						// 指定モデル以外
						ret = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
					}
					break;
				case QL_580N:
					if (mStatus[3] != 0x34 || mStatus[4] != 0x33) {
						// 指定モデル以外
						ret = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
					}
					break;
				case QL_720NW:
					if (mStatus[3] != 0x34 || mStatus[4] != 0x37) {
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
					// paper check
					mError = checkPaper();
					if (mError != PrinterInfo.ErrorCode.ERROR_NONE) {
						ret = ProcessStatus.PROCESS_ERROR_OCCURED;
					}
					else {
						ret = ProcessStatus.PROCESS_REPLY_OK;
					}
				}
				break;
			case 1:// Printing completed
				// Completion, and the two notification modes further down, leave mError as it was
				// from an earlier reply.
				ret = ProcessStatus.PROCESS_PRINT_COMPLETE;
				break;
			case 2:// Error occurs
				// Error info
				mError = checkError();
				ret = ProcessStatus.PROCESS_ERROR_OCCURED;
				break;
			case 5:// Phase change
				// On a phase change, byte 22 tells cooling start (0x03) from cooling end (0x04);
				// any other value is reported as a communication error.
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
				else {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					ret = ProcessStatus.PROCESS_ERROR_OCCURED;
				}
				break;
			case 6: // Notification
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
	 * <li>常に-1を返す
	 * </ul>
	 * 
	 * @param input
	 *            受信端末
	 * @param output
	 *            送信端末
	 * @return -1
	 */
	@Override
	public int getBatteryLevel(InputStream input, OutputStream output) {
		// This class never reads a battery level and ignores both streams.
		return -1;
	}
}
