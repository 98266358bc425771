/*
 * Screen shown after a keypad update fails; it offers a retry that needs Bluetooth to be on, and a
 * help-desk prompt. On setup, initializeScreen either closes the screen at once or registers it
 * with ContextManager. It closes at once when the app is not ready and the transaction type is 71
 * or 72, after resetting the retry count, blanking stored preferences and calling putOutput. Retry
 * finishes with RESULT_OK, either directly when Bluetooth is on or after the system enable request
 * comes back OK. The back key is swallowed, so the screen can only be left through one of these
 * paths.
 */
package com.torbetix.wptmobile.screens;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.messages.HelpMessages;
import com.torbetix.wptmobile.requests.ResponseController;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class KeypadUpdateFailed extends BaseActivity implements View.OnClickListener{

	/**
	 * Stays null until setupListeners assigns it, and setupToolbar and setupLayout log through it,
	 * so setupListeners must run before either of them.
	 */
	private Logger logger = null;
	private TextView updateFailedText2 = null;
	private TextView callCostText = null;
	private TextView updateFailedText1 = null;
	private Button retryButton = null;
	/**
	 * Created lazily by initializeScreen on whichever branch it takes.
	 */
	private PrefsStore sessionStore = null;
	private AppState appState = null;
	private ResponseController deviceManager = null;
	private TextView supportNumberUk = null;
	private TextView supportNumberRoi = null;
	
	/**
	 * Shows the prompt for calling the help desk.
	 */
	private void showPermissionDeniedDialog()
	{
		logger.info("ENTERING=> alertCalling()");
		
		alertDialog = createDialog(getString(R.string.title_call_number),HelpMessages.callHelpDeskPrompt, getString(R.string.cancel_btn),getString(R.string.yes_btn), true);
		
		// Both dialog buttons only dismiss the dialog.
		alertDialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				alertDialog.dismiss();
			}
		});
		alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		
		logger.info("EXITING=> alertCalling()");
	}
	
	/**
	 * onActivity result method
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		logger.debug("onActivityResult :: " + resultCode);
		switch (requestCode) 
		{
			// Request code 2 matches the one passed to startActivityForResult in onClick; other
			// request codes are ignored.
			case 2:
				if (resultCode == Activity.RESULT_OK) 
				{
					logger.debug("Bluetooth enable Successfully.");
					finishWithResult();
				}
				else
				{
					// On a refused or cancelled request the screen stays open, so the user can
					// press retry again.
					logger.debug("in else of ::::");
				}
				break;
		}
	}
	
	/**
	 * method to finish the with result
	 */
	private void finishWithResult()
	{
        // RESULT_OK tells the activity that started this screen for a result that Bluetooth is on
        // and it can go on.
        setResult(RESULT_OK);
        finish();		
	}
	
	/**
	 * on click method
	 */
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.keypad_update_failed_text2) 
		{
			showPermissionDeniedDialog();	
		}
		else
		{
			if (v.getId() == R.id.keypad_update_failed_retry_btn)
			{
				 
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();//get the default adapter.
				// With Bluetooth already on, the screen closes at once; otherwise the system
				// enable request runs and onActivityResult decides.
				if (bluetoothAdapter.isEnabled())//bluetooth is enable.
				{
					finishWithResult();
				} 
				else 
				{
					//enabled blue tooth.
					Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBT, 2);
				}	 
			}
		}
	}
	
	/**
	 * on destroy method 
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		dismissProgressDialog();
		
	}

	/**
	 * on key down method 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) 
		{

			// Returning true consumes the back key, so the user cannot leave without retrying.
			case KeyEvent.KEYCODE_BACK:
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * On create method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	} 

	@Override
	void setupViews()
	{
		enableCustomTitle();
		setContentView(R.layout.keypad_update_failed);
	}

	@Override
	void setupListeners() {

		logger = LogConfigurator.getLogger("KeypadUpdateFailed=>");
		logger.info("ENTERING=> init()");
		
		appState = AppState.getInstance();//get the instance of app state.
		deviceManager = ResponseController.getInstance();//get the instance of response controller
		initializeScreen();

	}

	@Override
	void setupData() 
	{
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.GONE);
		icon.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		textLabel.setText(getString(R.string.keypad_update_failed_heading));
	}

	@Override
	void setupToolbar() {
		logger.info("ENTERING=> createUI()");

		// Converts 12dp to pixels, with the 0.5f rounding to the nearest pixel; for example,
		// density 2.0 gives 24.5, which truncates to 24, and density 1.5 gives 18.5, which
		// truncates to 18.
		int pixels = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
		textLabel.setPadding(pixels, 0, 0, 0);
		//initialize button .
		retryButton = (Button) findViewById(R.id.keypad_update_failed_retry_btn);
		
		//update failed text 2
		updateFailedText2 = (TextView) findViewById(R.id.keypad_update_failed_text2);
		//support number UK
		supportNumberUk= (TextView) findViewById(R.id.supportNumber_uk);
		//support number roi
		supportNumberRoi= (TextView) findViewById(R.id.supportNumber_roi);
		
		supportNumberUk.setVisibility(View.VISIBLE);
		supportNumberRoi.setVisibility(View.VISIBLE);
		
		// BufferType.SPANNABLE stores the text as a Spannable, so spans can be set on it after
		// this call.
		supportNumberUk.setText(buildCurrencyLabel(826),TextView.BufferType.SPANNABLE);
		supportNumberRoi.setText(buildCurrencyLabel(978),TextView.BufferType.SPANNABLE);
		
		// Only the retry button is given this activity as its click listener here.
		retryButton.setOnClickListener(this);

		callCostText = (TextView) findViewById(R.id.call_cost_text);
		//initialze the text view.
		updateFailedText1 = (TextView) findViewById(R.id.keypad_update_failed_text1);
		
		logger.info("EXITING=> createUI()");

	}

	@Override
	void setupLayout() {
		logger.info("ENTERING=> applyCustomFonts()");
		textLabel.setTypeface(getBoldTypeface());
		//Array of view to apply font to regular text.
		applyRegularFontToViews(toViewArray(updateFailedText2, callCostText,updateFailedText1,supportNumberUk,supportNumberRoi));
		
		logger.info("EXITING=> applyCustomFonts()");
	}

	/**
	 * Left empty because the retry listener is attached in setupToolbar.
	 */
	@Override
	void setupBehavior() {}


	/**
	 * method for initializing screen
	 */
	private void initializeScreen()
	{
		//check the condition for application ready or application not ready.
		if(!appState.isReady() && (appState.getTransactionType() == 71 || appState.getTransactionType() == 72 ))
		{
			// Runs only when the app is not ready and the transaction type is 71 or 72; the screen
			// is then never shown.
			appState.setRetryCount(47);
			
			if(CommonUtils.isNull(sessionStore))
			{
				sessionStore = new PrefsStore();
			}
			
			// APPLICATION_TID is blanked on both branches; REMOTE_CONFIGURATION_STATUS is blanked
			// as well, but only for type 72.
			sessionStore.storePreferenceString("APPLICATION_TID", "");
			
			if(appState.getTransactionType() == 72)
			{
				sessionStore.storePreferenceString("REMOTE_CONFIGURATION_STATUS", "");
			}
			deviceManager.putOutput();
			// Finishes straight after putOutput, so none of the screen's views are used on this
			// branch.
			finish();
			
		}
		else
		{
			// Sets the layout again; setupToolbar looks its views up in this layout.
			setContentView(R.layout.keypad_update_failed);
			
			// When the previous context is ConfigurationSettings, debug mode is switched on before
			// this screen replaces it as the context.
			if((ContextManager.getContext()) != null)
			{
				Activity act = (Activity)ContextManager.getContext();
				if(act instanceof ConfigurationSettings)
				{
					appState.setDebugMode(true);
				}
			}
			
			// Makes this screen the current context and adds it to the pendingActivities list that
			// ContextManager keeps.
			ContextManager.setContext(this);
			ContextManager.pendingActivities.add(this);
			
			if(CommonUtils.isNull(sessionStore))
			{
				sessionStore = new PrefsStore();
			}
			
			sessionStore.storePreferenceString("APPLICATION_TID", "");		
		}
		
	}
}
