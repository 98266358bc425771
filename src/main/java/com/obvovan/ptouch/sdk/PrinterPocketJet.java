/*
 * Builds the bytes sent to the printer for one image: createRasterData checks margins against the
 * paper or additional-paper area, then picks one of two 37-byte init-command layouts depending on
 * Parameter.mMode9. It hands that command, with the one-bit bitmap, to oneBitBitmapToRasterPj.
 * Both layout builders fill fixed slots for paper position, density, feed mode and carbon, then
 * call setFeedLength, which patches a length command into bytes 32-36 according to the feed mode
 * and custom feed. The pj600 flag and the two M9 fields are reset and set inside createRasterData
 * before the builders run, so getFeedModeCmdValue and the raster call see values for the current
 * job. Nearly all settings come from static Parameter fields.
 */
package com.obvovan.ptouch.sdk;

import android.util.Log;

class PrinterPocketJet extends PrinterModel {
    /**
     * Set true in createRasterData only for PJ_622, PJ_623, PJ_662 and PJ_663. It is read by
     * getFeedModeCmdValue, by initPjCommand and by the raster call, so it must be set before
     * either builder runs.
     */
    boolean pj600;
    /**
     * Start offset and line size passed to oneBitBitmapToRasterPj. Both are zeroed on each
     * createRasterData call and given non-zero values only by initPjCommandM9, for positions 0 to
     * 5.
     */
    int printStartPosM9;
    int lineMaxSizeM9;

    /**
     * Adds the paper left margin to the image area width.
     *
     * @param imageAreaWidth image area width
     * @return widened image area, or -1 if it is wider than LEGAL paper
     */

    private int getImageAreaOfAdditionalPaper(int imageAreaWidth) {
        // The paper's left margin is added onto the width; for example, width 800 with a margin of
        // 40 yields 840, which is returned unless it exceeds the LEGAL paper width.
        int offset = mPrintData.getPaperLeftMargin(imageAreaWidth);
        imageAreaWidth += offset;
        Paper paper = new Paper();
        int maxWidth = paper.getWidth(PrinterInfo.PaperSize.LEGAL);
        // -1 tells createRasterData that the widened area does not fit, and it then returns null.
        if (imageAreaWidth > maxWidth) {
            imageAreaWidth = -1;
        }
        return imageAreaWidth;
    }

    /**
     * Sets feed length.
     *
     * @param pj_CommandData command data
     * @param bitmapDataHeight bitmap height
     */
    private void setFeedLength(byte[] pj_CommandData, int bitmapDataHeight) {
        int tempOffset;
        Paper paper = new Paper();
        // Custom and additional paper take their length from the paper size rather than from the
        // bitmap.
        int largerHeight = paper.getHeight(Parameter.mPaperSize);

        // Only free and fixed-page modes write the length command into bytes 32-36; the
        // end-of-page modes and any other value leave those five bytes zero.
        switch (Parameter.mPjFeedMode) {
            case PJ_FEED_MODE_FREE:
                // A positive custom feed overwrites with 1 the feed-mode value byte set by
                // getFeedModeCmdValue. That byte is index 15, or index 16 in the M9 layout, where
                // every field sits one index higher.
                if (Parameter.mCustomFeed > 0) {
                    if (Parameter.mMode9)
                        pj_CommandData[16] = 1; // value = on
                    else
                        pj_CommandData[15] = 1; // value = on
                }
                if (isCustomModel()) {
                    tempOffset = largerHeight + Parameter.mCustomFeed;

                    pj_CommandData[32] = (byte) 0x1b;
                    pj_CommandData[33] = (byte) 0x7e;
                    pj_CommandData[34] = (byte) 0x6c;
                    // Length
                    pj_CommandData[35] = (byte) tempOffset;
                    tempOffset >>= 8;
                    pj_CommandData[36] = (byte) tempOffset;
                } else {
                    pj_CommandData[32] = (byte) 0x1b;
                    pj_CommandData[33] = (byte) 0x7e;
                    pj_CommandData[34] = (byte) 0x6c;
                    // Length
                    pj_CommandData[35] = (byte) (bitmapDataHeight + Parameter.mCustomFeed);
                    tempOffset = bitmapDataHeight + Parameter.mCustomFeed;
                    pj_CommandData[36] = (byte) ((tempOffset) >> 8);
                }
                break;
            case PJ_FEED_MODE_FIXEDPAGE:
                if (isCustomModel()) {
                    tempOffset = largerHeight + Parameter.mCustomFeed;
                    pj_CommandData[32] = (byte) 0x1b;
                    pj_CommandData[33] = (byte) 0x7e;
                    pj_CommandData[34] = (byte) 0x6c;
                    pj_CommandData[35] = (byte) (tempOffset);
                    tempOffset >>= 8;
                    pj_CommandData[36] = (byte) (tempOffset);
                } else {
                    pj_CommandData[32] = (byte) 0x1b;
                    pj_CommandData[33] = (byte) 0x7e;
                    pj_CommandData[34] = (byte) 0x6c;
                    // Reads back the two-byte little-endian value the builder's position switch
                    // stored (bytes 6-7 in the M9 layout, 5-6 otherwise) and adds the custom feed.
                    // For example, low 0x10 and high 0x02 give 528; adding feed 20 gives 548,
                    // written as 36 and 2.
                    if (Parameter.mMode9) {
                        pj_CommandData[35] = (byte) ((((pj_CommandData[7] & 0xff) * 256) + (pj_CommandData[6] & 0xff)) + Parameter.mCustomFeed);
                        tempOffset = (((pj_CommandData[7] & 0xff) * 256) + (pj_CommandData[6] & 0xff)) + Parameter.mCustomFeed;
                        pj_CommandData[36] = (byte) ((tempOffset) >> 8);
                    } else {
                        pj_CommandData[35] = (byte) ((((pj_CommandData[6] & 0xff) * 256) + (pj_CommandData[5] & 0xff)) + Parameter.mCustomFeed);
                        tempOffset = (((pj_CommandData[6] & 0xff) * 256) + (pj_CommandData[5] & 0xff)) + Parameter.mCustomFeed;
                        pj_CommandData[36] = (byte) ((tempOffset) >> 8);
                    }
                }
                break;
            case PJ_FEED_MODE_ENDOFPAGE:
                break;
            case PJ_FEED_MODE_ENDOFPAGERETRACT:
                break;
            default:
                break;
        }
    }

