/*
 * Runs a card payment on a connected terminal. start chooses the entry path from the request,
 * shows a prompt or sends a start command, and registers the ResponseFilter objects with the
 * shared ResponseDispatcher. Each terminal response comes back through onResponse, which picks one
 * branch by comparing the TagPath it was matched on, by reference, with the paths built in
 * initialise, and by checking the int state field. It then always passes the response to
 * dispatchEvent, which acts on the low byte of the status word. The branches fill the
 * TransactionData through CardDataParser, MessageFormatter and decorateTransaction3, and report
 * progress and failure numbers through request.fail; later steps compare getNotifyStatus against
 * those same numbers. Delayed work runs on a main-looper Handler created in start, so start must
 * run before any response is handled, and wrap-up cancels the timeout, removes the filters and
 * calls finish or cancelProcess.
 */
package com.torbetix.mpos.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torbetix.HexCodec;
import com.torbetix.core.Connection;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.AbortCommand;
import com.torbetix.apdu.CardStatusCommand;
import com.torbetix.apdu.ContinueTransactionCommand;
import com.torbetix.apdu.DisplayTextCommand;
import com.torbetix.apdu.StartContactlessTransactionCommand;
import com.torbetix.apdu.StartTransactionCommand;
import com.torbetix.messaging.MessageFormatter;
import com.torbetix.tlv.TagPath;
import com.torbetix.tlv.TlvNode;
import com.torbetix.transaction.CurrencySymbols;
import com.torbetix.transaction.TransactionData;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Two separate values steer the branches. One is the int field state, which this class sets to 0,
 * 1, 2 or 3. The other is request.getState(), which many branches compare with 20 to take a path
 * that forces the request online and ends through FlowRunner instead of prompting the cardholder.
 * Outgoing commands carry E0 TLV payloads built by the build helpers from request values and a
 * calendar fixed at construction.
 */
public class EmvTransactionFlow extends BaseProcess {

    /**
     * Each path is built once in initialise and wrapped in the matching filter below. onResponse
     * tells them apart by object identity, so replacing an instance after the filters are
     * registered would stop its branch from ever matching.
     */
    protected TagPath authorisationKey;
    protected TagPath chipStatusKey;
    protected TagPath unsolicitedKey;
    protected TagPath decisionKey;
    protected TagPath approvalKey;
    protected TagPath declineKey;
    protected TagPath contactlessKey;

    /**
     * resetListeners registers all nine together and resetEvents removes all nine together.
     * cardInsertListener is also removed on its own by confirmOrRestart and added back on its own
     * after a chip-read approval that has no response data.
     */
    protected ResponseFilter cardInsertListener;
    protected ResponseFilter defaultListener;
    protected ResponseFilter chipStatusListener;
    protected ResponseFilter unsolicitedListener;
    protected ResponseFilter decisionListener;
    protected ResponseFilter approvalListener;
    protected ResponseFilter declineListener;
    protected ResponseFilter genericListener;
    protected ResponseFilter contactlessListener;

    /**
     * Flow phase of this object, separate from request.getState(). It is 0 at construction and
     * after an authorising hand-off, 1 after beginAuthorisation while a reply with no path is
     * awaited, 2 while startWaiting's timeout runs, and 3 while card and terminal events are
     * expected. The tagged template branches of onResponse ignore responses while it is 1, and the
     * card and chip status branches act only at 3.
     */
    protected int state;

    private StartTransactionCommand onlineRequest = null;
    /**
     * Bit masks for the single chip status byte read in readCvmStatus. The byte is tested against
     * 13 first and then against 27, so a byte matching both takes the first result.
     */
    private final byte statusMaskA = 13;
    private final byte statusMaskB = 27;
    /**
     * Masks for the card status bytes tested in evaluateCardStatus. statusThree also serves as the
     * state value 3, and startWaiting derives state 2 from it.
     */
    private final byte statusOne = 1;
    private final byte statusZero = 0;
    private final byte statusThree = 3;
    private final byte statusFive = 5;

    private Handler mainHandler;

    /**
     * The field is static, so one value is shared by every instance in the process. The
     * constructor clears it, and evaluateCardStatus uses it to tell a chip card that was removed
     * apart from a report with no card bits set.
     */
    private static boolean cardInserted = false;

    /**
     * Set once a swipe is demanded after repeated insert failures or an unsupported or unreadable
     * chip. While it is set, evaluateCardStatus ignores insert reports and resumeFlow repeats the
     * swipe prompt. An accepted magnetic swipe clears it again.
     */
    private boolean swipeRequired = false;
    /**
     * Counts bad insert attempts, including the one counted in start for an approved request.
     * evaluateCardStatus demands a swipe once the count exceeds 2, and accepts a swipe of a
     * chip-service-code card as fallback when it equals 2.
     */
    private int insertRetryCount = 0;
    private final int cvmRequestCode = 0x03;
    /**
     * setCvmMethod compares the first raw-track byte with noCvmCode, onlinePinCode and
     * plaintextPinCode to pick the transaction status.
     */
    private final int noCvmCode = 0x00;
    private final int plaintextPinCode = 0x02;
    private final int onlinePinCode = 0x03;
    private final int signatureCode = 0x04;
    private final int failedCvmCode = 0x05;
    /**
     * readCvmStatus stores one of these two values in cvmCode. The chip status branch of
     * onResponse then tests the same values, written as the literals 0x0C and 0x0B.
     */
    private final int chipUnknownCode = 0x0B;
    private final int chipRetryCode = 0x0C;
    /**
     * processUnsolicited compares the one-byte status with the same decimal values 203, 192 and
     * 206, written there as literals.
     */
    private final int chipWarningCode203 = 0xCB;
    private final int chipWarningCode192 = 0xC0;
    private final int chipWarningCode206 = 0xCE;
    /**
     * Low-byte values of a response status word, used as case labels in dispatchEvent. The numeric
     * suffix of each eventCode name is the value in decimal, so eventCode33 is 0x21 and
     * eventCode193 is 0xC1.
     */
    private final int eventCode33 = 0x21;
    private final int eventCode34 = 0x22;
    private final int cardRemovedCode = 0x23;
    private final int invalidCardCode = 0x25;
    private final int eventCode38 = 0x26;
    private final int eventCode39 = 0x27;
    private final int unsupportedCardCode = 0x28;
    private final int eventCode42 = 0x2A;
    private final int iccReadErrorCode = 0x30;
    private final int eventCode64 = 0x40;
    private final int eventCode65 = 0x41;
    private final int eventCode66 = 0x42;
    private final int eventCode67 = 0x43;
    private final int eventCode68 = 0x44;
    private final int eventCode193 = 0xC1;
    private final int eventCode194 = 0xC2;
    private final int eventCode195 = 0xC3;
    private final int eventCode207 = 0xCF;

    /**
     * Built by addListener from the decision template. sendAuthorisationRequest sends it when the
     * transaction status is not 2.
     */
    private ContinueTransactionCommand advice = null;

    /**
     * Taken from request.getConnectTimeout and request.getReadTimeout in initialise. Where either
     * is zero, start, confirmOrRestart and addListener use 60000 ms instead.
     */
    private int cardWaitTimeout = 0;

    private int confirmWaitTimeout = 0;

    /**
     * Set by processUnsolicited when the status byte is 3. The next decision response then clears
     * it and goes straight to handleContactless instead of processDecision.
     */
    private boolean pendingDecline = false;

    private CurrencySymbols currencyFormatter = null;
    /**
     * Fixed in initialise from the request start time or the current time. Every date and time TLV
     * built later therefore carries that same moment, not the moment of sending.
     */
    private Calendar transactionCalendar = null;

    /**
     * Holds a code from readCvmStatus, which only overwrites it when a mask matches. A value from
     * an earlier response therefore persists until confirmOrRestart or addListener reset it to 0.
     */
    private int cvmCode = 0;
    private MessageFormatter transactionDecorator = null;
    /**
     * Each case of decorateTransaction3 uses this parser on the template node before
     * MessageFormatter.populateFields runs on the same node.
     */
    private CardDataParser cardDataCollector = new CardDataParser();
    /**
     * Delay in ms before FlowRunner wraps up. It applies after an approval on the request-state-20
     * path and after a decline when isContactlessAmexMsd is false.
     */
    private final int authDelayMs = 3000;
    private final int unsolicitedWaitMs = 30000;

