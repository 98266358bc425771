/*
 * Drives a Bluetooth receipt printer. It connects over RFCOMM to a paired device chosen by
 * address, turns an Android Bitmap into a dithered one-bit "GS v 0" raster command, and streams
 * bytes to the printer in fixed-size chunks with pauses between them. connect opens the socket
 * inside the ConnectThread constructor, then wraps it in a ConnectedThread that stores the
 * socket's streams in this class's fields. write3 and printImage depend on that ConnectedThread,
 * so a successful connect must come first. The socket, stream and thread fields are shared state
 * that the inner classes close and null out; disconnect tears them down after a fixed delay.
 */
package com.torbetix.wptmobile.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Set;

public class BixolonPrinter {

	private static final byte[] newline = {(byte) 0x0A};
	private static final String LOG_TAG = "BixolonPrinterService";
	
	private static final int TIME_100MS = 100;
	
	/**
	 * Values stored in connectionType; 0 means no open connection.
	 */
	private static final int PORT_BLUETOOTH   = 1;
	private static final int PORT_WIFI    = 2;
	
	/**
	 * Status codes returned by connect, write3 and printImage.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILED_TO_WRITE_DATA = 402;
	private static final int INVALID_DEVICE = 401;
	
	/**
	 * Alignment choices for printImage, sent as the argument of the ESC a command.
	 */
	private static final int ALIGNMENT_LEFT = 0;
	private static final int ALIGNMENT_CENTER = 1;
	private static final int ALIGNMENT_RIGHT = 2;
	
	/**
	 * Paired device picked by the last connect; null when no bonded device matched the address.
	 */
	private BluetoothDevice device;
	
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothDevice connectingDevice = null;
	private BluetoothSocket   btSocket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private ConnectThread connectThread  = null;
	private ConnectedThread connectedThread = null;

	private Socket tcpSocket = null;
	
	private byte[] readBuffer  = new byte[1024];
	/**
	 * Its length (4096) sets the chunk size for packetMode 1; it is reused for every chunk, which
	 * write3's synchronization protects.
	 */
	private byte[] sendBuffer = new byte[4096];
	/**
	 * Chunk buffer for packetMode 2; its length (256) sets that mode's chunk size.
	 */
	private byte[] smallSendBuffer = new byte[256];
	
	private String pendingText = new String();
	
	private int    unusedCounter          = 0;
	private int statusCode              = 600;
	
	private boolean loggingEnabled = false;
	
	/**
	 * Set to PORT_BLUETOOTH only after a successful connect and reset to 0 by disconnect; the
	 * inner close methods use it to pick which socket to close.
	 */
	private int connectionType = 0;
	
	/**
	 * Selects write3's chunking: 1 sends 4096-byte chunks with 20 ms pauses, 2 sends 256-byte
	 * chunks with 50 or 60 ms pauses.
	 */
	private int packetMode = 1;
	
	private int retryCount = 0;
	
	/**
	 * Milliseconds that disconnect() waits before tearing down the threads.
	 */
	private int disconnectDelay = 3000;
	
	private String deviceAddress = null;
	
	
	/**
	 * Chooses packetMode once from Build.MODEL: the "HTC Desire" model gets the small-chunk mode
	 * 2, and every other model gets mode 1. The value getCharset returns is discarded.
	 */
	public BixolonPrinter(Context context) {
        Log.i(LOG_TAG,"ON Contructor_"+LOG_TAG);
       
        if(CommonUtils.equalsIgnoreCaseTrimmed("HTC Desire",Build.MODEL))
        {
        	packetMode = 2;
        	Log.i(LOG_TAG,Build.MODEL+" "+CommonUtils.equalsIgnoreCaseTrimmed("HTC Desire",Build.MODEL));
        }else{
        	packetMode = 1;
        	Log.i(LOG_TAG,Build.MODEL+" "+CommonUtils.equalsIgnoreCaseTrimmed("HTC Desire",Build.MODEL));
        }
        
        getCharset();
    }
	