    /**
     * Creates one bit bitmap data.
     *
     * @return one bit bitmap data
     *
     */

    @Override
    protected byte[] createOneBitBitmap(int bitmapDataWidth, int bitmapDataHeight, int printAreaSize, boolean isDither, double gammaInput, int table2logQ, int modelID) {
        // Delegates the conversion to PrintData.makeOneBitBitmap, which reads the image from
        // Printer.byteFilePath, and logs the elapsed milliseconds; the result is returned
        // unchanged.
        long start = System.currentTimeMillis();
        byte[] result = PrintData.makeOneBitBitmap(Printer.byteFilePath, bitmapDataWidth, bitmapDataHeight, printAreaSize, 0, isDither, gammaInput, table2logQ, modelID, 0);
        long time = System.currentTimeMillis() - start;
        Log.d("BrotherAndroidSdk","native="+time);
        return result;
    }

    /**
     * Creates data to print.
     *
     * @param oneBitBitmapData one bit bitmap data, bitmapDataWidth: bitmap width, bitmapDataHeight: bitmap height
     * @return data to send
     */

    @Override
    protected byte[] createRasterData(byte[] oneBitBitmapData, int bitmapDataWidth, int bitmapDataHeight) {
        byte[] Command_Command = null;
        Paper paper = new Paper();
        int paperTapesize = paper.getWidth(Parameter.mPaperSize);
        int paperTapelength = paper.getHeight(Parameter.mPaperSize);
        // Margins are computed against the nominal paper width and length, before any
        // additional-paper offset is applied.
        int marginleft = mPrintData.getLeftMargin(paperTapesize, bitmapDataWidth);
        int margintop = mPrintData.getTopMargin(paperTapelength, bitmapDataHeight);
        int printAreaWidth;
        if (isCustomModel()) {
            // Centre alignment is forced by writing the shared static Parameter.mPaperPosition,
            // not a local variable.
            if (paper.isAdditionalPaper(Parameter.mPaperSize)) {
                Parameter.mPaperPosition = PrinterInfo.Align.CENTER;
            }
            // The paper's own left margin shifts the image right and widens the print area by the
            // same amount, so the margin check below uses the widened area.
            int offset = mPrintData.getPaperLeftMargin(paperTapesize);
            marginleft += offset;
            printAreaWidth = getImageAreaOfAdditionalPaper(paperTapesize);
            if (printAreaWidth < 0) {
                return null;
            }
        } else {
            printAreaWidth = paperTapesize;
        }
        // When PrintData.marginCheck judges that the bitmap plus its margins overflow the print
        // area, the method returns null.
        boolean marginCheckResult = mPrintData.marginCheck(bitmapDataWidth, bitmapDataHeight, marginleft, margintop,
                printAreaWidth, paperTapelength);
        if (!marginCheckResult) {
            return null;
        }

        // The position index selects the paper-specific bytes in the builders; values outside 0 to
        // 5 leave those bytes zero.
        int position = paper.getSetPaper(Parameter.mPaperSize);

        // Recomputed on every call, so a change of model between jobs is picked up.
        pj600 = false;
        if (Parameter.mPrinter == PrinterInfo.Model.PJ_622 ||
                Parameter.mPrinter == PrinterInfo.Model.PJ_623 ||
                Parameter.mPrinter == PrinterInfo.Model.PJ_662 ||
                Parameter.mPrinter == PrinterInfo.Model.PJ_663) {
            pj600 = true;
        }
        // Reset so that the non-M9 path, and M9 positions outside 0 to 5, pass zeros.
        printStartPosM9 = 0;
        lineMaxSizeM9 = 0;

        // The builder must run after pj600 is set, because it reads pj600 through
        // getFeedModeCmdValue and, in the non-M9 layout, to decide whether bytes 21-30 are
        // written.
        if (Parameter.mMode9) {
            Command_Command = initPjCommandM9(position, bitmapDataHeight);
        } else {
            Command_Command = initPjCommand(position, bitmapDataHeight);
        }
        byte[] rasterPjData = oneBitBitmapToRasterPj(oneBitBitmapData, bitmapDataWidth, bitmapDataHeight, printAreaWidth, paperTapelength,
                margintop, marginleft, pj600, Parameter.mMode9, Command_Command, Command_Command.length, lineMaxSizeM9, printStartPosM9); // Create Send Data
        return rasterPjData;
    }

