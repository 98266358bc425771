/*
 * Drives a print or settings job over Android USB host bulk transfers. setUsbManager picks the
 * first attached device whose vendor and product IDs are in the table, and CommunicationThread
 * then opens it with setDevice. Depending on mDataType, the thread runs a print, template transfer
 * or Bluetooth-settings flow, then closes the connection. Writes go through WriteToEndPiont in
 * fixed-size chunks. Status replies are read into the shared mStatusData32 buffer, which mpStatus
 * or template parse after each read.
 */
package com.obvovan.ptouch.sdk;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ComUsb extends Communication{

	/**
	 * USB IDs checked by isBrotherPrinter; a device is accepted only when the vendor ID matches
	 * and the product ID is one of those listed below.
	 */
	private static final int VENDORID_BROTHER = 1273;
	private static final int PRODUCTID_QL580N = 8233;
	private static final int PRODUCTID_QL710W = 8259;
	private static final int PRODUCTID_QL720NW = 8260;
	private static final int PRODUCTID_PT_E550W = 8288;
	private static final int PRODUCTID_PT_P750W = 8290;
	private static final int PRODUCTID_RJ3050 = 8296;
	private static final int PRODUCTID_RJ3150 = 8297;
	private static final int PRODUCTID_MW145BT = 8251;
	private static final int PRODUCTID_MW260 =  8228;
	private static final int PRODUCTID_PJ522 = 8242;
	private static final int PRODUCTID_PJ523 = 8243;
	private static final int PRODUCTID_PJ562 = 8246;
	private static final int PRODUCTID_PJ563 = 8247;
	private static final int PRODUCTID_PJ663 = 8256;
	private static final int PRODUCTID_MW140BT = 8208;
	private static final int PRODUCTID_PJ520 = 8244;
	private static final int PRODUCTID_PJ560 = 8245;
	private static final int PRODUCTID_PJ662 = 8255;
	private static final int PRODUCTID_PJ622 = 8253;
	private static final int PRODUCTID_PJ623 = 8254;
	private static final int PRODUCTID_RJ4030 = 8261;
	private static final int PRODUCTID_RJ4040 = 8262;
	private static final int PRODUCTID_TD2020 = 8277;
	private static final int PRODUCTID_TD2120N = 8279;
	private static final int PRODUCTID_TD2130N = 8280;
	private static final int PRODUCTID_TD4100N = 8250;
	private static final int PRODUCTID_TD4000 = 8249;
	/**
	 * Static, so every instance shares the device and manager chosen by the last setUsbManager
	 * call.
	 */
	public static UsbDevice mDevice = null;
	public static UsbManager mUsbManager = null;
	private UsbDeviceConnection mConnection = null;
	private UsbEndpoint mEndPointOut = null;
	private UsbEndpoint mEndPointIn = null;
	/**
	 * Passed to WriteToEndPiont as a retry count, not milliseconds; readResponse also spends it as
	 * a millisecond budget.
	 */
	final int READ_WAIT_TIME = 5000;
	/**
	 * Pause in milliseconds between readResponse attempts, also subtracted from its budget on each
	 * retry.
	 */
	final int INPUTEP_WAIT_TIME = 500;
	/**
	 * Timeout in milliseconds for each outgoing bulkTransfer call.
	 */
	final int OUTPUTEP_WAIT_TIME = 2000;

	/**
	 * Sends length bytes as chunks of 1000 bytes, or 64 for label printers. readWaitTime is
	 * counted down once per full chunk attempt, so a transfer that returns 0 or less is retried
	 * without advancing until the count runs out. For example, 150 bytes on a label printer go out
	 * as 64 + 64 and then a final 22-byte transfer. The method succeeds only if that final
	 * transfer reports exactly the remaining length.
	 */
	private boolean WriteToEndPiont(byte[] data, int length,  int readWaitTime)
	{
		int oneLength = 1000;
		if(isLabelPrinter() == true){
			oneLength = 64;
		}

		byte[] send_data = new byte[oneLength];
		int sendLength = length;
		int currentPos = 0;
		int timeOut = readWaitTime;

		// Allow at least one retry per chunk
		if(readWaitTime < (data.length/oneLength+1)){
			// With 10000 bytes and 64-byte chunks, the bound becomes 10000/64+1 = 157 attempts
			// whenever readWaitTime is smaller.
			timeOut = (int)(data.length/oneLength+1);
		}

		while(sendLength > oneLength){
			// Copies a whole chunk from currentPos. After a short transfer, the next copy restarts
			// at the first unsent byte.
			System.arraycopy(data, currentPos, send_data, 0, send_data.length);
			int ret = mConnection.bulkTransfer(mEndPointOut, send_data, oneLength, OUTPUTEP_WAIT_TIME);
			if(ret > 0){
				sendLength = sendLength - ret;
				currentPos = currentPos + ret;
			}
			if(timeOut <=0){
				return false;
			}
			timeOut--;
		}

		System.arraycopy(data, currentPos, send_data, 0, sendLength);
		return sendLength == mConnection.bulkTransfer(mEndPointOut, send_data, sendLength, OUTPUTEP_WAIT_TIME);
	}

	/**
	 * Sends a status request and reads the reply into mStatusData32. Label printers and the two
	 * listed TD models get up to 6 reads of 10 s each, stopping once mpStatus reports the printer
	 * can accept data. Other models need only one successful read, with up to 60 s allowed.
	 */
	private boolean enablePrinting()
	{
		boolean ret = false;
		if(isLabelPrinter() == true || Parameter.mPrinter == PrinterInfo.Model.TD_4000 || Parameter.mPrinter == PrinterInfo.Model.TD_4100N){
			if(statusRequest() == true){
				for(int i=0; i<6; i++){
					if(readPrinterStatus(10000) == false){
						break;
					}
					mpStatus.setStatusData(mStatusData32);
					if(mpStatus.canSendUsbData() == true){
						ret = true;
						break;
					}
				}
			}
		}
		else{
			if(statusRequest() == true && readPrinterStatus(60000) == true){
				mpStatus.setStatusData(mStatusData32);
				ret = true;
			}
		}

		return ret;
	}

	private boolean isBrotherPrinter(UsbDevice device)
	{
		boolean ret = false;

		if(device == null){
			return ret;
		}

		if(device.getVendorId() == VENDORID_BROTHER){
			switch(device.getProductId()){
			case PRODUCTID_QL580N:
			case PRODUCTID_QL710W:
			case PRODUCTID_QL720NW:
			case PRODUCTID_PT_E550W :
			case PRODUCTID_PT_P750W :
			case PRODUCTID_RJ3050 :
			case PRODUCTID_RJ3150 :
			case PRODUCTID_MW145BT :
			case PRODUCTID_MW260 :
			case PRODUCTID_PJ522 :
			case PRODUCTID_PJ523 :
			case PRODUCTID_PJ562 :
			case PRODUCTID_PJ563 :
			case PRODUCTID_PJ663 :
			case PRODUCTID_MW140BT :
			case PRODUCTID_PJ520 :
			case PRODUCTID_PJ560 :
			case PRODUCTID_PJ662 :
			case PRODUCTID_PJ622 :
			case PRODUCTID_PJ623 :
			case PRODUCTID_RJ4030 :
			case PRODUCTID_RJ4040 :
			case PRODUCTID_TD2020 :
			case PRODUCTID_TD2120N :
			case PRODUCTID_TD2130N :
			case PRODUCTID_TD4000 :
			case PRODUCTID_TD4100N :
				ret = true;
				break;
			default:
				ret = false;
				break;
			}
		}

		return ret;
	}

	/**
	 * If status checking is on, waits for a usable status, reads the battery level, then builds
	 * and sends the job. Otherwise the data is sent without any reply, followed by a 10 s wait
	 * when no error was set. In status-only mode (mIsGetStatus), the job data is never created or
	 * sent.
	 */
	private boolean printStart()
	{
		boolean ret = true;

		if(statusRequestCheck() == true){
			if(enablePrinting() == false){
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
				ret = false;
			}else{
				if(mIsGetStatus == false){
					waitForPaper();
				}
				if(mpStatus.canUsbPrint() == true){
					mBattery = mpStatus.getBatteryLevel(mConnection, mEndPointIn, mEndPointOut);
					if(mIsGetStatus == false){
						if(creatData() == true){
							sendDataToPrinter();
						}
					}
				}else{
					mError = mpStatus.getError();
					ret = false;
				}
			}
		}else{
			if(mIsGetStatus == false){
				if(creatData() == true){
					sendDataToPrinter();
				}
			}

			if(mError == PrinterInfo.ErrorCode.ERROR_NONE){
				wait(10000);
			}
		}

		return ret;
	}

	/**
	 * Returns readData filled with readDataLength bytes, or null on bad arguments or when the time
	 * runs out. Each attempt overwrites the count instead of adding to it, so one transfer must
	 * deliver the whole reply. With a 5000 budget and 500 ms steps, there are up to 11 attempts.
	 */
	private byte[] readResponse(int readWaitTime, int readDataLength, byte[] readData)
	{
		byte[] inData = null;
		int currentDataLength = 0;
		int timeOut = readWaitTime;

		if(readDataLength <=0 || readData == null || readData.length < readDataLength){

		}
		else{
			inData = readData;

			while(currentDataLength < readDataLength){
				int ret = mConnection.bulkTransfer(mEndPointIn, inData, readDataLength, 1000);

				currentDataLength =  ret;
				if(readDataLength == ret){
					break;
				}
				if(timeOut <=0){
					inData = null;
					break;
				}
				timeOut = timeOut - INPUTEP_WAIT_TIME;
				wait(INPUTEP_WAIT_TIME);
			}

			if(currentDataLength != readDataLength){
				inData = null;
			}

		}
		return inData;
	}

	/**
	 * Opens interface 0 of the chosen device. In multi-print mode, mIsConnected keeps the
	 * connection for later jobs, and setDevice then returns true without reopening.
	 */
	private boolean setDevice()
	{
		boolean ret = false;

		if(mIsConnected == true){
			ret = true;
		}else{
			sendMessage(PrinterInfo.Msg.MESSAGE_START_CONNECT);
			mConnection = null;
			mEndPointOut = null;
			mEndPointIn = null;
			if(mDevice != null && mUsbManager != null && mDevice.getInterfaceCount() != 0 ){
				UsbInterface usbIf = mDevice.getInterface(0);
				for(int i=0; i<usbIf.getEndpointCount(); i++){
					UsbEndpoint ep = usbIf.getEndpoint(i);
					// Only bulk endpoints are used; if several exist for one direction, the last
					// one found wins.
					if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){
						if(ep.getDirection() == UsbConstants.USB_DIR_OUT){
							mEndPointOut = ep;
						}else{
							mEndPointIn = ep;
						}
					}
				}
				// An input endpoint is only needed when the status is read back
				if((mEndPointOut != null && mEndPointIn != null)
						|| (statusRequestCheck() == false && mEndPointOut != null)){
					mConnection = mUsbManager.openDevice(mDevice);
					// The claim is forced so the interface can be taken even if another driver
					// holds it; on failure the partly opened connection is closed.
					if(mConnection != null && mConnection.claimInterface(usbIf, true) == true){
						sendMessage(PrinterInfo.Msg.MESSAGE_END_CONNECTED);
						if(mIsMultiPrint){
							mIsConnected = true;
						}
						ret = true;
					}else{
						closeConnection();
					}
				}
			}
		}
		return ret;
	}

	private boolean templateDownloadCmd()
	{
		return WriteToEndPiont(Template.DOWNLOAD_COMMAND, Template.DOWNLOAD_COMMAND.length, READ_WAIT_TIME);
	}

	@Override
	public void cancel()
	{
		closeConnection();
	}

	@Override
	protected boolean closeConnection()
	{
		// In multi-print mode the connection stays open, so cancel has no effect there.
		if(mIsMultiPrint == false && mConnection != null){
			mConnection.close();
			mIsConnected = false;
			mConnection = null;
		}
		return true;
	}

	@Override
	public boolean dataTransfer()
	{
		boolean result = false;

		// Types 0 and 4 send the model's prepared buffer up to getWriteSize, type 1 builds data
		// from mFilePath, and types 3, 6 and 7 send mByteCommand. Any other type returns false.
		if(mDataType == 0){
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			// The 60*1000 here is a retry bound for WriteToEndPiont, not a time.
			result = WriteToEndPiont(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize(), 60*1000);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		}else if(mDataType == 1){
			sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
			PrintData printData = new PrintData();
			printData.createPrnData(mFilePath);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			result = WriteToEndPiont(printData.getBuffer(), printData.getBuffer().length, 60*1000);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		}else if(mDataType == 3 ||
				mDataType == 6 ||
				mDataType == 7){
			PrintData printData = new PrintData(mByteCommand);
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			result = WriteToEndPiont(printData.getBuffer(), printData.getBuffer().length, 60*1000);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		}else if(mDataType == 4){
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			result = WriteToEndPiont(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize(), 60*1000);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		}
		return result;
	}

	@Override
	protected boolean enableTransferMode()
	{
		boolean res = true;

		// Only for these two models: asks for the transfer mode, reads a one-byte reply, and sends
		// the change command when that byte is 0x01. Any other reply byte leaves res true.
		if(Parameter.mPrinter == PrinterInfo.Model.RJ_3050 || Parameter.mPrinter == PrinterInfo.Model.RJ_3150) {
			if (WriteToEndPiont(Template.CHECK_TRANSFER_MODE, Template.CHECK_TRANSFER_MODE.length, READ_WAIT_TIME)) {

				byte[] readData = readResponse(10000, 1);

				if (readData != null) {
					if (readData[0] == (byte) 0x01) {
						res = WriteToEndPiont(Template.CHANGE_TRANSFER_MODE, Template.CHANGE_TRANSFER_MODE.length, READ_WAIT_TIME);
					}
				} else {
					res = false;
				}
			}
		}

		return res;
	}

	@Override
	protected boolean firmVersionCmd() {
		boolean res = false;
		// Bytes 3 and 4 of the last status reply decide whether the firmware-version request is
		// sent; otherwise false is returned and nothing is written.
		if (mStatusData32[3] == (byte) 0x32 && mStatusData32[4] == (byte) 0x34) {
			res = WriteToEndPiont(Template.FIRM_VERSION_COMMAND, Template.FIRM_VERSION_COMMAND.length, READ_WAIT_TIME);
		}
		return res;
	}

	public UsbDevice getUsbDevice()
	{
		return mDevice;
	}

	@Override
	protected boolean isCheckedMW_260TypeA() {
		boolean res = false;
		if (Parameter.mPrinter == PrinterInfo.Model.MW_260) {
			if (statusRequest() == true && readPrinterStatus(10000) == true) {
				Template t = new Template();
				t.setStatusData(mStatusData32);
				mBattery = mpStatus.getBatteryLevel(mConnection, mEndPointIn, mEndPointOut);
				if (firmVersionCmd() == true) {
					if (readPrinterStatus(10000) == true) {
						t.setStatusData(mStatusData32);
						res = t.versionCheck();
					}
				}
			}
		}
		else{
			res = true;
		}
		return res;
	}

	@Override
	public boolean readData(int readDataSize, byte[] readData, int timeout)
	{
		byte[] ret;
		boolean result = false;

		// The caller's buffer must hold readDataSize bytes; otherwise the error is set and nothing
		// is read.
		if(readData == null || readData.length < readDataSize){
			mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
		}
		else{
			ret = readResponse(READ_WAIT_TIME, readDataSize, readData);

			if(ret != null){
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean readPrinterStatus(int timeout)
	{
		boolean result = false;
		int timeOut = timeout;
		int currentDataLength = 0;
		sendMessage(PrinterInfo.Msg.MESSAGE_START_READ_PRINTER_STATUS);
		while(currentDataLength <mStatusData32.length){
			int ret = mConnection.bulkTransfer(mEndPointIn, mStatusData32, mStatusData32.length, 1000);
			if(mStatusData32.length == ret){
				currentDataLength = ret;
				result = true;
				break;
			}
			currentDataLength = ret;
			if(timeOut <=0){
				break;
			}
			timeOut = timeOut - 100;
			wait(100);
		}

		if(currentDataLength == mStatusData32.length){
			result = true;
			sendMessage(PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);
		}

		return result;
	}

	@Override
	protected boolean sendTemplate(int oneLength)
	{
		byte[] data = template.getTemplateData();
		int dataLength = template.byteArrayToInt();
		int currentPos = 0;

		if(dataLength > (oneLength-templateSendSize)){
			dataLength = oneLength-templateSendSize;
		}

		while(dataLength > 0){
			int sendLength = 200;
			if(dataLength < sendLength){
				sendLength = dataLength;
			}

			/* Send Data Size */
			byte[] sendData = template.intToByteArray(sendLength);
			if(WriteToEndPiont(sendData, sendData.length, READ_WAIT_TIME) == false){
				return false;
			}

			/* Send Data. */
			sendData = new byte[sendLength];
			System.arraycopy(data, currentPos, sendData, 0, sendData.length);
			if(WriteToEndPiont(sendData, sendData.length, READ_WAIT_TIME) == false){
				return false;
			}

			dataLength -= sendLength;
			currentPos +=sendLength;
			templateSendSize += sendLength;
		}
		System.gc();
		return true;
	}

	@Override
	protected boolean sendTemplateHeader()
	{
		boolean ret = false;
		if(templateDownloadCmd() == true){

			byte[] header = template.getTemplateHeader();
			if(WriteToEndPiont(header, header.length, READ_WAIT_TIME) == true){
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Clears any earlier device first, so a null manager or no matching device leaves mDevice
	 * null.
	 */
	public boolean setUsbManager(UsbManager usbManager)
	{
		mDevice = null;
		mUsbManager = usbManager;

		if(mUsbManager == null){
			return false;
		}

		for(UsbDevice dev : mUsbManager.getDeviceList().values()){
			if(isBrotherPrinter(dev) == true){
				mDevice = dev;
				return true;
			}
		}
		return false;
	}
	@Override
	public void startCommunication()
	{
		// Each call starts a new worker thread with a fresh Parameter; the job then runs
		// asynchronously.
		mPrinterParam = new Parameter();
		CommunicationThread cThread = new CommunicationThread();
		cThread.start();
	}

	@Override
	public boolean statusRequest()
	{
		byte[] statusCommand = {0x1b, 0x69, 0x53};

		sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_STATUS_REQUEST);
		if(WriteToEndPiont(statusCommand, statusCommand.length, READ_WAIT_TIME) == false){
			return false;
		}

		sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_STATUS_REQUEST);

		return true;
	}

	@Override
	protected boolean templateFileStatusCmd()
	{
		return WriteToEndPiont(Template.FILE_STATUS_COMMAND, Template.FILE_STATUS_COMMAND.length, READ_WAIT_TIME);
	}

	@Override
	protected boolean templateInitCmd()
	{
		return WriteToEndPiont(Template.INIT_COMMAND, Template.INIT_COMMAND.length, READ_WAIT_TIME);
	}

	@Override
	protected boolean transferSendCheck() {
		if (statusRequest() == true && readPrinterStatus(10000) == true) {
			template.setStatusData(mStatusData32);
			mBattery = mpStatus.getBatteryLevel(mConnection, mEndPointIn, mEndPointOut);
			if (firmVersionCmd() == false) {
				return true;
			}
			if (readPrinterStatus(10000) == true) {
				template.setStatusData(mStatusData32);
				if (template.versionCheck() == true) {
					return true;
				}
			}
		}
		mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
		return false;
	}

	public class CommunicationThread extends Thread{
		@Override
		public void run() {
			// Resets the battery level, error and status buffer so results from an earlier job
			// cannot leak into this one.
			mBattery = -1;
			mError = PrinterInfo.ErrorCode.ERROR_NONE;
			Arrays.fill(mStatusData32, (byte) 0x00);
			mIsThreadEnd = false;
			// The printer model must be created before setDevice, since later steps use
			// isLabelPrinter and mpStatus.
			createPrinterModel(mPrinterParam.getModel());

			if(setDevice() == false){
				mError = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
			}else{
				if(mDataType == 2){
					transferStart();
				}else if(mDataType == 6 ||
						mDataType == 7){
					updateBleutoothSettingStart();
				}else{
					printStart();
				}
			}

			// Runs on every path, including a failed setDevice, before mIsThreadEnd marks the job
			// done.
			closeConnection();

			mIsThreadEnd = true;
		}
	}
	@Override
	protected boolean updateBleutoothSettingStart()
	{
		mError = PrinterInfo.ErrorCode.ERROR_NONE;
		boolean ret = false;

		if(isCheckedMW_260TypeA() == false){
			mError = PrinterInfo.ErrorCode.ERROR_PRINTER_SETTING_NOT_SUPPORTED;
		}
		else{
			if(statusRequest() == true &&  readPrinterStatus(5000) == true){
				mpStatus.setStatusData(mStatusData32);
				Status.ProcessStatus status = mpStatus.checkStatus();

				// Besides a normal reply, the listed media errors still let settings proceed,
				// since they do not block a settings exchange.
				if(status == Status.ProcessStatus.PROCESS_REPLY_OK 	||
						mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL 		||
						mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_NO_CASSETTE 		||
						mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_WRONG_CASSETTE_DIRECT 	||
						mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY){

						Bluetooth_21 b = new Bluetooth_21();

					// Type 6 writes settings to the printer; type 7 reads them into btPre.
					if(mDataType == 6){
						updatePrinterBluetoothSetting(b);
						ret = true;
					}
					else if(mDataType == 7){
						BluetoothPreference btPreX = getBluetoothSettingFromPrinter(b);
						btPre = btPreX;
						ret = true;
					}
					else{
						mError = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
					}
				}
			}
			// Ensures that a failure with no specific cause still reports a communication error.
			if(ret == false && mError == PrinterInfo.ErrorCode.ERROR_NONE){
				mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
			}
		}
		return ret;
	}
}
