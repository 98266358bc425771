/*
 * Builds raster print data for the models in this class. createRasterData sizes the label from the
 * current paper size, checks margins, centres the label on the print head, and passes an init
 * command plus the one-bit bitmap to oneBitBitmapToRaster. The init command is a 350-byte zero
 * prefix followed by the bytes of eight Command objects in a fixed order; as written, only the
 * custom-paper bytes, the print-information command and the mode command carry data.
 * getCustomPaperInfo loads custom paper bytes from a file into mCustomInfo, and both
 * setCustomPaperInfo and createCustomPaperInfo rely on that load having happened first.
 */
package com.obvovan.ptouch.sdk;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterRJ extends PrinterModel {
    /**
     * Print head widths in pins, chosen by getHeadPin: 576 for most models and 832 for RJ_4030 and
     * RJ_4040.
     */
    final int RJ3_HEADERWIDTH = 576;
    final int RJ4_HEADERWIDTH = 832;

    public PrinterRJ() {
    }

    private Command createCustomPaperInfo() {
        Command command = new Command();
        // Wraps the raw bytes read from the custom paper file, so the file's contents go into the
        // stream as loaded.
        command.setData(mCustomInfo);
        return command;
    }

    private Command createDensitySettingCommand() {
        byte disnNum = getRjDensity();
        Command command = new Command();
        byte[] data = new byte[]{};
        command.setData(data);
        return command;
    }

    private Command createInitCommand() {
        Command command = new Command();
        byte[] data = new byte[]{};
        command.setData(data);
        return command;
    }

    private byte[] createInitCommand(int contentLength) {
        // These 350 zero bytes go in front of all the commands.
        byte infoCommand[] = new byte[350];
        Arrays.fill(infoCommand, (byte) 0);

        // The order in which commands are added here is the order of the bytes in the output.
        List<Command> commandList = new ArrayList<Command>();
        commandList.add(createInitCommand());
        commandList.add(createRasterCommand());
        commandList.add(createCustomPaperInfo());
        commandList.add(createPrintCommand(contentLength));
        commandList.add(createVariousSettingCommand());
        commandList.add(createDensitySettingCommand());
        commandList.add(createSpaceCommand());
        commandList.add(createTIFFCommand());
        // create byte command
        int length = 0;
        // The buffer is sized to the prefix plus the data length of every command.
        for (Command command : commandList) {
            length += command.getDataLength();
        }
        byte[] data = new byte[infoCommand.length + length];
        System.arraycopy(infoCommand, 0, data, 0, infoCommand.length);
        int offset = infoCommand.length;
        for (Command command : commandList) {
            // combine writes one command at the offset and returns the next offset; a return of 0
            // aborts the loop and the method returns null.
            offset = command.combine(data, offset);
            if (offset == 0) {
                data = null;
                break;
            }
        }
        return data;
    }

    private Command createPrintCommand(int contentLength) {
        Command command = new Command();
        // The content length goes into four little-endian bytes; for example, 1050 lines give 26,
        // 4, 0, 0.
        byte[] data = new byte[]{
                // ESC i z
                0x1B, 0x69, 0x7A
                // print information
                , 0x00 // flag
                , 0x00 //media
                , 0x00 //width
                , 0x00 //length
                , (byte) (contentLength % 256) //line1
                , (byte) (contentLength / 256 % 256)//line2
                , (byte) (contentLength / 65536 % 256)//line3
                , (byte) (contentLength / 16777216 % 256)//line4
                , 0x00 // page
                , 0x00 // page
        };
        command.setData(data);
        return command;
    }

    private Command createRasterCommand() {
        Command command = new Command();
        byte[] data = new byte[]{};
        command.setData(data);
        return command;
    }

    private Command createSpaceCommand() {
        Command command = new Command();
        byte[] data = new byte[]{};
        command.setData(data);
        return command;
    }

    private Command createTIFFCommand() {
        Command command = new Command();
        byte[] data = new byte[]{};
        command.setData(data);
        return command;
    }

    private Command createVariousSettingCommand() {
        final byte rotate180Flag = setRotate180Flag();
        final byte peelModeFlag = setPeelModeFlag();
        byte modeNumber = 0x00;
        // The flags combine by OR: rotation and peel together give 0x18, and models without either
        // feature send 0.
        modeNumber |= rotate180Flag;
        modeNumber |= peelModeFlag;
        // ESC i M n1: print mode settings
        Command command = new Command();
        byte[] data = new byte[]{
                0x1B, 0x69, 0x4D, (byte) modeNumber
        };
        command.setData(data);
        return command;
    }

    /**
     * Gets the head width in pins for the printer model.
     *
     * @return head pin count
     */

    private int getHeadPin() {
        int headPin = RJ3_HEADERWIDTH;
        switch (Parameter.mPrinter) {
            case RJ_4030:
            case RJ_4040:
                headPin = RJ4_HEADERWIDTH;
                break;
            default:
                break;
        }
        return headPin;
    }

    /**
     * Gets cmd value for density.
     *
     * @return: cmdvalue for density, 0x80 if out of range
     */

    private byte getRjDensity() {
        // A density from -5 to 5 maps to 0x80 plus the value, so -3 gives 0x7D and 2 gives 0x82;
        // anything outside that range falls back to 0x80, the same as 0.
        if (Parameter.mRjDensity > 5 || Parameter.mRjDensity < -5) {
            return (byte) 0x80;
        }
        return (byte) (Parameter.mRjDensity + 0x80);
    }

    private byte setPeelModeFlag() {
        // The peel flag 0x10 is set only for RJ_3150 with peel mode on.
        if (Parameter.mPrinter == PrinterInfo.Model.RJ_3150
                && Parameter.mPeelMode == true) {
            return 0x10;
        } else {
            return 0x00;
        }
    }

    private byte setRotate180Flag() {
        // The rotation flag 0x08 is set only for RJ_3050 or RJ_3150 with 180-degree rotation on.
        if ((Parameter.mPrinter == PrinterInfo.Model.RJ_3050
                || Parameter.mPrinter == PrinterInfo.Model.RJ_3150) && Parameter.mRotate180 == true) {
            return 0x08;
        } else {
            return 0x00;
        }
    }

    @Override
    protected byte[] createRasterData(byte[] curOneBitBitmap, int width, int length) {
        byte[] rasterData = null;
        Paper paper = new Paper();
        final int labelW = paper.getWidth(Parameter.mPaperSize);
        int labelL = paper.getHeight(Parameter.mPaperSize);
        int marginLeft = mPrintData.getLeftMargin(labelW, width);
        int marginTop = 0;
        // When the paper reports length 0, the label length is taken from the bitmap plus its top
        // margin.
        if (labelL == 0) {
            marginTop = mPrintData.getTopMargin(length, length);
            labelL = length + marginTop;
        } else {
            marginTop = mPrintData.getTopMargin(labelL, length);
        }
        if (!mPrintData.marginCheck(width, length, marginLeft, marginTop, labelW, labelL)) {
            return null;
        }
        // Init command.
        final byte[] initCommandData = createInitCommand(marginTop + length);
        // Create Send Data.
        marginLeft += (getHeadPin() - labelW) / 2;
        // The label is centred on the head by adding half the spare pins to the left margin; for
        // example, head 832 and label width 640 add 96. The init command encodes marginTop plus
        // the bitmap length as its line count.
        rasterData = oneBitBitmapToRaster(curOneBitBitmap, width, length, getHeadPin(), labelL, marginTop, marginLeft, initCommandData, initCommandData.length, 1);
        return rasterData;
    }

    /**
     * Reads the custom paper file and checks it matches the printer model.
     *
     * @return: true if valid custom paper info was read
     */

    @Override
    protected boolean getCustomPaperInfo() {
        try {
            // The file is read from a fixed path under external storage; a missing file or any
            // exception while reading returns false.
            String currentPath = Environment.getExternalStorageDirectory().toString() + "/com.obvovan.ptouch.sdk";
            String fileDirectory = currentPath + "/CustomizePaper_RJ.bin";
            File customPaperFile = new File(fileDirectory);
            if (customPaperFile.exists()) {
                FileInputStream fis = new FileInputStream(fileDirectory);
                // available() is taken as the file size, and the bytes are read one at a time into
                // mCustomInfo.
                int length = fis.available();
                mCustomInfo = new byte[length];
                int index = 0;
                while (true) {
                    int data = fis.read();
                    mCustomInfo[index++] = (byte) data;
                    if (index >= length) {
                        break;
                    }
                }
                fis.close();
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // The loaded bytes must carry model-specific marker values, at indices 5-6 for RJ_4030 and
        // RJ_4040 and at indices 9-10 for RJ_3050 and RJ_3150; any other model gets false.
        switch (Parameter.mPrinter) {
            case RJ_4030:
            case RJ_4040:
                if (mCustomInfo[5] == 0x37 && (mCustomInfo[6] == 0x31 || mCustomInfo[6] == 0x32)) {
                    return true;
                }
                break;
            case RJ_3050:
            case RJ_3150:
                if (mCustomInfo[9] == 0x37 && (mCustomInfo[10] == 0x33 || mCustomInfo[10] == 0x34)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Forces the custom paper size; always a custom model.
     *
     * @param: none
     * @return isCustomModel
     */

    @Override
    protected boolean isCustomModel() {
        // Forces the shared paper size to CUSTOM as a side effect and reports a custom model on
        // every call.
        if (Parameter.mPaperSize != PrinterInfo.PaperSize.CUSTOM) {
            new Parameter().setPaperSize(PrinterInfo.PaperSize.CUSTOM);
        }
        return true;
    }

    /**
     * Sets custom paper config.
     *
     * @param: none
     * @return boolean isCustomModelInfoSet
     */

    @Override
    protected boolean setCustomPaperInfo() {
        boolean retValue = false;
        if (getCustomPaperInfo()) {
            int customPaperWidth = 0;
            int customPaperLength = 0;
            // Width and length are little-endian 16-bit values at model-specific offsets in the
            // file bytes; for example, bytes 0x80 then 0x02 give 640.
            switch (Parameter.mPrinter) {
                case RJ_4030:
                case RJ_4040:
                    customPaperWidth = ((mCustomInfo[30] & 0xff) * 256) + (mCustomInfo[29] & 0xff);
                    customPaperLength = ((mCustomInfo[32] & 0xff) * 256) + (mCustomInfo[31] & 0xff);
                    break;
                case RJ_3050:
                case RJ_3150:
                    customPaperWidth = ((mCustomInfo[34] & 0xff) * 256) + (mCustomInfo[33] & 0xff);
                    customPaperLength = ((mCustomInfo[36] & 0xff) * 256) + (mCustomInfo[35] & 0xff);
                    break;
                default:
                    return retValue;
            }
            // Only the width has to be positive; the length is passed on unchecked.
            if (customPaperWidth > 0) {
                Paper paper = new Paper();
                paper.setWidth(customPaperWidth);
                paper.setHeight(customPaperLength);
                return true;
            }
        }
        return retValue;
    }
}