    /**
     * initialise builds the paths and filters and reads timeouts and the start time from request.
     * cardInserted is cleared here because it is static and would otherwise keep the value left by
     * an earlier flow.
     */
    public EmvTransactionFlow(Connection conn, TransactionData request) {
        super(conn, request);
        initialise();
        cardInserted = false;
        pendingDecline = false;
        state = 0;
    }

    /**
     * Set whenever addListener handles a parsed decision template. An ICC read error (0x30) that
     * arrives while it is set turns into a swipe fallback and clears it; without it, the same
     * error times the flow out or ends it.
     */
    private boolean iccErrorFlag = false;

    private void sendAbort() {
        AbortCommand command = new AbortCommand();
        channel.sendFrame(command);
    }


    /**
     * Called only on a contactless approval, after fillDefaults. The choice between a no-PIN and a
     * PIN result rests on the first raw-track byte.
     */
    private void applyCvmResult() {
        if (request != null) {
            byte[] track = request.getRawTrack();
            // With no raw track bytes the result is recorded as no PIN with a zero CVM string, and
            // the method returns at once.
            if (track == null || track.length <= 0) {
                request.setNoPinCvm(true);
                request.setCvmHex("000000");

                return;
            }

            if (((track[0] & 0x00) != 0x00) &&
                    ((track[0]) & 0x02) != 0x02 && ((track[0]) & 0x03) != 0x03) {
                request.setNoPinCvm(true);
                request.setCvmHex("000000");

            } else {
                request.setNoPinCvm(false);
            }

        }
    }

    /**
     * Each call returns a new FlowRunner, so posting the result twice runs the wrap-up twice.
     */
    private Runnable createFollowUpTask() {
        return new FlowRunner();
    }

    /**
     * Reports code 144 with the raw status byte to the request's listeners, then tears down. The
     * frame is reset, the filters removed, the timeout cancelled and the process finished.
     * dispatchEvent uses it for the codes that end the flow.
     */
    private void finishWithStatus(int statusCode, Response frame) {
        request.notifyListeners(144, statusCode);
        frame.reset();
        resetEvents();
        cancelTimeout();
        finish();
    }

    /**
     * Sends the line after a leading newline. After 1500 ms it hands the same response to
     * handleContactless on the main looper.
     */
    private void displayThenWait(String line1, Response frame) {
        displayMessage("\n" + line1);
        runDelayed(1500, frame);
    }

    /**
     * Returns false, with nothing changed, unless response data is present and the request state
     * is 20. Otherwise it marks the refund to go online, sets entry mode 2, capability 98 and
     * condition code "05", sends an abort and records failure 129.
     */
    private boolean hasPinMasterContent(Integer eventCode, MessageFormatter transactionDecorator) {
        boolean done = true;
        if ((hasResponseData())
                && (request.getState() == 20)) {

            request.setForceOnline(true);
            Log.i("mPOS Core", "Card is Tapped and got authorisation data");

            transactionDecorator.fillDefaults(request, hasResponseData());
            request.setPan(transactionDecorator.trimTrailingLetters(request.getOfflineFlag()));
            request.setTransactionStatus(2);
            request.setTransactionType(98);

            request.setCardSeqNumber("05");
            displayMessage("\n     PLEASE WAIT");
            try {
                sendAbort();
                // 228 is 0xE4, the code decorateTransaction3 passes for an approval, so only that
                // path pauses. Thread.sleep blocks the calling thread for 3 s. Any exception from
                // the send or the sleep is swallowed, so 129 is still reported.
                if (eventCode == 228) {
                    Thread.sleep(3000);
                }
            } catch (Exception e) {
            }
            request.fail(129);
        } else {
            done = false;
        }
        return done;
    }

