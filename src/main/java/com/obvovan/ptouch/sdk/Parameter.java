/*
 * Holds the print-job settings as static fields with defaults: PJ_663, Bluetooth, A4 portrait, one
 * copy and fixed-page feed. It also defines public constants for data types, write sizes and
 * result codes. The instance getters and setters read and write these statics directly, so a value
 * set through one Parameter instance is seen by every other instance. Paper reads mPrinter,
 * mPaperSize and mPjFeedMode directly, without an instance. Each setter stores its argument as
 * given, without range checks.
 */
package com.obvovan.ptouch.sdk;

public class Parameter {
    public static final int LITTLE_ENDIAN = 1;
    public static final int BIG_ENDIAN = 0;
    
    /**
     * The only public mutable setting. Paper compares it against four models to choose between its
     * _200 and _300 tables.
     */
    public static PrinterInfo.Model mPrinter = PrinterInfo.Model.PJ_663;
    static PrinterInfo.Port mPort = PrinterInfo.Port.BLUETOOTH;
    static String mIpAddress = "";
    static String mMacAddress = "";
    /**
     * Paper's additional-paper methods read this to decide whether A5 dimensions apply.
     */
    static PrinterInfo.PaperSize mPaperSize = PrinterInfo.PaperSize.A4;
    static PrinterInfo.Orientation mOrientation = PrinterInfo.Orientation.PORTRAIT;
    static int mNumberOfCopies = 1;
    static PrinterInfo.Halftone mHalfToning = PrinterInfo.Halftone.PATTERNDITHER;
    static PrinterInfo.PrintMode mPrintMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
    static PrinterInfo.Align mAlign = PrinterInfo.Align.LEFT;
    static PrinterInfo.Align mPaperPosition = PrinterInfo.Align.CENTER;
    static PrinterInfo.VAlign mVAlign = PrinterInfo.VAlign.TOP;
    /**
     * A single shared Margin object. setLeftMargin and setTopMargin change it in place, while
     * setMargin replaces the reference, so a Margin passed to setMargin is later changed by those
     * two setters.
     */
    static PrinterInfo.Margin mMargin = new PrinterInfo.Margin(0, 0);
    /**
     * Starts at WRITE_SIZE_MAX_DEF, which is 1000 and declared further down.
     */
    static int mWriteSizeMax = Parameter.WRITE_SIZE_MAX_DEF;
    static boolean mPjCarbon = false;
    static int mPjDensity = 5;
    /**
     * Paper compares this with PJ_FEED_MODE_ENDOFPAGERETRACT; the default fixed-page mode selects
     * the roll heights.
     */
    static PrinterInfo.PjFeedMode mPjFeedMode = PrinterInfo.PjFeedMode.PJ_FEED_MODE_FIXEDPAGE;
    static boolean mMode9 = false;
    static int mCustomPaperWidth = 0;
    static int mCustomPaperLength = 0;
    static int mCustomFeed = 0;
    static int mRjDensity = 0;
    static String mMacAddressBySDK = "";
    static boolean mRotate180 = false;
    static boolean mPeelMode = false;
    static boolean mMirrorPrint = false;
    
    public PrinterInfo.Align getAlign() {
        return mAlign;
    }
    
    /**
     * Returns the static mIsAutoCut, declared at the end of the class and true by default.
     */
    public boolean getAutoCut() {
        return mIsAutoCut;
    }
    
    public int getCustomFeed() {
        return mCustomFeed;
    }
    
    public int getCustomPaperLength() {
        return mCustomPaperLength;
    }
    
    public int getCustomPaperWidth() {
        return mCustomPaperWidth;
    }
    
    public boolean getEndCut() {
        return mIsEndCut;
    }
    
    public PrinterInfo.Halftone getHalftone() {
        return mHalfToning;
    }
    
    public String getIpAddress() {
        return mIpAddress;
    }

    /**
     * Reads through whichever Margin object is current, so the result reflects both setMargin and
     * setLeftMargin.
     */
    public int getLeftMargin() {
        return mMargin.left;
    }
    
