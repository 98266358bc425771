package com.torbetix.mpos.core;

import android.util.Log;
import com.torbetix.HexCodec;
import com.torbetix.core.Connection;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.ContinueTransactionCommand;
import com.torbetix.apdu.DisplayTextCommand;
import com.torbetix.messaging.MessageFormatter;
import com.torbetix.tlv.TagPath;
import com.torbetix.tlv.TlvNode;
import com.torbetix.transaction.TransactionData;

/**
 * EMV Stage of any Transaction.
 */
public class EmvTransactionState extends BaseProcess {

    protected TransactionData transactionContext;
    protected ContinueTransactionCommand resultCommand = null;
    protected ResponseDispatcher commandQueue;
    /**
     * These filters stay registered with the shared dispatcher while waiting; releaseCommands
     * removes each of them and then clears the dispatcher's listeners.
     */
    protected ResponseFilter timeoutCommand, idleCommand, approvalCommand, declineCommand, removalCommand;
    protected TagPath approvalTag, declineTag, removalTag;
    /**
     * Set to STATE_WAITING just before the continue command is sent. The first approval or decline
     * moves it to STATE_DONE, so any later approval or decline is ignored.
     */
    protected int state;
    protected TlvNode tlvBuilder;

    /**
     * These are compared with getSequenceNumber(), which decides which tags are sent and which
     * final result is set.
     */
    protected final int MODE_CHIP = 1;
    protected final int MODE_MANUAL = 2;
    protected final int MODE_SUSPENDED = 5;
    protected final int MODE_FALLBACK = 9;
    protected final int SERVICE_CODE_FORCED = 99;

    private final int SERVICE_CODE_DIGIT_INDEX = 3;
    private final int DIGIT_ONE = 1;
    private final int DIGIT_TWO = 2;
    private final int DIGIT_EIGHT = 8;

    /* First byte of the CVM results, used to decide whether a signature is needed. */
    private final byte CVM_PLAIN_PIN = 1;
    /**
     * Each _NEXT value is its base value plus 64, for example 1 and 65, or 30 and 94.
     */
    private final byte CVM_PLAIN_PIN_NEXT = 65;
    private final byte CVM_PLAIN_PIN_SIGNATURE = 3;
    private final byte CVM_PLAIN_PIN_SIGNATURE_NEXT = 67;
    private final byte CVM_ENCIPHERED_PIN = 4;
    private final byte CVM_ENCIPHERED_PIN_NEXT = 68;
    private final byte CVM_ENCIPHERED_PIN_SIGNATURE = 5;
    private final byte CVM_ENCIPHERED_PIN_SIGNATURE_NEXT = 69;
    private final byte CVM_SIGNATURE = 30;
    private final byte CVM_SIGNATURE_NEXT = 94;
    private final byte CVM_NO_CVM = 31;
    private final byte CVM_NO_CVM_NEXT = 95;
    private final byte CVM_NOT_PERFORMED = 63;
    private final byte CVM_FAILED = 0;
    private final byte CVM_EMPTY = 0;

    /**
     * Compared with the low byte of the status word in processError. A value not listed here
     * reports nothing.
     */
    private final int DEV_ERROR_LINK = 33;
    private final int DEV_ERROR_CARD = 34;
    private final int DEV_ERROR_DATA = 35;
    private final int DEV_ERROR_AUTH = 37;
    private final int DEV_ERROR_TERM = 38;
    private final int DEV_ERROR_HOST = 39;
    private final int DEV_ERROR_TIMEOUT = 40;
    private final int DEV_ERROR_CANCEL = 42;
    private final int DEV_ERROR_PIN = 48;
    private final int DEV_ERROR_SIGNATURE = 64;
    private final int DEV_ERROR_REFUND = 65;

    private final int STATE_WAITING = 1;
    private final int STATE_DONE = 2;

    private final String MASTERCARD_RID = "A000000004";
    private final String AMEX_RID = "A000000025";

    private MessageFormatter messageFormatter;
    private CardDataParser cardDataParser;

    public EmvTransactionState(Connection connection, TransactionData transaction) {
        super(connection, transaction);
        cardDataParser = new CardDataParser();
        transactionContext = transaction;
        createCommands();
    }