    /**
     * mainHandler is only assigned in start, so this needs start to have run. The response object
     * is held until the callback fires.
     */
    private void runDelayed(int time, Response frame) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleContactless(frame);
            }
        }, time);
    }

    /**
     * The amount is in hundredths. For example, 12345 becomes "123.45", six characters, so (20 -
     * 6) / 2 = 7 spaces precede the currency symbol. Zero or negative amounts give an empty
     * string. The padding ignores the symbol's width, DecimalFormat uses the default locale's
     * separator, and unlike formatAmount a trailing space is appended.
     */
    private String formatCenteredAmount(long amount) {

        StringBuilder value = new StringBuilder();

        if (amount > 0) {
            double amountDouble = ((double) amount) / 100.0;
            DecimalFormat two = new DecimalFormat("0.00");

            int valueLength = two.format(amountDouble).length();
            for (int i = 0; i < ((20 - valueLength) / 2); i++) {
                value.append(" ");
            }

            // Currency symbol, then the amount.
            value.append(currencyFormatter.symbolFor(request.getAid()));
            value.append(two.format(amountDouble));
            value.append(" ");

        }
        return value.toString();
    }

    /**
     * Reads the status, peripheral error and CVM tags from the 0xE6 template. Without a status tag
     * nothing happens. With one, a 30 s timeout is restarted, but only a one-byte status is mapped
     * to a code.
     */
    private void processUnsolicited(Response response) {

        byte[] peripheralErrorCode = null;
        // This local shadows the cvmCode field, which this method never touches.
        byte[] cvmCode = null;

        if (response.getParsedData() != null) {

            TlvNode status = response.getParsedData().find(
                    Integer.valueOf(0xE6),
                    Integer.valueOf(0xC3));

            TlvNode peripheralError = response.getParsedData().find(
                    Integer.valueOf(0xE6),
                    Integer.valueOf(0x00DFA101));

            TlvNode cvm = response.getParsedData().find(
                    Integer.valueOf(0xE6),
                    Integer.valueOf(0x00DFA102));

            Log.i("mPOS Core", "Inside unsolicitedResponseHandling()");
            if (status != null) {

                byte[] trimmedData = status.getData();

                startTimeout(30000);

                if (peripheralError != null)
                    peripheralErrorCode = peripheralError.getData();

                if (cvm != null)
                    cvmCode = cvm.getData();

                if (trimmedData != null && trimmedData.length == 1) {

                    // The checks run in order and the first match wins. Status 3 beats everything,
                    // a zero peripheral error beats any CVM value, and CVM values 2 to 5 beat
                    // statuses 203, 206 and 192. For example, status 203 with CVM 2 reports 116,
                    // not 211. A status outside these values with no matching peripheral or CVM
                    // value reports nothing.
                    if (trimmedData != null && HexCodec.bytesToInt(trimmedData) == 3) {
                        pendingDecline = true;
                        request.fail(114);
                    } else if (peripheralErrorCode != null && HexCodec.bytesToInt(peripheralErrorCode) == 0) {
                        request.fail(115);
                    } else if (cvmCode != null && HexCodec.bytesToInt(cvmCode) == 2) {
                        request.fail(116);
                    } else if (cvmCode != null && HexCodec.bytesToInt(cvmCode) == 3) {
                        request.fail(117);
                    } else if (cvmCode != null && HexCodec.bytesToInt(cvmCode) == 4) {
                        request.fail(119);
                    } else if (cvmCode != null && HexCodec.bytesToInt(cvmCode) == 5) {
                        request.fail(120);
                    } else if (trimmedData != null && HexCodec.bytesToInt(trimmedData) == 203) {
                        request.fail(211);
                    } else if (trimmedData != null && HexCodec.bytesToInt(trimmedData) == 206) {
                        request.fail(212);
                    } else if (trimmedData != null && HexCodec.bytesToInt(trimmedData) == 192) {
                        request.fail(213);
                    }

                    Log.i("mPOS Core", "Terminal status changes  :: " + request.getNotifyStatus());
                }

            }
        }

    }

    /**
     * Same centring as formatCenteredAmount but with no trailing space. displayMessage adds it as
     * a second line under the card prompts.
     */
    private String formatAmount(long transactionAmount) {
        StringBuilder result = new StringBuilder();
        if (transactionAmount > 0) {
            double value = ((double) transactionAmount) / 100.0;
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            int digitCount = decimalFormat.format(value).length();
            for (int i = 0; i < ((20 - digitCount) / 2); i++) {
                result.append(" ");
            }

            result.append(currencyFormatter.symbolFor(request.getAid()));
            result.append(decimalFormat.format(value));
        }
        return result.toString();
    }

    /**
     * The four card prompts are matched exactly, ignoring case but not spacing, so a prompt whose
     * padding is changed elsewhere loses its amount line. When request.isPinEntered() is false,
     * the amount from request.getTimeoutMillis() is appended after a newline. Every other text is
     * sent unchanged.
     */
    private void displayMessage(String message) {
        if (message != null && message.trim().length() > 0 &&
                (message.equalsIgnoreCase("   PLEASE INSERT OR        SWIPE CARD   ") ||
                        message.equalsIgnoreCase("  PLEASE INSERT CARD                      ") ||
                        message.equalsIgnoreCase("PLEASE RE-INSERT CARD                     ") ||
                        message.equalsIgnoreCase("  PLEASE SWIPE CARD                       ")))
        {

            if (request.isPinEntered()) {
                channel.sendFrame(new DisplayTextCommand(message));
            } else {
                String textToDisplay = (message +
                        "\n" +
                        formatAmount(request.getTimeoutMillis()));
                channel.sendFrame(new DisplayTextCommand(textToDisplay));
            }
        } else {
            channel.sendFrame(new DisplayTextCommand(message));
        }
    }

    /**
     * Interprets the two-byte card status under 0xE1/0x48 and returns true when the caller should
     * move on: a chip was inserted, a plain swipe was accepted, or an inserted chip card was
     * removed. Every other outcome prompts again or returns false. The tests run in order, so byte
     * 0 with both low bits set counts as inserted before the single low bit, a bad insert, is
     * checked.
     */
    private boolean evaluateCardStatus(Response response) {

        byte[] trimmedData = null;

        TlvNode cardStatus = response.getParsedData().find(
                Integer.valueOf(0xE1),
                Integer.valueOf(0x00000048));
        if (cardStatus != null) {

            trimmedData = cardStatus.getData();
            if (trimmedData != null && trimmedData.length == 2) {

                if (((trimmedData[0]) & statusThree) == statusThree
                        && !swipeRequired) {

                    // Chip card inserted
                    cancelTimeout();
                    request.fail(102);
                    cardInserted = true;
                    Log.i("mPOS Core", "Card inserted");
                    return true;

                } else if (((trimmedData[0]) & statusOne) == statusOne
                        && !swipeRequired) {

                    if (request.getNotifyStatus() !=107 )
                    {
                        // Worked count: insertRetryCount starts at 0 and each bad insert adds 1.
                        // The first three bad inserts give re-insert prompts (count 1, 2, 3), and
                        // the fourth sees 3 > 2 and demands a swipe. The branch taken when the
                        // notify status is 107 also counts, but never switches to swipe.
                        if (insertRetryCount > 2) {

                            swipeRequired = true;
                            request.setFallback(true);
                            request.fail(105);
                            displayMessage("  PLEASE SWIPE CARD                       ");
                            return false;
                        }

                        insertRetryCount++;
                        request.fail(108);
                        displayMessage("PLEASE RE-INSERT CARD                     ");
                        return false;

                    }
                    else
                    {
                        insertRetryCount++;
                        request.fail(108);
                        displayMessage("PLEASE RE-INSERT CARD                     ");
                        return false;
                    }

                } else if (((trimmedData[1]) & statusFive) == statusFive) {

                    // Card swiped
                    decorateTransaction3(response, 0xE1);

                    if (request.getNotifyStatus() != 150 && request.getNotifyStatus() != 108)
                    {
                        // A swipe of a card with a chip service code normally asks for insertion
                        // and clears the PAN. Once two bad inserts have been counted, the swipe is
                        // accepted as fallback instead.
                        if (isIccServiceCode() && !swipeRequired) {

                            Log.i("mPOS Core", "chip card is swiped");
                            if(insertRetryCount == 2)
                            {
                                swipeRequired = true;
                                request.setFallback(true);
                                request.setTransactionStatus(2);

                                request.fail(106);
                                displayMessage("  PLEASE SWIPE CARD                       ");
                                return false;
                            }

                            else
                            {
                                request.setPan( (String) null);
                                request.fail(107);
                                displayMessage("  PLEASE INSERT CARD                      ");
                                return false;
                            }

                        } else {
                            // A card without a chip service code, or a swipe after fallback was
                            // demanded, is taken as a magnetic read. chipRead is cleared, 106
                            // reported and swipeRequired cleared, and resumeFlow then continues
                            // with confirmOrRestart.
                            Log.i("mPOS Core", "card is swiped");
                            request.setChipRead(false);
                            cancelTimeout();
                            request.setTransactionStatus(2);
                            request.fail(106);
                            swipeRequired = false;
                            return true;
                        }
                    }

                }
                else if (request.getNotifyStatus() !=108 && request.getNotifyStatus() !=104 )
                {
                    // Masking with zero yields zero for any byte, so this branch depends only on
                    // swipeRequired and cardInserted. A report without the recognised bits after a
                    // chip insert counts as removal, unless 104 or 108 is already current.
                    if (((trimmedData[0]) & statusZero) == statusZero
                            && ((trimmedData[1]) & statusZero) == statusZero
                            && !swipeRequired && cardInserted) {
                        // chip card was inserted but has now been removed
                        Log.i("mPOS Core", "Card removed :: "+request.getNotifyStatus());
                        request.fail(104);
                        cardInserted = false;
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private void dispatchEvent(Response responseFrame) {
        // Runs for every response after onResponse's routing and keys on the low byte of the
        // status word; for example, 0x9041 selects 0x41.
        final int statusCode = responseFrame.getStatusWord() & 0x000000ff;
        switch (statusCode) {
            case eventCode33:
                finishWithStatus(statusCode, responseFrame);
                break;
            case eventCode34:
                finishWithStatus(statusCode, responseFrame);
                break;

            case cardRemovedCode:
                request.fail(104);
                responseFrame.reset();
                resetEvents();
                cancelTimeout();
                finish();
                break;

            case eventCode38:
                finishWithStatus(statusCode, responseFrame);
                break;

            case eventCode39:
                finishWithStatus(statusCode, responseFrame);
                break;

            case eventCode42:
                finishWithStatus(statusCode, responseFrame);
                break;

            case eventCode64:
                finishWithStatus(statusCode, responseFrame);
                break;

            case eventCode65:

                // Turns the current notify status into a final code: 114 reports 122, 115 reports
                // 121, and anything else 123. The flow then ends.
                if( request.getNotifyStatus() ==114 )
                {
                    request.fail(122);
                }
                else if(request.getNotifyStatus() ==115)
                {
                        request.fail(121);
                }
                else
                {
                    request.fail(123);
                }
                responseFrame.reset();
                resetEvents();
                cancelTimeout();
                finish();
                break;

            case eventCode66:
                onTimeout();
                break;

            case eventCode67:
                // A card status request is sent only outside state 3. sendTerminalControl sets
                // state 3 first, so a repeat of this event is ignored until state changes.
                if (state != statusThree
                        ) {
                    sendTerminalControl();
                }
                break;

            case eventCode68:

                // Only moves to state 3, which also makes later 0x43, 0xC1 and 0xC3 events do
                // nothing.
                state = statusThree;
                break;

            case eventCode193:
                // 0xC1 and 0xC3 switch to the insert-or-swipe prompt only once. Each sets state 3,
                // which blocks repeats, and starts the card wait timeout. 0xC1 reports 202 and
                // 0xC3 reports 101.
                if (state != statusThree
                        ) {

                    request.fail(202);
                    displayMessage("   PLEASE INSERT OR        SWIPE CARD   ");
                    state = statusThree;
                    startTimeout(cardWaitTimeout);
                }
                break;
            case eventCode194:
                // Unlike 0xC1, this acts in any state and sends the completion command, which
                // moves the flow to state 2.
                request.fail(202);
                responseFrame.reset();
                sendCompletion();
                break;

            case eventCode195: {
                if (state != statusThree
                        ) {

                    displayMessage("   PLEASE INSERT OR        SWIPE CARD   ");
                    request.fail(101);
                    state = statusThree;
                    startTimeout(cardWaitTimeout);
                }
                break;
            }

            case eventCode207:
               finishWithStatus(statusCode, responseFrame);
                break;

            case invalidCardCode:
                Log.i("mPOS Core", "Invalid Card");
                displayMessage("\n    INVALID CARD    ");
                // The flow finishes 1 s after the invalid-card text is sent, through the main
                // looper.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishWithStatus(statusCode, responseFrame);
                    }
                }, 1000);
                break;

            case unsupportedCardCode:
                Log.i("mPOS Core", "ERROR_UNSUPPORTED_CARD :: 40");
                state = statusThree;

                swipeRequired = true;
                request.setFallback(true);
                displayMessage("  PLEASE SWIPE CARD                       ");
                request.fail(105);
                break;

            case iccReadErrorCode:
                 // An ICC read error after addListener handled a decision template falls back to
                 // swipe once. While 114 or 115 is current it is treated as a timeout. Otherwise
                 // it ends the flow with the status byte.
                 if(iccErrorFlag)
                {
                    Log.i("mPOS Core", "ERROR_ICC_READ_ERROR :: 48");
                    iccErrorFlag = false;

                    state = statusThree;

                    swipeRequired = true;
                    request.setFallback(true);
                    displayMessage("  PLEASE SWIPE CARD                       ");
                    request.fail(105);
                }
                 else if(request.getNotifyStatus() ==115 || request.getNotifyStatus() ==114)
                 {
                     onTimeout();
                 }
                 else
                {
                    finishWithStatus(statusCode, responseFrame);
                }
                break;


            default:
                break;
        }
    }

    /**
     * Example ";12345=6789201X": '=' sits at index 6, and the PAN between index 1 and 6 is
     * "12345". The trimmed length of 15 exceeds 13, and the seven characters "6789201" after '='
     * are all digits, so the result is true. Index 0 is always skipped, so '=' at index 0 or 1
     * gives false.
     */
    private boolean isValidTrack2(String track2) {
        boolean allDigits = false;

        if (track2 == null || track2.trim().length() <= 0) {

            Log.i("mPOS Core", "track2 Data is null.");

        } else {
            int pos = track2.indexOf('=');
            if (pos > 0) {
                String pan = track2.substring(1, pos);
                if (pan == null || pan.length() <= 0) {
                    Log.i("mPOS Core", "invalid pan");
                } else {
                    if ((track2.trim().length()) > (pos + 7)) {
                        String expiration = track2.substring(
                                pos + 1,
                                pos + 8);

                        allDigits = isNumeric(expiration);
                    }
                }
            } else {
                Log.i("mPOS Core", "= not found.");
            }

        }
        return allDigits;

    }

    /**
     * Shows text from the 0xE2 decision template and, through displayThenWait, continues with
     * handleContactless 1500 ms later. When bit 0 of the first byte under 0x9F11 is set, text
     * under 0x9F12 is preferred over 0x50; otherwise only 0x50 is used. With no non-blank text
     * nothing is shown and handleContactless is not scheduled.
     */
    private void processDecision(Response response) {

        byte[] responseCode = null;
        String ipayDecisionMsg = null;
        String decisionMsg = null;

        if (response != null && response.getParsedData() != null) {

            TlvNode decision = response.getParsedData().find(
                    Integer.valueOf(0xE2),
                    Integer.valueOf(0x00000050));

            if (decision != null) {
                decisionMsg = response.getParsedData().find(
                        Integer.valueOf(0xE2),
                        Integer.valueOf(0x00000050)).getText();
            }

            TlvNode iMessage = response.getParsedData().find(
                    Integer.valueOf(0xE2),
                    Integer.valueOf(0x00009F12));

            if (iMessage != null) {
                ipayDecisionMsg = response.getParsedData().find(Integer.valueOf(0xE2), 0x00009F12).getText();
            }

            TlvNode temp = response.getParsedData().find(
                    Integer.valueOf(0xE2),
                    Integer.valueOf(0x00009F11));

            if (temp != null) {
                responseCode = response.getParsedData().find(Integer.valueOf(0xE2), 0x00009F11).getData();
            }

            // 0001 is an octal literal equal to 1, so this tests bit 0.
            if (responseCode != null && ((responseCode[0] & 0001) == 0001)) {

                if (ipayDecisionMsg != null && ipayDecisionMsg.trim().length() > 0)
                    displayThenWait(padCentered(ipayDecisionMsg), response);
                else if (decisionMsg != null && decisionMsg.trim().length() > 0)
                    displayThenWait(padCentered(decisionMsg), response);
            } else {
                if (decisionMsg != null && decisionMsg.trim().length() > 0) {
                    displayThenWait(padCentered(decisionMsg), response);
                }
            }
        }
    }

    /**
     * An empty string passes because the loop finds no non-digit. Character.isDigit also accepts
     * digits from other scripts.
     */
    private boolean isNumeric(String str){
        boolean b = false;
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return b;
        }
        b = true;
        return b;
    }

    /**
     * Takes the four characters after '=', for example "6789" from ";12345=6789201X". Returns null
     * when there is no '=' above index 0 or fewer than four characters follow it.
     */
    private String extractExpiry(String track2Data) {
        String expiryDate = null;
        if (track2Data != null && track2Data.trim().length() > 0) {
            int pos = track2Data.indexOf('=');
            if (pos > 0 && track2Data.length() >= (pos + 5)) {
                expiryDate = track2Data.substring(pos + 1, pos + 5);
            }
        }
        return expiryDate;

    }

    /**
     * On request state 20 the decision data is decorated and the request forced online. Unless 150
     * is current, chipRead is set and 129 is reported unless 143 is current; FlowRunner is then
     * posted to end the flow. Any other request state sends the response to addListener, which
     * builds the continue command and either prompts for confirmation or sends it.
     */
    private void handleContactless(Response response) {

        if (request.getState() == 20) {

            request.setForceOnline(true);

            decorateTransaction3(response, 0xE2);

            if (request.getNotifyStatus() !=150) {
                request.setChipRead(true);

                if (request.getNotifyStatus() !=143)
                request.fail(129);
            }

            mainHandler.post(createFollowUpTask());

        } else {
            addListener(response);
        }

    }

    /**
     * Returns the text between index 1 and '='. Without '=', indexOf gives -1 and substring
     * throws; the exception is caught, so null is returned.
     */
    private String extractPan2(String track2Data) {
        String pan = null;
        try {
            if (track2Data != null) {
                if (track2Data.trim().length() > 0) {
                    pan = track2Data.substring(1, track2Data.indexOf('='));
                }
            }
        } catch (Exception e) {
            Log.i("mPOS Core", "Exception in getPAN() :: "+e);
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

        return pan;
    }

    /**
     * Skips the four characters after '=' and takes the next three, which is "201" for
     * ";12345=6789201X". It needs more than pos + 8 characters; otherwise it returns an empty
     * string, never null.
     */
    private String extractServiceCode(String track2Data) {
        String serviceCode = "";
        if (track2Data == null || track2Data.trim().length() <= 0) {

            Log.i("mPOS Core", "track2Data is null.");

        } else {
            int pos = track2Data.indexOf('=');
            if (pos >= 0) {

                int temp = pos + 5;
                if (track2Data.length() > (pos + 8))
                    serviceCode = track2Data.substring(temp, temp + 3);
            }
        }
        return serviceCode;
    }

    /**
     * Centres text on a 21-column line. "APPROVED" has 8 characters, so 13 columns remain and 6
     * spaces are put in front. A blank input, or one of 21 characters or more, gives an empty
     * string.
     */
    private String padCentered(String toPad) {
        StringBuilder result = new StringBuilder();
        if (toPad != null && toPad.trim().length() > 0) {
            int spaceNeeded = 21 - toPad.length();
            if (spaceNeeded > 0) {
                for (int spaces = 0; spaces < (spaceNeeded / 2); spaces++) {
                    result.append(" ");
                }
                result.append(toPad);
            }
        }
        return result.toString();
    }

    /**
     * Only creates objects; start registers the filters. The tag values match what the handlers
     * search for: 0xE1 with 0x48 for card status, 0xE1 with 0xDFA205 for chip status, and the
     * whole templates 230 (0xE6), 226 (0xE2), 228 (0xE4), 229 (0xE5) and 227 (0xE3).
     */
    private void initialise() {


        authorisationKey = new TagPath(Integer.valueOf(0xE1), Integer.valueOf(0x00000048));
        chipStatusKey = new TagPath(Integer.valueOf(0xE1), Integer.valueOf(0x00DFA205));
        unsolicitedKey = new TagPath(230);
        decisionKey = new TagPath(226);


        approvalKey = new TagPath(228);
        declineKey = new TagPath(229);
        contactlessKey = new TagPath(227);

        cardInsertListener = new ResponseFilter(this, authorisationKey, true, false);
        defaultListener = new ResponseFilter(this);
        chipStatusListener = new ResponseFilter(this, chipStatusKey, true, false);
        unsolicitedListener = new ResponseFilter(this, unsolicitedKey, true, false);
        decisionListener = new ResponseFilter(this, decisionKey, true, true);


        approvalListener = new ResponseFilter(this, approvalKey, true, true);
        declineListener = new ResponseFilter(this, declineKey, true, true);
        genericListener = new ResponseFilter(this);

        contactlessListener = new ResponseFilter(this, contactlessKey, true, true);


        cardWaitTimeout = request.getConnectTimeout();
        confirmWaitTimeout = request.getReadTimeout();


        transactionDecorator = new MessageFormatter();

        currencyFormatter = CurrencySymbols.getInstance();

        if (request.getStartTime() != null) {
            transactionCalendar = request.getStartTime();
        } else {
            transactionCalendar = Calendar.getInstance();
        }
    }

    /**
     * Reached from resumeFlow when 106 is current, and from onResponse after an accepted card
     * status. Card insert reports stop once that filter is removed. On request state 20 the
     * request is forced online with a sequence number and type chosen by isReversed and the
     * service code check, 129 is reported, and FlowRunner ends the flow. Otherwise a confirmation
     * timeout starts, and the flow shows the confirm prompt or sends the continue command.
     */
    private void confirmOrRestart() {

        cvmCode = 0;

        ResponseDispatcher.getInstance().removeListener(cardInsertListener);



        if ((request.getState() == 20)) {
            request.setForceOnline(true);

            MessageFormatter decorator = new MessageFormatter();

            if( (request.isReversed() && (decorator.isValidServiceCode(request))))
            {
                request.setCardSeqNumber("05");
                request.setTransactionType(81);
            }
            else
            {
                request.setCardSeqNumber("04");
                request.setTransactionType(11);
            }

            request.fail(129);
            mainHandler.post(createFollowUpTask());

        } else {

            if (confirmWaitTimeout > 0) {
                startTimeout(confirmWaitTimeout);
            } else {
                startTimeout(60000);
            }

            if (request.isPinEntered()) {
                displayMessage("  'TICK' TO CONFIRM  " +
                        "\n" +
                        formatCenteredAmount(request.getTimeoutMillis()) +
                        "\n" + "    'X' TO CANCEL    ");

                request.fail(111);
                state = statusThree;

            } else {
                sendAuthorisationRequest();
            }
        }
    }

    /**
     * Tag 128 (0x80) carrying request.getResultText(). sendCompletion adds it only when that text
     * is not blank.
     */
    private TlvNode buildMerchantTlv() {
        return new TlvNode(128, request.getResultText());
    }

    /**
     * Re-registers all nine filters on the shared dispatcher. Only cardInsertListener is removed
     * before being added again.
     */
    private void resetListeners() {
        ResponseDispatcher.getInstance().removeListener(cardInsertListener);
        ResponseDispatcher.getInstance().addListener(cardInsertListener);
        ResponseDispatcher.getInstance().addListener(chipStatusListener);
        ResponseDispatcher.getInstance().addListener(unsolicitedListener);
        ResponseDispatcher.getInstance().addListener(decisionListener);
        ResponseDispatcher.getInstance().addListener(approvalListener);
        ResponseDispatcher.getInstance().addListener(declineListener);
        ResponseDispatcher.getInstance().addListener(genericListener);
        ResponseDispatcher.getInstance().addListener(defaultListener);
        ResponseDispatcher.getInstance().addListener(contactlessListener);
    }

    /**
     * startWaiting runs before the frame is sent, so the flow is in state 2 with a 60 s timeout
     * when the reply arrives. The transaction type is taken from request.getState(), not from the
     * state field.
     */
    private void sendCompletion() {
        StartContactlessTransactionCommand completeRequest = new StartContactlessTransactionCommand();
        startWaiting();
        TlvNode root = new TlvNode(0xE0);
        root.addChild(buildAmountTlv(request.getTimeoutMillis()));
        root.addChild(buildDateTlv());
        root.addChild(buildTimeTlv());
        root.addChild(buildTxTypeTlv(HexCodec.toBcdByte(request.getState())));
        root.addChild(buildCurrencyTlv());
        if (request.getResultText() != null && request.getResultText().trim().length() > 0) {
            root.addChild(buildMerchantTlv());
        }
        completeRequest.setPayload(root.encode());
        channel.sendFrame(completeRequest);
    }

    private void sendTerminalControl() {
        state = statusThree ;

        CardStatusCommand statusRequest = new CardStatusCommand((byte) 11);
        channel.sendFrame(statusRequest);
    }

    /**
     * Maps the first raw-track byte to a transaction status: 0x00 gives 98, 0x02 or 0x03 give 92,
     * and any other byte or missing data gives 91.
     */
    private void setCvmMethod() {
        byte[] data = request.getRawTrack();
        if (data != null && data.length > 0) {
            if (data[0] == noCvmCode) {
                Log.i("mPOS Core", "setting NO CVM in PEM");
                request.setTransactionStatus(98);
            } else if (data[0] == onlinePinCode) {
                request.setTransactionStatus(92);
            } else if (data[0] == plaintextPinCode) {
                request.setTransactionStatus(92);
            } else {
                request.setTransactionStatus(91);
            }
        } else {
            request.setTransactionStatus(91);
        }
    }

    /**
     * When this returns true, the approval, decline and contactless branches of onResponse report
     * 214. decorateTransaction3 also skips hasPinMasterContent and the PAN steps for the 0xE4,
     * 0xE5 and 0xE3 templates. It always returns false when hasResponseData is false.
     */
    private boolean isContactlessAmexMsd() {
        boolean cardMsd = true;
        byte[] temp = request.getResponseData();
        final String cardAmexAid = "A000000025";
        // Reads byte 1 of the response data, when that array holds at least two bytes. The first
        // 10 characters of the AID must match cardAmexAid, ignoring case.
        if (hasResponseData() && temp != null && temp.length > 1 && (temp[1] & 0x01) == 0) {
            String aid = request.getAidHex();
            if (aid != null && aid.trim().length() > 10) {

                aid = aid.substring(0, 10);
                if (aid != null && aid.trim().length() > 0
                        && cardAmexAid != null && cardAmexAid.trim().length() > 0
                        && cardAmexAid.trim().equalsIgnoreCase(aid.trim())) {
                    Log.i("mPOS Core", "CARD IS CONTACTLESS AMEX MSD");
                    return cardMsd;
                }
            }
        }
        return false;
    }

    /**
     * Transaction status 2 is set on accepted swipes and on request-state-20 decisions. In that
     * case nothing is sent: a task delayed by 1 s shows the authorising text, reports 126, sets
     * state 0 and finishes. new Handler() binds to the calling thread's Looper, so this must run
     * on a thread that has one. Any other status cancels the timeout and sends the continue
     * command from addListener.
     */
    private void sendAuthorisationRequest() {

        displayMessage("\n     PLEASE WAIT");

            // A pending confirmation, reported as 111, is changed to 112 before the flow proceeds.
            if (request.getNotifyStatus() == 111) {
                request.fail(112);
            }

            if (request.getTransactionStatus() == 2) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        displayMessage("     AUTHORISING,       PLEASE WAIT....");
                        state = 0;
                        request.fail(126);

                        cancelTimeout();
                        resetEvents();
                        finish();
                    }
                }, 1000);

            } else {
                cancelTimeout();
                channel.sendFrame(advice);
            }
    }

    /**
     * Tag 0x9C with one byte. Callers pass request.getState() converted by HexCodec.toBcdByte.
     */
    protected TlvNode buildTxTypeTlv(
                                      byte txType) {
        return new TlvNode(0x9C, new byte[]{txType});
    }

    /**
     * Chooses the entry path from the request. Online requests go straight to beginAuthorisation
     * and end in state 1. Approved ones count a bad insert and ask for re-insertion. A refund
     * without a card present reports 201 and sends the completion command. All others reset the
     * request, start the card wait and prompt for insert or swipe. The filters are registered last
     * on every path.
     */
    @Override
    public void start() {

        mainHandler = new Handler(Looper.getMainLooper());

        if (request.isOnline()) {
            state = statusThree ;
            beginAuthorisation();

        } else if (request.isApproved()) {
            state = statusThree ;
            Log.i("mPOS Core", "Card is wrongly inserted.");

            insertRetryCount++;


            request.fail(108);
            displayMessage("PLEASE RE-INSERT CARD                     ");

        } else if (request.isRefundFlag() && !request.isCardPresent()) {
            request.fail(201);
            sendCompletion();

        } else {
            state = statusThree ;
            if (cardWaitTimeout > 0) {
                startTimeout(cardWaitTimeout);
            } else {
                startTimeout(60000);
            }

            request.resetAll();
            request.fail(101);
            displayMessage("   PLEASE INSERT OR        SWIPE CARD   ");
        }

        resetListeners();
    }

    /**
     * newState is ignored and channel.getState() is read instead. A value of 0 reports 143,
     * removes the filters, cancels the timeout and cancels the process.
     */
    @Override
    public void onStateChanged(int newState) {

        if (channel != null && channel.getState() == 0) {
            if (request != null) {
                request.fail(143);
            }
            resetEvents();
            cancelTimeout();
            cancelProcess();
        }
    }

    /**
     * Builds an E0 continue payload holding the 0x84 value from the decision template under tag
     * 0x9F06, plus the currency, and stores it in advice. It then restarts the confirmation
     * timeout and either shows the confirm prompt, reporting 111 in state 3, or sends the request
     * at once, as confirmOrRestart does.
     */
    protected void addListener(Response response) {

        if (response.getParsedData() != null) {
            iccErrorFlag = true;

            TlvNode emvData = response.getParsedData().find(
                    Integer.valueOf(0xE2),
                    Integer.valueOf(0x00000084));

            TlvNode root = new TlvNode(0xE0);

            root.addChild((new TlvNode(
                    0x9F06,
                    emvData.getData())));
            root.addChild(buildCurrencyTlv());

            advice = new ContinueTransactionCommand();
            advice.setPayload(root.encode());

            if (confirmWaitTimeout > 0) {
                startTimeout(confirmWaitTimeout);
            } else {
                startTimeout(60000);
            }

            cvmCode = 0;

            if (request.isPinEntered()) {
                displayMessage("  'TICK' TO CONFIRM  " +
                        "\n" +
                        formatCenteredAmount(request.getTimeoutMillis()) +
                        "\n" + "    'X' TO CANCEL    ");

                request.fail(111);
                state = statusThree ;

            } else {
                sendAuthorisationRequest();
            }
        }
    }

    /**
     * Only one branch runs per response, chosen by path identity and state. Every response then
     * also reaches dispatchEvent, so a status-word event can end or redirect the flow after a
     * branch has acted.
     */
    @Override
    public void onResponse(Response response, TagPath path) {


        if (path == authorisationKey
                && state ==statusThree)
        {
            switch (state) {
                case 2:

                    if (evaluateCardStatus(response) ) {

                        Log.i("mPOS Core", "Process fallback condition");
                        cancelTimeout();
                        confirmOrRestart();

                    }
                    else
                    {
                        if( request.getNotifyStatus() ==150)
                        {
                            cancelTimeout();
                            resetEvents();
                            finish();
                        }
                    }

                    break;

                // The card status is evaluated first, and resumeFlow then picks the next step from
                // the code that evaluation left.
                case 3:
                    evaluateCardStatus(response);
                    resumeFlow();
                    break;

            }

        } else if (path == chipStatusKey && state ==statusThree) {
            // readCvmStatus may set cvmCode. A value of 0x0C continues to authorisation unless a
            // card prompt code (101, 103, 105, 107 or 108) is current. A value of 0x0B turns the
            // current code into a final one, for example 111 into 113, then detaches from the
            // channel and cancels the process.
            readCvmStatus(response);
            switch (state) {
                case 3
                        : {
                    if (cvmCode == 0x0C) {
                        if ((request.getNotifyStatus() !=101)
                                && (request.getNotifyStatus() !=105)
                                && (request.getNotifyStatus() !=103)
                                && (request.getNotifyStatus() !=108)
                                && (request.getNotifyStatus() !=107))
                              {
                            sendAuthorisationRequest();
                        }

                    } else if (cvmCode == 0x0B) {
                        if(request.getNotifyStatus() ==115)
                        {
                            request.fail(121);
                        }
                        else if(request.getNotifyStatus() ==114)
                        {
                            request.fail(122);
                        }
                        else if((request.getNotifyStatus() ==101)
                                || (request.getNotifyStatus() ==105)
                                || (request.getNotifyStatus() ==103))
                              {
                            request.fail(123);
                        }
                        else if(request.getNotifyStatus() ==111)
                        {
                            request.fail(113);
                        }
                        else
                        {
                            request.fail(123);

                        }

                        channel.removeListener(this);
                        resetEvents();

                        cancelProcess();
                    }
                }
                break;
            }
        }
        else if( path == unsolicitedKey
                && (state != 1)
                 )

        {
            cancelTimeout();
            processUnsolicited(response);
        }
        else if(path == decisionKey
                && (state != 1)
            )
        {
            // A decline flagged by processUnsolicited skips the decision text and continues
            // directly.
            cancelTimeout();

            if (pendingDecline) {
                pendingDecline = false;

                handleContactless(response);

            }
            else
            {
            processDecision(response);
            }

        }

        else if (path == approvalKey
                && (state != 1))
        {

            // The filters are removed before decorating. If decorateTransaction3 reports 150, the
            // flow ends at once through the else branch below.
            cancelTimeout();
            resetEvents();
            decorateTransaction3(response, 0xE4);

             if( request.getNotifyStatus() !=150)
             {

            if (isContactlessAmexMsd()) {
                request.fail(214);
            } else {
                // On request state 20 nothing more is set here, and FlowRunner ends the flow after
                // authDelayMs.
                if ((request.getState() == 20)) {

                    mainHandler.postDelayed(
                            createFollowUpTask(),
                            authDelayMs);

                } else {
                    // With response data, the CVM status, security level and defaults are filled,
                    // 126 is reported and state becomes 0. Without it, status 5 is set; a chip
                    // read then reports 126 and re-adds cardInsertListener, while a non-chip read
                    // reports 145. Both paths end with finish.
                    if (hasResponseData()) {

                        displayMessage("     AUTHORISING,       PLEASE WAIT....");

                        if (request.getState() != 20)
                        {
                            setCvmMethod();
                            transactionDecorator.setSecurityLevel(request, hasResponseData());

                            transactionDecorator.fillDefaults(request, hasResponseData());

                            request.fail(126);
                            state = 0;
                        }

                        finish();
                    } else {
                        displayMessage("\n     PLEASE WAIT");

                        if( request.getNotifyStatus() !=150)
                        {
                            request.setTransactionStatus(5);

                            if (request.isChipRead()) {

                                if(request.getTransactionStatus()==5)
                                displayMessage("     AUTHORISING,       PLEASE WAIT....");
                                else
                                    displayMessage("\n     PLEASE WAIT");

                                request.fail(126);
                                ResponseDispatcher.getInstance().addListener(cardInsertListener);
                                state = 0;
                            } else {
                                request.fail(145);
                            }

                        }
                        finish();
                    }

                }
            }
             }
             else
             {
                 cancelTimeout();
                 resetEvents();
                 finish();
             }
        } else if (path == declineKey
                && (state != 1)) {
            // Outside request state 20 the request is completed as declined (result 5, code 52)
            // and its listeners are cleared. In every case where isContactlessAmexMsd is false,
            // FlowRunner then ends the flow after authDelayMs. Code 150 from decoration ends the
            // flow at once.
            decorateTransaction3(response, 0xE5);

            if(request.getNotifyStatus() !=150)
            {

            if (request.getState() != 20) {
                displayMessage("\n     PLEASE WAIT");

            }

            if (isContactlessAmexMsd()) {
                request.fail(214);

                cancelTimeout();
                resetEvents();
                finish();

            } else {
            if (request.getState() != 20) {

                    if( hasResponseData())
                    {
                        displayMessage("\n       DECLINED      ");
                        setCvmMethod();
                        transactionDecorator.setPosDataCode(request);
                        transactionDecorator.setIndicator(request, hasResponseData());
                        transactionDecorator.fillDefaults(request, hasResponseData());
                    }else
                        {
                        if (request.getNotifyStatus() != 150) {
                            displayMessage("       DECLINED      " +
                                    "\n\n" +
                                    "  PLEASE REMOVE CARD ");
                            request.setTransactionStatus(5);
                            handleStatusCode();
                        }
                    }
                request.setTransactionResult(5);
                request.fail(52);

                request.clearListeners();

            }

                mainHandler.postDelayed(
                        createFollowUpTask(),
                        authDelayMs);
            }
            }
            else
            {
                cancelTimeout();
                resetEvents();
                finish();
            }
        } else if (path == contactlessKey
                && (state != 1)) {

            // The approval is recorded (result 2, code 51) only when there is response data and
            // the request state is not 20. The flow finishes in every case.
            decorateTransaction3(response, 0xE3);

            if (isContactlessAmexMsd()) {
                request.fail(214);
            } else {

                if ((hasResponseData())
                        && (request.getState() != 20)) {
                    Log.i("mPOS Core", "Transaction is Approved for Contactless");
                    displayMessage("\n       APPROVED      ");


                    setCvmMethod();
                    transactionDecorator.setPosDataCode(request);
                    transactionDecorator.setIndicator(request, hasResponseData());
                    transactionDecorator.fillDefaults(request, hasResponseData());
                    applyCvmResult();

                    request.setTransactionResult(2);
                    request.fail(51);
                }
            }

            cancelTimeout();
            resetEvents();
            finish();
        }

        else if ((path == null)
                && (state == 1)
                )
        {
            // A valid reply with no path in state 1 leads to sendOnlineRequest, which moves the
            // flow to state 2. An invalid reply reports 144.
            ResponseDispatcher.getInstance().removeListener(defaultListener);
            cancelTimeout();

            boolean isValid = response.getValid();
            if (isValid) {
                switch (state) {
                    case 1:
                        sendOnlineRequest();
                        break;

                    case 3:
                        request.fail(111);
                        break;

                    default:
                        break;
                }
            } else {
                request.fail(144);
            }


        } else if ((path == null)
                &&
                (state == 4
                )) {

            // In state 4 a valid reply re-registers the filters and sends the completion command.
            boolean valid = response.getValid();
            if (valid) {
                resetEvents();
                resetListeners();
                sendCompletion();
            }
        }
        dispatchEvent(response);
    }

    /**
     * Fills the request from the template named by eventCode, using CardDataParser and
     * MessageFormatter, then sets the PAN and related fields. When required card data is missing
     * it reports 150, which the callers treat as a reason to stop. For 0xE4, 0xE5 and 0xE3 the PAN
     * steps are skipped when isContactlessAmexMsd holds or hasPinMasterContent took over.
     */
    private void decorateTransaction3(Response response, Integer eventCode) {

        switch (eventCode) {

            case 0xE4: {
                Log.i("mPOS Core", "Card is chip and got Authorisation data");
                cardDataCollector.parseCardData(request, response.getParsedData().find(Integer.valueOf(eventCode)));
                transactionDecorator.populateFields(request, response.getParsedData().find(Integer.valueOf(eventCode)));

                populateFields();

                if (!isContactlessAmexMsd() && !hasPinMasterContent(eventCode, transactionDecorator)) {

                    if (request.getOfflineFlag() != null && request.getOfflineFlag().trim().length() > 0
                            && request.getCardSalt() != null && request.getCardSalt().trim().length() > 0)
                    {
                        // One trailing 'F' is dropped from the card salt, ignoring case: "12345F"
                        // becomes "12345", and "12FF" becomes "12F".
                        if (request.getCardSalt() != null && request.getCardSalt().length() > 0
                                && request.getCardSalt().substring(request.getCardSalt().length() - 1).equalsIgnoreCase("F"))
                        {
                            request.setCardSalt(request.getCardSalt().substring(0, request.getCardSalt().length() - 1));
                        }

                        request.setPan(transactionDecorator.trimTrailingLetters(request.getOfflineFlag()));
                        transactionDecorator.checkDateMatch(request.getOfflineFlag(), request.getCardSalt(), request);
                        transactionDecorator.setSecurityLevel(request, hasResponseData());
                        // This break leaves the switch, so 150 is reported only when the offline
                        // flag or the card salt is blank.
                        break;
                    }

                    request.fail(150);
                }

                break;
            }
            case 0xE5: {
                Log.i("mPOS Core", "Transaction Declined");
                cardDataCollector.parseCardData(request, response.getParsedData().find(Integer.valueOf(eventCode)));
                transactionDecorator.populateFields(request, response.getParsedData().find(Integer.valueOf(eventCode)));

                populateFields();

                if (!isContactlessAmexMsd() && !hasPinMasterContent(eventCode, transactionDecorator)) {

                    if (request.getOfflineFlag() != null && request.getOfflineFlag().trim().length() > 0) {

                        if (request.getCardSalt() != null && request.getCardSalt().length() > 0
                                && request.getCardSalt().substring(request.getCardSalt().length() - 1).equalsIgnoreCase("F"))
                        {
                            request.setCardSalt(request.getCardSalt().substring(0, request.getCardSalt().length() - 1));
                        }

                        request.setPan(transactionDecorator.trimTrailingLetters(request.getOfflineFlag()));
                        transactionDecorator.setIndicator(request, hasResponseData());
                        break;
                    }

                    request.fail(150);
                }

                break;
            }
            case 0xE3: {
                Log.i("mPOS Core", "Transaction is Approved");
                cardDataCollector.parseCardData(request, response.getParsedData().find(Integer.valueOf(eventCode)));
                transactionDecorator.populateFields(request, response.getParsedData().find(Integer.valueOf(eventCode)));

                populateFields();

                if (!isContactlessAmexMsd() && !hasPinMasterContent(eventCode, transactionDecorator)) {
                    request.setPan(transactionDecorator.trimTrailingLetters(request.getOfflineFlag()));
                    transactionDecorator.checkDateMatch(request.getOfflineFlag(), request.getCardSalt(), request);
                }
                break;
            }
            case 0xE1: {
                Log.i("mPOS Core", "Card is swiped and got Authorisation data");
                cardDataCollector.parseCardData(request, response.getParsedData().find(Integer.valueOf(eventCode)));
                transactionDecorator.populateFields(request, response.getParsedData().find(Integer.valueOf(eventCode)));

                // For swipe data, the hex card salt is converted to text and checked as track
                // data, and the expiry and PAN are read from that text. Blank or malformed data
                // reports 150.
                if (request.getCardSalt() != null && request.getCardSalt().trim().length() > 0
                        && isValidTrack2(HexCodec.hexToText(request.getCardSalt()))) {

                    request.setExpiryDate(extractExpiry(HexCodec.hexToText(request.getCardSalt())));
                    request.setPan(extractPan2(HexCodec.hexToText(request.getCardSalt())));
                    request.setPan(transactionDecorator.trimTrailingLetters(request.getOfflineFlag()));

                    transactionDecorator.setSecurityLevel(request, hasResponseData());

                } else {
                    request.fail(150);
                }
                break;
            }
            case 0xE2: {
                Log.i("mPOS Core", "Decision Required");
                cardDataCollector.parseCardData(request, response.getParsedData().find(Integer.valueOf(eventCode)));
                transactionDecorator.populateFields(request, response.getParsedData().find(Integer.valueOf(eventCode)));

                request.setPan(transactionDecorator.trimTrailingLetters(request.getOfflineFlag()));
                transactionDecorator.checkDateMatch(request.getOfflineFlag(), request.getCardSalt(), request);

                // On request state 20 the decision sets status 2, with a sequence number and
                // transaction type chosen by isReversed and the service code check.
                if(request.getState() == 20)
                {
                    request.setTransactionStatus(2);

                    if((request.isReversed() && (transactionDecorator.isValidServiceCode(request))))
                    {
                        request.setCardSeqNumber("04");
                        request.setTransactionType(81);
                    }
                    else
                    {
                        request.setCardSeqNumber("10");
                        request.setTransactionType(11);
                    }

                }

                break;
            }
            default:
                Log.i("mPOS Core", "Inside Default in decorateTransaction()");

                break;
        }


    }

    /**
     * Removes the filters and reports 142 before the base timeout handling runs.
     */
    @Override
    public void onTimeout() {

        resetEvents();
        request.fail(142);

        super.onTimeout();
    }

    /**
     * Tag 40706 (0x9F02) holding the amount packed into 6 bytes by HexCodec.toBcdBytes. Callers
     * pass request.getTimeoutMillis().
     */
    protected TlvNode buildAmountTlv(long transactionAmount) {
        byte[] data = HexCodec.toBcdBytes(transactionAmount, 6);
        return new TlvNode(40706, data);
    }

    /**
     * Worked values: 0x0D & 13 is 13, which gives chipRetryCode. 0x1B & 13 is 9, but 0x1B & 27 is
     * 27, which gives chipUnknownCode. 0x1F matches both masks, and the retry code wins. Other
     * bytes, a missing tag or a length other than one leave cvmCode unchanged.
     */
    private void readCvmStatus(Response response) {

        TlvNode cvmResult = response.getParsedData().find(
                Integer.valueOf(0xE1),
                Integer.valueOf(0x00DFA205));
        if (cvmResult != null) {
            byte[] data = cvmResult.getData();
            if (data != null && data.length == 1) {
                // Mask 13 selects the retry code, mask 27 the unknown code.
                if (((data[0]) & statusMaskA) == statusMaskA) {
                    cvmCode = chipRetryCode;
                } else if (((data[0]) & statusMaskB) == statusMaskB) {
                    cvmCode = chipUnknownCode;
                }
            }
        }
    }

    protected TlvNode buildTrack2Tlv(String track2) {
        return new TlvNode(40732, track2);
    }

    /**
     * Most wrap-up paths call this before finish or cancelProcess, and the approval branch calls
     * it before decorating. After removing each filter it also calls clearListeners on the
     * dispatcher.
     */
    protected void resetEvents() {

        ResponseDispatcher.getInstance().removeListener(cardInsertListener);
        ResponseDispatcher.getInstance().removeListener(defaultListener);
        ResponseDispatcher.getInstance().removeListener(chipStatusListener);
        ResponseDispatcher.getInstance().removeListener(unsolicitedListener);
        ResponseDispatcher.getInstance().removeListener(decisionListener);
        ResponseDispatcher.getInstance().removeListener(approvalListener);
        ResponseDispatcher.getInstance().removeListener(declineListener);
        ResponseDispatcher.getInstance().removeListener(genericListener);
        ResponseDispatcher.getInstance().removeListener(contactlessListener);
        ResponseDispatcher.getInstance().clearListeners();
    }

    /**
     * Picks the next step after evaluateCardStatus from the current code. It repeats the swipe
     * prompt while a swipe is demanded, calls confirmOrRestart after 106 and beginAuthorisation
     * after 102, and cancels after 104 or 150. It does nothing while 101, 107 or 108 waits or
     * while the state is 3.
     */
    protected void resumeFlow() {
        if (swipeRequired) {

            displayMessage("  PLEASE SWIPE CARD                       ");
        }
        else if (request.getNotifyStatus() ==106)
        {
            confirmOrRestart();
        }
        else if( (request.getNotifyStatus() ==102) // Chip card inserted
                )
        {
            beginAuthorisation();
        }
        else if( request.getNotifyStatus() ==104
                || request.getNotifyStatus() ==150)
        {
            resetEvents();
            cancelProcess();
        }
        else if( request.getNotifyStatus() ==108
                || request.getNotifyStatus() ==107
                 || request.getNotifyStatus() ==101
                 || state == 3
                )
        {
            //no process
        }
        else
        {
            finish();
        }
    }

    /**
     * Leaves the flow in state 1, so the next valid reply with no path sends the online request,
     * and the tagged template branches are ignored until then. A 60 s timeout guards the wait.
     */
    protected void beginAuthorisation() {
        request.fail(102);
        displayMessage("\n     PLEASE WAIT");
        state = 1;
        request.setChipRead(true);
        cardInserted = true;
        startTimeout(60000);
    }

    /**
     * Besides amount, date, time and transaction type, the payload carries the value 1 under
     * 0xDFA203 and under 0xDFA204, and request.getErrorCode() under the track-2 tag. startWaiting
     * moves the flow to state 2 before the frame is sent.
     */
    protected void sendOnlineRequest() {
        onlineRequest = new StartTransactionCommand();
        startWaiting();
        TlvNode root = new TlvNode(0xE0);

        root.addChild(buildAmountTlv(request.getTimeoutMillis()));

        root.addChild(buildDateTlv());

        root.addChild(buildTimeTlv());

        root.addChild(buildTxTypeTlv(HexCodec.toBcdByte(request.getState())));

        root.addChild(new TlvNode(
                0x00DFA203,
                new byte[]{(byte) 1}));

        root.addChild(new TlvNode(
                0x00DFA204,
                new byte[]{(byte) 1}));

        root.addChild(buildTrack2Tlv(request.getErrorCode()));

        onlineRequest.setPayload(root.encode());
        channel.sendFrame(onlineRequest);
    }

    /**
     * State becomes 2 and a 60 s timeout starts. In state 2 none of the onResponse branches for
     * replies with no path act, but the tagged template branches do.
     */
    protected void startWaiting() {
        Log.i("mPOS Core", "Waiting...");
        state = statusThree-1 ;
        startTimeout(60000);
    }

    /**
     * Tag 40737 (0x9F21) holding the hour on a 24-hour clock, the minute and the second, each as
     * one byte from HexCodec.toBcdByte.
     */
    protected TlvNode buildTimeTlv() {
        byte[] data = new byte[]{
                HexCodec.toBcdByte(
                        (byte) transactionCalendar.get(Calendar.HOUR_OF_DAY)),

                HexCodec.toBcdByte(
                        (byte) transactionCalendar.get(Calendar.MINUTE)),

                HexCodec.toBcdByte(
                        (byte) transactionCalendar.get(Calendar.SECOND))
        };
        return new TlvNode(40737, data);
    }

    /**
     * request.getAid() is parsed as a decimal int, so non-numeric text throws
     * NumberFormatException. The value is packed into 2 bytes under tag 24362 (0x5F2A).
     * formatAmount looks up the currency symbol from the same value.
     */
    protected TlvNode buildCurrencyTlv() {
        byte[] data = HexCodec.toBcdBytes(
                Integer.parseInt(request.getAid()),
                2
        );
        return new TlvNode(24362, data);
    }

    /**
     * Tag 154 (0x9A) holding the year mod 1000, the month and the day. Calendar.MONTH counts from
     * 0, so March, stored as 2, is sent as 3.
     */
    protected TlvNode buildDateTlv() {
        byte[] data = new byte[]{
                HexCodec.toBcdByte(
                        (byte) (transactionCalendar.get(Calendar.YEAR) % 1000)),
                HexCodec.toBcdByte(
                        (byte) transactionCalendar.get(Calendar.MONTH) + 1),
                HexCodec.toBcdByte(
                        (byte) transactionCalendar.get(Calendar.DATE))
        };
        return new TlvNode(154, data);
    }

    /**
     * True when the service code taken from the card salt text starts with 2 or 6, for example
     * "201". A blank card salt, or one too short to hold a service code, gives false.
     */
    public boolean isIccServiceCode() {
        boolean temp = false;
        if (request.getCardSalt() != null && request.getCardSalt().length() > 0) {
            String serviceCode = extractServiceCode(HexCodec.hexToText(request.getCardSalt()));
            if (serviceCode != null && serviceCode.length() > 0) {
                if (serviceCode.substring(0, 1).equals("2") || serviceCode.substring(0, 1).equals("6"))
                {
                    return true;
                } else {
                    Log.i("mPOS Core", "Service code is neither 2 nor 6.");
                    return temp;
                }
            } else {
                Log.i("mPOS Core", "Service code is null in checkServiceCode method.");
            }
        }
        return temp;
    }

    /**
     * Common wrap-up posted to mainHandler. The timeout cancel, filter removal and finish
     * therefore run later, on the main looper's thread, rather than inside the caller.
     */
    private class FlowRunner implements Runnable {

        @Override
        public void run() {
            cancelTimeout();
            resetEvents();
            finish();
        }
    }


}
