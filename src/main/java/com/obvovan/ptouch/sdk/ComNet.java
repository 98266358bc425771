/*
 * Drives a print job or template transfer to a network printer: a raw TCP socket carries the data,
 * while SNMP queries handle address lookup, printer status and completion polling.
 * startCommunication launches CommunicationThread, which copies the address settings into ipAddr
 * and macAddr and then dispatches on mDataType to sendStart, transferStart or the Bluetooth
 * setting path. sendStart and sendTemplateStart follow the same order: open the socket, get the
 * streams, check the printer over SNMP, then build and send the data, closing the connection on
 * every return path. Status polling runs in ReadThread, which readPrinterStatus starts and stops
 * through the shared mThreadClose flag, and the poller reports its result through mError.
 */
package com.obvovan.ptouch.sdk;

import a.a.a.a.a.a.SnmpClient;
import a.a.a.a.a.a.SnmpResult;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class ComNet
  extends Communication
{
  private static final String COVER_OPEN = "1";
  private static final String DIFFERENT_PAPER = "1";
  private static final String PAPER_EMPTY = "1";
  private static final String PRINTER_READY = "1";
  /**
   * Target IP address. An empty string means it is unset, and startConnection then finds it from
   * macAddr by an SNMP search.
   */
  private String ipAddr;
  /**
   * Current status-polling thread; it is non-null only while readPrinterStatus is running.
   */
  ReadThread mReadStatus;
  private Socket mSocket = null;
  /**
   * Stop flag that ReadThread reads on every loop. readPrinterStatus clears it before starting the
   * thread and sets it once the wait is over.
   */
  private boolean mThreadClose;
  /**
   * Configured MAC address, upper-cased by CommunicationThread. When it is empty, checkAddress
   * skips the comparison.
   */
  private String macAddr;
  
  /**
   * Copies the CHANGE_TRANSFER_MODE command bytes into a PrintData buffer and writes the whole
   * buffer to mOutStream, so setStream must already have run.
   */
  private boolean changeTransferMode()
  {
    ArrayList localArrayList = new ArrayList();
    byte[] arrayOfByte = Template.CHANGE_TRANSFER_MODE;
    int i = arrayOfByte.length;
    int j = 0;
    while (j < i)
    {
      localArrayList.add(Byte.valueOf(arrayOfByte[j]));
      j++;
    }
    PrintData localPrintData = new PrintData(localArrayList);
    return localPrintData.flushBuffer(mOutStream, localPrintData.buffer.length);
  }
  
  /**
   * Passes when either address is empty or when the SNMP value matches macAddr ignoring case. A
   * mismatch sets ERROR_NOT_MATCH_ADDRESS and any exception sets ERROR_COMMUNICATION_ERROR; both
   * cases return false.
   */
  private boolean checkAddress()
  {
    boolean bool = false;
    try
    {
      if ((!this.ipAddr.equals("")) && (!this.macAddr.equals("")))
      {
        // Compare the printer's reported MAC address with the configured one
        String str = new SnmpClient().get(this.ipAddr, "1.3.6.1.2.1.2.2.1.6.1");
        if (!str.equalsIgnoreCase(this.macAddr))
        {
          this.mError = PrinterInfo.ErrorCode.ERROR_NOT_MATCH_ADDRESS;
          return bool;
        }
      }
      bool = true;
    }
    catch (Exception localException)
    {
      this.mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
      Log.e("Brother Print SDK", "Exception is catched in checkIpAddress method.");
    }
    return bool;
  }
  
  private boolean enablePrinting()
  {
    boolean bool1 = false;
    // Makes up to 10 attempts. Each attempt re-checks the address and fetches fresh status bytes,
    // and the loop stops early with false if either step fails, keeping the error that step set.
    for (int i = 0; (i < 10) && (checkAddress()) && (statusRequest()); i++)
    {
      this.mpStatus.setStatusData(this.mStatusData32);
      if (this.mpStatus.canSendNetData())
      {
        bool1 = true;
        break;
      }
    }
    return bool1;
  }
  
  private String getTransferModeSupport()
  {
    String str = new SnmpClient().get(this.ipAddr, "1.3.6.1.4.1.2435.3.3.9.1.6.6.0");
    return str;
  }
  
  /**
   * Takes the first SNMP search hit for macAddr as the printer address and stores it in both
   * ipAddr and the printer parameters. No hit, or an empty address, returns false.
   */
  private boolean ipAddressSearchMac()
  {
    boolean bool1 = false;
    Vector localVector = new SnmpClient().searchByMac(this.macAddr);
    if (localVector.size() > 0)
    {
      this.ipAddr = ((SnmpResult)localVector.get(0)).getAddress();
      if (this.ipAddr.equals("")) {
        return bool1;
      }
      this.mPrinterParam.setIpAddress(this.ipAddr);

      boolean bool2 = true;

      return bool2;
    }

    return bool1;
  }

  public void cancel()
  {
    closeConnection();
  }
  
  /**
   * In multi-print mode the socket and streams stay open so the next job reuses them through
   * startConnection, and no close messages are sent.
   */
  protected boolean closeConnection()
  {
    boolean bool = true;
    if (this.mIsMultiPrint)
    {
      return bool;
    }
    sendMessage(PrinterInfo.Msg.MESSAGE_START_SOCKET_CLOSE);
    try
    {
      if (mInStream != null) {
        mInStream.close();
      }
      if (mOutStream != null) {
        mOutStream.close();
      }
      if (mSocket != null) {
        mSocket.close();
      }

      mIsConnected = false;
    }
    catch (IOException localIOException)
    {
      this.mError = PrinterInfo.ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
      Log.e("Brother Print SDK", "IOException is catched in close method.");
      return false;
    }
    sendMessage(PrinterInfo.Msg.MESSAGE_END_SOCKET_CLOSE);
    return bool;
  }
  
  /**
   * Only RJ_3050 and RJ_3150 are queried. For them, an SNMP value of exactly 1 sends the
   * mode-change command, while a null or empty value or an SNMP exception returns false. Any other
   * value, and every other model, returns true.
   */
  protected boolean enableTransferMode()
  {
    boolean bool1 = false;
    if ((Parameter.mPrinter == PrinterInfo.Model.RJ_3050) || (Parameter.mPrinter == PrinterInfo.Model.RJ_3150))
    {
      try
      {
        String str = getTransferModeSupport();
        if ((str == null) || (str.equals(""))) {
          return bool1;
        }
        if (str.equals("1"))
        {
          boolean bool4 = changeTransferMode();
          return bool4;
        }
      }
      catch (Exception localException)
      {
        Log.e("Brother Print SDK", "Exception is catched in getMibValue method.");
        return bool1;
      }
    }

    boolean bool3 = true;
    return bool3;
  }

  /**
   * Lookup that does not depend on the current job. It returns the address of the first SNMP
   * search hit for the given MAC, or an empty string for null or empty input or when nothing is
   * found.
   */
  public String getIpAddressSearchMac(String paramString) {
    String str = "";
    Vector localVector;
    if ((paramString != null) && 
      (!paramString.equals("")))
    {
      if (paramString.equals(""))
      {
        return str;
      }
      localVector = new SnmpClient().searchByMac(paramString);
      if (localVector.size() <= 0) {

        return str;
      }
    }
    else {
      return str;
    }
    str = ((SnmpResult)localVector.get(0)).getAddress();

    return str;
  }

  /**
   * Waits in whole seconds, timeOut / 1000 rounds: 180000 gives up to 180 one-second checks, and a
   * timeout below 1000 gives none and returns false. A true result means ReadThread stopped by
   * itself after finding a final state, which it left in mError.
   */
  public boolean readPrinterStatus(int timeOut)
  {
    boolean res = false;
    this.mThreadClose = false;
    this.mReadStatus = new ReadThread();
    this.mReadStatus.start();

    for (int i = 0; i < timeOut / 1000; i++) {
      try {
        Thread.sleep(1000L);
      }
      catch (InterruptedException localInterruptedException)
      {
      }
      if (!this.mReadStatus.isAlive()) {
        res = true;
        break;
      }
    }

    // After a timeout the poller is told to stop and is waited on here, so no poller outlives this
    // call and the next call can start a fresh one.
    this.mThreadClose = true;

    while (this.mReadStatus.isAlive()) {
      try {
        Thread.sleep(1000L);
      }
      catch (InterruptedException localInterruptedException1) {
      }
    }
    this.mReadStatus = null;
    return res;
  }

  /**
   * Sends the job once per copy. i counts the copies still owed and drops only after a transfer
   * succeeds.
   */
  public void sendDataToPrinter()
  {
    int i = this.mPrinterParam.getNumberOfCopies();

    do
    {
      if (this.mIsCancel)
      {
        this.mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
        break;
      }

      if (!dataTransfer()) {
        this.mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        break;
      }
      // For label printers and the two TD models with data type 0 or 4, a single transfer ends the
      // loop after a two-second pause, with no copy counting or status polling.
      if (((isLabelPrinter()) || (Parameter.mPrinter == PrinterInfo.Model.TD_4000) || (Parameter.mPrinter == PrinterInfo.Model.TD_4100N)) && ((this.mDataType == 0) || (this.mDataType == 4))) {
        wait(2000);
        break;
      }
      i--;
      if (statusRequestCheck())
      {
        if (!readPrinterStatus(180000))
        {
          this.mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
          break;
        }
        if (this.mError == PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY)
        {
          // Example with 3 copies: the first transfer leaves i at 2. If polling reports paper
          // empty and waitForPaper clears the error, i goes back to 3, so the same copy is sent
          // again.
          waitForPaper();
          // Reprint the copy that ran out of paper
          if (this.mError == PrinterInfo.ErrorCode.ERROR_NONE) {
            i++;
          }
        }
        if (this.mError != PrinterInfo.ErrorCode.ERROR_NONE) {
          break;
        }
      }
    }
    while (i > 0);

    // Template transfers (data type 2) report completion through transferStart instead.
    if (this.mDataType != 2) {
      if (this.mError == PrinterInfo.ErrorCode.ERROR_NONE)
        sendMessage(PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE);
      else {
        sendMessage(PrinterInfo.Msg.MESSAGE_PRINT_ERROR);
      }
    }

    System.gc();
  }

  /**
   * When no status check is required, the job is sent directly; otherwise the printer must first
   * pass enablePrinting and canNetPrint. A status that blocks printing but is not a model mismatch
   * still returns true after reading the battery level, leaving the status error in mError for the
   * caller.
   */
  public boolean sendStart()
  {
    if ((startConnection()) && (setStream())) {
      if (!statusRequestCheck())
      {
        if ((!this.mIsGetStatus) && (creatData()))
        {
          sendDataToPrinter();
        }

        closeConnection();
        return true;
      }if (!enablePrinting())
      {
        // Keeps an error already set by checkAddress or statusRequest; otherwise it records why
        // the printer refused.
        if (this.mError == PrinterInfo.ErrorCode.ERROR_NONE) {
          this.mError = this.mpStatus.getError();
        }
        closeConnection();
        return false;
      }

      if (this.mpStatus.canNetPrint())
      {
        this.mBattery = this.mpStatus.getBatteryLevel(mInStream, mOutStream);
        if ((!this.mIsGetStatus) && (creatData()))
        {
          sendDataToPrinter();
        }

        closeConnection();
        return true;
      }

      this.mError = this.mpStatus.getError();
      if (this.mError != PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL) {
        this.mBattery = this.mpStatus.getBatteryLevel(mInStream, mOutStream);
        closeConnection();
        return true;
      }

    }

    this.mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
    closeConnection();

    return false;
  }

  /**
   * Unlike sendDataToPrinter, this sends once, with no copy loop and no wait for paper. If the
   * final poll times out, mError is left as the poller set it.
   */
  public void sendTemplateDataToPrinter() {
    if (this.mIsCancel)
      this.mError = PrinterInfo.ErrorCode.ERROR_CANCEL;
    else if (!dataTransfer())
      this.mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
    else
    {
      // Media-related errors do not matter for template transfer
      if ((statusRequestCheck()) && (readPrinterStatus(180000)) && ((this.mError == PrinterInfo.ErrorCode.ERROR_NO_CASSETTE) || (this.mError == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL) || (this.mError == PrinterInfo.ErrorCode.ERROR_WRONG_CASSETTE_DIRECT) || (this.mError == PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY)))
      {
        this.mError = PrinterInfo.ErrorCode.ERROR_NONE;
      }

      System.gc();
    }
  }

  /**
   * Accepts the same media errors as a reply-OK status, so a template can be sent to a printer
   * that is not ready to print. The transfer-mode switch must succeed before the data is built and
   * sent.
   */
  public boolean sendTemplateStart()
  {
    if ((startConnection()) && (setStream()) && (checkAddress())) {
      if (statusRequest())
      {
        this.mpStatus.setStatusData(this.mStatusData32);
        if ((this.mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK) || (this.mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL) || (this.mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_NO_CASSETTE) || (this.mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_WRONG_CASSETTE_DIRECT) || (this.mpStatus.getError() == PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY))
        {
          this.mBattery = this.mpStatus.getBatteryLevel(mInStream, mOutStream);

          if (!enableTransferMode())
          {
            this.mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            closeConnection();
            return false;
          }

          if ((!this.mIsGetStatus) && (creatData()))
          {
            sendTemplateDataToPrinter();
          }

          closeConnection();
          return true;
        }

        this.mError = this.mpStatus.getError();
        if (this.mError != PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL) {
          this.mBattery = this.mpStatus.getBatteryLevel(mInStream, mOutStream);
          closeConnection();
          return true;
        }
      }

    }
    this.mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
    closeConnection();

    return false;
  }

  /**
   * Streams are fetched only on a fresh connection. mIsConnected is set only in multi-print mode,
   * which is what makes startConnection and closeConnection keep this socket for later jobs.
   */
  public boolean setStream()
  {
    boolean bool = true;

    if (!this.mIsConnected)
    {
      wait(500);
      try
      {
        mOutStream = this.mSocket.getOutputStream();
      }
      catch (IOException localIOException)
      {
        this.mError = PrinterInfo.ErrorCode.ERROR_GET_OUTPUT_STREAM_FAILED;
        Log.e("Brother Print SDK", "IOException is catched in getOutputStream method method.");
        return false;
      }
      try
      {
        mInStream = this.mSocket.getInputStream();
      }
      catch (IOException localIOException2)
      {
        this.mError = PrinterInfo.ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
        Log.e("Brother Print SDK", "IOException is catched in getInputStream method method.");
        return false;
      }

      sendMessage(PrinterInfo.Msg.MESSAGE_END_CONNECTED);

      if (this.mIsMultiPrint) {
        this.mIsConnected = true;
      }
    }

    return bool;
  }

  public void startCommunication()
  {
    this.mPrinterParam = new Parameter();
    new CommunicationThread().start();
  }

  /**
   * With no IP but a MAC, the IP is first found by SNMP search; with neither, ERROR_NO_ADDRESS is
   * set and false is returned. The Socket constructor connects on port 9100 immediately, so an
   * unreachable host shows up as an IOException.
   */
  public boolean startConnection()
  {
    boolean bool = false;
    if (this.mIsConnected) {
      bool = true;
    }
    else
    {
      this.mSocket = null;
      mInStream = null;
      mOutStream = null;

      sendMessage(PrinterInfo.Msg.MESSAGE_START_CONNECT);
      try {
        if ((this.ipAddr.equals("")) && (this.macAddr.equals("")))
        {
          this.mError = PrinterInfo.ErrorCode.ERROR_NO_ADDRESS;
        }
        else if ((this.ipAddr.equals("")) && (!this.macAddr.equals("")) && (!ipAddressSearchMac()))
        {
          this.mError = PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
        }
        else
        {
          InetAddress localInetAddress = InetAddress.getByName(this.ipAddr);
          this.mSocket = new Socket(localInetAddress, 9100);
          bool = this.mSocket.isConnected();
        }
      }
      catch (IOException localIOException) {
        this.mError = PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
        Log.e("Brother Print SDK", "IOException is catched in connect method.");
        Log.e("Brother Print SDK", localIOException.getMessage());
      }
    }

    return bool;
  }

  public boolean statusRequest()
  {
    boolean bool = false;
    sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_STATUS_REQUEST);
    try
    {
      // Status comes back as a hex string; convert it into raw status bytes
      String str1 = new SnmpClient().get(this.ipAddr, "1.3.6.1.4.1.2435.3.3.9.1.6.1.0");
      // Drops the first two characters and all colons, then reads hex pairs: a value of the form
      // XX1A:2B becomes 1A2B and yields bytes 26 and 43. An odd digit count or non-hex text
      // throws, which is caught below as a communication error.
      String str2 = str1.substring(2).replace(":", "");

      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      for (int i = 0; i < str2.length(); i += 2) {
        int j = Integer.parseInt(str2.substring(i, i + 2), 16);
        localByteArrayOutputStream.write(j);
      }
      this.mStatusData32 = localByteArrayOutputStream.toByteArray();
    }
    catch (Exception localException)
    {
      Log.e("Brother Print SDK", "Exception is catched in getMibValue method.");
      this.mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;

      return bool;
    }
    sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_STATUS_REQUEST);
    bool = true;
    return bool;
  }

  /**
   * Template data comes from mFilePath, and the template must open and match the configured model
   * before anything is sent. A printer-side error takes priority over the template's own error,
   * and END_SEND_TEMPLATE is sent only when both are clear.
   */
  protected boolean transferStart()
  {
    boolean bool = false;

    this.template = new Template();

    if (this.mFilePath == null)
    {
      this.mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
    }
    else {
      if ((this.template.fileOpen(this.mFilePath)) && (this.template.blfModelCheck(this.mPrinterParam.getModel())))
      {
        sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_TEMPLATE);

        sendTemplateStart();
      }

      if (this.mError == PrinterInfo.ErrorCode.ERROR_NONE) {
        this.mError = this.template.getError();
      }
      if (this.mError == PrinterInfo.ErrorCode.ERROR_NONE) {
        bool = true;
        sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_TEMPLATE);
      }
    }

    return bool;
  }

  /**
   * Runs up to 60 rounds of a 3-second poll, announcing paper empty before each, so about three
   * minutes at most; it returns as soon as a poll ends with ERROR_NONE. If the last poll timed
   * out, the error becomes a communication error; otherwise mError keeps the last state the poller
   * reported.
   */
  public void waitForPaper() {
    boolean bool = false;
    for (int i = 0; i < 60; i++) {
      sendMessage(PrinterInfo.Msg.MESSAGE_PAPER_EMPTY);
      bool = readPrinterStatus(3000);
      if ((bool) && (this.mError == PrinterInfo.ErrorCode.ERROR_NONE)) {
        return;
      }
    }

    if (!bool) {
      this.mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
    }
  }

  public class CommunicationThread extends Thread
  {
    public CommunicationThread()
    {
    }

    @Override
    public void run()
    {
      // Resets per-job results before dispatching, so values from an earlier job do not carry over
      // into this one.
      ComNet.this.mBattery = -1;
      ComNet.this.mError = PrinterInfo.ErrorCode.ERROR_NONE;
      Arrays.fill(ComNet.this.mStatusData32, (byte)0);
      ComNet.this.mIsThreadEnd = false;

      String str1 = ComNet.this.mPrinterParam.getIpAddress();
      ComNet.this.ipAddr = str1;

      String str2 = ComNet.this.mPrinterParam.getMacAddress();
      ComNet.this.macAddr = str2;
      ComNet.this.macAddr = ComNet.this.macAddr.toUpperCase();

      ComNet.this.createPrinterModel(ComNet.this.mPrinterParam.getModel());

      // Data type 2 sends a template, types 6 and 7 go to the Bluetooth setting update, and every
      // other type prints.
      if (ComNet.this.mDataType == 2) {
        ComNet.this.transferStart();
      }
      else if ((ComNet.this.mDataType == 6) || (ComNet.this.mDataType == 7)) {
        ComNet.this.updateBleutoothSettingStart();
      }
      else {
        ComNet.this.sendStart();
      }

      // Restores the IP address the caller set, because a MAC search during this job may have
      // overwritten it in the printer parameters.
      ComNet.this.mPrinterParam.setIpAddress(str1);
      ComNet.this.mIsThreadEnd = true;
    }
  }

  // Polls the printer state over SNMP until a final state is reached or polling is stopped
  public class ReadThread extends Thread
  {
    public ReadThread()
    {
    }

    @Override
    public void run()
    {
      SnmpClient localSnmpClient = new SnmpClient();
      ComNet.this.sendMessage(PrinterInfo.Msg.MESSAGE_START_READ_PRINTER_STATUS);

      // Each round checks four SNMP values in a fixed order and stops at the first one equal to 1.
      // The first sets ERROR_NONE, and the others set ERROR_COVER_OPEN, ERROR_PAPER_EMPTY and
      // ERROR_WRONG_LABEL. With no match it sleeps 100 ms and repeats until mThreadClose is set.
      while (!ComNet.this.mThreadClose) {
        String str = localSnmpClient.get(ComNet.this.ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.15.0");
        if (str.equals("1")) {
          ComNet.this.mError = PrinterInfo.ErrorCode.ERROR_NONE;
          break;
        }

        str = localSnmpClient.get(ComNet.this.ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.17.0");
        if (str.equals("1")) {
          ComNet.this.mError = PrinterInfo.ErrorCode.ERROR_COVER_OPEN;
          break;
        }

        str = localSnmpClient.get(ComNet.this.ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.11.0");
        if (str.equals("1")) {
          ComNet.this.mError = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
          break;
        }

        str = localSnmpClient.get(ComNet.this.ipAddr, "1.3.6.1.4.1.11.2.3.9.1.1.2.9.0");
        if (str.equals("1")) {
          ComNet.this.mError = PrinterInfo.ErrorCode.ERROR_WRONG_LABEL;
          break;
        }

        // In peel mode on a peeler-capable model, the wait-peel message is sent again every round
        // while mError is still ERROR_NONE.
        if ((ComNet.this.isSupportPeeler()) && (ComNet.this.mPrinterParam.isPeelMode()) && (ComNet.this.mError == PrinterInfo.ErrorCode.ERROR_NONE))
        {
          ComNet.this.sendMessage(PrinterInfo.Msg.MESSAGE_WAIT_PEEL);
        }
        try
        {
          sleep(100L);
        }
        catch (InterruptedException localInterruptedException)
        {
          Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
        }
      }

      ComNet.this.sendMessage(PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);
    }
  }
}
