package com.torbetix.transaction;

import com.torbetix.HexCodec;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Contains information for a single transaction. This includes the transaction type, transaction
 * parameters, responses from the card reader, and results.
 */
public class TransactionData {

    /**
     * merchantId holds hex digits when set from bytes and the text as given when set from a
     * String; resetAll sets it to null.
     */
    private String merchantId;
    private String merchantInfo;
    private boolean offline;

    /**
     * The byte[] setters for these receipt strings store hex digits, except
     * setReceiptLine4(byte[]), which stores decoded text. The String setters store the text
     * unchanged, so what a getter returns depends on which overload filled the field.
     */
    private String receiptHeader;
    private String receiptFooter;
    private String receiptLine1;
    private String receiptLine2;
    private String receiptLine3;
    private String receiptLine4;

    /**
     * A fresh object has amount 0 from Java's field default, but resetAll sets it to -1, so the
     * two starting points differ.
     */
    private long amount;             // amount of transaction
    private String currency;         // currency of transaction
    /**
     * Like amount, this is 0 on a fresh object and -1 after resetAll.
     */
    private int sequenceNumber;
    private String pan;              // card number
    private String authCode;
    private String rrn;              // retrieval reference no

    /**
     * init sets this to 0 and resetFields sets it to -1. Transactor.startTransaction only goes
     * ahead when it is 0 or 20, and otherwise calls fail(147).
     */
    private int state;               // transaction state

    private String cardHashHex;
    /**
     * This starts at 0 and is set to -1 by resetFields. Transactor.startTransaction needs it to be
     * greater than 0.
     */
    private long timeoutMillis;

    private boolean approved;
    private boolean online;
    private boolean reversed;

    /**
     * Public and writable directly as well as through setTransactionStatus; resetAll sets it to
     * -1.
     */
    public int transactionStatus;

    /**
     * Created in init and never replaced by resetFields or resetAll, so registered listeners
     * survive a reset; only clearListeners, removeListener or another init() call drop them.
     */
    private ArrayList<TransactionListener> listeners;

    private Transaction.PciStandard resultCallback;

    private String authResponse;
    private String cardholderName;
    private String transactionDate;

    /**
     * init creates an empty list, but resetAll sets this to null, so getBatches returns null after
     * a reset until setBatches is called.
     */
    private ArrayList<ArrayList<byte[]>> batches;

    /**
     * Public like transactionStatus; resetAll sets it to -1.
     */
    public int transactionType;

    /**
     * The last status given to notifyListeners, fail or setNotifyStatus. It is set to 100 by init
     * and is not touched by either reset method.
     */
    private int notifyStatus;

    /**
     * Each of these hex fields holds the bytesToHex form of reader bytes, or a caller's string
     * where a String overload exists. All are null until set and after resetAll.
     */
    private String track1Hex;
    private String emvTagsHex;
    private String pinBlockHex;
    private String cvmHex;
    private String aidHex;
    private String track2Hex;
    private String ksn;              // key serial no
    private String track2;
    private String track1;
    private String emvTags;
    private String pinBlock;
    private String cvm;
    private String aid;
    private String atc;
    private String appCryptogram;
    private String iad;
    private String tvr;
    private String tsi;
    private String appLabel;

    /**
     * Fixed once in the constructor. setMcc writes the separate mccValue field and leaves this one
     * unchanged.
     */
    private final String mcc;
    private boolean forceOnline;
    private int timeout;
    private String protocolVersion;
    private String dukptDataLabel;

    private boolean printed;
    private boolean signed;
    private boolean pinRequired;
    private boolean retryAllowed;
    private boolean tagsLoaded;
    private boolean dukptReady;
    private boolean keysLoaded;

    @Deprecated
    private String deprecatedCode;
    @Deprecated
    private String deprecatedMessage;

    private int retryCount;
    private String errorCode;
    /**
     * Transactor reads this: a value of 2 or 5 makes completeTransaction call fail(127) and lets
     * endTransaction go ahead whatever the Transactor state. The constructor and resetAll set it
     * to -1, which avoids both paths.
     */
    private int connectTimeout;
    private int readTimeout;
    private int writeTimeout;

    private String mid;              // merchant identifier
    private String tid;              // terminal identifier
    private String batchNo;
    private String invoiceNo;
    private String offlineFlag;
    private String sequence;
    private String expiryDate;
    private String cardType;
    private String cardSeqNumber;
    private String kvc;