    /**
     * Only status 5 shows the remove-card prompt and reads the CVM result for a signature. Status
     * 91 sets the signed flag without checking.
     */
    private void onApproved(Response response) {
        if (transactionContext.getTransactionStatus() == 5)
            showMessage("       APPROVED      \n\n  PLEASE REMOVE CARD ");
        else
            showMessage("\n       APPROVED      ");

        if (transactionContext.getTransactionStatus() == 5) {
            checkSignature(transactionContext.getCvmHex());
        } else if (transactionContext.getTransactionStatus() == 91) {
            transactionContext.setSigned(true);
        }
        // fail(51) runs after decorateTransaction, so it is recorded after the error code and
        // status handling that decorateTransaction applies.
        transactionContext.setTransactionResult(1);
        decorateTransaction(response, 227);
        transactionContext.fail(51);
    }

    /**
     * The code is only logged. Every device error gets the same decline handling and error code
     * "05".
     */
    private void reportErrorCode(int i) {
        Log.i("mPOS Core", "Error Code :: " + i);
        showDeclinedAndReset();
        handleStatusCode();
        transactionContext.setErrorCode("05");
        releaseCommands();
        cancelTimeout();
        finish();
    }

    /**
     * If the tag at 225/72 is present, the card counts as removed and failure 104 is recorded. If
     * the tag is absent, the method returns false.
     */
    private boolean isCardRemoved(Response response) {
        boolean removed = true;
        TlvNode check = response.getParsedData().find(225, 72);
        if (!(check != null && (check.getData()[0] & 0) == 0)) {
            removed = false;
        } else {
            transactionContext.fail(104);
            Log.i("mPOS Core", "Card Removed in Process continue transaction");
        }
        return removed;
    }

    /**
     * Reports the error code found on the response if it is a known device error.
     *
     * @param response the response from the PIN Pad containing the error code
     */
    private void processError(Response response) {
        // Only the low byte is compared. An unlisted value falls through without reporting, and
        // listeners and the timeout stay in place.
        switch (response.getStatusWord() & 0xff) {
            case DEV_ERROR_LINK:
                reportErrorCode(DEV_ERROR_LINK);
                break;
            case DEV_ERROR_CARD:
                reportErrorCode(DEV_ERROR_CARD);
                break;
            case DEV_ERROR_DATA:
                reportErrorCode(DEV_ERROR_DATA);
                break;
            case DEV_ERROR_AUTH:
                reportErrorCode(DEV_ERROR_AUTH);
                break;
            case DEV_ERROR_TERM:
                reportErrorCode(DEV_ERROR_TERM);
                break;
            case DEV_ERROR_HOST:
                reportErrorCode(DEV_ERROR_HOST);
                break;
            case DEV_ERROR_TIMEOUT:
                reportErrorCode(DEV_ERROR_TIMEOUT);
                break;
            case DEV_ERROR_CANCEL:
                reportErrorCode(DEV_ERROR_CANCEL);
                break;
            case DEV_ERROR_PIN:
                reportErrorCode(DEV_ERROR_PIN);
                break;
            case DEV_ERROR_SIGNATURE:
                reportErrorCode(DEV_ERROR_SIGNATURE);
                break;
            case DEV_ERROR_REFUND:
                reportErrorCode(DEV_ERROR_REFUND);
                break;
        }
    }

    private void showMessage(String text) {
        channel.sendFrame(new DisplayTextCommand(text));
    }

    /**
     * onResponse compares these tag objects with ==, so they must not be replaced while their
     * filters are registered.
     */
    private void createCommands() {
        approvalTag = new TagPath(227);
        approvalCommand = new ResponseFilter(this, approvalTag, true, true);
        removalTag = new TagPath(225, 72);
        declineTag = new TagPath(229);
        declineCommand = new ResponseFilter(this, declineTag, true, true);
        timeoutCommand = new ResponseFilter(this, false, true);
        removalCommand = new ResponseFilter(this, removalTag, true, false);
        idleCommand = new ResponseFilter(this);
        messageFormatter = new MessageFormatter();
    }