	/**
	 * Reads the two bytes at offset (x + width*y)*2, taking the first as the high byte, and splits
	 * the 16-bit value into 5-bit red, 6-bit green and 5-bit blue. For example, bytes 0xFF,0xFF
	 * give 0x1F,0x3F,0x1F, which encodeRaster treats as pure white.
	 */
	private void extractPixel(byte[] cImg, int iWidth, int iHeight, byte[] pPixel, int iX, int iY) {
		int iIndex = 0;
		int iPixel = 0;
		iIndex = (iX * 2) + (iWidth * iY * 2);
		iPixel = (cImg[iIndex] & 0xFF) << 8;
		iPixel += (cImg[iIndex + 1] & 0xFF);
		
		pPixel[0] = (byte)((iPixel & 0xF800) >> 11);// red
		pPixel[1] = (byte)((iPixel & 0x07E0) >> 5);// green
		pPixel[2] = (byte)(iPixel & 0x001F);// blue
	}
	
	/**
	 * Packs each row most-significant-bit first into ceil(width/8) bytes from offset 8, then
	 * writes the 8-byte GS v 0 header at offsets 0 to 7. iOutLen[0] receives the index just past
	 * the last written byte. A higher darkness level turns more dither cells white, so images
	 * print lighter.
	 */
	private void encodeRaster(byte[] cBitmap, byte[] cRaster, int iWidth, int iHeight, int[] iOutLen, int iDarkness){
		byte[] cBit = {1,5,8,7,9,3,4,2,6}; /* Bayer's 3*3 matrix */
		byte[] cPixel = new byte[3];
		
		int iValue,  /* 9-step dithering */
		iX, iY,  /* X and Y position in a bitmap */
		iLen,  /* Length of each block */
		iLenRem;  /* Bit position in the current byte */
		int iOut;
		
		// Bytes per row, rounded up: a width of 100 gives 12 with remainder 4, so 13.
		iLen = iWidth / 8;
		if (iWidth % 8 != 0) iLen++;
		
		iOut = 8; // start with 8 because the first 8 bytes are reserved for the command
		// check iDarkness and change it to 0~9 step
		iDarkness = iDarkness / 10;
		// For example, level 50 becomes 5, so in each 3x3 tile only the cells holding 6, 7, 8 and
		// 9 print black for a non-white pixel.
		if (iDarkness > 9) iDarkness = 9;
		if (iDarkness < 0) iDarkness = 0;
		
		for (iY = 0; iY < iHeight; iY++){
			iLenRem = 0; //reset current byte lenght for current row
			for (iX = 0; iX < iWidth; iX++){
				extractPixel(cBitmap, iWidth, iHeight, cPixel, iX, iY);
				
				// Only exact full-intensity white counts as white here; every other colour,
				// however light, goes through the dither test.
				iValue = (cPixel[0] == 0x1F && cPixel[1] == 0x3F && cPixel[2] == 0x1F) ? 0 : 1;
				
				// (x%3)+3*(y%3) tiles the 3x3 Bayer matrix across the image, so the same threshold
				// repeats every third pixel in both directions.
				if (iValue == 0 || cBit[(iX % 3) + 3 * (iY % 3)] <= iDarkness){
					iValue = 0;  /* White */
				}
				else{
					iValue = 1;  /* Black */
				}
				
				// The bit is added rather than OR-ed, so this relies on cRaster arriving zeroed.
				// x%8 and iLenRem stay in step because both restart at every row.
				cRaster[iOut] = (byte)(cRaster[iOut] + (iValue << (byte)(7 - (iX % 8))));
				
				//if we have a full byte , build new byte
				if (iLenRem == 7){
					iLenRem = 0;
					iOut++;
				}else{
					iLenRem ++;
				}
			}
			
			// Advances past a partly filled last byte so each row starts on a byte boundary; with
			// width 100, iLenRem ends at 4 and the row takes 13 bytes.
			if(iLenRem != 0){
				iOut++;
			}
			
		}
		
		// header of the GS v 0 raster bit image command
		cRaster[0] = 0x1D;                             /* Command to print bitmap*/
		cRaster[1] = 0x76;                             /* Command to print bitmap */
		cRaster[2] = 0x30;                             /* Command to print bitmap */
		cRaster[3] = 0;                                /* Normal mode */
		// Width goes into the header in bytes, not dots: 13 bytes per row gives 13,0, and a height
		// of 300 gives 44,1.
		cRaster[4] = (byte)(iLen % 256);    /* Low byte */
		cRaster[5] = (byte)(iLen / 256);    /* High byte */
		cRaster[6] = (byte)(iHeight % 256);    /* Low byte */
		cRaster[7] = (byte)(iHeight / 256);    /* High byte */
		
		//output length
		iOutLen[0] = iOut;
	}
	
