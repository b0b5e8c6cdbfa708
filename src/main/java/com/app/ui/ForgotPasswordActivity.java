/*
 * Sends a password-reset email through Parse for an address the user types, after checking that it
 * is non-empty, well formed and that the device is online. A blocking progress dialog is shown
 * while the request runs and is dismissed on every outcome. The isUpdatePasswordRequest flag,
 * taken from the launching intent or saved state, decides where the user goes next: when set, back
 * and completion simply finish back to the caller; otherwise LauncherBaseActivity is started
 * first.
 */
package com.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.app.common.SharedPreferencesController;
import com.app.common.util.Message;
import com.app.common.util.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class ForgotPasswordActivity extends AppCompatActivity {
    protected String TAG = "ForgotPasswordActivity";

    boolean isExit = false;
    /**
     * True when opened to change a password rather than from the login flow; kept across
     * recreation in onSaveInstanceState.
     */
    boolean isUpdatePasswordRequest = false;
    ProgressDialog progress = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_forgot_password);

        setupToolbar();

        if (savedInstanceState != null) {
            isUpdatePasswordRequest = savedInstanceState.getBoolean("isUpdatePasswordRequest");
        } else {
            String isUpdatePasswordRequestStr = getIntent().getStringExtra("isUpdatePasswordRequest");
            // The extra is a string, so only the exact value "true" turns the flag on; a missing
            // or other value leaves it false.
            if (isUpdatePasswordRequestStr != null && isUpdatePasswordRequestStr.equals("true")) {
                isUpdatePasswordRequest = true;
            }
        }

        Button loginHelpSsubmit = (Button) findViewById(R.id.login_help_submit);
        loginHelpSsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyEmailInput();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (isUpdatePasswordRequest) {
            super.onBackPressed();
        } else {
            loadLoginActivity();
        }
    }


    private void verifyEmailInput() {
        EditText emailInput = (EditText) findViewById(R.id.login_help_email_input);
        String email = emailInput.getText().toString().trim();

        // Input is trimmed first, so a field of only spaces counts as empty.
        if (email.length() < 1) {
            Message.showToast(ForgotPasswordActivity.this, "Email field is empty.");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Message.showToast(ForgotPasswordActivity.this, email + " is invalid email address.");
        } else {
            // The dialog is shown before connectivity is checked; the offline branch and the Parse
            // callback both dismiss it.
            progress = ProgressDialog.show(ForgotPasswordActivity.this, "",
                    "Sending password reset mail", true);
            sendNewPasswordRequest(email);
        }
    }


    private void sendNewPasswordRequest(final String email) {
        boolean isInternetAvailable = Utils.isInternetAvailable(ForgotPasswordActivity.this);
        if (isInternetAvailable) {
            ParseUser.requestPasswordResetInBackground(email,
                    new RequestPasswordResetCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Dismissed and nulled before any message so the dialog never outlives
                            // the request.
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }

                            if (e == null) {
                                // An email was successfully sent with reset instructions.
                                Message.showToast(ForgotPasswordActivity.this, "Email had sent successfully with reset password instructions.");
                                loadLoginActivity();
                            } else {
                                // Something went wrong. Look at the ParseException to see what's up.
                                String errorMessage = e.getMessage();
                                // An empty error message is reported as an unknown email and
                                // returns before the reset flag is saved.
                                if (errorMessage == null || errorMessage.equals("")) {
                                    Message.showToast(ForgotPasswordActivity.this, "No user found with email " + email);
                                    return;
                                } else {
                                    Message.showToast(ForgotPasswordActivity.this, e.getMessage());
                                }
                            }
                            // Reached after success and after an error with a message; on success
                            // loadLoginActivity has already called finish(), which does not stop
                            // this write.
                            SharedPreferencesController.getInstance(ForgotPasswordActivity.this).
                                    saveValueToShPreferences("USER_REQUESTED_PASSWORD_RESET",
                                            "true");
                        }
                    });
        } else {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
            Message.showToast(ForgotPasswordActivity.this, "Please check your internet connection.");
        }
    }


    private void loadLoginActivity() {
        // In update mode the previous screen is still on the back stack, so only finishing is
        // needed.
        if (!isUpdatePasswordRequest) {
            Intent myIntent = new Intent(ForgotPasswordActivity.this, LauncherBaseActivity.class);
            startActivity(myIntent);
        }
        finish();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isUpdatePasswordRequest", isUpdatePasswordRequest);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(mToolbar);
    }

}