    /**
     * A new root node is built on each call, so tags from an earlier build are not reused. Every
     * sequence number other than manual and fallback, including chip and suspended, goes to
     * addTransactionTags.
     */
    private void buildTagsForMode() {
        tlvBuilder = new TlvNode(224);
        switch (transactionContext.getSequenceNumber()) {
            case MODE_MANUAL:
                handleOnlineDecision();
                break;
            case MODE_FALLBACK:
                addCardData();
                break;
            default:
                addTransactionTags();
                break;
        }
    }

    /**
     * Only the first 10 characters of the AID are compared with MASTERCARD_RID, ignoring case.
     * Returns null when they do not match.
     */
    private TlvNode buildAidData() {
        String currentTvrResponse = transactionContext.getAidHex();
        if (currentTvrResponse != null && currentTvrResponse.trim().length() > 9) {
            currentTvrResponse = currentTvrResponse.substring(0, 10);
        }
        if (currentTvrResponse != null && currentTvrResponse.trim().equalsIgnoreCase(MASTERCARD_RID)) {
            return new TlvNode(145, new byte[10]);
        }
        return null;
    }

    /**
     * Returns null unless "9F18" or "86" appears anywhere in the RRN. The first 4 characters are
     * dropped and the rest is decoded as hex. For example, "72069F1804AABBCCDD" decodes
     * "9F1804AABBCCDD" under tag 114, and only a "71" prefix selects tag 113.
     */
    private TlvNode buildPanData() {
        byte[] subTemp;
        int tempInt;
        TlvNode panOut = null;
        tempInt = transactionContext.getRrn().indexOf("9F18");
        int tempx = transactionContext.getRrn().indexOf("86");
        if (tempInt != -1 || tempx != -1) {
            subTemp = HexCodec.hexToBytes(transactionContext.getRrn().substring(4, transactionContext.getRrn().length()));
            if ((transactionContext.getRrn().substring(0, 2)).equalsIgnoreCase("71")) {
                panOut = new TlvNode(113, subTemp);
            } else {
                panOut = new TlvNode(114, subTemp);
            }
        }
        return panOut;
    }

    /**
     * Used for chip mode. It clears the RRN, amount and service code, sets result 5 and sets online
     * to true.
     */
    private void resetTransactionFields() {
        transactionContext.setTransactionResult(5);
        transactionContext.setOnline(true);
        transactionContext.setRrn("");
        transactionContext.setAmount(0L);
        transactionContext.setPan("");
    }

    /**
     * Final result by sequence number: chip resets the fields and sets result 5, suspended sets 4,
     * and everything else sets 5.
     */
    private void resetStatusFields() {
        if (transactionContext.getSequenceNumber() == MODE_CHIP) {
            resetTransactionFields();
        } else if (transactionContext.getSequenceNumber() == MODE_SUSPENDED)
            transactionContext.setTransactionResult(4);
        else
            transactionContext.setTransactionResult(5);
    }

    /**
     * This always shows the remove-card prompt, whatever the status. fail(52) is recorded before
     * the result is reset.
     */
    private void showDeclinedAndReset() {
        Log.i("mPOS Core", "Transaction error code");

        showMessage("       DECLINED      \n\n  PLEASE REMOVE CARD ");
        transactionContext.fail(52);
        resetStatusFields();
    }

    /**
     * The timeout is cancelled first, then each filter is removed, then clearListeners runs on the
     * same dispatcher.
     */
    private void releaseCommands() {
        cancelTimeout();
        commandQueue.removeListener(approvalCommand);
        commandQueue.removeListener(declineCommand);
        commandQueue.removeListener(removalCommand);
        commandQueue.removeListener(timeoutCommand);
        commandQueue.removeListener(idleCommand);
        commandQueue.clearListeners();
    }

    /**
     * Listeners and the 60-second timeout are set before the frame is sent, so an immediate reply
     * can be matched. state must be STATE_WAITING before sending, or onResponse ignores approval
     * and decline.
     */
    private void handleCancelledAnswer() {
        commandQueue.addListener(timeoutCommand);
        commandQueue.addListener(approvalCommand);
        commandQueue.addListener(declineCommand);
        startTimeout(60000L);
        buildTagsForMode();
        state = STATE_WAITING;
        resultCommand = new ContinueTransactionCommand();
        resultCommand.setPayload(tlvBuilder.encode());
        channel.sendFrame(resultCommand);
    }

