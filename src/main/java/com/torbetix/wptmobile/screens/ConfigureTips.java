/*
 * Screen with a single switch that turns tips on or off, saved as YES or NO under PREF_TIP_STATUS.
 * While no status is stored, switching on needs Bluetooth and a keypad connection started through
 * ConfigurationProcessHandler2. Its callbacks decide the outcome: showProgress stores YES,
 * onFinished offers a retry until three attempts have failed, and showError reports failure. Once
 * a status is stored, toggling only writes the new value. connectionAttempts is shared by the
 * switch handler, the retry dialog and the callbacks, and is reset whenever an attempt sequence
 * ends.
 */
package com.torbetix.wptmobile.screens;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.configuration.ConfigurationProcessHandler;
import com.torbetix.wptmobile.configuration.ConfigurationProcessHandler2;
import com.torbetix.wptmobile.listener.ProgressListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class ConfigureTips extends BaseActivity implements
		View.OnClickListener, ProgressListener {

	private TextView configureTipsText;

	private Logger log= null;

	private Switch tipsSwitch = null;

    private PrefsStore preferenceStore = null;

    private String tipStatus = null;

	private TextView helpText = null;

	/**
	 * Both handlers are set in setupToolbar only when no tip status is stored, so they may stay
	 * null; onDestroy checks for that.
	 */
	private ConfigurationProcessHandler2 keypadConnector = null;

	private ConfigurationProcessHandler keypadSession = null;

	/**
	 * Counts keypad connection attempts in the current sequence: it is 1 after the first try, and
	 * onFinished stops offering retries once it reaches 3.
	 */
	private int connectionAttempts = 0;

	private AppState tipService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Handles every switch change. With no stored status, it starts a keypad connection, but only
	 * when the switch is turned on and Bluetooth is present and enabled; otherwise it writes YES
	 * or NO from the switch position.
	 */
	private void setupMenuViews(View view) {

		Switch assignedSwitch = (Switch) view;
        tipStatus = preferenceStore.getPreferenceString("PREF_TIP_STATUS");
		if (CommonUtils.isBlank(tipStatus)) {
			// Only switching on contacts the keypad.
			if (!assignedSwitch.isChecked()) {
				return;
			}
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// getDefaultAdapter returns null on devices without Bluetooth, so a missing or a
			// disabled adapter both lead to the turn-on-Bluetooth dialog, which unchecks the
			// switch when dismissed.
			if (CommonUtils.isNull(bluetoothAdapter) || !bluetoothAdapter.isEnabled()) {
				setDialogText(getString(R.string.title_turn_on_bluetooth),
						getString(R.string.msg_tip_turn_on_bluetooth));
			} else {
				helpText.setVisibility(View.VISIBLE);
				showProgressDialog("");
				connectionAttempts++;
				MerchantSettings merchantSettings = (MerchantSettings) preferenceStore.getConfiguration(
						MerchantSettings.class);
				// Hands the stored MerchantSettings account name to AppState as the device address
				// before the connection starts.
				tipService.setDeviceAddress(merchantSettings.getAccountName());
				keypadConnector.startProcessing(508, 507);
			}
		} else if (assignedSwitch.isChecked()) {
			preferenceStore.storePreferenceString("PREF_TIP_STATUS",
					getString(R.string.YES));
		} else {
			preferenceStore.storePreferenceString("PREF_TIP_STATUS",
					getString(R.string.NO));
		}
	}

	/**
	 * Ends the attempt sequence by resetting the counter, closing the keypad session and showing a
	 * one-button dialog. On dismissal the switch is unchecked, which re-enters setupMenuViews;
	 * that method returns early for an unchecked switch while no status is stored.
	 */
	private void setDialogText(String title, String message) {
		dismissProgressDialog();
		connectionAttempts = 0;
		keypadSession.closeConnection();
		alertDialog = createDialog(
				title, message, "",
				getString(R.string.ok_btn), true);
		alertDialog.getSecondaryButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View paramView) {
						alertDialog.dismiss();

					}
				});

		alertDialog.setOnDismissListener(
				new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface paramDialogInterface) {
						tipsSwitch.setChecked(false);
						helpText.setVisibility(View.VISIBLE);
					}
				});
	}
	
	/**
	 * Retry dialog shown by onFinished. The secondary button counts another attempt and restarts
	 * the connection with the same arguments as the first try; the primary button resets the
	 * counter and turns the switch off. Each button makes the other unclickable before dismissing.
	 */
	private void showPermissionDeniedDialog() {
		log.info("ENTERING=> alertKeypadConnection()");

		alertDialog = createDialog(
				getString(R.string.title_cannot_connect_to_keypad),
				getString(R.string.msg_cannot_connect_to_keypad_retry),
				getString(R.string.cancel_btn),
				getString(R.string.retry_btn), false);
		alertDialog.getSecondaryButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View paramView) {
						alertDialog.getPrimaryButton().setClickable(false);
						alertDialog.dismiss();
						connectionAttempts++;
						showProgressDialog("");
						keypadConnector.startProcessing(508, 507);
					}

				});
		alertDialog.getPrimaryButton().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View paramView) {
						connectionAttempts = 0;
						alertDialog.getSecondaryButton().setClickable(false);
						alertDialog.dismiss();
						dismissProgressDialog();
						tipsSwitch.setChecked(false);
						helpText.setVisibility(View.VISIBLE);
					}
				});
		log.info("EXITING=> alertKeypadConnection()");
	}

	@Override
    void setupViews() {
        enableCustomTitle();
        setContentView(R.layout.configure_tips);
	}

	@Override
    void setupListeners() {
		log = LogConfigurator.getLogger("ConfigureTips=>");
		log.info("ENTERING=> init()");
		connectionAttempts = 0;
		ContextManager.setContext(this);
		ContextManager.activities.add(this);
		tipService = AppState.getInstance();
		log.info("EXITING=> init()");
	}

	@Override
	public void onStarted() {
	}

	public void back(View v) {
		finish();
	}

	@Override
	void setupData() {
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.VISIBLE);
		textLabel.setText(getString(R.string.title_configure_tips));
	}

	/**
	 * Success callback from the keypad connector: turns the switch on, stores YES and hides the
	 * help text, so later toggles only write the preference.
	 */
	@Override
	public void showProgress(int err_code) {
		tipsSwitch.setChecked(true);
		preferenceStore.storePreferenceString("PREF_TIP_STATUS",
				getString(R.string.YES));
		helpText.setVisibility(View.GONE);
		dismissProgressDialog();
	}

	// call back from keypad connector
    @Override
	public void onFinished() {
        // Worked count: failures after attempts 1 and 2 show the retry dialog. After attempt 3,
        // the test 3 < 3 is false, so the final failure dialog appears and setDialogText resets
        // the counter to 0.
        if (connectionAttempts < 3) {
            showPermissionDeniedDialog();
        } else {
            setDialogText(getString(R.string.title_cannot_connect_to_keypad),
                    getString(R.string.msg_tips_can_not_connect_to_keypad));
        }
	}

	@Override
    void setupToolbar() {
		log.info("ENTERING=> createUI()");
		configureTipsText = (TextView) findViewById(R.id.configureTipsText);

		helpText = (TextView) findViewById(R.id.configureTipsHelpText);

		tipsSwitch = (Switch) findViewById(R.id.switch_btn);
		tipsSwitch.setTextSize(15);

		preferenceStore = new PrefsStore();
        tipStatus = preferenceStore.getPreferenceString("PREF_TIP_STATUS");
		// A blank status means tips have never been set up, so the connector is prepared and this
		// activity listens to it. "NO", compared trimmed and ignoring case, shows the switch off;
		// any other stored value shows it on.
		if (CommonUtils.isBlank(tipStatus)) {
			helpText.setVisibility(View.VISIBLE);
			keypadConnector = ConfigurationProcessHandler2.getInstance();
			keypadConnector.setProgressListener(this);
			keypadSession = ConfigurationProcessHandler.getInstance();
		} else if (CommonUtils.equalsIgnoreCaseTrimmed(tipStatus, getString(R.string.NO))) {
			tipsSwitch.setChecked(false);
		} else {
			tipsSwitch.setChecked(true);
		}

		log.info("EXITING=> createUI()");
	}

	@Override
	public void showError(int error) {
		// Failure callback: turns the switch off, shows the help text and opens the failure
		// dialog, which also closes the keypad session and resets the counter.
		tipsSwitch.setChecked(false);
		helpText.setVisibility(View.VISIBLE);
		dismissProgressDialog();
		setDialogText(getString(R.string.title_tips_configuration_failed),
				getString(R.string.msg_tips_configuration_failed));
	}

	@Override
	public void onCancelled() {

	}

	@Override
    void setupLayout() {
		applyRegularFontToViews(toViewArray(configureTipsText, helpText));
	}

	@Override
	public void setState(int state) {

	}

	@Override
    void setupBehavior() {
		log.info("ENTERING=> viewEventHandling()");

		tipsSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(
							CompoundButton switchBtn, boolean checked) {

						setupMenuViews(switchBtn);
                    }
				});

		log.info("EXITING=> viewEventHandling()");
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// keypadConnector is still null when a status was already stored at startup, because
		// setupToolbar only assigns it when none is stored.
		if (!CommonUtils.isNull(keypadConnector)) {
			keypadConnector.release();
		}
	}
}
