/*
 * Android screen where a merchant picks a paired Bluetooth keypad and printer, enters a terminal
 * ID and a PED timeout, and starts terminal configuration through ConfigurationProcessHandler2.
 * handleBluetoothDevicesList fills the spinners by sorting the adapter's bonded devices by name,
 * and the previous choices come from stored MerchantSettings. Selecting a keypad records its
 * address in AppState, and startConfiguration only goes ahead while a bonded device still has that
 * address. The configure click checks the TID, network coverage, Bluetooth state and timeout in
 * that order before it calls startConfiguration. Progress and outcomes arrive through the
 * ProgressListener and StatusListener callbacks and end in showResultDialog, where the message
 * text decides what dismissal does: finish, retry or highlight a field.
 */
package com.torbetix.wptmobile.screens;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.config.TerminalSettings;
import com.torbetix.wptmobile.configuration.ConfigurationProcessHandler;
import com.torbetix.wptmobile.configuration.ConfigurationProcessHandler2;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.listener.ProgressListener;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.ui.utils.CustomKeyboard;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CardRangeUtility;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;
import com.torbetix.wptmobile.util.TerminalManager;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class ConfigurationSettings extends BaseActivity implements ProgressListener, StatusListener {

    /**
     * Set when the Bluetooth-enable request (code 2) returns, whatever the user chose. While it is
     * true, the next loadSharedPreferences leaves the TID field and the remembered keypad and
     * printer untouched, then clears it. Being static it belongs to the class, not to one screen
     * instance, and onDestroy resets it.
     */
    private static boolean enableResultPending = false;

    private Button configButton = null;

    private Button helpButton = null;

    private EditText merchantIdField = null;

    private EditText terminalIdField = null;
    private EditText pedTimeoutField = null;

    /**
     * Filled in loadSharedPreferences and never null after that, since a fresh instance replaces a
     * missing stored one. Its region and language supply the remembered keypad and printer names.
     */
    private MerchantSettings merchantSettings = null;

    private Spinner deviceSpinner = null;

    // Spinner to select the printer.
    private Spinner printerSpinner = null;

    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Names of paired devices accepted as keypads; handleBluetoothDevicesList refills it on each
     * call.
     */
    private Vector<String> torbetixDevices = null;

    /**
     * Names of paired devices offered as printers; it is refilled alongside torbetixDevices.
     */
    private Vector<String> otherDevices = null;

    // List of Paired devices
    private Set<BluetoothDevice> bondedDevices = null;

    private String terminalId = null;

    /**
     * Backing array of deviceSpinner. It is rebuilt on each list refresh, so an index into it only
     * holds until the next refresh.
     */
    private String[] deviceItems = null;

    // List of paired printers.
    private String[] printerItems = null;

    public String deviceAddressKey = "device_address";

    /**
     * Keypad name to preselect. It is seeded from the stored region and updated when the user
     * picks a keypad whose name matches a bonded device.
     */
    private String selectedDevice = null;

    /**
     * Printer name to preselect, seeded from the stored language; no code in this class assigns it
     * anywhere else.
     */
    private String selectedPrinter = null;

    /**
     * The timeout field's text: trimmed by its watcher, untrimmed when read on a configure click.
     * Blank means no timeout was given.
     */
    private String pedTimeout = null;

    private Logger logger = null;

    private PrefsStore prefsStore = null;
    private TextView ifYouCanText = null;
    private TextView printerText = null;

    private AppState appState = null;

    private ConfigurationProcessHandler configHandler = null;
    private TerminalManager terminalManager = null;

    /**
     * Created in setupBluetoothReceiver. Message 1 shows only the remembered keypad, and message 2
     * rebuilds both spinner lists.
     */
    private Handler handler = null;
    private BluetoothStateReceiver stateReceiver = null;
    private ConfigurationProcessHandler2 processHandler = null;
    private ResponseHandler responseHandler = null;


    /**
     * Inclusive bounds checked by isPedTimeoutInvalid: 20 and 150 pass, 19 and 151 fail.
     */
    private final int minPedTimeout = 20;
    private final int maxPedTimeout = 150;

    /**
     * PED_SLEEP_TIMEOUT preference, read in setupToolbar and used only to prefill the timeout
     * field.
     */
    private String sleepTimeout = "";
    private TextView pedTimeoutLabel = null;

    /**
     * Takes the handler off the receiver before unregistering it, so the receiver has nothing to
     * post to. The reference is then dropped, so a second call does nothing.
     */
    private void releaseStateReceiver() {

        if (!CommonUtils.isNull(stateReceiver)) {

            stateReceiver.setHandler(null);

            unregisterReceiver(stateReceiver);

            stateReceiver = null;
        }
    }

    /**
     * It will enable screen buttons.
     */
    private void enableButtons() {
        // Only clickability is restored here; the configure button's enabled state and colour
        // belong to the text watchers.
        configButton.setClickable(true);
        helpButton.setClickable(true);
    }

    /**
     * A non-blank timeout is handed to processHandler through setTerminalId; a blank one makes no
     * call at all.
     */
    private void configurePedTimeout() {
        if (!CommonUtils.isBlank(pedTimeout)) {
            processHandler.setTerminalId(pedTimeout);
        }
    }

    /**
     * True when the timeout is blank or outside minPedTimeout..maxPedTimeout. For example, "15" is
     * invalid, "20" and "150" are valid, and "151" is invalid. Once the first test fails, the
     * second isBlank test is always true, so only the range decides for non-blank input.
     */
    private boolean isPedTimeoutInvalid() {
        return CommonUtils.isBlank(pedTimeout) ||
               !CommonUtils.isBlank(pedTimeout) && ((Integer.parseInt(pedTimeout) < minPedTimeout) || (Integer.parseInt(pedTimeout) > maxPedTimeout));
    }

    /**
     * Any progress dialog is closed, then a two-button alert is shown. The secondary button reruns
     * the whole startConfiguration path, including the coverage check that can reopen this alert.
     * The primary button gives the buttons back and leaves the screen idle.
     */
    private void showKeypadConnectionAlert(String title, String message) {

        logger.info("ENTERING=> alertKeyPEDconnection()");

        dismissProgressDialog();

        alertDialog = createDialog(title, message, getString(R.string.cancel_btn), getString(R.string.retry_btn), false);

        alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                startConfiguration();
            }
        });

        alertDialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableButtons();
                alertDialog.dismiss();
            }
        });
    }


    /**
     * In this method it will get values from Shared Preferences.
     */
    private void loadPreferenceValues() {
        logger.info("ENTERING=> getPreferenceValues()");

        loadSharedPreferences();

        // getDefaultAdapter returns null on hardware without Bluetooth. In that case the spinners
        // are not rebuilt here.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!CommonUtils.isNull(bluetoothAdapter)) {
            handleBluetoothDevicesList();
        }

        logger.info("EXITING=> getPreferenceValues()");
    }

    /**
     * In this methods it will get values from shared Preferences.
     */
    private void loadSharedPreferences() {
        logger.info("ENTERING=> getSharedPreferencesValue()");

        // The stored object is cast to MerchantSettings. When nothing is stored, a new instance is
        // used so the getters below can still be called.
        Object storedSettings = prefsStore.getConfiguration(MerchantSettings.class);

        logger.debug("pinpadSelection :: " + storedSettings);

        if (!CommonUtils.isNull(storedSettings)) {
            merchantSettings = (MerchantSettings) storedSettings;
        } else {
            merchantSettings = new MerchantSettings();
        }

        // Both fields are filled only when currency and country code are both stored. The TID
        // field takes the stored currency value, and the MID comes from CardRangeUtility; a blank
        // MID leaves the MID field as it is.
        if (!CommonUtils.isNull(merchantSettings)
                && !CommonUtils.isBlank(merchantSettings.getCurrency())
                && !CommonUtils.isBlank(merchantSettings.getCountryCode())) {

            // Skipped while enableResultPending is set, so the field keeps its current text.
            if (!enableResultPending) {
                terminalIdField.setText(merchantSettings.getCurrency());
            }

            CardRangeUtility cardRangeUtility = new CardRangeUtility();

            String merchantId = cardRangeUtility.getMerchantId();

            if (!CommonUtils.isBlank(merchantId)) {
                merchantIdField.setText(merchantId);
            }

        }

        // Region and language give the keypad and printer to preselect. handleBluetoothDevicesList
        // later matches them by name.
        if (!enableResultPending) {
            if (!CommonUtils.isNull(merchantSettings) && !CommonUtils.isBlank(merchantSettings.getRegion())) {
                selectedDevice = merchantSettings.getRegion();
                logger.debug("SelectedDevice :: " + selectedDevice);
            }
            if (!CommonUtils.isNull(merchantSettings) && !CommonUtils.isBlank(merchantSettings.getLanguage())) {
                selectedPrinter = merchantSettings.getLanguage();
                logger.debug("SelectedPrinter :: " + selectedPrinter);
            }
        }

        // The flag covers a single load only.
        if (enableResultPending) {
            enableResultPending = false;
        }

        logger.info("EXITING=> getSharedPreferencesValue()");
    }

    /**
     * Locks the TID field when the stored user type is the terminal one.
     */
    private void restrictTerminalInput() {
        // When the stored serial number equals the user_type_terminal text, ignoring case and
        // surrounding spaces, the TID field is disabled and made unclickable. prefsStore, which
        // setupListeners creates, must already be set.
        TerminalSettings terminalSettings = (TerminalSettings) prefsStore.getApplicationResource(ConfigurationSettings.this, TerminalSettings.class);

        if (!CommonUtils.isNull(terminalSettings)) {
            String tidNo = terminalSettings.getSerialNumber();

            if (CommonUtils.equalsIgnoreCaseTrimmed(tidNo, getString(R.string.user_type_terminal))) {
                terminalIdField.setEnabled(false);
                terminalIdField.setClickable(false);
            }
        }
    }

    /**
     * This uses the base showAlertDialog, so none of showResultDialog's message-driven side
     * effects apply.
     */
    private void showUnsuccessConfigDialog() {
        String title = getString(R.string.unsuccess_config_title);
        String message = getString(R.string.unsuccess_config_msg);

        showAlertDialog(title, message);
    }

    /**
     * Checks that the selected keypad is among the paired devices
     * and starts the configuration process.
     */
    private void startConfiguration() {

        // Coverage is checked before pairing. Retry and the request-9 result re-enter here, so
        // both checks run again on every attempt.
        if (!NetworkChecker.isCoverageSufficient()) {
            showKeypadConnectionAlert(getString(R.string.title_connection_lost),
                                      getString(R.string.msg_connection_lost));
        } else {

            // Fetched afresh so that a device unpaired since the list was built is not accepted.
            bondedDevices = bluetoothAdapter.getBondedDevices();

            boolean foundDevice = false;

            if ((CommonUtils.isNull(bondedDevices)) || (bondedDevices.size() <= 0)) {

                showResultDialog(getString(R.string.title_cannot_connect_to_keypad),
                                 getString(R.string.msg_cannot_connect_to_keypad_on_setup));

            } else {
                Iterator<BluetoothDevice> deviceIterator = bondedDevices.iterator();

                while (deviceIterator.hasNext()) {
                    BluetoothDevice bluetoothDevice = deviceIterator.next();
                    String name = null;
                    String address = null;
                    if (!CommonUtils.isBlank(bluetoothDevice.getName())) {
                        name = bluetoothDevice.getName().toString().toUpperCase();
                    }

                    if (!CommonUtils.isBlank(bluetoothDevice.getAddress())) {
                        address = bluetoothDevice.getAddress().toString().toUpperCase();
                    }

                    // The keypad is found by address: the one onItemSelected stored in AppState,
                    // not the name shown in the spinner. The spinner text only has to be
                    // non-blank.
                    if (!CommonUtils.isBlank(address)
                            && !CommonUtils.isBlank(deviceSpinner.getSelectedItem().toString())
                            && CommonUtils.equalsIgnoreCaseTrimmed(address, appState.getDeviceAddress())) {
                        foundDevice = true;
                        break;
                    }
                }

                // The serial, printer and TID are taken from the spinners and field now. The
                // upgrade flag is cleared again because Retry and the request-9 result reach this
                // method without passing through the click listener.
                if (foundDevice) {
                    // setLastMessage receives the printer choice, which may be the no-printer
                    // entry at position 0.
                    appState.setTerminalSerial(deviceSpinner.getSelectedItem().toString());
                    appState.setTerminalId(terminalIdField.getText().toString());
                    appState.setLastMessage(printerSpinner.getSelectedItem().toString());

                    terminalManager.setUpgradeRequired(false);

                    // The timeout is handed to processHandler before processing begins.
                    configurePedTimeout();
                    showProgressDialog(getString(R.string.configuring_please_wait));
                    // Request 503 is also the one resent when the keypad-update-complete dialog is
                    // dismissed. Outcomes come back through the listener callbacks below.
                    processHandler.startProcessing(503, 0);
                } else {
                    showResultDialog(getString(R.string.title_cannot_connect_to_keypad),
                                     getString(R.string.msg_cannot_connect_to_keypad_on_setup));
                }
            }
        }
    }


    /**
     * Shows only the previously selected device in the device spinner.
     */
    private void populateSelectedDevice() {
        // The list is replaced with one entry, the remembered keypad name, which is null when none
        // was stored. Used when Bluetooth is off and for handler message 1.
        deviceItems = new String[1];
        deviceItems[0] = selectedDevice;

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner, deviceItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Both overrides only apply the regular typeface. The drop-down row is built with
                // getView, so it uses the same layout as the closed spinner.
                View v = super.getView(position, convertView, parent);

                ((TextView) v).setTypeface(getRegularTypeface());

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                ((TextView) v).setTypeface(getRegularTypeface());

                return v;
            }
        };

        adapter.setDropDownViewResource(R.layout.spinner);
        deviceSpinner.setAdapter(adapter);

        deviceSpinner.setSelection(0);
    }

    /**
     * Registers a receiver for Bluetooth adapter state changes.
     */
    private void setupBluetoothReceiver() {

        // Handler() binds to the calling thread's looper. That is the main thread here, so spinner
        // updates run on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == 1) {
                    populateSelectedDevice();
                } else if (msg.what == 2) {
                    handleBluetoothDevicesList();
                }
            }
        };

        stateReceiver = new BluetoothStateReceiver();

        stateReceiver.setHandler(handler);

        // This receiver hears only adapter state changes, not pairing changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(stateReceiver, filter);
    }

    @Override
    void setupViews() {
        enableCustomTitle();
        setContentView(R.layout.configuration);
    }

    @Override
    public void onSuccess(int successCode) {
        logger.info("ENTERING=> apiResponseSuccess()");

        // Only code 108 is acted on: it starts the data-set download on
        // ConfigurationProcessHandler. Every other success code is ignored.
        switch (successCode) {
            case 108:
                configHandler.startDataSetsDownload(true);
                break;

            default:
                break;
        }

        logger.info("EXITING=> apiResponseSuccess()");
    }

    @Override
    void setupListeners() {
        // Creates the logger and prefsStore that the other methods here use, so it has to run
        // before them. It also registers this screen as the current context and in
        // ContextManager's activity list.
        logger = LogConfigurator.getLogger("ConfigurationSettings=>");
        
        logger.info("ENTERING=> onCreate()");

        ContextManager.setContext(ConfigurationSettings.this);
        ContextManager.activities.add(this);

        appState = AppState.getInstance();
        appState.refreshConfig();

        configHandler = ConfigurationProcessHandler.getInstance();
        terminalManager = TerminalManager.getInstance();

        prefsStore = new PrefsStore();

        torbetixDevices = new Vector<String>();
        otherDevices = new Vector<String>();

        processHandler = ConfigurationProcessHandler2.getInstance();
        processHandler.setProgressListener(this);

        responseHandler = ResponseHandler.parseValueListFlags();
        responseHandler.setListener(this);
    }

    @Override
    public void onFailure(int failureCode) {
        logger.info("ENTERING=> apiResponseFailed()");

        // The connection is closed for every failure code, and showResultDialog closes it again on
        // the dialog paths.
        if (!CommonUtils.isNull(configHandler)) {
            configHandler.closeConnection();
        }

        String serverMsgTitle = "";
        String serverMsg = "";

        // 106 and 5002 open the invalid-server screen, and 107 opens the session-timeout screen.
        // 109 shows the invalid-TID dialog, which resets the terminal and highlights the TID field
        // on dismissal. Any other code shows the generic update-failed dialog, which also resets
        // the terminal.
        switch (failureCode) {

            case 106:
            case 5002:
                logger.debug("StatusCode is :: 5003, 5002");

                serverMsgTitle = getString(R.string.title_invalid_server);
                serverMsg = getString(R.string.message_constant_invalid_server);

                ActivityLauncher.startActivityWithTitle(this, DialogActivity.class, serverMsgTitle, serverMsg);
                break;

            case 107: // session timeout
                logger.debug("StatusCode is :: 6000");

                ActivityLauncher.startActivity2(this, SessionTimeOut.class);
                break;

            case 109:
                logger.debug("StatusCode is :: 8");

                serverMsgTitle = getString(R.string.title_invalid_tid);
                serverMsg = getString(R.string.msg_invalid_tid);

                showResultDialog(serverMsgTitle, serverMsg);
                break;

            default:
                logger.debug("in default case");
                serverMsgTitle = getString(R.string.title_update_failed);
                serverMsg = getString(R.string.wpt_msg_update_failed_roi_uk);

                showResultDialog(serverMsgTitle, serverMsg);
                break;
        }
    }

    /**
     * buttonText1 and buttonText2 go to createDialog in the title and message positions. Only the
     * message text selects the side effects: the configuration-updated message fills terminal
     * data, while the update-failed and invalid-TID messages reset the terminal. Matching is on
     * localized text, so two outcomes with identical text would take the same branch.
     */
    public void showResultDialog(String buttonText1, String buttonText2) {

        logger.info("ENTERING=> alertOk()");

        dismissProgressDialog();

        if (!CommonUtils.isNull(configHandler)) {
            configHandler.closeConnection();
        }

        if (CommonUtils.equalsIgnoreCaseTrimmed(buttonText2, getString(R.string.msg_configuration_updated))) { // configurationSuccess

            terminalManager.populateTerminalData();

        } else if (CommonUtils.equalsIgnoreCaseTrimmed(buttonText2, getString(R.string.wpt_msg_update_failed_roi_uk))
                   || CommonUtils.equalsIgnoreCaseTrimmed(buttonText2, getString(R.string.msg_invalid_tid))) {

            terminalManager.resetTerminal();

        }

        alertDialog = createDialog(buttonText1, buttonText2, "", getString(R.string.ok_btn), true);

        alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Any way the dialog is closed, including the OK button's dismiss, runs this listener; the
        // buttons come back before any branch.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                logger.info("ENTERING=> onDismiss()");

                enableButtons();

                // The message text is compared again. Configuration-updated and settings-saved
                // finish the screen, and keypad-update-complete resends request 503 behind a blank
                // progress dialog. Invalid TID and cannot-connect highlight the input to fix.
                if (CommonUtils.equalsIgnoreCaseTrimmed(buttonText2,
                                                        getString(R.string.msg_configuration_updated))) { // configurationSuccess

                    finish();
                } else if (CommonUtils.equalsIgnoreCaseTrimmed(buttonText2,
                                                               getString(R.string.keypad_update_completed_msg))) {
                    showProgressDialog("");
                    processHandler.startProcessing(503, 0);
                } else if (CommonUtils.equalsIgnoreCaseTrimmed(buttonText2,
                                                               getString(R.string.msg_invalid_tid))) {
                    terminalIdField.setBackgroundResource(R.drawable.input_std_focus);
                } else if (CommonUtils.equalsIgnoreCaseTrimmed(buttonText2,
                                                               getString(R.string.message_constant_mobileevt_setting_saved))) {

                    finish();
                } else if (CommonUtils.equalsIgnoreCaseTrimmed(buttonText2,
                                                               getString(R.string.msg_cannot_connect_to_keypad_on_setup))) {
                    deviceSpinner.setBackgroundResource(R.drawable.input_dropdown_focus);
                }

                logger.info("EXITING=> onDismiss()");

            }
        });

        logger.info("EXITING=> alertOk()");
    }

    @Override
    public void onStarted() {
        logger.info("ENTERING=> onKeypedUpdateComplete()");

        // Dismissing this dialog resends request 503 directly, without rechecking coverage or
        // pairing.
        showResultDialog(getString(R.string.keypad_update_complete_title),
                         getString(R.string.keypad_update_completed_msg));

        logger.info("EXITING=> onKeypedUpdateComplete()");
    }

    public void back(View v) { // back button clicked

        // Leaving is blocked while the APPLICATION_TID preference is blank, and the
        // unsuccessful-configuration dialog is shown instead; onKeyDown applies the same rule to
        // the hardware back key.
        if (CommonUtils.isBlank(prefsStore.getPreferenceString("APPLICATION_TID"))) {
            showUnsuccessConfigDialog();
        } else {
            finish();
        }

    }

    @Override
    void setupData() {
        initToolbarViews();

        torbetixIconLayout.setVisibility(View.VISIBLE);

        String title = getResources().getString(R.string.title_configuration);

        textLabel.setText(title);
    }

    @Override
    public void showProgress(int progressType) {

        logger.info("ENTERING=> displaySuccessAlert()");

        dismissProgressDialog();

        // Every progress type ends with the success dialog, which fills terminal data and finishes
        // the screen when dismissed. Type 103 also records the key-injected flag as true, the
        // counterpart of the -103 case in showError.
        if (progressType == 103) {
            prefsStore.storeBooleanPreference("KEY_INJECTED_STATUS_FLAG", true);
        }

        showResultDialog(getString(R.string.title_configuration_updated),
                         getString(R.string.msg_configuration_updated));

        logger.info("EXITING=> displaySuccessAlert()");
    }

    @Override
    public void onFinished() {
        logger.info("ENTERING=> onKeypedConnectionError()");

        // Shown as a keypad connection error; dismissing it highlights the device spinner.
        showResultDialog(getString(R.string.title_cannot_connect_to_keypad),
                         getString(R.string.msg_cannot_connect_to_keypad_on_setup));

        logger.info("EXITING=> onKeypedConnectionError()");
    }

    @Override
    void setupToolbar() {
        logger.info("ENTERING=> createUI()");

        // Looks up every input view. This must run before setupBehavior and
        // handleBluetoothDevicesList, which use these fields.
        deviceSpinner = (Spinner) findViewById(R.id.spinner1);
        printerSpinner = (Spinner) findViewById(R.id.spinner2);
        configButton = (Button) findViewById(R.id.config_btn);
        terminalIdField = (EditText) findViewById(R.id.edit_tid);
        merchantIdField = (EditText) findViewById(R.id.edit_mid);
        helpButton = (Button) findViewById(R.id.help_btn);
        ifYouCanText = (TextView) findViewById(R.id.if_you_can_text);
        printerText = (TextView) findViewById(R.id.printer_text);

        // Make the printer selection visible.
        printerText.setVisibility(View.VISIBLE);
        printerSpinner.setVisibility(View.VISIBLE);

        pedTimeoutLabel = (TextView)findViewById(R.id.ped_timeout_text2);
        pedTimeoutField = (EditText) findViewById(R.id.ped_timeout_edit_text);

        // A blank stored value leaves the timeout field as the layout defines it.
        sleepTimeout = prefsStore.getPreferenceString("PED_SLEEP_TIMEOUT");

        if(!CommonUtils.isBlank(sleepTimeout)) {
            pedTimeoutField.setText(sleepTimeout);
        }

        enableButtons();

        logger.info("EXITING=> createUI()");
    }

    @Override
    public void showError(int errorType) {

        logger.info("ENTERING=> onConfigurationFailed()");

        // Progress is dismissed up front because the server and timeout cases open other screens
        // without going through showResultDialog.
        dismissProgressDialog();

        String title = null;
        String buttonText1 = "";
        String buttonText2 = "";

        // These codes differ from onFailure's: here 5002 and 5003 mean invalid server, and 6000
        // means session timeout. -103 stores the key-injected flag as false before the failure
        // dialog. 3 shows the invalid-TID dialog, while 5005, 5034 and every other code fall to
        // the generic update-failed dialog, which resets the terminal.
        switch (errorType) {
            // server API errors
            case 5002:
            case 5003:
                ActivityLauncher.startActivityWithTitle(this, DialogActivity.class, getString(R.string.title_invalid_server),
                                                        getString(R.string.message_constant_invalid_server));
                break;

            case 6000: // session timeout

                ActivityLauncher.startActivity2(this, SessionTimeOut.class);
                break;

            case -103: // key injection failed
                prefsStore.storeBooleanPreference("KEY_INJECTED_STATUS_FLAG", false);

                buttonText1 = getString(R.string.title_update_failed);
                buttonText2 = getString(R.string.wpt_msg_update_failed_roi_uk);

                showResultDialog(buttonText1, buttonText2);
                break;

            case 3: // wrong tid

                title = getString(R.string.title_invalid_tid);
                buttonText1 = getString(R.string.msg_invalid_tid);

                showResultDialog(title, buttonText1);

                break;


            case 5005:
                buttonText1 = getString(R.string.title_update_failed);
                buttonText2 = getString(R.string.wpt_msg_update_failed_roi_uk);

                showResultDialog(buttonText1, buttonText2);

                break;

            case 5034:
                buttonText1 = getString(R.string.title_update_failed);
                buttonText2 = getString(R.string.wpt_msg_update_failed_roi_uk);

                showResultDialog(buttonText1, buttonText2);
                break;

            default:
                buttonText1 = getString(R.string.title_update_failed);
                buttonText2 = getString(R.string.wpt_msg_update_failed_roi_uk);

                showResultDialog(buttonText1, buttonText2);
                break;
        }

        logger.info("EXITING=> onConfigurationFailed()");
    }

    @Override
    public void onCancelled() {

        logger.info("ENTERING=> onKeypedUpdateFailed()");

        dismissProgressDialog();

        // KeypadUpdateFailed is opened with request code 9. If it returns RESULT_OK,
        // onActivityResult calls startConfiguration again, starting from the coverage check.
        Intent intent = new Intent(this, KeypadUpdateFailed.class);

        startActivityForResult(intent, 9);

        logger.info("EXITING=> onKeypedUpdateFailed()");
    }

    @Override
    void setupLayout() {
        logger.info("ENTERING=> applyCustomFonts()");

        // Only these two labels get the regular font here; spinner rows get it through their
        // adapters.
        applyRegularFontToViews(toViewArray(ifYouCanText, pedTimeoutLabel));

        logger.info("EXITING=> applyCustomFonts()");
    }

    @Override
    public void setState(int progressType) {
        logger.info("ENTERING=> updateProgressMsg()");

        // Type 107 shows the text ConfigurationProcessHandler builds for this context; every other
        // type shows the generic configuring message.
        if (progressType == 107) {
            updateProgressText(configHandler.getOSMPIString(this));
        } else {
            updateProgressText(getString(R.string.configuring_please_wait));
        }
        logger.info("ENTERING=> updateProgressMsg()");
    }

    @Override
    void setupBehavior() {
        logger.info("ENTERING=> viewEventHandling()");

        // Each touch listener moves the focus highlight to its own view and returns false. The
        // touch therefore still reaches the view's default handling, so the field takes focus or
        // the spinner opens.
        terminalIdField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                terminalIdField.setFocusableInTouchMode(true);
                printerSpinner.setFocusableInTouchMode(false);
                deviceSpinner.setFocusableInTouchMode(false);

                terminalIdField.setBackgroundResource(R.drawable.input_std_focus);
                printerSpinner.setBackgroundResource(R.drawable.input_dropdown);
                deviceSpinner.setBackgroundResource(R.drawable.input_dropdown);

                return false;
            }
        });

        deviceSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the keypad spinner hides the soft keyboard and sets the window to keep
                // it hidden.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                inputManager.hideSoftInputFromWindow(terminalIdField.getWindowToken(), 0);
                terminalIdField.setFocusableInTouchMode(false);
                printerSpinner.setFocusableInTouchMode(false);

                terminalIdField.setBackgroundResource(R.drawable.input_std);
                printerSpinner.setBackgroundResource(R.drawable.input_dropdown);
                deviceSpinner.setBackgroundResource(R.drawable.input_dropdown_focus);

                return false;
            }
        });

        printerSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(terminalIdField);
                terminalIdField.setFocusableInTouchMode(false);
                deviceSpinner.setFocusableInTouchMode(false);

                terminalIdField.setBackgroundResource(R.drawable.input_std);
                printerSpinner.setBackgroundResource(R.drawable.input_dropdown_focus);
                deviceSpinner.setBackgroundResource(R.drawable.input_dropdown);

                return false;
            }
        });

        // This listener changes only the timeout field's own background; the TID field and
        // spinners keep theirs.
        pedTimeoutField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pedTimeoutField.setFocusableInTouchMode(true);
                printerSpinner.setFocusableInTouchMode(false);
                deviceSpinner.setFocusableInTouchMode(false);

                pedTimeoutField.setBackgroundResource(R.drawable.input_std_focus);

                return false;
            }
        });

        terminalIdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each watcher looks only at its own field, so the configure button's enabled
                // state follows whichever field changed last. For example, clearing the TID and
                // then typing 30 as the timeout enables the button.
                terminalId = terminalIdField.getText().toString().trim();


                if (!CommonUtils.isBlank(terminalId)) {
                    configButton.setEnabled(true);
                    enableButtons();
                    configButton.setTextColor(getResources().getColor(R.color.wp_btn_text));
                } else {
                    configButton.setEnabled(false);
                    configButton.setTextColor(getResources().getColor(R.color.wp_btn_text_disable));
                }
            }
        });

        pedTimeoutField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A timeout counts here once it parses above zero; the 20 to 150 range is checked
                // only on the configure click.
                pedTimeout = pedTimeoutField.getText().toString().trim();

                if (!CommonUtils.isBlank(pedTimeout) && (Integer.parseInt(pedTimeout) > 0)) {
                    configButton.setEnabled(true);
                    enableButtons();
                    configButton.setTextColor(getResources().getColor(R.color.wp_btn_text));
                } else {
                    configButton.setEnabled(false);
                    configButton.setTextColor(getResources().getColor(R.color.wp_btn_text_disable));
                }
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both buttons stay unclickable while help is open; onResume makes them clickable
                // again when this screen resumes.
                configButton.setClickable(false);
                helpButton.setClickable(false);
                ActivityLauncher.startActivity2(ConfigurationSettings.this, ConfigurationHelp.class);
            }
        });

        configButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both buttons are locked so that a second tap is ignored while this click is
                // handled. Each rejecting branch below, or the dialog it opens, gives them back;
                // after the Bluetooth prompt, onResume does.
                configButton.setClickable(false);
                helpButton.setClickable(false);

                terminalIdField.setBackgroundResource(R.drawable.input_std);
                deviceSpinner.setBackgroundResource(R.drawable.input_dropdown);
                printerSpinner.setBackgroundResource(R.drawable.input_dropdown);

                terminalManager.setUpgradeRequired(false);

                if (!CommonUtils.isNull(terminalIdField)) {
                    hideKeyboard(terminalIdField);
                }

                // Unlike the watchers, this reads the text untrimmed.
                terminalId = terminalIdField.getText().toString();

                pedTimeout = pedTimeoutField.getText().toString();

                // A blank TID skips this check. A non-blank TID is rejected when its trimmed
                // length is under 8 or it parses to zero or less: "1234567" fails on length,
                // "00000000" fails because it parses to 0, and "12345678" passes.
                if (!CommonUtils.isBlank(terminalId) &&
                    ((terminalId.trim().length() < 8) || (Integer.parseInt(terminalId) <= 0))) {

                    terminalIdField.setBackgroundResource(R.drawable.input_std_focus);
                    enableButtons();
                    // The plain showAlertDialog is used, so a local format error does not reset
                    // the terminal the way the server's invalid-TID answer does.
                    showAlertDialog(getString(R.string.title_invalid_tid),
                                    getString(R.string.msg_invalid_tid));
                } else if (!NetworkChecker.isCoverageSufficient()) {

                    showKeypadConnectionAlert(getString(R.string.title_connection_lost),
                                              getString(R.string.msg_connection_lost));

                } else if (!CommonUtils.isNull(bluetoothAdapter) && (!bluetoothAdapter.isEnabled())) {

                    // With Bluetooth off, the user is asked to enable it under request code 2 and
                    // configuration does not start. onActivityResult only sets the pending flag,
                    // so the configure button has to be pressed again.
                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBT, 2);

                } else if (isPedTimeoutInvalid()) {

                    enableButtons();
                    pedTimeoutField.setBackgroundResource(R.drawable.input_std_focus);
                    showAlertDialog(getString(R.string.title_invalid_ped_timeout),
                            getString(R.string.msg_invalid_ped_timeout));

                } else {
                    startConfiguration();
                }
            }
        });

        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The selected name becomes the terminal serial. A bonded device with that name,
                // compared ignoring case and surrounding spaces, supplies the address that
                // startConfiguration matches. With no match, the old address and selectedDevice
                // stay; if several devices share the name, the last one iterated wins.
                appState.setTerminalSerial(deviceSpinner.getSelectedItem().toString());

                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                for (BluetoothDevice bluetoothDevice : pairedDevices) {

                    if (!CommonUtils.isNull(bluetoothDevice) &&
                         CommonUtils.equalsIgnoreCaseTrimmed(bluetoothDevice.getName(), appState.getTerminalSerial())) {

                        appState.setDeviceAddress(bluetoothDevice.getAddress());
                        selectedDevice = appState.getTerminalSerial();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        logger.info("EXITING=> viewEventHandling()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        logger.debug("ENTERING=> onActivityResult()" + resultCode);

        // Request 2 sets the pending flag whatever the user chose. Request 9 retries configuration
        // only on RESULT_OK. Other request codes are ignored.
        switch (requestCode) {
            case 2:

                enableResultPending = true;

                if (resultCode == RESULT_OK) {
                    logger.debug("Bluetooth enable Successfully");
                } else {
                    logger.debug("BT not enabled");
                }
                break;

            case 9:

                if (resultCode == RESULT_OK) {
                    startConfiguration();
                } else {
                    logger.debug("result is not OK.");
                }
                break;

            default:
                //IGNORE
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The steps after super.onCreate use prefsStore, the views and the logger, so those must
        // exist by then.
        restrictTerminalInput();

        setupBluetoothReceiver();

        CustomKeyboard.installKeyboardDetector((ViewGroup) findViewById(R.id.mainLayout));

        // This runs in onCreate, before onResume, so selectedDevice is set before the first list
        // rebuild.
        loadPreferenceValues();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // processHandler and the receiver are released only when present. Clearing the static flag
        // keeps an old Bluetooth result from affecting a later instance.
        dismissProgressDialog();

        if (!CommonUtils.isNull(processHandler)) {
            processHandler.release();
        }

        enableResultPending = false;

        releaseStateReceiver();
   }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and consumes the key only when APPLICATION_TID is stored;
        // otherwise it shows the dialog and returns false. Every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (!CommonUtils.isBlank(prefsStore.getPreferenceString("APPLICATION_TID"))) {
                finish();
                return true;
            } else {
                showUnsuccessConfigDialog();
                return false;

            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.info("ENTERING=> onResume()");

        // Buttons are given back on every return to the screen, which re-enables them after help
        // or the Bluetooth prompt.
        enableButtons();

        ContextManager.setContext(ConfigurationSettings.this);

        torbetixDevices.clear();
        otherDevices.clear();

        // The list is rebuilt up to three times: once with the adapter from the previous pass,
        // once after refetching when Bluetooth is on, and once more in either case. When Bluetooth
        // is off, the single-entry list from populateSelectedDevice is therefore replaced right
        // away.
        if (!CommonUtils.isNull(bluetoothAdapter)) {
            handleBluetoothDevicesList();
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (CommonUtils.isNull(bluetoothAdapter)) {
            // Without an adapter, only the toast is shown and the spinners keep their contents.
            Toast.makeText(this, getString(R.string.message_constant_mobileevt_bluetooth_not_available), Toast.LENGTH_SHORT).show();
        } else {
            if (bluetoothAdapter.isEnabled()) {
                handleBluetoothDevicesList();
            } else {
                populateSelectedDevice();
            }

            handleBluetoothDevicesList();
        }

        logger.info("EXITING=> onResume()");
    }

    /**
     * This is method to handle the paired  devices actions.
     * Present,Get devices
     */
    public void handleBluetoothDevicesList() {
        // bluetoothAdapter is used without a null check, so every caller checks it first.
        logger.info("ENTERING=> handleBluetoothDevicesList()");

        // Both lists are cleared first so that repeated calls, such as those from onResume, do not
        // duplicate names.
        torbetixDevices.clear();
        otherDevices.clear();

        bondedDevices = bluetoothAdapter.getBondedDevices();

        if (!CommonUtils.isNull(bondedDevices) && (bondedDevices.size() > 0)) {
            Iterator<BluetoothDevice> it = bondedDevices.iterator();

            String name = null;

            while (it.hasNext()) {
                BluetoothDevice bluetoothDevice = it.next();
                // Reset for each device so that an unnamed device is not classified under the
                // previous device's name.
                name = null;

                if (!CommonUtils.isBlank(bluetoothDevice.getName())) {
                    name = bluetoothDevice.getName().toString().toUpperCase();
                }

                // Names are upper-cased before matching, so the TORBETIX, ZINC and MIURA resources
                // only match if they are upper case themselves. Keypads need TORBETIX without
                // ZINC; printers need neither TORBETIX nor MIURA. A name holding both TORBETIX and
                // ZINC lands in neither list. The original names are stored, not the upper-cased
                // ones.
                if (!CommonUtils.isBlank(name) && ((name.trim().contains(getString(R.string.TORBETIX)))
                        && (!name.trim().contains(getString(R.string.ZINC))))) {

                    torbetixDevices.add(bluetoothDevice.getName());
                }

                if (!CommonUtils.isBlank(name) && ((!name.trim().contains(getString(R.string.TORBETIX))) &&
                         (!name.trim().contains(getString(R.string.MIURA))))) {
                    otherDevices.add(bluetoothDevice.getName().toString());
                }

            }

        }

        // Update the device list.
        deviceItems = new String[torbetixDevices.size()];

        // The printer array has one extra slot; slot 0 holds the no-printer entry.
        printerItems = new String[otherDevices.size() + 1];

        for (int index = 0; index < torbetixDevices.size(); index++) {
            deviceItems[index] = torbetixDevices.get(index);
        }

        printerItems[0] = getString(R.string.no_printer_text);

        for (int index = 0; index < otherDevices.size(); index++) {
            printerItems[index + 1] = otherDevices.get(index);
        }

        boolean flag = false;


        // If the remembered keypad is not among the paired keypads, it is put first. For example,
        // paired [K1, K2] with selectedDevice K3 gives [K3, K1, K2]; with nothing remembered, that
        // first entry is null.
        if (torbetixDevices.size() != 0) {

            for (int index = 0; index < deviceItems.length; index++) {
                if (CommonUtils.equalsIgnoreCaseTrimmed(deviceItems[index], selectedDevice)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                logger.debug("in flag::");
                // Put the previously selected device first.
                deviceItems = new String[torbetixDevices.size() + 1];
                deviceItems[0] = selectedDevice;

                for (int index = 0; index < torbetixDevices.size(); index++) {
                    deviceItems[index + 1] = torbetixDevices.get(index);
                }
            }
        } else {
            // With no paired keypad, the spinner shows only the stored region, or a null entry
            // when none is stored. The printer list's first entry is replaced by the stored
            // language.
            deviceItems = new String[1];
            if (!CommonUtils.isNull(merchantSettings)
                    && !CommonUtils.isBlank(merchantSettings.getRegion())) {
                deviceItems[0] = merchantSettings.getRegion().toString();
            }

            if (!CommonUtils.isNull(merchantSettings)
                    && !CommonUtils.isBlank(merchantSettings.getLanguage())) {
                printerItems[0] = merchantSettings.getLanguage().toString();
            }
        }


        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner, deviceItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                ((TextView) v).setTypeface(getRegularTypeface());

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                ((TextView) v).setTypeface(getRegularTypeface());

                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner);

        ArrayAdapter<CharSequence> printerSpinnerAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner, printerItems) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                ((TextView) view).setTypeface(getRegularTypeface());

                // The drop-down sets the colour at every position because row views can be reused.
                // Position 0, the no-printer entry or stored language, is drawn in the hint
                // colour.
                if (position == 0 ) {
                    ((TextView) view).setTextColor(getResources().getColor(R.color.wp_text_hint));
                } else {
                    ((TextView) view).setTextColor(getResources().getColor(R.color.wp_text_primary));
                }

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                ((TextView) view).setTypeface(getRegularTypeface());

                if (position == 0 ) {
                    ((TextView) view).setTextColor(getResources().getColor(R.color.wp_text_hint));
                }

                return view;
            }
        };

        printerSpinnerAdapter.setDropDownViewResource(R.layout.spinner);

        // Selections are applied after the adapters are set; when no entry matches, each spinner
        // stays at position 0.
        deviceSpinner.setAdapter(adapter);
        printerSpinner.setAdapter(printerSpinnerAdapter);

        // Matching ignores case and surrounding spaces, and the first match wins.
        for (int index = 0; index < deviceItems.length; index++) {
            if (CommonUtils.equalsIgnoreCaseTrimmed(deviceItems[index], selectedDevice)) {
                deviceSpinner.setSelection(index);
                break;
            }
        }

        for (int index = 0; index < printerItems.length; index++) {
            if (CommonUtils.equalsIgnoreCaseTrimmed(printerItems[index], selectedPrinter)) {
                printerSpinner.setSelection(index);
                break;
            }
        }

        logger.info("EXITING=> handleBluetoothDevicesList()");
    }
}
