/*
 * Sends print jobs, template transfers and Bluetooth-setting jobs to a bonded printer over an
 * RFCOMM socket, on a worker thread started by startCommunication. The thread picks a device in
 * this order: by the caller's MAC address, then by the address recorded by an earlier scan, then
 * every bonded device in turn. For each candidate it calls process, which dispatches on mDataType.
 * Every job runs prepareConnection, startConnection and setStream before any command is written,
 * and ends in closeConnection. Socket, streams, mIsConnected and mError are shared fields, so the
 * caller reads the outcome from mError once mIsThreadEnd turns true.
 */
package com.obvovan.ptouch.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

@TargetApi(5)
public class ComBluetooth extends Communication {
	/**
	 * Service-record UUID passed to createRfcommSocketToServiceRecord in prepareConnection.
	 */
	private final static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/**
	 * Replaced on each prepareConnection while not connected, and closed by closeConnection except
	 * in multi-print mode.
	 */
	private BluetoothSocket mBluetoothSocket;
	/**
	 * Set through setBluetooth before startCommunication; if it is null, the thread ends with
	 * ERROR_COMMUNICATION_ERROR without looking at any device.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Chosen by the worker thread before process runs; prepareConnection dereferences it.
	 */
	private BluetoothDevice mPrinterDevice;

	@Override
	public void startCommunication() {
		// Each job gets a new Parameter, which the thread reads for the model and the MAC
		// addresses.
		mPrinterParam = new Parameter();
		CommunicationThread aThread = new CommunicationThread();
		aThread.start();
	}

	public class CommunicationThread extends Thread {
		@Override
		public void run() {
			// Resets the result fields so a previous job's battery level, error or status bytes do
			// not carry over.
			mBattery = -1;
			mError = PrinterInfo.ErrorCode.ERROR_NONE;
			Arrays.fill(mStatusData32, (byte)0 );

			mIsThreadEnd = false;

			// An open connection, kept by multi-print mode, is reused with no device lookup and no
			// model creation.
			if (mIsConnected) {
				process();
				mIsThreadEnd = true;
			} else {
				createPrinterModel(mPrinterParam.getModel());

				if (mBluetoothAdapter == null) {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					mIsThreadEnd = true;
					return;
				}

				
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

				if (pairedDevices.size() > 0) {
					// An explicit address takes priority, and the compare is case-sensitive. Only
					// that device is tried; if it fails, no other bonded device is tried.
					if (!mPrinterParam.getMacAddress().equalsIgnoreCase("")) { 
						boolean is_identify = false;
						for (BluetoothDevice device : pairedDevices) {
							if (device.getAddress().equals(
									mPrinterParam.getMacAddress())) {

								mPrinterDevice = device;

								if (process()) {
									mIsThreadEnd = true;
									return;
								}

								// Reached only when process failed; the flag stops NOT_FOUND from
								// overwriting the error process set.
								is_identify = true;
								break;
							}
						}

						if (!is_identify) {
							mError = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
						}
					} else {
						// With no explicit address, the address recorded by an earlier scan is
						// tried first.
						if (!mPrinterParam.getMacAddressBySDK().equalsIgnoreCase("")) {
							for (BluetoothDevice device : pairedDevices) {
								if (device.getAddress().equals(
										mPrinterParam.getMacAddressBySDK())) {

									mPrinterDevice = device;

									if (process()) {
										mIsThreadEnd = true;
										return;
									}

									// On failure, control falls through to the full scan, which
									// tries this device a second time.
									break;
								}
							}
						}
						
						/* Try every paired device until one succeeds. */
						for (BluetoothDevice device : pairedDevices) {
							mPrinterDevice = device;
							// Records each candidate's address. After a successful break it holds
							// the working device; if every device fails, it holds the last one
							// tried.
							mPrinterParam.setMacAddressBySDK(device.getAddress());

							if (process()) {
								break;
							}
						}
					}
					
				} else {
					mError = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
				}
				// Set on every path so a caller polling mIsThreadEnd knows the job is over.
				mIsThreadEnd = true;
			}
		}
	}

