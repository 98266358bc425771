/*
 * Android entry activity that takes an input request from another app, either as the query of a
 * callback URI or as the "INPUT_REQUEST" extra, and reports each outcome back through
 * ResponseController. onCreate runs initialize, which sets up logging, the web service config and
 * the shared singletons. It then either hands a new request to putOutputForBusyTxn, when AppState
 * already holds one, or registers itself and lets the flow controller continue. RequestController
 * drives the rest by sending numeric codes to the screen's Handler. handleRequestFlow dispatches
 * on AppState's transaction type to keypad configuration, log retrieval, the transaction screen or
 * an error. Configuration results come back through the listener callbacks, which read the shared
 * configMode field before setting a retry count and calling putOutput.
 */
package com.torbetix.wptmobile.screens;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.capture.CaptureHelper;
import com.torbetix.wptmobile.configuration.ConfigurationProcessHandler;
import com.torbetix.wptmobile.configuration.ConfigurationProcessHandler2;
import com.torbetix.wptmobile.configuration.RolHelper;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.listener.MessageListener;
import com.torbetix.wptmobile.listener.ProgressListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.message.MessageException;
import com.torbetix.wptmobile.message.Receipt;
import com.torbetix.wptmobile.message.TransactionMessage;
import com.torbetix.wptmobile.messages.ErrorCode;
import com.torbetix.wptmobile.requests.RequestController;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;
import com.torbetix.wptmobile.util.TerminalManager;

import java.io.File;
import java.util.TimeZone;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Entry screen for an input request, taken either from a callback URI query or from the
 * "INPUT_REQUEST" extra. It routes the request by appState copy count. Each outcome ends by
 * setting a retry count and calling ResponseController.putOutput.
 */
public class IntegrationSplashScreen extends BaseActivity implements ProgressListener, MessageListener {
    /**
     * Assigned only in createMessageHandler. RequestController receives it through setHandler, and
     * handleRequestFlow posts the log-retrieval delay and code 11 to it.
     */
    private Handler handler;
    /**
     * Null until initialize calls Logger.getLogger, which is why onDestroy checks it before
     * logging.
     */
    private Logger logger = null;
    private String scheme;
    /**
     * Set from the intent data only when the intent carries a non-blank scheme. Its query string
     * is the input request.
     */
    private Uri callbackUri;
    
    private AppState appState;
    private PrefsStore settings;
    private ResponseController flowController;
    /**
     * Created in initialize. startControllerThread creates another one only if this is still null.
     */
    private RequestController controllerThread;
    private Intent requestIntent;
    private ServiceConfig webService;
    /**
     * ConfigurationProcessHandler2 singleton with this screen as its progress listener. Every
     * configuration path calls startProcessing(504, 0) on it.
     */
    private ConfigurationProcessHandler2 keypadNotifier;
    private BluetoothDevice selectedDevice;
    private TerminalManager deviceManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Supplies the text for progress state 107 in setState.
     */
    private ConfigurationProcessHandler progressMessages;
    /**
     * RolHelper singleton, set inside the background task that handleRequestFlow starts for
     * transaction type 73.
     */
    private RolHelper logRetriever;
    /**
     * Kept so that onResume can reinstall the same permission callback that startAfterPermission
     * created.
     */
    private PermissionCallback resumeListener;

    /**
     * Stays -1 until handleRequestFlow picks 507, 508 or 509. showProgress and showError treat
     * any other value as a run that is not a configuration.
     */
    private int configMode = -1;

    /**
     * Every field starts as null. The real objects are assigned in initialize, which must run
     * before any handler code or callback uses them.
     */
    public IntegrationSplashScreen() {
        this.handler = null;
        this.scheme = null;
        this.callbackUri = null;
        this.requestIntent = null;
        this.appState = null;
        this.controllerThread = null;
        this.flowController = null;
        this.settings = null;
        this.webService = null;
        this.deviceManager = null;
        this.keypadNotifier = null;
        this.selectedDevice = null;
        this.bluetoothAdapter = null;
        this.progressMessages = null;
    }

