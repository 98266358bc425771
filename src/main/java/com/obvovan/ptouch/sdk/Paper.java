/*
 * Supplies page geometry for the printer models in PrinterInfo.Model. It maps a PaperSize,
 * together with the model and feed mode read from Parameter's static fields, to a width, a height,
 * an image-area size and a numeric paper code. Each lookup checks whether Parameter.mPrinter is
 * PJ_522, PJ_562, PJ_622 or PJ_662 and then picks the _200 constant; any other model gets the _300
 * one. Dimensions, printable area and margins are held in static fields, so every Paper instance
 * shares them, and the height and width getters overwrite them as a side effect. A size that no
 * branch recognises returns the last stored width or height, so results depend on the order of
 * earlier calls.
 */
package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.PaperSize;

import java.util.Arrays;
import java.util.List;

/**
 * Package-private. Because all the mutable state is static, an instance carries only
 * additionalPaperList.
 */
class Paper {
    // Size of Image area
    private static final int    PAPER_MAX_SIZE_200           = 1632;
    /**
     * Only getImageArea reads these two sizes: 1632 for the four listed models and 2464 for any
     * other model.
     */
    private static final int    PAPER_MAX_SIZE_300           = 2464;
    public  static final int    LINE_WIDTH_M9_MAX_200        = 220;
    public  static final int    LINE_WIDTH_M9_MAX_300        = 328;

    // Size of ROLL Image area 
    private static final int    PAPER_WIDTH_A4_200           = 1600;
    /**
     * Width and height pairs used by getWidth and, in any feed mode other than end-of-page
     * retract, by getRollHeight; the _200 pairs apply to the four listed models.
     */
    private static final int    PAPER_HEIGHT_A4_200          = 2200;
    private static final int    PAPER_WIDTH_LETTER_200       = 1632;
    private static final int    PAPER_HEIGHT_LETTER_200      = 2133;
    private static final int    PAPER_WIDTH_LEGAL_200        = 1632;
    private static final int    PAPER_HEIGHT_LEGAL_200       = 2733;
    private static final int    PAPER_WIDTH_A5_200           = 1112;
    private static final int    PAPER_HEIGHT_A5_200          = 1516;

    private static final int    PAPER_WIDTH_A4_300           = 2400;
    private static final int    PAPER_HEIGHT_A4_300          = 3300;
    private static final int    PAPER_WIDTH_LETTER_300       = 2464;
    private static final int    PAPER_HEIGHT_LETTER_300      = 3200;
    private static final int    PAPER_WIDTH_LEGAL_300        = 2464;
    private static final int    PAPER_HEIGHT_LEGAL_300       = 4100;
    private static final int    PAPER_WIDTH_A5_300           = 1668;
    private static final int    PAPER_HEIGHT_A5_300          = 2273;

    /**
     * A6 and A7 have one pair each, used for every model; the A6 and A7 heights are the same in
     * both feed modes.
     */
    private static final int    PAPER_WIDTH_A6           = 1152;
    private static final int    PAPER_HEIGHT_A6          = 1660;
    private static final int    PAPER_WIDTH_A7          = 816;
    private static final int    PAPER_HEIGHT_A7          = 1180;
    
    /**
     * Used instead of the roll heights when Parameter.mPjFeedMode is
     * PJ_FEED_MODE_ENDOFPAGERETRACT. Each is smaller than its roll counterpart: Letter is 1980
     * against 2133, and A4 at _300 is 3177 against 3300.
     */
    private static final int    ROULETTE_PAPER_HEIGHT_LETTER_200    = 1980;
    private static final int    ROULETTE_PAPER_HEIGHT_LEGAL_200     = 2580;
    private static final int    ROULETTE_PAPER_HEIGHT_A4_200        = 2118;
    private static final int    ROULETTE_PAPER_HEIGHT_A5_200        = 1434;

