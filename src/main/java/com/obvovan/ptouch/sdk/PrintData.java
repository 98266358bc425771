/*
 * Holds raw print bytes and sends them to an output stream on a background SendThread. Meanwhile
 * flushBuffer, on the calling thread, polls the shared flags mIsSend, mSendSucceed and
 * sendCountReset, and gives up after 180 seconds without progress. The bytes come from a file
 * through createPrnData or from the list constructor. flushBuffer sets mWriteSize, mWait and
 * mOutStream before starting the thread, and the four-argument overload first sets mCopy and
 * printerModel. Static helpers pass bitmap pixels to the native createdata library, and the
 * margin, scale and bounds helpers compute layout from the static Parameter settings.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class PrintData {
    boolean mIsSend;
    OutputStream mOutStream;
    SendThread mSendStatus;
    boolean mSendSucceed;
    byte[] buffer;
    int bitmapHeight;
    int bitmapWidth;
    int paperHeight;
    int paperWidth;
    PrinterModel printerModel;
    int sampleSize;
    private boolean sendCountReset;
    int mWait;
    int mWriteSize;
    int mCopy;

    /**
     * Writes one slice of buffer in chunks of at most Parameter.mWriteSizeMax bytes. After each
     * full chunk it sets sendCountReset so the watcher restarts its timeout, and it clears mIsSend
     * on every exit path.
     */
    public class SendThread extends Thread {
        @Override
        public void run() {
            int startIndex =0;
            int sendSize = 0;
            PrintData.this.mIsSend = true;
            PrintData.this.mSendSucceed = true;
            int maxWriteSize = Parameter.mWriteSizeMax;
            // For Bluetooth with either of the two listed models and a known printerModel, only
            // the page for copy mCopy is sent, starting at the sum of the earlier page sizes. With
            // page sizes {100, 200, 300} and mCopy 2, sending starts at byte 300 and covers 300
            // bytes. With no size entry for mCopy, the send fails at once.
            if ((Parameter.mPort == PrinterInfo.Port.BLUETOOTH)
                    && ((Parameter.mPrinter == PrinterInfo.Model.TD_4000) || (Parameter.mPrinter == PrinterInfo.Model.TD_4100N))
                    && printerModel != null) {
                int[] pageSize = printerModel.pageSizeByte;
                int preCopy = 0;
                if (pageSize == null || pageSize.length <= mCopy) {
                    mSendSucceed = false;
                    mIsSend = false;
                    return;
                }
                sendSize = pageSize[mCopy];
                for (int i = 0; i < mCopy; i++) {
                    preCopy = preCopy + pageSize[i];
                }
                startIndex = preCopy;
            } else {
                sendSize = mWriteSize;
            }
            try {
                // The test is strict, so a remainder exactly equal to maxWriteSize goes out in the
                // final write below. For example, 2500 bytes with a maximum of 1000 go out as
                // 1000, 1000 and then 500.
                while (sendSize > maxWriteSize) {
                    mOutStream.write(buffer, startIndex, maxWriteSize);
                    mOutStream.flush();
                    sendCountReset = true;
                    sendSize -= maxWriteSize;
                    startIndex += maxWriteSize;
                    try {
                        // An interrupted pause between chunks is logged and sending goes on.
                        Thread.sleep(mWait);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                    try {
                        // This one-second pause always comes before the last write, even when no
                        // full chunk was sent.
                        Thread.sleep(1000);
                    } catch (InterruptedException e2) {
                        ThrowableExtension.printStackTrace(e2);
                    }
                mOutStream.write(buffer, startIndex, sendSize);
                mOutStream.flush();
                if ((Parameter.mPort == PrinterInfo.Port.BLUETOOTH)
                        && ((Parameter.mPrinter == PrinterInfo.Model.TD_4000) || (Parameter.mPrinter == PrinterInfo.Model.TD_4100N))) {
                    Thread.sleep(1000);
                }
            } catch (IOException e3) {
                // A failed write or flush marks the send as failed; an interruption of the final
                // pause, caught below, leaves mSendSucceed true.
                Log.e("BrotherAndroidSdk", "IOException is catched in flushBuffer method.");
                mSendSucceed = false;
            } catch (InterruptedException e4) {
                ThrowableExtension.printStackTrace(e4);
            }
            System.gc();
            mIsSend = false;
        }
    }

    static {
        // Runs when the class is first initialised, before any native method here can be called.
        System.loadLibrary("createdata");
    }

    public PrintData() {
        sendCountReset = false;
        mCopy = 0;
    }

    private static native boolean byteFileWrite(int[] iArr, int i, String str, boolean z);

    public static boolean byteFileWriteRGB(Bitmap readBitmap, int bitmapWidth, int bitmapHeight) {
        int divideInt;
        // Estimates the pixel data at 16 bits per pixel in whole mebibytes and uses that to pick
        // the strip count: 10 up to 10, 100 above 10 up to 30, and 1000 above 30. A 4000 by 3000
        // bitmap gives 192,000,000 / 8 / 1,048,576 = 22, so 100 strips.
        int bitmapArrayAll = (bitmapWidth * bitmapHeight) * 16;
        int size = (((bitmapArrayAll) / 8) / 1024) / 1024;
        if (10 < size && size <= 30) {
            divideInt = 100;
        } else if (size > 30) {
            divideInt = 1000;
        } else {
            divideInt = 10;
        }
        // Each strip is divideHeight rows high, and the leftover rows go in one extra strip. With
        // a height of 1050 and 100 strips, each strip is 10 rows and the last 50 rows start at row
        // 1000.
        int divideHeight = bitmapHeight / divideInt;
        int divideInt2 = bitmapHeight % divideInt;
        boolean append = false;
        try {
            int i;
            for (i = 0; i < divideInt; i++) {
                int[] bitmapArrayDivide = new int[(bitmapWidth * divideHeight)];
                readBitmap.getPixels(bitmapArrayDivide, 0, bitmapWidth, 0, i*divideHeight, bitmapWidth, divideHeight);
                // The first strip is written with append false, so it replaces any earlier file;
                // every strip after it, including the leftover one, is appended.
                byteFileWrite(bitmapArrayDivide, (bitmapWidth * divideHeight), Printer.byteFilePath, append);
                append = true;
            }
            if (divideInt2 > 0) {
                int[] bitmapArrayDivide = new int[(bitmapWidth * divideInt2)];
                readBitmap.getPixels(bitmapArrayDivide, 0, bitmapWidth, 0, i*divideHeight, bitmapWidth, divideInt2);
                byteFileWrite(bitmapArrayDivide, (bitmapWidth * divideInt2), Printer.byteFilePath, append);
            }
            // Success here means only that no exception was thrown; the boolean from byteFileWrite
            // is not consulted.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static native byte[] makeOneBitBitmap(String str, int i, int i2, int i3, int i4, boolean z, double d, int i5, int i6, int i7);

    /**
     * buffer is sized from available() before reading. If the file cannot be opened, buffer keeps
     * its previous value, which may be null, and that value is returned.
     */
    public byte[] createPrnData(String _filePath) {
        try {
            FileInputStream decFile = new FileInputStream(_filePath);
            buffer = new byte[decFile.available()];
            int i = 0;
            try {
                // Reads until the index runs past the end of the buffer
                while (true) {
                    buffer[i] = (byte) decFile.read();
                    i++;
                }
            } catch (Exception e) {
            }
        } catch (FileNotFoundException e2) {
        } catch (IOException e3) {
        }
        return buffer;
    }

    /**
     * Starts a SendThread and blocks until it finishes or times out, returning mSendSucceed, or
     * false on timeout. The six listed models get a 100 ms pause between chunks and all others 1
     * ms.
     */
    public boolean flushBuffer(OutputStream outStream, int writeSize) {
        int count = 0;
        int wait = 1;
        if (Parameter.mPrinter == PrinterInfo.Model.PJ_522 || Parameter.mPrinter == PrinterInfo.Model.PJ_523 || Parameter.mPrinter == PrinterInfo.Model.PJ_520 || Parameter.mPrinter == PrinterInfo.Model.PJ_560 || Parameter.mPrinter == PrinterInfo.Model.PJ_562 || Parameter.mPrinter == PrinterInfo.Model.PJ_563) {
            wait = 100;
        }
        this.mWriteSize = writeSize;
        this.mWait = wait;
        this.mOutStream = outStream;
        this.mSendStatus = new SendThread();
        this.mSendStatus.start();
        // count holds the seconds since the last reported chunk, and a set sendCountReset restarts
        // it at zero. A single write that blocks for 180 seconds therefore times out, because the
        // final write never sets the flag.
        while (count < 180) {
            if (this.sendCountReset) {
                this.sendCountReset = false;
                count = 0;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (this.mIsSend) {
                count++;
            } else {
                // run clears mIsSend just before it ends, so the thread may still be finishing.
                // Waiting on isAlive means mSendSucceed is read only after run has ended. This
                // also covers a thread that has not yet set mIsSend when the first poll runs.
                while (this.mSendStatus.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e2) {
                    }
                }
                this.mSendStatus = null;
                return this.mSendSucceed;
            }
        }
        // On timeout the stream is closed and the thread gets five seconds to end. It is interrupted
        // if it is still alive after that.
        try {
            this.mOutStream.close();
        } catch (IOException e3) {
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e5) {
        }
        if (!this.mSendStatus.isAlive()) {
            this.mSendStatus = null;
            return false;
        }
        this.mSendStatus.interrupt();
        this.mSendStatus = null;
        return false;
    }

    public boolean flushBuffer(OutputStream outStream, int writeSize, int copyIndex, PrinterModel Model) {
        // Sets the copy index and page model that SendThread uses to choose the Bluetooth slice;
        // both stay set for later calls to the two-argument overload.
        this.mCopy = copyIndex;
        this.printerModel = Model;
        return flushBuffer(outStream, writeSize);
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public int getLeftMargin(int printAreaWidth, int bitmapWidth) {
        int leftMargin = 0;
        // In portrait the horizontal alignment gives the offset, and in landscape the vertical
        // alignment does. There, TOP counts the top margin from the far edge: an area of 600, a
        // bitmap of 400 and a top margin of 20 give 180. BOTTOM in landscape, and any unlisted
        // alignment, give 0.
        if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
            switch (Parameter.mAlign) {
                case LEFT:
                    leftMargin = Parameter.mMargin.left;
                    break;
                case CENTER:
                    leftMargin = (printAreaWidth - bitmapWidth) / 2;
                    break;
                case RIGHT:
                    leftMargin = printAreaWidth - bitmapWidth;
                    break;
            }
            return leftMargin;
        }
        switch (Parameter.mVAlign) {
            case TOP:
                return printAreaWidth - (Parameter.mMargin.top + bitmapWidth);
            case MIDDLE:
                return (printAreaWidth - bitmapWidth) / 2;
            default:
                return leftMargin;
        }
    }

    public int getPaperLeftMargin(int bitmapWidth) {
        int paperLeftMargin = 0;
        Paper paper = new Paper();
        // With CENTER, an image area of 500 and a bitmap width of 300 give 100; any position other
        // than CENTER or RIGHT gives 0.
        switch (Parameter.mPaperPosition) {
            case CENTER:
                paperLeftMargin = (paper.getImageArea() - bitmapWidth) / 2;
                break;
            case RIGHT:
                paperLeftMargin = paper.getImageArea() - bitmapWidth;
                break;
        }
        return paperLeftMargin;
    }

    public double getScale(int imageWidth, int imageHeight, int printAreaWidth, int printAreaHeight) {
        double widthScale;
        double heightScale;
        // Only FIT_TO_PAGE scales; every other mode returns 1.0. In landscape the image sides are
        // swapped before comparing.
        if (Parameter.mPrintMode != PrinterInfo.PrintMode.FIT_TO_PAGE) {
            return 1.0d;
        }
        if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
            widthScale = ((double) printAreaWidth) / ((double) imageWidth);
            heightScale = ((double) printAreaHeight) / ((double) imageHeight);
        } else {
            widthScale = ((double) printAreaWidth) / ((double) imageHeight);
            heightScale = ((double) printAreaHeight) / ((double) imageWidth);
        }
        // The smaller ratio is used so both sides fit: a 600 by 400 area and a 300 by 400 portrait
        // image give ratios 2.0 and 1.0, so the scale is 1.0.
        double scale = Math.min(widthScale, heightScale);
        // A zero printAreaHeight gives a height ratio of 0; the width ratio is then used alone, so
        // height sets no limit.
        if (heightScale == 0.0d) {
            return widthScale;
        }
        return scale;
    }

    public int getTopMargin(int printAreaHeight, int bitmapHeight) {
        int topMargin = 0;
        // Mirrors getLeftMargin: portrait uses the vertical alignment and landscape the horizontal
        // one, where LEFT takes the left margin as the top offset.
        if (Parameter.mOrientation == PrinterInfo.Orientation.PORTRAIT) {
            switch (Parameter.mVAlign) {
                case TOP:
                    topMargin = Parameter.mMargin.top;
                    break;
                case MIDDLE:
                    topMargin = (printAreaHeight - bitmapHeight) / 2;
                    break;
                case BOTTOM:
                    topMargin = printAreaHeight - bitmapHeight;
                    break;
            }
            return topMargin;
        }
        switch (Parameter.mAlign) {
            case LEFT:
                return Parameter.mMargin.left;
            case CENTER:
                return (printAreaHeight - bitmapHeight) / 2;
            case RIGHT:
                return printAreaHeight - bitmapHeight;
            default:
                return topMargin;
        }
    }

    public boolean marginCheck(int bitmapWidth, int bitmapHeight, int leftMargin, int topMargin, int printAreaWidth, int printAreaHeight) {
        // A 400 by 300 bitmap at offset (250, 0) in a 600 by 400 area fails, because 250 + 400
        // exceeds 600.
        if (leftMargin < 0 || topMargin < 0 || leftMargin + bitmapWidth > printAreaWidth || topMargin + bitmapHeight > printAreaHeight) {
            return false;
        }
        return true;
    }

    public PrintData(ArrayList<Byte> array) {
        this.sendCountReset = false;
        this.mCopy = 0;
        this.buffer = new byte[array.size()];
        int indx = 0;
        // Copies the list in order by unboxing each element; a null element would throw
        // NullPointerException.
        for (Byte b : array) {
            this.buffer[indx] = b.byteValue();
            indx++;
        }
    }
}
