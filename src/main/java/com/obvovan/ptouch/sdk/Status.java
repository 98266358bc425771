package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for the per-model status parsers. Subclasses read the reply copied into mStatus and report
 * the cause through mError.
 */
public abstract class Status {



	public enum ProcessStatus
	{
		/**
		 * メディアチェックOK
		 */
		PROCESS_REPLY_OK,
		/**
		 * 印刷完了
		 */
		PROCESS_PRINT_COMPLETE,
		/**
		 * メディアチェックNG
		 */
		PROCESS_ERROR_OCCURED,
		/**
		 * 放熱開始
		 */
		PROCESS_COOLING_START, 
		/**
		 * 放熱完了
		 */
		PROCESS_COOLING_END, 
		/**
		 * 編集モードの場合
		 */
		PROCESS_REPLY_EDIT,
		/**
		 * 通常モードの場合
		 */
		PROCESS_REPLY_NORMAL,
		/**
		 * ピールモード待ち状態
		 */
		PROCESS_WAIT_PEEL,	
	}


	/**
	 * Always 32 bytes. Subclasses index up to byte 22.
	 */
	protected byte[] mStatus = new byte[32];
	protected PrinterInfo.Model mModelName;
	/**
	 * Keeps its value across calls in which checkStatus does not set it.
	 */
	protected PrinterInfo.ErrorCode mError = PrinterInfo.ErrorCode.ERROR_NONE;
	

	/**
	 * プリントに必要なステータスチェックが成功しているかを返す
	 * @return 結果
	 * <ul>
	 * <li> true： 印刷可能
	 * <li> false： 印刷不可能
	 * </ul>
	 */
	public boolean canNetPrint()
	{
		// checkStatus also updates mError, so getError afterwards gives the reason for a false
		// result.
		ProcessStatus temp = checkStatus();
		if(temp == ProcessStatus.PROCESS_REPLY_OK || temp == ProcessStatus.PROCESS_PRINT_COMPLETE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 送信に必要なステータスチェックが成功しているかを返す
	 * @return 結果
	 * <ul>
	 * <li> true： 送信可能
	 * <li> false： 送信不可能
	 * </ul>
	 */
	public boolean canSendNetData()
	{
		// Always true; no status is consulted.
		return true;

	}

	/**
	 * プリントに必要なステータスチェックが成功しているかを返す
	 * @return 結果
	 * <ul>
	 * <li> true： 印刷可能
	 * <li> false： 印刷不可能
	 * </ul>
	 */
	public boolean canUsbPrint()
	{
		ProcessStatus temp = checkStatus();
		if(temp == ProcessStatus.PROCESS_REPLY_OK || temp == ProcessStatus.PROCESS_PRINT_COMPLETE)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * 送信に必要なステータスチェックが成功しているかを返す
	 * @return 結果
	 * <ul>
	 * <li> true： 送信可能
	 * <li> false： 送信不可能
	 * </ul>
	 */
	public boolean canSendUsbData()
	{
		return true;
	}

	/**
	 * エラーチェック
	 * @return チェック結果
	 * <ul>
	 * <li> PROCESS_REPLY_OK： ステータスOK
	 * <li> PROCESS_PRINT_COMPLETE： ステータスOK（印刷完了）
	 * <li> 上記以外エラー
	 * </ul>
	 */
	public abstract ProcessStatus checkStatus();

	/**
	 * バッテリー残量の取得
	 * <p>
	 * バッテリー残量(%)を返す
	 * バッテリー駆動のプリンタだけ-1以外の数値を返し、他機種の場合は-1を返す
	 * @param usbConnection 接続ポートのUsbDeviceConnectionオブジェクト
	 * @param usbEpOut 送信ポートのUsbEndpointオブジェクト
	 * @param usbEpIn 受信ポートのUsbEndpointオブジェクト
	 * @return バッテリー残量(%)
	 */
	public int getBatteryLevel(UsbDeviceConnection usbConnection, UsbEndpoint usbEpOut, UsbEndpoint usbEpIn)
	{
		// Default for models without a battery. RjStatus overrides it.
		return -1;
	}

	/**
	 * バッテリー残量の取得
	 * <p>
	 * バッテリー残量(%)を返す
	 * バッテリー駆動のプリンタだけ-1以外の数値を返し、他機種の場合は-1を返す
	 * @param inputStream 受信端末
	 * @param outputStream 送信端末
	 * @return バッテリー残量(%)
	 */
	public abstract int getBatteryLevel(InputStream inputStream, OutputStream outputStream);

	/**
	 * ステータスエラー内容
	 * @return エラーコード
	 */
	public PrinterInfo.ErrorCode getError()
	{
		return mError;
	}

	/**
	 * モデルの設定
	 * <p>
	 * @param model モデル名
	 */
	public void setModel(PrinterInfo.Model model)
	{
		mModelName = model;
	}

	/**
	 * ステータス設定
	 * <p>
	 * @param status ステータス
	 */
	public void setStatusData(byte[] status)
	{
		// Copies exactly 32 bytes. A shorter array throws ArrayIndexOutOfBoundsException, and
		// bytes past 32 are ignored.
		System.arraycopy(status, 0, mStatus, 0, 32);
	}
}