    private static final int    ROULETTE_PAPER_HEIGHT_LETTER_300    = 2970;
    private static final int    ROULETTE_PAPER_HEIGHT_LEGAL_300     = 3870;
    private static final int    ROULETTE_PAPER_HEIGHT_A4_300        = 3177;
    private static final int    ROULETTE_PAPER_HEIGHT_A5_300        = 2150;

    // Start position of Print to the Long axis
    public  static final int    PRINT_START_POS_LETTER_200   = 6;
    public  static final int    PRINT_START_POS_LEGAL_200    = 6;
    public  static final int    PRINT_START_POS_A4_200       = 8;

    public  static final int    PRINT_START_POS_LETTER_300   = 8;
    public  static final int    PRINT_START_POS_LEGAL_300    = 8;
    public  static final int    PRINT_START_POS_A4_300       = 12;

    // Paper size
    private static int width;   // Length of the short axis
    /**
     * width and height are static and shared by every instance; getWidth, getHeight and the
     * additional-paper getters overwrite them, and each lookup falls back to the stored value when
     * it does not match the size.
     */
    private static int height;  // Length of the Long axis

    // Paper size
    private static int printableAreaWidth;  // Length of the short axis
    /**
     * Set only through the setters below; nothing in this class derives them from the paper size.
     */
    private static int printableAreaHeight; // Length of the Long axis

    // Paper margin
    private  static int     topMargin;
    private  static int     leftMargin;
    private  static int     bottomMargin;
    private  static int     rightMargin;

    // Paper size to be set to printer
    private static int setPaper;
    
    /**
     * Codes returned by getSetPaper: the even values go with the four listed models and the odd
     * values with every other model.
     */
    public static final int PJ_A4_200 = 0;
    public static final int PJ_A4_300 = 1;
    public static final int PJ_LETTER_200 = 2;
    public static final int PJ_LETTER_300 = 3;
    public static final int PJ_LEGAL_200 = 4;
    public static final int PJ_LEGAL_300 = 5;
    
    /**
     * Sizes served by the additional-paper methods rather than by getWidth and getHeight; it holds
     * only A5. Arrays.asList gives a fixed-size list, so adding to it at runtime throws
     * UnsupportedOperationException.
     */
    private List<PaperSize> additionalPaperList = Arrays.asList(PrinterInfo.PaperSize.A5);
    
