/*
 * Turns a TransactionData into printable receipt pages. It builds a header text and then card or
 * token detail text, and draws each text onto white bitmaps one page height at a time. Each page
 * is cropped to the height actually used and converted with BitmapConverter into bytes.
 * generateReceipt resets the per-receipt state and stores the list of encoded pages on the
 * transaction through setBatches. Drawing matches lines against fields filled while the text is
 * built (merchant name, address, transaction type, timestamp), so each text must be built before
 * it is drawn.
 */
package com.torbetix.flow;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.util.Log;

import com.torbetix.HexCodec;
import com.torbetix.mpos.core.BitmapConverter;
import com.torbetix.messaging.MessageFormatter;
import com.torbetix.transaction.CurrencySymbols;
import com.torbetix.transaction.TransactionData;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ReceiptRenderer {

    /**
     * Always two decimals, so 12.5 prints as 12.50.
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    private TransactionData transaction = null;

    private final String pinAndSignatureText = "Pin and Signature verified";
    private final String noCvmText = "No cardholder verification";
    private final String pinVerifiedText = "Pin verified";
    private final String signatureVerifiedText = "Signature verified";

    private final String authCodeLabel = "Auth code: ";
    private final String voidText = "Transaction void";
    private final String notAuthorisedText = "Not authorised";

    private final String receiptNumberLabel = "Receipt number: ";
    private final String merchantIdLabel = "MID: ";
    private final String terminalIdLabel = "TID: ";
    private final String aidLabel = "AID: ";
    private final String telLabel = "Tel: ";
    private final String vatNumberLabel = "VAT number: ";

    private final String iccText = "ICC";
    private final String magneticStripeText = "Magnetic stripe";
    private final String contactlessText = "Contactless";
    private final String consumerDeviceText = "Consumer device verification";
    private final String keyedCnpText = "Keyed, CNP";

    private final String numberLabel = "Number: ";
    private final String entryMethodLabel = "Entry method: ";
    private final String cardLabel = "Card: ";
    private final String amountLabel = "Amount: ";
    private final String paymentMethodLabel = "Payment method: ";
    private final String verificationMethodLabel = "Verification method: ";
    private final String panSeqNoLabel = "PAN SEQ NO.: ";
    private final String retainRecordsText = "Please retain for your records";
    private final String tipLabel = "Tip: ";
    private final String totalAmountLabel = "Total Amount: ";
    /**
     * Set by setTransactionType; drawLines checks it to decide whether the timestamp shares the
     * type's row.
     */
    private String transactionType;
    /**
     * Set while the header text is built and matched by drawLines to find the timestamp line, so
     * it must be set before any text is drawn.
     */
    private String timestamp;

    /**
     * Starts as a placeholder and is replaced by the merchant name in buildMerchantHeader;
     * drawLines centres and bolds any line that contains it.
     */
    private String merchantNameKey = "Merchant_Name";
    /**
     * Built from the non-blank address fields in buildMerchantHeader; drawLines wraps any line
     * that contains it.
     */
    private String merchantAddressKey = "Merchant_Address";
    /**
     * Holds the lines that did not fit on the current page; drawLines draws them on the following
     * page.
     */
    private StringBuilder receiptBuffer = new StringBuilder();
    private Bitmap receiptBitmap = null;
    private Canvas receiptCanvas = null;
    /**
     * Baseline of the last drawn row on the current page; it is also the height the page is
     * cropped to.
     */
    private int currentY = 0;
    private int leftX = 0;
    /**
     * Vertical step in pixels between text rows.
     */
    private int lineHeight = 28;
    private BitmapConverter headerEncoder = null;
    private String newLine = "\n";
    private String separator = ", ";
    /**
     * The value passed to setBatches; after generateReceipt it holds one list of encoded pages.
     */
    private ArrayList<ArrayList<byte[]>> headerLists = null;
    private ArrayList<byte[]> headerList = null;
    private ArrayList<ArrayList<Bitmap>> bitmapList = null;
    /**
     * Pages in draw order, each cropped to its used height; manageHeaderList encodes them.
     */
    private ArrayList<android.graphics.Bitmap> tempHeaderBitmaps = null;
    private CurrencySymbols settings = null;

    /**
     * Converts minor units to text prefixed by settings.symbolFor(getAid()). For example, 1250
     * becomes the prefix plus 12.50. Zero or negative amounts give null.
     */
    private String formatAmount(long value) {
        if (value <= 0) {
            return null;
        }
        return settings.symbolFor(transaction.getAid()) + amountFormat.format(toAmount(value));
    }

    private void clearLists() {
        headerLists.clear();
        headerList.clear();
        bitmapList.clear();
        tempHeaderBitmaps.clear();
    }

    /**
     * Crops the page to the full buffer width and the given height. The page is kept only once
     * generateReceipt has created the list.
     */
    private void addHeaderBitmap(int chunkSize, Bitmap bitmap) {
        android.graphics.Bitmap bit;
        if (tempHeaderBitmaps != null) {
            bit = cropBitmap(bitmap, chunkSize, transaction.getBufferSize());
            tempHeaderBitmaps.add(bit);
        }
    }

    // draw text string as bitmap of width = buffer size, height = chunk size
    private void textAsBitmap(String text) {

        // Starts a new page of width getBufferSize and height getChunkSize with currentY at 0;
        // drawLines fills it, and through recursion any pages that follow. Blank text draws
        // nothing and adds no page.
        if (text != null && text.trim().length() > 0) {
            Paint paint = new Paint();
            paint.setTextSize(-16777216);
            int bufferSize = transaction.getBufferSize();
            int chunkSize = transaction.getChunkSize();
            receiptBitmap = null;
            currentY = 0;
            receiptBitmap = Bitmap.createBitmap(bufferSize, chunkSize, Config.ARGB_8888);
            receiptCanvas = new Canvas(receiptBitmap);
            receiptCanvas.drawColor(Color.WHITE);
            drawLines(text, paint, receiptCanvas);
        } else {
            Log.i("mPOS Core", "text value is null in textAsBitmap()");
        }
    }

    /**
     * Draws the lines that fit on the current canvas, choosing alignment and weight by matching
     * line content, then saves the page. A line fits while currentY is below chunkSize minus
     * lineHeight. Once one line does not fit, currentY stops changing, so every later line also
     * goes to receiptBuffer in order. With chunkSize 200 and lineHeight 28, rows land at 28, 56
     * and so on up to 196, which gives seven plain rows per page.
     */
    private void drawLines(String text, Paint paint, Canvas canvas) {
        int chunkSize = (int) transaction.getChunkSize();
        String[] lines = text.split(newLine);

        for (int i = 0; i < lines.length; i++) {
            if (currentY < chunkSize - lineHeight) {
                // Each fitting line resets to left alignment, normal weight and the size from
                // getPinLength, so a style set for an earlier line never carries over. currentY
                // advances before drawing because drawText takes the baseline.
                paint.setTextAlign(Align.LEFT);
                paint.setTextSize(transaction.getPinLength());
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                currentY += lineHeight;
                // Matching is by substring, so a detail line that happens to contain the merchant
                // name or address is styled the same way.
                if (lines[i].contains(merchantNameKey)) {
                    paint.setTextAlign(Align.CENTER);
                    paint.setTextSize(transaction.getPinLength());
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    canvas.drawText(lines[i], canvas.getWidth() / 2, currentY, paint);
                } else if (lines[i].contains(merchantAddressKey)) {
                    // The address can be wider than the page, so drawWrappedLine splits it across
                    // rows.
                    drawWrappedLine(i, paint, lines);
                } else if (lines[i].contains("Tel: ") || lines[i].contains("Please retain for your records")) {
                    paint.setTextAlign(Align.CENTER);
                    canvas.drawText(lines[i], canvas.getWidth() / 2, currentY, paint);
                    // The footer gets one extra blank row, capped at chunkSize so this step cannot
                    // push the crop height past the page height.
                    if (lines[i].contains("Please retain for your records")) {
                        currentY = Math.min(currentY + lineHeight, chunkSize);
                    }
                } else if (lines[i].contains("TID: ") || lines[i].contains(timestamp)) {

                    // The TID line directly follows the MID line, so stepping back one row puts it
                    // right-aligned on the MID row. The timestamp likewise shares the transaction
                    // type's row.
                    if (lines[i].contains("TID: ") && transaction.getSequence() != null) {
                        currentY = currentY - lineHeight;
                    }

                    if (lines[i].contains(timestamp) && transactionType != null) {
                        currentY = currentY - lineHeight;
                    }
                    paint.setTextAlign(Align.RIGHT);
                    canvas.drawText(lines[i], canvas.getWidth(), currentY, paint);
                } else if (lines[i].contains("Tip: ") || (lines[i].contains("Amount: ") && transaction.isTagsLoaded())) {
                    // Tip lines are drawn bold. When tags are loaded, every line containing
                    // Amount: is also bold, Total Amount: included.
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    canvas.drawText(lines[i], leftX, currentY, paint);
                } else {
                    canvas.drawText(lines[i], leftX, currentY, paint);
                }
            } else {
                // Overflow lines keep their order and are drawn on the next page.
                receiptBuffer.append(lines[i] + newLine);
            }
        }

        // The page is saved, cropped to currentY, before any overflow page is started, so pages
        // stay in reading order.
        addHeaderBitmap(currentY, receiptBitmap);

        // The buffer is swapped for a new StringBuilder before recursing, so the next page
        // collects its own overflow. Recursion ends once a page takes every remaining line.
        if (receiptBuffer != null && receiptBuffer.length() > 0) {
            String value = receiptBuffer.toString();
            receiptBuffer = new StringBuilder();
            currentY = lineHeight;
            textAsBitmap(value);
        }
    }

    /**
     * Splits one line into pieces that fit the page width, using breakText with the paint's
     * current text size, and centres each piece on its own row. For a 50-character line with 20
     * characters per row there are three pieces: 0-20, 20-40 and 40-50. At the second-to-last
     * step, position jumps to the line end so the last piece takes the remainder. Each piece adds
     * lineHeight to currentY, on top of the row drawLines already reserved.
     */
    private void drawWrappedLine(int i, Paint paint, String[] lines) {
        int bufferSize = (int) transaction.getBufferSize();
        int charCount = 0;
        int position = 0;
        String subValue = null;
        // The bare placeholder appears when no address field was set; it is not drawn, so its row
        // stays blank.
        if (!lines[i].equalsIgnoreCase("Merchant_Address")) {
            int charCountPerLine = paint.breakText(lines[i], true, bufferSize, null);
            int noOfLines = (int) (lines[i].length() / charCountPerLine);
            position = charCountPerLine;
            if ((lines[i].length() % charCountPerLine) > 0) {
                noOfLines++;
            }
            for (int j = 0; j < noOfLines; j++) {
                subValue = lines[i].substring(charCount, position);
                charCount += subValue.length();
                position = j == (noOfLines - 2) ? lines[i].length() : position + charCountPerLine;
                paint.setTextAlign(Align.CENTER);
                paint.setTextSize(transaction.getPinLength());
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                currentY += lineHeight;
                receiptCanvas.drawText(subValue, receiptCanvas.getWidth() / 2, currentY, paint);
            }
        }
    }

    /**
     * Divides positive minor units by 100, so 1999 becomes 19.99; zero and negatives pass through
     * unchanged.
     */
    private double toAmount(long value) {
        if (value > 0) {
            return value / 100.0;
        }
        return value;
    }

    // build receipt data string
    private String buildReceiptText() {
        StringBuilder buffer = null;
        String receiptString = null;
        if (transaction != null) {
            buffer = new StringBuilder();
            // Order matters for drawing: MID must come directly before TID, and the transaction
            // type directly before the timestamp, because drawLines moves the later line of each
            // pair up onto the earlier row.
            buffer.append(buildMerchantHeader());
            if (transaction.getSequence() != null && transaction.getSequence().trim().length() > 0) {
                buffer.append(newLine + merchantIdLabel + transaction.getSequence());
            }
            if (transaction.getErrorCode() != null && transaction.getErrorCode().trim().length() > 0) {
                // The TID line shows getErrorCode masked by maskPan.
                buffer.append(newLine + terminalIdLabel + maskPan(transaction.getErrorCode()));
            }
            if (transaction.getKvc() != null && transaction.getKvc().trim().length() > 0) {
                buffer.append(newLine + vatNumberLabel + transaction.getKvc());
            }
            // Only a positive getRetryCount prints as a receipt number.
            if (transaction.getRetryCount() > 0) {
                buffer.append(newLine + receiptNumberLabel + transaction.getRetryCount());
            }
            setTransactionType();
            buffer.append(newLine + transactionType);
            // Also stored in the field, because drawLines matches this exact text to place the
            // timestamp.
            timestamp = currentDateTime();
            buffer.append(newLine + timestamp);
            receiptString = buffer.toString();
        } else {
            Log.i("mPOS Core", "Receipt data is null");
        }
        return receiptString;
    }

    /**
     * Keeps the last four characters and replaces the rest with X, so 1234567890123456 becomes
     * XXXXXXXXXXXX3456. Input shorter than four characters makes substring throw.
     */
    private String maskPan(String cardPan) {
        StringBuilder panBuffer = new StringBuilder();
        for (int i = 0; i < (cardPan.length() - 4); i++) {
            panBuffer.append("X");
        }
        return panBuffer.append(cardPan.substring((cardPan.length() - 4), cardPan.length())).toString();
    }

    // render the header, then the card or token details, and collect the encoded pages
    private void buildReceipt(TransactionData transaction) {

        // The header always yields at least one page. getTransactionDateValue, trimmed and
        // compared case-insensitively, then selects card or token details; any other value adds no
        // detail pages.
        String receiptText = buildReceiptText();
        textAsBitmap(receiptText);

        if (transaction.getTransactionDateValue() != null
                && transaction.getTransactionDateValue().trim().equalsIgnoreCase("Card")) {

            receiptText = buildCardReceipt();
            textAsBitmap(receiptText);

        } else if (transaction.getTransactionDateValue() != null
                && transaction.getTransactionDateValue().trim().equalsIgnoreCase("Token")) {

            receiptText = buildTokenReceipt();
            textAsBitmap(receiptText);
        }
        // Runs once after all pages are drawn, so header and detail pages land in the same list.
        manageHeaderList();
    }

    // merchant name and address fields in receipt header bitmap
    private String buildMerchantHeader() {
        StringBuilder line1 = new StringBuilder();
        if (transaction.getMerchantName() != null && transaction.getMerchantName().trim().length() > 0) {
            // The real name replaces the placeholder so drawLines can recognise the name line by
            // its content.
            merchantNameKey = transaction.getMerchantName();
            line1.append(merchantNameKey);
        }
        // validate null values and build data into line2 with ', ' pattern
        if (transaction.getAddressLine1() != null
                && transaction.getAddressLine1().trim().length() > 0) {
            // Every address field except the fifth is followed by a comma and space.
            merchantAddressKey = transaction.getAddressLine1() + separator;
        }
        if (transaction.getAddressLine2() != null
                && transaction.getAddressLine2().trim().length() > 0) {
            merchantAddressKey += transaction.getAddressLine2() + separator;
        }
        if (transaction.getAddressLine3() != null
                && transaction.getAddressLine3().trim().length() > 0) {
            merchantAddressKey += transaction.getAddressLine3() + separator;
        }
        if (transaction.getAddressLine4() != null
                && transaction.getAddressLine4().trim().length() > 0) {
            merchantAddressKey += transaction.getAddressLine4() + separator;
        }
        if (transaction.getAddressLine5() != null
                && transaction.getAddressLine5().trim().length() > 0) {
            merchantAddressKey += transaction.getAddressLine5();
        }
        // validate null value and append into line1
        if (merchantAddressKey != null && merchantAddressKey.trim().length() > 0) {
            line1.append(newLine + merchantAddressKey);
        }
        // The phone number comes from getAtcValue; its Tel: label makes drawLines centre it.
        if (transaction.getAtcValue() != null && transaction.getAtcValue().trim().length() > 0) {
            line1.append(newLine + telLabel + transaction.getAtcValue());
        }
        return line1.toString();
    }

    // build receipt data for card based transaction
    private String buildCardReceipt() {
        StringBuilder buffer = null;
        String dataText = null;
        if (transaction != null) {
            buffer = new StringBuilder();
            if (transaction.getTransactionDateValue() != null
                    && transaction.getTransactionDateValue().trim()
                    .length() > 0) {
                buffer.append(paymentMethodLabel
                        + transaction.getTransactionDateValue());
            }
            // The cardholder line can be an empty string, which leaves an empty row on the page.
            buffer.append(newLine + buildCardholderLine());
            // format offline flag as masked pan data
            if (transaction.getOfflineFlag() != null
                    && transaction.getOfflineFlag().trim().length() > 0) {
                buffer.append(newLine + numberLabel
                        + maskPan(transaction.getOfflineFlag()));
            }
            if (transaction.getReceiptFooter() != null
                    && transaction.getReceiptFooter().trim().length() > 0) {
                buffer.append(newLine + panSeqNoLabel
                        + transaction.getReceiptFooter());
            }
            // entryMethod always returns one of three non-empty texts, so this line is always
            // added.
            if (entryMethod() != null && entryMethod().trim().length() > 0) {
                buffer.append(newLine + entryMethodLabel + entryMethod());
            }
            String verifyLine = verificationMethodLine();
            if (verifyLine != null && verifyLine.trim().length() > 0) {
                buffer.append(newLine + verifyLine);
            }
            // The AID appears only under the rules in isAidRequired and only when getAidHex is
            // non-empty.
            if (isAidRequired()
                    && transaction.getAidHex() != null
                    && transaction.getAidHex().length() > 0) {
                buffer.append(newLine + aidLabel + transaction.getAidHex());
            }

            if (transaction.getAuthCodeText() != null
                    && transaction.getAuthCodeText().length() > 0) {
                buffer.append(newLine + authCodeLabel
                        + transaction.getAuthCodeText());
            }

            // generateReceipt already sets settings before this method runs.
            if (settings == null) {
                this.settings = CurrencySymbols.getInstance();
            }

            if (transaction.isTagsLoaded()) {
                // For a completed transaction in state 0 with a positive getEndMillis,
                // getTimeoutMillis is the total and getEndMillis the tip, so the base amount is
                // their difference. A total of 1500 and a tip of 200 print Amount 13.00, Tip 2.00
                // and Total Amount 15.00, each with the currency prefix.
                if (transaction.isCompleted() && transaction.getEndMillis() > 0
                        && transaction.getState() == 0) {
                    buffer.append(newLine + amountLabel
                            + formatAmount(transaction.getTimeoutMillis() - transaction.getEndMillis()));
                    buffer.append(newLine + tipLabel
                            + formatAmount(transaction.getEndMillis()));
                    buffer.append(newLine + totalAmountLabel
                            + formatAmount(transaction.getTimeoutMillis()));
                } else {

                    buffer.append(newLine + amountLabel
                            + formatAmount(transaction.getTimeoutMillis()));
                }

                // The footer is preceded by a blank row, and drawLines centres it.
                buffer.append(newLine + newLine + retainRecordsText);

            } else {

                buffer.append(newLine + amountLabel
                        + formatAmount(transaction.getTimeoutMillis()));
            }

            dataText = buffer.toString();
        } else {
            Log.i("mPOS Core", "Receipt data for card verification is null");
        }
        return dataText;
    }

    /**
     * Builds the detail text for token payments. It has the same payment method, card and masked
     * number lines as a card receipt, a fixed Keyed, CNP entry method, and a single amount with no
     * tip split.
     */
    private String buildTokenReceipt() {
        StringBuilder buffer = null;
        String dataText = null;
        if (transaction != null) {
            buffer = new StringBuilder();
            if (transaction.getTransactionDateValue() != null
                    && transaction.getTransactionDateValue().trim()
                    .length() > 0) {
                buffer.append(paymentMethodLabel
                        + transaction.getTransactionDateValue());
            }

            buffer.append(newLine + buildCardholderLine());

            if (transaction.getOfflineFlag() != null
                    && transaction.getOfflineFlag().trim().length() > 0) {
                buffer.append(newLine + numberLabel
                        + maskPan(transaction.getOfflineFlag()));
            }

            buffer.append(newLine + entryMethodLabel + keyedCnpText);

            // Any getMaxRetries other than 1 marks the receipt void and not authorised.
            if (transaction != null && transaction.getMaxRetries() != 1) {
                buffer.append(newLine + voidText);
                buffer.append(newLine + notAuthorisedText);
            }

            if (transaction.getAuthCodeText() != null
                    && transaction.getAuthCodeText().length() > 0) {
                buffer.append(newLine + authCodeLabel
                        + transaction.getAuthCodeText());
            }

            if (settings == null) {
                this.settings = CurrencySymbols.getInstance();
            }

            buffer.append(newLine + amountLabel
                    + formatAmount(transaction.getTimeoutMillis()));

            // The retain-records footer is printed only when tags are loaded.
            if (transaction.isTagsLoaded()) {
                buffer.append(newLine + newLine + retainRecordsText);
            }

            dataText = buffer.toString();
        } else {
            Log.i("mPOS Core", "Receipt data for token is null");
        }
        return dataText;
    }

    /**
     * Clears headerList, then encodes each page with headerEncoder into it. headerList is added to
     * headerLists even when there are no pages, so setBatches receives exactly one list, possibly
     * empty.
     */
    private void manageHeaderList() {

        if (tempHeaderBitmaps != null && tempHeaderBitmaps.size() > 0) {
            headerList.clear();
            for (int i = 0; i < tempHeaderBitmaps.size(); i++) {
                if (headerList != null) {
                    headerList.add(headerEncoder.convert(tempHeaderBitmaps.get(i)));
                }
            }
        } else {
            Log.i("mPOS Core", "tempReceiptHeaderList is null or 0 in manageReceiptHeaderListData()");
        }
        if (headerLists != null && headerList != null) {
            headerLists.add(headerList);
        }
    }

    /**
     * States 0 and 12 give SALE, 3 gives VOID, and 13 and 20 give REFUND. Any other state leaves
     * transactionType as it was, which is null on a fresh renderer.
     */
    private void setTransactionType() {
        if (transaction.getState() >= 0) {
            switch (transaction.getState()) {
                case 0:
                case 12:
                    transactionType = "SALE";
                    break;
                case 3:
                    transactionType = "VOID";
                    break;
                case 13:
                case 20:
                    transactionType = "REFUND";
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Prefers getReceiptLine4, then getApplicationName, with the Card: label; returns an empty
     * string when both are empty.
     */
    private String buildCardholderLine() {
        String textValue = "";
        if (transaction.getReceiptLine4() != null && transaction.getReceiptLine4().length() > 0) {
            textValue = cardLabel + transaction.getReceiptLine4();
        } else {
            if (transaction.getApplicationName() != null && transaction.getApplicationName().length() > 0) {
                textValue = cardLabel + transaction.getApplicationName();
            }
        }
        return textValue;
    }

    /**
     * Uses the transaction's start time when present, otherwise the current time. It is formatted
     * as two-digit day, month and year followed by 24-hour time.
     */
    private String currentDateTime() {
        Calendar calendar = transaction.getStartTime() != null ? transaction.getStartTime() : Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        return formatter.format(calendar.getTime());
    }

    /**
     * Contactless takes priority when response data is present or isContactless matches. Otherwise
     * status 2 or type 11 or 81 means magnetic stripe, and everything else is ICC.
     */
    private String entryMethod() {
        String entryMethodText = "";
        if ((transaction.getResponseData() != null && transaction.getResponseData().length > 0) || isContactless()) {
            entryMethodText = contactlessText;
        } else if (transaction.getTransactionStatus() == 2 || transaction.getTransactionType() == 11 || transaction.getTransactionType() == 81) {
            entryMethodText = magneticStripeText;
        } else {
            entryMethodText = iccText;
        }
        return entryMethodText;
    }

    /**
     * True when either the transaction status or the transaction type is 91, 92 or 98.
     */
    private boolean isContactless() {
        boolean isContactlessEntry = false;

        if (transaction.getTransactionStatus() > 0) {
            switch (transaction.getTransactionStatus()) {
                case 91:
                case 92:
                case 98:
                    isContactlessEntry = true;
                    break;
                default:
                    break;
            }
        }
        if (transaction.getTransactionType() > 0) {
            switch (transaction.getTransactionType()) {
                case 91:
                case 92:
                case 98:
                    isContactlessEntry = true;
                    break;
                default:
                    break;
            }
        }
        return isContactlessEntry;
    }

    /**
     * Status 5 always prints the AID. Statuses 2/91/92/98 print it only when bit 0 of the second
     * response byte is set, so an array shorter than two bytes leaves it out.
     */
    private boolean isAidRequired() {
        boolean isAidRequired = false;

        if (transaction != null) {
            switch (transaction.getTransactionStatus()) {
                case 5:
                    isAidRequired = true;
                    break;
                case 2:
                case 91:
                case 92:
                case 98:
                    if (transaction.getResponseData() != null && transaction.getResponseData().length > 1 && (transaction.getResponseData()[1] & 0x01) == 0x01) {
                        isAidRequired = true;
                    } else {
                        isAidRequired = false;
                    }
                    break;
                default:
                    isAidRequired = false;
                    break;
            }
        }
        return isAidRequired;
    }

    /**
     * For getMaxRetries 1, the text depends on the status and falls back to the card's CVM result.
     * For 2, it depends on the status and defaults to no verification. Any other value gives the
     * void and not authorised lines instead. The result is empty only when the CVM result is
     * unknown.
     */
    private String verificationMethodLine() {
        StringBuilder buffer = new StringBuilder();
        switch (transaction.getMaxRetries()) {
            case 1:
                switch (transaction.getTransactionStatus()) {
                    case 2:
                    case 11:
                    case 81:
                    case 91:
                        buffer.append(verificationMethodLabel + signatureVerifiedText);
                        break;
                    case 98:
                        buffer.append(verificationMethodLabel + noCvmText);
                        break;
                    case 92:
                        buffer.append(verificationMethodLabel + consumerDeviceText);
                        break;
                    default: {
                        String pinResult = pinVerificationResult();
                        if (pinResult != null && pinResult.trim().length() > 0) {
                            buffer.append(verificationMethodLabel + pinResult);
                        }
                    }
                    break;
                }
                break;
            case 2:
                switch (transaction.getTransactionStatus()) {
                    case 91:
                        buffer.append(verificationMethodLabel + signatureVerifiedText);
                        break;
                    case 92:
                        buffer.append(verificationMethodLabel + consumerDeviceText);
                        break;
                    default:
                        buffer.append(verificationMethodLabel + noCvmText);
                        break;
                }
                break;
            default:
                buffer.append(voidText);
                buffer.append(newLine + notAuthorisedText);
                break;
        }
        return buffer.toString();
    }

    /**
     * Calls MessageFormatter.resolveCode with getCvm parsed as a decimal integer, the constant 5
     * and the bytes of getCvmHex, then maps the returned code: 10 to PIN and signature, 1 to
     * signature, 8 to no verification, 2 to PIN. Any other code, or a blank getCvmHex, returns
     * null. A non-numeric getCvm makes parseInt throw.
     */
    private String pinVerificationResult() {
        MessageFormatter formatter = new MessageFormatter();
        String resultText = null;
        String cvm = transaction.getCvmHex();
        String resultCode = null;

        if (cvm != null && cvm.trim().length() > 0) {
            resultCode = formatter.resolveCode(Integer.parseInt(transaction.getCvm()),
                    5, HexCodec.hexToBytes(cvm));
        }
        if (resultCode != null && resultCode.trim().length() > 0 && resultCode.trim().equalsIgnoreCase("10")) {
            resultText = pinAndSignatureText;
        } else if (resultCode != null && resultCode.trim().length() > 0 && resultCode.trim().equalsIgnoreCase("1")) {
            resultText = signatureVerifiedText;
        } else if (resultCode != null && resultCode.trim().length() > 0 && resultCode.trim().equalsIgnoreCase("8")) {
            resultText = noCvmText;
        } else if (resultCode != null && resultCode.trim().length() > 0 && resultCode.trim().equalsIgnoreCase("2")) {
            resultText = pinVerifiedText;
        }
        return resultText;
    }

    /**
     * Returns the top-left region of the page with the given width and height; Bitmap.createBitmap
     * throws if that region extends past the source bitmap.
     */
    public Bitmap cropBitmap(android.graphics.Bitmap originalBitmap,
                             int actualBitChunkSize, int bufferSize) {
        android.graphics.Bitmap croppedBitmap = android.graphics.Bitmap
                .createBitmap(originalBitmap, 0, 0, bufferSize,
                        actualBitChunkSize);
        return croppedBitmap;
    }

    /**
     * Creates fresh lists, currency settings, overflow buffer and encoder before drawing, so
     * clearLists then runs on the new, empty lists. It returns the same transaction it was given
     * after setting its batches.
     */
    public TransactionData generateReceipt(TransactionData transaction) {
        this.transaction = transaction;
        headerLists = new ArrayList<ArrayList<byte[]>>();
        headerList = new ArrayList<byte[]>();
        bitmapList = new ArrayList<ArrayList<Bitmap>>();
        tempHeaderBitmaps = new ArrayList<android.graphics.Bitmap>();
        settings = CurrencySymbols.getInstance();
        receiptBuffer = new StringBuilder();
        clearLists();
        headerEncoder = new BitmapConverter();
        buildReceipt(transaction);
        transaction.setBatches(headerLists);
        return transaction;
    }
}