    /**
     * Gets cmd value to set density.
     *
     * @param density density index, 0 to 10
     * @return cmdValue
     */

    byte getDensityCmdValue(int density) {
        // Table indexed by density; only entries 0 to 10 are reachable.
        final byte[] cmdValue = {
                (byte) 0xe0,
                (byte) 0xe0,
                (byte) 0xf0,
                (byte) 0xf0,
                (byte) 0xf0,
                (byte) 0xf4,
                (byte) 0xf4,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x08,
                (byte) 0x08,
                (byte) 0x08,
                (byte) 0x0C,
                (byte) 0x0C,
                (byte) 0x10
        };

        // A density from 0 to 10 picks its own entry; any other value, such as -1 or 12, falls
        // back to entry 5.
        if (density >= 0 && 10 >= density) {
            return cmdValue[density];
        }
        return cmdValue[5];
    }

    /**
     * Gets cmd value for feed mode.
     *
     * @return cmdValue
     */

    byte getFeedModeCmdValue() {
        // fixed page and other modes
        byte bReturn = 1;
        // Free mode gives 0, fixed page 1 and end of page 2. End-of-page-retract gives 3 only for
        // the four models that set pj600; otherwise it keeps the fixed-page value 1, as does any
        // unlisted mode.
        switch (Parameter.mPjFeedMode) {
            case PJ_FEED_MODE_FREE:
                bReturn = 0;
                break;
            case PJ_FEED_MODE_FIXEDPAGE:
                break;
            case PJ_FEED_MODE_ENDOFPAGE:
                bReturn = 2;
                break;
            case PJ_FEED_MODE_ENDOFPAGERETRACT:
                if (pj600) {
                    bReturn = 3;
                }
                break;
            default:
                break;
        }
        return bReturn;
    }

    /**
     * Creates PJ init command.
     *
     * @param position paper index, bitmapDataHeight: bitmap height
     * @return init command data
     */