    /**
     * Re-parses the stored input request so that the transaction type is current before it is
     * tested. Types 71 to 74 report retry count 19 straight away with no dialog. Any other type
     * gets a dialog, and setDialogText's dismiss listener then reports retry count 19. For
     * example, type 72 reaches the block at the end, while type 20 returns after the dialog.
     */
    private void handleNotConfigured() {
        this.loadInputRequestData();
        this.appState.setLastStatus(ErrorCode.APP_NOT_CONFIGURED.getCode());
        if (this.appState.getTransactionType() != 71) {
            if (this.appState.getTransactionType() != 72) {
                if (this.appState.getTransactionType() != 74 && this.appState.getTransactionType() != 73) {
                    this.setDialogText(this.getString(R.string.title_configuration_failed), this.getString(R.string.msg_configuration_failed));
                    return;
                }
            }
        }
        this.appState.setRetryCount(19);
        this.logger.debug("APPLICATION IS NOT CONFIGURED");
        ResponseController.getInstance().putOutput();
    }

    /**
     * Blanks the service id on the ServiceConfig singleton, and blanks the pending message when
     * appState is non-null.
     */
    private void clearSavedData() {
        this.logger.info("ENTERING=> clearData()");
        (this.webService = ServiceConfig.getInstance()).setServiceId("");
        if (!CommonUtils.isNull(this.appState)) {
            this.appState.setPendingMessage("");
        }
        this.logger.info("ENTERING=> clearData()");
    }

    /**
     * The banner shows only when the installed build is marked debuggable. registerActivity
     * applies this again.
     */
    private void applyDebugSetting() {
        // 0x2 is ApplicationInfo.FLAG_DEBUGGABLE
        AppState.getInstance().setBannerShown((0x2 & this.getApplicationInfo().flags) != 0x0);
    }

    /**
     * initialize must come first because both branches use appState, flowController and
     * requestIntent. A blank stored input request leads to registration, capture handling and
     * update data. A non-blank one sends the new intent to handleIntentRequest, which finishes
     * this screen.
     */
    private void startSessionFlow() {
        this.initialize();
        if (CommonUtils.isBlank(this.appState.getInputRequest())) {
            this.registerActivity();
            CaptureHelper.getInstance().handlePreviousCaptures(this);
            this.flowController.manageAppUpdateData();
            return;
        }
        this.handleIntentRequest(this.requestIntent);
    }

    /**
     * The order matters here. logger stays null until the Logger.getLogger call, so nothing before it may log.
     * clearSavedData logs, which is why it comes after. appState is assigned only after the
     * clearSavedData check.
     */
    private void initialize() {
        // Builds the log path from the external storage root plus AppState's relative log file
        // path.
        AppState.logPrefix = "" + Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppState.getLogFilePath();
        // Shutting down and resetting log4j drops appenders left from an earlier run, so that
        // LogConfigurator.configure starts from an empty configuration.
        LogManager.shutdown();
        LogManager.resetConfiguration();
        LogConfigurator.configure(this);
        // Stopping and then starting the logger service restarts it even if it was already
        // running.
        Intent intent = new Intent(this, ApplicationLoggerService.class);
        this.stopService(intent);
        this.startService(intent);
        this.logger = Logger.getLogger("IntegrationSplashScreen=>");
        this.applyDebugSetting();
        this.logger.info("ENTERING=> init()");
        this.logger.debug("DEVICE INFO :: " + CommonUtils.getDeviceInfo());
        final TimeZone default1 = TimeZone.getDefault();
        this.logger.info("Device time zone :: " + default1.getID() + " " + default1.getDisplayName(true, 0));
        if (!CommonUtils.isNull(this.appState) && !CommonUtils.isBlank(this.appState.getConnectionType())) {
            clearSavedData();
        }
        (this.webService = ServiceConfig.getInstance()).configureEvt(true, true, true, true, this.logger);
        this.webService.configureStoreManager(true, true, this.logger);
        this.webService.setContext(this);
        this.appState = AppState.getInstance();
        // configureEndpoints returns the ServiceConfig to use, and that return value replaces the
        // instance configured just above.
        this.webService = this.appState.configureEndpoints(this.webService);
        this.controllerThread = new RequestController();
        this.flowController = ResponseController.getInstance();
        this.settings = new PrefsStore();
        this.appState.setOffline(true);
        this.requestIntent = this.getIntent();
        this.deviceManager = TerminalManager.getInstance();
        (this.keypadNotifier = ConfigurationProcessHandler2.getInstance()).setProgressListener(this);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.progressMessages = ConfigurationProcessHandler.getInstance();
        this.logger.info("EXITING=> init()");
    }

