/*
 * Writes a job's generated data to a local file instead of a printer, on a worker thread started
 * by startCommunication. The thread resets the result fields, builds the printer model and
 * dispatches on mDataType. A transfer (type 2) always returns false here. Print jobs go through
 * creatData and sendDataToFile, which chooses the buffer by data type and passes it to
 * writeToFile. setSavePath must be called first; its fields are static, so every ComFile instance
 * shares one path.
 */
package com.obvovan.ptouch.sdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ComFile extends Communication {
	/**
	 * Static, so the last setSavePath call on any instance sets the path for all of them.
	 */
	private static String mSaveFolder;
	private static String mSaveFile;
	
	public void setSavePath(String folder, String fileName) {
		mSaveFolder = folder;
		mSaveFile = fileName;
	}
	
	@Override
	public void startCommunication() {
		mPrinterParam = new Parameter();
		CommunicationThread aThread = new CommunicationThread();
		aThread.start();
	}

	public class CommunicationThread extends Thread {
		@Override
		public void run() {
			mBattery = -1;
			mError = PrinterInfo.ErrorCode.ERROR_NONE;
			Arrays.fill(mStatusData32, (byte)0 );
			mIsThreadEnd = false;

			createPrinterModel(mPrinterParam.getModel());

			if (mDataType == 2) {
				transferStart();
			} else if ((mDataType == 6)
					|| (mDataType == 7)) {
				updateBleutoothSettingStart();
			} else {
				printStart();
			}
			mIsThreadEnd = true;
		}
	}

	@Override
	protected boolean transferStart() {
		return false;
	}
	
	private boolean printStart() {
		// A status-only request writes no file and returns false.
		if (!mIsGetStatus) {
			if (creatData()) {
				sendDataToFile();
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Nothing to close, since each file is opened and closed within writeToFile.
	 */
	@Override
	public void cancel() {
	}

	private void sendDataToFile() {
		boolean result = true;
		// Types 0 and 4 write the model's buffer up to getWriteSize; type 1 builds data from
		// mFilePath; types 3, 6 and 7 write mByteCommand. Any other type writes nothing, result
		// stays true, and PRINT_COMPLETE is sent if no earlier error is set.
		if (mDataType == 0) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			result = writeToFile(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize());
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 1) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
			PrintData pdfData = new PrintData();
			pdfData.createPrnData(mFilePath);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);

			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			result = writeToFile(pdfData.getBuffer(), pdfData.getBuffer().length);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if ((mDataType == 3)
				|| (mDataType == 6)
				|| (mDataType == 7)) {
			PrintData data = new PrintData(mByteCommand);
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			result = writeToFile(data.getBuffer(), data.getBuffer().length);
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		} else if (mDataType == 4) {
			sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
			result = writeToFile(mpModel.getPrintData().getBuffer(), mpModel.getWriteSize());
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
		}
		// A failed write sets ERROR_COMMUNICATION_ERROR, which turns the final message into
		// PRINT_ERROR.
		if (!result) {
			mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
		}
		if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
			sendMessage(PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE);
		} else {
			sendMessage(PrinterInfo.Msg.MESSAGE_PRINT_ERROR);
		}

		System.gc();
	}
	
	/**
	 * Any existing file is deleted first and rewritten from the start of the array. Exceptions are
	 * caught and leave result false.
	 */
	public boolean writeToFile(byte[] array, int size)
	{
		boolean result = false;

		// Returns true only when both folder and name are non-empty and the whole write succeeded.
		if( (mSaveFolder != null) && (mSaveFile != null) && !mSaveFolder.equals("") && !mSaveFile.equals("") )
		{
			File folder_file = new File(mSaveFolder);
			if( folder_file.exists() == false ) {
				// mkdir creates only the last path level; if a parent folder is missing, opening
				// the stream fails and false is returned.
				folder_file.mkdir();
			}
			
			
			File  writefile = new File(mSaveFolder + "/" + mSaveFile);
			
			if(writefile.exists() == true) {
				writefile.delete();
			}
			
			try {
				OutputStream out = new FileOutputStream(writefile);
				
				/* Write in chunks of 4096 bytes. */
				int  i = 0;
				// Example: size 10000 is written as 4096, 4096, and then 1808 by the final write.
				while(size > 4096){
					out.write(array, i, 4096);
					size -= 4096;
					i += 4096;
				}
				
				// The remainder is at most 4096 bytes; when size is 0 the file is left empty.
				out.write(array, i, size);
				out.close();
				result = true;

			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}

		return result;
	}
}
