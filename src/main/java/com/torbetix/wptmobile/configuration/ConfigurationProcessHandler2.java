/*
 * Drives a card-reader setup sequence as a state machine. startProcessing records a mode and then
 * either reinitialises and asks for status, sends a close request, or runs the firmware-version
 * query on a background thread. Each reader step reports back through onResult, which stores the
 * code in lastState and posts a switch onto the Handler created in init3. Most branches pick the
 * next TerminalManager request, a ConfigurationProcessHandler action or a merchant-details call,
 * or end in proceedWithTransaction or sendFailed; mode steers different outcomes for the same
 * code. AppState flags, such as the config-required flag, are read and written along the way, and
 * release detaches the object and closes the connection.
 */
package com.torbetix.wptmobile.configuration;

import android.os.Handler;

import com.torbetix.core.bluetooth.CardReaderClient;
import com.torbetix.transaction.Transaction;
import com.torbetix.transaction.TransactionController;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.handlers.StoreManagerWebServicesHandler;
import com.torbetix.wptmobile.listener.ProgressListener;
import com.torbetix.wptmobile.listener.ResponseListener;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.requests.RequestController;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PedConfigUtility;
import com.torbetix.wptmobile.util.PrefsStore;
import com.torbetix.wptmobile.util.TerminalManager;

import org.apache.log4j.Logger;

/**
 * One shared instance; every field below stays null until init3 runs, so startProcessing must come
 * before any callback can do useful work.
 */
public class ConfigurationProcessHandler2 implements ResponseListener, StatusListener {

    /**
     * Created lazily by getInstance and never cleared in this class.
     */
    private static ConfigurationProcessHandler2 instance = null;
    /**
     * Reader client built from the AppState device address; each init3 call replaces it with a new
     * one.
     */
    private CardReaderClient request = null;
    private AppState settings = null;
    private TransactionController loader = null;
    /**
     * Transaction handed to process and TerminalManager requests; startProcessing with 505
     * replaces it but carries over its ready flag.
     */
    private Transaction state = null;
    private TerminalManager transactionFlow = null;
    private PedConfigUtility keyValidator = null;
    /**
     * Bound to the thread that ran init3; all onResult branch logic is posted to it.
     */
    private Handler handler = null;
    /**
     * Performs the reader operations and reports each step to onResult once addListener has
     * registered this object.
     */
    private ConfigurationProcessHandler process = null;
    private ProgressListener progressListener = null;
    private StoreManagerWebServicesHandler apiClient = null;
    /**
     * Set only in the integrated day-first path, so that onSuccess or onFailure receive the
     * merchant-details outcome.
     */
    private ResponseHandler merchantDetailsApi = null;
    /**
     * Mode passed to startProcessing, -1 until then; it selects which follow-up each result code
     * leads to.
     */
    private int mode = -1;
    /**
     * Last state code given to onResult, -1 before the first; sendFailed and
     * proceedWithTransaction read it when the posted runnable runs.
     */
    private int lastState = -1;
    private Logger logger = null;
    /**
     * Its checkSession result chooses between startDataSetsDownload(false) and
     * startDataSetsDownload(true) after device info.
     */
    private RequestController deviceStatus = null;
    private boolean initialized = false;
    /**
     * Normalised form of the value given to setTerminalId; in mode 503 it is compared with
     * TerminalManager's sleep timeout and written back to it after code 111.
     */
    private String terminalId = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private ConfigurationProcessHandler2() {
        super();
    }

    /**
     * Does not run init3, so the returned instance has no reader objects until startProcessing is
     * called.
     */
    public static ConfigurationProcessHandler2 getInstance() {
        if (CommonUtils.isNull(instance)) {
            instance = new ConfigurationProcessHandler2();
        }
        return instance;
    }

