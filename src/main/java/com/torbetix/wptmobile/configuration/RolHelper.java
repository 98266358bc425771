/*
 * Collects dated log files from the app log directory, packs them into a password-protected zip
 * and uploads it through StoreManagerWebServicesHandler, with a per-day counter in the "ROL"
 * SharedPreferences. startROLProcess is the entry point: it checks the stored day and count, then
 * retrieveAndSendDeviceLogs builds and sends the zip. Progress and outcomes reach a
 * MessageListener through sendState, where a state without message ends the run: the zip is
 * deleted, the result is written to AppState and the listener is dropped. Upload results arrive
 * through the StatusListener callbacks onSuccess and onFailure, and ending a run discards the
 * singleton so the next getInstance starts with fresh fields.
 */
package com.torbetix.wptmobile.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.config.TerminalSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.handlers.StoreManagerWebServicesHandler;
import com.torbetix.wptmobile.listener.MessageListener;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.requests.RequestController;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class RolHelper implements StatusListener {

    /**
     * Set by retrieveAndSendDeviceLogs and used by deleteZipFile; stays null on a run that ends
     * before that point, in which case nothing is deleted.
     */
    private String zipPath = null;
    private byte[] zipBytes = null;
    private String zipName = null;
    private File zipFile = null;

    /**
     * Stays -1 until prepareInputRequest reads the stored reference; buildInputRequest writes it
     * into the request.
     */
    private int transactionReference = -1;

    private String[] logFileNames = null;
    private String logDirPath = null;
    private ArrayList<File> logFiles = new ArrayList<>();

    private PrefsStore preferenceStore = null;

    private MessageListener listener = null;

    private SharedPreferences prefs = null;
    private StoreManagerWebServicesHandler logUploader = null;
    private ResponseHandler apiClient = null;
    private AppState settings = null;
    private String storageRoot = null;

    /**
     * Keys in the "ROL" SharedPreferences for the count of completed uploads and the time of the
     * last one.
     */
    private final String retryKey = "RetryCounter";
    private final String timeKey = "time";
    /**
     * Loaded from prefs at every start; the field's own value serves only as the default when
     * nothing is stored.
     */
    private int retryCount;
    private String todayDate = null;
    private String yesterdayDate = null;
    private String dayBeforeDate = null;

    private Logger logger = null;

    /**
     * Set back to null by handleSendResult when a run ends, so the next getInstance creates a new
     * helper and runs init4 again.
     */
    private static RolHelper instance = null;

    private RolHelper() {
        // init4 runs in the constructor, so a helper is ready as soon as getInstance returns it.
        init4();
    }

    public static RolHelper getInstance() {
        if (instance == null) {
            instance = new RolHelper();
        }
        return instance;
    }


    private void resolveStorageRoot() {
        // Falls back to the app's internal files directory when external storage isn't mounted;
        // the log directory and the zip both live under this root.
        if (!CommonUtils.equalsIgnoreCaseTrimmed(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            storageRoot = ContextManager.getContext().getApplicationContext().getFilesDir().getAbsolutePath();
        } else {
            storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    private void retrieveAndSendDeviceLogs() {
        logger.info("ENTERING=> retrieveAndSendDeviceLogs()");
        // When settings are ready, a new input request with the next transaction reference is
        // stored before the logs are collected.
        if (settings.isReady()) prepareInputRequest();
        File dir = null;
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Calendar c = Calendar.getInstance();
        // Dates are formatted as dd/MM/yyyy and then stripped of slashes, giving ddMMyyyy strings
        // that are matched against the log file names, the same form currentDateStamp produces.
        todayDate = new String(df.format(c.getTime()));
        c.add(Calendar.DAY_OF_YEAR, -1);
        yesterdayDate = new String(df.format(c.getTime()));
        c.add(Calendar.DAY_OF_YEAR, -1);
        dayBeforeDate = new String(df.format(c.getTime()));

        todayDate = CommonUtils.removeSlashes(todayDate);
        yesterdayDate = CommonUtils.removeSlashes(yesterdayDate);
        dayBeforeDate = CommonUtils.removeSlashes(dayBeforeDate);
        // Drops files collected by an earlier run on the same instance.
        if (!logFiles.isEmpty()) logFiles.clear();
        logDirPath = storageRoot + File.separator + "acme/wptotal" + File.separator + "log";
        // The zip is written inside the log directory it is built from, named after today's date
        // by buildZipName.
        zipPath = logDirPath + File.separator + buildZipName();
        if (!CommonUtils.isBlank(logDirPath)) {
            dir = new File(logDirPath);
            logFileNames = dir.list();
        }
        if (!CommonUtils.isNull(logFileNames) && logFileNames.length > 0) {
            logger.debug("list of log files before zip creation :: " + logFileNames.length);
            for (int i = 0; i < logFileNames.length; i++) {
                if (logFileNames[i].contains(AppState.logExtension) && logFileNames[i].contains(todayDate) || logFileNames[i].contains(yesterdayDate) || logFileNames[i].contains(dayBeforeDate)) {
                    logger.debug((i + 1) + " : " + logFileNames[i]);
                    logFiles.add(new File(logDirPath + File.separator + logFileNames[i]));
                }
            }
            logger.debug("Number of log files to be added in zip :: " + logFiles.size());
        } else {
            logger.debug("list is empty, no log data");
        }
        if (!logFiles.isEmpty() && !CommonUtils.isBlank(zipPath)) {
            logger.debug("ZIP file name :: " + buildZipName());
            createZipFile(logFiles, zipPath);
            // If createZipFile failed it has already sent 202 and ended the run, so returning here
            // avoids reading a missing file or sending a second end state.
            if (!new File(zipPath).exists()) return;

            // A progress state carries a message, so it is passed on without ending the run.
            sendState(205, ContextManager.getContext().getString(R.string.progress_send_logs));

            zipBytes = readFileBytes(zipPath);
            zipName = buildZipName();
            // When coverage is too low the run ends with 201 instead of uploading; an upload's
            // result arrives later in onSuccess or onFailure.
            if (NetworkChecker.isCoverageSufficient()) logUploader.retrieveUserAppLog(zipName, zipBytes);
            else sendState(201, null);
        } else {
            // No matching log files ends the run with 202.
            sendState(202, null);
        }

        logger.info("EXITING=> retrieveAndSendDeviceLogs()");
    }

    /**
     * Passes the state to the listener. A state without message ends the process:
     * the zip file is deleted, the result is recorded and the listener is removed.
     */
    private void sendState(int state, String message) {
        logger.debug("ENTERING=> sendState()");
        // The ending steps run before the listener is told, so the zip is already deleted and the
        // instance discarded when onMessage is called.
        if (CommonUtils.isBlank(message)) {
            deleteZipFile();
            handleSendResult(state);
        }
        if (!CommonUtils.isNull(listener)) {
            listener.onMessage(state, message);
            // The listener is dropped only after an ending state; progress states keep it
            // registered.
            if (CommonUtils.isBlank(message)) clearListener();
        }
    }

    /**
     * Creates a password protected zip file at the given path containing the given files.
     *
     * @param list ArrayList of log files
     * @param path Absolute path of the zip file
     */
    private void createZipFile(ArrayList<File> list, String path) {
        logger.debug("size of array list in createZipFile : " + list.size());
        try {
            // Every entry is encrypted with the password from buildZipPassword; any exception,
            // ZipException included, ends the run with 202.
            ZipFile zipFile = new ZipFile(path);
            ZipParameters parameter = new ZipParameters();
            parameter.setCompressionMethod(8);
            parameter.setCompressionLevel(5);
            parameter.setEncryptFiles(true);
            parameter.setEncryptionMethod(0);
            parameter.setPassword(buildZipPassword());
            zipFile.addFiles(list, parameter);
        } catch (ZipException ze) {
            logger.error("ZipException :: " + ze);
            sendState(202, null);
        } catch (Exception e) {
            logger.error("Exception in zip file :: " + e);
            sendState(202, null);
        }
    }


    /**
     * Reads data as byte array from the specified file instance represented by the path and sends back the result
     * to the calling method/function.
     *
     * @param path Absolute path of the file
     * @return byte array containing data read from file.
     */
    private byte[] readFileBytes(String path) {
        File file = new File(path);
        // The buffer is sized to the file length before reading; if opening or reading fails the
        // error is logged and the buffer is returned anyway.
        byte[] buf = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(path);
            fis.read(buf);
            fis.close();
        } catch (Exception e) {
            logger.error("Exception :: " + e);
        }
        return buf;
    }

    private void handleSendResult(int response) {
        // Clearing instance first means the next getInstance builds a fresh helper; this object
        // keeps running until sendState returns.
        instance = null;
        switch (response) {
            // Only 203, the completed upload, counts toward the daily limit through recordRetry
            // and sets retry count 48; every other end state sets 49.
            case 203:
                recordRetry();
                settings.setRetryCount(48);
                break;
            case 202:
            default:
                settings.setRetryCount(49);
                break;
        }
    }

    /**
     * Initializes required variables
     */
    private void init4() {
        logger = LogConfigurator.getLogger("ROLHelper=>");
        logger.info("ENTERING=> init()");
        // The counters live in the private "ROL" preferences file, so they survive restarts of the
        // app.
        prefs = ContextManager.getContext().getSharedPreferences("ROL", Context.MODE_PRIVATE);
        settings = AppState.getInstance();
        logUploader = StoreManagerWebServicesHandler.getInstance();
        apiClient = ResponseHandler.parseValueListFlags();
        // Registers this helper as the StatusListener of the ResponseHandler from
        // parseValueListFlags.
        apiClient.setListener(this);
        preferenceStore = new PrefsStore();
        resolveStorageRoot();
        logger.info("EXITING=> init()");
    }

    /**
     * Starts sending the logs, unless the retries of the stored day are used up.
     */
    public void startROLProcess() {
        logger.info("ENTERING=> startROLProcess()");
        // Progress is shown at once when settings aren't ready; when they are ready,
        // retrieveAndSendDeviceLogs sends the same progress state after the zip exists.
        if (!settings.isReady())
            sendState(205, ContextManager.getContext().getString(R.string.progress_send_logs));
        Date currDate = new Date(System.currentTimeMillis());
        // With no stored time the default 0 gives the epoch, so the first run always counts as a
        // later day.
        Date storedDate = new Date(prefs.getLong(timeKey, 0));
        int currDays = currDate.getDate();
        int currMonth = currDate.getMonth();
        int currYear = currDate.getYear();
        int storedDays = storedDate.getDate();
        int storedMonths = storedDate.getMonth();
        int storedYears = storedDate.getYear();
        retryCount = prefs.getInt(retryKey, retryCount);
        // Any date later than the stored one resets the count, so the limit applies per calendar
        // day; the comparison uses the local year, month and day from Date.
        if (currYear > storedYears || (currYear == storedYears && currMonth > storedMonths)
                || (currYear == storedYears && currMonth == storedMonths && currDays > storedDays)) {
            retryCount = 0;
        }
        // Trace: stored day equals today with count 5 goes to the else branch and ends with 200,
        // while count 3 sends; a later day was already reset to 0 and sends; a stored date in the
        // future ends with 200.
        if ((currYear > storedYears) || (currYear == storedYears && currMonth > storedMonths)
                || (currYear == storedYears && currMonth == storedMonths && currDays >= storedDays) && retryCount < 5) {
            retrieveAndSendDeviceLogs();
        } else {
            // Transaction type 73 additionally sets retry count 49 before the run ends.
            if (settings.getTransactionType() == 73) {
                settings.setRetryCount(49);
            }
            sendState(200, null);
        }
    }

    /**
     * Records the retry
     */
    private void recordRetry() {
        // Stores now as the last time together with the count, committed synchronously; once the
        // count reaches 5, further uploads are refused for the rest of that day.
        retryCount++;
        Date currentDate = new Date(System.currentTimeMillis());
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putLong(timeKey, currentDate.getTime());
        prefEdit.putInt(retryKey, retryCount);
        prefEdit.commit();
    }


    /**
     * Creates a password from the first four characters of the app version in lower case
     * and the last four characters of the store Id.
     *
     * @return password String
     */
    private String buildZipPassword() {
        settings = AppState.getInstance();
        TerminalSettings terminalSettings = (TerminalSettings) preferenceStore.getApplicationResource(ContextManager.getContext(), TerminalSettings.class);
        String password = null;
        String appVersion = terminalSettings.getAppVersion();
        String storeId = null;
        if (!CommonUtils.isBlank(appVersion))
            password = (appVersion.length() < 4) ? appVersion.substring(0, appVersion.length()).toLowerCase() : appVersion.substring(0, 4).toLowerCase();
        storeId = settings.getStoreId();
        password += storeId.substring(storeId.length() - 4);
        return password;
    }

    /**
     * Returns the current system date
     *
     * @return Current system date as String
     */
    private String currentDateStamp() {
        // Same ddMMyyyy form as the dates matched in retrieveAndSendDeviceLogs, so a zip name
        // carries today's date.
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
        Date date = new Date();
        return (dateFormat.format(date));
    }

    /**
     * Creates the name of zip file
     *
     * @return Name of the zip file as String as:
     * WPTotal-Android-Logs-DDMMYYYY.zip
     */
    private String buildZipName() {
        return "WPTotal-Android-Logs-" + currentDateStamp() + ".zip";
    }

    /**
     * Prepares the input request and stores the next transaction reference.
     */
    private void prepareInputRequest() {
        logger.info("ENTERING=> prepareInputReq()");
        RequestController requestController = new RequestController();
        // The stored transaction reference is loaded into the endpointUrl setting, which is then
        // parsed as the number.
        settings.setEndpointUrl(preferenceStore.getPreferenceString("STORE_TRANSACTION_REFERENCE"));
        int nextReference;
        // An empty store starts at 1, and 2 is saved as the next value.
        if (CommonUtils.isBlank(settings.getEndpointUrl())) {
            settings.setEndpointUrl("1");
            preferenceStore.storePreferenceString("STORE_TRANSACTION_REFERENCE", settings.getEndpointUrl());
            transactionReference = Integer.parseInt(settings.getEndpointUrl());
            nextReference = transactionReference + 1;
        } else {
            transactionReference = Integer.parseInt(settings.getEndpointUrl());
            // The reference wraps: 999999999 is used as it stands and 1 is stored as next; below
            // that, the next is the reference plus one.
            if (transactionReference < 999999999)
                nextReference = transactionReference + 1;
            else
                nextReference = 1;
        }
        // The request is built with the current reference before the next one is saved.
        buildInputRequest();
        preferenceStore.storePreferenceString("STORE_TRANSACTION_REFERENCE", Integer.toString(nextReference));
        requestController.initialize(ContextManager.getContext());
        logger.info("EXITING=> prepareInputReq()");
    }

    /**
     * Builds the input request string from the current transaction reference.
     */
    private void buildInputRequest() {
        String inputRequest = null;
        // Example: reference 5 yields the lines "1=5", "2=73" and "99=0" joined by newlines,
        // stored as the AppState input request.
        String requestStamp = "1=" + transactionReference + "\n";
        String msgId = "2=73\n";
        String versionId = "99=0";
        inputRequest = requestStamp + msgId + versionId;
        settings.setInputRequest(inputRequest);
    }

    /**
     * Deletes the zip file from storage
     */
    public void deleteZipFile() {
        // A blank path means no zip was named on this instance, so there is nothing to delete.
        if (!CommonUtils.isBlank(zipPath)) {
            zipFile = new File(zipPath);
            zipFile.delete();
        }
    }

    /**
     * Sets the callback for the state of the process
     *
     * @param listener MessageListener for callback to source
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the callback
     */
    public void clearListener() {
        listener = null;
    }

    /**
     * Receives the web service success callback.
     *
     * @param requestType int value representing the type of the request
     */
    @Override
    public void onSuccess(int requestType) {
        logger.debug("ENTERING=> apiResponseSuccess()");
        switch (requestType) {
            // Request type 6 sends the same zip name and bytes again; any other success ends the
            // run as a completed upload (203).
            case 6:
                logUploader.retrieveUserAppLog(zipName, zipBytes);
                break;
            default:
                sendState(203, null);
                break;
        }
        logger.debug("EXITING=> apiResponseSuccess()");
    }


    /**
     * Receives the web service error callback.
     *
     * @param responseState int value representing the error state.
     */
    @Override
    public void onFailure(int responseState) {
        logger.debug("ENTERING=> apiResponseFailed()");
        switch (responseState) {
            // 106 records error 52 and ends with 206, 107 records 51 and ends with 204, and every
            // other failure ends with 202.
            case 106:
                settings.setLastErrorCode(52);
                sendState(206, null);
                break;
            case 107:
                settings.setLastErrorCode(51);
                sendState(204, null);
                break;
            default:
                sendState(202, null);
                break;
        }
        logger.debug("EXITING=> apiResponseFailed()");
    }


}