    public String getMacAddress() {
        return mMacAddress;
    }

    public String getMacAddressBySDK() {
        return mMacAddressBySDK;
    }

    public PrinterInfo.Margin getMargin() {
        return mMargin;
    }

    public PrinterInfo.Model getModel() {
        return mPrinter;
    }
    
    public int getNumberOfCopies() {
        return mNumberOfCopies;
    }
    
    public PrinterInfo.Orientation getOrientation() {
        return mOrientation;
    }
    
    public PrinterInfo.Align getPaperPosition() {
        return mPaperPosition;
    }
    
    public PrinterInfo.PaperSize getPaperSize() {
        return mPaperSize;
    }
    
    public boolean getPjCarbon() {
        return mPjCarbon;
    }

    public int getPjDensity() {
        return mPjDensity;
    }
    
    public PrinterInfo.PjFeedMode getPjFeedMode() {
        return mPjFeedMode;
    }

    public PrinterInfo.Port getPort() {
        return mPort;
    }
    
    public PrinterInfo.PrintMode getPrintMode() {
        return mPrintMode;
    }

    public int getRjDensity() {
        return mRjDensity;
    }
    
    public int getTopMargin() {
        return mMargin.top;
    }
    
    public PrinterInfo.VAlign getVAlign() {
        return mVAlign;
    }

    public boolean isMirrorPrint() {
        return this.mMirrorPrint;
    }

    public boolean isPeelMode() {
        return mPeelMode;
    }

    public boolean isRotate180() {
        return this.mRotate180;
    }

    public void setAlign(PrinterInfo.Align align) {
        mAlign = align;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive flag, so a null argument throws
     * NullPointerException; setEndCut does the same.
     */
    public void setAutoCut(Boolean isAutoCut) {
        mIsAutoCut = isAutoCut;
    }

    public void setCustomFeed(int customFeed) {
        mCustomFeed = customFeed;
    }

    public void setCustomPaperLength(int customPaperLength) {
        mCustomPaperLength = customPaperLength;
    }
    
    public void setCustomPaperWidth(int customPapaerWidth) {
        mCustomPaperWidth = customPapaerWidth;
    }
    
    public void setEndCut(Boolean isEndCut) {
        mIsEndCut = isEndCut;
    }
    
    public void setHalftone(PrinterInfo.Halftone halftone) {
        mHalfToning = halftone;
    }
    
    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }
    
    /**
     * Writes into the shared Margin object rather than a copy, so any other holder of that object
     * sees the change.
     */
    public void setLeftMargin(int leftMar) {
        mMargin.left = leftMar;
    }
    
    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public void setMacAddressBySDK(String macAddress) {
        mMacAddressBySDK = macAddress;
    }

    /**
     * Stores the reference without copying it. A null argument is stored, and the margin getters
     * and setters then throw NullPointerException.
     */
    public void setMargin(PrinterInfo.Margin margin) {
        mMargin = margin;
    }

    public void setMirrorPrint(boolean isMirrorPrint) {
        this.mMirrorPrint = isMirrorPrint;
    }

    public void setMode9(boolean mode) {
        mMode9 = mode;
    }

    /**
     * Changing the model switches every Paper lookup between its _200 and _300 values from the
     * next call on.
     */
    public void setModel(PrinterInfo.Model printer) {
        mPrinter = printer;
    }

    public void setNumberOfCopies(int copies) {
        mNumberOfCopies = copies;
    }

    public void setOrientation(PrinterInfo.Orientation orientation) {
        mOrientation = orientation;
    }

    public void setPaperPosition(PrinterInfo.Align algin) {
        mPaperPosition = algin;
    }
    
    /**
     * Paper reads this directly in its A5 methods, while getWidth and getHeight take the size as
     * an argument.
     */
    public void setPaperSize(PrinterInfo.PaperSize newPaper) {
        mPaperSize = newPaper;
    }

    public void setPeelMode(boolean PeelMode) {
        mPeelMode = PeelMode;
    }

    public void setPjCarbon(boolean mode) {
        mPjCarbon = mode;
    }
    