	/**
	 * Blocks the caller with a timed wait on the Runtime monitor; an interrupt ends the wait early
	 * and is swallowed.
	 */
	private static void waitMillis(int millis)
	{
		Runtime currRuntime = Runtime.getRuntime();
	
		synchronized (currRuntime)
		{
			try {
				currRuntime.wait(millis);
			} catch (InterruptedException e) {}
		}
	}
	

	
	/**************************************************************************
	* FUNCTION NAME : disconnect
	* DESCRIPTION : th rigional point to disconnect the connection with printer
	* PARAMETERS : none
	* RETURN : always 0
	/**************************************************************************/
	public synchronized int disconnect() {
		
		return disconnectWithDelay(disconnectDelay);
	}

	/**************************************************************************
	* FUNCTION NAME : disconnectWithDelay
	* DESCRIPTION : th rigional point to disconnect the connection with printer
	* PARAMETERS : disconnectionDelay- time delay to disconnect as miliisecond
	* RETURN : always 0
	/**************************************************************************/
	public int disconnectWithDelay(int disconnectionDelay) {

		Log.i(LOG_TAG, "Bluetooth disconnect");

		Log.i(LOG_TAG, "Bluetooth disconnect : sleep= " + disconnectionDelay);
		// Waits 100 ms plus the full delay before anything is closed, then 100 ms after each
		// thread interrupt and 100 ms at the end. With the default 3000 ms and both threads
		// present, the call takes at least about 3.4 s.
		waitMillis(TIME_100MS);
		SystemClock.sleep(disconnectionDelay);


		// connectionType is still set while both threads close, so their close methods pick the
		// Bluetooth socket; it is cleared only afterwards.
		if (!CommonUtils.isNull(connectedThread)) {
			connectedThread.interrupt();
			waitMillis(TIME_100MS);

			connectedThread.close();
			connectedThread = null;
		}

		if (!CommonUtils.isNull(connectThread)) {
			connectThread.interrupt();
			waitMillis(TIME_100MS);

			connectThread.close();
			connectThread = null;
		}

		waitMillis(TIME_100MS);

		connectionType = 0;
		
		return 0;
	}
	

	
	/**************************************************************************
	* FUNCTION NAME : printImage
	* DESCRIPTION :printer printing(image)
	* PARAMETERS : Bitmap bitmap- image for printing
	* 			 int width- width size (-1 for 384, -2 for the bitmap's width)
	*			 int alignment- printing location devision
	*			 int level- darkness level
	* RETURN : if success return 0 (none), else return an error code
	*          (201 if the bitmap cannot be decoded, 402 if writing fails)
	/**************************************************************************/
	
	public int printImage(Bitmap bitmap, int width , int alignment, int level) {
		
		// ESC a n; the third byte is overwritten below with the chosen alignment.
		byte[] byAlignment = {0x1B, 0x61, 0x00};
		
		int  iOutLength;
		int[] iOutLen = new int[1];
		int[] errCode = {0};

		Log.i(LOG_TAG, "PrintImage_ExternalStorageDirectory " + Environment.getExternalStorageDirectory().getAbsolutePath());
		Log.i(LOG_TAG, "PrintImage_ExternalStorageState " + Environment.getExternalStorageState());

		if (statusCode == 604){
		}
		
		errCode[0] = SUCCESS;
		
		// decode the bitmap as RGB_565
		Bitmap bitmapRaw = null;
		
		// Re-encoding to PNG and decoding with an RGB_565 preference aims for the
		// two-bytes-per-pixel layout that extractPixel reads.
		BitmapFactory.Options bitmapFactoryOpt = new BitmapFactory.Options();
		bitmapFactoryOpt.inJustDecodeBounds = false;
		bitmapFactoryOpt.inSampleSize = 1;
		bitmapFactoryOpt.inPreferredConfig = Bitmap.Config.RGB_565;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		bitmapRaw = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.toByteArray().length, bitmapFactoryOpt);
		
		// Returns 201 without touching the connection when decoding yields no bitmap.
		if (CommonUtils.isNull(bitmapRaw)) {
			errCode[0] = 201;
			Log.e("BixolonPrinterService file  does not exist_PrintImage", "");
			return errCode[0];
		}
		
		int bitmapWidth = bitmapRaw.getWidth();
		int bitmapHeight = bitmapRaw.getHeight();
		int dstWidth = width;
		int dstHeight = 0;
		