    /**
     * Builds the reader objects and registers this object as a listener. The no-argument Handler
     * constructor binds to the calling thread's Looper, so the caller must be on a thread with a
     * Looper or Android throws. startProcessing (505) and runConfigurationAsync both rerun this,
     * replacing the client, transaction and controller each time.
     */
    private void init3() {
        logger = LogConfigurator.getLogger("ConfigurationProcessListenerHandler=>");
        logger.info("ENTERING=> init()");
        settings = AppState.getInstance();
        request = new CardReaderClient(settings.getDeviceAddress());
        state = new Transaction();
        loader = new TransactionController(request);
        // Publishes the new connection into AppState at once; the code-99 branch and
        // processDayFirstTransaction refresh it again later.
        settings.setPaymentResult(request.getConnection());
        process = ConfigurationProcessHandler.getInstance();
        apiClient = StoreManagerWebServicesHandler.getInstance();
        transactionFlow = TerminalManager.getInstance();
        keyValidator = PedConfigUtility.getInstance();
        handler = new Handler();
        deviceStatus = new RequestController();
        // Without this registration, process results would not reach onResult.
        process.addListener(this);
        logger.info("EXITING=> init()");
    }

    /**
     * Only reached from code -109. Error codes 5002, 5003 and 6000 abort through sendFailed; any
     * other value, including -100, lets the flow continue, so errorCode 4000 calls
     * proceedWithTransaction.
     */
    private void handleFailure(final int errorCode) {
        switch (errorCode) {
            case 5002:
            case 5003:
            case 6000:
                sendFailed(errorCode);
                break;
            case -100:
                proceedWithTransaction();
                break;
            default:
                proceedWithTransaction();
                break;
        }
    }

