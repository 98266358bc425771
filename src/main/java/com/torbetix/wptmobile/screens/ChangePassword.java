/*
 * Screen where the user changes their password: three fields for the current, new and confirmed
 * password, a save button, and a request to the server. The three text watchers keep the button
 * enabled only while every field holds text. The button's click handler checks the trimmed values
 * locally before executeChangePassword sends them through StoreManagerWebServicesHandler. Replies
 * come back through onSuccess and onFailure, because setupListeners registers this activity with
 * ResponseHandler. The String fields mirror the field text and are shared by the watchers, the
 * click handler and executeChangePassword; setupListeners must run before setupToolbar, which
 * logs, and setupToolbar before setupBehavior, which uses the views it looks up.
 */
package com.torbetix.wptmobile.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.handlers.ResponseHandler;
import com.torbetix.wptmobile.handlers.StoreManagerWebServicesHandler;
import com.torbetix.wptmobile.listener.StatusListener;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.ui.utils.CustomKeyboard;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class ChangePassword extends BaseActivity implements StatusListener {

    private Button changePasswordButton = null;

    private EditText currentPasswordField = null;

    private EditText newPasswordField = null;

    private EditText confirmPasswordField = null;

    /**
     * Holds the text last read from the fields: the watchers store it untrimmed, the click handler
     * stores it trimmed, and clearPassword3 resets it to null.
     */
    private String currentPassword = null;

    private String newPassword = null;

    private String confirmPassword = null;

    // at least 8 characters with one digit and one upper-case letter
    private String passwordPattern = "(?=.*?\\d)(?=.*?[A-Z]).{8,}";

    private Logger log = null;

    private TextView currentPasswordLabel = null;

    private TextView newPasswordLabel = null;

    private StoreManagerWebServicesHandler passwordService = null;

    private ResponseHandler accountManager = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Comes after super.onCreate because findViewById can only find mainLayout once a content
        // view containing it has been set.
        CustomKeyboard.installKeyboardDetector(
                (ViewGroup) this.findViewById(R.id.mainLayout)
        );
	}

    /**
     * Dismisses any progress dialog and shows the alert. When the message is the generic
     * change-password failure text, compared trimmed and ignoring case, all three fields and their
     * stored values are also cleared so the user starts over.
     */
    private void setDialogText(String title, String message) {
        dismissProgressDialog();
        showAlertDialog(title, message);
        if (CommonUtils.equalsIgnoreCaseTrimmed(message,
                getString(R.string.msg_something_went_wrong_change_password))) {
            clearPassword3();
            currentPasswordField.setText("");
            newPasswordField.setText("");
            confirmPasswordField.setText("");
        }
    }

    /**
     * Gives a field the given background and makes it non-focusable. With the highlight methods,
     * this leaves only the highlighted field able to take focus.
     */
    private void setCurrentPasswordBackground(int id) {
        currentPasswordField.setFocusable(false);
        currentPasswordField.setFocusableInTouchMode(false);
        currentPasswordField.setBackgroundResource(id);
    }

    private void setNewPasswordBackground(int id) {
        newPasswordField.setFocusable(false);
        newPasswordField.setFocusableInTouchMode(false);
        newPasswordField.setBackgroundResource(id);
    }

    private void setConfirmPasswordBackground(int id) {
        confirmPasswordField.setFocusable(false);
        confirmPasswordField.setFocusableInTouchMode(false);
        confirmPasswordField.setBackgroundResource(id);
    }

    /**
     * Enables the save button with its normal text colour; the text watchers call this once all
     * three fields hold text.
     */
    private void showPermissionDeniedDialog() {
        log.info("ENTERING=> setSaveButtonEnableUI()");
        changePasswordButton.setTextColor(getResources().getColor(R.color.wp_btn_text));
        changePasswordButton.setEnabled(true);
        log.info("EXITING=> setSaveButtonEnableUI()");
    }

    /**
     * Greys out and disables the save button. setupToolbar calls this so the screen starts
     * disabled, and the watchers call it whenever any field becomes blank.
     */
    private void disableSaveButton() {
        log.info("ENTERING=> setchangePasswordButtonDisableUI()");
        changePasswordButton.setTextColor(getResources().getColor(R.color.wp_btn_text_disable));
        changePasswordButton.setEnabled(false);
        log.info("EXITING=> setchangePasswordButtonDisableUI()");
    }

    /**
     * Reverses setCurrentPasswordBackground by making the field focusable again and giving it the
     * focused background.
     */
    private void highlightCurrentPassword() {
        currentPasswordField.setFocusable(true);
        currentPasswordField.setFocusableInTouchMode(true);
        currentPasswordField.setBackgroundResource(R.drawable.input_std_focus);
    }

    private void highlightNewPassword() {
        newPasswordField.setFocusable(true);
        newPasswordField.setFocusableInTouchMode(true);
        newPasswordField.setBackgroundResource(R.drawable.input_std_focus);
    }

    private void highlightConfirmPassword() {
        confirmPasswordField.setFocusable(true);
        confirmPasswordField.setFocusableInTouchMode(true);
        confirmPasswordField.setBackgroundResource(R.drawable.input_std_focus);
    }

    /**
     * However the success dialog closes, the dismiss listener clears the stored passwords and
     * fields and finishes the activity; the OK button only triggers that dismissal.
     */
    private void showPasswordChangedDialog() {
        alertDialog = createDialog(getString(R.string.title_password_changed),
                getString(R.string.msg_password_changed), "", getString(R.string.ok_btn), true);
        alertDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface paramDialogInterface) {
                clearPassword3();
                finish();
            }
        });
    }

    /**
     * Sends whatever currentPassword and newPassword hold at that moment. The progress dialog
     * appears only when the request is really sent. With too little network coverage, only a
     * no-network alert is shown and the fields and button stay as they are.
     */
    private void executeChangePassword() {
        log.info("ENTERING => executeChangePassword()");
        if (NetworkChecker.isCoverageSufficient()) {
            showProgressDialog("");
            passwordService.updateUserPassword(currentPassword,
                    newPassword);
        } else {
            showAlertDialog(getString(R.string.title_no_network_connection),
                    getString(R.string.msg_no_network_connection));
        }
        log.info("EXITING => executeChangePassword()");
    }

    /**
     * Nulls the three String fields, then empties the inputs. Each setText runs the watchers added
     * in setupBehavior, which reread the fields as empty strings and disable the save button.
     */
    private void clearPassword3() {
        log.info("ENTERING => clearPassword()");
        currentPassword = null;
        newPassword = null;
        confirmPassword = null;
        currentPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
        log.info("EXITING => clearPassword()");
    }

    @Override
    void setupViews() {
        enableCustomTitle();
        setContentView(R.layout.change_password);
    }

    /**
     * Flag 7 calls executeChangePassword with the values still held in the String fields. Any
     * other success flag closes the progress dialog and shows the success dialog, which finishes
     * the screen when dismissed.
     */
    @Override
    public void onSuccess(int flag) {
        log.info("ENTERING=> apiResponseSuccess()");
        switch (flag) {
            case 7: {
                executeChangePassword();
                break;
            }
            default: {
                dismissProgressDialog();
                showPasswordChangedDialog();
            }
        }
        log.info("EXITING=> apiResponseSuccess()");
    }

    /**
     * Creates the logger that every later method uses and registers this activity in
     * ContextManager. It also sets this activity as the listener on the ResponseHandler from
     * parseValueListFlags, which is how request outcomes reach onSuccess and onFailure.
     */
    @Override
    void setupListeners() {
        log = LogConfigurator.getLogger("ChangePassword=>");
        log.info("ENTERING=> init()");
        ContextManager.setContext(this);
        ContextManager.activities.add(this);
        passwordService = StoreManagerWebServicesHandler
                .getInstance();
        accountManager = ResponseHandler.parseValueListFlags();
        accountManager.setListener(this);
        log.info("EXITING=> init()");
    }

    /**
     * Maps each failure flag to a reaction. 102 marks the current field and keeps the entries; 103
     * and 107 clear the entries and open AccountLocked or SessionTimeOut; 106 clears them and
     * shows the invalid-server dialog; 8 shows the must-match alert. Any other flag shows the
     * generic failure, which setDialogText also clears.
     */
    @Override
    public void onFailure(int flag) {
        log.info("ENTERING=> apiResponseFailed()");
        switch (flag) {
            case 102: {
                // Only the current-password field stays focusable, so the user can correct it
                // while the new and confirmed values are kept.
                highlightCurrentPassword();
                setNewPasswordBackground(R.drawable.input_std);
                setConfirmPasswordBackground(R.drawable.input_std);

                setDialogText(getResources().getString(R.string.title_invalid_details),
                        getString(R.string.msg_invalid_old_password));

                break;
            }

            case 103: {
                log.debug("Account locked :: ");
                clearPassword3();
                dismissProgressDialog();
                ActivityLauncher.startActivity2(ContextManager.getContext(),
                        AccountLocked.class);
                break;
            }

            case 106: {
                clearPassword3();
                showInvalidServerDialog();
                break;
            }

            case 107: {
                clearPassword3();
                dismissProgressDialog();
                ActivityLauncher.startActivity2(this, SessionTimeOut.class);
                break;
            }

            case 8: {
                setDialogText(getString(R.string.title_password_must_match),
                        getString(R.string.msg_password_must_match));

                log.debug("STATUS_CODE 8 from updateUserPasswordResponse.");

                break;
            }

            default: {
                setDialogText(getString(R.string.title_something_went_wrong),
                        getString(R.string.msg_something_went_wrong_change_password));
            }
        }
        log.info("EXITING=> apiResponseFailed()");
    }

    /**
     * Clears the entered passwords, both the field text and the String fields, before closing the
     * screen.
     */
    public void back(View v) {
        clearPassword3();
        finish();
    }

    /**
     * Relies on initToolbarViews to assign the inherited toolbar views before they are used.
     */
    @Override
	void setupData() {
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.VISIBLE);
		textLabel.setText(getResources().getString(R.string.title_change_password));
	}

	@Override
    void setupToolbar() {
        log.info("ENTERING=> createUI()");

        // These lookups must happen before setupLayout and setupBehavior, which use the views
        // without null checks.
        currentPasswordField = (EditText) findViewById(R.id.cp_edit_currpass);
        newPasswordField = (EditText) findViewById(R.id.cp_edit_newpass);
        confirmPasswordField = (EditText) findViewById(R.id.cp_edit_confpass);
        changePasswordButton = (Button) findViewById(R.id.cp_button);

        currentPasswordLabel = (TextView) findViewById(R.id.cp_currpass);
        newPasswordLabel = (TextView) findViewById(R.id.cp_newpass);

        // The button starts disabled, and only the text watchers enable it.
        disableSaveButton();

        log.info("EXITING=> createUI()");
    }

    @Override
    void setupLayout() {
        log.info("ENTERING=> applyCustomFonts()");

        applyRegularFontToViews(toViewArray(currentPasswordLabel, newPasswordLabel));
        currentPasswordLabel.setTextSize(16);
        newPasswordLabel.setTextSize(16);

        log.info("EXITING=> applyCustomFonts()");
    }

    @Override
    void setupBehavior() {

        // Touching a field highlights it, puts the other two back on the plain background and
        // clears the clipboard. Returning false lets the EditText still handle the touch, so the
        // now-focusable field takes focus and places the cursor.
        currentPasswordField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                highlightCurrentPassword();
                setNewPasswordBackground(R.drawable.input_std);
                setConfirmPasswordBackground(R.drawable.input_std);
                CustomKeyboard.clearClipboard(ChangePassword.this);

                return false;
            }
        });

        newPasswordField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                setCurrentPasswordBackground(R.drawable.input_std);
                highlightNewPassword();
                setConfirmPasswordBackground(R.drawable.input_std);
                CustomKeyboard.clearClipboard(ChangePassword.this);

                return false;
            }
        });

        confirmPasswordField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                setCurrentPasswordBackground(R.drawable.input_std);
                setNewPasswordBackground(R.drawable.input_std);
                highlightConfirmPassword();
                CustomKeyboard.clearClipboard(ChangePassword.this);

                return false;

            }
        });

        TextWatcher currentPasswordFieldWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each watcher rereads all three fields, so the button state reflects the whole
                // form whichever field changed. For example, typing into the confirm field while
                // the current field is empty keeps the button disabled.
                currentPassword = currentPasswordField.getText().toString();
                newPassword = newPasswordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();
                if (!CommonUtils.isNull(s)
                        && !CommonUtils.isBlank(newPassword)
                        && !CommonUtils.isBlank(currentPassword)
                        && !CommonUtils.isBlank(confirmPassword)) {
                    showPermissionDeniedDialog();
                } else {
                    disableSaveButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        };
        currentPasswordField.addTextChangedListener(currentPasswordFieldWatcher);

        TextWatcher newPasswordFieldWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text_str, int start, int before, int count) {

                // Same check as the current-password watcher, run on edits to the new-password
                // field.
                currentPassword = currentPasswordField.getText().toString();
                newPassword = newPasswordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();

                if (!CommonUtils.isNull(text_str)
                        && !CommonUtils.isBlank(newPassword)
                        && !CommonUtils.isBlank(currentPassword)
                        && !CommonUtils.isBlank(confirmPassword)) {
                    showPermissionDeniedDialog();
                } else {
                    disableSaveButton();
                }

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        };
        newPasswordField.addTextChangedListener(newPasswordFieldWatcher);

        TextWatcher confirmPasswordFieldWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text_str, int start, int before, int count) {

                // Same check again, run on edits to the confirm field.
                currentPassword = currentPasswordField.getText().toString();
                newPassword = newPasswordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();
                if (!CommonUtils.isNull(text_str)
                        && !CommonUtils.isBlank(newPassword)
                        && !CommonUtils.isBlank(currentPassword)
                        && !CommonUtils.isBlank(confirmPassword)) {
                    showPermissionDeniedDialog();
                } else {
                    disableSaveButton();
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        };
        confirmPasswordField.addTextChangedListener(confirmPasswordFieldWatcher);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Hides the keyboard and resets all three backgrounds before validating, so only
                // the field named by a failed check ends up highlighted.
                hideKeyboard(currentPasswordField);
                hideKeyboard(newPasswordField);
                hideKeyboard(confirmPasswordField);

                setCurrentPasswordBackground(R.drawable.input_std);
                setNewPasswordBackground(R.drawable.input_std);
                setConfirmPasswordBackground(R.drawable.input_std);
                // Values are trimmed here, unlike in the watchers, so leading or trailing spaces
                // never reach the request.
                currentPassword = currentPasswordField.getText().toString().trim();
                newPassword = newPasswordField.getText().toString().trim();
                confirmPassword = confirmPasswordField.getText().toString().trim();

                // Checks run in a fixed order and stop at the first failure: blank current, blank
                // new, blank confirm, mismatch, then pattern.
                if (CommonUtils.isBlank(currentPassword)) {
                    highlightCurrentPassword();
                    showAlertDialog(getString(R.string.title_invalid_password),
                            getString(R.string.msg_invalid_password));
                } else if (CommonUtils.isBlank(newPassword)) {
                    highlightNewPassword();
                    showAlertDialog(getString(R.string.title_invalid_password),
                            getString(R.string.msg_invalid_password));
                } else if (CommonUtils.isBlank(confirmPassword)) {
                    highlightConfirmPassword();
                    showAlertDialog(getString(R.string.title_invalid_password),
                            getString(R.string.msg_invalid_password));
                } else if (!newPassword.equals(confirmPassword)) {
                    // Mismatch is checked before strength, so a new value "abc" with confirm "abd"
                    // shows the must-match alert rather than the invalid-password one. Both
                    // differing fields get the focus background but stay non-focusable.
                    setCurrentPasswordBackground(R.drawable.input_std);
                    setNewPasswordBackground(R.drawable.input_std_focus);
                    setConfirmPasswordBackground(R.drawable.input_std_focus);
                    showAlertDialog(getString(R.string.title_password_must_match),
                            getString(R.string.msg_password_must_match));
                } else if (!newPassword.matches(passwordPattern)) {
                    // Reached only when both entries match. matches() needs the whole string to
                    // fit passwordPattern, so "Passw0rd" passes, while "password1" (no capital)
                    // and "Pass1" (under 8 characters) are rejected.
                    setCurrentPasswordBackground(R.drawable.input_std);
                    highlightNewPassword();
                    highlightConfirmPassword();
                    showAlertDialog(getString(R.string.title_invalid_password),
                            getString(R.string.msg_invalid_password));
                } else {
                    // All local checks passed; the request is sent, and its outcome is handled in
                    // onSuccess or onFailure.
                    executeChangePassword();
                }
            }
        });
    }
}
