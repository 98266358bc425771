/*
 * Turns a one-bit print image into the byte stream sent to the TD models in PrinterInfo.Model, and
 * loads the custom paper data that stream depends on. getCustomPaperInfo reads
 * CustomizePaper_TD.bin from external storage into the inherited mCustomInfo and checks it against
 * Parameter.mPrinter. setCustomPaperInfo reloads that file and copies the stored width and height
 * into Paper. createRasterData computes margins from Paper and mPrintData, then builds a header
 * with initTd4Command for TD_4100N and TD_4000 or with initRjCommand for the others, and passes it
 * to oneBitBitmapToRaster. Both header builders read mCustomInfo from index 20 on, so the file
 * must be loaded before either runs.
 */
package com.obvovan.ptouch.sdk;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

class PrinterTD extends PrinterModel {

	// ヘッド枚数300DPI
	final int TDHEADERWIDTH_300 = 672;
	// ヘッド枚数200DPI
	final int TDHEADERWIDTH_200 = 448;
	// ヘッド枚数400DPI
	final int TDHEADERWIDTH_400 = 1296;

	/**
	 * ヘッド枚数の取得
	 * <p>
	 * プリンタのモデルよりヘッド枚数を返す
	 * 
	 * @return ヘッド枚数
	 */
	private int getHeadPin() {
		// Head width in dots for each model: TD_2020 and TD_2120N get 448, TD_4100N and TD_4000
		// get 1296, and every other model, TD_2130N included, falls to the default of 672.
		// createRasterData uses it as the raster line width and, for models other than the TD4
		// pair, to center the paper under the head.
		int headPin = 0;
		switch (Parameter.mPrinter) {
			case TD_2020:
			case TD_2120N:
				// TD2020,TD2120
				headPin = TDHEADERWIDTH_200;
				break;
			case TD_4100N:
			case TD_4000:
				// TD4100N,TD4000
				headPin = TDHEADERWIDTH_400;
				break;
			default:
				headPin = TDHEADERWIDTH_300;
				break;
		}

		return headPin;
	}

	/**
	 * 濃度の値を設定
	 * 
	 * @return 濃度コマンド
	 */
	private byte getRjDensity() {
		// Each density step from -5 to 5 maps to the unsigned byte 0x80 plus the step, so 3 gives
		// -125 (0x83) and -5 gives 123 (0x7B). A step of 0, or any value outside that range, keeps
		// 0x80.
		byte bDensity = (byte) 0x80;
		switch (Parameter.mRjDensity) {
			case -5:
				bDensity = 123;
				break;
			case -4:
				bDensity = 124;
				break;
			case -3:
				bDensity = 125;
				break;
			case -2:
				bDensity = 126;
				break;
			case -1:
				bDensity = 127;
				break;
			case 1:
				bDensity = -127;
				break;
			case 2:
				bDensity = -126;
				break;
			case 3:
				bDensity = -125;
				break;
			case 4:
				bDensity = -124;
				break;
			case 5:
				bDensity = -123;
				break;
		}

		return bDensity;
	}