    @Override
    public void start() {
        // commandQueue is assigned only here. releaseCommands and onTimeout use it, so they depend
        // on start having run.
        commandQueue = ResponseDispatcher.getInstance();
        commandQueue.addListener(idleCommand);
        if (transactionContext != null) {
            // A refund counts as approved only if it is forced online and signed, and the online
            // flag picks the prompt. Every refund path ends the process here without sending a
            // continue command.
            if (transactionContext.getState() == 20) { //refund case
                if (transactionContext.isForceOnline() && transactionContext.isSigned()) {
                    if (transactionContext.isOnline()) {
                        showMessage("       APPROVED      \n\n  PLEASE REMOVE CARD ");


                    } else {
                        showMessage("\n       APPROVED      ");
                    }
                    transactionContext.setTransactionResult(2);
                } else {
                    showMessage("\n  CARD NOT SUPPORTED");
                    transactionContext.setTransactionResult(36);
                }
                Log.i("mPOS Core", "Refund TransactionResult  :: " + transactionContext.getTransactionResult());
                transactionContext.fail(135);
                cancelTimeout();
                releaseCommands();
                finish();


            } else if (transactionContext.getTransactionStatus() == 5 || transactionContext.getTransactionStatus() == 91 ||
                    transactionContext.getTransactionStatus() == 98 || transactionContext.getTransactionStatus() == 92) {
                // Only these statuses send a continue command and wait. Every other status ends at
                // once, with the result taken from the sequence number.
                handleCancelledAnswer();
            } else {

                messageFormatter.setIndicator(transactionContext, hasResponseData());
                handleStatusCode();

                if (transactionContext.getSequenceNumber() == MODE_CHIP) {
                    showMessage("\n       APPROVED      ");
                    transactionContext.fail(51);
                    transactionContext.setSigned(true);
                    transactionContext.setTransactionResult(1);
                } else if (transactionContext.getSequenceNumber() == MODE_SUSPENDED) {
                    showMessage("\n       DECLINED      ");
                    transactionContext.fail(52);
                    transactionContext.setTransactionResult(4);
                } else {
                    showMessage("\n       DECLINED      ");
                    transactionContext.fail(52);
                    transactionContext.setTransactionResult(5);
                }
                cancelTimeout();
                releaseCommands();
                finish();
            }

        }
    }

    /**
     * Event indicating that the state of the connection has changed
     *
     * @param state New connection state
     */
    @Override
    public void onStateChanged(int state) {
        // Acts only for the statuses that wait on a continue command, and only when the channel
        // state is 0. In chip mode the fields are reset before failure 143 is recorded.
        if (transactionContext.getTransactionStatus() == 5 || transactionContext.getTransactionStatus() == 92 ||
                transactionContext.getTransactionStatus() == 98 || transactionContext.getTransactionStatus() == 91) {
            if (channel != null && channel.getState() == 0) {
                if (transactionContext.getSequenceNumber() == MODE_CHIP) {
                    resetTransactionFields();
                }
                if (transactionContext != null) {
                    transactionContext.fail(143);
                }
                ResponseDispatcher.getInstance().removeListener(approvalCommand);
                ResponseDispatcher.getInstance().removeListener(declineCommand);
                ResponseDispatcher.getInstance().removeListener(timeoutCommand);
                ResponseDispatcher.getInstance().removeListener(removalCommand);
                ResponseDispatcher.getInstance().clearListeners();
                cancelTimeout();
                cancelProcess();

            }
        }
    }

    /**
     * Catches declined state
     */
    public void addListener(Response response) {
        if (transactionContext.getTransactionStatus() == 5)
            showMessage("       DECLINED      \n\n  PLEASE REMOVE CARD ");
        else
            showMessage("\n       DECLINED      ");

        // The result is reset before the response is decoded, and fail(52) is recorded last.
        resetStatusFields();
        decorateTransaction(response, 229);
        transactionContext.fail(52);
    }