		// -1 means 384 dots and -2 means the bitmap's own width. Any width over 384 is capped at
		// 384 with the height scaled to match, using integer division. A 600x400 bitmap with -2
		// becomes 384x256; a 200x100 bitmap with width 100 becomes 100x50.
		if(dstWidth == -1){
			dstWidth = 384;
		}else if(dstWidth == -2){
			dstWidth = bitmapWidth;
		}
		
		if (bitmapWidth == dstWidth){
			if (dstWidth > 384){
				dstWidth = 384;
				dstHeight = bitmapHeight * 384 / bitmapWidth;
			}else{
				dstHeight = bitmapHeight;
			}
		}else{
			if (dstWidth > 384){
				dstWidth = 384;
				dstHeight = bitmapHeight * 384 / bitmapWidth;
			}else{
				dstHeight = bitmapHeight * dstWidth / bitmapWidth;
			}
		}
		
		// change the resolution of bitmap
		Bitmap bitmapRaw2 = Bitmap.createScaledBitmap(bitmapRaw,dstWidth,dstHeight,true);
		// The decoded copy is recycled right away; only the scaled bitmap's pixels are needed from
		// here on.
		bitmapRaw.recycle();
		
		// save the rgb data from the bitmap
		ByteBuffer byteBuffer = ByteBuffer.allocate(bitmapRaw2.getByteCount());
		bitmapRaw2.copyPixelsToBuffer(byteBuffer);
		bitmapRaw2.recycle();
		
		// calculate the length of data to send
		iOutLength = (dstWidth / 8) * dstHeight + 11; // raster data plus 11 bytes for the command header
		if (dstWidth % 8 != 0) iOutLength += dstHeight;
		
		
		ByteBuffer pOut = ByteBuffer.allocate(iOutLength);
		byte[] out = pOut.array();
		// encodeRaster builds each byte by addition, so every byte must start at zero.
		for(int i = 0; i < out.length; i++){
			out[i] = 0;
		}
		
		encodeRaster(byteBuffer.array(), pOut.array(), dstWidth, dstHeight, iOutLen, level);
		
		// Any other alignment value leaves the argument at 0, which is left alignment.
		switch(alignment){
			case ALIGNMENT_LEFT:
				byAlignment[2] = 0;
				break;
			case ALIGNMENT_CENTER:
				byAlignment[2] = 1;
				break;
			case ALIGNMENT_RIGHT:
				byAlignment[2] = 2;
				break;
		}
		
		byteBuffer.clear();
		
		// set the alignment before printing
		errCode[0] = SUCCESS;
		// Alignment is sent first so that it applies to the image that follows.
		errCode[0] = write3(byAlignment);
	
		// On a failed write, both threads are closed, which releases the socket and streams, so
		// the next connect starts from scratch; the image itself is not sent.
		if(errCode[0] == FAILED_TO_WRITE_DATA)
		{
			if (statusCode == 604){
			}
			
			pOut.clear();
			
			if(  !CommonUtils.isNull(connectThread) )
			{
				connectThread.close();
				connectThread = null;
			}
			
			if(  !CommonUtils.isNull(connectedThread) )
			{
				connectedThread.interrupt();
				SystemClock.sleep(100);
			
				connectedThread.close();
				connectedThread = null;
			}
			
			Log.e(LOG_TAG, "GetPowerStatus_Unable to write; closed the socket and get out");
			return errCode[0];
		}
		
		// The whole pOut array is sent, header included; iOutLen is not used to trim it.
		errCode[0] = write3(pOut.array());
		
		pOut.clear();
		
		
		// Same cleanup as above, but control falls through so the 402 code is still returned.
		if(errCode[0] == FAILED_TO_WRITE_DATA)	
		{
			Log.e(LOG_TAG, "PrintImage_write_ERROR");
			if(  !CommonUtils.isNull(connectThread) )
			{
				connectThread.close();
				connectThread = null;
			}
			if(  !CommonUtils.isNull(connectedThread) )
			{
				connectedThread.interrupt();
				SystemClock.sleep(100);
			
				connectedThread.close();
				connectedThread = null;
			}
			Log.e(LOG_TAG, "PrintImage_Unable to write; closed the socket and get out");
			
			
		}
		
		if (statusCode == 604){
		}
		
		return errCode[0];

	}
	