	/**
	 * In multi-print mode nothing is closed and true is returned, so the socket stays open for the
	 * next job. Otherwise it closes the streams and then the socket, clears mIsConnected, and
	 * pauses 500 ms after success or 6000 ms after an error. On IOException the error becomes
	 * ERROR_CLOSE_SOCKET_FAILED, replacing any earlier error, and END_SOCKET_CLOSE is not sent.
	 */
	@Override
	protected boolean closeConnection() {
		if (!mIsMultiPrint) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SOCKET_CLOSE);

			try {

				if (mInStream != null) {
					mInStream.close();
				}
				if (mOutStream != null) {
					mOutStream.close();
				}

				if (mBluetoothSocket != null) {
					mBluetoothSocket.close();
				}

				mIsConnected = false;

				if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
					wait(500);
				} else {
					wait(6000);
				}

			} catch (IOException e) {
				mError = PrinterInfo.ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in close method.");
				return false;
			}

			sendMessage(PrinterInfo.Msg.MESSAGE_END_SOCKET_CLOSE);
		}
		return true;
	}

	/**
	 * Delegates to closeConnection, so in multi-print mode it leaves the socket open.
	 */
	@Override
	public void cancel() {
		closeConnection();
	}

	/**
	 * Must be called before startCommunication; the thread and prepareConnection both use this
	 * adapter.
	 */
	public void setBluetooth(BluetoothAdapter adapter) {
		mBluetoothAdapter = adapter;
	}

	/**
	 * First of the three connection steps; while connected, all three return true at once. It
	 * creates the socket without connecting it, then stops any discovery before startConnection
	 * connects.
	 */
	public boolean prepareConnection() {
		if (!mIsConnected) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_COMMUNICATION);
			// Cleared so a later closeConnection does not close streams that belong to an earlier
			// socket.
			mInStream = null;
			mOutStream = null;
			/* create a BluetoothSocket */
			try {
				mBluetoothSocket = mPrinterDevice.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				mError = PrinterInfo.ErrorCode.ERROR_CREATE_SOCKET_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in createRfcommSocketToServiceRecord method.");
				return false;
			}
			mBluetoothAdapter.cancelDiscovery();
		}
		return true;
	}

	public boolean startConnection() {
		if (!mIsConnected) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_CONNECT);
			/* try to connect */
			try {
				wait(500);	
				mBluetoothSocket.connect();
			} catch (IOException e) {
				mError = PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in connect method.");
				Log.e("Brother Print SDK", e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * mIsConnected is set only in multi-print mode, so in single-job mode every job builds a new
	 * socket.
	 */
	public boolean setStream() {
		if (!mIsConnected) {
			wait(500);
			try {
				mOutStream = mBluetoothSocket.getOutputStream();
			} catch (IOException e) {
				mError = PrinterInfo.ErrorCode.ERROR_GET_OUTPUT_STREAM_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in getOutputStream method method.");
				return false;
			}

			try {
				mInStream = mBluetoothSocket.getInputStream();
			} catch (IOException e) {
				mError = PrinterInfo.ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
				Log.e("Brother Print SDK", "IOException is catched in getInputStream method method.");
				return false;
			}

			sendMessage(PrinterInfo.Msg.MESSAGE_END_CONNECTED);
			if (mIsMultiPrint) {
				mIsConnected = true;
			}
		}
		return true;
	}

	/**
	 * Only the two listed models do any I/O; every other model returns true. It writes
	 * CHECK_TRANSFER_MODE and reads a reply. If the reply's first byte is 1 it sends
	 * CHANGE_TRANSFER_MODE; any other value still returns true, and a null reply returns false.
	 */
	@Override
	public boolean enableTransferMode() {
		if (Parameter.mPrinter == PrinterInfo.Model.RJ_3050
				|| Parameter.mPrinter == PrinterInfo.Model.RJ_3150) {
			if ((mOutStream == null) || (mInStream == null)) {
				return false;
			}
			try {
				mOutStream.write(Template.CHECK_TRANSFER_MODE, 0,
						Template.CHECK_TRANSFER_MODE.length);
				mOutStream.flush();
			} catch (IOException e) {
				Log.e("BrotherAndroidSdk",
						"InterruptedException is catched in write method.");
				return false;
			}

			byte[] data = readResponse(10000, 1);
			if (data == null) {
				return false;
			}

			if (data[0] == 1) {
				try {
					mOutStream.write(Template.CHANGE_TRANSFER_MODE, 0,
							Template.CHANGE_TRANSFER_MODE.length);
					mOutStream.flush();
				} catch (IOException e) {
					Log.e("BrotherAndroidSdk",
							"InterruptedException is catched in write method.");
					return false;
				}

			}
		}
		return true;
	}

	/**
	 * Models other than MW_260 pass with no I/O. For MW_260 it reads the status and the battery
	 * level, then firmVersionCmd, a second status read and versionCheck must all succeed; any
	 * failing step returns false.
	 */
	@Override
	protected boolean isCheckedMW_260TypeA() {
		if (Parameter.mPrinter == PrinterInfo.Model.MW_260) {
			if (statusRequest()) {
				if (readPrinterStatus(10000)) {
					// A local Template, separate from the template field used by the transfer
					// methods.
					Template template = new Template();
					template.setStatusData(mStatusData32);

					mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
					if (!firmVersionCmd()) {
						return false;
					}
					if (readPrinterStatus(10000)) {
						template.setStatusData(mStatusData32);

						if( !template.versionCheck() ) {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	public boolean printStart() {
		if (prepareConnection()) {
			if (startConnection()) {
				if (setStream()) {
					// When statusRequestCheck is false, data is sent without a status query. After
					// a 10000 ms wait if there is no error, the method closes and returns true
					// even if mError was set.
					if (!statusRequestCheck()) {
						if (!mIsGetStatus && creatData()) {
							sendDataToPrinter();
						}
						if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
							wait(10000);
						}
						closeConnection();
						return true;
					}
					if (statusRequest()) {
						if (readPrinterStatus(5000)) {

							mpStatus.setStatusData(mStatusData32);

							if (!mIsGetStatus) {
								// Runs only for real jobs, after the status bytes have been stored
								// and before checkStatus is evaluated.
								waitForPaper();
							}

							if (mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK) {
								if (!mIsGetStatus) {
									if (creatData()) {
										sendDataToPrinter();
									}
								}

								closeConnection();
								return true;
							} else {
								mError = mpStatus.getError();
								// Any status error except ERROR_NOT_SAME_MODEL returns true, which
								// stops the thread's device scan. A model mismatch falls through
								// to return false, so the scan tries the next bonded device.
								if (mError != PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL) {
									closeConnection();
									return true;
								}
							}
						} else {
							mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
						}
					} else {
						mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					}
				}
			}
		}

		// closeConnection keeps the socket in multi-print mode; a device that failed is not kept.
		if (mIsMultiPrint && mBluetoothSocket != null) {
			try {
				mBluetoothSocket.close();
			} catch (IOException e) {
				Log.e("Brother Print SDK", "IOException is catched in close method.");
			}
		}
		// Cleared so the next process call builds a new socket instead of reusing this failed one.
		mIsConnected = false;
		closeConnection();
		return false;
	}

	/**
	 * The only one of these command writers that sets mError when its write fails.
	 */
	@Override
	protected boolean templateInitCmd() {
		try {
			mOutStream.write(Template.INIT_COMMAND, 0, Template.INIT_COMMAND.length);
			mOutStream.flush();
		} catch (IOException e) {
			mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			return false;
		}

		return true;
	}

	/**
	 * sendTemplateHeader ignores this result and writes the header either way.
	 */
	private boolean templateDownloadCmd() {
		try {
			mOutStream.write(Template.DOWNLOAD_COMMAND, 0, Template.DOWNLOAD_COMMAND.length);
			mOutStream.flush();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean templateFileStatusCmd() {
		try {
			mOutStream.write(Template.FILE_STATUS_COMMAND, 0, Template.FILE_STATUS_COMMAND.length);
			mOutStream.flush();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean firmVersionCmd() {
		try {
			// The command is sent only when status bytes 3 and 4 equal 0x32 and 0x34; otherwise
			// false is returned with nothing written.
			if (mStatusData32[3] == 0x32 && mStatusData32[4] == 0x34) {
				mOutStream.write(Template.FIRM_VERSION_COMMAND, 0,
						Template.FIRM_VERSION_COMMAND.length);
				mOutStream.flush();
			} else {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean sendTemplateHeader() {
		try {
			templateDownloadCmd();
			byte[] header = template.getTemplateHeader();
			mOutStream.write(header, 0, header.length);
			mOutStream.flush();
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * Leaves the connection open for the transfer. Returns true when the status read succeeds and
	 * either firmVersionCmd returns false or versionCheck passes. So a skipped firmware check
	 * passes here, unlike in isCheckedMW_260TypeA.
	 */
	@Override
	protected boolean transferSendCheck() {
		if (prepareConnection()) {
			if (startConnection()) {
				if (setStream()) {
					if (statusRequestCheck()) {
						if (statusRequest()) {
							if (readPrinterStatus(10000)) {

								template.setStatusData(mStatusData32);
								mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
								if (!firmVersionCmd()) {
									return true;
								}
								if (readPrinterStatus(10000)) {
									template.setStatusData(mStatusData32);

									if( template.versionCheck() ) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * templateSendSize counts bytes already sent across calls, and top_index is an absolute end,
	 * so each call sends at most top_index - templateSendSize bytes. Example: byteArrayToInt gives
	 * 500, top_index is 300 and templateSendSize is 0. The size is capped to 300 and sent as 200
	 * then 100, each block preceded by its 4-byte size, leaving templateSendSize at 300.
	 */
	@Override
	protected boolean sendTemplate(int top_index) {
		boolean result = true;
		byte[] temp = template.getTemplateData();

		try {
			int sendsize = template.byteArrayToInt();
			int index = 0;

			if (sendsize > (top_index - templateSendSize)) {
				sendsize = top_index - templateSendSize;
			}

			/* Send the data in blocks of at most 200 bytes, each preceded by its 4-byte size. */
			while (sendsize > 0) {
				int size = sendsize;
				if (sendsize > 200) {
					size = 200;
				}

				byte[] sendsize_byte = template.intToByteArray(size);
				mOutStream.write(sendsize_byte, 0, 4);
				mOutStream.write(temp, index, size);
				sendsize -= size;
				index += size;
				templateSendSize += size;
			}
		} catch (IOException e) {
			result = false;
		} catch (Exception e) {
			// Any other exception, such as a write past the end of temp, also gives false.
			result = false;
		}
		System.gc();
		return result;
	}

	/**
	 * mDataType 6 writes settings to the printer; 7 reads them into btPre. Besides an OK status,
	 * the four listed label, cassette and paper errors are accepted. Any failure without its own
	 * error becomes ERROR_COMMUNICATION_ERROR, and the connection is closed on every path.
	 */
	@Override
	protected boolean updateBleutoothSettingStart() {
		boolean ret = false;

		if (prepareConnection()) {
			if (startConnection()) {
				if (setStream()) {
					mError = PrinterInfo.ErrorCode.ERROR_NONE;

					if (!isCheckedMW_260TypeA()) {
						mError = PrinterInfo.ErrorCode.ERROR_PRINTER_SETTING_NOT_SUPPORTED;
						closeConnection();
						return false;
					}

					if (statusRequest()) {
						if (readPrinterStatus(5000)) {
							mpStatus.setStatusData(mStatusData32);
							if (mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK
									|| mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL
									|| mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_NO_CASSETTE
									|| mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_WRONG_CASSETTE_DIRECT
									|| mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY) {
								mError = PrinterInfo.ErrorCode.ERROR_NONE;

								Bluetooth_21 btSetting = new Bluetooth_21();

								if (mDataType == 6) {
									updatePrinterBluetoothSetting(btSetting);
									ret = true;
								} else if(mDataType == 7) {
									btPre = getBluetoothSettingFromPrinter(btSetting);
									ret = true;
								} else {
									mError = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
								}
							}
						}
					}
				}
			}
		}

		if (ret == false) {
			if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
		}

		closeConnection();

		return ret;
	}

	/**
	 * Type 2 is a template transfer, 6 and 7 are Bluetooth-setting jobs, and anything else is
	 * printed. A true result stops the thread from trying further devices.
	 */
	private boolean process() {
		boolean ret = false;
		if (mDataType == 2) {
			ret = transferStart();
		} else if ((mDataType == 6)
				|| (mDataType == 7)) {
			ret = updateBleutoothSettingStart();
		} else {
			ret = printStart();
		}
		return ret;
	}
}