    /**
     * Event indicating that the ResponseFilter has received a matching result.
     *
     * @param response Matching response
     * @param path     Filter that matched this result.
     */

    @Override
    public void onResponse(Response response, TagPath path) {
        // The base handling runs first for every response, including null.
        super.onResponse(response, path);
        if (response != null) {
            if (response.getValid()) {
                // Approval and decline are accepted only while waiting. The first one to arrive
                // sets STATE_DONE.
                if (path == approvalTag && state == STATE_WAITING) {
                    state = STATE_DONE;
                    commandQueue.removeListener(approvalCommand);
                    onApproved(response);
                } else if (path == declineTag && state == STATE_WAITING) {
                    state = STATE_DONE;
                    commandQueue.removeListener(declineCommand);
                    addListener(response);
                } else if (path == removalTag) {
                    if (isCardRemoved(response)) {
                        transactionContext.setErrorCode("05");
                        handleStatusCode();
                        showDeclinedAndReset();
                        releaseCommands();
                        cancelProcess();
                        return;
                    }
                }
            } else {
                Log.i("mPOS Core", "Before processTransactionError()");
                processError(response);
            }
        } else {
            // A null response records a decline without finishing the process, unless the
            // transaction type check below applies.
            transactionContext.setErrorCode("05");
            handleStatusCode();
            resetStatusFields();
            transactionContext.fail(52);
        }

        // The approval and decline paths never pass this check, even after STATE_DONE. They end
        // only through the transaction type check below.
        if (path != approvalTag && path != declineTag && state == STATE_DONE) {
            cancelTimeout();
            releaseCommands();
            finish();
        }
        // This checks getTransactionType(), not getStatus(). For these types the process ends
        // after any response, including null.
        if (transactionContext.getTransactionType() == 92 || transactionContext.getTransactionType() == 98 || transactionContext.getTransactionType() == 91) {

            cancelTimeout();
            releaseCommands();
            finish();
        }
    }

    /**
     * Used to parse the response and decorate the packet with new data.
     *
     * @param response Used for parser.
     * @param tagName  Used for parsing.
     */
    protected void decorateTransaction(Response response, Integer tagName) {


        // tagName must not be null when response is non-null, because switching on an Integer
        // unboxes it. Error code "05" and the status handling apply even when response is null or
        // the tag is unknown.
        if (response != null) {

            switch (tagName) {
                case 227:
                    Log.i("mPOS Core", "Transaction Approved");
                    TlvNode tlvToParse = response.getParsedData().find(227);
                    messageFormatter.populateFields(transactionContext, tlvToParse);
                    cardDataParser.parseCardData(transactionContext, tlvToParse);
                    populateFields();
                    messageFormatter.fillDefaults(transactionContext, hasResponseData());
                    // Removes one trailing "F" or "f" from the card salt, for example "1234F"
                    // becomes "1234".
                    if (transactionContext.getCardSalt() != null && transactionContext.getCardSalt().length() > 0 && transactionContext
                            .getCardSalt().substring(transactionContext.getCardSalt().length() - 1).equalsIgnoreCase("F"))
                        transactionContext.setCardSalt(transactionContext.getCardSalt().substring(0, transactionContext.getCardSalt().length() - 1));
                    transactionContext.setAuthResponse(messageFormatter.trimTrailingLetters(transactionContext.getOfflineFlag()));
                    break;
                case 229:
                    Log.i("mPOS Core", "Transaction Declined");
                    TlvNode tlvToParse1 = response.getParsedData().find(229);
                    messageFormatter.populateFields(transactionContext, tlvToParse1);
                    cardDataParser.parseCardData(transactionContext, tlvToParse1);
                    populateFields();
                    messageFormatter.fillDefaults(transactionContext, hasResponseData());
                    if (transactionContext.getCardSalt() != null && transactionContext.getCardSalt().length() > 0 && transactionContext
                            .getCardSalt().substring(transactionContext.getCardSalt().length() - 1).equalsIgnoreCase("F"))
                        transactionContext.setCardSalt(transactionContext.getCardSalt().substring(0, transactionContext.getCardSalt().length() - 1));
                    transactionContext.setAuthResponse(messageFormatter.trimTrailingLetters(transactionContext.getOfflineFlag()));

                    break;
                default:
                    Log.i("mPOS Core", "In default case of decorateTransaction().");
            }
        }
        transactionContext.setErrorCode("05");
        handleStatusCode();
    }

