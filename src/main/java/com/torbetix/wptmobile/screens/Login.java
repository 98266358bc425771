package com.torbetix.wptmobile.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.transaction.TransactionData;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.EftDatasetHandler;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.handlers.StoreManagerWebServicesHandler;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.ui.utils.CustomKeyboard;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;
import com.torbetix.wptmobile.util.PrefsStore;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Login screen , will have UI with username and password accepted and option to
 * 
 * reset password
 */
public class Login extends BaseActivity implements StatusListener 
{
	//Reference Help Text View
	private TextView forgotButton;//reference of the Forget password text view
	private TextView helpButton;
	private TextView aboutButton;

	// login button
	private Button loginButton = null;

	// input edit texts reference
	private EditText userNameField = null;
	private EditText passwordField = null;

	// text fields
	private String userName = "username";
	private String password = "";
	private Context context = null;

	// boolean for server response
	private boolean serverResponse = false;

	// message to show
	private String errorMessage = null;

	/*Logger declaration*/
	private Logger logger = null;
	
    //contact us button
	private TextView contactButton = null;
	
	/*References*/
	private PrefsStore sessionStore = null;
	private AppState appState = null;
	private StoreManagerWebServicesHandler loginManager = null;
	private ResponseHandler serverConnector = null;
	private ServiceConfig webServiceClient = null;
	 
	/**
	 * 
	 * method to set underline
	 * 
	 * @param text
	 */
	private void underlineText(TextView text) {

		SpannableString content = new SpannableString(text.getText().toString());
		// The underline span runs from 0 to the full text length, covering every character.
		content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		text.setText(content);
	}


	private void setDialogText(String msg, String title) 
	{
		// clear password value when Network is not available.
		if (msg.equalsIgnoreCase(getString(R.string.title_no_network_connection))) 
		{
			// The no-network title is passed as msg at its call site, so matching it here is what
			// clears the password in that case.
			passwordField.setText("");
		}

		// The click handlers turn clickability off to block repeat taps; every dialog shown
		// through this method turns it back on.
		loginButton.setClickable(true);
		forgotButton.setClickable(true);
		
		//for custom dialog box
		showAlertDialog(msg, title);
		
	}

	/**
	 * Reads the server response passed in the intent and shows the matching message.
	 */
	private void showPermissionDeniedDialog()
	{
		logger.info("ENTERING => serverResponse()");
		Bundle extras = getIntent().getExtras();
		// Without extras serverResponse stays false and no dialog is shown; a blank message falls
		// back to the network-unavailable text.
		if (!CommonUtils.isNull(extras))
		{
			errorMessage = extras.getString(getString(R.string.ErrorMsg_I));
			if (CommonUtils.isBlank(errorMessage))
			{
				errorMessage = getString(R.string.message_constant_mobileevt_network_unavailable);
			}
			serverResponse = extras.getBoolean(getString(R.string.SERVER_RESPONSE_I));
		}
		if (serverResponse)
		{
			logger.debug("serverResponse :: " + serverResponse);
			dismissProgressDialog();
			if (CommonUtils.equalsIgnoreCaseTrimmed(errorMessage, getString(R.string.message_constant_log_out_msg)))
			{
				setDialogText(getString(R.string.title_logout_success), getString(R.string.message_constant_log_out_msg));
				logger.debug("successfully logout.");
			}
			else if (CommonUtils.equalsIgnoreCaseTrimmed(errorMessage, getString(R.string.message_constant_session_exp_msg)))
			{
				logger.debug("SESSION_EXPIRED_MSG::");
				setDialogText(getString(R.string.title_Session_Expired), errorMessage);
			}
			else
			{
				dismissProgressDialog();
				setDialogText(getString(R.string.title_unable_to_login), errorMessage);
			}
		}
		logger.info("EXITING => serverResponse()");
	}

	/**
	 * Session storage method
	 * 
	 */
	private void clearSessionData() 
	{
		
		// Clear Application State
		AppState.getInstance().resetSession();
		// Clear and reset the transaction fields
		AppState.getInstance().clearTransactionFields();
		// Reset the TransactionData object
		(new TransactionData()).resetFields();
		// Kill the Store Manager Webservices handler
		StoreManagerWebServicesHandler.getInstance().destroy();
		// Clear the EftDatasetHandler object
		EftDatasetHandler.getInstance().clearConfigurationData();
	}

	/**
	 * enable the login button.
	 */
	private void enableLoginButton()
	{
		logger.info("ENTERING=> enableLoginBtnUI()");
		loginButton.setTextColor(getResources().getColor(R.color.wp_btn_text));
		loginButton.setEnabled(true);
		logger.info("EXITING=> enableLoginBtnUI()");
		
	}

