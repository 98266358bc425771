/*
 * Drives one printer link: print data, commands and status requests go out on mOutStream, and
 * replies come back from mInStream on helper threads. While a helper thread reads, the calling
 * thread polls the shared mIsRead flag in 100 ms or 1 s steps. On timeout it closes the input
 * stream and waits for the reader to end, and mReadSucceed and mError carry the result back.
 * createPrinterModel picks the status parser and data model that the status and data calls use,
 * creatData builds the print data, and sendDataToPrinter sends copies and checks status between
 * them. Progress goes to an optional Handler, and template transfer and Bluetooth setting updates
 * reuse the same write and read paths.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class Communication
{
  /**
   * Every write in this class goes through this stream: dataTransfer, statusRequest and the
   * template file list command.
   */
  public OutputStream mOutStream;
  /**
   * Only the helper threads below read it; each waiting method closes it on timeout before waiting
   * for the reader to finish.
   */
  public InputStream mInStream;
  /**
   * Outcome of the last helper-thread read: set true when a read starts, false on an IOException
   * or bad arguments; waiters consult it only after mIsRead drops.
   */
  public boolean mReadSucceed;
  /**
   * Copied into Message.what for every progress message sent by sendMessage.
   */
  public int mMsgType;
  /**
   * Fixed 32-byte status reply filled by ReadThread, then handed to mpStatus or template through
   * setStatusData.
   */
  public byte[] mStatusData32 = new byte[32];
  /**
   * Chooses how data is built and sent: 0 from mBitmap and 4 from mFilePath via mpModel, 1 and 2
   * from mFilePath through PrintData, and 3, 6 and 7 from mByteCommand.
   */
  public int mDataType;
  public String mFilePath;
  /**
   * True while a helper reader runs; callers set it before start() so a poll right after start
   * cannot take a stale false for completion. All readers share it, so only one read may be in
   * flight at a time.
   */
  public boolean mIsRead;
  /**
   * Stays -1 until a status read made right after statusRequest fetches the battery level.
   */
  public int mBattery = -1;
  public Parameter mPrinterParam;
  /**
   * Raw command bytes that dataTransfer sends when mDataType is 3, 6 or 7; responseFromPrinter and
   * updatePrinterBluetoothSetting overwrite it.
   */
  public ArrayList<Byte> mByteCommand = null;
  public Handler mHandler;
  public Bitmap mBitmap;
  public int mPDFPageNum = 1;
  /**
   * Holds up to 99 template headers from ReadTemplateHeaderThread; each slot has 128 bytes but
   * only the first 64 are filled.
   */
  public byte[][] mTemplateHeader = new byte[99][128];
  /**
   * Number of valid entries in mTemplateHeader, capped at 99.
   */
  public int mHeaderNo = 0;
  public BluetoothPreference btPre = null;
  public PrinterModel mpModel;
  public ErrorCode mError;
  public Status mpStatus;
  ReadThread mReadStatus;
  ReadTemplateHeaderThread mReadTemplateHeader;
  public boolean mIsThreadEnd;
  /**
   * Bytes of the current template file sent so far; templateTransfer resets it to 0 for each file
   * and loops until it reaches the file size.
   */
  int templateSendSize = 0;
  Template template;
  boolean mIsMultiPrint = false; // Using multi print function flag
  boolean mIsConnected = false;
  /**
   * Checked before creating data, before each copy and before writes; once it is set, those steps
   * record ERROR_CANCEL.
   */
  boolean mIsCancel = false;
  public boolean mIsGetStatus;
  /**
   * Set by statusRequest and cleared by ReadThread after it reads the battery, so the battery is
   * queried at most once per status request.
   */
  boolean mCanReadBattery = false;
  
  /**
   * Reads exactly 32 status bytes into mStatusData32 on its own thread, while readPrinterStatus
   * polls mIsRead to learn when it is done.
   */
  public class ReadThread extends Thread {
    public void run() {
      mIsRead = true;
      mReadSucceed = true;
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_READ_PRINTER_STATUS);
      int readSize = 0;
      try {
        // A single read may return fewer bytes than asked, so this loops until all 32 arrive; a
        // count of zero or less is simply retried, and only an IOException leaves early.
        while (readSize < Communication.this.mStatusData32.length) {
          int available = Communication.this.mInStream.read(Communication.this.mStatusData32, readSize, Communication.this.mStatusData32.length - readSize);
          if (available > 0) {
            readSize += available;
          }
        }
        // The battery is read only after a fresh statusRequest; the status bytes are stored in
        // mpStatus first, and the extra exchange with the printer counts against the caller's
        // timeout.
        if (Communication.this.mCanReadBattery) {
          mpStatus.setStatusData(mStatusData32);
          mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
          mCanReadBattery = false;
        }
      } catch (IOException e) {
        Log.e("Brother Print SDK", "IOException is catched in read method.");
        mReadSucceed = false;
      }
      // The 1 s pause also runs after a failure, so every status read takes at least about a
      // second before mIsRead clears.
      try {
        Thread.sleep(1000L);
      } catch(InterruptedException e) { 
        Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
      }
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);
      // Clearing mIsRead last tells the polling thread that mReadSucceed and the buffer are final.
      mIsRead = false;
    }
  }
  
  /**
   * Reads a fixed number of bytes into the caller's array for readResponse; its constructor sets
   * the shared flags on the caller's thread before start.
   */
  public class ReadResposeThread extends Thread {
    byte[] rev;
    int readSize = 0;

    public ReadResposeThread(byte[] data, int size)
    {
      Communication.this.mIsRead = true;
      Communication.this.mReadSucceed = true;
      rev = data;
      readSize = size;
    }
    public void run() {
      // A null buffer, or a size outside 1 to the buffer length, clears both flags at once without
      // progress messages, so readResponse returns null.
      if (rev == null || readSize > rev.length || readSize <= 0) {
        Communication.this.mReadSucceed = false;
        Communication.this.mIsRead = false;
      } else {
        sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_READ_PRINTER_STATUS);
        int currentSize = 0;
        try {
          while (currentSize < readSize) {
            int available = Communication.this.mInStream.read(rev, currentSize, readSize - currentSize);
            if (available > 0) {
              currentSize += available;
            }
          }
        } catch (IOException e) {
          Log.e("Brother Print SDK", "IOException is catched in read method.");
          Communication.this.mReadSucceed = false;
        }
        try {
          Thread.sleep(1000L);
        } catch(InterruptedException e) { 
          Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
        }
        sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);
        mIsRead = false;
      }
    }
  }
  
  /**
   * Reader used by readData that sends no progress messages but records ERROR_COMMUNICATION_ERROR
   * in mError on bad arguments or an IOException.
   */
  public class ReadBinaryDataThread extends Thread {
    byte[] readBuffer;
    int readByte = 0;

    public ReadBinaryDataThread(int readSize, byte[] readBuffer)
    {
      this.readByte = readSize;
      this.readBuffer = readBuffer;
    }
    public void run() {
      // A size larger than the buffer is refused; a size of 0 or less skips the read loop and
      // counts as success.
      if (readBuffer == null || readBuffer.length < readByte) {
        mReadSucceed = false;
        mIsRead = false;
        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      } else {
        mIsRead = true;
        mReadSucceed = true;
        int currentSize = 0;
        try {
          while (currentSize < readByte) {
            int available = mInStream.read(readBuffer, currentSize, readByte - currentSize);
            if (available > 0) {
              currentSize += available;
            }
          }
        } catch (IOException e) {
          mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
          Log.e("Brother Print SDK", "IOException is catched in read method. IOException = " + e);
          mReadSucceed = false;
        }
        try {
          sleep(1000L);
        } catch(InterruptedException e) { Log.e("Brother Print SDK", "InterruptedException is catched in sleep method."); }
        mIsRead = false;
      }
    }
  }
  
  /**
   * Reads a header count and then that many 64-byte template headers into mTemplateHeader,
   * reporting through mIsRead and mReadSucceed.
   */
  public class ReadTemplateHeaderThread extends Thread { public ReadTemplateHeaderThread() {
      super();
    }

  public void run()
    {
      mIsRead = true;
      mReadSucceed = true;
      mHeaderNo = 0;
      try {
        byte[] headerNum = new byte[2];
        // The 2-byte prefix is read in full but only its first byte gives the count, so at most
        // 255 headers can be announced.
        for (int readSize = 0; readSize < headerNum.length;) {
          int available = mInStream.read(headerNum, readSize, headerNum.length - readSize);
          if (available > 0) {
            readSize += available;
          }
        }
        mHeaderNo = (headerNum[0] & 0xFF);
        
        // With a count of 0, nothing more is read and mTemplateHeader keeps whatever it held
        // before.
        if (mHeaderNo > 0) {
          // Each template header is 64 bytes long
          int headerSize = mHeaderNo * 64;
          byte[] readHeader = new byte[headerSize];
          for (int currentSize = 0; currentSize < headerSize;) {
            int available2 = mInStream.read(readHeader, currentSize, readHeader.length - currentSize);
            if (available2 > 0) {
              currentSize += available2;
            }
          }
          // All announced bytes are read before the count is clamped, so the stream is drained;
          // for example, a count of 120 reads 7680 bytes but stores only the first 99 headers.
          if (mHeaderNo > mTemplateHeader.length) {
            mHeaderNo = mTemplateHeader.length;
          }
          // Each 64-byte header goes to the start of its 128-byte slot; for example, header 2
          // comes from bytes 128 to 191.
          for (int i = 0; i <= mHeaderNo - 1; i++) {
            System.arraycopy(readHeader, i * 64, mTemplateHeader[i], 0, 64);
          }
        }
      } catch (IOException e) {
        Log.e("Brother Print SDK", "IOException is catched in read method.");
        mReadSucceed = false;
      }
      mIsRead = false;
    }
  }
  
  /**
   * Boxes each byte so a command can be stored in mByteCommand; an empty array gives an empty
   * list.
   */
  protected ArrayList<Byte> addByteCommand(byte[] command) {
    ArrayList<Byte> result = new ArrayList<Byte>();
    for (byte commandByte : command) {
      result.add(Byte.valueOf(commandByte));
    }
    return result;
  }
  
  /**
   * Pairs a status parser with a data model by model family and then tells the parser the exact
   * model. Models outside these groups leave both fields as they were, so in that case mpStatus
   * must already be set for the final call.
   */
  public void createPrinterModel(com.obvovan.ptouch.sdk.PrinterInfo.Model printer) {
    switch (printer)
    {
    case RJ_3050: 
    case RJ_3150: 
    case RJ_4030: 
    case RJ_4040: 
      mpStatus = new RjStatus();
      mpModel = new PrinterRJ();
      break;
    case PJ_523: 
    case PJ_522: 
    case PJ_520: 
    case PJ_560: 
    case PJ_562: 
    case PJ_563: 
    case PJ_622:
    case PJ_623:
    case PJ_662:
    case PJ_663:
      mpStatus = new PjStatus();
      mpModel = new PrinterPocketJet();
      break;
    case MW_140BT: 
    case MW_145BT: 
    case MW_260: 
      mpStatus = new MwStatus();
      mpModel = new PrinterMPrint();
      break;
    case PT_E550W: 
    case PT_P750W: 
      mpStatus = new PTStatus();
      mpModel = new PrinterPT();
      break;
    case QL_580N: 
    case QL_710W: 
    case QL_720NW: 
      mpStatus = new QlStatus();
      mpModel = new PrinterQL();
      break;
    case TD_2020: 
    case TD_2120N: 
    case TD_2130N: 
    case TD_4000: 
    case TD_4100N: 
      mpStatus = new TdStatus();
      mpModel = new PrinterTD();
    }
    mpStatus.setModel(printer);
  }
  
  /**
   * Default hook used by templateTransfer and intiTemplate; returning false would make them fail
   * with ERROR_COMMUNICATION_ERROR.
   */
  protected boolean enableTransferMode()
  {
    return true;
  }
  
  public abstract void startCommunication();
  
  /**
   * True only for PJ_622, PJ_623, PJ_662 and PJ_663; for these, sendDataToPrinter treats
   * paper-empty as a reprint rather than a stop.
   */
  public boolean isPJ600() {
    switch (this.mPrinterParam.getModel()) {
    case PJ_622: return true;
    case PJ_623: return true;
    case PJ_662: return true;
    case PJ_663: return true;
    }
    return false;
  }

  /**
   * The default reports the port as unsupported and fails.
   */
  protected boolean updateBleutoothSettingStart()
  {
    mError = ErrorCode.ERROR_PORT_NOT_SUPPORTED;
    return false;
  }
  
  /**
   * An int overload, separate from Object.wait(long); an interrupt during the sleep calls cancel()
   * instead of rethrowing.
   */
  public void wait(int time) {
    try { Thread.sleep(time); } catch(InterruptedException e) {
      Log.e("Brother Print SDK", "InterruptedException is catched in wait method.");
      cancel();
    }
  }
  
  /**
   * Judges the status data already held by mpStatus, and polls only on paper-empty or
   * feed/cassette-empty. It makes at most ten polls and stops on an OK reply or on a failed
   * request or 5 s read. After ten misses, mError keeps the paper error.
   */
  public void waitForPaper()
  {
    this.mpStatus.checkStatus();
    this.mError = this.mpStatus.getError();
    if ((this.mError == ErrorCode.ERROR_PAPER_EMPTY) || (this.mError == ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY)) {
      // Poll the printer until paper is set, up to ten times
      for (int i = 0; i < 10; i++) {
        sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_PAPER_EMPTY);
        if (!statusRequest() || !readPrinterStatus(5000)) {
          this.mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
          return;
        }
        // Fresh bytes must reach mpStatus before checkStatus, or the old reply would be judged
        // again.
        this.mpStatus.setStatusData(this.mStatusData32);
        if (this.mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK) {
          this.mError = this.mpStatus.getError();
          return;
        }
        wait(1000);
      }
    }
  }
  
  /**
   * Polls up to 20 times and returns true only on an OK reply. A paper error repeats the poll
   * after a message and a 1 s wait. Any other error, or a failed request or read, stops at once
   * with false and mError set.
   */
  public boolean waitForPaperPrinting()
  {
    boolean ret = false;
    for (int i = 0; i < 20; i++) {
      if (!statusRequest()) {
        this.mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
        break;
      }
      if (!readPrinterStatus(5000)) {
        this.mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
        break;
      }
      this.mpStatus.setStatusData(this.mStatusData32);
      Status.ProcessStatus processStatus = this.mpStatus.checkStatus();
      this.mError = this.mpStatus.getError();
      if (processStatus == Status.ProcessStatus.PROCESS_REPLY_OK) {
        ret = true;
        break;
      }
      if ((this.mError != ErrorCode.ERROR_PAPER_EMPTY) && (this.mError != ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY)) {
        break;
      }
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_PAPER_EMPTY);
      wait(1000);
    }
    return ret;
  }
  
  /**
   * Runs a whole template transfer and closes the connection afterwards even when
   * transferSendCheck fails. An error already in mError takes precedence; otherwise the template's
   * own error decides. Only ERROR_NONE sends the end message and returns true.
   */
  protected boolean transferStart() { template = new Template();
    if (transferSendCheck()) {
      templateTransfer();
    }
    closeConnection();
    if (mError == ErrorCode.ERROR_NONE)
      mError = template.getError();
    boolean ans = false;
    
    if (mError != ErrorCode.ERROR_NONE) {
    } else {
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_SEND_TEMPLATE);
      ans = true;
    }
    
    return ans;
  }
  
  /**
   * Posts progress to mHandler when one is set, with what taken from mMsgType and obj holding the
   * enum name; with no handler the message is dropped.
   */
  public void sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg message) { if (mHandler != null) {
      Message msg = new Message();
      msg.what = mMsgType;
      msg.obj = message.toString();
      mHandler.sendMessage(msg);
    }
  }
  
  protected boolean isCheckedMW_260TypeA()
  {
    return true;
  }
  
  /**
   * Reads readSize bytes into buffer on a ReadBinaryDataThread and returns true only if the read
   * finished within timeOut and succeeded. Time is checked in 100 ms steps: 10000 gives 100
   * checks, and a value under 100 gives none. On timeout it closes the input stream, blocks until
   * the reader ends and returns false.
   */
  public boolean readData(int readSize, byte[] buffer, int timeOut) {
    boolean isReadTimeout = false;
    ReadBinaryDataThread readThread = new ReadBinaryDataThread(readSize, buffer);
    // Set before start so the first poll cannot see a false left over from an earlier read.
    mIsRead = true;
    readThread.start();
    for (int i = 0; i < timeOut / 100; i++) {
      try {
        Thread.sleep(100L);
      } catch(InterruptedException e) {
      }
      if (mIsRead) {
      } else {
        while (readThread.isAlive()) {
          try { Thread.sleep(100L);
          } catch(InterruptedException e) {
          }
        }
        if (mReadSucceed) {
          isReadTimeout = true;
        }
        return isReadTimeout;
      }
    }
    // Closing the stream happens before the wait below, which blocks until the reader thread ends,
    // however long that takes.
    try
    {
      mInStream.close();
    } catch (IOException e) {
      Log.e("Brother Print SDK", "readData InStream timeout. e = " + e.getMessage());
    }
    while (readThread.isAlive()) {
      try { Thread.sleep(100L);
      } catch(InterruptedException e) {
        Log.e("Brother Print SDK", "readData InStream timeout. e = " + e.getMessage());
      }
    }

    return isReadTimeout;
  }
  
  /**
   * Reads one 32-byte status reply with a ReadThread and returns true only on a successful read
   * within timeOut, checked in 100 ms steps; callers then pass mStatusData32 to setStatusData.
   * ReadThread sleeps 1 s before clearing mIsRead, so a timeout near 1000 ms can expire even when
   * the reply has already arrived.
   */
  public boolean readPrinterStatus(int timeOut) {
    boolean isGetStatusTimeOut = false;
    mReadStatus = new ReadThread();
    mIsRead = true;
    mReadStatus.start();
    for (int i = 0; i < timeOut / 100; i++) {
      try {
        Thread.sleep(100L);
      } catch(InterruptedException e) {
      }
      if (Communication.this.mIsRead) {
      } else {
        while (mReadStatus.isAlive()) {
          try {
            Thread.sleep(100L);
          } catch(InterruptedException e) {
          }
        }
        mReadStatus = null;
        if (Communication.this.mReadSucceed) {
          isGetStatusTimeOut = true;
        }
        return isGetStatusTimeOut;
      }
    }
    // On timeout the stream is closed, the method waits for the reader to exit, and it returns
    // false.
    try
    {
      Communication.this.mInStream.close();
    } catch (IOException localIOException) {
    }
    while (Communication.this.mReadStatus.isAlive()) {
      try { Thread.sleep(100L);
      } catch(InterruptedException localInterruptedException) {
      }
    }
    Communication.this.mReadStatus = null;
    return isGetStatusTimeOut;
  }
  
  /**
   * Reads the printer's current SSP and power-save settings and asks parent for a change command
   * built from btPre and those settings. A null command means nothing to send and counts as
   * success; after a send it waits parent.updateWaitTime. writeData sends mByteCommand only when
   * mDataType is 3, 6 or 7.
   */
  protected boolean updatePrinterBluetoothSetting(Bluetooth_21 parent)
  {
    boolean ret = false;
    
    BluetoothPreference bluetoothSettings;
    if ((bluetoothSettings = getBluetoothSettingFromPrinter(parent)) == null) {
      return false;
    }
    byte[] btSettings;
    if ((btSettings = parent.createSettingChangeCommand(btPre, bluetoothSettings)) == null) {
      ret = true;
    } else {
      mByteCommand = addByteCommand(btSettings);
      
      if (writeData()) {
        wait(parent.updateWaitTime);
        ret = true;
      }
    }
    
    return ret;
  }
  
  /**
   * Queries two settings in turn; in each reply only the last byte, at resSize - 1, carries the
   * value. A missing reply sets ERROR_COMMUNICATION_ERROR and returns null, so no half-filled
   * settings come back.
   */
  protected BluetoothPreference getBluetoothSettingFromPrinter(Bluetooth_21 parent) { BluetoothPreference printerBtSettings = null;
    
    printerBtSettings = new BluetoothPreference();
    
    Bluetooth_21.ResponseCommand command;
    byte[] response;
    command = parent.createResponseEnabelSspCommand();
    if ((response = responseFromPrinter(command.resCommand, command.resSize)) == null) {
      mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      return null;
    }
    printerBtSettings.enableSsp = BluetoothPreference.SSP.getSsp(response[(command.resSize - 1)]);
    
    command = parent.createResponsePowerSaveModeCommand();
    if ((response = responseFromPrinter(command.resCommand, command.resSize)) == null) {
      mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      return null;
    }
    printerBtSettings.powerMode = BluetoothPreference.PowerSaveMode.getPowerSaveMode(response[(command.resSize - 1)]);
    
    return printerBtSettings;
  }
  
  public abstract void cancel();
  
  /**
   * These protocol hooks default to success with no I/O; templateTransfer calls templateInitCmd,
   * templateFileStatusCmd, sendTemplateHeader and sendTemplate in that order, and transferStart
   * wraps it with transferSendCheck and closeConnection.
   */
  protected boolean firmVersionCmd() { return true; }
  
  protected boolean templateFileStatusCmd() { return true; }
  
  protected boolean templateInitCmd() { return true; }
  
  protected boolean sendTemplateHeader() { return true; }
  
  protected boolean sendTemplate(int templateSize) { return true; }
  
  protected boolean closeConnection() { return true; }
  
  protected boolean transferSendCheck() { return true; }
  
  /**
   * Builds print data in mpModel for type 0, from mBitmap, and type 4, from mFilePath and
   * mPDFPageNum; other types return true because dataTransfer builds or sends them itself. The
   * model's result code maps to mError: for example, 5 gives ERROR_FILE_NOT_SUPPORTED, while 1, 4
   * and any unlisted non-zero code give ERROR_OUT_OF_MEMORY.
   */
  public boolean creatData() {
    boolean ret = false;
    if (this.mIsCancel) {
      mError = ErrorCode.ERROR_CANCEL;
      return ret;
    }
    if ((this.mDataType == 0) || (this.mDataType == 4))
    {
      // The halftone setting as 0, 1 or 2, from getDitheringModeInt.
      int type = getDitheringModeInt();
      int errorCode = 0;
      ret = true;
      
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
      if (this.mDataType == 0) {
        errorCode = this.mpModel.createPrnData(this.mBitmap, type);
      } else if (this.mDataType == 4) {
        errorCode = this.mpModel.createPrnData(this.mFilePath, Printer.byteFilePath, type, this.mPDFPageNum);
      }
      
      switch (errorCode) {
      case 1: 
        this.mError = ErrorCode.ERROR_OUT_OF_MEMORY;
        ret = false;
        break;
      case 2: 
        this.mError = ErrorCode.ERROR_SET_OVER_MARGIN;
        ret = false;
        break;
      case 3: 
        this.mError = ErrorCode.ERROR_NO_SD_CARD;
        ret = false;
        break;
      case 4: 
        this.mError = ErrorCode.ERROR_OUT_OF_MEMORY;
        ret = false;
        break;
      case 5: 
        this.mError = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
        ret = false;
        break;
      case 6: 
        this.mError = ErrorCode.ERROR_WRONG_CUSTOM_INFO;
        ret = false;
        break;
      default: 
        if (errorCode != 0) {
          this.mError = ErrorCode.ERROR_OUT_OF_MEMORY;
          ret = false;
        }
        break;
      }
      
      // The end message is sent whether or not creation failed.
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
    } else {
      ret = true;
    }
    return ret;
  }

  /**
   * Sends the job and, for printers that report status, waits on each copy before sending the
   * next. TD_4000 and TD_4100N over Bluetooth send every copy in one pass through dataTransfer(i),
   * label printers send once through dataTransfer(), and the rest loop once per copy. The first
   * two cases get one final status wait instead, and a complete or error message follows from
   * mError.
   */
  public void sendDataToPrinter()
  {
    // Copies still to print; status handling below can raise it to reprint a copy or set it to
    // zero to stop.
    int numberOfCopies = mPrinterParam.getNumberOfCopies();
    for (;;) {
      if (this.mIsCancel) {
        this.mError = ErrorCode.ERROR_CANCEL;
        break;
      }
      // Model and port are read from Parameter's static fields here, not from mPrinterParam.
      if (((Parameter.mPrinter == com.obvovan.ptouch.sdk.PrinterInfo.Model.TD_4000) || (Parameter.mPrinter == com.obvovan.ptouch.sdk.PrinterInfo.Model.TD_4100N))
          && (Parameter.mPort == com.obvovan.ptouch.sdk.PrinterInfo.Port.BLUETOOTH))
      {
        boolean printerSuccess = false;
        // Stops at the first failed copy, but the outer pass still goes on to the checks below,
        // which end the loop for this printer.
        for (int i = 0; i < mPrinterParam.getNumberOfCopies(); i++) {
          printerSuccess = dataTransfer(i);
          
          if (!printerSuccess) {
            mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            break;
          }
        }
      } else if (!dataTransfer()) {
        mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
        break;
      }
      // Label printers do not count copies here: one pass is sent, followed by the final status
      // wait below.
      if (isLabelPrinter()) {
        break;
      }
      if ((Parameter.mPrinter == com.obvovan.ptouch.sdk.PrinterInfo.Model.TD_4000) || (Parameter.mPrinter == com.obvovan.ptouch.sdk.PrinterInfo.Model.TD_4100N))
      {
        if (Parameter.mPort == com.obvovan.ptouch.sdk.PrinterInfo.Port.BLUETOOTH) {
          break;
        }
      }
      
      // For example, 3 copies on PJ_520, which skips status checks, sends three passes back to
      // back as the count goes 3, 2, 1, 0.
      numberOfCopies--;
      
      if (statusRequestCheck()) {
        Status.ProcessStatus processStatus;
        do {
          // Allows up to 120 s per reply; replies are read until OK or EDIT, and cooling and peel
          // states are passed on as messages.
          if (!readPrinterStatus(120000)) {
            mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            numberOfCopies = 0;
            break;
          }
          mpStatus.setStatusData(mStatusData32);
          processStatus = mpStatus.checkStatus();
          if (processStatus == Status.ProcessStatus.PROCESS_COOLING_START) {
            sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_COOLING);
          }
          if (processStatus == Status.ProcessStatus.PROCESS_COOLING_END) {
            sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_COOLING);
          }
          if (processStatus == Status.ProcessStatus.PROCESS_WAIT_PEEL) {
            sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_WAIT_PEEL);
          }
          if (processStatus == Status.ProcessStatus.PROCESS_ERROR_OCCURED) {
            mError = mpStatus.getError();
            // On PJ600 models, paper-empty adds the copy back for a reprint and status reading
            // goes on, except for raw-command types 3, 6 and 7, which clear the error and leave
            // the status loop. Any other error ends the job.
            if ((mError == ErrorCode.ERROR_PAPER_EMPTY) && (isPJ600())) {
              if ((mDataType == 3) || (mDataType == 6) || (mDataType == 7)) {
                mError = ErrorCode.ERROR_NONE;
                break;
              }
              numberOfCopies++;
            } else {
              numberOfCopies = 0;
              break;
            }
          }
        } while ((processStatus != Status.ProcessStatus.PROCESS_REPLY_OK) && (processStatus != Status.ProcessStatus.PROCESS_REPLY_EDIT));
        // With copies left, paper must be ready before the next pass; if it is not, the job stops
        // with mError from that wait.
        if ((numberOfCopies > 0) && (!waitForPaperPrinting())) {
          break;
        }
      }
      if (numberOfCopies <= 0) {
        break;
      }
    }

    // Final wait for the job to end, for label printers and TD over Bluetooth: one status request,
    // then replies of up to 60 s each until OK or an error state. mError is taken from every
    // reply, so the last one decides the message below.
    if ((isLabelPrinter()) || (((Parameter.mPrinter == com.obvovan.ptouch.sdk.PrinterInfo.Model.TD_4000) || (Parameter.mPrinter == com.obvovan.ptouch.sdk.PrinterInfo.Model.TD_4100N)) && (Parameter.mPort == com.obvovan.ptouch.sdk.PrinterInfo.Port.BLUETOOTH)))
    {
      if (statusRequest()) {
        for (;;) {
          if (!readPrinterStatus(60000)) {
            mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            break;
          }
          
          mpStatus.setStatusData(mStatusData32);
          mError = mpStatus.getError();
          
          if (mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK) {
            break;
          }
          if (mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_ERROR_OCCURED) {
            break;
          }
        }
      } else { mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      }
    }
    
    if (mError == ErrorCode.ERROR_NONE) {
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE);
    } else {
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_PRINT_ERROR);
    }
    System.gc();
  }

  /**
   * True for the listed QL and PT models; these get one send and a final status wait in
   * sendDataToPrinter.
   */
  public boolean isLabelPrinter()
  {
    switch (this.mPrinterParam.getModel()) {
    case QL_580N: return true;
    case QL_710W: return true;
    case QL_720NW: return true;
    case PT_E550W: return true;
    case PT_P750W: return true;
    }
    return false;
  }
  
  public boolean isSupportPeeler() {
    switch (this.mPrinterParam.getModel()) {
    case TD_2120N: return true;
    case TD_2020: return true;
    case TD_2130N: return true;
    case RJ_3150: return true;
    }
    return false;
  }
  
  /**
   * Sends commandByte through writeData and reads resSize reply bytes within 10 s. It returns null
   * on bad arguments (with ERROR_INTERNAL_ERROR), on a failed write or read, and also when resSize
   * is 0, so null alone does not mean failure there. The command goes out only when mDataType is
   * 3, 6 or 7.
   */
  protected byte[] responseFromPrinter(byte[] commandByte, int resSize)
  {
    byte[] ret = null;
    if ((commandByte == null) || (resSize < 0)) {
      mError = ErrorCode.ERROR_INTERNAL_ERROR;
      return null;
    }
    mByteCommand = addByteCommand(commandByte);
    if (writeData()) {
      if (resSize == 0) {
        return ret;
      }
      ret = new byte[resSize];
      if (readData(resSize, ret, 10000)) {
        return ret;
      }
      return null;
    }
    
    return ret;
  }
  
  /**
   * Reads responseSize bytes with a ReadResposeThread within getStatusWaitTime, in 100 ms steps.
   * It returns the bytes, or null on failure, on timeout or for a size of 0 or less. The thread's
   * constructor sets mIsRead before start, which this polling relies on.
   */
  protected byte[] readResponse(int getStatusWaitTime, int responseSize) {
    if (responseSize > 0) {
      byte[] data = new byte[responseSize];
      ReadResposeThread readResponse = new ReadResposeThread(data, responseSize);
      readResponse.start();
      for (int i = 0; i < getStatusWaitTime / 100; i++) {
        try {
          Thread.sleep(100L);
        } catch(InterruptedException e) {
        }
        if (this.mIsRead) {
        } else {
          while (readResponse.isAlive()) {
            try { Thread.sleep(100L);
            } catch(InterruptedException e) {
            }
          }
          if (this.mReadSucceed) {
            return data;
          }
          return null;
        }
      }
      
      try
      {
        this.mInStream.close();
      } catch (IOException localIOException) {
      }
      while (readResponse.isAlive()) {
        try { Thread.sleep(100L);
        } catch(InterruptedException localInterruptedException1) {
        }
      }
    }
    return null;
  }

  /**
   * Reads template headers within timeOut, checked in 1 s steps, so 5000 allows five checks and
   * anything under 1000 allows none. It returns true on success; a failed read or a timeout sets
   * ERROR_COMMUNICATION_ERROR and returns false, the timeout case only after the stream is closed
   * and the reader has ended.
   */
  public boolean readTemplateHeader(int timeOut)
  {
    boolean isReadTimeout = false;
    this.mReadTemplateHeader = new ReadTemplateHeaderThread();
    this.mIsRead = true;
    this.mReadTemplateHeader.start();
    for (int i = 0; i < timeOut / 1000; i++) {
      // The flag is tested before sleeping, so a reader that has already finished is noticed
      // without a 1 s wait.
      if (this.mIsRead) {
        try {
          Thread.sleep(1000L);
        } catch(InterruptedException localInterruptedException1) {
        }
      } else {
        while (this.mReadTemplateHeader.isAlive()) {
          try { Thread.sleep(100L);
          } catch(InterruptedException localInterruptedException2) {
          }
        }
        this.mReadTemplateHeader = null;
        if (this.mReadSucceed) {
          isReadTimeout = true;
        } else {
          this.mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
        }
        return isReadTimeout;
      }
    }
    try {
      this.mInStream.close();
    }
    catch (IOException localIOException) {}
    while (this.mReadTemplateHeader.isAlive()) {
      try { Thread.sleep(100L);
      } catch(InterruptedException localInterruptedException3) {
      }
    }
    this.mReadTemplateHeader = null;
    this.mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
    return isReadTimeout;
  }

  /**
   * False for the listed PJ_52x and PJ_56x models, which get no status read between copies in
   * sendDataToPrinter.
   */
  public boolean statusRequestCheck()
  {
    switch (this.mPrinterParam.getModel()) {
    case PJ_522: return false;
    case PJ_523: return false;
    case PJ_520: return false;
    case PJ_560: return false;
    case PJ_562: return false;
    case PJ_563: return false;
    }
    return true;
  }

  /**
   * Sends the status request and flushes it, returning false if either step throws. Success sets
   * mCanReadBattery so the next ReadThread also fetches the battery level.
   */
  public boolean statusRequest()
  {
    boolean ret = true;
    sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_SEND_STATUS_REQUEST);
    try {
      // ESC i S: status information request
      this.mOutStream.write(new byte[] { 27, 105, 83 });
    } catch (IOException e) {
      Log.e("Brother Print SDK", "InterruptedException is catched in write method.");
      return false;
    }
    try {
      this.mOutStream.flush();
    } catch (IOException e) {
      Log.e("Brother Print SDK", "InterruptedException is catched in flush method.");
      return false;
    }
    this.mCanReadBattery = true;
    sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_SEND_STATUS_REQUEST);
    return ret;
  }
  
  /**
   * Sends the job for the current data type: 0 and 4 flush mpModel's prepared data and pass copies
   * through, 1 and 2 load mFilePath into a new PrintData and flush all of it, and 3, 6 and 7 flush
   * mByteCommand. Any other type sends nothing and returns false, and type 2 sends no progress
   * messages.
   */
  public boolean dataTransfer(int copies) {
    boolean ret = false;
    if (this.mDataType == 0) {
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      ret = this.mpModel.getPrintData().flushBuffer(this.mOutStream, this.mpModel.getWriteSize(), copies, this.mpModel);
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (this.mDataType == 1) {
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
      PrintData printData = new PrintData();
      printData.createPrnData(this.mFilePath);
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
      
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      ret = printData.flushBuffer(this.mOutStream, printData.buffer.length);
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if ((this.mDataType == 3) || (this.mDataType == 6) || (this.mDataType == 7)) {
      PrintData printData = new PrintData(this.mByteCommand);
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      ret = printData.flushBuffer(this.mOutStream, printData.buffer.length);
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (this.mDataType == 4) {
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      ret = this.mpModel.getPrintData().flushBuffer(this.mOutStream, this.mpModel.getWriteSize(), copies, this.mpModel);
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (this.mDataType == 2) {
      PrintData printData = new PrintData();
      printData.createPrnData(this.mFilePath);
      ret = printData.flushBuffer(this.mOutStream, printData.buffer.length);
    }
    return ret;
  }
  
  /**
   * Same choice of source as dataTransfer(int) but with no copy argument; writeData and most of
   * sendDataToPrinter use this form.
   */
  public boolean dataTransfer() {
    boolean ret = false;
    if (this.mDataType == 0) {
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      ret = this.mpModel.getPrintData().flushBuffer(this.mOutStream, this.mpModel.getWriteSize());
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (this.mDataType == 1) {
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
      PrintData printData = new PrintData();
      printData.createPrnData(this.mFilePath);
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
      
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      ret = printData.flushBuffer(this.mOutStream, printData.buffer.length);
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if ((this.mDataType == 3) || (this.mDataType == 6) || (this.mDataType == 7)) {
      PrintData printData = new PrintData(this.mByteCommand);
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      ret = printData.flushBuffer(this.mOutStream, printData.buffer.length);
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (this.mDataType == 4) {
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
      ret = this.mpModel.getPrintData().flushBuffer(this.mOutStream, this.mpModel.getWriteSize());
      sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
    } else if (this.mDataType == 2) {
      PrintData printData = new PrintData();
      printData.createPrnData(this.mFilePath);
      ret = printData.flushBuffer(this.mOutStream, printData.buffer.length);
    }
    return ret;
  }
  
  /**
   * Sends the current data through dataTransfer and sets mError to ERROR_NONE or
   * ERROR_COMMUNICATION_ERROR. When cancelled it sends nothing and sets ERROR_CANCEL but still
   * returns true, so callers must read mError to tell the two apart.
   */
  public boolean writeData()
  {
    boolean ret = true;
    if (this.mIsCancel) {
      this.mError = ErrorCode.ERROR_CANCEL;
      return ret;
    }
    if (dataTransfer()) {
      System.gc();
      this.mError = ErrorCode.ERROR_NONE;
    } else {
      this.mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      ret = false;
    }
    return ret;
  }
  
  /**
   * Maps the halftone setting to the int that creatData passes on: 1 for pattern dither, 2 for
   * error diffusion, 0 for anything else.
   */
  public int getDitheringModeInt()
  {
    int dither = 0;
    switch (this.mPrinterParam.getHalftone()) {
    case PATTERNDITHER: dither = 1;
      break;
    case ERRORDIFFUSION: 
      dither = 2;
      break;
    default: dither = 0;
    }
    
    return dither;
  }
  
  /**
   * Prepares the printer and reads its status, then sends each file of the unzipped template:
   * header, status check, then data chunks, each followed by a status read and checkTrans. The
   * first failure stops all files. If unzipFile returns false, it reports success without sending.
   * A failure with no template error is recorded as ERROR_COMMUNICATION_ERROR.
   */
  protected boolean templateTransfer() {
    boolean ret = false;
    if (this.mIsCancel) {
      this.mError = ErrorCode.ERROR_CANCEL;
      return ret;
    }if (!enableTransferMode()) {
      this.mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      return ret;
    }
    sendMessage(com.obvovan.ptouch.sdk.PrinterInfo.Msg.MESSAGE_START_SEND_TEMPLATE);
    templateInitCmd();
    templateFileStatusCmd();
    boolean printerSuccess = false;
    if (readPrinterStatus(10000)) {
      this.template.setStatusData(this.mStatusData32);
      if (this.template.unzipFile(this.mFilePath)) {
        printerSuccess = true;
        for (int i = 0; i < this.template.pd3FileList.size(); i++) {
          printerSuccess = this.template.fileOpen(this.template.pd3FileList.get(i));
          if (printerSuccess) {
            printerSuccess = sendTemplateHeader();
            if (printerSuccess) {
              printerSuccess = readPrinterStatus(10000);
              if (printerSuccess) {
                this.template.setStatusData(this.mStatusData32);
                printerSuccess = this.template.checkTrans();
                if (printerSuccess) {
                  int templateSize = this.template.getDataSize();
                  // The loop ends only when templateSendSize reaches templateSize or a step fails,
                  // so each sendTemplate call must advance it; each chunk's reply gets up to 60 s.
                  for (this.templateSendSize = 0; printerSuccess && this.templateSendSize < templateSize;) {
                    printerSuccess = sendTemplate(templateSize);
                    if (printerSuccess) {
                      printerSuccess = readPrinterStatus(60000);
                    }
                    if (printerSuccess) {
                      this.template.setStatusData(this.mStatusData32);
                    }
                    if (printerSuccess) {
                      printerSuccess = this.template.checkTrans();
                    }
                  }
                }
              }
            }
          }
          if (!printerSuccess) {
            break;
          }
        }
      } else {
        printerSuccess = true;
      }
    } else {
      printerSuccess = false;
    }
    if ((!printerSuccess) && (this.template.getError() == ErrorCode.ERROR_NONE))
    {
      this.mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
    }
    return printerSuccess;
  }

  /**
   * Does the same preparation as templateTransfer and returns true only when checkTrans rejects
   * the status. It uses the template field, which transferStart assigns, so that must happen
   * first.
   */
  private boolean intiTemplate()
  {
    boolean ret = false;
    if (this.mIsCancel) {
      this.mError = ErrorCode.ERROR_CANCEL;
      return ret;
    }if (!enableTransferMode()) {
      this.mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
      return ret;
    }
    templateInitCmd();
    templateFileStatusCmd();
    if (readPrinterStatus(10000)) {
      this.template.setStatusData(this.mStatusData32);
      // XOR with true negates the checkTrans result.
      ret = this.template.checkTrans() ^ true;
    } else if (this.template.getError() == ErrorCode.ERROR_NONE) {
      this.mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
    }
    return ret;
  }
  
  /**
   * Works on a new local Template, not the field. With no key (0 or less) it returns true without
   * asking the printer. Otherwise it lists the printer's files and returns true only if a header
   * read back is a template with a matching key. The key is cleared on every path.
   */
  public boolean templateKeyExists() {
    boolean isExists = false;
    Template template = new Template();
    if (template.getKey() <= 0) {
      template.keyClear();
      return true;
    }
    
    if (template.fileListCmd(this.mOutStream)) {
      if (readTemplateHeader(5000)) {
        for (int i = 0; i <= this.mHeaderNo - 1; i++) {
          if (template.isTemplate(this.mTemplateHeader[i])) {
            if (template.keyMatch(this.mTemplateHeader[i])) {
              isExists = true;
              break;
            }
          }
        }
      }
    }
    template.keyClear();
    return isExists;
  }
}