    public void setContext(TransactionData transactionContext) {
        this.transactionContext = transactionContext;
    }

    /**
     * Event indicating that the loop has timed out.
     */
    @Override
    public void onTimeout() {
        // Listeners are removed through the singleton, but clearing goes through commandQueue,
        // which start must already have set.
        ResponseDispatcher.getInstance().removeListener(approvalCommand);
        ResponseDispatcher.getInstance().removeListener(declineCommand);
        ResponseDispatcher.getInstance().removeListener(timeoutCommand);
        ResponseDispatcher.getInstance().removeListener(removalCommand);
        commandQueue.clearListeners();
        if (transactionContext != null) {
            transactionContext.fail(142);
        }

        super.onTimeout();
    }

    /**
     * A non-blank auth code takes priority. With a leading "-", the rest of the code becomes track
     * 2 and the fourth character of the untrimmed code is inspected. For example, "-1026" gives
     * track 2 "1026", and '2' at index 3 sets service code Z3.
     */
    protected void addTransactionTags() {
        String serviceCode = "";
        if (transactionContext.getAuthCode() != null) {
            serviceCode = transactionContext.getAuthCode().trim();
        }
        if (serviceCode.length() > 0) {
            if (serviceCode.startsWith("-")) {
                transactionContext.setTrack2(serviceCode.substring(1, serviceCode.length()));
                handleIssuerCode(transactionContext.getAuthCode());
                addServiceCodeTag();
            } else {
                // serviceCode = Issuer Code
                addServiceCodeTag();
                tlvBuilder.addChild(new TlvNode(145, HexCodec.hexToBytes
                        (transactionContext.getAuthCode())));
            }
        } else if (transactionContext.isChipRead() && (transactionContext.getPan() == null || transactionContext.getPan().length() <= 0 ||
                !transactionContext.getPan().equalsIgnoreCase("Z1"))) {

            addServiceCodeTag();
            // This branch is reached only with a blank auth code, so the inner auth-code test
            // never passes. Tag 145 is added only on the non-test path.
            if (isTestAid()) {
                if (transactionContext.getAuthCode() != null && transactionContext.getAuthCode().trim().length() > 0)
                    tlvBuilder.addChild(new TlvNode(145, HexCodec.hexToBytes(transactionContext.getAuthCode())));
            } else
                tlvBuilder.addChild(new TlvNode(145, new byte[10]));
        } else {
            // If neither branch applies, two zero bytes are sent under tag 138 and the service
            // code is set to Z1.
            tlvBuilder.addChild(new TlvNode(138, new byte[2]));
            transactionContext.setPan("Z1");
        }
        // The RRN tag is appended last on every branch.
        if (transactionContext.getRrn() != null && transactionContext.getRrn().trim().length() > 0)
            tlvBuilder.addChild(buildPanData());
    }

    /**
     * Decodes the service code.
     */
    protected void handleIssuerCode(String serviceCode) {

        // Index 3 is read from the string as passed in. '2' sets Z3, '8' adds the result of
        // buildAidData, and any other character adds nothing.
        if (serviceCode != null && serviceCode.length() > SERVICE_CODE_DIGIT_INDEX) {
            switch (serviceCode.charAt(SERVICE_CODE_DIGIT_INDEX)) {
                case '2':
                    transactionContext.setPan("Z3");
                    break;
                case '8': {
                    tlvBuilder.addChild(buildAidData());
                }
            }
        }
    }

    /**
     * Common method to add card data tags
     */
    protected void addCardData() {

        // Here tag 138 carries the PAN while the service code is set to Z1.
        if (transactionContext.getSequenceNumber() == MODE_FALLBACK) {
            transactionContext.setPan("Z1");
            tlvBuilder.addChild(new TlvNode(138, transactionContext.getPan()));
        }
    }