	/**
	 * 印刷イメージをラスタデータへ変換
	 * <p>
	 * 印字イメージのビットマップデータを指定されたモードのラスタデータへ変換する<br>
	 * PrintDataクラス、Parameterクラスに設定された印刷パラメータを使用する
	 * 
	 * @param image
	 *            変換するビットマップデータ
	 * @param imgwidth
	 *            ビットマップの幅
	 * @param imgheight
	 *            ビットマップの高さ
	 * @return ラスタデータ
	 */
	@Override
	protected byte[] createRasterData(byte[] image, int imgwidth,
			int imgheight) {
		byte[] tmpBuf = null;
		int headPin = 0;
		byte[] pCommand = null;
		Paper paper = new Paper();

		// 用紙幅
		int nPageWidth = paper.getWidth(Parameter.mPaperSize);
		// 用紙高さ
		int nPageHeight = paper.getHeight(Parameter.mPaperSize);
		int nLeftMargin, nTopMargin;

		// パラメータデータからマージンの取得
		nLeftMargin = mPrintData.getLeftMargin(nPageWidth, imgwidth);
		// A page height of zero means Paper gives no fixed length. The top margin is then computed
		// as if the page were exactly as tall as the image, and the page height is grown by that
		// margin so the margin check and the raster height include it.
		if (nPageHeight == 0) {
			nTopMargin = mPrintData.getTopMargin(imgheight, imgheight);
			nPageHeight = imgheight + nTopMargin;
		} else {
			nTopMargin = mPrintData.getTopMargin(nPageHeight, imgheight);
		}

		// 印字イメージのマージンチェック
		if (!mPrintData.marginCheck(imgwidth, imgheight, nLeftMargin,
				nTopMargin, nPageWidth, nPageHeight)) {
			// 印字イメージがマージンからはみ出ていたら中止
			return null;
		}

		// 幅分の印字ヘッドを確保
		headPin = getHeadPin();

		// プリンタがTDの時
		// コマンド生成
		if (Parameter.mPrinter == PrinterInfo.Model.TD_4100N
				|| Parameter.mPrinter == PrinterInfo.Model.TD_4000) {
			// The TD4 header carries a length of image height plus top margin. The left margin is
			// then shifted by a 16-bit little-endian offset from custom paper bytes 31 and 32; for
			// example, 0x10 and 0x01 add 272 dots.
			pCommand = initTd4Command(imgheight + nTopMargin);
			nLeftMargin += (mCustomInfo[32] & 0xff) * 256
					+ ((mCustomInfo[31] & 0xff) & 0xff);
		} else {
			pCommand = initRjCommand(imgheight + nTopMargin);
			// Other models center the paper under the head. With a 672-dot head and 600-dot paper,
			// the image moves right by (672 - 600) / 2 = 36 dots; paper wider than the head makes
			// this shift negative.
			nLeftMargin += (headPin - nPageWidth) / 2;
		}

		// ヘッダーサイズの取得
		int commandSize = pCommand.length;

		// 読み込んだ画像から印刷領域用のラスタデータを生成
		tmpBuf = oneBitBitmapToRaster(image, imgwidth, imgheight, headPin,
				nPageHeight, nTopMargin, nLeftMargin, pCommand,
				commandSize, 1);

		// For TD_4100N and TD_4000, makeCopyData joins the header and the raster from
		// oneBitBitmapToRaster, and 350 zero bytes are then added to the result.
		if (Parameter.mPrinter == PrinterInfo.Model.TD_4100N
				|| Parameter.mPrinter == PrinterInfo.Model.TD_4000) {

			// TD4000,4100Nでは下部にダミーデータを送る必要がある
			// データコピー
			byte[] bTmp = makeCopyData(pCommand, tmpBuf);

			// ダミーデータ生成
			byte[] bLast = new byte[350];
			Arrays.fill(bLast, (byte) 0x00);

			// pageSizeByte holds the running total size. When it is null these models return null;
			// otherwise the 350 extra bytes are added to its first element so the total matches
			// the returned array.
			if (pageSizeByte != null) {
				// 総データサイズ計算
				pageSizeByte[0] += 350;

				// ダミーデータ設定
				byte[] ret = new byte[bTmp.length + bLast.length];
				// The zero block fills the first 350 bytes of the result, with the header and
				// raster after it, and setWriteSize receives the combined length.
				System.arraycopy(bLast, 0, ret, 0, bLast.length);
				System.arraycopy(bTmp, 0, ret, bLast.length, bTmp.length);

				// 印刷サイズセット
				this.setWriteSize(ret.length);

				return ret;
			} else
				return null;
		}

		return tmpBuf;
	}

	/**
	 * 用紙情報ファイルの読み込み
	 * <ul>
	 * <li>CustomizePaper_TD.binより用紙情報を取得する
	 * </ul>
	 * 
	 * @return 読み込み結果 成功:true 失敗:false
	 */
	@Override
	protected boolean getCustomPaperInfo() {

		boolean bRet = false;

		try {
			// ファイル読み込み
			String dirname = Environment.getExternalStorageDirectory()
					.toString() + "/com.obvovan.ptouch.sdk";
			String filename = dirname + "/CustomizePaper_TD.bin";

			File file = new File(filename);
			// A missing file or any read failure returns false before the model check.
			if (!file.exists()) {
				return false;
			}

			// The whole file is read byte by byte into a new mCustomInfo sized by available().
			// This replaces any earlier contents even when the model check below then fails.
			FileInputStream in = new FileInputStream(filename);
			int size = in.available();

			mCustomInfo = new byte[size];
			for (int i = 0; i < size; i++) {
				mCustomInfo[i] = (byte) in.read();
			}
			in.close();
			bRet = true;
		} catch (Exception e) {
			return false;
		}

		// 用紙情報がモデルに合っているかのチェック
		switch (Parameter.mPrinter) {
			// Bytes 9 and 10 of the file identify the model it was made for. Byte 9 must be 53 for
			// every listed model, and byte 10 must match the model, with TD_4100N and TD_4000
			// accepting either 50 or 49. Any model not listed always gets false.
			case TD_4100N:
			case TD_4000:
				if (mCustomInfo[9] != 53
						|| (mCustomInfo[10] != 50 && mCustomInfo[10] != 49)) {
					bRet = false;
				}
				break;
			case TD_2020:
				if (mCustomInfo[9] != 53 || mCustomInfo[10] != 51) {
					bRet = false;
				}
				break;
			case TD_2120N:
				if (mCustomInfo[9] != 53 || mCustomInfo[10] != 53) {
					bRet = false;
				}
				break;
			case TD_2130N:
				if (mCustomInfo[9] != 53 || mCustomInfo[10] != 54) {
					bRet = false;
				}
				break;
			default:
				bRet = false;
				break;
		}

		return bRet;
	}