	/**
	 * Disable Login button.
	 */
	private void disableLoginButton()
	{
		logger.info("ENTERING=> disableLoginBtnUI()");
		loginButton.setTextColor(getResources().getColor(R.color.wp_btn_text_disable));
		loginButton.setEnabled(false);
		logger.info("EXITING=> disableLoginBtnUI()");
		
	}

	/**
	 * to make the background similar on click of the Password field.
	 */
	private void resetInputFields()
	{
		userNameField.setBackgroundResource(R.drawable.input_std_focus);
		passwordField.setBackgroundResource(R.drawable.input_std_focus);
		// clear password value
		passwordField.setText("");
	}
	
	/**
	 * showing server response error message
	 */
	private void showServerError() 
	{
		resetInputFields();
		setDialogText(getString(R.string.title_unable_to_login), getString(R.string.message_constant_server_exception));
	}

	@Override
	void setupViews() {
		setContentView(R.layout.login);
	}

	@Override
	public void onSuccess(int apiRequest) {

		logger.info("ENTERING=> apiResponseSuccess()");
		switch (apiRequest) {
		// for login api callback
		case 1:
			// Resends the login with userName and password as last set by the click handler or the
			// TextWatcher; the watcher stores untrimmed text.
			loginManager.login(userName, password);
			break;
		
		case 105:
			// navigate to Transaction screen
			startStatusService();
			ActivityLauncher.startActivity2(Login.this, TransactionScreen.class);
			break;
		default:
			// navigate to setup wizard screen
			startStatusService();
			ActivityLauncher.startActivity2(Login.this, SetupWizardFirst.class);
			break;

		}
		logger.info("EXITING=> apiResponseSuccess()");

	}

	/**
	 * 
	 * Initialize global variables
	 * 
	 * @return none
	 */
	@Override
	void setupListeners() {

		/*Declaration of the Logger*/
		 logger = LogConfigurator.getLogger("Login=>");
	     // The logger and sessionStore assigned in this method are used by setupToolbar,
	     // setupLayout and setupBehavior, so it must run before them.
	     logger.info("ENTERING=> init()");
	    
	     ContextManager.setContext(this);
	     ContextManager.pendingActivities.add(this);
	     
	     context = ContextManager.getContext();
	     
	     // Wipes session, transaction, web-service handler and dataset state left from any earlier
	     // login before appState is marked ready below.
	     clearSessionData();
		
		 sessionStore = new PrefsStore();//Get the instance of the SessionStore
		 appState = AppState.getInstance();//Get the instance of the AppState
		 appState.setReady(true);
		 webServiceClient = ServiceConfig.getInstance();//Get the instance of the Webserviceclient	
		 webServiceClient.configureEvt(true,true,true,true,logger);
		 webServiceClient.configureStoreManager(true, true,logger);
		 webServiceClient.setContext(this);
         // configureEndpoints returns the client to use, so the field is reassigned with its
         // result.
         webServiceClient =  appState.configureEndpoints(webServiceClient);
		 serverConnector = ResponseHandler.parseValueListFlags();//Get the instance of the ServerConnector
		 loginManager = StoreManagerWebServicesHandler.getInstance();//Get the instance of the Login Manager
		 // Makes this screen the receiver of request results through onSuccess and onFailure.
		 serverConnector.setListener(this);
	}

	@Override
	public void onFailure(int apiRequest) {
		logger.info("ENTERING=> apiResponseFailed()");
		// clear password value
		passwordField.setText("");
		// The password field is cleared for every failure code, including those handled by the
		// default branch.
		switch (apiRequest) {

		// account locked
		case 103:
			ActivityLauncher.startActivity2(Login.this, AccountLocked.class);
			break;

		case 101:
			setDialogText(getString(R.string.invalid_login_id),getString(R.string.message_constant_mobileevt_wrong_mid));
			break;

		case 102:
			resetInputFields();
			setDialogText(getString(R.string.title_invalid_details),getString(R.string.msg_invalid_details));
			break;

		case 106:
			showInvalidServerDialog();
			break;
		default:
			// Any code not listed above shows the generic server error, highlights both fields and
			// clears the password.
			showServerError();
			break;
		}
		logger.info("EXITING=> apiResponseFailed()");

	}