    /**
     * Check if signature is needed
     */
    protected void checkSignature(String mCC) {
        // Only the first decoded byte matters. The second character is '2' for PIN-only results,
        // '8' for no CVM, not performed or failed, and '1' for everything else. Only "31" changes
        // the signed flag, for example a first byte of 94 sets it to true. A null or blank input
        // changes nothing.
        String tempSign = null;
        String result = null;
        byte[] value = null;
        byte[] output = new byte[2];

        if (mCC != null && mCC.trim().length() > 0) {
            value = HexCodec.hexToBytes(mCC);
            output[0] = '3';

            if (value[0] == CVM_PLAIN_PIN || value[0] == CVM_PLAIN_PIN_NEXT || value[0] == CVM_ENCIPHERED_PIN || value[0] == CVM_ENCIPHERED_PIN_NEXT)
                output[1] = '2';
            else if (value[0] == CVM_NO_CVM || value[0] == CVM_NO_CVM_NEXT || value[0] == CVM_NOT_PERFORMED || value[0] == CVM_FAILED)
                output[1] = '8';
            else if (value[0] == CVM_PLAIN_PIN_SIGNATURE || value[0] == CVM_PLAIN_PIN_SIGNATURE_NEXT || value[0] == CVM_ENCIPHERED_PIN_SIGNATURE
                    || value[0] == CVM_ENCIPHERED_PIN_SIGNATURE_NEXT || value[0] == CVM_SIGNATURE || value[0] == CVM_SIGNATURE_NEXT)
                output[1] = '1';
            else
                output[1] = '1';

            result = new String(output);

            if (result != null & result.length() > 0) {
                tempSign = result;

                if (tempSign.trim().equalsIgnoreCase("31"))
                    transactionContext.setSigned(true);
            } else {
                Log.i("mPOS Core", "No Signature Required");
                transactionContext.setSigned(false);
            }
        }
    }

    /**
     * Adds the service code, issuer code and script tags in manual mode.
     */
    protected void handleOnlineDecision() {

        // A non-blank PAN is parsed with Integer.parseInt, so it must hold decimal digits here.
        // With the value 99 and a test AID, "Z3" is sent in place of the PAN.
        if (transactionContext.getSequenceNumber() == MODE_MANUAL) {

            if (transactionContext.getPan() != null && transactionContext.getPan().trim().length() > 0) {
                if (Integer.parseInt(transactionContext.getPan()) == SERVICE_CODE_FORCED) {
                    if (isTestAid())
                        tlvBuilder.addChild(new TlvNode(138, "Z3"));
                    else
                        addServiceCodeTag();
                } else
                    addServiceCodeTag();
            } else {
                tlvBuilder.addChild(new TlvNode(138, new byte[2]));
                transactionContext.setPan("Z1");
            }

            if (transactionContext.getAuthCode() != null && transactionContext.getAuthCode().trim().length() > 0)
                tlvBuilder.addChild(new TlvNode(145, HexCodec.hexToBytes(transactionContext.getAuthCode())));

            if (transactionContext.getRrn() != null && transactionContext.getRrn().trim().length() > 0) {
                tlvBuilder.addChild(buildPanData());
            }
        }
    }

    /**
     * True only when the first 10 characters of the AID equal AMEX_RID, ignoring case.
     */
    protected boolean isTestAid() {
        boolean isTest = false;
        String currentTvrResponse = transactionContext.getAidHex();
        if (currentTvrResponse != null && currentTvrResponse.trim().length() > 9) {
            currentTvrResponse = currentTvrResponse.substring(0, 10);
        }
        if (currentTvrResponse != null && currentTvrResponse.trim().equalsIgnoreCase(AMEX_RID)) {
            isTest = true;
        }
        return isTest;
    }

    /**
     * Nothing is added for a null or blank PAN.
     */
    protected void addServiceCodeTag() {
        if (transactionContext.getPan() != null && transactionContext.getPan().trim().length() > 0) {
            tlvBuilder.addChild(new TlvNode(138, transactionContext.getPan()));
        }
    }
}