	/**
	 * プリントコマンドの生成
	 * <ul>
	 * <li>印刷に必要なパラメータを含むコマンドを設定
	 * </ul>
	 * 
	 * @param imgheight
	 *            印刷する印字面の高さ
	 * @return プリントコマンド
	 */
	byte[] initRjCommand(int imgheight) {

		// 初期化部
		byte[] RJ_InitCommand = { 0x1B, 0x40, 0x1B, 0x69, 0x61, 0x01 };

		// モード設定
		byte[] RJ_PrintCommand = { 0x1B, 0x69, 0x7A, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1B, 0x69, 0x4D, 0x00,
				0x1B, 0x69, 0x4B, 0x08, 0x4D, 0x02, 0x1B, 0x69, 0x58, 0x65,
				0x32, 0x01, 0x00, 0x00 };

		// 用紙情報
		RJ_PrintCommand[7] = (byte) (imgheight % 256);
		// The height is stored little-endian in bytes 7 to 10; for example, 1000 dots becomes
		// 0xE8, 0x03, 0x00, 0x00.
		RJ_PrintCommand[8] = (byte) (imgheight / 256 % 256);
		RJ_PrintCommand[9] = (byte) (imgheight / 65536 % 256);
		RJ_PrintCommand[10] = (byte) (imgheight / 16777216 % 256);

		byte cmd = 0;

		// 180度回転
		if (Parameter.mRotate180) {
			// Rotation and peel are flag values summed into byte 16: rotation alone gives 8, peel
			// alone gives 16, and both give 24.
			cmd = (byte) (cmd + (byte) 8);
		}

		// ピールモード
		if (Parameter.mPeelMode) {
			cmd = (byte) (cmd + (byte) 16);
		}

		RJ_PrintCommand[16] = cmd;

		// 濃度
		cmd = getRjDensity();
		// The density byte goes into the last slot of the 31-byte mode block.
		RJ_PrintCommand[30] = cmd;

		// コマンド生成
		byte[] ret = new byte[RJ_InitCommand.length + mCustomInfo.length - 20
				+ RJ_PrintCommand.length];
		// The output is the 6-byte init block, then mCustomInfo from index 20 to its end, then the
		// mode block. With fewer than 20 custom bytes, the computed length shrinks and the copies
		// throw.
		System.arraycopy(RJ_InitCommand, 0, ret, 0, RJ_InitCommand.length);
		System.arraycopy(mCustomInfo, 20, ret, RJ_InitCommand.length,
				mCustomInfo.length - 20);
		System.arraycopy(RJ_PrintCommand, 0, ret, RJ_InitCommand.length
				+ mCustomInfo.length - 20, RJ_PrintCommand.length);

		return ret;
	}

