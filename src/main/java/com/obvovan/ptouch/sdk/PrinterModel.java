package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.Foxit.AndJFPDFEMB.AndrJFPDFEMB;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public abstract class PrinterModel {
	protected static int	writeSize;
	protected PrintData mPrintData;

	static {
		System.loadLibrary("createdata");
	};

	protected byte[] mCustomInfo = null;

	public int[] pageSizeByte	= null;
	public class		PDFSize
	{
		public int width	= 0;
		public int height	= 0;
	}

	/**
	 * <p>
	 * * write prnData to the file
	 * * </p>
	 * @param prnData  create prnData
	 * @return true : successed
	 * @return false : failed
	 */
	protected boolean createPrnFile(byte[] prnData) {
		boolean  ret = false;
		byte[] writeData = new byte[512];
		int writeDataSize = 512;
		int prnSize = prnData.length;
		int n = 0;

		try {
			File f = new File(Environment.getExternalStorageDirectory().getPath() + "/prnDataForDebug.prn");
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
			for( int i = 0; i < prnSize;  i+=n){
				for(  n = 0; i + n < prnSize;  n++){
					if(n >= writeDataSize) {
						break;
					} else {
						writeData[n] = prnData[n + i];
					}
				}
				bos.write (writeData, 0, n);
			}
			bos.close();
			ret = true;
		} catch (IOException e) {
			Log.e("BrotherAndroidSdk", "IOException is catched in write method.");
			System.gc();	// release unsed memory
			return ret;
		}
		System.gc();	// release unsed memory
		return ret;
	}

	/**
	 * <p>
	 * * write ARGB to the file
	 * * </p>
	 * @param bitmap
	 * @return true  : successed
	 * @return false : failed
	 */
	protected boolean createRGBFile(Bitmap bitmap, PrintData printData) {

		boolean ret = PrintData.byteFileWriteRGB(bitmap, bitmap.getWidth(), bitmap.getHeight());
		bitmap.recycle();
		System.gc();	// release unsed memory
		return ret;
	}

	/**
	 * <p>
	 * call "createPrnDataFromImage" method to create prnData
	 * </p>
	 *
	 * @param bitmap  image data
	 * @param bitOrder bit order
	 * @return error flag
	 */
	protected int createPrnData(Bitmap bitmap, int bitOrder) {
		mPrintData = new PrintData();
		return createPrnDataFromImage(mPrintData, bitmap, bitOrder);

	}

	/**
	 * <p>
	 * * call "createPrnDataFromPDF" method to create prnData
	 * * </p>
	 * @param filePath  PDF file path
	 * @param tmpFilePath  path of the image made from the PDF page
	 * @param bitOrder  bit order
	 * @param pages  page number (1-based)
	 * @return error flag
	 */
	protected int createPrnData(String filePath, String tmpFilePath, int bitOrder, int pages) {
		mPrintData = new PrintData();
		return createPrnDataFromPDF(mPrintData, filePath, tmpFilePath, bitOrder, pages);

	}

	/**
	 * <p>
	 * * call "makeOneBitBitmap"method
	 * * and copy generated bitmapped image data
	 * * And save prnData
	 * * </p>
	 * @param printData  PrintData instance
	 * @param bitmap  image data
	 * @param bitOrder  bit order(no set only label)
	 * @return error flag
	 */
	protected int createPrnDataFromImage(PrintData printData, Bitmap bitmap, int bitOrder) {
		int err = 0;
		int width = 0;
		int height = 0;
		double scale = 1;
		byte[] oneBitBitmap = null;
		byte[] prnData = null;

		if(isCustomModel() && !setCustomPaperInfo()) {
			err = 6;
			return err;
		}

		try {
			if(!createRGBFile(bitmap, printData)) {
				return 3;
			}

			width = bitmap.getWidth();
			height = bitmap.getHeight();

			Paper paper = new Paper();
			int paperWidth = paper.getWidth(Parameter.mPaperSize);
			int paperHeight = paper.getHeight(Parameter.mPaperSize);

			boolean rotate = false;

			if(Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
				rotate = true;
			}

			int bmpWidth;
			int bmpHeight;
			scale = printData.getScale(width, height, paperWidth, paperHeight);

			if (scale == 1) {
				bmpWidth  = width;
				bmpHeight = height;
			} else {
				bmpWidth  = (int)(width  * scale + 0.5);
				bmpHeight = (int)(height * scale + 0.5);
			}

			oneBitBitmap = createOneBitBitmap(width, height, bitOrder, rotate, scale, bmpWidth, bmpHeight);
			if(oneBitBitmap == null) {
				err = 4;
				return err;
			}

			// the one bit bitmap is rotated in landscape mode
			if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
				prnData = createRasterData(oneBitBitmap, bmpHeight, bmpWidth);
			} else {
				prnData = createRasterData(oneBitBitmap, bmpWidth, bmpHeight);
			}
			printData.buffer = prnData;
			if(prnData == null) {
				err = 2;
				return err;
			}
			// data shorter than the write size is reported as an error
			if (prnData.length < writeSize) {
				err = 1;
			}

		} catch (OutOfMemoryError e) {
			err = 1;
		}
		return err;

	}
	protected byte[] createOneBitBitmap(int width, int height, int bitOrder, boolean rotate, double scale, int bmpWidth, int bmpHeight){
		long  startTime   = System.currentTimeMillis();
		byte[] oneBitBitmap =  PrintData.makeOneBitBitmap(Printer.byteFilePath, width, height, bitOrder, 1, rotate, scale, bmpWidth, bmpHeight, 1);
		Log.d("BrotherAndroidSdk", "native=" + (System.currentTimeMillis() - startTime));
		return oneBitBitmap;
	}
	/**
	 * <p>
	 * * render the PDF page to an image
	 * * and call "createOneBitBitmap" method
	 * * And save prnData
	 * * </p>
	 * @param printData	 PrintData instance
	 * @param filePath	 PDF file path
	 * @param tmpFilePath	 path of the image made from the PDF page
	 * @param bitOrder	 bit order
	 * @param pages	 page number (1-based)
	 * @return error flag
	 */
	protected int createPrnDataFromPDF(PrintData printData, String filePath, String tmpFilePath, int bitOrder, int pages) {
		boolean rotate = false;	// rotate 90deg
		byte[] oneBitBitmap = null;
		int err = 0;
		int width = 0;
		int height = 0;
		byte[] prnData = null;

		if(isCustomModel() && !setCustomPaperInfo()) {
			err = 6;
			return err;
		}
		try { 
			if(AndrJFPDFEMB.CanPrint(filePath) == 0) {
				err = 5;
				return err;
			}
			if(AndrJFPDFEMB.GetPageCount(filePath) == 0) {
				err = 5;
				return err;
			}
			Paper paper = new Paper();
			width = paper.getWidth(Parameter.mPaperSize);
			height = paper.getHeight(Parameter.mPaperSize);
			if(height == 0) {
				PDFSize pdfSize = new PDFSize();
				pdfSize = this.getPDFSize(filePath, pages - 1);
				if(pdfSize.height == 0 || pdfSize.width == 0) {
					err = 1;
					return err;
				}
				height = (int)((double)width * ((double)pdfSize.height / pdfSize.width));	//calculate to export the size specified by the library
			}
			if(AndrJFPDFEMB.makeImage(filePath, pages - 1, width, height, tmpFilePath) != 0) {
				err = 1;
				return err;
			}

			if(Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
				rotate = true;
			}

			oneBitBitmap = createOneBitBitmap(width, height, bitOrder, rotate, 1, width, height);
			if(oneBitBitmap == null) {
				err = 4;
				return err;
			}
			// the one bit bitmap is rotated in landscape mode
			if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
				prnData = createRasterData(oneBitBitmap, height, width);
			} else {
				prnData = createRasterData(oneBitBitmap, width, height);
			}
			printData.buffer = prnData;
			if(prnData == null) {
				err = 2;
				return err;
			}
			// data shorter than the write size is reported as an error
			if (prnData.length < writeSize) {
				err = 1;
			}

		} catch (OutOfMemoryError e) {
			err = 1;
		}
		return err;

	}

	/**
	 * <p>
	 * * assign the PDF size
	 * * </p>
	 * @param filePath  PDF file path
	 * @param pageNo  page index (0-based)
	 * @return size of PDF
	 */
	protected PDFSize getPDFSize(String filePath, int pageNo) {
		PDFSize ret = new PDFSize();
		boolean initLibrary = false;
		if(filePath.length() == 0 || pageNo < 0) {
			return ret;
		}
		if(AndrJFPDFEMB.InitJFPDFEMBLib(1 << 24) == 0) {
			initLibrary = true;
		}
		if(!initLibrary) { return ret; }

		if(AndrJFPDFEMB.StartLoadDocument(filePath, null) != 0) {
			AndrJFPDFEMB.DestoryJFPDFEMBLib();
		} else if(AndrJFPDFEMB.LoadPage(pageNo) != 0) {
			AndrJFPDFEMB.CloseDocument();
			AndrJFPDFEMB.DestoryJFPDFEMBLib();
		} else {
			ret.width = AndrJFPDFEMB.GetPageSizeW();
			ret.height = AndrJFPDFEMB.GetPageSizeH();
			AndrJFPDFEMB.ClosePage();

			AndrJFPDFEMB.CloseDocument();
			AndrJFPDFEMB.DestoryJFPDFEMBLib();
		}

		return ret;

	}

	/**
	 * <p>
	 * * make prnData to print multiple copies
	 * * </p>
	 * @param header
	 * @param mainData
	 * @return prnData prnData to print multiple copies
	 */
	protected byte[] makeCopyData(byte[] header, byte[] mainData) {

		int n = Parameter.mNumberOfCopies;

		int mainDataLength = 1;
		int length = mainData.length;
		for( int i = length-1; i >= 0; i-- ) {
			if(mainData[i] == 0x1A) {
				mainDataLength = i + 1;
				break;
			}
		}
		byte[] console  = new byte[mainDataLength - header.length];
		System.arraycopy(mainData, header.length, console, 0, console.length);

		byte[] prnData = new byte[header.length + (console.length * n)];
		int headerLength = header.length + console.length;
		System.arraycopy(header, 0, prnData, 0, header.length);
		console[console.length-1] = 0x0C;

		pageSizeByte = new int [Parameter.mNumberOfCopies];
		int i = 0;
		for(i=0; i < n; i++){
			System.arraycopy(console, 0, prnData, header.length + (console.length * i), console.length);
			if(i == 0) {
				pageSizeByte[i] = headerLength;
			} else {
				pageSizeByte[i] = console.length;
			}
		}
		prnData[prnData.length-1] = 0x1a;
		return prnData;
	}

	/**
	 * <p>
	 * * make prnData to print multiple copies
	 * * </p>
	 * @param header
	 * @param mainData
	 * @param copyStart
	 * @return prnData prnData to print multiple copies
	 */
	protected byte[] makeCopyData(byte[] header, byte[] mainData, byte[] copyStart) {

		int n = Parameter.mNumberOfCopies;
		if(n <= 0) {
			return null;
		}

		int mainDataLength = 1;
		int length = mainData.length;
		for( int i = length-1; i >= 0; i-- ) {
			if(mainData[i] == 0x1A) {
				mainDataLength = i + 1;
				break;
			}
		}
		byte[] console  = new byte[mainDataLength - header.length];
		System.arraycopy(mainData, header.length, console, 0, console.length);

		byte[] prnData = new byte[header.length + (console.length * n) + (copyStart.length * (n-1))];

		System.arraycopy(header, 0, prnData, 0, header.length);
		console[console.length-1] = 0x0C;

		System.arraycopy(console, 0, prnData, header.length, console.length);
		for(int i = 1; i < n; i++){
			System.arraycopy(copyStart, 0, prnData, header.length + (console.length * i) + (copyStart.length * (i-1)), copyStart.length);
			System.arraycopy(console,   0, prnData, header.length + (console.length * i) + (copyStart.length * i), console.length);
		}
		prnData[prnData.length-1] = 0x1a;
		return prnData;
	}

	/**
	 * <p>
	 * * generate raster data from a one bit bitmap, prefixed with the init data
	 * * </p>
	 * @param oneBitBitmap  prn data of one bit bitmap
	 * @param newWid  bitmap image width
	 * @param newLen  bitmap image length(height)
	 * @param topMargin   blank margin of paper top
	 * @return prnData raster data
	 */

	protected native static byte[] oneBitBitmapToRaster(byte[] oneBitBitmap, int newWid, int newLen, int printerDpi, int marginLen, int topMargin, int leftMargin, byte[] initData, int initSize, int type);
	protected native static byte[] oneBitBitmapToRasterPj(byte[] oneBitBitmap, int newWid, int newLen, int printerDpi, int marginLen, int topMargin, int leftMargin,
			boolean heightAlignment, boolean mirror,
			byte[] initData, int initSize, int type, int labelHeight);
	protected  abstract  byte[] createRasterData(byte[] oneBitBitmap, int width, int height);

	protected static boolean writeLogFile (String outputStr){

		try {

			File outputFile;
	    	outputFile = new File(Environment.getExternalStorageDirectory().toString() + "/AndroidSdk.log");
			FileWriter fw = new FileWriter(outputFile, true);
			fw.write(outputStr + "\r\n");
			fw.close();

		} catch (IOException e) {
		}

		return true;

	}

	protected boolean isCustomModel() {
		return false;
	}

	protected boolean getCustomPaperInfo() {
		return false;
	}

	protected boolean setCustomPaperInfo() {
		return false;
	}

	protected void setWriteSize(int size) {
		writeSize = size;
	}

	public PrintData getPrintData() {
		return mPrintData;
	}

	public int getWriteSize() {
		return writeSize;
	}

}
