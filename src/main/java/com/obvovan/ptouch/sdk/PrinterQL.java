package com.obvovan.ptouch.sdk;

import java.util.Arrays;

class PrinterQL extends PrinterModel {

    /**
     * Creates raster data from bitmap.
     *
     * @param data, width, length
     * @return raster buffer
     */
    @Override
    protected byte[] createRasterData(byte[] curOneBitBitmap, int width, int length) {
        final int labelW = Parameter.mImageAreaWidth;
        int labelL = Parameter.mImageAreaLength;
        byte[] rasterData = null;

        int marginLeft = mPrintData.getLeftMargin(labelW, width);
        int marginTop = 0;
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
        byte[] initCommandData = initCommand(marginTop + length);

        // Create Send Data.
        marginLeft += Parameter.mPinOffsetLeft;
        rasterData = oneBitBitmapToRaster(curOneBitBitmap, width, length, Parameter.mHeadPinNum, labelL, marginTop, marginLeft, initCommandData, initCommandData.length, 1); // Create Send Data
        rasterData = makeCopyData(initCommandData, rasterData);
        setWriteSize(rasterData.length);

        return rasterData;
    }

    /**
     * Creates the init command.
     *
     * @param: contentLength
     * @return initializedCommand
     */
    byte[] initCommand(int contentLength) {

        byte infoCommand[] = new byte[200];

        Arrays.fill(infoCommand, (byte) 0);
        byte initCommand[] = {
                // initCommand create
                0x1B, 0x40 //ESC @
                , 0x1B, 0x69, 0x61, 0x01// ESC i a 1
                , 0x1B, 0x69, 0x7A //ESC i z
                , (byte) 0xCE // flag
                , Parameter.mLabelType // type
                , (byte) Parameter.mLabelWidth // width
                , (byte) Parameter.mLabelLength // length
                , (byte) (contentLength % 256) // line1
                , (byte) (contentLength / 256 % 256)//line2
                , (byte) (contentLength / 65536 % 256)//line3
                , (byte) (contentLength / 16777216 % 256)//line4
                , 0x00
                , 0x00
                , 0x00
                , 0x00
                , 0x00
                , (byte) 0x00 // off 00 auto cut / on 40(64)
                , 0x00
                , 0x00
                , 0x00
                , 0x00
                , 0x00
                , 0x00
                , 0x00
                , (byte) 0x00 // off 00  endcut / on 08
        };
        if (Parameter.mIsAutoCut) {
            initCommand[22] = 0x40;
        }
        if (Parameter.mIsEndCut) {
            initCommand[30] = 0x08;
        }

        byte[] data = new byte[infoCommand.length + initCommand.length];
        System.arraycopy(infoCommand, 0, data, 0, infoCommand.length);
        System.arraycopy(initCommand, 0, data, infoCommand.length, initCommand.length);
        return data;
    }

    /**
     * Forces the custom paper size; always a custom model.
     *
     * @param: none
     * @return boolean isCustomModel
     */
    @Override
    protected boolean isCustomModel() {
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
        Paper paper = new Paper();
        paper.setWidth(Parameter.mImageAreaWidth);
        paper.setHeight(Parameter.mImageAreaLength);
        return true;
    }
}