	/**
	 * プリントコマンドの生成
	 * <ul>
	 * <li>印刷に必要なパラメータを含むコマンドを設定
	 * <li>TD4100N,TD4000のみ対応
	 * </ul>
	 * 
	 * @param imgheight
	 *            印刷する印字面の高さ
	 * @return プリントコマンド
	 */
	byte[] initTd4Command(int imgheight) {

		// 初期化部
		byte[] RJ_InitCommand = { 0x1B, 0x40, 0x1B, 0x69, 0x61, 0x01 };

		// モード設定
		byte[] RJ_PrintCommand = { 0x1B, 0x69, 0x7A, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		// 用紙情報
		RJ_PrintCommand[7] = (byte) (imgheight % 256);
		// The length uses the same little-endian layout as initRjCommand, in bytes 7 to 10, but in
		// a 13-byte block with no flag or density bytes.
		RJ_PrintCommand[8] = (byte) (imgheight / 256 % 256);
		RJ_PrintCommand[9] = (byte) (imgheight / 65536 % 256);
		RJ_PrintCommand[10] = (byte) (imgheight / 16777216 % 256);

		byte[] RJ_CutCommand;
		byte cmd = 0;

		// 印刷終了時にカットを実行するか
		if (Parameter.mIsEndCut) {
			// End cut puts the value 8 in the cut flag byte; without it the byte stays 0.
			cmd = (byte) (cmd + (byte) 8);
		}

		// Manual cut uses the 10-byte block, and auto cut uses a 14-byte block with extra bytes
		// before the same flag byte.
		if (!Parameter.mIsAutoCut) {
			// 1.カット設定
			byte[] tmpCmd = { 0x1B, 0x69, 0x4D, 0x00, 0x1B, 0x69, 0x4B, cmd,
					0x4D, 0x02 };
			RJ_CutCommand = tmpCmd;
		} else

		{
			// 1.オートカット(自動カット)
			byte[] tmpCmd = { 0x1B, 0x69, 0x4D, 0x40, 0x1B, 0x69, 0x41, 0x01,
					0x1B, 0x69, 0x4B, cmd, 0x4D, 0x02 };
			RJ_CutCommand = tmpCmd;
		}

		// コマンド生成
		byte[] ret = new byte[RJ_InitCommand.length + mCustomInfo.length - 20
				+ RJ_PrintCommand.length + RJ_CutCommand.length];
		// The layout is the init block, mCustomInfo from index 20, the mode block, then the chosen
		// cut block. With a 60-byte mCustomInfo and auto cut, the result is 6 + 40 + 13 + 14 = 73
		// bytes.
		System.arraycopy(RJ_InitCommand, 0, ret, 0, RJ_InitCommand.length);
		System.arraycopy(mCustomInfo, 20, ret, RJ_InitCommand.length,
				mCustomInfo.length - 20);
		System.arraycopy(RJ_PrintCommand, 0, ret, RJ_InitCommand.length
				+ mCustomInfo.length - 20, RJ_PrintCommand.length);
		System.arraycopy(RJ_CutCommand, 0, ret, RJ_InitCommand.length
				+ mCustomInfo.length - 20 + RJ_PrintCommand.length,
				RJ_CutCommand.length);

		return ret;
	}

	/**
	 * @see PrinterModel#isCustomModel()
	 */
	@Override
	protected boolean isCustomModel() {

		// custom paperチェック
		if (Parameter.mPaperSize != PrinterInfo.PaperSize.CUSTOM) {

			// custom paper以外では、custom paperに設定する
			Parameter param = new Parameter();
			// Any paper size other than CUSTOM is replaced through a new Parameter object's
			// setPaperSize. The method returns true in every case.
			param.setPaperSize(PrinterInfo.PaperSize.CUSTOM);
		}
		return true;
	}

	/**
	 * @see PrinterModel#setCustomPaperInfo()
	 */
	@Override
	protected boolean setCustomPaperInfo() {
		final int RJ_PAPER_WIDTH_OFFSET = 34;
		final int RJ_PAPER_HEIGHT_OFFSET = 36;

		boolean bRet = false;
		if (getCustomPaperInfo()) {
			// Width and height are 16-bit little-endian values at bytes 33-34 and 35-36 of the
			// freshly reloaded file; for example, 0x58 at 33 and 0x02 at 34 give 600.
			int width = (mCustomInfo[RJ_PAPER_WIDTH_OFFSET] & 0xff) * 256
					+ (mCustomInfo[RJ_PAPER_WIDTH_OFFSET - 1] & 0xff);
			int height = (mCustomInfo[RJ_PAPER_HEIGHT_OFFSET] & 0xff) * 256
					+ (mCustomInfo[RJ_PAPER_HEIGHT_OFFSET - 1] & 0xff);
			// Only a nonzero width is applied, and the height is copied as it is, so it can be
			// zero. A failed load or a zero width returns false without touching Paper.
			if (width > 0) {
				// 用紙情報で幅と高さを設定
				Paper paper = new Paper();
				paper.setWidth(width);
				paper.setHeight(height);
				bRet = true;
			}
		}
		return bRet;
	}
}