	@Override
	void setupToolbar() {    
		logger.info("ENTERING=> createUI()");
		// initialization of the reference
		userNameField = (EditText) findViewById(R.id.edit_uname);
		passwordField = (EditText) findViewById(R.id.edit_pass);
		loginButton = (Button) findViewById(R.id.login_btn);
		loginButton.setEnabled(true); // Keep it true initially
		// initialize help page reference
		forgotButton = (TextView) findViewById(R.id.forgot_btn);
		forgotButton.setText(getString(R.string.wpt_confirm_forgot_passwrd));
		helpButton = (TextView) findViewById(R.id.help_btn);
		aboutButton = (TextView) findViewById(R.id.about_btn);
		contactButton = (TextView) findViewById(R.id.contact_us_btn);

		// This overrides the enable above, so the button starts disabled; the TextWatcher in
		// setupBehavior enables it once both fields are non-blank.
		loginButton.setEnabled(false);

		// Disable the login button initially
		loginButton.setTextColor(getResources().getColor(R.color.wp_btn_text_disable));

		// setting the underline text for all text fields
		underlineText(forgotButton);
		underlineText(helpButton);
		underlineText(aboutButton);
		underlineText(contactButton);

		// A saved user name is prefilled; the password never is.
		String userNameStr = sessionStore.getPreferenceString("LOGIN_USER_NAME");
		if (!CommonUtils.isBlank(userNameStr)) 
		{
			userNameField.setText(userNameStr);
		}
		//make the button clickable.
		loginButton.setClickable(true);
		forgotButton.setClickable(true);
		logger.info("EXITING=> createUI()");

	}

	@Override
	void setupData() {
		
	}

	/**
	 * 
	 * Apply proper fonts style to various views on Login screen.
	 * 
	 * @return none
	 */
	@Override
	void setupLayout() 
	{
		logger.info("ENTERING=> applyCustomFonts()");

		// Array of view to apply font to regular text.
		applyRegularFontToViews(toViewArray(forgotButton, helpButton, aboutButton, contactButton));
		logger.info("EXITING=> applyCustomFonts()");
	}