    /**
     * init3 runs on the calling thread, so the Handler is bound there, while the firmware query
     * itself runs on a worker thread; its outcome comes back through onResult.
     */
    private void runConfigurationAsync() {
        init3();
        new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
            @Override
            protected Void doInBackground(Void... params) {
                CommonUtils.prepareLooper();
                process.getFirmwareVersionInfo(state, request, loader, handler);
                return null;
            }
        }.execute();
    }

    /**
     * Closes the reader connection and reports the end. It counts as a cancel when the last
     * recorded state was -100 or -101. For example, code -100 calls onCancelled, while code -103
     * with error 5002 calls showError(5002).
     */
    private void sendFailed(int errorCode) {
        logger.debug("errorCode:: sendFailedListener()" + errorCode);
        process.closeConnection();
        if (lastState == -100 || lastState == -101) {
            progressListener.onCancelled();
        } else {
            progressListener.showError(errorCode);
        }
    }

    /**
     * Ends setup successfully. In mode 501 the connection stays open, and for transaction type 74
     * tip status is not initialised. The listener receives lastState, so after code 103 it gets
     * showProgress(103).
     */
    private void proceedWithTransaction() {
        if (mode != 501) {
            process.closeConnection();
        }
        if (settings.getTransactionType() != 74) {
            process.initTipStatus();
        }
        progressListener.showProgress(lastState);
    }

    /**
     * Only reached for device-info success (105) in mode 501. After storing the versions from
     * track1 and track2, exactly one path runs. These are the day-first download (direct when
     * AppState isReady, otherwise after the merchant-details call), a status request when config
     * is flagged as required, an enquiry when an injection prompt is due and the transaction is
     * ready, or proceeding.
     */
    private void processDayFirstTransaction() {
        logger.info("ENTERING=> processDayFirstTransaction");
        settings.setPaymentResult(request.getConnection());
        settings.setAppVersion(state.getTrack1());
        settings.setOsVersion(state.getTrack2());
        if (transactionFlow.isDayFirstTransaction()) {
            if (settings.isReady()) {
                logger.debug("GOING TO PERFORM DAY FIRST TRANSACTION IN STANDALONE MODE");
                processDayFirstTxn();
            } else {
                logger.debug("GOING TO CALL MERCHANT DETAILS API DURING DAY FIRST TRANSACTION IN INTEGRATED MODE");
                // The listener is set before the request so that the reply reaches onSuccess or
                // onFailure, and both continue with processDayFirstTxn.
                merchantDetailsApi = ResponseHandler.parseValueListFlags();
                merchantDetailsApi.setListener(this);
                apiClient.getMerchantDetails();
            }
        } else if (settings.isMiuraConfigRequired()) {
            progressListener.setState(lastState);
            logger.debug("Going to call EMVConfiguration.");
            transactionFlow.sendStatusRequest(state);
        } else if (transactionFlow.isInjectionPromptRequired() && state.isReady()) {
            transactionFlow.sendEnquiryRequest(state);
        } else {
            logger.debug("GOING TO PERFORM TRANSACTION");
            proceedWithTransaction();
        }
        logger.info("EXITING=> processDayFirstTransaction()");
    }

    /**
     * Passes lastState to the listener, then starts the data-set download with false. It is shared
     * by the standalone branch and both merchant-details callbacks.
     */
    private void processDayFirstTxn() {
        logger.info("ENTERING=> processDayFirstTxn()");
        progressListener.setState(lastState);
        process.startDataSetsDownload(false);
        logger.info("EXITING=> processDayFirstTxn()");
    }

    /**
     * Success and failure lead to the same download, so the day-first step goes on whatever the
     * API returns; responseCode is unused.
     */
    @Override
    public void onSuccess(int responseCode) {
        logger.info("ENTERING=> apiResponseSuccess()");
        processDayFirstTxn();
        logger.info("EXITING=> apiResponseSuccess()");
    }

    /**
     * The state argument shadows the field, hence this.state for the Transaction. 505
     * reinitialises, keeping the previous ready flag, and sends a status request. 506 sends a
     * close request on the current transaction. 507 and any other value run the async firmware
     * query, including the call with 0 made after code 101.
     */
    public void startProcessing(int mode, int state) {
        this.mode = mode;
        switch (state) {
            case 505:
                // Read before init3 replaces the Transaction, since the new object would lose it;
                // it is false when no earlier Transaction exists.
                boolean ready = !CommonUtils.isNull(this.state) ? this.state.isReady() : false;
                init3();
                this.state.setReady(ready);
                process.init(this.state, request, loader, handler);
                transactionFlow.sendStatusRequest(this.state);
                break;
            case 506:
                // No init3 runs here, so this uses the Transaction and objects from an earlier
                // start.
                transactionFlow.sendCloseRequest(this.state);
                break;
            case 507:
                runConfigurationAsync();
                break;
            default:
                runConfigurationAsync();
                break;
        }
    }

    // Handles reader state changes on the handler's thread.
    @Override
    public void onResult(final Transaction state, final int stateCode, final int errorCode) {
        // lastState is written on the calling thread before the post, so helpers called from the
        // runnable see the newest recorded code.
        logger.debug("state in ConfigurationProcessListenerHandler :: " + stateCode);
        lastState = stateCode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (stateCode) {
                    case 100:
                        progressListener.onStarted();
                        break;
                    // Restarts the firmware query through startProcessing, keeping the current
                    // mode.
                    case 101:
                        startProcessing(mode, 0);
                        break;
                    // Both -100 and -101 end in onCancelled, because sendFailed sees lastState
                    // equal to them.
                    case -100:
                        sendFailed(errorCode);
                        break;
                    case -101:
                        sendFailed(errorCode);
                        break;
                    // Mode 508 sends a refund request. Every other mode ends by sending a reversal
                    // request: 501 at once, 504 at once for type 74 or after linking the device
                    // when processing, 503 after refreshing terminal state, and the rest directly.
                    case 99:
                        logger.info("FIRMWARE_VERSION_INFO_SUCCESS");
                        settings.setPaymentResult(request.getConnection());
                        settings.setAppVersion(state.getTrack1());
                        settings.setOsVersion(state.getTrack2());
                        transactionFlow.updateTerminalId(state);
                        if (mode == 508) {
                            transactionFlow.sendRefundRequest(state);
                            break;
                        }
                        if (mode == 501) {
                            transactionFlow.sendReversalRequest(state);
                            break;
                        }
                        if (mode == 504) {
                            if (settings.isProcessing()) {
                                transactionFlow.linkDeviceToTerminal();
                            }
                            if (settings.getTransactionType() == 74) {
                                transactionFlow.sendReversalRequest(state);
                                break;
                            }
                        }
                        if (mode == 503) {
                            transactionFlow.refreshTerminalState();
                        }
                        transactionFlow.sendReversalRequest(state);
                        break;
                    case -99:
                        logger.info("FIRMWARE_VERSION_INFO_FAILED");
                        progressListener.onFinished();
                        break;
                    // A ready transaction gets an update request when its mode's extra test
                    // passes: manual allowed for 501, manual allowed or upgrade required for 503,
                    // and no extra test for others. Otherwise a refund request is sent.
                    case 102:
                        logger.info("CONFIGURATION_SUCCESS");
                        switch (mode) {
                            case 501:
                                if (state.isReady() && settings.isManualAllowed()) {
                                    logger.info("GOING_TO_CONFIGURATION_SUCCESS_PERFORM_CTLS");
                                    transactionFlow.sendUpdateRequest(state);
                                } else {
                                    transactionFlow.sendRefundRequest(state);
                                }
                                break;
                            case 503:
                                if (state.isReady() && (settings.isManualAllowed()
                                        || transactionFlow.isUpgradeRequired())) {
                                    transactionFlow.sendUpdateRequest(state);
                                } else {
                                    transactionFlow.sendRefundRequest(state);
                                }
                                break;
                            default:
                                if (state.isReady()) {
                                    transactionFlow.sendUpdateRequest(state);
                                } else {
                                    transactionFlow.sendRefundRequest(state);
                                }
                                break;
                        }
                        break;
                    // Marking configuration as still required lets a later run see it;
                    // processDayFirstTransaction tests this flag.
                    case -102:
                        logger.info("CONFIGURATION_FAILED");
                        settings.setMiuraConfigRequired(true);
                        sendFailed(errorCode);
                        break;
                    case 103:
                        logger.info("RKI SUCCESS.");
                        proceedWithTransaction();
                        break;
                    case -103:
                        logger.info("RKI FAILED.");
                        sendFailed(errorCode);
                        break;
                    // Only mode 503 acts: an enabled transaction gets a settlement request,
                    // otherwise a close request. Other modes ignore both this code and -104.
                    case 104:
                        logger.info("IS KEY PRESENT SUCCESS.");
                        if (mode == 503) {
                            if (state.isEnabled()) {
                                transactionFlow.sendSettlementRequest(state);
                            } else {
                                transactionFlow.sendCloseRequest(state);
                            }
                        }
                        break;
                    case -104:
                        logger.info("IS KEY PRESENT FAILED.");
                        if (mode == 503) {
                            sendFailed(errorCode);
                        }
                        break;
                    // The track1 check leads to an initial request and the track2 check to a
                    // configuration request, each with attempts reset. In 504 and 503 they also
                    // set the config-required flag. Only when neither applies does the flow move
                    // on to download or merchant details. 501 delegates to
                    // processDayFirstTransaction.
                    case 105:
                        logger.info("GET_DEVICE_INFO_SUCCESS");
                        switch (mode) {
                            case 504:
                                if (keyValidator.isUpdateRequiredFrom715(state.getTrack1(), state.getMode())) {
                                    // With attempts at 0, code 107 reports no progress until the
                                    // count rises.
                                    state.setAttempts(0);
                                    settings.setMiuraConfigRequired(true);
                                    transactionFlow.sendInitialRequest(state);
                                } else if (keyValidator.isUpdateRequiredFrom153(state.getTrack2(),
                                        state.getMode())) {
                                    state.setAttempts(0);
                                    settings.setMiuraConfigRequired(true);
                                    transactionFlow.sendConfigurationRequest(state);
                                } else {
                                    progressListener.setState(lastState);
                                    // For type 74 the download happens only on the day's first
                                    // transaction. Otherwise checkSession true gives
                                    // download(false) and false gives download(true).
                                    if (settings.getTransactionType() == 74) {
                                        if (transactionFlow.isDayFirstTransaction()) {
                                            process.startDataSetsDownload(false);
                                        } else {
                                            logger.debug("DAY FIRST TRANSACTION IS COMPLETED FOR THE DAY");
                                            proceedWithTransaction();
                                        }
                                    } else if (deviceStatus.checkSession()) {
                                        process.startDataSetsDownload(false);
                                    } else {
                                        process.startDataSetsDownload(true);
                                    }
                                }
                                break;
                            case 503:
                                if (keyValidator.isUpdateRequiredFrom715(state.getTrack1(), state.getMode())) {
                                    state.setAttempts(0);
                                    settings.setMiuraConfigRequired(true);
                                    transactionFlow.sendInitialRequest(state);
                                } else if (keyValidator.isUpdateRequiredFrom153(state.getTrack2(),
                                        state.getMode())) {
                                    state.setAttempts(0);
                                    settings.setMiuraConfigRequired(true);
                                    transactionFlow.sendConfigurationRequest(state);
                                } else {
                                    progressListener.setState(lastState);
                                    // Debug mode overrides the session check and is cleared once.
                                    // With debug on and a valid session, getMerchantDetails is
                                    // called instead of the download.
                                    if (deviceStatus.checkSession() && !settings.isDebugMode()) {
                                        process.startDataSetsDownload(false);
                                    } else if (settings.isDebugMode()) {
                                        settings.setDebugMode(false);
                                        apiClient.getMerchantDetails();
                                    } else {
                                        process.startDataSetsDownload(true);
                                    }
                                }
                                break;
                            case 501:
                                processDayFirstTransaction();
                                break;
                            default:
                                // Same update checks as above, but without setting the
                                // config-required flag. When no update is needed, merchant details
                                // are fetched with no download.
                                if (keyValidator.isUpdateRequiredFrom715(state.getTrack1(), state.getMode())) {
                                    state.setAttempts(0);
                                    transactionFlow.sendInitialRequest(state);
                                } else if (keyValidator.isUpdateRequiredFrom153(state.getTrack2(),
                                        state.getMode())) {
                                    state.setAttempts(0);
                                    transactionFlow.sendConfigurationRequest(state);
                                } else {
                                    progressListener.setState(lastState);
                                    apiClient.getMerchantDetails();
                                }
                                break;
                        }
                        break;
                    case -105:
                        logger.info("GET_DEVICE_INFO_FAILED");
                        sendFailed(errorCode);
                        break;
                    // For each mode the tests are tried in order and the first match decides the
                    // next step.
                    case 108:
                        switch (mode) {
                            case 501:
                                if (settings.isSimulatedAllowed()) {
                                    logger.info("GOING TO PERFORM EMVConfiguration");
                                    transactionFlow.sendStatusRequest(state);
                                } else if (settings.isManualAllowed() && state.isReady()) {
                                    logger.info("GOING TO PERFORM CTLSConfiguration");
                                    process.performCtlsConfiguration(state);
                                } else if (transactionFlow.isInjectionPromptRequired()
                                        && state.isReady()) {
                                    transactionFlow.sendEnquiryRequest(state);
                                } else {
                                    logger.info("GOING TO PERFORM TRANSACTION");
                                    proceedWithTransaction();
                                }
                                break;
                            case 503:
                                if (settings.isSimulatedAllowed() || transactionFlow.isUpgradeRequired()) {
                                    transactionFlow.sendStatusRequest(state);
                                } else if (settings.isManualAllowed() && state.isReady()) {
                                    transactionFlow.sendUpdateRequest(state);
                                } else if (!CommonUtils.isBlank(terminalId)
                                        && !CommonUtils.equalsIgnoreCaseTrimmed(transactionFlow.getSleepTimeout(), terminalId))  {
                                    process.performMPIDynamicConfiguration(state);
                                } else {
                                    transactionFlow.sendVoidRequest(state);
                                }
                                break;
                            default:
                                transactionFlow.sendStatusRequest(state);
                                break;
                        }
                        break;
                    case 109:
                        // Proceeds only when the transaction is enabled, errorCode is exactly -100
                        // and no upgrade is required; any other combination sends a close request.
                        if (!state.isEnabled() || errorCode != -100
                                || transactionFlow.isUpgradeRequired()) {
                            transactionFlow.sendCloseRequest(state);
                        } else {
                            proceedWithTransaction();
                        }
                        break;
                    case 106:
                        transactionFlow.setInjectionPromptRequired(false);
                        process.performMPIDynamicConfiguration(state);
                        break;
                    case 111:
                        switch (mode) {
                            case 501:
                                settings.setMiuraConfigRequired(false);
                                // Continues when the stored flag is enabled; otherwise the reader
                                // gets a close request.
                                if (new PrefsStore().isSettingEnabled("KEY_INJECTED_STATUS_FLAG")) {
                                    proceedWithTransaction();
                                } else {
                                    progressListener.setState(lastState);
                                    transactionFlow.sendCloseRequest(state);
                                }
                                break;
                            case 508:
                                proceedWithTransaction();
                                break;
                            case 503:
                                // Saving terminalId as the sleep timeout makes the 108 comparison
                                // in mode 503 match next time.
                                transactionFlow.setSleepTimeout(terminalId);
                                progressListener.setState(lastState);
                                transactionFlow.sendVoidRequest(state);
                                break;
                            default:
                                progressListener.setState(lastState);
                                if (settings.getTransactionType() == 74) {
                                    settings.setMiuraConfigRequired(false);
                                    proceedWithTransaction();
                                } else {
                                    transactionFlow.sendCloseRequest(state);
                                }
                                break;
                        }
                        break;
                    // Only mode 501 acts on 112; other modes ignore it.
                    case 112:
                        switch (mode) {
                            case 501:
                                transactionFlow.setInjectionPromptRequired(false);
                                proceedWithTransaction();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Like -102, both -106 and -111 mark config as required before failing.
                    case -106:
                        settings.setMiuraConfigRequired(true);
                        sendFailed(errorCode);
                        break;
                    case -111:
                        settings.setMiuraConfigRequired(true);
                        sendFailed(errorCode);
                        break;
                    // Only -109 goes through handleFailure, which may continue instead of failing.
                    case -109:
                        handleFailure(errorCode);
                        break;
                    case -108:
                        sendFailed(errorCode);
                        break;
                    // Progress is reported only in modes 502 to 504 and only when attempts exceed
                    // 0. Exactly 100 attempts clears the secure flag and reports state 0; any
                    // other positive count reports lastState.
                    case 107:
                        switch (mode) {
                            case 502:
                            case 503:
                            case 504:
                                if (state.getAttempts() > 0) {
                                    if (state.getAttempts() == 100) {
                                        state.setSecure(false);
                                        progressListener.setState(0);
                                    } else {
                                        progressListener.setState(lastState);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -112:
                        sendFailed(errorCode);
                        break;
                    // Unlisted codes send nothing and report nothing.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Must be set before results arrive, because the posted branches and helpers call it without a
     * null check.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Blank values are ignored and leave the previous id. Others go through Integer.parseInt, so
     * "0030" becomes "30", and the result is pushed to PedConfigUtility as the sleep timeout.
     * Non-numeric text makes parseInt throw NumberFormatException.
     */
    public void setTerminalId(String terminalId) {
        if (!CommonUtils.isBlank(terminalId)) {
            this.terminalId = "" + Integer.parseInt(terminalId);
            PedConfigUtility.getInstance().setPedSleepTimeout(this.terminalId);
        }
    }

    /**
     * Does nothing if init3 never ran and process is still null. Otherwise it unregisters this
     * object from process and closes the connection; the instance remains and can be started
     * again.
     */
    public void release() {
        if (!CommonUtils.isNull(process)) {
            process.removeListener(this);
            process.closeConnection();
        }
    }

    /**
     * Same continuation as onSuccess; responseCode is ignored.
     */
    @Override
    public void onFailure(int responseCode) {
        logger.info("ENTERING=> apiResponseFailed()");
        processDayFirstTxn();
        logger.info("EXITING=> apiResponseFailed()");
    }

}
