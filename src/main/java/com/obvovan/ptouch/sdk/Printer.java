/*
 * Runs each job by setting fields on its ComBluetooth, calling that object's startCommunication
 * and polling every 100 ms until it sets mIsThreadEnd, then wrapping its mError in a
 * PrinterStatus. Callers configure the printer with setBluetooth and setPrinterInfo before the
 * first job. startCommunication and endCommunication bracket several jobs on one connection.
 */
package com.obvovan.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

/**
 * Entry point of the SDK. It copies the caller's PrinterInfo into the shared Parameter, runs one job
 * at a time on the Bluetooth communication and waits until that job's thread ends.
 */
public class Printer {
	/**
	 * The file the bitmap's pixels are written to before the native code turns them into one-bit
	 * raster data; it lies beside the SDK's other work files in the external storage root.
	 */
	public static String byteFilePath = Environment.getExternalStorageDirectory().toString()
			+ "/imageData.bin";

	private final ComBluetooth mComm = new ComBluetooth();
	private PrinterInfo mPrinterInfo = new PrinterInfo();

	public void setBluetooth(BluetoothAdapter adapter) {
		mComm.setBluetooth(adapter);
	}

	public PrinterInfo getPrinterInfo() {
		return mPrinterInfo;
	}

	/**
	 * Only model, paper size, orientation, align and copies are copied; the PrinterInfo object
	 * itself is kept only for getPrinterInfo.
	 */
	public void setPrinterInfo(PrinterInfo printerInfo) {
		mPrinterInfo = printerInfo;
		Parameter param = new Parameter();
		param.setModel(printerInfo.printerModel);
		param.setPaperSize(printerInfo.paperSize);
		param.setOrientation(printerInfo.orientation);
		param.setAlign(printerInfo.align);
		param.setNumberOfCopies(printerInfo.numberOfCopies);
	}

	/**
	 * Keeps the connection open across the following jobs until endCommunication.
	 */
	public void startCommunication() {
		mComm.mIsMultiPrint = true;
	}

	public void endCommunication() {
		mComm.mIsMultiPrint = false;
		mComm.closeConnection();
	}

	public PrinterStatus printImage(Bitmap bitmap) {
		mComm.mDataType = Parameter.DATATYPE_IMAGE;
		mComm.mBitmap = bitmap;
		mComm.mIsGetStatus = false;
		return runJob();
	}

	/**
	 * Asks the printer for its status without printing.
	 */
	public PrinterStatus getPrinterStatus() {
		mComm.mIsGetStatus = true;
		PrinterStatus status = runJob();
		// Clearing the flag here means a later job is not taken as a status query; printImage also
		// clears it itself.
		mComm.mIsGetStatus = false;
		return status;
	}

	private PrinterStatus runJob() {
		// The flag is reset before starting so the loop waits for this job's end rather than
		// seeing the previous job's flag.
		mComm.mIsThreadEnd = false;
		mComm.startCommunication();
		// This blocks the calling thread. An interrupt is only logged and the wait goes on, so the
		// method returns only once the flag is set.
		while (!mComm.mIsThreadEnd) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
			}
		}
		PrinterStatus status = new PrinterStatus();
		status.errorCode = mComm.mError;
		return status;
	}
}