    byte[] initPjCommand(int position, int bitmapDataHeight) {
        // Non-M9 layout: 37 zeroed bytes. Slots not written here stay zero, including 21-31 when
        // pj600 is false.
        byte[] pj_CommandData = new byte[37];

        pj_CommandData[0] = (byte) 0x1b;
        pj_CommandData[1] = (byte) 0x40;

        pj_CommandData[2] = (byte) 0x1b;
        pj_CommandData[3] = (byte) 0x7e;
        pj_CommandData[4] = (byte) 0x68;

        // These two bytes are read back as a little-endian value by setFeedLength in fixed-page
        // mode; they stay zero for unknown positions.
        pj_CommandData[5] = (byte) 0x00;
        pj_CommandData[6] = (byte) 0x00;

        switch (position) {
            case 0:
                pj_CommandData[5] = (byte) 0x98;
                pj_CommandData[6] = (byte) 0x08;
                break;
            case 1:
                pj_CommandData[5] = (byte) 0xe4;
                pj_CommandData[6] = (byte) 0x0c;
                break;
            case 2:
                pj_CommandData[5] = (byte) 0x55;
                pj_CommandData[6] = (byte) 0x08;
                break;
            case 3:
                pj_CommandData[5] = (byte) 0x80;
                pj_CommandData[6] = (byte) 0x0c;
                break;
            case 4:
                pj_CommandData[5] = (byte) 0xad;
                pj_CommandData[6] = (byte) 0x0A;
                break;
            case 5:
                pj_CommandData[5] = (byte) 0x04;
                pj_CommandData[6] = (byte) 0x10;
                break;
            default:
                break;
        }

        pj_CommandData[7] = (byte) 0x1b;
        pj_CommandData[8] = (byte) 0x7e; // density
        pj_CommandData[9] = (byte) 0x64;
        // getDensityCmdValue replaces an out-of-range density with its entry 5.
        pj_CommandData[10] = getDensityCmdValue(Parameter.mPjDensity);
        pj_CommandData[11] = (byte) 0x00;


        pj_CommandData[12] = (byte) 0x1b;
        pj_CommandData[13] = (byte) 0x7e; // feed mode
        pj_CommandData[14] = (byte) 0x66;
        pj_CommandData[15] = getFeedModeCmdValue();

        pj_CommandData[16] = (byte) 0x1b;
        pj_CommandData[17] = (byte) 0x7e; // carbon setting
        pj_CommandData[18] = (byte) 0x70;
        pj_CommandData[19] = 0; // off
        if (Parameter.mPjCarbon) {
            pj_CommandData[19] = 1; // on
        }
        pj_CommandData[20] = (byte) 0x00;

        // These ten bytes are written only for the pj600 models, whereas the M9 layout writes the
        // same ten bytes every time.
        if (pj600) {
            pj_CommandData[21] = (byte) 0x1b;
            pj_CommandData[22] = (byte) 0x7e;
            pj_CommandData[23] = (byte) 0x65;
            pj_CommandData[24] = (byte) 0x44;
            pj_CommandData[25] = (byte) 0x01;

            pj_CommandData[26] = (byte) 0x1b;
            pj_CommandData[27] = (byte) 0x7e;
            pj_CommandData[28] = (byte) 0x65;
            pj_CommandData[29] = (byte) 0x51;
            pj_CommandData[30] = (byte) 0x00;
        }

        // Must come last, because fixed-page mode reads bytes 5-6 set above and a custom feed may
        // overwrite byte 15.
        setFeedLength(pj_CommandData, bitmapDataHeight);
        return pj_CommandData;
    }

    /**
     * Creates PJ M9 init command.
     *
     * @param position paper index, bitmapDataHeight: bitmap height
     * @return init command data for M9
     */