    /**
     * Set only in the constructor, except maxRetries, which setTransactionResult and
     * setMaxRetries(String) also overwrite.
     */
    private int bufferSize;
    private int chunkSize;
    private int maxRetries;
    private int pinLength;

    private boolean cancelFlag;
    private boolean printerReady;
    private boolean cardPresent;
    private byte[] responseData;
    private boolean pinEntered;
    private boolean refundFlag;
    private boolean voidFlag;

    /**
     * Filled as hex by the byte[] setters; setCardSalt(String) stores its text unchanged.
     */
    private String cardHash;
    private String cardSalt;
    private byte[] rawTrack;

    // The date the transaction started.
    private Calendar startTime;

    // The time in milliseconds the transaction started.
    private long startMillis;

    // Flag to indicate if the transaction has completed.
    private boolean completed;

    // The time in milliseconds the transaction completed.
    private long endMillis;

    private String transactionDateValue;
    private String resultText;

    /**
     * These fields, from the address lines down to secure, are not touched by resetFields or
     * resetAll, so their values carry over into the next transaction unless their setters are
     * called again.
     */
    private String addressLine1, addressLine2, addressLine3, addressLine4, addressLine5;
    private String atcValue;         // merchant telephone on the receipt
    private String authCodeText;
    private String merchantName;     // merchant name on the receipt
    /**
     * Kept apart from appLabel: this one holds decoded text from setApplicationLabel and is read
     * through getApplicationLabelText, while appLabel holds hex or the caller's string.
     */
    private String applicationLabel;
    private String applicationName;
    private String cardData;
    private String entryIndicator;
    private boolean cardEncoded;
    private boolean chipRead;
    private boolean fallback;
    private boolean noPinCvm;
    private boolean contactless;
    private boolean sound;
    private boolean secure;

    /**
     * Counters and timeouts that start at -1 (timeout, retryCount, connectTimeout, startMillis,
     * endMillis) keep that value until a setter runs. cardSeqNumber and kvc start as "" rather
     * than null.
     */
    public TransactionData() {
        mcc = "826";
        forceOnline = false;
        timeout = -1;
        protocolVersion = "826";
        // Fixed label string with no setter; neither reset method changes it.
        dukptDataLabel = "MIURA_DUKPT_DATA";
        printed = false;
        signed = false;
        pinRequired = false;
        retryAllowed = false;
        tagsLoaded = false;
        dukptReady = false;
        keysLoaded = false;
        deprecatedCode = null;
        deprecatedMessage = null;
        retryCount = -1;
        errorCode = null;
        connectTimeout = -1;
        // The read and write timeouts start at 30000, and neither reset method changes them.
        readTimeout = 30000;
        writeTimeout = 30000;
        mid = null;
        tid = null;
        batchNo = null;
        invoiceNo = null;
        offlineFlag = null;
        sequence = null;
        expiryDate = null;
        cardType = null;
        cardSeqNumber = "";
        kvc = "";
        bufferSize = 576;
        chunkSize = 512;
        maxRetries = 26;
        pinLength = 40;
        cancelFlag = false;
        printerReady = false;
        cardPresent = false;
        responseData = null;
        pinEntered = false;
        refundFlag = false;
        voidFlag = false;
        cardHash = null;
        cardSalt = null;
        rawTrack = null;
        startTime = null;
        // With -1 here, Transactor.startTransaction's check that startMillis is greater than 0
        // fails until setStartMillis supplies a positive time.
        startMillis = -1L;
        completed = false;
        endMillis = -1L;
        transactionDateValue = null;
        resultText = null;
        // Must stay last and must run, because listeners and batches are only created in init;
        // addListener or notifyListeners would throw NullPointerException before it.
        init();
    }

