/*
 * Runs card reader configuration work through one shared singleton: OS and MPI upgrades,
 * configuration file pushes, RKI key change, key and device queries, and download of four cached
 * datasets from a web service. A caller runs init with the transaction, reader client,
 * TransactionController and Handler, registers one ResponseListener, then calls a perform or get
 * method. That method stores an operation code in the static operation field and sends the first
 * request. Reader progress returns through onStateChanged and web-service replies through the
 * WebServiceListener callbacks; these read operation, config, configurationFiles, fileIndex and
 * dataSetStatus to pick the next request. A finished run reports through onResult with an
 * operation-specific positive code on success or negative code on failure.
 */
package com.torbetix.wptmobile.configuration;

import android.content.Context;
import android.os.Handler;

import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.response.ItemDetail;
import com.torbetix.evt.webservice.response.TransactionFlags;
import com.torbetix.evt.webservice.request.NameValuePair;
import com.torbetix.core.bluetooth.CardReaderClient;
import com.torbetix.transaction.DataEntry;
import com.torbetix.transaction.StateListener;
import com.torbetix.transaction.Transaction;
import com.torbetix.transaction.TransactionController;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.EftDatasetHandler;
import com.torbetix.wptmobile.listener.PageListener;
import com.torbetix.wptmobile.listener.ResponseListener;
import com.torbetix.wptmobile.listener.WebServiceListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PedConfigUtility;
import com.torbetix.wptmobile.util.PrefsStore;
import com.torbetix.wptmobile.util.TerminalManager;

import org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import yes.worldpaytotal.R;

/**
 * The class will act as a common config process handler for os, mpi and all the configuration steps.
 */
@SuppressWarnings("unused")
public class ConfigurationProcessHandler implements StateListener, PageListener, WebServiceListener {

    /**
     * Created on the first getInstance call and reused until destroy sets it back to null. The
     * next getInstance then builds an object whose instance fields are at their defaults, while
     * the static operation code carries over.
     */
    private static ConfigurationProcessHandler instance = null;
    /**
     * EftDatasetHandler that issues every web-service request. init, performRKI and the perform
     * and get methods that use it assign it from EftDatasetHandler.getInstance(), and init and
     * performRKI register this object through setListener(this). sendFailedListener, and
     * sendSuccessListener for operation 4, call clearListener on it.
     */
    private EftDatasetHandler configurationManager = null;
    /**
     * Transaction shared with the reader. File sends write its reference, data and text before
     * authorise, onStateChanged reads its status, handleProcess reads its reference, and it is the
     * first argument of every onResult call.
     */
    private Transaction config;
    /**
     * addListener clears the list before adding, so it holds at most one listener and every result
     * goes to element 0.
     */
    private ArrayList<ResponseListener> listeners = new ArrayList<>();
    /**
     * Third onResult argument for operations 3, 4 and 8 to 12 on failure, and for operation 10 on
     * success. init resets it to -1, so an operation that fails without setting it reports -1.
     */
    private int resultCode = -1;

    private final int configurationState = 3;
    private final int rkiState = 4;
    private final int firmwareState = 5;
    private final int keyPresentState = 6;
    private final int deviceInfoState = 7;
    private final int ctlsState = 8;
    private final int dataSetsState = 9;
    private final int keyStatusState = 10;
    private final int mpiDynamicState = 11;
    private final int ctlsPromptsState = 12;
    /**
     * Static code of the running operation: 1 MPI update, 2 OS update, 3 configuration, 4 RKI, 5
     * firmware info, 6 key presence, 7 device info, 8 CTLS configuration, 9 dataset download, 10
     * key status, 11 MPI dynamic file, 12 CTLS prompts. It selects the branches of handleProcess,
     * manageConfigurationAndRKI, both report methods and getOSMPIString. init does not reset it.
     */
    private static int operation = 0;

    /**
     * Local file store from PedConfigUtility.getInstance(), fetched again before each local file
     * is read.
     */
    private PedConfigUtility fileStore = null;
    /**
     * Reader client whose connection closeConnection disconnects; set by init.
     */
    private CardReaderClient connection = null;
    /**
     * File list from the last EMV configuration ex, CTLS configuration or key change reply.
     * initiateConfigurationFiles sends element 0, and each manageConfigurationAndRKI call moves
     * fileIndex past the file just accepted.
     */
    private ItemDetail[] configurationFiles = null;
    /**
     * Cursor into configurationFiles. For operation 8 it runs up to two past the end, where
     * positions length+1 and length+2 stand for the local logo and contactless files.
     */
    private int fileIndex = 0;
    private PrefsStore preferences = null;
    /**
     * Key change parameters that manageRKIProcess builds from the config entries, one pair per
     * entry in the same order.
     */
    private NameValuePair[] configurationKeyPair = null;
    /**
     * Handler given to init; sendOSAndMPIUpdateStatus posts the delayed upgrade success on it.
     */
    private Handler handler = null;
    private final Logger log = LogConfigurator.getLogger("ConfigurationProcessHandler=>");
    /**
     * Controller that carries every reader request (authorise, begin, beginWithFlag, complete,
     * finish, abort, cancel); only init sets it.
     */
    private TransactionController requestSender;
    /**
     * Name of an MPI install file found in the list. It is skipped in list order, sent once after
     * the last listed file, and then cleared together with its content.
     */
    private String pendingFileName = null;
    private String pendingFileContent = null;
    /**
     * Set by startDataSetsDownload; manageForceDataSetDownload consumes it once a status reply
     * arrives, and init clears it.
     */
    private boolean forceDataSetDownload = false;
    /**
     * Header of the last EFT dataset status reply. Its signatureRequired, pinRequired, offline and
     * refunded flags mark the acquirer, issuer, merchant and EMV configuration datasets as still
     * to fetch, and each dataset callback clears its own flag.
     */
    private TransactionFlags dataSetStatus = null;
    /**
     * Set by callRenewSession; onPageChanged clears its listeners before acting on the outcome.
     */
    private RenewSessionHandler renewSessionHandler = null;
    boolean enabled = false;

