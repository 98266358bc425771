/*
 * Loads label template files and checks them against a stored printer status reply. A caller first
 * stores a reply with setStatusData, then calls fileOpen to read a .pd3 file or a .blf file. A
 * .pd3 file is split into header and data and matched against status bytes 3 and 4. A .blf file is
 * kept whole and matched by blfModelCheck. unzipFile extracts archives into WORK_PATH and records
 * the paths in pd3FileList, and tempFileDelete removes them. Failures return false and leave an
 * ErrorCode for getError.
 */
package com.obvovan.ptouch.sdk;

import android.os.Environment;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Template {

    /**
     * Resolved once, when the class loads, from the external storage root.
     */
    public static final String WORK_PATH = Environment.getExternalStorageDirectory().toString() + "/com.obvovan.ptouch.sdk/template";

    public static final int FILE_HEADER_SIZE_64 = 64;
    public static final int FILE_HEADER_SIZE_128 = 128;
    public static final int FILE_HEADER_NUMBER = 2;

    /**
     * Static, so one key is shared by every instance; bKey holds its low 8 bits for comparison
     * with reply byte 12.
     */
    private static int mKey = 0;
    private static byte bKey = 0;

    public static final int KEY_MAX = 99;

    public static final int WRITE_BLOCK_SIZE = 200;

    public static final byte[] INIT_COMMAND = {0x1B, 0x69, 0x46, 0x49};
    public static final byte[] FILE_STATUS_COMMAND = {0x1B, 0x69, 0x46, 0x53};
    public static final byte[] DOWNLOAD_COMMAND = {0x1B, 0x69, 0x46, 0x44};
    public static final byte[] FIRM_VERSION_COMMAND = {0x1B, 0x69, 0x61, 0x01, 0x1B, 0x69, 0x58, 0x53};
    public static final byte[] CHECK_TRANSFER_MODE = {0x1B, 0x69, 0x46, 0x69, 0x00};
    public static final byte[] CHANGE_TRANSFER_MODE = {0x1B, 0x69, 0x46, 0x4D};

    private ErrorCode mError = ErrorCode.ERROR_NONE;

    /**
     * Holds the last status reply; setStatusData fills it, and the pd3 model, transfer and version
     * checks read it.
     */
    private byte[] mStatus = new byte[32];

    private byte[] templateHeader;
    private byte[] templateData;
    private byte[] templateBuff;

    ArrayList<String> pd3FileList = new ArrayList<String>();

    private int fileHeaderSize;
    private int dataSize;

    /**
     * Reads the whole file into templateBuff, sized by available(). An empty file overflows on the
     * first store, and that overflow is reported as ERROR_FILE_NOT_SUPPORTED.
     */
    private boolean getBlfData(String fileName) {
        boolean result = true;

        try {
            FileInputStream stream = new FileInputStream(fileName);
            int len = stream.available();
            int i = 0;

            templateBuff = new byte[len];

            do {
                templateBuff[i++] = (byte)stream.read();
            } while (i < len);

            stream.close();

        } catch (FileNotFoundException e) {
            result = false;
            mError = ErrorCode.ERROR_FILE_NOT_FOUND;
        } catch (ArrayIndexOutOfBoundsException e) {
            result = false;
            mError = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
        } catch (IOException e) {
            result = false;
            mError = ErrorCode.ERROR_SYSTEM_ERROR;
        }
        return result;
    }

    private boolean getPd3Data(String fileName) {
        boolean result = true;

        try {
            FileInputStream stream = new FileInputStream(fileName);
            int len = stream.available();
            int i = 0;

            templateBuff = new byte[len];
            do {
                templateBuff[i++] = (byte)stream.read();
            } while (i < len);
            stream.close();

            // Header length is chosen from bytes 2 and 3: the listed pairs get 128 bytes. Any
            // other file takes its header length from byte 1 read unsigned, so 0x40 gives 64.
            if ((templateBuff[2] == 0x37) && ((templateBuff[3] == 0x31) || (templateBuff[3] == 0x32))) {
                // in the case of the series(7).
                fileHeaderSize = FILE_HEADER_SIZE_128;
            } else if ((templateBuff[2] == 0x35) && ((templateBuff[3] == 0x33) || (templateBuff[3] == 0x35) || (templateBuff[3] == 0x36))) {
                // in the case of the series(5).
                fileHeaderSize = FILE_HEADER_SIZE_128;
            } else if ((templateBuff[2] == 0x34) && (templateBuff[3] == 0x37)) {
                fileHeaderSize = FILE_HEADER_SIZE_128;
            } else {
                fileHeaderSize = (templateBuff[1]) & 0xFF;
            }

            templateHeader = new byte[fileHeaderSize];
            // Everything after the header is data; a 1000-byte file with a 128-byte header gives a
            // dataSize of 872.
            dataSize = templateBuff.length - fileHeaderSize;
            templateData = new byte[dataSize];

            System.arraycopy(templateBuff, 0, templateHeader, 0, fileHeaderSize);
            System.arraycopy(templateBuff, fileHeaderSize, templateData, 0, templateData.length);

            // Needs mStatus from an earlier setStatusData call, because the header's model bytes
            // are compared with the reply.
            if (!pd3modelCheck()) {
                mError = ErrorCode.ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL;
                result = false;
            }

        } catch (FileNotFoundException e) {
            result = false;
            mError = ErrorCode.ERROR_FILE_NOT_FOUND;
        } catch (ArrayIndexOutOfBoundsException e) {
            result = false;
            mError = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
        } catch (IOException e) {
            result = false;
            mError = ErrorCode.ERROR_SYSTEM_ERROR;
        }
        return result;
    }

    /**
     * Header bytes 2 and 3 must equal reply bytes 3 and 4, the same positions that checkPrinter in
     * TdStatus compares for each model.
     */
    private boolean pd3modelCheck() {
        if ((templateHeader[2] == mStatus[3]) && (templateHeader[3] == mStatus[4])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns the enum name into hyphenated text, so TD_2020 becomes TD-2020. It then compares that
     * many bytes of templateBuff starting at offset 42, so a .blf file must have been loaded by
     * fileOpen first. On a mismatch it sets mError and returns false.
     */
    public boolean blfModelCheck(Model model) {
        boolean result = false;
        String currentModel = model.toString().replace("_", "-");
        byte[] modelBuff = new byte[currentModel.length()];
        System.arraycopy(templateBuff, 42, modelBuff, 0, modelBuff.length);
        try {
            if (new String(modelBuff, "UTF-8").equals(currentModel)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
        mError = ErrorCode.ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL;
        return result;
    }

    /**
     * Reads reply bytes 24 to 27 as an unsigned little-endian value with byte 24 lowest: bytes
     * 0x34, 0x12, 0x00, 0x00 give 0x1234, which is 4660.
     */
    public int byteArrayToInt() {
        byte buf[] = {mStatus[27], mStatus[26], mStatus[25], mStatus[24]};
        int i = ((buf[0] & 0xff) << 8 | (buf[1] & 0xff)) << 8 | (buf[2] & 0xff);
        i <<= 8;
        return i | (buf[3] & 0xff);
    }

    /**
     * Accepts the transfer only when reply byte 18 is 0x01; any other value sets
     * ERROR_COMMUNICATION_ERROR.
     */
    public boolean checkTrans() {
        boolean result = true;

        if (mStatus[18] != 0x01) {
            mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
            result = false;
        }
        return result;
    }

    /**
     * Sends a fixed five-byte request, then pauses 100 ms whether or not the write worked. A write
     * failure returns false but leaves mError unchanged.
     */
    public boolean fileListCmd(OutputStream stream) {

        boolean result = true;

        byte[] cmdBuff = {0x1B, 0x69, 0x46, 0x4C, 0x00};

        try {
            stream.write(cmdBuff);
            stream.flush();
        } catch (IOException e) {
            result = false;
        }
        wait(100);

        return result;
    }

    /**
     * Picks the loader from the last three characters, ignoring case; any other extension returns
     * false with mError untouched.
     */
    public boolean fileOpen(String fileName) {
        boolean result = false;
        if (fileName == null) {
            mError = ErrorCode.ERROR_FILE_NOT_FOUND;
            return result;
        }

        if (fileName.substring(fileName.length() - 3).equalsIgnoreCase("pd3")) {
            result = getPd3Data(fileName);
        } else if (fileName.substring(fileName.length() - 3).equalsIgnoreCase("blf")) {
            result = getBlfData(fileName);
        }

        return result;
    }

    public int getDataSize() {
        return dataSize;
    }

    public ErrorCode getError() {
        return mError;
    }

    public int getKey() {
        return mKey;
    }

    public byte[] getTemplateData() {
        return templateData;
    }

    public byte[] getTemplateHeader() {
        return templateHeader;
    }

    /**
     * Keeps only the low 8 bits, in the first byte; 300 gives 0x2C, 0, 0, 0.
     */
    public byte[] intToByteArray(int a) {
        byte buf[] = {
            (byte)(a & 0xFF), (byte)0x00, (byte)0x00, (byte)0x00,
        };
        return buf;
    }

    /**
     * Reads the array passed in, not the stored mStatus.
     */
    public boolean isTemplate(byte[] status) {
        if (status[7] == 0x01) {
            return true;
        } else {
            return false;
        }
    }

    public void keyClear() {
        setKey(0);
        return;
    }

    public boolean keyMatch(byte[] cStatus) {
        if (cStatus[12] == bKey) {
            return true;
        } else {
            return false;
        }
    }

    public void setKey(int i) {
        mKey = i;
        bKey = (byte) mKey;
        return;
    }

    /**
     * buff must hold at least 32 bytes; only the first 32 are kept.
     */
    public void setStatusData(byte[] buff) {
        Arrays.fill(mStatus, (byte) 0x00);
        System.arraycopy(buff, 0, mStatus, 0, 32);
    }

    /**
     * Deletes only plain files before the folder itself. File.delete fails on a non-empty
     * directory, so a folder that still holds subdirectories remains.
     */
    public void tempFileDelete() {
        File folder = new File(WORK_PATH);
        if (folder.exists()) {
            File[] fileList = new File(WORK_PATH).listFiles();
            for (File file : fileList) {
                if (file.isFile()) {
                    file.delete();
                }
            }
            folder.delete();
        }
    }

    /**
     * pd3FileList is cleared first so it lists only this archive's extracted paths. Entries are
     * copied byte by byte, and any I/O failure sets ERROR_FILE_NOT_SUPPORTED.
     */
    public boolean unzipFile(String fName) {
        boolean result = true;
        pd3FileList.clear();
        try {
            ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(fName)));
            // The trailing separator stops a sibling folder whose name only starts with the same
            // text, such as template2, from passing the prefix test.
            String workDir = new File(WORK_PATH).getCanonicalPath() + File.separator;
            for (ZipEntry zipEntry; (zipEntry = inputStream.getNextEntry()) != null;) {
                String fileName = WORK_PATH + "/" + zipEntry.getName();
                // skip entries that would be written outside the work folder
                if (!new File(fileName).getCanonicalPath().startsWith(workDir)) {
                    inputStream.closeEntry();
                    continue;
                }
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileName));
                int data;
                while ((data = inputStream.read()) != -1) {
                    outputStream.write(data);
                }
                inputStream.closeEntry();
                outputStream.close();

               pd3FileList.add(fileName);
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        }

        if (!result) {
            mError = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
        }

        return result;
    }

    /**
     * Skips the check when reply byte 21 is 0x41. Otherwise bytes 27 to 30 are parsed as a decimal
     * string, and a value at or below 1.06, such as 1.05, sets ERROR_TEMPLATE_NOT_TRANS_MODEL and
     * returns false.
     */
    public boolean versionCheck() {
        byte[] versionBuff = new byte[4];

        try {
            if (mStatus[21] != 0x41) {
                System.arraycopy(mStatus, 27, versionBuff, 0, versionBuff.length);
                if (Double.parseDouble(new String(versionBuff, "UTF-8")) <= 1.06) {
                    mError = ErrorCode.ERROR_TEMPLATE_NOT_TRANS_MODEL;
                    return false;
                }
            }
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return true;
    }

    /**
     * Sleeps for the given milliseconds; if interrupted, it logs and returns early.
     */
    public void wait(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            Log.e("Brother Print SDK", "InterruptedException is catched in wait method.");
        }
    }
}