/***************************************Bluetooth block******************************************/
	
		
	/**************************************************************************
	* FUNCTION NAME : connect
	* DESCRIPTION : the printer connect to a bluetooth
	* PARAMETERS : String address- a address of printer
	* RETURN : if success return 0 (none), else return fail error code ( > 400)
	/**************************************************************************/
	public synchronized int connect(String address) {
		
		int retStatus = SUCCESS;
		this.deviceAddress = address;
		
		Log.i(LOG_TAG, "Bluetooth connect");

		// An already open socket counts as success regardless of which address is requested.
		if(!CommonUtils.isNull(btSocket) && btSocket.isConnected())
		{
			retStatus = 0; //SUCCESS
			return retStatus;
		}
		else
		{
			if (connectionType == PORT_WIFI){
		
				Log.e(LOG_TAG, "fail : Opened Connection of the WiFi_TCP ");
				retStatus = INVALID_DEVICE;
				return retStatus;
			}
		}
		
		// Any earlier threads are closed before a new attempt so their sockets and streams do not
		// linger.
		if( !CommonUtils.isNull(connectThread) )

		{
			connectThread.close();
			connectThread = null;
		}

		if( !CommonUtils.isNull(connectedThread) )

		{
			connectedThread.interrupt();
			SystemClock.sleep(100);
		
			connectedThread.close();
			connectedThread = null;
		}

		
	
		// With no adapter, or with Bluetooth turned off, connect returns 401 and leaves
		// connectionType at 0.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if ( CommonUtils.isNull(bluetoothAdapter) ) {
			Log.e(LOG_TAG, "Device does not support Bluetooth");
			connectionType = 0;
			retStatus=INVALID_DEVICE;	
			return retStatus;
		}

		if (bluetoothAdapter.isEnabled() == false) {
			Log.e(LOG_TAG, "Bluetooth is disable...trun on bluetooth.");
			connectionType = 0;
			retStatus=INVALID_DEVICE;	
			return retStatus;
		}
		
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		// The last paired device whose address matches wins; with no match, device is null.
		device = null;
		for(BluetoothDevice pairedDevice : pairedDevices)
		{
			if(CommonUtils.equalsIgnoreCaseTrimmed(pairedDevice.getAddress(), address))
			{
				device = pairedDevice;
			}
		}
		
		// The branch depends on whether any device is paired at all, not on whether one matched
		// the address; a non-matching address reaches ConnectThread with a null device.
		if (pairedDevices.size() > 0) {
			
			Log.e(LOG_TAG, "Bluetooth ConnectThread new ConnectThread(device)...");
			// The ConnectThread constructor creates and connects the socket on this calling
			// thread, so by start() btSocket is already connected or null.
			connectThread = new ConnectThread(device);
			
			connectThread.start();
			// run() only cancels discovery, so after 10 ms the thread has normally ended. The
			// outcome is read from isAlive and btSocket; a thread still running is treated as a
			// timeout.
			SystemClock.sleep(10);
			
			if (connectThread.isAlive() == false && !CommonUtils.isNull(btSocket)) {
				Log.e(LOG_TAG, "Bluetooth connect success");
				/* Start the thread to manage the connection and perform transmissions  */
				connectedThread = new ConnectedThread(btSocket);
				connectedThread.start();
				retStatus=SUCCESS;
				connectionType = BixolonPrinter.PORT_BLUETOOTH;
			
				return retStatus;
			} else if(connectThread.isAlive() == false && CommonUtils.isNull(btSocket)) {
			
				Log.e(LOG_TAG, "Bluetooth connect exception");
				
				retStatus = INVALID_DEVICE;
			
				return retStatus;
	
			}
			else {
				Log.e(LOG_TAG, "Bluetooth connect timeout");
			
				if( !CommonUtils.isNull(connectThread) ) {

					connectThread.close();
					connectThread = null;
				}
				retStatus = INVALID_DEVICE;
	
				return retStatus;
			}
		}
		
		else
		{
			Log.e(LOG_TAG, "Bluetooth does not exist");
			retStatus = INVALID_DEVICE;
		
			return retStatus;
		}
		
	}
	
	/**************************************************************************
	* FUNCTION NAME : write3
	* DESCRIPTION : send data
	* PARAMETERS : byte[] in- data
	* RETURN : if success return 0 (none), else return fail error code ( > 400)
	/**************************************************************************/
	public synchronized int write3(byte[] in) {
		
		int retStatus = SUCCESS;
		Log.i(LOG_TAG, "write out.length " + in.length);

		// Example with 10,000 bytes: mode 1 sends 2 chunks of 4096 plus a remainder of 1808, and
		// mode 2 sends 39 chunks of 256 plus a remainder of 16. connectedThread must already exist
		// from a successful connect.
		if ( packetMode == 2){
			int nSubCount = in.length/smallSendBuffer.length;
			int nRem = in.length%smallSendBuffer.length;
			
			if( in.length <= smallSendBuffer.length){
				Log.i(LOG_TAG, "write(outSize<=PackagectsendBuffer1Size)");
				retStatus = connectedThread.write4(in);
				SystemClock.sleep(50);
				return retStatus;
			}else{
				Log.i(LOG_TAG, "write(outSize>PackagectsendBuffer1Size)");
				
				for(int j=0;j<nSubCount;j++)
				{
					for(int i=0;i<smallSendBuffer.length;i++)
					{
						// Each chunk is copied into the shared buffer, which is why the method is
						// synchronized.
						smallSendBuffer[i]= in[j*smallSendBuffer.length+i];
					}

					Log.i(LOG_TAG, "write(outSize<=PackagectsendBuffer1Size) :" + j + " " + nSubCount);
					retStatus = connectedThread.write4(smallSendBuffer);
					// Stops at the first failed chunk and returns its code; the remainder write's
					// status is returned as is.
					if( retStatus != SUCCESS )
						return retStatus;
					SystemClock.sleep(60);
				}
				
				if( nRem != 0)
				{
					byte[] buffer = new byte[nRem];
					Log.i(LOG_TAG, "write(outSize<=PackagectsendBuffer1Size) :" + nRem );
					
					for(int i=0;i<nRem;i++)
					{
						buffer[i]= in[nSubCount*smallSendBuffer.length+i];
					}	
					
					Log.i(LOG_TAG, "remind : " + nRem + " write(RemainderOfPackage1):" + buffer.length );
					retStatus = connectedThread.write4(buffer);
					SystemClock.sleep(60);
				}
			}
			
		}else{
			int nSubCount = in.length/sendBuffer.length;
			int nRem = in.length%sendBuffer.length;
		
			// Input no larger than 4096 bytes goes out in a single write followed by a 20 ms
			// pause.
			if( in.length <= sendBuffer.length){
				Log.i(LOG_TAG, "write(outSize<=PackagectsendBufferSize):"+in.length);
				retStatus = connectedThread.write4(in);
				SystemClock.sleep(20);
				return retStatus;
			}else{
				for(int j=0;j<nSubCount;j++)
				{
					for(int i=0;i<sendBuffer.length;i++)
					{
						sendBuffer[i]= in[j*sendBuffer.length+i];
					}
				
					retStatus = connectedThread.write4(sendBuffer);
					Log.i(LOG_TAG, "write(outSize>PackagectsendBufferSize):"+sendBuffer.length);
					
					if( retStatus != SUCCESS )
						return retStatus;
					SystemClock.sleep(20);
				}
			
				if( nRem != 0)
				{
					byte[] buffer = new byte[nRem];
				
					for(int i=0;i<nRem;i++)
					{
						buffer[i]= in[nSubCount*sendBuffer.length+i];
					}			
					retStatus = connectedThread.write4(buffer);
					Log.i(LOG_TAG, "remind : " + nRem + " write(RemainderOfPackage):"+buffer.length);
					SystemClock.sleep(20);
				}
			}
		}
		
		

		if( loggingEnabled == true ) {
			Log.i(LOG_TAG, "write out.length  " + in.length + "ended..................");
		}
		return retStatus;
	}
	