	/**
	 * 
	 * Handling all button click and control disabled, enabled in this method.
	 * 
	 * @return none
	 */
	@Override
	void setupBehavior() {

		logger.info("ENTERING=> viewEventHandling()");
		// define touch listener on all editText and button
		userNameField.setOnTouchListener(new View.OnTouchListener() {


			public boolean onTouch(View v, MotionEvent event) {
					
				// Only the touched field stays focusable in touch mode and shows a cursor; the
				// other loses both.
				userNameField.setFocusableInTouchMode(true);
				userNameField.setFocusable(true);
				userNameField.setCursorVisible(true);// set cursor visible
				passwordField.setCursorVisible(false);
				passwordField.setFocusableInTouchMode(false);
				userNameField.setBackgroundResource(R.drawable.input_std_focus);
				passwordField.setBackgroundResource(R.drawable.input_std);
					
				// Returning false lets the EditText handle the touch as well, so it still takes
				// focus.
				return false;

			}
		});

		// define touch listener on all editText and button
		passwordField.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				userNameField.setFocusableInTouchMode(false);
		
			    passwordField.setFocusableInTouchMode(true);
				passwordField.setFocusable(true);
				userNameField.setCursorVisible(false);
				passwordField.setCursorVisible(true);
				userNameField.setBackgroundResource(R.drawable.input_std);
				passwordField.setBackgroundResource(R.drawable.input_std_focus);
				// The clipboard is cleared on every touch of the password field.
				CustomKeyboard.clearClipboard(Login.this);
				return false;
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				
				loginButton.setEnabled(true);
				// Blocks a second submit until setDialogText or onResume restores clickability;
				// the button itself stays enabled.
				loginButton.setClickable(false);//when Button is clicked, make it false
				userNameField.setCursorVisible(false);
				passwordField.setCursorVisible(false);
				userNameField.setBackgroundResource(R.drawable.input_std);
				passwordField.setBackgroundResource(R.drawable.input_std);
				forgotButton.setClickable(false);
				
				// Both values are trimmed before validation, so input of only spaces counts as
				// blank.
				userName = userNameField.getText().toString().trim();
				password = passwordField.getText().toString().trim();
				//validation for user name field
				if(CommonUtils.isBlank(userName))
				{
					userNameField.setBackgroundResource(R.drawable.input_std_focus);
					setDialogText(getString(R.string.title_unable_to_login), getString(R.string.message_constant_mobileevt_user_name_empty));
				}	
				//validation for password field.
				else if(CommonUtils.isBlank(password))
				{
					passwordField.setText("");
					passwordField.setBackgroundResource(R.drawable.input_std_focus);
					setDialogText(getString(R.string.title_unable_to_login), getString(R.string.message_constant_mobileevt_password_empty));
				}
				else
				{
					//check the network coverage.
					if(NetworkChecker.isCoverageSufficient())
					{
						// The request is sent only when both fields are non-blank and coverage is
						// sufficient.
						loginManager.login(userName, password);
						hideKeyboard(userNameField);
						hideKeyboard(passwordField);
						showProgressDialog(getString(R.string.loggin_in));
						userNameField.setBackgroundResource(R.drawable.input_std);
						passwordField.setBackgroundResource(R.drawable.input_std);

					}
					else
					{ 
						setDialogText(getString(R.string.title_no_network_connection),getString(R.string.msg_no_network_connection));
					 }
				}
			}
		});
		
		//On forgot button click
		forgotButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) 
			{
				loginButton.setClickable(false);//make the login button as false
				forgotButton.setClickable(false);//when forget button will be clicked
				Intent intent = new Intent(context, ResetPassword.class);
				startActivity(intent);
				// Each link screen replaces the login screen, which finishes instead of staying on
				// the back stack.
				finish();

			}
		});
		
		//On Help button click
		helpButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				loginButton.setClickable(false);//make the login button as false
				helpButton.setClickable(false);
				Intent intent = new Intent(context, Help.class);
				intent.putExtra("fromLogin", true);
				startActivity(intent);
				finish();
			}
		});

		//event on About button click 
		aboutButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				loginButton.setClickable(false);//make the login button as false
				aboutButton.setClickable(false);
				Intent intent = new Intent(context, About.class);
				intent.putExtra("fromLogin", true);
				startActivity(intent);
				finish();
			}
		});
		 //contact us click event 		
		contactButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loginButton.setClickable(false);//make the login button as false
				contactButton.setClickable(false);
				Intent intent = new Intent(context, ContactUs.class);
				intent.putExtra("fromLogin", true);
				startActivity(intent);
				finish();	
			}
		});
			
		TextWatcher fieldValidatorTextWatcher = new TextWatcher()
		{
			
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// One watcher serves both fields, so it rereads both on every change; the button
				// is enabled only when neither is blank.
				userName = userNameField.getText().toString();
				password = passwordField.getText().toString();

				// check user name and password is null or empty
				if (CommonUtils.isNull(s) || CommonUtils.isBlank(userName) || CommonUtils.isBlank(password)) {

					disableLoginButton();
				} else {

					enableLoginButton();
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				//do nothing
			}
		};
		
		userNameField.addTextChangedListener(fieldValidatorTextWatcher);
		passwordField.addTextChangedListener(fieldValidatorTextWatcher);
	
		logger.info("EXITING=> viewEventHandling()");
		
		
	}

	/**
	 * On create method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The status service is stopped on every entry to this screen; onSuccess starts it again
		// before moving to the next screen.
		stopStatusService();//invocation of stop status service
		// Any exception from showing the server response is only logged, so the screen still
		// opens.
		try 
		{
			showPermissionDeniedDialog();//call to the related method.
		}
		catch(Exception e)
		{
			logger.error("Exception :: "+e);
		}
		
		
		// Install the keyboard detector.
		CustomKeyboard.installKeyboardDetector((ViewGroup)findViewById(R.id.mainLayout));
	}

	/**
	 * On destroy method 
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		dismissProgressDialog();
		
		if (!CommonUtils.isNull(webServiceClient) && !CommonUtils.isNull(appState))
		{
			// appState is marked ready in setupListeners, so the service id and user name are
			// blanked here only if something has set it back to not ready.
			if (!appState.isReady())
			{
				webServiceClient.setServiceId("");/*Set ServiceId to blank*/
				appState.setServiceHost("");/*Set UserName to blank*/
			}
		}
		
		finish();
	}
	
	/**
	 * start service
	 */
	private void startStatusService()
	{
		//Intent for starting app status service.
		Intent serviceIntent = new Intent(this, ApplicationStatusService.class);
		this.startService(serviceIntent);
	}
	
	/**
	 *  stop service
	 */
	private void stopStatusService()
	{
		//Intent for stopping app status service.
		Intent serviceIntent = new Intent(this, ApplicationStatusService.class);
		this.stopService(serviceIntent);
	}
	
	/**
	 * On key down method
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

		switch (keyCode) 
		{

		case KeyEvent.KEYCODE_BACK:
			//dismiss all dialogs 
			dismissProgressDialog();

			ContextManager.finishPendingActivities();
			ContextManager.finishActivities();
			
			// Ends the app's own process once dialogs and tracked activities are closed, so
			// anything they need must happen before this call; the lines after it are not expected
			// to run.
			android.os.Process.killProcess(android.os.Process.myPid());
			
			
			
			break;

		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ContextManager.setContext(this);
		 // Restores the clickability that the login and link handlers turned off before leaving or
		 // submitting.
		 loginButton.setClickable(true);
		 forgotButton.setClickable(true);
		 //call hide keyboard
		 hideKeyboard(userNameField);
		 hideKeyboard(passwordField);
	}
}
