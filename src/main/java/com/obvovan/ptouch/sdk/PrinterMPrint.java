/*
 * Builds raster data for a print job. It sizes the page from Parameter.mPaperSize and takes the
 * offsets from the inherited mPrintData helpers. If the bitmap fits, it passes the bitmap with a
 * fixed command header to the inherited oneBitBitmapToRaster.
 */
package com.obvovan.ptouch.sdk;

class PrinterMPrint extends PrinterModel {
    PrinterMPrint() {
    }

    @Override
    protected byte[] createRasterData(byte[] byteBuf, int bitmapWidth, int bitmapHeight) {
        Paper paper = new Paper();
        int PaperWidth = paper.getWidth(Parameter.mPaperSize);
        int PaperHeight = paper.getHeight(Parameter.mPaperSize);
        int LeftMargin = this.mPrintData.getLeftMargin(PaperWidth, bitmapWidth);
        int TopMargin = this.mPrintData.getTopMargin(PaperHeight, bitmapHeight);
        // A null result means the bitmap plus its offsets would fall outside the paper, and no
        // raster is built.
        if (this.mPrintData.marginCheck(bitmapWidth, bitmapHeight, LeftMargin, TopMargin, PaperWidth, PaperHeight)) {
            byte[] mwCommand = initMwCommand();
            return oneBitBitmapToRaster(byteBuf, bitmapWidth, bitmapHeight, PaperWidth, PaperHeight, TopMargin, LeftMargin, mwCommand, mwCommand.length, 0);
        }
        return null;
    }

    /**
     * Returns a new 10-byte array on each call, and its length goes along with it to
     * oneBitBitmapToRaster.
     */
    byte[] initMwCommand() {
        byte[] command = new byte[10];
        command[0] = 27;
        command[1] = 64;
        command[2] = 27;
        command[3] = 105;
        command[4] = 97;
        command[5] = 1;
        command[6] = 27;
        command[7] = 64;
        command[8] = 77;
        command[9] = 2;
        return command;
    }
}