/***************************************end block******************************************/

/*************************************** Setting block ******************************************/	
	
	public String getCharset(){
		// Always returns the fixed charset name "ISO-8859-9".
		return "ISO-8859-9";
	}
	
	/**
	 * Closes each of the four resources on its own, ignoring close errors and nulling each field;
	 * a second call finds everything null and does nothing.
	 */
	public void closeConnections()
	{
        // Close the sockets and streams
		if (!CommonUtils.isNull(btSocket)) {
			try {
				btSocket.close();
			} catch (IOException e) {
			}
			btSocket = null;
		}
		if (!CommonUtils.isNull(tcpSocket)) {
			try {
				tcpSocket.close();
			} catch (IOException e) {
			}
			tcpSocket = null;
		}
		
		if (!CommonUtils.isNull(inputStream)) {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
			inputStream = null;
		}
		if (!CommonUtils.isNull(outputStream)) {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
			outputStream = null;
		}
	}
	
/***************************************end block******************************************/
	private class ConnectThread extends Thread {

		public ConnectThread(BluetoothDevice mmDevice) {

			if(!CommonUtils.isNull(mmDevice))
			{

				Log.e(LOG_TAG, "Bluetooth ConnectThread ..");
				
				BluetoothSocket tmp = null;
			
				connectingDevice = mmDevice;
				try {

					// Reflection calls the non-public createRfcommSocket(int) on channel 1. Any
					// exception from the lookup or the call leaves tmp null.
					tmp = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(mmDevice, 1);

				} catch (SecurityException e) {

					Log.e(LOG_TAG, "create() failed", e);
					tmp = null;

				} catch (NoSuchMethodException e) {

					Log.e(LOG_TAG, "create() failed", e);
					tmp= null;

				} catch (IllegalArgumentException e) {

					Log.e(LOG_TAG, "create() failed", e);
					tmp = null;

				} catch (IllegalAccessException e) {

					Log.e(LOG_TAG, "create() failed", e);
					tmp = null;

				} catch (Exception e) {

					Log.e(LOG_TAG, "create() failed", e);
					tmp = null;

				}

				btSocket = tmp;

				// An IOException from connect() closes the socket and leaves btSocket null.
				try{
					btSocket.connect();
				} catch(IOException e) {
					try { btSocket.close(); } catch(IOException e2) {}
					btSocket = null;
				}

			}else{
				Log.i(LOG_TAG,"**********device is null***********");
			}

		}


		/**
		 * The socket closed depends on connectionType. While it is 0, as during connect, only the
		 * TCP socket is closed and btSocket stays open.
		 */
		public void close() {

			try {
				Log.i(LOG_TAG, "ConnectThread close socket");
				
				if (connectionType == PORT_BLUETOOTH){
					if (!CommonUtils.isNull(btSocket)) 
					{
						btSocket.close();
						btSocket = null;
					}
				}else{
					if (!CommonUtils.isNull(tcpSocket)) 
					{
						tcpSocket.close();
						tcpSocket = null;
					}
				}
			} catch (IOException e) { 
				

			}
		}

		/**
		 * Only cancels an ongoing Bluetooth discovery; it sends and receives no data.
		 */
		public void run() {
			if (bluetoothAdapter.isDiscovering()) {
				Log.i(LOG_TAG,"BixolonPrinterService cancelDiscovery");
				bluetoothAdapter.cancelDiscovery();
			}
		}

	}

	private class ConnectedThread extends Thread {

		/**
		 * If getting either stream throws, both fields end up null.
		 */
		public ConnectedThread(BluetoothSocket socket) {
			Log.i(LOG_TAG, "ConnectedThread_Start");
			
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {

				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();

			} catch (IOException e) { }

			inputStream = tmpIn;
			outputStream = tmpOut;

		}

		/**
		 * Writes and flushes the whole buffer in one call and reports any IOException as 402.
		 */
		public int write4(byte[] buffer) {
			
			int retStatus = SUCCESS;

			try {

				outputStream.write(buffer);
				outputStream.flush();
				
			} catch (IOException e) {

				Log.i(LOG_TAG,"Data Write IOException..");
				retStatus = FAILED_TO_WRITE_DATA;
				
			}
			return retStatus;
		}
		
		/**
		 * Closes the streams and then the socket picked by connectionType. The first IOException
		 * skips the remaining steps, leaving those fields as they were.
		 */
		public void close() {

			try {
				Log.i(LOG_TAG, "ConnectedThread close socket");
				
				if( !CommonUtils.isNull(inputStream) )
				{
					inputStream.close();
					inputStream = null;
				}
				
				if( !CommonUtils.isNull(outputStream) )
				{
				
					outputStream.close();
					inputStream = null;
				}
				
				if (connectionType == PORT_BLUETOOTH){
					if( !CommonUtils.isNull(btSocket) )
					{
						btSocket.close();
						btSocket = null;
					}
				}else{
					if( !CommonUtils.isNull(tcpSocket) )
					{
						tcpSocket.close();
						tcpSocket = null;
					}
				}
				
			} catch (IOException e) { }

		}

	}
}
