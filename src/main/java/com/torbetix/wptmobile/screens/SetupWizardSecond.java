/*
 * Runs the second setup step: the user enters a terminal id, picks a paired Bluetooth keypad and
 * an optional printer, and starts configuration. Paired devices are read from the BluetoothAdapter
 * and sorted into keypad and printer spinners, and a BluetoothStateReceiver posts messages to a
 * Handler that refreshes them. The Next button validates the id and calls processNext, which
 * checks coverage, confirms the chosen keypad is bonded, records it in the shared AppState and
 * starts ConfigurationProcessHandler2. Results come back through the ProgressListener and
 * StatusListener callbacks. Most of them go through setDialogText, which saves or clears stored
 * settings based on the message text and chooses the next screen when its dialog closes.
 */
package com.torbetix.wptmobile.screens;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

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
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.ui.utils.CustomKeyboard;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * This activity is the listener for both the keypad manager and the response handler;
 * setupListeners registers it with each.
 */
public class SetupWizardSecond extends BaseActivity implements OnClickListener, ProgressListener, StatusListener {

	private Button nextButton = null;
	private EditText terminalIdInput = null;
	private Spinner keypadSpinner = null;
	private Spinner printer_spinner = null;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Names of paired devices sorted into keypads and other devices; showPermissionDeniedDialog
	 * clears and refills both, so repeated calls don't duplicate entries.
	 */
	private Vector<String> torbetixDeviceNames = null;
	private Vector<String> otherDeviceNames = null;
	/**
	 * Arrays backing the keypad and printer spinner adapters; printerArray holds one more entry
	 * than otherDeviceNames, with the no-printer choice at index 0.
	 */
	private String[] torbetixDeviceArray = null;
	private String[] printerArray = null;
	private MerchantSettings setupConfig = null;
	/**
	 * pairedDevices is read when the spinners are built and bondedDevices when Next checks the
	 * selection; both come from getBondedDevices at the time of the call.
	 */
	private Set<BluetoothDevice> pairedDevices = null;
	private Set<BluetoothDevice> bondedDevices = null;
	// device address key
	public String deviceAddressKey = "";
	// String to get device name
	private String selectedDeviceName = null;
	private String selectedPrinterName = null;
	private Logger logger = null;
	private TextView terminalIdMsg;
	private TextView selectKeypadMsg;
	private TextView textMsg = null;
	/**
	 * Shared AppState singleton; onItemSelected writes the keypad name and address here and
	 * processNext reads them back.
	 */
	private AppState terminalConfig = null;
	private BluetoothStateReceiver bluetoothStateReceiver = null;
	/**
	 * Created on the thread that runs onCreate, so messages from the Bluetooth state receiver are
	 * handled on that thread.
	 */
	private Handler handler = null;
	/**
	 * Runs the keypad configuration started by startProcessing and reports back to this activity
	 * as its ProgressListener; it is released in onDestroy.
	 */
	private ConfigurationProcessHandler2 keypadManager = null;
	/**
	 * Singleton used to close the connection after results, start dataset downloads on status 108
	 * and supply the progress text for state 107.
	 */
	private ConfigurationProcessHandler configurationHandler = null;
	private PrefsStore preferenceStore = null;
	private ResponseHandler keypadUpdater = null;
	@Override
	public void onClick(View v) {
		// Unused Override.
	}