    public void setPjDensity(int density) {
        mPjDensity = density;
    }
    
    /**
     * Takes effect on the next Paper height lookup; heights Paper has already stored are not
     * recomputed.
     */
    public void setPjFeedMode(PrinterInfo.PjFeedMode feedMode) {
        mPjFeedMode = feedMode;
    }

    public void setPort(PrinterInfo.Port port) {
        mPort = port;
    }

    public void setPrintMode(PrinterInfo.PrintMode mode) {
        mPrintMode = mode;
    }
    
    public void setRjDensity(int density) {
        mRjDensity = density;
    }

    public void setRotate180(boolean rotate) {
        this.mRotate180 = rotate;
    }

    public void setTopMargin(int topMar) {
        mMargin.top = topMar;
    }

    public void setVAlign(PrinterInfo.VAlign valign) {
        mVAlign = valign;
    }

    public static final int CREATE_RGB_FILE = 3;
    public static final int CREATE_ONE_BIT_BITMAP = 4;
                                            // Maximum transmitting data length at once
    public static final int WRITE_SIZE_MAX_DEF = 1000;
    
    public static final int WRITE_SIZE_M9_MAX = 661;

    public static final int SET_OVER_MARGIN = 2;
    public static final int OUT_OF_MEMORY = 1;
	
	/** The WRITE_SIZE_LABEL_MAX. */
	public static final int WRITE_SIZE_LABEL_MAX_DEF = 64;
	
	/** The WRITE_SIZE_BLUETOOTH_ADAPTER_MAX. */
	public static final int WRITE_SIZE_BLUETOOTH_ADAPTER_MAX_DEF = 32;
	
	/** The Constant DATATYPE_IMAGE. */
	public static final int DATATYPE_IMAGE = 0;
	
	/** The Constant DATATYPE_PRN. */
	public static final int DATATYPE_PRN = 1;
	
	/** The Constant DATATYPE_TEMPLATE. */
	public static final int DATATYPE_TEMPLATE = 2;
	
	/** The Constant DATATYPE_BINARY. */
	public static final int DATATYPE_BINARY = 3;

    /** The Constant DATATYPE_PDF. */
    public static final int DATATYPE_PDF = 4;

    /** The Constant DATATYPE_TEMPLATE_LIST. */
    public static final int DATATYPE_TEMPLATE_LIST = 5;

	/** The wrong pdf. */
	public static final int WRONG_PDF = 5;
	
	/** The Constant WRONG_CUSTOM. */
	public static final int WRONG_CUSTOM = 6;

	/**
	 * Has the same value, 6, as WRONG_CUSTOM, just as DATATYPE_TEMPLATE_LIST and WRONG_PDF are
	 * both 5, so a plain int cannot tell these apart without knowing which kind of code it holds.
	 */
	public static final int DATATYPE_UPDATE_BLUETOOTH_SETTING = 6;
	
	/** The Constant DATATYPE_GET_BLUETOOTH_SETTING. */
	public static final int DATATYPE_GET_BLUETOOTH_SETTING = 7;
    
    /**
     * This and the following geometry and label statics are package-private with no accessors in
     * this class, so only code in this package can read or change them.
     */
    static int mHeadPinNum = 720;
    
    static int mLabelWidth = 17;
    
    static int mLabelLength = 54;
    
    /**
     * Float fields that start at the same defaults, 17 and 54, as the int mLabelWidth and
     * mLabelLength above.
     */
    static float mPaperWidth = 17;
    
    static float mPaperLength = 54;
    
    static int mImageAreaWidth = 165;
    
    static int mImageAreaLength = 566;
    
    static int mPinOffsetLeft = 555;
    
    static int mPinOffsetRight = 0;
    
    static int mPhysicalOffsetX = 18;
    
    static int mPhysicalOffsetY = 35;
    
    static byte mLabelType = (byte) 0x0B;

    static boolean mIsHalfCut = false;

    static boolean mIsSpecialTape = false;
    
    // Auto Cut Flag
    static boolean mIsAutoCut = true;
    
    // End Cut Flag
    static boolean mIsEndCut = true;
}