    /**
     * Clears any earlier callback, then installs one that runs startSessionFlow when permissions
     * are granted. onCreate calls this before checkPermissions so that a later grant still starts
     * the session.
     */
    private void startAfterPermission() {
        this.clearPermissionCallback();
        this.resumeListener = new PermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                startSessionFlow();
            }
        };
        this.setPermissionCallback(this.resumeListener);
    }

    private void handleIntentRequest(final Intent intent) {
        String s;
        if (!CommonUtils.isBlank(intent.getScheme())) {
            this.appState.setCountryCode("CALLBACKURL");
            this.callbackUri = intent.getData();
            s = this.callbackUri.getQuery();
        } else {
            this.appState.setCountryCode("THIRDPARTYAPP");
            s = intent.getStringExtra("INPUT_REQUEST");
        }
        // Logs the size rather than the content, so the request text never reaches the log file.
        this.logger.debug("INPUT REQUEST RECEIVED :: length " + (s == null ? 0 : s.length()));
        this.flowController.putOutputForBusyTxn(s);
        this.finish();
    }

    /**
     * The background step is empty. Its only effect is to run setDialogText later, in
     * onPostExecute, instead of on the caller's thread. onMessage uses it for the log-retrieval
     * alerts.
     */
    private void showAlertInBackground(final String s, final String s2) {
        new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
            @Override
            protected Void doInBackground(final Void... array) {
                return null;
            }

            @Override
            protected void onPostExecute(final Void void1) {
                IntegrationSplashScreen.this.setDialogText(s, s2);
            }
        }.startTask(new Void[0]);
    }

    /**
     * Adds this screen to ContextManager.activities, so that a later onCreate's finishActivities
     * call can close it.
     */
    private void registerActivity() {
        this.appState.setReady(false);
        ContextManager.setContext(this);
        this.applyDebugSetting();
        ContextManager.activities.add(this);
        TerminalManager.getInstance().ensureSleepTimeout();
    }

    /**
     * Handler() with no arguments binds to the looper of the creating thread. That is the thread
     * showPermissionDeniedDialog runs on. Codes 9 to 18 and 99 come from RequestController, and
     * any other code is only logged.
     */
    private void createMessageHandler() {
        this.handler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                switch (message.what) {
                    default: {
                        logger.debug("in default of switch in handleHandlerMessages()");
                        break;
                    }
                    // Code 99 drops the progress dialog before asking to enable Bluetooth. The
                    // answer returns to onActivityResult under the same request code, 99.
                    case 99: {
                        IntegrationSplashScreen.this.dismissProgressDialog();
                        final Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                        IntegrationSplashScreen.this.startActivityForResult(intent, 99);
                        break;
                    }
                    case 9: {
                        IntegrationSplashScreen.this.handleNotConfigured();
                        break;
                    }
                    case 10: {
                        // The text is the ceiling message, a space, getLoginToken's value, then
                        // the float. A limit of 500.0 ends the text with "500.0".
                        final float float1 = message.getData().getFloat("Ceiling_limit_Int");
                        IntegrationSplashScreen.this.setCurrencySign();
                        IntegrationSplashScreen.this.appState.setLastStatus(ErrorCode.TXN_AMT_EXCEED_FROM_CEILING_LIMIT.getCode());
                        final String s = IntegrationSplashScreen.this.getString(R.string.title_invalid_amount);
                        final StringBuilder sb = new StringBuilder();
                        sb.append(IntegrationSplashScreen.this.getString(R.string.message_constant_mobileevt_ceiling_limit_msg));
                        sb.append(" ");
                        IntegrationSplashScreen.this.setDialogText(s, sb.append(IntegrationSplashScreen.this.appState.getLoginToken()).append(float1).toString());
                        break;
                    }
                    case 11: {
                        IntegrationSplashScreen.this.logger.debug("INVALID INPUT REQUEST");
                        IntegrationSplashScreen.this.appState.setLastStatus(ErrorCode.INVALID_INPUT_REQUEST.getCode());
                        // For type 72 (remote configuration) no dialog is shown: the controller
                        // aborts the remote configuration instead. If controllerThread is null,
                        // nothing further happens.
                        if (IntegrationSplashScreen.this.appState.getTransactionType() != 72) {
                            IntegrationSplashScreen.this.setDialogText(IntegrationSplashScreen.this.getString(R.string.title_error), IntegrationSplashScreen.this.getString(R.string.msg_error));
                            break;
                        }
                        if (!CommonUtils.isNull(IntegrationSplashScreen.this.controllerThread)) {
                            IntegrationSplashScreen.this.controllerThread.abortRemoteConfiguration(IntegrationSplashScreen.this.appState);
                            break;
                        }
                        break;
                    }
                    case 12: {
                        IntegrationSplashScreen.this.setDialogText(IntegrationSplashScreen.this.getString(R.string.title_unauthenticate_user), IntegrationSplashScreen.this.getString(R.string.message_unauthenticate_user));
                        break;
                    }
                    case 13: {
                        IntegrationSplashScreen.this.setDialogText(IntegrationSplashScreen.this.getString(R.string.title_no_network_connection), IntegrationSplashScreen.this.getString(R.string.msg_no_network_connection));
                        break;
                    }
                    case 14: {
                        IntegrationSplashScreen.this.setDialogText(IntegrationSplashScreen.this.getString(R.string.title_no_amount_entered), IntegrationSplashScreen.this.getString(R.string.msg_no_amount_entered));
                        break;
                    }
                    case 15: {
                        IntegrationSplashScreen.this.handleRequestFlow();
                        break;
                    }
                    case 16: {
                        IntegrationSplashScreen.this.showProgressDialog("");
                        break;
                    }
                    case 17: {
                        IntegrationSplashScreen.this.dismissProgressDialog();
                        break;
                    }
                    case 18: {
                        IntegrationSplashScreen.this.appState.setLastStatus(ErrorCode.INVALID_INPUT_REQUEST.getCode());
                        IntegrationSplashScreen.this.setDialogText(IntegrationSplashScreen.this.getString(R.string.title_error), IntegrationSplashScreen.this.getString(R.string.msg_no_pgtr_entered));
                        break;
                    }
                }
            }
        };
    }

    /**
     * All the work sits in finally, so it runs even when the logging in the try block throws and
     * the catch returns. setHandler comes before initialize, so the controller already has this
     * screen's handler when it starts.
     */
    private void startControllerThread() {
        new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
            @Override
            protected Void doInBackground(final Void... array) {
                try {
                    IntegrationSplashScreen.this.logger.info("ENTRING=> STARTCONTROLLERTHREAD()");
                }
                catch (Exception ex) {
                    IntegrationSplashScreen.this.logger.error(" EXCEPTION=> STARTCONTROLLERTHREAD()");
                    return null;
                }
                finally {
                    // Advances the receipt number once each time the controller is started.
                    IntegrationSplashScreen.this.deviceManager.nextReceiptNumber();
                    // Prepares a Looper on this worker thread before RequestController is created
                    // and initialized on it.
                    CommonUtils.prepareLooper();
                    if (CommonUtils.isNull(IntegrationSplashScreen.this.controllerThread)) {
                        IntegrationSplashScreen.this.controllerThread = new RequestController();
                    }
                    IntegrationSplashScreen.this.controllerThread.setHandler(IntegrationSplashScreen.this.handler);
                    IntegrationSplashScreen.this.controllerThread.initialize(IntegrationSplashScreen.this);
                    IntegrationSplashScreen.this.logger.info("EXITING=> STARTCONTROLLERTHREAD()");
                }
                return null;
            }
        }.startTask(new Void[0]);
    }

    /**
     * Any exception is logged and swallowed, so a failure to stop the status service does not halt
     * showPermissionDeniedDialog.
     */
    private void stopStatusService() {
        try {
            final Intent intent = new Intent(ContextManager.getContext(), ApplicationStatusService.class);
            ContextManager.getContext().stopService(intent);
            this.logger.debug("in stopAppStatusService()");
        }
        catch (Exception ex) {
            this.logger.error("EXCEPTION=> stopAppStatusService() :: " + ex);
        }
    }

    /**
     * Reads only the URI path, storing the query as the input request with the "CALLBACKURL"
     * marker in the time zone field. If the scheme is blank, AppState is left unchanged.
     */
    private void readInputRequest() {
        final Intent intent = this.getIntent();
        this.scheme = intent.getScheme();
        if (!CommonUtils.isBlank(this.scheme)) {
            this.callbackUri = intent.getData();
            this.appState.setInputRequest(this.callbackUri.getQuery());
            this.appState.setTimeZone("CALLBACKURL");
        }
    }

    /**
     * Copies the parsed count into the transaction type, but only when it is not -1, and copies
     * the trimmed merchant id into the connection type. A parse failure is only logged, so both
     * values keep whatever they held before.
     */
    private void loadInputRequestData() {
        final TransactionMessage transactionMessage = new TransactionMessage();
        if (!CommonUtils.isBlank(this.appState.getInputRequest())) {
            try {
                final Receipt message = transactionMessage.parseMessage(this.appState.getInputRequest());
                if (!CommonUtils.isNull(message) && message.getCount() != -1) {
                    this.appState.setTransactionType(message.getCount());
                    if (!CommonUtils.isBlank(message.getMerchantId())) {
                        this.appState.setConnectionType(message.getMerchantId().trim());
                    }
                }
            }
            catch (MessageException ex) {
                this.logger.error("EXCEPTION=> getInputRequestData()");
            }
        }
    }

    @Override
    void setupViews() {
        this.setContentView(R.layout.splash);
    }

    /**
     * Codes from RolHelper after log retrieval. 200 and 201 show alerts, whose dismissal reports
     * the outcome. 202, 203, 204 and 206 report directly. 205 only updates the progress text when
     * it is non-blank. Other codes are ignored.
     */
    @Override
    public void onMessage(final int n, final String s) {
        switch (n) {
            case 200: {
                this.showAlertInBackground(this.getString(R.string.title_retrieval_Log), this.getString(R.string.msg_rol_time));
                break;
            }
            case 201: {
                this.showAlertInBackground(this.getString(R.string.title_no_network_connection), this.getString(R.string.msg_no_network_connection));
                break;
            }
            case 203: {
                this.updateProgressText(this.getString(R.string.please_wait_text));
                this.flowController.putOutput();
                break;
            }
            case 204: {
                this.updateProgressText(this.getString(R.string.please_wait_text));
                this.flowController.putOutput();
                break;
            }
            case 205: {
                if (!CommonUtils.isBlank(s)) {
                    this.updateProgressText(s);
                    break;
                }
                break;
            }
            case 206: {
                this.updateProgressText(this.getString(R.string.please_wait_text));
                this.flowController.putOutput();
                break;
            }
            case 202: {
                this.updateProgressText(this.getString(R.string.please_wait_text));
                this.flowController.putOutput();
                break;
            }
        }
    }

    /**
     * Dismisses any progress dialog first, then builds an alert whose only labelled button is OK.
     * The OK button just dismisses, so every way of closing the dialog goes through the dismiss
     * listener.
     */
    public void setDialogText(final String message, final String msg) {
        this.logger.info("ENTERING=> alertOk()");
        this.dismissProgressDialog();
        this.alertDialog = this.createDialog(message, msg, "", this.getString(R.string.ok_btn), true);
        this.alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                IntegrationSplashScreen.this.alertDialog.dismiss();
            }
        });
        this.alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                // On dismissal the screen shows progress, sets retry count 19, and re-reads the
                // transaction type from the input request so that putOutput reports the current
                // type.
                IntegrationSplashScreen.this.showProgressDialog("");
                IntegrationSplashScreen.this.appState.setRetryCount(19);
                final TransactionMessage transactionMessage = new TransactionMessage();
                if (!CommonUtils.isBlank(IntegrationSplashScreen.this.appState.getInputRequest())) {
                    try {
                        final Receipt message = transactionMessage.parseMessage(IntegrationSplashScreen.this.appState.getInputRequest());
                        if (!CommonUtils.isNull(message) && message.getCount() != -1) {
                            IntegrationSplashScreen.this.appState.setTransactionType(message.getCount());
                        }
                    }
                    catch (MessageException ex) {
                        IntegrationSplashScreen.this.logger.error("Exception in showOk ");
                    }
                }
                ResponseController.getInstance().putOutput();
            }
        });
        this.logger.info("EXITING=> alertOk()");
    }

    /**
     * Starts the same processing call as handleRequestFlow, behind a progress dialog.
     */
    @Override
    public void onStarted() {
        this.logger.info("ENTERING=> displayKeypedCompletedAlert()");
        this.showProgressDialog("");
        this.keypadNotifier.startProcessing(504, 0);
        this.logger.info("EXITING=> displayKeypedCompletedAlert()");
    }

    /**
     * Called on configuration success. The day-first path (configMode 509 with type 74) stores
     * only the current date. Every other path stores the terminal id and the key-injected flag,
     * and configMode 507 also marks remote configuration as SUCCESS. For example, configMode 508
     * stores the id and the flag and then reports retry count 46.
     */
    @Override
    public void showProgress(final int i) {
        this.logger.info("ENTERING=> onConfigurationSuccess()");
        if (this.configMode == 509 && this.appState.getTransactionType() == 74) {
            this.logger.debug("DAY FIRST TRANSACTION REQUEST SUCCESSFULLY COMPLETED");
            this.deviceManager.storeCurrentDate();
        }
        else {
            if (this.configMode == 507) {
                this.settings.storePreferenceString("REMOTE_CONFIGURATION_STATUS", "SUCCESS");
            }
            this.settings.storePreferenceString("APPLICATION_TID", this.appState.getTerminalId());
            this.settings.storeBooleanPreference("KEY_INJECTED_STATUS_FLAG", true);
        }
        this.settings.storeBooleanPreference("MIURA_CONFIG_REQUIRED_FLAG", false);
        this.appState.setRetryCount(46);
        this.flowController.putOutput();
        this.logger.info("EXITING=> onConfigurationSuccess()");
    }

    @Override
    public void onFinished() {
        this.appState.setLastStatus(ErrorCode.CAN_NOT_CONNECT_TO_KEYPED.getCode());
        this.showError(0);
    }

    /**
     * Reached on configuration failure or cancellation, and from handleRequestFlow when no device
     * is found. Inside configuration modes it reports 47, but only when both app and OS versions
     * are set; otherwise it reports 19. For example, configMode 508 with type 71 and both versions
     * set clears the terminal id and reports 47. configMode 507 also wipes the server time, the
     * remote status and the data sets.
     */
    @Override
    public void showError(final int i) {
        this.logger.info("ENTERING=> onConfigurationFailed()");
        if (this.configMode == 507 || this.configMode == 508 || this.configMode == 509) {
            if (CommonUtils.isBlank(this.appState.getAppVersion()) || CommonUtils.isBlank(this.appState.getOsVersion())) {
                this.appState.setRetryCount(19);
            }
            else {
                if (this.configMode == 507) {
                    this.settings.storePreferenceString("SHAREDSERVERDATETIME", "");
                    this.settings.storePreferenceString("REMOTE_CONFIGURATION_STATUS", "");
                    this.settings.clearDataSets();
                }
                this.logger.debug("CONFIGURATION FAILED");
                this.appState.setRetryCount(47);
                if (this.configMode != 509 && this.appState.getTransactionType() != 74) {
                    this.settings.storePreferenceString("APPLICATION_TID", "");
                }
            }
        }
        else {
            this.appState.setRetryCount(19);
        }
        this.flowController.putOutput();
        this.logger.info("EXITING=> onConfigurationFailed()");
    }

    @Override
    public void onCancelled() {
        this.showError(0);
    }

    /**
     * State 107 shows the OS/MPI text from ConfigurationProcessHandler. Every other state shows
     * the generic configuring message.
     */
    @Override
    public void setState(final int n) {
        this.logger.info("ENTERING=> updateProgressMsg()");
        if (n == 107) {
            this.updateProgressText(this.progressMessages.getOSMPIString(this));
        }
        else {
            this.updateProgressText(this.getString(R.string.configuring_please_wait));
        }
        this.logger.info("EXITING=> updateProgressMsg()");
    }

    /**
     * Request code 99 is the Bluetooth enable prompt. RESULT_OK (-1) re-runs handleRequestFlow,
     * which no longer stops at the Bluetooth check. A refusal reports a keypad connection failure
     * with retry count 19.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        super.onActivityResult(n, n2, intent);
        if (n == 99) {
            if (n2 == -1) {
                this.dismissProgressDialog();
                this.handleRequestFlow();
                this.showProgressDialog("");
            }
            else {
                this.appState.setLastStatus(ErrorCode.CAN_NOT_CONNECT_TO_KEYPED.getCode());
                this.appState.setRetryCount(19);
                ResponseController.getInstance().putOutput();
            }
        }
    }

    /**
     * Finishes screens left from earlier runs before registering this one as pending. On API 23
     * and above, the permission callback is installed first, and the session starts now only if
     * permissions are already granted. Below 23, permissions are granted at install, so it starts
     * at once.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        ContextManager.finishActivities();
        ContextManager.finishPendingActivities();
        ContextManager.setContext(this);
        ContextManager.pendingActivities.add(this);
        if (Build.VERSION.SDK_INT >= 23) {
            this.startAfterPermission();
            if (this.checkPermissions()) {
                this.startSessionFlow();
            }
        }
        else {
            this.startSessionFlow();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.logger != null) {
            this.logger.info("ENTERING=> onDestroy()");
        }
        this.dismissProgressDialog();
        this.finish();
    }

    // The back key is not handled on this screen.
    @Override
    public boolean onKeyDown(final int n, final KeyEvent keyEvent) {
        // Key code 4 is KeyEvent.KEYCODE_BACK.
        return n == 4 ? false : super.onKeyDown(n, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reinstalls the stored permission callback, so that a grant arriving after the screen
        // returns to the foreground still reaches startSessionFlow.
        super.onResume();
        if (this.resumeListener != null) {
            this.setPermissionCallback(this.resumeListener);
        }
    }

    /**
     * Needs initialize to have run, since it uses appState and requestIntent. A URI query takes
     * priority, and the "INPUT_REQUEST" extra is the fallback, marked "THIRDPARTYAPP". With no
     * request at all, an error dialog is shown, and its dismissal reports retry count 19.
     */
    public void showPermissionDeniedDialog() {
        this.stopStatusService();
        this.readInputRequest();
        if (CommonUtils.isBlank(this.appState.getInputRequest())) {
            this.appState.setInputRequest(this.requestIntent.getStringExtra("INPUT_REQUEST"));
            this.appState.setTimeZone("THIRDPARTYAPP");
        }
        // The handler must exist before startControllerThread, which passes it to
        // RequestController.
        this.createMessageHandler();
        if (CommonUtils.isBlank(this.appState.getInputRequest())) {
            this.setDialogText(this.getString(R.string.title_error), this.getString(R.string.msg_error));
        }
        else {
            this.startControllerThread();
        }
    }

    /**
     * Bluetooth is checked first, except for type 12: a disabled adapter leads to the enable
     * prompt and onActivityResult. Types 71, 72 and 74 set configMode 508, 507 and 509 before
     * configuring. Type 73 retrieves logs. Types 0, 20, 12 and 13 open TransactionScreen. Any
     * other type posts code 11 (invalid input). For example, type 13 with Bluetooth off gets the
     * enable prompt first.
     */
    public void handleRequestFlow() {
        this.logger.info("ENTERING=> handleRequestFlow()");
        if (!CommonUtils.isNull(this.bluetoothAdapter) && !this.bluetoothAdapter.isEnabled() && this.appState.getTransactionType() != 12) {
            this.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 99);
        }
        else if (this.appState.getTransactionType() == 71) {
            this.configMode = 508;
            this.updateProgressText(this.getString(R.string.configuring_please_wait));
            this.keypadNotifier.startProcessing(504, 0);
        }
        else if (this.appState.getTransactionType() == 72) {
            this.configMode = 507;
            // Remote configuration needs a matching paired device. Without one, showError runs
            // with configMode already set to 507.
            this.selectedDevice = this.deviceManager.findTorbeTixDevice();
            if (!CommonUtils.isNull(this.selectedDevice)) {
                this.deviceManager.updateDeviceMatch(this.selectedDevice);
                this.appState.setDeviceAddress(this.selectedDevice.getAddress());
                this.updateProgressText(this.getString(R.string.configuring_please_wait));
                this.keypadNotifier.startProcessing(504, 0);
            }
            else {
                this.showError(0);
            }
        }
        else if (this.appState.getTransactionType() == 74) {
            this.logger.debug("DAY FIRST TRANSACTION STARTED");
            this.configMode = 509;
            this.updateProgressText(this.getString(R.string.configuring_please_wait));
            this.keypadNotifier.startProcessing(504, 0);
        }
        else if (this.appState.getTransactionType() != 0 && this.appState.getTransactionType() != 20 && this.appState.getTransactionType() != 12 && this.appState.getTransactionType() != 13) {
            if (this.appState.getTransactionType() == 73) {
                this.updateProgressText(this.getString(R.string.progress_retreive_logs));
                // Log retrieval starts on a worker after a 1000 ms delay on the handler. The
                // listener is cleared and then set, so this screen receives RolHelper's onMessage
                // codes.
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ExecutableTask<Void, Void, Void>(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
                            @Override
                            protected Void doInBackground(final Void... array) {
                                CommonUtils.prepareLooper();
                                logRetriever = RolHelper.getInstance();
                                logRetriever.clearListener();
                                logRetriever.setListener(IntegrationSplashScreen.this);
                                logRetriever.startROLProcess();
                                return null;
                            }
                        }.startTask(new Void[0]);
                    }
                }, 1000L);
            }
            else {
                this.handler.sendEmptyMessage(11);
            }
        }
        else {
            ActivityLauncher.startActivity2(this, TransactionScreen.class);
        }
        this.logger.info("EXITING=> handleRequestFlow()");
    }

    /**
     * These base-class hooks do nothing here. The only view setup is the splash layout in
     * setupViews.
     */
    @Override
    void setupListeners() {
    }

    @Override
    void setupData() {
    }

    @Override
    void setupToolbar() {
    }

    @Override
    void setupLayout() {
    }

    @Override
    void setupBehavior() {
    }
}