    /**
     * Constructor: Should not be able to instantiate this class.
     */
    private ConfigurationProcessHandler() {
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static ConfigurationProcessHandler getInstance() {
        if (CommonUtils.isNull(instance)) {
            instance = new ConfigurationProcessHandler();
        }

        return instance;
    }

    /**
     * Start hard reset.
     */
    private void performHardReset(final int timeDelay) {
        // With no config nothing is sent and only the exit line is logged.
        if (!CommonUtils.isNull(config)) {
            log.debug("ENTERING=> performHardReset()");
            // The delay travels in the payload length of config before beginWithFlag.
            // handleProcess passes 90000 for the matching MPI file names, 140000 for the matching
            // OS names and 30000 for operations 11 and 12.
            config.setPayloadLength(timeDelay);
            requestSender.beginWithFlag(config);
        }

        log.debug("EXITING=> performHardReset()");
    }

    /**
     * Cache the results in preferences.
     *
     * @param key    the key
     * @param result the result
     */
    private void storeDataSet(final PrefsStore preferences, final Object result, final String key) {
        // Called with the response section of a dataset reply and one of ACQUIRERDATASET,
        // ISSUERDATASET, MERCHANTDATASET or EMVCONFIGURATIONDATASET as key.
        preferences.clearDataSet(key);
        preferences.storeDataSet(key, result);
    }

    private void sendNamedFile(final String filename) {
        fileStore = PedConfigUtility.getInstance();
        // The local store is searched under the lower-cased name, where Locale.US keeps the case
        // mapping fixed whatever the device locale, while the reference keeps the given spelling.
        // "MPI-Dynamic.cfg" is read as "mpi-dynamic.cfg" but sent with reference
        // "MPI-Dynamic.cfg".
        final byte[] configurationFile = normalizeLineEndings(fileStore.getImageByteArray(filename.toLowerCase(Locale.US)));

        config.setReference(filename);
        config.setData(configurationFile);
        config.setText(null);
        // Text is cleared so that only reference and data describe the file. Progress then arrives
        // in onStateChanged: state 114 leads to handleProcess and state 116 to the final report.
        requestSender.authorise(config);
    }

    private byte[] normalizeLineEndings(byte[] input) {
        String output = "";
        // A null or empty input yields a zero-length array, not null. Decoding and encoding both
        // use the platform default charset. Each CRLF pair becomes LF and a lone CR stays, so
        // "a\r\nb" (4 bytes) becomes "a\nb" (3 bytes).
        if (input != null && input.length > 0) {
            final String content = new String(input);
            output = content.replaceAll("\r\n", "\n");
        }
        return output.getBytes();
    }

    /**
     * Call renew session.
     *
     * @param apiCode the api code
     */
    private void callRenewSession(final int apiCode) {
        log.debug("ENTERING=> callRenewSession()");
        // The renew handler is a shared singleton, so this object adds itself as listener before
        // asking. The outcome arrives in onPageChanged, which resends the request named by apiCode
        // when the status is 0.
        renewSessionHandler = RenewSessionHandler.getInstance();
        renewSessionHandler.addListener(this);
        renewSessionHandler.renewSession(apiCode);
        log.debug("EXITING=> callRenewSession()");
    }

    /**
     * Handle exception.
     */
    private void handleException(final int statusCode, final int apiCode) {
        log.debug("ENTERING=> handleException()");
        // statusCode is the mode of the failed web-service reply, and apiCode names the request
        // that failed. Only 40 keeps the run going: it renews the session and, on success, sends
        // the same request again. 3, 6 and 10 record error 51 and report 6000; 5002 and 5003
        // record error 52 and report their own value; 5005 reports itself without recording;
        // anything else reports 5034.
        switch (statusCode) {
            case 3:
            case 6:
            case 10:
                log.error("Exception Status Code is :: 3, 6, 10");
                recordErrorStatus(51);
                resultCode = 6000;
                sendFailedListener();
                break;

            case 40:
                log.error("Exception Status Code is :: 40");
                callRenewSession(apiCode);
                break;

            case 5002:
                log.error("Exception Status Code is :: 5002");
                recordErrorStatus(52);
                resultCode = 5002;
                sendFailedListener();
                break;

            case 5003:
                log.error("Exception Status Code is :: 5003");
                recordErrorStatus(52);
                resultCode = 5003;
                sendFailedListener();
                break;

            case 5005:
                resultCode = 5005;
                sendFailedListener();
                break;

            default:
                log.error("Exception in default case");
                resultCode = 5034;
                sendFailedListener();
                break;
        }
        log.debug("ENTERING=> handleException()");
    }

    /**
     * Handle success on session renew based on api call.
     *
     * @param apiCode the api code
     */
    private void handleRenewSessionSuccess(final int apiCode) {
        log.debug("ENTERING=> handleRenewSessionSuccessResponse()");

        // Resends the request that failed with status 40, chosen by the apiCode its callback
        // passed to handleException: 51 dataset status, 52 issuer, 53 acquirer, 54 merchant, 55
        // key status, 56 EMV configuration, 57 EMV configuration ex, 58 CTLS configuration, 59 key
        // change. Any other apiCode sends and reports nothing.
        switch (apiCode) {

            case 51:
                log.info("API_CODE_GET_EFTDATASET_STATUS_EX");
                // Dataset status is the only retry that passes config, matching how
                // startDataSetsDownload sent it.
                configurationManager.callEftDatasetStatus(config);
                break;

            case 52:
                log.info("API_CODE_GET_ISSUER_DATASET");
                configurationManager.requestIssuerDataset();
                break;

            case 53:
                log.info("API_CODE_GET_AQUIRER_DATASET");
                configurationManager.requestAcquirerDataset();
                break;
            case 54:
                log.info("API_CODE_GET_MERCHANT_DATASET");
                configurationManager.requestMerchantDataset();
                break;
            case 55:
                log.info("API_CODE_GET_KEY_STATUS");
                configurationManager.requestKeyStatusEx();
                break;
            case 56:
                log.info("API_CODE_GET_EMV_CONFIGURATION");
                configurationManager.requestEmvConfiguration();
                break;
            case 57:
                log.info("API_CODE_GET_EMV_CONFIGURATION_EX");
                configurationManager.requestEmvConfigurationEx();
                break;
            case 58:
                log.info("API_CODE_GET_CTLS_CONFIGURATION");
                configurationManager.requestCtlsConfiguration();
                break;
            case 59:
                log.info("API_CODE_GET_KEY_CHANGE");
                // Key change is retried by rebuilding the pairs from the config entries, not by
                // reusing configurationKeyPair.
                manageRKIProcess();
                break;
        }
        log.debug("EXITING=> handleRenewSessionSuccessResponse()");
    }

    /**
     * Record error status.
     *
     * @param errorCode the error code
     */
    private void recordErrorStatus(final int errorCode) {
        final AppState appState = AppState.getInstance();
        // The condition reduces to this: skip the record only when the app state is ready and its
        // input request is blank. When not ready, or ready with an input request present, the
        // error code is stored.
        if (!appState.isReady() || (appState.isReady() && !CommonUtils.isBlank(appState.getInputRequest()))) {
            appState.setLastErrorCode(errorCode);
        }
    }

    /**
     * Manage RKI process.
     */
    private void manageRKIProcess() {
        // Each DataEntry in config becomes one name/value pair, in order, and the pairs go out as
        // a key change whose reply lands in onTerminalResponse. With no entries the run fails at
        // once, with -103 under RKI.
        if (!CommonUtils.isNull(config.getEntries()) && config.getEntries().length > 0) {
            log.debug("ENTERING=> manageRKIProcess()");
            final DataEntry[] inputVector = config.getEntries();

            configurationKeyPair = new NameValuePair[inputVector.length];
            for (int index = 0; index < inputVector.length; index++) {
                configurationKeyPair[index] = new NameValuePair();
                configurationKeyPair[index].setName(inputVector[index].getKey());
                configurationKeyPair[index].setValue(inputVector[index].getValue());
            }

            configurationManager.requestKeyChange(configurationKeyPair);
        } else {
            log.info("configurationFiles is null::");
            sendFailedListener();
        }

        log.debug("EXITING=> manageRKIProcess()");
    }

    /**
     * Send progress update status.
     */
    private void sendOSAndMPIUpdateStatus() {
        log.debug("ENTERING=> sendOSAndMPIUpdateStatus()");

        closeConnection();
        connection.getConnection().setState(0);
        // The success report waits on the Handler from init: 75000 ms for MPI (operation 1) and
        // 100000 ms for OS (operation 2). Without a Handler nothing is posted and no result
        // reaches the listener.
        int delay = 75000;
        if (operation == 2) {
            delay = 100000;
        }

        if (!CommonUtils.isNull(handler)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendSuccessListener();
                }
            }, delay);
        }

        log.debug("EXITING=> sendOSAndMPIUpdateStatus()");
    }

    /**
     * Send failed listener.
     */
    private void sendFailedListener() {
        log.debug("ENTERING=> sendFailedListener()");

        // Nothing is reported when no listener is registered. Before reporting, this object is
        // unregistered from the EftDatasetHandler and from config; init or performRKI registers it
        // again.
        if (!CommonUtils.isNull(listeners) && listeners.size() > 0) {
            configurationManager.clearListener();

            if (!CommonUtils.isNull(config)) {
                config.removeListener(this);
            }

            // Each operation maps to a fixed code: 1 -100, 2 -101, 3 -102, 4 -103, 5 -99, 6 -104,
            // 7 -105, 8 -106, 9 -108, 10 -109, 11 -111, 12 -112. A dataset download whose status
            // reply has status 3 reports (config, -108, 3). Operation 0 or any other value reports
            // nothing.
            switch (operation) {
                case 1:
                    listeners.get(0).onResult(config, -100, 0);
                    break;
                case 2:
                    listeners.get(0).onResult(config, -101, 0);
                    break;
                case 3:
                    listeners.get(0).onResult(config, -102, resultCode);
                    break;
                case 4:
                    listeners.get(0).onResult(config, -103, resultCode);
                    break;
                case 5:
                    listeners.get(0).onResult(config, -99, 0);
                    break;
                case 6:
                    listeners.get(0).onResult(config, -104, 0);
                    break;
                case 7:
                    listeners.get(0).onResult(config, -105, 0);
                    break;
                case 8:
                    listeners.get(0).onResult(config, -106, resultCode);
                    break;
                case 9:
                    listeners.get(0).onResult(config, -108, resultCode);
                    break;
                case 10:
                    listeners.get(0).onResult(config, -109, resultCode);
                    break;
                case 11:
                    listeners.get(0).onResult(config, -111, resultCode);
                    break;
                case 12:
                    listeners.get(0).onResult(config, -112, resultCode);
                    break;
                default:
                    break;
            }
        } else {
            log.info("mListeners is null or 0 in sendFailedListener()::");
        }
        log.debug("EXITING=> sendFailedListener()");
    }

    /**
     * Send success listener.
     */
    private void sendSuccessListener() {
        log.debug("ENTERING=> sendSuccessListener()");
        // Mirrors sendFailedListener with positive codes 100, 101, 102, 103, 99, 104, 105, 106,
        // 108, 109, 111 and 112 for operations 1 to 12. The EftDatasetHandler and config listeners
        // stay in place, except that operation 4 clears the handler's listener first.
        if (!CommonUtils.isNull(listeners) && listeners.size() > 0) {
            switch (operation) {
                case 1:
                    listeners.get(0).onResult(config, 100, 0);
                    break;
                case 2:
                    listeners.get(0).onResult(config, 101, 0);
                    break;
                case 3:
                    listeners.get(0).onResult(config, 102, 0);
                    break;
                case 4:
                    configurationManager.clearListener();
                    listeners.get(0).onResult(config, 103, 0);
                    break;
                case 5:
                    listeners.get(0).onResult(config, 99, 0);
                    break;
                case 6:
                    listeners.get(0).onResult(config, 104, 0);
                    break;
                case 7:
                    listeners.get(0).onResult(config, 105, 0);
                    break;
                case 8:
                    listeners.get(0).onResult(config, 106, 0);
                    break;
                case 9:
                    listeners.get(0).onResult(config, 108, 0);
                    break;
                case 10:
                    // resultCode here is 100 or -100 as set by onCancelled, so the third argument,
                    // not the second, carries the key result.
                    listeners.get(0).onResult(config, 109, resultCode);
                    break;
                case 11:
                    // The reader is disconnected first and the result is delayed, 20000 ms here
                    // and 1000 ms for operation 12, on a new Handler bound to the calling thread's
                    // Looper. listeners.get(0) is read when the runnable runs, so the listener has
                    // to be registered at that moment.
                    closeConnection();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listeners.get(0).onResult(config, 111, 0);
                        }
                    }, 20000);
                    break;
                case 12:
                    closeConnection();
                    final Handler delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listeners.get(0).onResult(config, 112, 0);
                        }
                    }, 1000);
                    break;
                default:
                    break;
            }
        } else {
            log.info("mListeners is null or 0 in sendSuccessListener()::");
        }
        log.debug("EXITING=> sendSuccessListener()");
    }

    /**
     * Handle process.
     */
    private void handleProcess() {
        // Runs when the reader reports state 114 with status 0, and chooses the next step from
        // operation.
        log.debug("ENTERING=> handleProcess() :: " + operation);
        switch (operation) {
            case 1:
                // config's reference is compared, trimmed and ignoring case, with two pairs of
                // fixed names. After the first name of a pair, the transaction is refilled for the
                // "CONFIG" stage and authorised again. After the second name, a hard reset with
                // 90000 ms is started, but only when a listener is registered. Any other reference
                // does nothing further.
                if (CommonUtils.equalsIgnoreCaseTrimmed(config.getReference(), "M000-TESTMPI-V1-53.tar.gz")) {
                    config = TerminalManager.getInstance().fillUpgradeInfo(config, "UPGRADE_MPI", "CONFIG");
                    requestSender.authorise(config);
                } else if (CommonUtils.equalsIgnoreCaseTrimmed(config.getReference(), "M000-TESTMPI-Vx-x-CONF46-V4.tar.gz")) {
                    if (!CommonUtils.isNull(listeners) && listeners.size() > 0) {
                        performHardReset(90000);
                    }
                } else if (CommonUtils.equalsIgnoreCaseTrimmed(config.getReference(), "M000-MPI-V1-53.tar.gz")) {
                    config = TerminalManager.getInstance().fillUpgradeInfo(config, "UPGRADE_MPI", "CONFIG");
                    requestSender.authorise(config);

                } else if (CommonUtils.equalsIgnoreCaseTrimmed(config.getReference(), "M000-MPI-Vx-x-CONF46-V4.tar.gz")) {
                    if (!CommonUtils.isNull(listeners) && listeners.size() > 0) {
                        performHardReset(90000);
                    }
                }
                break;

            case 2:
                // OS follows the same pattern with its own names and a 140000 ms hard reset.
                if (CommonUtils.equalsIgnoreCaseTrimmed(config.getReference(), "M000-TESTOS-V7-15.tar.gz")) {
                    config = TerminalManager.getInstance().fillUpgradeInfo(config, "UPGRADE_OS", "CONFIG");
                    requestSender.authorise(config);
                } else if (CommonUtils.equalsIgnoreCaseTrimmed(config.getReference(), "M000-TESTOSUPDATE-V1-7.tar.gz")) {
                    if (!CommonUtils.isNull(listeners) && listeners.size() > 0) {
                        performHardReset(140000);
                    }
                } else if (CommonUtils.equalsIgnoreCaseTrimmed(config.getReference(), "M000-OS-V7-15.tar.gz")) {
                    config = TerminalManager.getInstance().fillUpgradeInfo(config, "UPGRADE_OS", "CONFIG");
                    requestSender.authorise(config);
                } else if (CommonUtils.equalsIgnoreCaseTrimmed(config.getReference(), "M000-OSUPDATE-V1-7.tar.gz")) {
                    if (!CommonUtils.isNull(listeners) && listeners.size() > 0) {
                        performHardReset(140000);
                    }
                }
                break;
            case 3:
                // Configuration, RKI and CTLS runs move on to the next step of the file list.
                manageConfigurationAndRKI(config);
                break;
            case 4:
                manageConfigurationAndRKI(config);
                break;
            case 8:
                manageConfigurationAndRKI(config);
                break;
            case 11:
            case 12:
                // Single-file operations reset the reader once the file is accepted; the final
                // report follows with state 116.
                performHardReset(30000);
                break;
            default:
                break;
        }
        log.debug("EXITING=> handleProcess()");
    }

    /**
     * Starts a file run at element 0, clearing the cursor and any held install file. Each later
     * file is sent by manageConfigurationAndRKI once the reader accepts the previous one. A null
     * or empty list sends and reports nothing, which is why every caller checks the length first.
     */
    private void initiateConfigurationFiles() {
        log.debug("ENTERING=> initiateConfigurationFiles()");
        try {
            if (!CommonUtils.isNull(configurationFiles) && configurationFiles.length > 0) {
                fileIndex = 0;
                pendingFileName = null;
                pendingFileContent = null;
                if (CommonUtils.equalsIgnoreCaseTrimmed(configurationFiles[fileIndex].getName(), "M000-TESTMPI-Vx-x-INST-V3.tar.gz")
                        || CommonUtils.equalsIgnoreCaseTrimmed(configurationFiles[fileIndex].getName(), "M000-MPI-Vx-x-INST-V3.tar.gz")) {

                    // The MPI install file is held back and sent after all other files.
                    pendingFileName = configurationFiles[fileIndex].getName();
                    pendingFileContent = configurationFiles[fileIndex].getValue();

                    // Recursing moves fileIndex to 1 and sends that element instead; with a
                    // one-element list the recursion reaches the end and sends the held file
                    // straight away.
                    manageConfigurationAndRKI(config);
                } else if (CommonUtils.equalsIgnoreCaseTrimmed(configurationFiles[fileIndex].getName(), "ctls-prompts.txt")) {
                    final String filename = configurationFiles[fileIndex].getName();
                    fileStore = PedConfigUtility.getInstance();
                    final byte[] configurationFile = normalizeLineEndings(fileStore.getImageByteArray("ctls-prompts.txt"));
                    config.setReference(filename);
                    config.setData(configurationFile);
                    config.setText(null);
                    requestSender.authorise(config);
                } else {
                    final String filename = configurationFiles[fileIndex].getName();
                    final String data = configurationFiles[fileIndex].getValue();
                    config.setReference(filename);
                    // Other files send the item's value as ISO-8859-1, one byte per character;
                    // characters above U+00FF are replaced by '?'.
                    config.setData(data.getBytes("ISO-8859-1"));
                    config.setText(null);
                    requestSender.authorise(config);
                }
            }
        } catch (UnsupportedEncodingException e) {
            log.error("UnsupportedEncodingException in handlectlsemvConfigurationResponse():: " + e);
            sendFailedListener();
        }

        log.debug("EXITING=> initiateConfigurationFiles()");
    }

    /**
     * Call next data set.
     */
    private void callNextDataSet() {
        // Requests at most one dataset per call, in the fixed order acquirer, issuer, merchant,
        // EMV configuration, taking the first whose dataSetStatus flag or saved preference flag is
        // set. Each dataset callback clears both flags and calls back here. Example: with only
        // pinRequired and refunded set, issuer is fetched, then EMV configuration, then success
        // 108 under operation 9. Without a status header nothing happens.
        if (CommonUtils.isNull(preferences)) {
            preferences = new PrefsStore();
        }
        log.debug("ENTERING=> callNextDataSet()");
        log.info("KEY_PREF_DATA_SETS_ACQUIRER :: " + preferences.isPreferenceSet("ACQUIRERDATASETUPDATE"));
        log.info("KEY_PREF_DATA_SETS_ISSUER :: " + preferences.isPreferenceSet("ISSUERDATASETUPDATE"));
        log.info("KEY_PREF_DATA_SETS_MERCHANT :: " + preferences.isPreferenceSet("MERCHANTDATASETUPDATE"));
        log.info("KEY_PREF_DATA_SETS_EMV_CONFIG :: " + preferences.isPreferenceSet("EMVCONFIGURATIONDATASETUPDATE"));

        if (!CommonUtils.isNull(dataSetStatus)) {
            if (dataSetStatus.isSignatureRequired() || preferences.isPreferenceSet("ACQUIRERDATASETUPDATE")) {
                configurationManager.requestAcquirerDataset();
            } else if (dataSetStatus.isPinRequired() || preferences.isPreferenceSet("ISSUERDATASETUPDATE")) {
                configurationManager.requestIssuerDataset();
            } else if (dataSetStatus.isOffline() || preferences.isPreferenceSet("MERCHANTDATASETUPDATE")) {
                configurationManager.requestMerchantDataset();
            } else if (dataSetStatus.isRefunded() || preferences.isPreferenceSet("EMVCONFIGURATIONDATASETUPDATE")) {
                configurationManager.requestEmvConfiguration();
            } else {
                log.info("NO DATASETS UPDATE REQUIRE, EVERYTHING IS UPTO DATE");
                sendSuccessListener();
            }
        }
        log.debug("EXITING=> callNextDataSet()");
    }

    /**
     * Manage configuration.
     */
    private void manageConfigurationAndRKI(final Transaction config) {
        // Advances a file run after the reader accepted the previous file. fileIndex is
        // incremented before use, so the first call after initiateConfigurationFiles handles
        // element 1. Any exception is only logged, and no result is reported.
        log.debug("ENTERING=> manageConfigurationAndRKI()");
        this.config = config;
        try {
            fileIndex++;
            switch (operation) {
                case 8:
                case 3:
                    // Inside the list, an MPI install file is set aside and the call recurses to
                    // the next element, ctls-prompts.txt comes from the local store, and any other
                    // item sends its value.
                    if (fileIndex < configurationFiles.length) {
                        if (CommonUtils.equalsIgnoreCaseTrimmed(configurationFiles[fileIndex].getName(), "M000-TESTMPI-Vx-x-INST-V3.tar.gz")
                                || CommonUtils.equalsIgnoreCaseTrimmed(configurationFiles[fileIndex].getName(), "M000-MPI-Vx-x-INST-V3.tar.gz")) {

                            pendingFileName = configurationFiles[fileIndex].getName();
                            pendingFileContent = configurationFiles[fileIndex].getValue();

                            manageConfigurationAndRKI(config);
                        } else if (CommonUtils.equalsIgnoreCaseTrimmed(configurationFiles[fileIndex].getName(), "ctls-prompts.txt")) {
                            final String filename = configurationFiles[fileIndex].getName();
                            fileStore = PedConfigUtility.getInstance();
                            final byte[] configurationFile = normalizeLineEndings(fileStore.getImageByteArray("ctls-prompts.txt"));
                            config.setReference(filename);
                            config.setData(configurationFile);
                            config.setText(null);
                            requestSender.authorise(config);
                        } else {
                            final String filename = configurationFiles[fileIndex].getName();
                            final String data = configurationFiles[fileIndex].getValue();
                            this.config.setReference(filename);
                            this.config.setData(data.getBytes("ISO-8859-1"));
                            config.setText(null);
                            requestSender.authorise(this.config);
                        }
                    } else if ((fileIndex == configurationFiles.length) && !CommonUtils.isBlank(pendingFileName) && !CommonUtils.isBlank(pendingFileContent)) {
                        // After the list, a held install file goes out once, at fileIndex equal to
                        // the length.
                        this.config.setReference(pendingFileName);
                        this.config.setData(pendingFileContent.getBytes("ISO-8859-1"));
                        this.config.setText(null);
                        requestSender.authorise(this.config);
                        pendingFileName = null;
                        pendingFileContent = null;
                    } else if ((operation == 8) && (fileIndex == configurationFiles.length)) {
                        manageConfigurationAndRKI(config);
                    } else if ((operation == 8) && (fileIndex == configurationFiles.length + 1)) {
                        fileStore = PedConfigUtility.getInstance();
                        final byte[] configurationFile = fileStore.getImageByteArray("ctls-logo.bmp");
                        config.setReference("ctls-logo.bmp");
                        config.setData(configurationFile);
                        config.setText(null);
                        requestSender.authorise(config);
                    } else if ((operation == 8) && (fileIndex == configurationFiles.length + 2)) {
                        fileStore = PedConfigUtility.getInstance();
                        final byte[] configurationFile = normalizeLineEndings(fileStore.getImageByteArray("temp-contactless-UK.cfg"));
                        config.setReference("temp-contactless-UK.cfg");
                        config.setData(configurationFile);
                        config.setText(null);
                        requestSender.authorise(config);
                    } else if ((operation == 8) && CommonUtils.equalsIgnoreCaseTrimmed(config.getReference(), "temp-contactless-UK.cfg")) {
                        sendSuccessListener();
                    } else {
                        // For configuration (operation 3) the run ends as soon as the list and any
                        // held file are done, reporting 102.
                        sendSuccessListener();
                    }

                    break;
                case 4:
                    // RKI sends each file's value as ISO-8859-1. Once the list is exhausted,
                    // cancel is called on the controller; a later state 115 with status 0 is the
                    // only success path for operation 4 in onStateChanged.
                    if (fileIndex < configurationFiles.length) {
                        final String filename = configurationFiles[fileIndex].getName();
                        final String data = configurationFiles[fileIndex].getValue();
                        operation = 4;
                        this.config.setReference(filename);
                        this.config.setData(data.getBytes("ISO-8859-1"));
                        this.config.setText(null);
                        requestSender.authorise(this.config);
                    } else {
                        requestSender.cancel(config);
                    }
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            log.error("Exception in manageConfiguration :: " + e);
        }

        log.debug("EXITING=> manageConfigurationAndRKI()");
    }

    /**
     * Manage force data set download.
     */
    private void manageForceDataSetDownload() {
        log.debug("ENTERING=> manageForceDataSetDownload()");
        // Sets all four flags so that callNextDataSet fetches every dataset. The force flag is
        // consumed only when a status header exists to apply it to.
        if (forceDataSetDownload) {
            if (!CommonUtils.isNull(dataSetStatus)) {
                forceDataSetDownload = false;
                dataSetStatus.setSignatureRequired(true);
                dataSetStatus.setRefunded(true);
                dataSetStatus.setPinRequired(true);
                dataSetStatus.setOffline(true);
            }
        }
        log.debug("EXITING=> manageForceDataSetDownload()");
    }

    /**
     * Save data set update flags.
     */
    private void saveDataSetUpdateFlags() {
        // Only flags that are true are written, so a flag already saved as pending is never
        // cleared here; only the matching dataset callback clears it. Because callNextDataSet also
        // checks these preferences, a dataset left unfetched is requested again on a later
        // download.
        if (CommonUtils.isNull(preferences)) {
            preferences = new PrefsStore();
        }
        if (!CommonUtils.isNull(dataSetStatus)) {
            if (dataSetStatus.isSignatureRequired()) {
                preferences.storeFlag("ACQUIRERDATASETUPDATE", dataSetStatus.isSignatureRequired());
            }

            if (dataSetStatus.isOffline()) {
                preferences.storeFlag("MERCHANTDATASETUPDATE", dataSetStatus.isOffline());
            }

            if (dataSetStatus.isPinRequired()) {
                preferences.storeFlag("ISSUERDATASETUPDATE", dataSetStatus.isPinRequired());
            }

            if (dataSetStatus.isRefunded()) {
                preferences.storeFlag("EMVCONFIGURATIONDATASETUPDATE", dataSetStatus.isRefunded());
            }
        }
    }

    /**
     * Get the display string based on the current operation.
     *
     * @param context
     * @return the OS and MPI String.
     */
    public String getOSMPIString(final Context context) {
        // For MPI and OS upgrades, builds three line breaks, the value of config.getAttempts(), a
        // percent sign and the localized wait text. Attempts 40 gives "\n\n\n40 % " followed by
        // the text. Other operations get an empty string.
        log.debug("ENTERING=> getOSMPIString()");
        String str = "";
        switch (operation) {
            case 1:
                str = "\n\n\n" + config.getAttempts() + " % "
                        + context.getString(R.string.updating_mpi_please_wait);
                break;
            case 2:
                str = "\n\n\n" + config.getAttempts() + " % "
                        + context.getString(R.string.updating_os_please_wait);
                break;
            default:
                break;
        }
        log.debug("EXITING=> getOSMPIString()");
        return str;
    }

    /**
     * Get the code to capture the results of request.
     */
    @Override
    public void onStateChanged(final int code, final int apiCode) {
        // Receives reader progress for config: code names the finished step and config.getStatus()
        // its outcome. Apart from 150, status 0 is the only value that lets a run advance or
        // succeed. apiCode is not read here.
        log.info("mPOSstate in onConfigurationStateChange() in ConfigurationProcessHandler() :: " + code);

        switch (code) {
            case 111:
                if (!CommonUtils.isNull(config)) {
                    switch (config.getStatus()) {
                        case 0:
                            sendSuccessListener();
                            break;
                        case 1:
                            sendFailedListener();
                            break;
                        default:
                            sendFailedListener();
                            break;
                    }
                }
                break;

            // Status 0 builds and sends the key change pairs; anything else, or a null config,
            // fails the run.
            case 113:
                if (!CommonUtils.isNull(config) && config.getStatus() == 0) {
                    manageRKIProcess();
                } else {
                    log.info("CONFIGURATION_GET_REMOTE_KEY_CONFIGURATION_COMPLETE else");
                    sendFailedListener();
                }
                break;
            case 114:
                if (!CommonUtils.isNull(config) && config.getStatus() == 0) {
                    log.info("before handle process::");
                    // Each accepted file leads on to handleProcess, which sends the next file or
                    // starts a reset.
                    handleProcess();
                } else {
                    sendFailedListener();
                }
                break;

            // Status 0 counts as success only for RKI; any other operation reaching this step
            // reports failure.
            case 115:
                if (!CommonUtils.isNull(config)) {
                    switch (config.getStatus()) {
                        case 0:
                            switch (operation) {
                                case 4:
                                    sendSuccessListener();
                                    break;
                                default:
                                    sendFailedListener();
                                    break;
                            }
                            break;
                        case 1:
                            sendFailedListener();
                            break;
                        default:
                            sendFailedListener();
                            break;
                    }
                }
                break;

            // Final installation step. Upgrades report after a delay through
            // sendOSAndMPIUpdateStatus; configuration, CTLS and both single-file operations report
            // success through sendSuccessListener; status 1 fails. Any other status, or status 0
            // under another operation, leaves the run without a result.
            case 116:
                if (!CommonUtils.isNull(config)) {
                    switch (config.getStatus()) {
                        case 0:
                            switch (operation) {
                                case 1:
                                    sendOSAndMPIUpdateStatus();
                                    break;

                                case 2:
                                    sendOSAndMPIUpdateStatus();
                                    break;

                                case 3:
                                    sendSuccessListener();
                                    break;

                                case 8:
                                    sendSuccessListener();
                                    break;

                                case 11:
                                case 12:
                                    sendSuccessListener();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            sendFailedListener();
                            break;
                        default:
                            log.info("getResponseStatus()is null in CONFIGURATION_INSTALL_FILE_COMPLETE");
                            break;
                    }
                }
                break;

            case 112:
                if (!CommonUtils.isNull(config) && config.getStatus() == 0) {
                    sendSuccessListener();
                } else {
                    log.info("CONFIGURATION_GET_KEY_STATUS_COMPLETE else");
                    sendFailedListener();
                }
                break;

            // Reports 107 straight to the first listener, whatever the operation and status.
            case 150:
                listeners.get(0).onResult(config, 107, 0);
                break;

            case 119:
                if (!CommonUtils.isNull(config) && config.getStatus() == 0) {
                    sendSuccessListener();
                } else {
                    log.info("CONFIGURATION_GET_DEVICE_INFO_COMPLETE else");
                    sendFailedListener();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Perform mpi update process.
     */
    public void performMPIUpdate(final Transaction config) {
        log.debug("ENTERING=> performMPIUpdate()");
        operation = 1;
        // "TEST" uses prepareUpgrade and "OS" uses prepareProductionUpgrade. Any other cardholder name
        // prepares nothing before the MAIN request.
        if (!CommonUtils.isNull(config) && CommonUtils.equalsIgnoreCaseTrimmed(config.getCardholderName(), "TEST")) {
            TerminalManager.getInstance().prepareUpgrade(operation);
        } else if (!CommonUtils.isNull(config) && CommonUtils.equalsIgnoreCaseTrimmed(config.getCardholderName(), "OS")) {
            TerminalManager.getInstance().prepareProductionUpgrade(operation);
        }

        // Uses the controller set by init, so init runs first. The request goes out for the "MAIN"
        // stage and marked secure; after the reader accepts it, handleProcess sends the "CONFIG"
        // stage or a hard reset, based on the reference then held by config.
        final Transaction transaction = TerminalManager.getInstance().fillUpgradeInfo(config, "UPGRADE_MPI", "MAIN");
        transaction.setSecure(true);
        requestSender.authorise(transaction);

        log.debug("EXITING=> performMPIUpdate()");
    }

    /**
     * Get the firmware version info of the card reader.
     */
    public void getFirmwareVersionInfo(final Transaction config, final CardReaderClient connection, final TransactionController requestSender, final Handler handler) {
        // The only public entry that calls init itself, so it can start a run on a fresh instance.
        // The outcome is reported as 99 or -99.
        log.debug("ENTERING=> getFirmwareVersionInfo()");
        init(config, connection, requestSender, handler);
        operation = 5;
        requestSender.begin(config);
        log.debug("EXITING=> getFirmwareVersionInfo()");
    }

    /**
     * On EFT dataset status ex response.
     *
     * @param response
     */
    @Override
    public void onRequestStarted(final WebServiceContext response) {
        // Dataset status reply (retry code 51). At status 0 the header becomes dataSetStatus and
        // its message is saved under SHAREDSERVERDATETIME. Flags are saved before forcing, so a
        // forced download sets the in-memory flags but not the saved ones.
        log.debug("ENTERING=> onEFTDataSetStatusExReceived()");
        if (!CommonUtils.isNull(response) && !CommonUtils.isNull(response.getResponseHeader())) {
            switch (response.getResponseHeader().getStatus()) {
                case -1:
                    log.info("StatusCode is :: -1");
                    handleException(response.getMode(), 51);
                    break;

                case 0:
                    log.info("StatusCode is :: 0");
                    final AppState appState = AppState.getInstance();
                    dataSetStatus = response.getResponseHeader();
                    preferences.storePreferenceString("SHAREDSERVERDATETIME", response.getResponseHeader().getMessage());
                    saveDataSetUpdateFlags();
                    appState.setSimulated(response.getResponseHeader().isRefunded());
                    appState.setManualEntry(response.getResponseHeader().isCaptured());

                    manageForceDataSetDownload();
                    callNextDataSet();

                    break;

                case 3:
                    log.info("StatusCode is :: 3");
                    resultCode = 3;
                    sendFailedListener();
                    break;

                default:
                    log.info("in default case");
                    sendFailedListener();
                    break;
            }
        } else {
            log.info("EFTDataSetStatusEx response is :: null");
            sendFailedListener();
        }

        log.debug("EXITING=> onEFTDataSetStatusExReceived()");
    }

    /**
     * Adds a response listener to this object.
     */
    public void addListener(final ResponseListener listener) {
        // Replacing instead of appending keeps exactly one listener.
        listeners.clear();
        listeners.add(listener);
    }

    public void startDataSetsDownload(final boolean isDownloadMust) {
        log.debug("ENTERING=> startDataSetsDownload()");
        // A fresh PrefsStore and operation 9 are set. The status request reuses config from init,
        // and its reply arrives in onRequestStarted.
        preferences = new PrefsStore();
        forceDataSetDownload = isDownloadMust;
        operation = 9;
        configurationManager.callEftDatasetStatus(config);
        log.debug("EXITING=> startDataSetsDownload()");
    }

    /**
     * Called back with the status of the renew session request.
     *
     * @param statusCode
     * @param apiCode
     */
    @Override
    public void onPageChanged(final int statusCode, final int apiCode) {
        log.debug("ENTERING=> onRenewSessionStatusCodeListener()");
        // Clearing the renew handler's listeners first means each renew outcome is handled once.
        // Status 0 resends the failed request; any other value ends the run with 5002, 5003, 6000
        // or 5034 as resultCode.
        renewSessionHandler.clearListeners();
        switch (statusCode) {

            case 0:
                handleRenewSessionSuccess(apiCode);
                break;
            case 5002:
                resultCode = 5002;
                sendFailedListener();
                break;
            case 5003:
                resultCode = 5003;
                sendFailedListener();
                break;
            case 6000:
                resultCode = 6000;
                sendFailedListener();
                break;
            default:
                resultCode = 5034;
                sendFailedListener();
                break;
        }

        log.debug("EXITING=> onRenewSessionStatusCodeListener()");
    }

    /**
     * Close connection.
     */
    public void closeConnection() {
        log.debug("ENTERING=> closeConnection()");
        // Disconnects and resets the state only when both the client and its connection exist;
        // otherwise nothing happens.
        if ((!CommonUtils.isNull(connection)) && (!CommonUtils.isNull(connection.getConnection()))) {
            connection.getConnection().disconnect();
            connection.getConnection().setState(0);
        }
        log.debug("EXITING=> closeConnection()");
    }

    /**
     * Function for re-initialization of the global variables and the objects.
     *
     * @param config
     * @param connection
     * @param requestSender
     * @param handler
     */
    public void init(final Transaction config, final CardReaderClient connection, final TransactionController requestSender, final Handler handler) {
        log.debug("ENTERING=> init()");
        // Resets per-run counters and flags, but not operation, listeners, pendingFileName or
        // pendingFileContent. Existing preferences are kept.
        fileIndex = 0;
        forceDataSetDownload = false;
        dataSetStatus = null;
        resultCode = -1;

        configurationManager = EftDatasetHandler.getInstance();
        this.config = config;
        this.connection = connection;
        this.requestSender = requestSender;
        this.handler = handler;
        // This object is not added when config already has a first listener.
        if (CommonUtils.isNull(this.config.getFirstListener())) {
            this.config.addListener(this);
        }

        configurationFiles = null;

        configurationManager.setListener(this);
        if (CommonUtils.isNull(preferences)) {
            preferences = new PrefsStore();
        }

        log.debug("EXITING=> init()");
    }

    /**
     * Perform os update process.
     */
    public void performOSUpdate(final Transaction config) {
        log.debug("ENTERING=> performOSUpdate()");
        operation = 2;

        if (!CommonUtils.isNull(config) && CommonUtils.equalsIgnoreCaseTrimmed(config.getCardholderName(), "TEST")) {
            TerminalManager.getInstance().prepareUpgrade(operation);
        } else if (!CommonUtils.isNull(config) && CommonUtils.equalsIgnoreCaseTrimmed(config.getCardholderName(), "OS")) {
            TerminalManager.getInstance().prepareProductionUpgrade(operation);
        }

        // Same flow as performMPIUpdate with "UPGRADE_OS". handleProcess then matches the OS names
        // and uses a 140000 ms reset, and the success report waits 100000 ms.
        final Transaction transaction = TerminalManager.getInstance().fillUpgradeInfo(config, "UPGRADE_OS", "MAIN");
        transaction.setSecure(true);
        requestSender.authorise(transaction);

        log.debug("EXITING=> performOSUpdate()");
    }

    /**
     * Acquirer dataset response call back.
     *
     * @param response
     */
    @Override
    public void onRequestSucceeded(final WebServiceContext response) {
        // Acquirer dataset reply (retry code 53). The in-memory and saved flags are cleared before
        // callNextDataSet, otherwise the acquirer would be chosen again. dataSetStatus has to hold
        // a header already, as it does after onRequestStarted.
        log.debug("ENTERING=> onAcquirerDataSetReceived()");
        if (!CommonUtils.isNull(response) && !CommonUtils.isNull(response.getRefundResult())) {
            switch (response.getRefundResult().getStatus()) {
                case -1:
                    log.info("StatusCode is :: -1");
                    handleException(response.getMode(), 53);
                    break;

                case 0:
                    log.info("StatusCode is :: 0");
                    dataSetStatus.setSignatureRequired(false);
                    final Object aquirerDataSet = response.getRefundResult();
                    storeDataSet(preferences, aquirerDataSet, "ACQUIRERDATASET");
                    preferences.storeFlag("ACQUIRERDATASETUPDATE", false);
                    callNextDataSet();

                    break;

                case 3:
                    log.info("StatusCode is :: 3");
                    resultCode = 3;
                    sendFailedListener();
                    break;

                default:
                    log.info("in default case");
                    sendFailedListener();
                    break;
            }
        } else {
            log.info("AcquirerDataSet response is :: null");
            sendFailedListener();
        }

        log.debug("EXITING=> onAcquirerDataSetReceived()");
    }

    /**
     * Removes the given listener from this object.
     */
    public void removeListener(final ResponseListener listener) {
        // Detaches this object from config whenever config is set, even if the given listener is
        // not in the list. destroy passes null, for which List.remove removes the first null
        // element, if any.
        if (!CommonUtils.isNull(config)) {
            config.removeListener(this);
        }
        if (!CommonUtils.isNull(listeners) && listeners.size() > 0) {
            listeners.remove(listener);
        }
    }

    /**
     * Initialize the tip status to No when it is not set.
     */
    public void initTipStatus() {
        // Stores the localized "NO" string only when no tip status is saved, so an existing value
        // survives.
        if (preferences == null) {
            preferences = new PrefsStore();
        }
        if (CommonUtils.isBlank(preferences.getPreferenceString("PREF_TIP_STATUS"))) {
            preferences.storePreferenceString("PREF_TIP_STATUS", ContextManager.getContext().getString(R.string.NO));
        }
    }

    /**
     * Perform configuration process.
     */
    public void performConfiguration(final Transaction config) {
        // Starts a configuration run. The EMV configuration ex reply, in onAuthenticationFailed,
        // supplies the file list, and each file then goes through the reader using the controller
        // set by init.
        log.debug("ENTERING=> performConfiguration()");
        this.config = config;
        operation = 3;

        configurationManager = EftDatasetHandler.getInstance();
        configurationManager.requestEmvConfigurationEx();
        log.debug("EXITING=> performConfiguration()");
    }

    /**
     * Issuer dataset response call back.
     *
     * @param response
     */
    @Override
    public void onRequestFailed(final WebServiceContext response) {
        // Issuer dataset reply (retry code 52); clears pinRequired and its saved flag before
        // moving on.
        log.debug("ENTERING=> onIssuerDataSetReceived()");
        if (!CommonUtils.isNull(response) && !CommonUtils.isNull(response.getResultInfo())) {
            switch (response.getResultInfo().getStatus()) {
                case -1:
                    log.info("StatusCode is :: -1");
                    handleException(response.getMode(), 52);
                    break;

                case 0:
                    log.info("StatusCode is :: 0");
                    final Object issuerDataSet = response.getResultInfo();
                    storeDataSet(preferences, issuerDataSet, "ISSUERDATASET");
                    dataSetStatus.setPinRequired(false);
                    preferences.storeFlag("ISSUERDATASETUPDATE", false);

                    callNextDataSet();

                    break;

                case 3:
                    log.info("StatusCode is :: 3");
                    resultCode = 3;
                    sendFailedListener();
                    break;

                default:
                    log.info("in default case");
                    sendFailedListener();
                    break;
            }
        } else {
            log.info("IssuerDataSet response is :: null");
            sendFailedListener();
        }

        log.debug("EXITING=> onIssuerDataSetReceived()");
    }

    /**
     * Destroy.
     */
    public void destroy() {
        // The static operation code is not reset, so it carries into the next instance.
        removeListener(null);
        instance = null;
    }

    /**
     * Perform CTLS configuration process.
     */
    public void performCtlsConfiguration(final Transaction config) {
        // Starts a CTLS run. onMerchantResponse supplies the file list, and the local logo and
        // contactless files follow it.
        log.debug("ENTERING=> performCtlsConfiguration()");
        this.config = config;
        operation = 8;

        configurationManager = EftDatasetHandler.getInstance();
        configurationManager.requestCtlsConfiguration();

        log.debug("EXITING=> performCtlsConfiguration()");
    }

    /**
     * Failure and success of emv configuration.
     *
     * @param response
     */
    @Override
    public void onTimeout(final WebServiceContext response) {
        // EMV configuration dataset reply (retry code 56); clears refunded and its saved flag
        // before moving on.
        log.debug("ENTERING=> onEMVConfigurationDataSetReceived()");
        if (!CommonUtils.isNull(response) && !CommonUtils.isNull(response.getErrorInfo())) {
            switch (response.getErrorInfo().getStatus()) {
                case -1:
                    log.info("StatusCode is :: -1");
                    handleException(response.getMode(), 56);
                    break;

                case 0:
                    log.info("StatusCode is :: 0");
                    final Object emvConfiguration = response.getErrorInfo();
                    storeDataSet(preferences, emvConfiguration, "EMVCONFIGURATIONDATASET");
                    dataSetStatus.setRefunded(false);
                    preferences.storeFlag("EMVCONFIGURATIONDATASETUPDATE", false);

                    callNextDataSet();

                    break;

                case 3:
                    log.info("StatusCode is :: 3");
                    resultCode = 3;
                    sendFailedListener();
                    break;

                default:
                    log.info("in default case");
                    sendFailedListener();
                    break;
            }
        } else {
            log.info("EMVConfiguration response is :: null");
            sendFailedListener();
        }

        log.debug("EXITING=> onEMVConfigurationDataSetReceived()");
    }

    /**
     * Perform mpi dynamic configuration process.
     */
    public void performMPIDynamicConfiguration(final Transaction config) {
        // Sends one local file. After it is accepted, handleProcess starts a reset with 30000 ms,
        // and the install step reports 111 after a further 20000 ms.
        log.debug("ENTERING=> performMPIDynamicConfiguration()");
        this.config = config;
        operation = 11;

        final String name = "MPI-Dynamic.cfg";
        sendNamedFile(name);

        log.debug("EXITING=> performMPIDynamicConfiguration()");
    }

    /**
     * Merchant dataset response call back.
     *
     * @param response
     */
    @Override
    public void onNetworkError(final WebServiceContext response) {
        // Merchant dataset reply (retry code 54); clears offline and its saved flag before moving
        // on.
        log.debug("ENTERING=> onMerchantDataSetReceived()");
        if (!CommonUtils.isNull(response) && !CommonUtils.isNull(response.getPaymentResult())) {
            switch (response.getPaymentResult().getStatus()) {
                case -1:
                    log.info("StatusCode is :: -1");
                    handleException(response.getMode(), 54);
                    break;

                case 0:
                    log.info("StatusCode is :: 0");
                    final Object merchanDataSet = response.getPaymentResult();
                    storeDataSet(preferences, merchanDataSet, "MERCHANTDATASET");
                    dataSetStatus.setOffline(false);
                    preferences.storeFlag("MERCHANTDATASETUPDATE", false);

                    callNextDataSet();

                    break;

                case 3:
                    log.info("StatusCode is :: 3");
                    resultCode = 3;
                    sendFailedListener();
                    break;

                default:
                    log.info("in default case");
                    sendFailedListener();
                    break;
            }
        } else {
            log.info("MerchantDataSet response is :: null");
            sendFailedListener();
        }

        log.debug("EXITING=> onMerchantDataSetReceived()");
    }

    /**
     * Performs ctls prompts
     */
    public void performCTLSPrompts(final Transaction config) {
        // Same single-file flow as performMPIDynamicConfiguration, reporting 112 after 1000 ms.
        log.debug("ENTERING=> performCTLSPrompts()");
        this.config = config;
        operation = 12;

        final String name = "ctls-prompts.txt";
        sendNamedFile(name);

        log.debug("EXITING=> performCTLSPrompts()");
    }

    /**
     * EMV configuration ex response call back.
     *
     * @param response
     */
    @Override
    public void onAuthenticationFailed(final WebServiceContext response) {
        // EMV configuration ex reply (retry code 57). A non-empty item list replaces
        // configurationFiles and starts the run at element 0; an empty list fails with resultCode
        // unchanged.
        log.debug("ENTERING=> onEMVConfigurationExReceived()");
        if (!CommonUtils.isNull(response) && !CommonUtils.isNull(response.getStatusInfo())) {
            switch (response.getStatusInfo().getStatus()) {
                case -1:
                    log.info("StatusCode is :: -1");
                    handleException(response.getMode(), 57);
                    break;

                case 0:
                    log.info("StatusCode is :: 0");
                    if ((!CommonUtils.isNull(response.getStatusInfo().getItems())) && response.getStatusInfo().getItems().length > 0) {
                        configurationFiles = null;
                        configurationFiles = response.getStatusInfo().getItems();
                        initiateConfigurationFiles();
                    } else {
                        sendFailedListener();
                    }

                    break;

                case 3:
                    log.info("StatusCode is :: 3");
                    resultCode = 3;
                    sendFailedListener();
                    break;

                default:
                    log.info("in default case");
                    sendFailedListener();
                    break;
            }
        } else {
            log.info("EMVConfigurationEx response is :: null");
            sendFailedListener();
        }

        log.debug("EXITING=> onEMVConfigurationExReceived()");
    }

    /**
     * Request the key status.
     *
     * @param config the config
     */
    public void getKeyStatusEx(final Transaction config) {
        // Key status run. The reply in onCancelled sets resultCode, which reaches the listener
        // with 109 or -109.
        log.debug("ENTERING=> getKeyStatusEx()");
        this.config = config;
        operation = 10;

        configurationManager = EftDatasetHandler.getInstance();
        configurationManager.requestKeyStatusEx();

        log.debug("EXITING=> getKeyStatus()");
    }

    /**
     * CTLS configuration response call back.
     *
     * @param response
     */
    @Override
    public void onMerchantResponse(final WebServiceContext response) {
        // CTLS configuration reply (retry code 58); a non-empty list starts the file run for
        // operation 8.
        log.debug("ENTERING=> onCTLSConfigurationReceived()");
        if (!CommonUtils.isNull(response) && !CommonUtils.isNull(response.getTransactionInfo())) {
            switch (response.getTransactionInfo().getStatus()) {
                case -1:
                    log.info("StatusCode is :: -1");
                    handleException(response.getMode(), 58);
                    break;

                case 0:
                    log.info("StatusCode is :: 0");
                    if ((!CommonUtils.isNull(response.getTransactionInfo().getItems())) && response.getTransactionInfo().getItems().length > 0) {
                        configurationFiles = null;
                        configurationFiles = response.getTransactionInfo().getItems();
                        initiateConfigurationFiles();
                    } else {
                        sendFailedListener();
                    }

                    break;

                case 3:
                    log.info("StatusCode is :: 3");
                    resultCode = 3;
                    sendFailedListener();
                    break;

                default:
                    log.info("in default case");
                    sendFailedListener();
                    break;
            }
        } else {
            log.info("CTLSConfiguration response is :: null");
            sendFailedListener();
        }

        log.debug("EXITING=> onCTLSConfigurationReceived()");
    }

    /**
     * Gets device information.
     *
     * @param config the config
     */
    public void getDeviceInfo(final Transaction config) {
        // Device info request through complete; the outcome is reported as 105 or -105.
        log.debug("ENTERING=> getDeviceInfo()");
        this.config = config;
        operation = 7;
        requestSender.complete(config);
        log.debug("EXITING=> getDeviceInfo()");
    }

    /**
     * Key change response call back.
     *
     * @param response
     */
    @Override
    public void onTerminalResponse(final WebServiceContext response) {
        // Key change reply (retry code 59); its items become the file list walked under operation
        // 4.
        log.debug("ENTERING=> onKeyChangeReceived()");
        if (!CommonUtils.isNull(response) && !CommonUtils.isNull(response.getSettlement())) {
            switch (response.getSettlement().getStatus()) {
                case -1:
                    log.info("StatusCode is :: -1");
                    handleException(response.getMode(), 59);
                    break;

                case 0:
                    log.info("StatusCode is :: 0");
                    if ((!CommonUtils.isNull(response.getSettlement().getItems())) && response.getSettlement().getItems().length > 0) {
                        configurationFiles = null;
                        configurationFiles = response.getSettlement().getItems();
                        initiateConfigurationFiles();
                    } else {
                        sendFailedListener();
                    }
                    break;

                case 3:
                    log.info("StatusCode is :: 3");
                    resultCode = 3;
                    sendFailedListener();
                    break;

                default:
                    log.info("in default case");
                    sendFailedListener();
                    break;
            }
        } else {
            log.info("KeyChange response is :: null");
            sendFailedListener();
        }

        log.debug("EXITING=> onKeyChangeReceived()");
    }

    /**
     * Perform rki process.
     */
    public void performRKI(final Transaction config) {
        // Starts RKI. When config has no first listener, the calling thread sleeps 2000 ms before
        // this object is added. Success then relies on state 113 sending the key change,
        // onTerminalResponse supplying the files, each accepted file (state 114) sending the next,
        // and state 115 with status 0 reporting 103.
        log.debug("ENTERING=> performRKI()");
        this.config = config;
        operation = 4;

        if (CommonUtils.isNull(configurationManager)) {
            configurationManager = EftDatasetHandler.getInstance();
        }

        if (CommonUtils.isNull(config.getFirstListener())) {
            try {
                Thread.sleep(2000);
            } catch (final InterruptedException e) {
                log.error("InterruptedException exception in performRKI()");
            }
            this.config.addListener(this);
        }

        configurationManager.setListener(this);

        requestSender.finish(this.config);

        log.debug("EXITING=> performRKI()");
    }

    /**
     * Key status response call back.
     *
     * @param response
     */
    @Override
    public void onCancelled(final WebServiceContext response) {
        // Key status reply (retry code 55). At status 0 the token decides resultCode: "0" gives
        // 100, any other number gives -100, and a blank token or expiry gives -100. This is still
        // reported through the success path, so 109 can carry -100. Statuses 1, 2, 3 and 7 fail
        // with -100.
        log.debug("ENTERING=> onKeyStatusReceived()");
        if (!CommonUtils.isNull(response) && !CommonUtils.isNull(response.getCancellation())) {
            switch (response.getCancellation().getStatus()) {
                case -1:
                    log.info("StatusCode is :: -1");
                    handleException(response.getMode(), 55);
                    break;

                case 0:
                    log.info("StatusCode is :: 0");
                    if (CommonUtils.isBlank(response.getCancellation().getToken()) || CommonUtils.isBlank(response.getCancellation().getExpiry())) {
                        resultCode = -100;
                    } else {
                        switch (Integer.valueOf(response.getCancellation().getToken())) {

                            // Key status success
                            case 0:
                                resultCode = 100;
                                break;

                            case 1:
                                resultCode = -100;
                                break;

                            default:
                                resultCode = -100;
                                break;
                        }
                    }
                    sendSuccessListener();
                    break;

                case 1:
                case 2:
                case 3:
                case 7:
                    log.info("StatusCode is :: 1, 2, 3, 7");
                    resultCode = -100;
                    sendFailedListener();
                    break;

                default:
                    log.info("in default case");
                    sendFailedListener();
                    break;
            }
        } else {
            log.info("KeyStatus response is :: null");
            resultCode = -100;
            sendFailedListener();
        }

        log.debug("EXITING=> onKeyStatusReceived()");
    }

    /**
     * Service call for key presence.
     */
    public void isKeyPresent(final Transaction config) {
        // Key presence request through abort; the outcome is reported as 104 or -104.
        log.debug("ENTERING=> isKeyPresent()");
        this.config = config;
        operation = 6;
        requestSender.abort(this.config);
        log.debug("EXITING=> isKeyPresent()");
    }
}