    byte[] initPjCommandM9(int position, int bitmapDataHeight) {
        // M9 layout: the leading command is three bytes instead of two, so every following slot
        // sits one index higher than in initPjCommand.
        byte[] pj_CommandData = new byte[37];

        pj_CommandData[0] = (byte) 0x1b;
        pj_CommandData[1] = (byte) 0x5e;
        pj_CommandData[2] = (byte) 0x40;

        pj_CommandData[3] = (byte) 0x1b;
        pj_CommandData[4] = (byte) 0x7e;
        pj_CommandData[5] = (byte) 0x68;

        pj_CommandData[6] = (byte) 0x00;
        pj_CommandData[7] = (byte) 0x00;

        // Besides the two position bytes, each known position also sets lineMaxSizeM9 and
        // printStartPosM9, which createRasterData passes to the raster call; for example, position
        // 1 gives 328 and 12.
        switch (position) {
            case 0:
                pj_CommandData[6] = (byte) 0x98;
                pj_CommandData[7] = (byte) 0x08;
                lineMaxSizeM9 = 220;
                printStartPosM9 = 8;
                break;
            case 1:
                pj_CommandData[6] = (byte) 0xe4;
                pj_CommandData[7] = (byte) 0x0c;
                lineMaxSizeM9 = 328;
                printStartPosM9 = 12;
                break;
            case 2:
                pj_CommandData[6] = (byte) 0x55;
                pj_CommandData[7] = (byte) 0x08;
                lineMaxSizeM9 = 220;
                printStartPosM9 = 6;
                break;
            case 3:
                pj_CommandData[6] = (byte) 0x80;
                pj_CommandData[7] = (byte) 0x0c;
                lineMaxSizeM9 = 328;
                printStartPosM9 = 8;
                break;
            case 4:
                pj_CommandData[6] = (byte) 0xad;
                pj_CommandData[7] = (byte) 0x0A;
                lineMaxSizeM9 = 220;
                printStartPosM9 = 6;
                break;
            case 5:
                pj_CommandData[6] = (byte) 0x04;
                pj_CommandData[7] = (byte) 0x10;
                lineMaxSizeM9 = 328;
                printStartPosM9 = 8;
                break;
            default:
                break;
        }

        pj_CommandData[8] = (byte) 0x1b;
        pj_CommandData[9] = (byte) 0x7e; // density
        pj_CommandData[10] = (byte) 0x64;
        pj_CommandData[11] = getDensityCmdValue(Parameter.mPjDensity);
        pj_CommandData[12] = (byte) 0x00;


        pj_CommandData[13] = (byte) 0x1b;
        pj_CommandData[14] = (byte) 0x7e; // feed mode
        pj_CommandData[15] = (byte) 0x66;
        pj_CommandData[16] = getFeedModeCmdValue();

        pj_CommandData[17] = (byte) 0x1b;
        pj_CommandData[18] = (byte) 0x7e; // carbon setting
        pj_CommandData[19] = (byte) 0x70;
        pj_CommandData[20] = 0; // off
        if (Parameter.mPjCarbon) {
            pj_CommandData[20] = 1; // on
        }
        pj_CommandData[21] = (byte) 0x00;

        pj_CommandData[22] = (byte) 0x1b;
        pj_CommandData[23] = (byte) 0x7e;
        pj_CommandData[24] = (byte) 0x65;
        pj_CommandData[25] = (byte) 0x44;
        pj_CommandData[26] = (byte) 0x01;

        pj_CommandData[27] = (byte) 0x1b;
        pj_CommandData[28] = (byte) 0x7e;
        pj_CommandData[29] = (byte) 0x65;
        pj_CommandData[30] = (byte) 0x51;
        pj_CommandData[31] = (byte) 0x00;

        // Runs last for the same reason as in initPjCommand; here it reads bytes 6-7 and may
        // overwrite byte 16.
        setFeedLength(pj_CommandData, bitmapDataHeight);
        return pj_CommandData;
    }

    /**
     * Checks whether the paper is custom or additional paper.
     *
     * @return gotCustomPaperInfo
     */

    @Override
    protected boolean isCustomModel() {
        // True for CUSTOM paper and for any size Paper reports as additional; this selects the
        // paper-height length and the left-margin offset paths.
        boolean gotCustomPaperInfo = false;
        if (Parameter.mPaperSize == PrinterInfo.PaperSize.CUSTOM ||
                new Paper().isAdditionalPaper(Parameter.mPaperSize)) {
            gotCustomPaperInfo = true;
        }
        return gotCustomPaperInfo;
    }

    /**
     * Sets custom paper size. Returns whether a valid custom paper exists.
     *
     * @return true if the custom paper size was set
     */

    @Override
    protected boolean setCustomPaperInfo() {
        int customPaperWidth = 0;
        int customPaperLength = 0;
        boolean retValue = false;
        Paper paper = new Paper();
        // CUSTOM takes its dimensions from Parameter and additional paper takes them from Paper;
        // any other size leaves both at 0 and so fails.
        if (Parameter.mPaperSize == PrinterInfo.PaperSize.CUSTOM) {
            customPaperWidth = Parameter.mCustomPaperWidth;
            customPaperLength = Parameter.mCustomPaperLength;
        } else if (paper.isAdditionalPaper(Parameter.mPaperSize)) {
            customPaperWidth = paper.getAdditionalPaperWidth();
            customPaperLength = paper.getAdditionalPaperHeight();
        }
        // Rejects a non-positive width or length and any width wider than LEGAL paper; for
        // example, width 0 or length -5 returns false.
        if (customPaperWidth <= 0 || customPaperLength <= 0
                || customPaperWidth > paper.getWidth(PrinterInfo.PaperSize.LEGAL)) {
            return retValue;
        }
        // The sizes are passed to setWidth and setHeight on a fresh Paper instance before success
        // is reported.
        Paper _paper = new Paper();
        _paper.setWidth(customPaperWidth);
        _paper.setHeight(customPaperLength);
        return true;
    }
}