    /**
     * Calling this again replaces the listener list with a new empty one, dropping every
     * registered listener. It also sets state back to 0, which equals Transactor.STATE_INIT.
     */
    protected void init() {
        listeners = new ArrayList<TransactionListener>();
        batches = new ArrayList<ArrayList<byte[]>>();
        notifyStatus = 100;
        state = 0;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * This shares its field with getTransactionResult, so it returns whatever setTransactionResult
     * or setMaxRetries(String) last stored, and 26 before either is called.
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    public int getPinLength() {
        return pinLength;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public long getAmount() {
        return amount;
    }

    /**
     * Stores any long without checks, including negatives such as the -1 that resetAll writes.
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    public int getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(int status) {
        this.transactionStatus = status;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int value) {
        this.transactionType = value;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getReceiptHeader() {
        return receiptHeader;
    }

    /**
     * Keeps the hex form of the bytes; unlike setReceiptLine4(byte[]), there is no decoding to
     * text here.
     */
    public void setReceiptHeader(byte[] receiptLine) {
        this.receiptHeader = HexCodec.bytesToHex(receiptLine);
    }

    public void setReceiptHeader(String receiptLine) {
        this.receiptHeader = receiptLine;
    }

    public String getReceiptFooter() {
        return receiptFooter;
    }

    public void setReceiptFooter(byte[] receiptFooter) {
        this.receiptFooter = HexCodec.bytesToHex(receiptFooter);
    }

    public String getReceiptLine1() {
        return receiptLine1;
    }

    public void setReceiptLine1(byte[] receiptLine) {
        this.receiptLine1 = HexCodec.bytesToHex(receiptLine);
    }

    public void setReceiptLine1(String receiptLine) {
        this.receiptLine1 = receiptLine;
    }

    public String getReceiptLine2() {
        return receiptLine2;
    }

    public void setReceiptLine2(byte[] receiptLine) {
        this.receiptLine2 = HexCodec.bytesToHex(receiptLine);
    }

    public void setReceiptLine2(String receiptLine) {
        this.receiptLine2 = receiptLine;
    }

    public String getReceiptLine3() {
        return receiptLine3;
    }

    public void setReceiptLine3(byte[] receiptLine) {
        this.receiptLine3 = HexCodec.bytesToHex(receiptLine);
    }

    public void setReceiptLine3(String receiptLine) {
        this.receiptLine3 = receiptLine;
    }

    public String getReceiptLine4() {
        return receiptLine4;
    }

    /**
     * Sets receipt line 4 from bytes that hold text.
     */
    public void setReceiptLine4(byte[] receiptLine) {
        // The bytes go to hex and then through hexToText, so each byte becomes one char of value 0
        // to 255, as with setMid(byte[]).
        this.receiptLine4 = hexToText(HexCodec.bytesToHex(receiptLine));
    }

    public void setReceiptLine4(String receiptLine) {
        this.receiptLine4 = receiptLine;
    }

    public String getDukptDataLabel() {
        return dukptDataLabel;
    }

    public String getTrack1Hex() {
        return track1Hex;
    }

    public void setTrack1Hex(byte[] trackData) {
        this.track1Hex = HexCodec.bytesToHex(trackData);
    }

    public String getEmvTagsHex() {
        return emvTagsHex;
    }

    public void setEmvTagsHex(byte[] track) {
        this.emvTagsHex = HexCodec.bytesToHex(track);
    }

    public String getPinBlockHex() {
        return pinBlockHex;
    }

    public void setPinBlockHex(byte[] track) {
        this.pinBlockHex = HexCodec.bytesToHex(track);
    }

    public void setPinBlockHex(String hex) {
        this.pinBlockHex = hex;
    }

    public String getCvmHex() {
        return cvmHex;
    }

    public void setCvmHex(byte[] track) {
        this.cvmHex = HexCodec.bytesToHex(track);
    }

    public void setCvmHex(String hex) {
        this.cvmHex = hex;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * The constructor sets protocolVersion to "826" and resetFields sets it to null. This overload
     * replaces it with the hex of the bytes.
     */
    public void setProtocolVersion(byte[] track) {
        this.protocolVersion = HexCodec.bytesToHex(track);
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getAidHex() {
        return aidHex;
    }

    public void setAidHex(byte[] track) {
        this.aidHex = HexCodec.bytesToHex(track);
    }

    public void setAidHex(String hex) {
        this.aidHex = hex;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(byte[] hex) {
        this.ksn = HexCodec.bytesToHex(hex);
    }

    public String getTrack2Hex() {
        return track2Hex;
    }

    public void setTrack2Hex(byte[] hex) {
        this.track2Hex = HexCodec.bytesToHex(hex);
    }

    /**
     * To return emvTag in string format
     *
     * @return emvTag(tag length - tag value)
     */
    public String getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(byte[] hex) {
        this.emvTags = HexCodec.bytesToHex(hex);
    }

    /**
     * To return Track 1 in string format
     */
    public String getTrack1() {
        return track1;
    }

    public void setTrack1(byte[] track) {
        this.track1 = HexCodec.bytesToHex(track);
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(byte[] hex) {
        this.pinBlock = HexCodec.bytesToHex(hex);
    }

    public String getCvm() {
        return cvm;
    }

    public void setCvm(byte[] hex) {
        this.cvm = HexCodec.bytesToHex(hex);
    }

    public String getAid() {
        return aid;
    }

    public void setAid(byte[] hex) {
        this.aid = HexCodec.bytesToHex(hex);
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAtc() {
        return atc;
    }

    public void setAtc(byte[] hex) {
        this.atc = HexCodec.bytesToHex(hex);
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }

    public String getAppCryptogram() {
        return appCryptogram;
    }

    public void setAppCryptogram(byte[] hex) {
        this.appCryptogram = HexCodec.bytesToHex(hex);
    }

    /**
     * To set App Cryptogram in string format
     *
     * @param appCryptogram be in hex format
     */
    public void setAppCryptogram(String appCryptogram) {
        this.appCryptogram = appCryptogram;
    }

    public String getIad() {
        return iad;
    }

    public void setIad(byte[] hex) {
        this.iad = HexCodec.bytesToHex(hex);
    }

    public void setIad(String iad) {
        this.iad = iad;
    }

    public String getTvr() {
        return tvr;
    }

    /**
     * Terminal verification result
     */
    public void setTvr(byte[] hex) {
        this.tvr = HexCodec.bytesToHex(hex);
    }

    public String getTsi() {
        return tsi;
    }

    /**
     * Transaction status information.
     */
    public void setTsi(byte[] hex) {
        this.tsi = HexCodec.bytesToHex(hex);
    }

    public String getAppLabel() {
        return appLabel;
    }

    /**
     * Application label
     */
    public void setAppLabel(byte[] hex) {
        this.appLabel = HexCodec.bytesToHex(hex);
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getCardHashHex() {
        return cardHashHex;
    }

    public void setCardHashHex(byte[] hexbyte) {
        this.cardHashHex = HexCodec.bytesToHex(hexbyte);
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(byte[] merchantId) {
        this.merchantId = HexCodec.bytesToHex(merchantId);
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantInfo() {
        return merchantInfo;
    }

    public void setMerchantInfo(String merchantInfo) {
        this.merchantInfo = merchantInfo;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Transactor.startTransaction refuses the data with fail(147) unless this value is greater
     * than 0.
     */
    public void setTimeoutMillis(long time) {
        timeoutMillis = time;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String name) {
        this.cardholderName = name;
    }

    public byte[] getRawTrack() {
        return rawTrack;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through
     * getRawTrack. Neither reset method clears this field.
     */
    public void setRawTrack(byte[] rawTrackData) {
        this.rawTrack = rawTrackData;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    /**
     * Stores the reference as given; resetAll sets it back to null.
     */
    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    public boolean isCardPresent() {
        return cardPresent;
    }

    /**
     * When the Transactor is past STATE_INIT, startTransaction goes ahead only if this is true,
     * and otherwise calls fail(148). resetFields clears it.
     */
    public void setCardPresent(boolean cardPresent) {
        this.cardPresent = cardPresent;
    }

    public boolean isCancelFlag() {
        return cancelFlag;
    }

    public void setCancelFlag(boolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    public boolean isPrinterReady() {
        return printerReady;
    }

    public void setPrinterReady(boolean printerReady) {
        this.printerReady = printerReady;
    }

    public boolean isPinEntered() {
        return pinEntered;
    }

    public void setPinEntered(boolean pinEntered) {
        this.pinEntered = pinEntered;
    }

    public String getCardHash() {
        return cardHash;
    }

    public void setCardHash(byte[] cardHash) {
        this.cardHash = HexCodec.bytesToHex(cardHash);
    }

    public String getCardSalt() {
        return cardSalt;
    }

    public void setCardSalt(byte[] cardSalt) {
        this.cardSalt = HexCodec.bytesToHex(cardSalt);
    }

    public boolean isRefundFlag() {
        return refundFlag;
    }

    public void setRefundFlag(boolean refundFlag) {
        this.refundFlag = refundFlag;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public long getStartMillis() {
        return startMillis;
    }

    /**
     * Transactor.startTransaction needs a value greater than 0 here; resetFields sets it back to
     * -1.
     */
    public void setStartMillis(long time) {
        startMillis = time;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(long time) {
        endMillis = time;
    }

    public String getTransactionDateValue() {
        return transactionDateValue;
    }

    /**
     * transactionDateValue is not cleared by resetFields or resetAll.
     */
    public void setTransactionDateValue(byte[] hex) {
        this.transactionDateValue = HexCodec.bytesToHex(hex);
    }

    public void setTransactionDateValue(String transactionDateValue) {
        this.transactionDateValue = transactionDateValue;
    }

    public int getNotifyStatus() {
        return notifyStatus;
    }

    public String getResultText() {
        return resultText;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    public void setRetryAllowed(boolean retryAllowed) {
        this.retryAllowed = retryAllowed;
    }

    public boolean isTagsLoaded() {
        return tagsLoaded;
    }

    public void setTagsLoaded(boolean tagsLoaded) {
        this.tagsLoaded = tagsLoaded;
    }

    public int getState() {
        return state;
    }

    /**
     * Transactor.startTransaction accepts only 0 or 20 here.
     */
    public void setState(int state) {
        this.state = state;
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public void setPinRequired(boolean pinRequired) {
        this.pinRequired = pinRequired;
    }

    public boolean isVoidFlag() {
        return voidFlag;
    }

    public void setVoidFlag(boolean voidFlag) {
        this.voidFlag = voidFlag;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean flag) {
        this.reversed = flag;
    }

    public boolean isPrinted() {
        return printed;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Transactor.startTransaction needs a non-null, non-empty value; both reset methods set it to
     * null.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setTimeout(int value) {
        timeout = value;
    }

    public String getAuthResponse() {
        return authResponse;
    }

    public void setAuthResponse(String authResponse) {
        this.authResponse = authResponse;
    }

    /**
     * Returns the merchant identifier
     */
    public String getMid() {
        return mid;
    }

    /**
     * Sets the merchant identifier from bytes that hold text.
     */
    public void setMid(byte[] mid) {
        // Decodes the byte text through hexToText. For example, bytes whose hex is "4D31" give mid
        // "M1".
        this.mid = hexToText(HexCodec.bytesToHex(mid));
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getOfflineFlag() {
        return offlineFlag;
    }

    public void setOfflineFlag(String offlineFlag) {
        this.offlineFlag = offlineFlag;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardSeqNumber() {
        return cardSeqNumber;
    }

    public void setCardSeqNumber(String cardSeqNumber) {
        this.cardSeqNumber = cardSeqNumber;
    }

    public String getKvc() {
        return kvc;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String date) {
        this.transactionDate = date;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this transaction's
     * batches. Returns null after resetAll.
     */
    public ArrayList<ArrayList<byte[]>> getBatches() {
        return batches;
    }

    /**
     * Stores the given reference, so a null argument leaves getBatches returning null.
     */
    public void setBatches(ArrayList<ArrayList<byte[]>> batchList) {
        this.batches = batchList;
    }

    public void setResultCallback(Transaction.PciStandard resultCodeCallback) {
        this.resultCallback = resultCodeCallback;
    }

    public void setDukptReady(boolean dukptReady) {
        this.dukptReady = dukptReady;
    }

    public void setKeysLoaded(boolean keysLoaded) {
        this.keysLoaded = keysLoaded;
    }

    public boolean isDukptReady() {
        return dukptReady;
    }

    public boolean isKeysLoaded() {
        return keysLoaded;
    }

    /**
     * Stores the text as given, while setKsn(byte[]) stores hex digits.
     */
    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public void setCardSalt(String cardSalt) {
        this.cardSalt = cardSalt;
    }

    public void setTvr(String tvr) {
        this.tvr = tvr;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    /**
     * Stores a status without notifying the listeners, unlike fail().
     */
    public void setNotifyStatus(int status) {
        this.notifyStatus = status;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public String getAddressLine4() {
        return addressLine4;
    }

    public String getAddressLine5() {
        return addressLine5;
    }

    public String getAtcValue() {
        return atcValue;
    }

    public String getAuthCodeText() {
        return authCodeText;
    }

    public void setAddressLine1(String line) {
        this.addressLine1 = line;
    }

    public void setAddressLine2(String line) {
        this.addressLine2 = line;
    }

    public void setAddressLine3(String line) {
        this.addressLine3 = line;
    }

    public void setAddressLine4(String line) {
        this.addressLine4 = line;
    }

    public void setAddressLine5(String line) {
        this.addressLine5 = line;
    }

    public void setAuthCodeText(String authCodeText) {
        this.authCodeText = authCodeText;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * Application label from bytes that hold text.
     */
    public void setApplicationLabel(byte[] label) {
        this.applicationLabel = hexToText(HexCodec.bytesToHex(label));
    }

    /**
     * Returns the decoded text set by setApplicationLabel, not the appLabel value from
     * getAppLabel.
     */
    public String getApplicationLabelText() {
        return applicationLabel;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String name) {
        this.applicationName = name;
    }

    public String getCardData() {
        return cardData;
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }

    public void setEntryIndicator(String indicator) {
        this.entryIndicator = indicator;
    }

    public boolean isSwiped() {
        return cardEncoded;
    }

    public boolean isChipRead() {
        return chipRead;
    }

    public void setChipRead(boolean chipRead) {
        this.chipRead = chipRead;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public void setNoPinCvm(boolean noPinCvm) {
        this.noPinCvm = noPinCvm;
    }

    public void setContactless(boolean contactless) {
        this.contactless = contactless;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /** The card's result, kept where the receipt and the app read it (getMaxRetries). */
    public int getTransactionResult() {
        return maxRetries;
    }

    /**
     * This writes maxRetries, so after setTransactionResult(3) both getTransactionResult() and
     * getMaxRetries() return 3.
     */
    public void setTransactionResult(int result) {
        this.maxRetries = result;
    }

    /**
     * ArrayList allows duplicates, so a listener added twice is notified twice per status. A null
     * entry is accepted here but throws NullPointerException when notifyListeners reaches it.
     */
    public void addListener(TransactionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TransactionListener listener) {
        // Removes only the first equal entry; a listener that was never added leaves the list
        // unchanged.
        listeners.remove(listener);
    }

    public void clearListeners() {
        // Clears only this object's list; resetFields clears the ResponseDispatcher listeners
        // separately and leaves these in place.
        listeners.clear();
    }

    /**
     * Notifies all registered listeners of the given status, using the default category.
     *
     * @param statusCode the status to report
     */
    public void fail(int statusCode) {
        // fail(200) reaches no listener, because notifyListeners skips 200; it still records 200
        // in notifyStatus.
        notifyListeners(statusCode, 100);
    }

    /**
     * Stores the status and, unless it is 200, passes it with the category to all registered
     * listeners.
     */
    public void notifyListeners(int statusCode, int category) {
        // Storing the status before the loop means a listener that calls getNotifyStatus sees the
        // new value, and the value is kept even when no listener is called.
        this.notifyStatus = statusCode;
        // Only 200 is held back. For example, notifyListeners(200, 5) sets notifyStatus to 200 and
        // calls nobody, while notifyListeners(148, 100) calls each listener with 148 and 100.
        if (notifyStatus != 200) {
            // Looping over an array copy lets a listener add or remove listeners during its
            // callback without a ConcurrentModificationException; such changes apply from the next
            // notification. An exception thrown by a listener stops the remaining ones from being
            // called.
            for (TransactionListener listener : listeners.toArray(new TransactionListener[0])) {
                listener.onStatusChanged(this, statusCode, category);
            }
        }
    }

    /**
     * Clears the fields tied to a run of the transaction, then calls resetAll for the card and
     * result data, then clears the shared dispatcher's listeners. Listeners on this object are
     * kept.
     */
    public void resetFields() {
        protocolVersion = null;
        // After this, Transactor.startTransaction calls fail(147) until setState sets 0 or 20
        // again.
        state = -1;
        timeoutMillis = -1L;
        errorCode = null;
        cardType = null;
        // Set to "" rather than null, so getTransactionDate returns an empty string after a reset.
        transactionDate = "";
        cardPresent = false;
        voidFlag = false;
        pinEntered = false;
        printerReady = false;
        refundFlag = false;
        startTime = null;
        startMillis = -1L;
        completed = false;
        endMillis = -1L;
        dukptReady = false;
        keysLoaded = false;
        resultText = null;

        // Runs after the assignments above, so for fields both methods touch (dukptReady,
        // keysLoaded) the values from resetAll are the final ones; here both give false.
        resetAll();
        // ResponseDispatcher is reached through getInstance(), so this clears listeners that any
        // other user of that shared instance registered too.
        ResponseDispatcher.getInstance().clearListeners();
    }

    /**
     * Clears card, receipt and result data. Listeners, notifyStatus, state, read and write
     * timeouts, sizes, mcc, and the currency (aid) and payment method that the app set for this
     * transaction before the card is read are left as they are.
     */
    public void resetAll() {
        track1Hex = null;
        emvTagsHex = null;
        pinBlockHex = null;
        cvmHex = null;
        aidHex = null;
        track2Hex = null;
        ksn = null;
        track2 = null;
        track1 = null;
        emvTags = null;
        pinBlock = null;
        cvm = null;
        atc = null;
        appCryptogram = null;
        iad = null;
        tvr = null;
        tsi = null;
        appLabel = null;
        merchantId = null;
        offline = false;
        receiptHeader = null;
        receiptFooter = null;
        receiptLine1 = null;
        receiptLine2 = null;
        receiptLine3 = null;
        receiptLine4 = null;
        // The -1 here differs from the 0 of a new object, so code checking for "no amount" sees 0
        // before the first reset and -1 after it.
        amount = -1L;
        // currency is set to null here, so it has to be set again before the next transaction.
        currency = null;
        sequenceNumber = -1;
        pan = null;
        authCode = null;
        rrn = null;
        cardHashHex = null;
        approved = false;
        online = false;
        reversed = false;
        printed = false;
        signed = false;
        // Unlike init, this leaves no list behind; getBatches returns null until setBatches runs.
        batches = null;
        pinRequired = false;
        deprecatedCode = null;
        deprecatedMessage = null;
        retryCount = -1;
        // Back to -1, so Transactor's checks for 2 or 5 do not fire on the next transaction.
        connectTimeout = -1;
        mid = null;
        tid = null;
        batchNo = null;
        invoiceNo = null;
        offlineFlag = null;
        sequence = null;
        expiryDate = null;
        // These two go back to "" rather than null, matching the constructor.
        cardSeqNumber = "";
        kvc = "";

        // Both public fields go to -1 rather than the 0 of a new object.
        this.transactionStatus = -1;
        this.transactionType = -1;

        // Empty strings rather than null, so their getters return "" after a reset.
        this.authResponse = "";
        this.cardholderName = "";

        this.responseData = null;
        this.cardHash = null;
        this.cardSalt = null;

        this.forceOnline = false;

        dukptReady = false;
        keysLoaded = false;
    }

    /**
     * Decodes a hex string into text, two hex digits per character.
     */
    protected String hexToText(final String hex) {
        // Each pair of hex digits becomes one char whose code is the pair's value, so the output
        // is half the input length.
        StringBuilder output = new StringBuilder();

        // A null or empty input skips the loop and returns "".
        if (hex != null && hex.length() > 0) {

            // Steps two digits at a time; with an odd-length input the last substring runs past
            // the end and throws StringIndexOutOfBoundsException.
            for (int i = 0; i < hex.length(); i += 2) {
                String str = hex.substring(i, i + 2);
                // parseInt with radix 16 accepts either case and throws NumberFormatException on
                // other characters. For example, "4869" gives 0x48 = 72, 'H', and 0x69 = 105, 'i',
                // so the result is "Hi".
                output.append((char) Integer.parseInt(str, 16));
            }
        }

        return output.toString();
    }

    // Values the app sets on the transaction for the requests it builds.
    private String mccValue;
    private String configFile;
    private String transactionId;
    private boolean autoConfirm;

    /**
     * Writes mccValue only; the final mcc field keeps the value set in the constructor.
     */
    public void setMcc(String mcc) {
        this.mccValue = mcc;
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setAutoConfirm(boolean autoConfirm) {
        this.autoConfirm = autoConfirm;
    }

    /** The check value text, as a number. */
    public void setMaxRetries(String maxRetries) {
        // Parses in base 10, so "26" gives 26, while null, "", or "1A" throws
        // NumberFormatException and keeps the old value. Because getTransactionResult reads the
        // same field, this also changes that result.
        this.maxRetries = Integer.parseInt(maxRetries);
    }

}