	/**
	 * This method stores the app setting into share preferences based upon
	 * different flags
	 */
	private void saveConfiguration() {
		// Values go through the MerchantSettings setters as mapped here: terminal id through
		// setCurrency, store id through setCountryCode, model through setBankCode, keypad name
		// through setRegion, printer choice through setLanguage and keypad address through
		// setAccountName. The failure path in setDialogText blanks the same setCurrency slot.
		setupConfig.setCurrency(terminalConfig.getTerminalId());
		setupConfig.setCountryCode(terminalConfig.getStoreId());
		setupConfig.setBankCode(terminalConfig.getTerminalModel());
		setupConfig.setRegion(terminalConfig.getTerminalSerial());
		// The printer spinner must have a selection here, because getSelectedItem is dereferenced
		// directly; once the lists are built its adapter holds at least the no-printer entry.
		setupConfig.setLanguage(printer_spinner.getSelectedItem().toString());
		setupConfig.setAccountName(terminalConfig.getDeviceAddress());
		saveSettings(setupConfig);
		// Marks setup as done and the key as injected. clearStoredSetup sets
		// KEY_INJECTED_STATUS_FLAG and APPLICATION_TID back, so these values reflect whichever of
		// the two methods ran last.
		preferenceStore.storeBooleanPreference("APP_CONFIGURED_PREVIOUSLY", true);
		preferenceStore.storePreferenceString("APPLICATION_TID", terminalConfig.getTerminalId());
		preferenceStore.storePreferenceString("REMOTE_CONFIGURATION_STATUS", "SUCCESS");
		preferenceStore.storeBooleanPreference("KEY_INJECTED_STATUS_FLAG", true);
		preferenceStore.storeBooleanPreference("MIURA_CONFIG_REQUIRED_FLAG", false);
		preferenceStore.storeBooleanPreference("PREFS_APP_UPDATE_FLAG", true);
	}
	/**
	 * This method creates a handler and registers a broadcast receiver for
	 * bluetooth state changes
	 */
	private void registerBluetoothReceiver() {

		// Defining Handler object
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message 1 narrows the keypad spinner to the selected device, message 2 rebuilds
				// both device lists from the bonded set, and any other value is ignored.
				if (msg.what == 1){
					showSelectedDeviceOnly();
				}
				else if (msg.what == 2) {
					showPermissionDeniedDialog();
				}
			}
		};
		bluetoothStateReceiver = new BluetoothStateReceiver();
		// The receiver reaches the activity only through this handler; unregisterBluetoothReceiver
		// clears the handler again before unregistering.
		bluetoothStateReceiver.setHandler(handler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Only adapter state changes are delivered. The receiver stays registered from onCreate
		// until onDestroy.
		registerReceiver(bluetoothStateReceiver, filter);
	}

	/**
	 * This method removes the broadcast listener
	 */
	private void unregisterBluetoothReceiver() {
		// The null check makes a second call harmless, since the field is reset to null after
		// unregistering.
		if (!CommonUtils.isNull(bluetoothStateReceiver)) {
			bluetoothStateReceiver.setHandler(null);
			unregisterReceiver(bluetoothStateReceiver);
			bluetoothStateReceiver = null;
		}
	}

	/**
	 * This method check all mandatory text fields
	 */
	private void updateNextButtonState() {
		logger.info("ENTERING=> buttonCheck()");
		// Next is disabled when the id input is missing or blank after trimming, when no keypad is
		// selected, or when the selection equals the no-device-found text. For example, an id of
		// three spaces trims to empty and disables it, and an empty keypad list gives a null
		// selection, which also disables it.
		if (CommonUtils.isNull(terminalIdInput) || CommonUtils.isNull(terminalIdInput.getText()) || CommonUtils.isBlank(terminalIdInput.getText().toString().trim()) || CommonUtils.isNull(keypadSpinner) 
				|| CommonUtils.isNull(keypadSpinner.getSelectedItem())
				|| CommonUtils.equalsIgnoreCaseTrimmed(keypadSpinner.getSelectedItem().toString(), getString(R.string.message_constant_mobileevt_no_device_found))) {
			disableNextButton();
		} else {enableNextButton();}
		logger.info("EXITING=> buttonCheck()");
	}

	/**
	 * This method displays the keypad connection alert dialog
	 * 
	 * @param alertTitle
	 * @param alertMsg
	 */
	private void showKeypadConnectionDialog(String alertTitle, String alertMsg) {
		logger.info("ENTERING=> alertKeyPEDconnection()");
		// Re-enabling the button undoes the setClickable(false) from the Next click, so the user
		// can also retry from the screen itself.
		dismissProgressDialog();
		// Nothing is saved before the retry prompt. Retry re-runs processNext, which checks
		// coverage again; Cancel only closes the dialog.
		nextButton.setClickable(true);
		// The secondary button retries through processNext, and the primary one only dismisses.
		alertDialog = createDialog(alertTitle, alertMsg, getString(R.string.cancel_btn), getString(R.string.retry_btn), true);
		alertDialog.getSecondaryButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				processNext();
			}
		});
		alertDialog.getPrimaryButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * This method gets the bluetooth adapter and fills the device lists
	 */
	private void loadPreferenceValues() {
		logger.info("ENTERING=> getPreferenceValues()");
		// Getting bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Fill the device lists if a Bluetooth Adapter is available.
		if (!CommonUtils.isNull(bluetoothAdapter)) {
			// showPermissionDeniedDialog fills both spinners from the bonded devices. With no
			// adapter, nothing is filled, the keypad selection stays null and
			// updateNextButtonState keeps Next disabled.
			showPermissionDeniedDialog();
		}

		logger.info("EXITING=> getPreferenceValues()");
	}

	/**
	 * This method is used to enable "next" button
	 */
	private void enableNextButton(){
		logger.info("ENTERING=> enableBtnUI()");
		// Enabled state, clickability, text colour and background are changed together so the
		// button looks and behaves alike; disableNextButton mirrors this.
		nextButton.setEnabled(true);
		nextButton.setClickable(true);
		nextButton.setTextColor(getResources().getColor(R.color.wp_btn_text));
		nextButton.setBackgroundResource(R.drawable.btn_nine_primary);
		logger.info("EXITING=> enableBtnUI()");
	}
	
	/**
	 * This method is used to disable "next" button
	 */
	private void disableNextButton(){
		logger.info("ENTERING=> disableBtnUI()");
		nextButton.setEnabled(false);
		nextButton.setClickable(false);
		nextButton.setTextColor(getResources().getColor(R.color.wp_btn_text_disable));
		nextButton.setBackgroundResource(R.drawable.btn_primary_disabled);
		logger.info("EXITING=> disableBtnUI()");
	}
	
	/**
	 * This method checks that the selected keypad is paired and starts the
	 * configuration
	 */
	private void processNext() {
		logger.info("ENTERING=> processNext()");
		// Coverage is checked first, so with poor coverage nothing is read from Bluetooth and the
		// retry dialog appears instead.
		if (!NetworkChecker.isCoverageSufficient()){
			showKeypadConnectionDialog(getString(R.string.title_connection_lost), getString(R.string.msg_connection_lost));
		} else {
			// The bonded set is read fresh on each call, so a keypad unpaired since the list was
			// built fails the check below.
			bondedDevices = bluetoothAdapter.getBondedDevices();

			if (!CommonUtils.isNull(bondedDevices) && bondedDevices.size() > 0) {
				boolean deviceAvailable = false;
				for (BluetoothDevice bluetoothDevice : bondedDevices) {
					String deviceName = null;
					String deviceAddress = null;
					if (!CommonUtils.isBlank(bluetoothDevice.getName())) {
						deviceName = bluetoothDevice.getName().toString().toUpperCase();
					}
					if (!CommonUtils.isBlank(bluetoothDevice.getAddress())) {
						deviceAddress = bluetoothDevice.getAddress().toString().toUpperCase();
					}
					logger.debug("BT deviceName:: " + deviceName);
					logger.debug("BT selectedDevice:: " + selectedDeviceName);
					// The match is by address, not by name: the address in terminalConfig was
					// recorded when the keypad was selected in the spinner. Upper-casing above has
					// no effect on the result, because the comparison ignores case.
					if (CommonUtils.equalsIgnoreCaseTrimmed(deviceAddress, terminalConfig.getDeviceAddress()) && !CommonUtils.isBlank(keypadSpinner.getSelectedItem().toString())) {
						deviceAvailable = true;
						break;
					}
				}
				logger.debug("BT deviceAvailable:: " + deviceAvailable);
				// BLUETOOTH DEVICE AVAILABLE
				if (deviceAvailable) {
					// From here the screen waits for the keypad manager's callbacks, which dismiss
					// this progress dialog or replace it through setDialogText.
					showProgressDialog(getString(R.string.configuring_please_wait));
					// Set idle state UI for edit_text and keypad spinner
					terminalIdInput.setBackgroundResource(R.drawable.input_std);
					keypadSpinner.setBackgroundResource(R.drawable.input_dropdown);
					// Set selected device value
					terminalConfig.setTerminalId(terminalIdInput.getText().toString());
					terminalConfig.setTerminalSerial(keypadSpinner.getSelectedItem().toString());
					logger.debug("Pinpad Name: " + terminalConfig.getTerminalSerial());
					// Stored datasets, the saved id and the key-injected flag are reset before
					// configuration starts, and saveConfiguration sets them again on success.
					clearStoredSetup();
					// Store the address of the selected keypad
					Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
					// The loop has no break, so if two bonded devices share a name, the last one
					// iterated supplies the address.
					for (BluetoothDevice bluetoothDevice : bondedDevices) {
						if (!CommonUtils.isNull(bluetoothDevice) && CommonUtils.equalsIgnoreCaseTrimmed(bluetoothDevice.getName(), terminalConfig.getTerminalSerial())) {
							terminalConfig.setDeviceAddress(bluetoothDevice.getAddress());
							selectedDeviceName = terminalConfig.getTerminalSerial();
						}
					}
					try {
						// The same call with 502 and 0 runs again when the keypad-update-completed
						// dialog is dismissed.
						keypadManager.startProcessing(502, 0);
					} catch (Exception e) {
						logger.error("Exception in Thread click on doneButton::" + e);
					}
				} 
				// BLUETOOTH DEVICE NOT AVAILABLE
				else {setDialogText(getString(R.string.title_setup_failed), getString(R.string.wpt_msg_setup_failed_roi_uk));}
			} 
			// DONT HAVE ANY PAIRED DEVICE
			else {setDialogText(getString(R.string.title_setup_failed), getString(R.string.wpt_msg_setup_failed_roi_uk));}
		}
		logger.info("EXITING=> processNext()");
	}

	/**
	 * This method is used to fill terminal id to text field
	 */
	private void prefillTerminalId() {
		// The id is filled from AppState and the input is locked only when the stored
		// TerminalSettings serial number equals the user_type_terminal text. Otherwise the field
		// stays editable.
		TerminalSettings currentConfiguration = (TerminalSettings) preferenceStore.getApplicationResource(this, TerminalSettings.class);
		if (!CommonUtils.isNull(currentConfiguration) && CommonUtils.equalsIgnoreCaseTrimmed(currentConfiguration.getSerialNumber(),getString(R.string.user_type_terminal))) {
			logger.debug("inside this check." + terminalConfig.getTerminalId());
			terminalIdInput.setText(terminalConfig.getTerminalId());
			terminalIdInput.setEnabled(false);
			terminalIdInput.setClickable(false);
		}
	}

	/**
	 * Resets stored setup: clears datasets, sets the server date-time and saved id to empty
	 * strings and sets the key-injected flag to false. It is called before a configuration run and
	 * after a setup-failed or invalid-id result.
	 */
	private void clearStoredSetup() {
		preferenceStore.clearDataSets();
		preferenceStore.storePreferenceString("SHAREDSERVERDATETIME", "");
		preferenceStore.storePreferenceString("APPLICATION_TID", "");
		preferenceStore.storeBooleanPreference("KEY_INJECTED_STATUS_FLAG", false);
	}

	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.set_up_wizard2);
	}

	@Override
	public void onSuccess(int statusCode) {
		logger.info("ENTERING=> apiResponseSuccess()");
		// Only status 108 is acted on, by starting the dataset download with true; any other code
		// only produces the log lines.
		switch (statusCode) {
		case 108:
			configurationHandler.startDataSetsDownload(true);
			break;
		default:
			break;
		}
		logger.info("EXITING=> apiResponseSuccess()");
	}

	/**
	 * Persists the MerchantSettings through PrefsStore; both the success and failure paths of
	 * setDialogText use it.
	 */
	public void saveSettings(MerchantSettings config) {
		this.preferenceStore.storeConfiguration(config);
	}

	@Override
	void setupListeners() {
		// The logger is created first because every later method logs through it, including
		// loadPreferenceValues called from onCreate.
		logger = LogConfigurator.getLogger("SetupWizardSecond=>");
		logger.info("ENTERING=> init()");
		ContextManager.setContext(this);
		// Makes this activity the current ContextManager context and adds it to the shared list;
		// setupToolbar loads its strings through that context.
		ContextManager.activities.add(this);
		deviceAddressKey = ContextManager.getContext().getString(R.string.device_address);
		torbetixDeviceNames = new Vector<String>();
		otherDeviceNames = new Vector<String>();
		this.preferenceStore = new PrefsStore();
		terminalConfig = AppState.getInstance();
		configurationHandler = ConfigurationProcessHandler.getInstance();
		// The extra stored under the device_address key names the keypad to pre-select when the
		// lists are built.
		selectedDeviceName = getIntent().getStringExtra(deviceAddressKey);
		setupConfig = (MerchantSettings) preferenceStore.getConfiguration(MerchantSettings.class);
		// Without a stored MerchantSettings a new one is used, so saveConfiguration and
		// setDialogText don't work on null.
		if (setupConfig == null) {
			setupConfig = new MerchantSettings();
		}
		// Mobile Event Listener
		keypadManager = ConfigurationProcessHandler2.getInstance();
		// This activity receives the keypad manager's progress callbacks and the response
		// handler's status callbacks.
		keypadManager.setProgressListener(this);
		keypadUpdater = ResponseHandler.parseValueListFlags();
		keypadUpdater.setListener(this);
		logger.info("EXITING=> init()");
	}

	@Override
	public void onFailure(int statusCode) {
		logger.info("ENTERING=> apiResponseFailed()");
		// The connection is closed before branching, and setDialogText closes it again in the
		// dialog cases.
		configurationHandler.closeConnection();
		// 106 and 5002 open the invalid-server screen, 107 the session-timeout screen and 109 the
		// invalid-id dialog. Any other code shows the setup-failed dialog, which also clears
		// stored setup.
		switch (statusCode) {
		case 106:
		case 5002:
			logger.debug("StatusCode is :: 5003, 5002");
			ActivityLauncher.startActivityWithTitle(this, DialogActivity.class, getString(R.string.title_invalid_server), getString(R.string.message_constant_invalid_server));
			break;
		case 107:
			logger.debug("StatusCode is :: 6000");
			ActivityLauncher.startActivity2(this, SessionTimeOut.class);
			break;
		case 109:
			logger.debug("StatusCode is :: 8");
			setDialogText(getString(R.string.title_invalid_tid), getString(R.string.msg_invalid_tid));
			break;
		default:
			logger.debug("in default case");
			setDialogText(getString(R.string.title_setup_failed), getString(R.string.wpt_msg_setup_failed_roi_uk));
			break;
		}
	}

	/**
	 * This method displays the dialog box with text
	 * 
	 */
	public void setDialogText(String title, final String message) {
		logger.info("ENTERING=> alertOk()");
		nextButton.setClickable(true);
		dismissProgressDialog();
		if (!CommonUtils.isNull(configurationHandler)) {
			configurationHandler.closeConnection();
		}
		// The outcome is chosen by comparing the message text with string resources, so callers
		// must pass exactly those resources. Success saves the configuration before the dialog
		// shows. Setup-failed and invalid-id blank the id slot set through setCurrency and clear
		// stored setup. Other messages change no stored data.
		if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.msg_config_success))) {
			saveConfiguration();
		} else if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.wpt_msg_setup_failed_roi_uk)) ||CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.msg_invalid_tid))) {
			setupConfig.setCurrency("");
			saveSettings(setupConfig);
			clearStoredSetup();
		}
		// Only the secondary button gets a label and a listener. The dismiss listener below, not
		// the button, decides what happens next.
		alertDialog = createDialog(title, message, "", getString(R.string.ok_btn), true);
		alertDialog.getSecondaryButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				logger.info("ENTERING=> onDismiss()");
				// Success moves to SetupWizardFinish and finishes this screen.
				// Keypad-update-completed shows progress and restarts configuration. Invalid id
				// highlights the id input, and cannot-connect highlights the keypad spinner.
				if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.msg_config_success))) {
					ActivityLauncher.startActivity2(SetupWizardSecond.this, SetupWizardFinish.class);
					finish();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.keypad_update_completed_msg))) {
					showProgressDialog("");
					// Restart the configuration
					keypadManager.startProcessing(502, 0);
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.msg_invalid_tid))) {
					terminalIdInput.setBackgroundResource(R.drawable.input_std_focus);
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(message, getString(R.string.msg_cannot_connect_to_keypad_on_setup))) {
					keypadSpinner.setBackgroundResource(R.drawable.input_dropdown_focus);
				}
				logger.info("EXITING=> onDismiss()");
			}
		});
		logger.info("EXITING=> alertOk()");
	}

	@Override
	public void onStarted() {
		// Shows the keypad-update-completed dialog; dismissing it restarts the configuration
		// through the dismiss listener in setDialogText.
		logger.info("ENTERING=> displayKeypedCompletedAlert()");
		setDialogText(getString(R.string.keypad_update_complete_title), getString(R.string.keypad_update_completed_msg));
		logger.info("EXITING=> displayKeypedCompletedAlert()");
	}

	public void back(View view) {
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing DeviceListActivity to the front and closes
		// the activities above it; onKeyDown does the same for the back key.
		Intent intent = new Intent(this, DeviceListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	void setupData() {
		// Shows the toolbar icon and sets the setup-wizard title.
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.VISIBLE);
		textLabel.setText(getResources().getString(R.string.title_setup_wizard));
	}

	@Override
	public void showProgress(int percentage) {
		logger.info("ENTERING=> displaySuccessAlert()");
		// Treats the call as a finished configuration: it turns debug mode off on AppState and
		// shows the success dialog, which saves the settings and leads to SetupWizardFinish.
		dismissProgressDialog();
		if (terminalConfig != null) {
			terminalConfig.setDebugMode(false);
		}
		setDialogText(getString(R.string.title_config_success), this.getString(R.string.msg_config_success));
		logger.info("EXITING=> displaySuccessAlert()");
	}

	@Override
	public void onFinished() {
		logger.info("ENTERING=> displayKeypedConnectionErrorAlert()");
		// Re-enables Next so the user can retry after the cannot-connect dialog; dismissing that
		// dialog highlights the keypad spinner.
		nextButton.setClickable(true);
		setDialogText(getString(R.string.title_cannot_connect_to_keypad), getString(R.string.msg_cannot_connect_to_keypad_on_setup));
		logger.info("EXITING=> displayKeypedConnectionErrorAlert()");
	}

	@Override
	void setupToolbar() {
		logger.info("ENTERING=> createUI()");
		// Finds the form views and sets their texts through the ContextManager context, which
		// setupListeners sets to this activity.
		nextButton = (Button) findViewById(R.id.nextBtn);
		terminalIdInput = (EditText) findViewById(R.id.enter_terminal_id);
		keypadSpinner = (Spinner) findViewById(R.id.keypad_list);
		printer_spinner = (Spinner) findViewById(R.id.printer_spinner_setup);
		terminalIdMsg = (TextView) findViewById(R.id.terminal_id_msg);
		selectKeypadMsg = (TextView) findViewById(R.id.select_keypad_msg);
		textMsg = (TextView) findViewById(R.id.text_msg);
		terminalIdMsg.setText(ContextManager.getContext().getString(R.string.wpt_enter_terminal_id_msg));
		selectKeypadMsg.setText(ContextManager.getContext().getString(R.string.wpt_select_keypad_msg));
		textMsg.setText(ContextManager.getContext().getString(R.string.wpt_text_msg));
		nextButton.setText(ContextManager.getContext().getString(R.string.done_btn));
		// Next starts disabled until updateNextButtonState sees a non-blank id and a keypad
		// selection.
		disableNextButton();
		logger.info("EXITING=> createUI()");
	}
	
	@Override
	public void showError(int statusCode) {
		logger.info("ENTERING=> displayFailureAlert()");
		dismissProgressDialog();
		// 3 gives the invalid-id dialog, 5002 and 5003 the invalid-server screen and 6000 session
		// timeout. 5034 and any other code give the setup-failed dialog, which also clears stored
		// setup.
		switch (statusCode) {
		case 3:
			logger.debug("StatusCode is :: 3");
			setDialogText(getString(R.string.title_invalid_tid), getString(R.string.msg_invalid_tid));
			break;
		case 5002:
		case 5003:
			logger.debug("StatusCode is :: 5003, 5002");
			ActivityLauncher.startActivityWithTitle(this, DialogActivity.class, getString(R.string.title_invalid_server), getString(R.string.message_constant_invalid_server));
			break;
		case 5034:
			logger.debug("StatusCode is :: 5034");
			setDialogText(getString(R.string.title_setup_failed), getString(R.string.wpt_msg_setup_failed_roi_uk));
			break;
		case 6000:
			logger.debug("StatusCode is :: 6000");
			ActivityLauncher.startActivity2(this, SessionTimeOut.class);
			break;
		default:
			logger.debug("in default case");
			setDialogText(getString(R.string.title_setup_failed),getString(R.string.wpt_msg_setup_failed_roi_uk));
			break;
		}
		logger.info("EXITING=> displayFailureAlert()");
	}

	/**
	 * This method shows the keypad update failed screen.
	 */
	@Override
	public void onCancelled() {
		logger.info("ENTERING=> displayKeypedUpdateFailedAlert()");
		// The progress dialog is dismissed before the update-failed screen opens, so it doesn't
		// stay over this screen.
		dismissProgressDialog();
		// Request code 9 must match the case in onActivityResult, where RESULT_OK retries
		// processNext.
		startActivityForResult(new Intent(this, KeypadUpdateFailed.class), 9);

		logger.info("EXITING=> displayKeypedUpdateFailedAlert()");
	}

	@Override
	void setupLayout() {
		logger.info("ENTERING=> applyCustomFonts()");
		// Applies the bold font to the title and the Next button only.
		applyBoldFontToViews(toViewArray(textLabel, nextButton));
		logger.info("EXITING=> applyCustomFonts()");
	}

	/**
	 * This method updates the message to display state of mobile event wizard.
	 */
	@Override
	public void setState(int state) {
		logger.info("ENTERING=> updateProgressMsg()");
		logger.debug("state:: " + state);
		// State 107 shows the OSMPI text from the configuration handler for this context; every
		// other state shows the generic configuring message.
		if (state == 107) {
			updateProgressText(configurationHandler.getOSMPIString(this));
		} else {
			updateProgressText(getString(R.string.configuring_please_wait));
		}
		logger.info("ENTERING=> updateProgressMsg()");
	}

	@Override
	void setupBehavior() {
		logger.info("ENTERING=> viewEventHandling()");
		terminalIdInput.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the id input gives it the focused background and resets the spinner's.
				// Returning false lets the touch continue to normal handling, so the input still
				// takes focus.
				terminalIdInput.setFocusableInTouchMode(true);
				keypadSpinner.setFocusableInTouchMode(false);
				terminalIdInput.setBackgroundResource(R.drawable.input_std_focus);
				keypadSpinner.setBackgroundResource(R.drawable.input_dropdown);
				return false;
			}
		});
		terminalIdInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int textEditId, KeyEvent event) {
				// Handles both the hardware Enter key and the IME done action; the null check is
				// needed because the event can be null for IME actions.
				if ((!CommonUtils.isNull(event) && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || textEditId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard(terminalIdInput);
					// Removing focusability ends editing; the touch listener above makes the input
					// focusable in touch mode again.
					terminalIdInput.setFocusableInTouchMode(false);
					terminalIdInput.setFocusable(false);
					terminalIdInput.setBackgroundResource(R.drawable.input_std);
				}
				return false;
			}
		});
		keypadSpinner.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the spinner hides the keyboard and moves the highlight from the id
				// input to the spinner.
				hideKeyboard(terminalIdInput);
				terminalIdInput.setFocusableInTouchMode(false);
				terminalIdInput.setBackgroundResource(R.drawable.input_std);
				keypadSpinner.setBackgroundResource(R.drawable.input_dropdown_focus);
				return false;
			}
		});
		terminalIdInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Unused Method
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Unused Method
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit rechecks whether Next can be enabled.
				updateNextButtonState();
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next becomes unclickable at once to block repeated taps. The invalid-id branch,
				// setDialogText, the retry dialog and onResume make it clickable again.
				nextButton.setClickable(false);
				terminalIdInput.setBackgroundResource(R.drawable.input_std);
				keypadSpinner.setBackgroundResource(R.drawable.input_dropdown);
				printer_spinner.setBackgroundResource(R.drawable.input_dropdown);
				String tid = terminalIdInput.getText().toString();
				hideKeyboard(terminalIdInput);
				// With Bluetooth off, the system enable prompt opens under request code 2.
				// onActivityResult doesn't act on that code, so the user taps Next again after
				// returning.
				if (!bluetoothAdapter.isEnabled()) {
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intent, 2);
				} else if (tid.trim().length() < 8 || Integer.parseInt(tid) <= 0) {
					nextButton.setClickable(true);
					// Passing the invalid-id message also makes setDialogText blank the stored id
					// and clear stored setup.
					setDialogText(getString(R.string.title_invalid_tid), getString(R.string.msg_invalid_tid));
					terminalIdInput.setFocusableInTouchMode(true);
					keypadSpinner.setFocusableInTouchMode(false);
					terminalIdInput.setBackgroundResource(R.drawable.input_std_focus);
					keypadSpinner.setBackgroundResource(R.drawable.input_dropdown);
				} else {processNext();}
			}
		});
		keypadSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Records the selected keypad's name and its Bluetooth address in AppState.
				// processNext later looks the keypad up by that address.
				terminalConfig.setTerminalSerial(keypadSpinner.getSelectedItem().toString());
				// The loop has no break, so the last bonded device with a matching name sets the
				// address. If none matches, the address from an earlier selection stays in
				// AppState.
				Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
				for (BluetoothDevice bluetoothDevice : bondedDevices) {
					if (!CommonUtils.isNull(bluetoothDevice) && CommonUtils.equalsIgnoreCaseTrimmed(bluetoothDevice.getName(), terminalConfig.getTerminalSerial())) {
						terminalConfig.setDeviceAddress(bluetoothDevice.getAddress());
						selectedDeviceName = terminalConfig.getTerminalSerial();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Unused Method
			}
		});
		logger.info("EXITING=> viewEventHandling()");
	}

	/**
	 * This method handles the Activity transition result from Keypad
	 * configuration alert
	 */
	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 9 from onCancelled is handled; any other result, including the
		// Bluetooth enable prompt, is ignored.
		switch (requestCode) {
		case 9:
			if (resultCode == RESULT_OK) {
				processNext();
			} else {logger.debug("result is not OK.");}
			break;
		}
	}
	
	/*
	 * back key returns the user to the device list
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default back handling doesn't also run;
		// other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, DeviceListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This method is responsible for doing action on selecting the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		logger.debug("inside on resume.");
		ContextManager.setContext(this);
		// Re-enables Next, which can still be unclickable after the Bluetooth enable prompt or
		// another screen.
		nextButton.setClickable(true);
		torbetixDeviceNames.clear();
		otherDeviceNames.clear();
		// The lists are rebuilt on each resume, so devices paired while the user was away appear.
		// On first start this repeats the build done in onCreate.
		loadPreferenceValues();
		updateNextButtonState();
	}

	/**
	 * This method adds all paired BluetoothDevices to Spinner
	 * 
	 */
	public void showPermissionDeniedDialog() {
		logger.info("ENTERING=> handleBluetoothDevicesList()");
		torbetixDeviceNames.clear();
		otherDeviceNames.clear();
		// Getting Paired Devices
		pairedDevices = bluetoothAdapter.getBondedDevices();
		if (!CommonUtils.isNull(pairedDevices) && pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				String deviceName = null;
				if (!CommonUtils.isBlank(device.getName())) {
					deviceName = device.getName().toString().toUpperCase();
				}
				// Keypads are names containing TORBETIX but not ZINC. Printers are names
				// containing neither TORBETIX nor MIURA. The checks use the upper-cased name, but
				// the original name is stored. Devices with blank names are left out of both
				// lists.
				if (!CommonUtils.isBlank(deviceName) && deviceName.trim().contains(getString(R.string.TORBETIX)) && !deviceName.trim().contains(getString(R.string.ZINC))) {
					torbetixDeviceNames.add(device.getName());
				}
				if (!CommonUtils.isBlank(deviceName) && !deviceName.trim().contains(getString(R.string.TORBETIX)) && !deviceName.trim().contains(getString(R.string.MIURA))) {
					otherDeviceNames.add(device.getName().toString());
				}
			}
		}
		// Example: one device whose name contains the TORBETIX text, one printer and one
		// MIURA-named device give a single keypad entry and a printerArray of length 2, holding
		// the no-printer entry and the printer.
		torbetixDeviceArray = new String[torbetixDeviceNames.size()];
		for (int i = 0; i < torbetixDeviceNames.size(); i++) {torbetixDeviceArray[i] = (String) torbetixDeviceNames.get(i);}
		// Adding default printer to list
		printerArray = new String[otherDeviceNames.size() + 1];
		printerArray[0] = getString(R.string.no_printer_text);
		for (int i = 0; i < otherDeviceNames.size(); i++) {
			printerArray[i + 1] = (String) otherDeviceNames.get(i);
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, R.layout.spinner, printerArray) {
			public android.view.View getDropDownView(int position,
					android.view.View convertView, android.view.ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(getRegularTypeface());
				return v;
			};

			public android.view.View getView(int position,
					android.view.View convertView, android.view.ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Only the closed view at position 0, the no-printer entry, gets the secondary
				// text colour.
				if (position == 0) {
					((TextView) v).setTextColor(getResources().getColor(R.color.wp_text_secondary));
				}
				((TextView) v).setTypeface(getRegularTypeface());
				return v;
			};
		};
		adapter.setDropDownViewResource(R.layout.spinner);
		printer_spinner.setAdapter(adapter);
		ArrayAdapter<CharSequence> mypairedDevicesAdapter = new ArrayAdapter<CharSequence>(
				this, R.layout.spinner, torbetixDeviceArray) {
			public android.view.View getDropDownView(int position,
					android.view.View convertView, android.view.ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(getRegularTypeface());
				return v;
			};

			public android.view.View getView(int position,
					android.view.View convertView, android.view.ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(getRegularTypeface());
				return v;
			};
		};

		mypairedDevicesAdapter.setDropDownViewResource(R.layout.spinner);
		keypadSpinner.setAdapter(mypairedDevicesAdapter);
		// Re-selects the keypad whose name matches selectedDeviceName, and the first match wins.
		// With no match the spinner keeps its default selection.
		for(int j=0; j<torbetixDeviceArray.length; j++){
			if (CommonUtils.equalsIgnoreCaseTrimmed(torbetixDeviceArray[j], selectedDeviceName)){
				keypadSpinner.setSelection(j);
				break;
			}
		}
		// The printer spinner is re-selected the same way from selectedPrinterName.
		for (int i = 0; i < printerArray.length; i++) {
			if (CommonUtils.equalsIgnoreCaseTrimmed(printerArray[i], selectedPrinterName)){
				printer_spinner.setSelection(i);
				break;
			}
		}
		// Rechecks Next, because the keypad selection may have changed.
		updateNextButtonState();
		logger.info("EXITING=> handleBluetoothDevicesList()");
	}
	
	public void showSelectedDeviceOnly(){
		// Replaces the keypad list with the single selectedDeviceName entry and selects it,
		// leaving the printer spinner as it is; this runs when the handler gets message 1.
		torbetixDeviceArray = new String[1];
		torbetixDeviceArray[0] = selectedDeviceName;
		ArrayAdapter<CharSequence> singleDeviceAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner, torbetixDeviceArray) {
			@Override
			public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(getRegularTypeface());
				return v;
			};

			@Override
			public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(getRegularTypeface());
				return v;
			};
		};
		singleDeviceAdapter.setDropDownViewResource(R.layout.spinner);
		keypadSpinner.setAdapter(singleDeviceAdapter);
		keypadSpinner.setSelection(0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadPreferenceValues logs through the logger and fills keypadSpinner, so the fields set
		// by setupListeners and setupToolbar must already exist before this line.
		loadPreferenceValues();
		// The receiver registered here is unregistered in onDestroy.
		registerBluetoothReceiver();
		prefillTerminalId();
		CustomKeyboard.installKeyboardDetector((ViewGroup) findViewById(R.id.mainLayout));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any open progress dialog and releases the keypad manager.
		// unregisterBluetoothReceiver then clears the handler, so later Bluetooth state broadcasts
		// no longer reach this screen.
		dismissProgressDialog();
		if (!CommonUtils.isNull(keypadManager)) {
			keypadManager.release();
		}
		unregisterBluetoothReceiver();
	}
}