    /**
     * Roll-feed height for the given size. Letter, Legal and A4 take the _300 height and switch to
     * _200 for the four listed models, while A6 and A7 each have a single height. Any other size,
     * A5 included, returns the stored height unchanged. Example: LETTER on PJ_522 gives 2133, and
     * on PJ_663 gives 3200.
     */
    private int getRollHeight(PaperSize paperSize) {
        int heightPaper = height;
        if(paperSize == PrinterInfo.PaperSize.LETTER){
            heightPaper = PAPER_HEIGHT_LETTER_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                heightPaper = PAPER_HEIGHT_LETTER_200;
            }
        }else if(paperSize == PrinterInfo.PaperSize.LEGAL){
            heightPaper = PAPER_HEIGHT_LEGAL_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                heightPaper = PAPER_HEIGHT_LEGAL_200;
            }
        }else if(paperSize == PrinterInfo.PaperSize.A4){
            heightPaper = PAPER_HEIGHT_A4_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                heightPaper = PAPER_HEIGHT_A4_200;
            }
        }else if(paperSize == PrinterInfo.PaperSize.A6){
            heightPaper = PAPER_HEIGHT_A6;
        }else if(paperSize == PrinterInfo.PaperSize.A7){
            heightPaper = PAPER_HEIGHT_A7;
        }
        return heightPaper;
    }
    
    /**
     * Gated on Parameter.mPaperSize rather than on an argument. A5 gives 2273, or 1516 for the
     * four listed models; any other current size returns the stored height.
     */
    private int getRollHeightOfAdditionalPaper() {
        int heightPaper = height;
        if (isAdditionalPaper(Parameter.mPaperSize)) {
            heightPaper = PAPER_HEIGHT_A5_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                heightPaper = PAPER_HEIGHT_A5_200;
            }
        }
        return heightPaper;
    }
    
    /**
     * Counterpart of getRollHeight for the retract feed mode: Letter, Legal and A4 map to the
     * ROULETTE_ heights, while A6 and A7 reuse their roll heights. Example: A4 on PJ_662 gives
     * 2118, and on PJ_663 gives 3177.
     */
    private int getRouletteHeight(PaperSize paperSize) {
        int heightPaper = height;
        if (paperSize == PrinterInfo.PaperSize.LETTER) {
            heightPaper = ROULETTE_PAPER_HEIGHT_LETTER_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                heightPaper = ROULETTE_PAPER_HEIGHT_LETTER_200;
            }
        } else if (paperSize == PrinterInfo.PaperSize.LEGAL) {
            heightPaper = ROULETTE_PAPER_HEIGHT_LEGAL_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                heightPaper = ROULETTE_PAPER_HEIGHT_LEGAL_200;
            }
        } else if (paperSize == PrinterInfo.PaperSize.A4) {
            heightPaper = ROULETTE_PAPER_HEIGHT_A4_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                heightPaper = ROULETTE_PAPER_HEIGHT_A4_200;
            }
        } else if (paperSize == PrinterInfo.PaperSize.A6) {
            heightPaper = PAPER_HEIGHT_A6;
        } else if (paperSize == PrinterInfo.PaperSize.A7) {
            heightPaper = PAPER_HEIGHT_A7;
        }

        return heightPaper;
    }
    
    /**
     * Retract-mode A5 height: 2150, or 1434 for the four listed models. Any other current paper
     * size returns the stored height.
     */
    private int getRouletteHeightOfAdditionalPaper() {
        int heightPaper = height;
        if (isAdditionalPaper(Parameter.mPaperSize)) {
            heightPaper = ROULETTE_PAPER_HEIGHT_A5_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                heightPaper = ROULETTE_PAPER_HEIGHT_A5_200;
            }
        }

        return heightPaper;
    }
    
    /**
     * Chooses the retract or roll table from Parameter.mPjFeedMode, stores the result in the
     * shared height and returns it, so a later fallback in getHeight sees this value.
     */
    public int getAdditionalPaperHeight() {
        if (PrinterInfo.PjFeedMode.PJ_FEED_MODE_ENDOFPAGERETRACT == Parameter.mPjFeedMode) {
            height = getRouletteHeightOfAdditionalPaper();
        } else {
            height = getRollHeightOfAdditionalPaper();
        }
        return height;
    }
    
    public int getAdditionalPaperWidth() {
        // The second test repeats the list check for A5. For any other current paper size this
        // returns the width stored last, for example by getWidth or setWidth.
        if (isAdditionalPaper(Parameter.mPaperSize) && Parameter.mPaperSize == PrinterInfo.PaperSize.A5) {
            width = PAPER_WIDTH_A5_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                width = PAPER_WIDTH_A5_200;
            }
        }

        return width;
    }

    /*
     * Get Printing Area information, etc.
     */
    public int getBottomMargin() {
        // The margins only hold what the setters stored; none of the lookups in this class adjust
        // them.
        return bottomMargin;
    }

    /**
     * Like getAdditionalPaperHeight, but for the size passed in. For an unmatched size it
     * re-stores and returns the previous height. Example: LEGAL on PJ_663 gives 4100 in fixed-page
     * mode and 3870 in end-of-page retract mode.
     */
    public int getHeight(PaperSize paperSize) {
        if (PrinterInfo.PjFeedMode.PJ_FEED_MODE_ENDOFPAGERETRACT == Parameter.mPjFeedMode) {
            height = getRouletteHeight(paperSize);
        } else {
            height = getRollHeight(paperSize);
        }

        return height;
    }

    // Image Data Length
    public int getImageArea() {
        // Depends only on the model, not on the paper size or the feed mode.
        return (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662)?
            PAPER_MAX_SIZE_200 : PAPER_MAX_SIZE_300;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getPrintableAreaHeight() {
        return printableAreaHeight;
    }

    public int getPrintableAreaWidth() {
        return printableAreaWidth;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    /**
     * Maps a size to one of the PJ_ codes, and also stores it in the static setPaper. Every size
     * other than A4, Letter and Legal (A5, A6 and A7 included) falls to the Letter code. Example:
     * A6 on PJ_663 gives PJ_LETTER_300, which is 3.
     */
    public int getSetPaper(PaperSize paper) {
        // set default paper type
        if (paper == PrinterInfo.PaperSize.A4) {
            setPaper = PJ_A4_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                setPaper = PJ_A4_200;
            }
        } else if (paper == PrinterInfo.PaperSize.LETTER) {
            setPaper = PJ_LETTER_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                setPaper = PJ_LETTER_200;
            }
        } else if (paper == PrinterInfo.PaperSize.LEGAL) {
            setPaper = PJ_LEGAL_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                setPaper = PJ_LEGAL_200;
            }
        } else {
            setPaper = PJ_LETTER_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                setPaper = PJ_LETTER_200;
            }
        }

        return setPaper;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getWidth(PaperSize paperSize) {
        // Starts from the stored width, so an unmatched size such as A5 returns it unchanged. The
        // result is written back to the shared width before returning.
        int widthPaper = width;
        if (paperSize == PrinterInfo.PaperSize.LETTER) {
            widthPaper = PAPER_WIDTH_LETTER_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                widthPaper = PAPER_WIDTH_LETTER_200;
            }
        } else if (paperSize == PrinterInfo.PaperSize.LEGAL) {
            widthPaper = PAPER_WIDTH_LEGAL_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                widthPaper = PAPER_WIDTH_LEGAL_200;
            }
        } else if (paperSize == PrinterInfo.PaperSize.A4) {
            widthPaper = PAPER_WIDTH_A4_300;
            if (Parameter.mPrinter == Model.PJ_522 || Parameter.mPrinter == Model.PJ_562 || Parameter.mPrinter == Model.PJ_622 || Parameter.mPrinter == Model.PJ_662) {
                widthPaper = PAPER_WIDTH_A4_200;
            }
        } else if (paperSize == PrinterInfo.PaperSize.A6) {
            widthPaper = PAPER_WIDTH_A6;
        } else if (paperSize == PrinterInfo.PaperSize.A7) {
            widthPaper = PAPER_WIDTH_A7;
        }

        width = widthPaper;
        return width;
    }
    
    /**
     * True only for sizes in additionalPaperList, that is A5. indexOf finds no match for null, so
     * a null size gives false.
     */
    public boolean isAdditionalPaper(PaperSize paperSize) {
        if (additionalPaperList.indexOf(paperSize) > -1) {
            return true;
        }
        return false;
    }

    public void setBottomMargin(int bottomMar) { bottomMargin = bottomMar; }

    /**
     * Qualified with the class name because the parameter shadows the static field. The stored
     * value becomes the fallback for the height lookups above.
     */
    public void setHeight(int height) {
        Paper.height = height;
    }
    public void setLeftMargin(int leftMar) { leftMargin = leftMar; }
    /**
     * this here refers to a static field, so the value is shared by all instances, like the
     * margins.
     */
    public void setPrintableAreaHeight(int printableAreaHeight) { this.printableAreaHeight = printableAreaHeight;}

    public void setPrintableAreaWidth(int printableAreaWidth) { this.printableAreaWidth = printableAreaWidth;}
    public void setRightMargin(int rightMar) { rightMargin = rightMar; }
    public void setTopMargin(int topMar) { topMargin = topMar; }

    /**
     * Sets the fallback width that getWidth and getAdditionalPaperWidth return for unmatched
     * sizes.
     */
    public void setWidth(int mWidth) {
        Paper.width = mWidth;
    }
}
