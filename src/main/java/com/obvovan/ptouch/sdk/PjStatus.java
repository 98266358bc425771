/*
 * Interprets a printer reply held in the inherited mStatus array and reads a battery level, over
 * either a USB bulk connection or a stream pair. checkStatus is the entry point for a reply. Byte
 * 18 picks a branch, and only the 0x00 branch goes on to checkPrinter and then checkPaper. The
 * outcome reaches callers twice: as the returned ProcessStatus and as the error code left in the
 * inherited mError field. Both getBatteryLevel overloads send the same two commands in the same
 * order, read one byte after each, and map that pair of bytes to a level.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class PjStatus extends Status {
    /**
     * Replaced by a fresh Parameter on every checkStatus call; only its mode9 flag is set, from
     * byte 15 of the reply.
     */
    private Parameter printerParam;

    /**
     * A zero in byte 11 means no paper, and any other value passes; checkStatus calls this only
     * after checkPrinter has passed.
     */
    private PrinterInfo.ErrorCode checkPaper() {
        PrinterInfo.ErrorCode error = PrinterInfo.ErrorCode.ERROR_NONE;
        if (mStatus[11] == 0x00) {
            return PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
        }
        return error;
    }

    private PrinterInfo.ErrorCode checkPrinter() {
        PrinterInfo.ErrorCode error = PrinterInfo.ErrorCode.ERROR_NONE;
        // Bytes 0 to 2 must match a fixed prefix before any model check is made, so a mismatch
        // here reports printer-not-found rather than wrong model.
        if (mStatus[0] != (byte) 0x80 ||
            mStatus[1] != 0x20 ||
            mStatus[2] != 0x42) {

            // Print job is sent to wrong printer
            return PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
        }

        // Bytes 3 and 4 must match the pair for the configured mModelName; byte 3 is the same in
        // all four cases and only byte 4 tells them apart. Any model not listed here is reported
        // as not the same model, whatever the bytes hold.
        switch (mModelName) {
        case PJ_622:
            if (mStatus[3] != 0x36 ||
                    mStatus[4] != 0x31) {
                error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
            }
            break;
        case PJ_623:
            if (mStatus[3] != 0x36 ||
                    mStatus[4] != 0x32) {
                error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
            }
            break;
        case PJ_662:
            if (mStatus[3] != 0x36 ||
                    mStatus[4] != 0x33) {
                error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
            }
            break;
        case PJ_663:
            if (mStatus[3] != 0x36 ||
                    mStatus[4] != 0x34) {
                error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
            }
            break;
        default:
            error = PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL;
            break;
        }

        return error;
    }

    @Override
    public ProcessStatus checkStatus() {
        ProcessStatus replyStatus = ProcessStatus.PROCESS_REPLY_OK;

        this.printerParam = new Parameter();
        printerParam.setMode9(false);

        // Only 0x01 turns mode9 on; any other value leaves it off.
        if (mStatus[15] == 0x01) {
            printerParam.setMode9(true);
        }

        // Cases 0x01, and 0x06 with a valid byte 19, do not assign mError, so it keeps whatever an
        // earlier call left there; every other path sets it.
        switch (mStatus[18]) {
            case 0x00:
                // Paper is checked only after the identity check returns ERROR_NONE, so a reply
                // from the wrong device never reports a paper error.
                mError = checkPrinter();
                if (mError != PrinterInfo.ErrorCode.ERROR_NONE) {
                    replyStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
                } else {
                    mError = checkPaper();
                    if (mError != PrinterInfo.ErrorCode.ERROR_NONE) {
                        replyStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
                    } else {
                        replyStatus = ProcessStatus.PROCESS_REPLY_OK;
                    }
                }

                break;
            case 0x01:
                replyStatus = ProcessStatus.PROCESS_PRINT_COMPLETE;
                break;
            case 0x02:
                // Byte 8 gives the cause: 0x02 maps to paper empty, 0x08 to battery empty, and any
                // other value, including 0x00, to a communication error. This branch always
                // reports an error.
                if (mStatus[8] == 0x02) {
                    mError = PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY;
                } else if (mStatus[8] == 0x08) {
                    mError = PrinterInfo.ErrorCode.ERROR_BATTERY_EMPTY;
                } else {
                    mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                }
                replyStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
                break;
            case 0x05:
                // Overheat (0x03) is an error, while 0x04 clears mError and returns
                // PROCESS_COOLING_END instead of an error status.
                if (mStatus[22] == 0x03) {
                    mError = PrinterInfo.ErrorCode.ERROR_OVERHEAT;
                    replyStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
                } else if (mStatus[22] == 0x04) {
                    mError = PrinterInfo.ErrorCode.ERROR_NONE;
                    replyStatus = ProcessStatus.PROCESS_COOLING_END;
                } else {
                    mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                    replyStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
                }
                break;
            case 0x06:
                // Values of byte 19 other than 0x00 or 0x01 are treated as a communication error.
                if (mStatus[19] == 0x00) {
                    replyStatus = ProcessStatus.PROCESS_REPLY_EDIT;
                } else if (mStatus[19] == 0x01) {
                    replyStatus = ProcessStatus.PROCESS_REPLY_NORMAL;
                } else {
                    mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                    replyStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
                }
                break;
            default:
                mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                replyStatus = ProcessStatus.PROCESS_ERROR_OCCURED;
                break;
        }

        return replyStatus;
    }

    @Override
    public int getBatteryLevel(UsbDeviceConnection usbConnection, UsbEndpoint readEndPoint, UsbEndpoint writeEndPoint) {
        int batteryLevel = -1;
        int i = 5;
        byte[] bytes = new byte[32];
        byte[] bytes_data = new byte[1];
        byte[] bytes_type = new byte[1];
        int ret = 0;

        bytes[0] = 0x1b;
        bytes[1] = 0x69;
        bytes[2] = 0x61;
        bytes[3] = 0x00;
        bytes[4] = 0x1b;
        bytes[5] = 0x7e;
        bytes[6] = 0x65;
        bytes[7] = 0x50;
        bytes[8] = 0x05;
        bytes[9] = 0x00;

        int k = 5;
        // Repeats the 32-byte write until bulkTransfer reports the full length; a negative return
        // keeps the loop going. The counter is tested after each attempt, so reaching a sixth
        // attempt ends the method with -1 whatever that attempt returned.
        while (ret < bytes.length) {
            ret = usbConnection.bulkTransfer(writeEndPoint, bytes, bytes.length, 1000);
            if (k <= 0) {
                return batteryLevel;
            }
            k--;
        }

        // The read loop below returns -1 unless at least one byte arrives, so this preset is
        // overwritten whenever the method reaches the mapping.
        bytes_type[0] = (byte) 0xff;

        int j = 5;
        ret = 0;
        while(ret < 1) {
            ret = usbConnection.bulkTransfer(readEndPoint, bytes_type, bytes_type.length, 1000);
            if (j <= 0) {
                return batteryLevel;
            }
            j--;
        }

        // Clearing the buffer stops bytes of the first command from trailing after the second,
        // shorter one, since all 32 bytes are sent again.
        Arrays.fill(bytes, (byte) 0x00);
        bytes[0] = 0x1b;
        bytes[1] = 0x7e;
        bytes[2] = 0x65;
        bytes[3] = 0x50;
        bytes[4] = 0x04;
        bytes[5] = 0x04;

        int h = 5;
        ret = 0;
        while (ret < bytes.length) {
            ret = usbConnection.bulkTransfer(writeEndPoint, bytes, bytes.length, 1000);
            if (h <= 0) {
                return batteryLevel;
            }
            h--;
        }

        ret = 0;
        while(ret < 1) {
            ret = usbConnection.bulkTransfer(readEndPoint, bytes_data, bytes_data.length, 1000);
            if (i <= 0) {
                return batteryLevel;
            }
            i--;
        }

        // Map the two reply bytes to a level from 1 (low) to 3 (full)
        if (bytes_type[0] == (byte) 0x00) {
            // A type byte of zero gives level 0, whatever the data byte holds.
            batteryLevel = 0;
        } else if (bytes_type[0] == (byte) 0x01 && (bytes_data[0] & 0xff) >= 0x97) {
            batteryLevel = 3;
        }
        else if (bytes_type[0] == (byte) 0x01 && (bytes_data[0] & 0xff) >= 0x84) {
            batteryLevel = 2;
        }
        else if (bytes_type[0] == (byte) 0x01 && (bytes_data[0] & 0xff) < 0x84) {
            batteryLevel = 1;
        }
        else if (bytes_type[0] == (byte) 0x02 && (bytes_data[0] & 0xff) >= 0x74) {
            batteryLevel = 3;
        }
        else if (bytes_type[0] == (byte) 0x02 && (bytes_data[0] & 0xff) >= 0x6b) {
            batteryLevel = 2;
        }
        else if (bytes_type[0] == (byte) 0x02 && (bytes_data[0] & 0xff) < 0x6b) {
            batteryLevel = 1;
        }
        return batteryLevel;
    }

    @Override
    public int getBatteryLevel(InputStream inStream, OutputStream outStream) {
        int batteryLevel = -1;
        byte[] bytes = new byte[32];
        byte[] bytes_data = new byte[1];
        byte[] bytes_type = new byte[1];

        bytes[0] = 0x1b;
        bytes[1] = 0x69;
        bytes[2] = 0x61;
        bytes[3] = 0x00;
        bytes[4] = 0x1b;
        bytes[5] = 0x7e;
        bytes[6] = 0x65;
        bytes[7] = 0x50;
        bytes[8] = 0x05;
        bytes[9] = 0x00;

        try {
            outStream.write(bytes);
        } catch (IOException e) {
            Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
            return batteryLevel;
        }
        try {
            outStream.flush();
        } catch (IOException e) {
            Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
            return batteryLevel;
        }

        // If read fills nothing, for example by returning -1 at end of stream, this 0xff matches
        // no branch below and the method returns -1. The count that read returns is not checked.
        bytes_type[0] = (byte) 0xff;
        try {
            inStream.read(bytes_type);
        } catch (IOException e) {
            Log.e("BrotherAndroidSdk", "IOException is catched in read method.");
            return batteryLevel;
        }

        Arrays.fill(bytes, (byte) 0x00);
        bytes[0] = 0x1b;
        bytes[1] = 0x7e;
        bytes[2] = 0x65;
        bytes[3] = 0x50;
        bytes[4] = 0x04;
        bytes[5] = 0x04;

        try {
            outStream.write(bytes);
        } catch (IOException e) {
            Log.e("BrotherAndroidSdk", "InterruptedException is catched in write method.");
            return batteryLevel;
        }
        try {
            outStream.flush();
        } catch (IOException e) {
            Log.e("BrotherAndroidSdk", "InterruptedException is catched in flush method.");
            return batteryLevel;
        }
        try {
            // bytes_data is not preset, so if this read fills nothing it stays 0, which maps to
            // level 1 with type 0x01 or 0x02.
            inStream.read(bytes_data);
        } catch (IOException e) {
            Log.e("BrotherAndroidSdk", "IOException is catched in read method.");
            return batteryLevel;
        }

        // Map the two reply bytes to a level from 1 (low) to 3 (full)
        if (bytes_type[0] == (byte) 0x00) {
            batteryLevel = 0;
        } else if (bytes_type[0] == (byte) 0x01 && (bytes_data[0] & 0xff) >= 0x97) {
            batteryLevel = 3;
        }
        else if (bytes_type[0] == (byte) 0x01 && (bytes_data[0] & 0xff) >= 0x84) {
            batteryLevel = 2;
        }
        else if (bytes_type[0] == (byte) 0x01 && (bytes_data[0] & 0xff) < 0x84) {
            batteryLevel = 1;
        }
        else if (bytes_type[0] == (byte) 0x02 && (bytes_data[0] & 0xff) >= 0x74) {
            batteryLevel = 3;
        }
        else if (bytes_type[0] == (byte) 0x02 && (bytes_data[0] & 0xff) >= 0x6b) {
            batteryLevel = 2;
        }
        else if (bytes_type[0] == (byte) 0x02 && (bytes_data[0] & 0xff) < 0x6b) {
            batteryLevel = 1;
        }
        return batteryLevel;
    }
}
