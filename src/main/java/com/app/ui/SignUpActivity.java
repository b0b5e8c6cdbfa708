/*
 * Collects sign-up details, checks them on the device, and registers the account with Parse in the
 * background, then returns to LauncherBaseActivity. A button click runs verifySignupInputs, which
 * stops at the first failed check with a toast, opens the progress dialog and calls signup. The
 * progress field is shared by the whole flow: each path that ends it (no connection, the sign-up
 * callback, or leaving the screen) dismisses it and sets it to null, so a later dismissal is
 * skipped.
 */
package com.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.app.common.SharedPreferencesController;
import com.app.common.util.Message;
import com.app.common.util.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

@SuppressWarnings("deprecation")
public class SignUpActivity extends AppCompatActivity {

	protected String TAG = SignUpActivity.class.getSimpleName();

	boolean isExit = false;

	ProgressDialog progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_signup);
		setupToolbar();

		// Listener on create_user account button click
		Button createAccount = (Button) findViewById(R.id.create_account);
		createAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifySignupInputs();
			}
		});
	}

	@Override
	public void onBackPressed() {
		loadLoginActivity();
	}

	/**
	 * Checks run in a fixed order (username length, empty fields, email format, password match),
	 * and only the first failure is reported.
	 */
	private void verifySignupInputs() {

		EditText signupUsernameInput = (EditText) findViewById(R.id.signup_username_input);
		EditText signupPasswordInput = (EditText) findViewById(R.id.signup_password_input);
		EditText signupConfirmPasswordInput = (EditText) findViewById(R.id.signup_confirm_password_input);
		EditText signupEmailInput = (EditText) findViewById(R.id.signup_email_input);

		String userName = signupUsernameInput.getText().toString().trim();
		
		// The username is trimmed first, so "  abcde  " counts as five characters and is rejected.
		if (userName.length() != 0 && userName.length() >= 6) {
		} else {
			Message.showToast(this, "Username contains at least 6 characters.");
			return;
		}
		
		String password = signupPasswordInput.getText().toString().trim();
		// Both passwords are trimmed before they are compared, so spaces at either end never cause
		// a mismatch.
		String confirmPassword = signupConfirmPasswordInput.getText().toString().trim();
		String email = signupEmailInput.getText().toString().trim();

		// Check if username or password is empty
		if (userName.length() >= 1 && password.length() >= 1 && confirmPassword.length() >= 1 && email.length() >= 1) {
		} else {
			Message.showToast(this, "Username or password or email can't be empty.");
			return;
		}

		if (Utils.isValidEmail(email)) {
		} else {
			Message.showToast(this, email + " is not valid email address.");
			return;
		}

		if (password.equals(confirmPassword)) {
		} else {
			Message.showToast(this, "Password does not match.");
			return;
		}

		// The dialog is indeterminate and stays up until signup or its callback dismisses it.
		progress = ProgressDialog.show(this, "", "Signing user", true);

		// Create the ParseUser
		signup(userName, password, email);
	}

	/**
	 * This method is used to create parse user.
	 * @param userName
	 * @param password
	 * @param email
	 */
	private void signup(String userName, String password, String email) {

		boolean isConnected = Utils.isInternetAvailable(this);
		// Without a connection no request is made, and the callback will never run, so the dialog
		// opened by verifySignupInputs has to be closed here.
		if (!isConnected) {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			Message.showToast(this, "Please check your internet connection.");
			return;
		}

		ParseUser user = new ParseUser();
		user.setUsername(userName);
		user.setPassword(password);
		user.setEmail(email);
		
		// The platform field is 1 only when the is_for_amazon resource is exactly "true", and 0
		// for any other value.
		int isForAmazon = getResources().getString(R.string.is_for_amazon).equals("true") ? 1 : 0;
		user.put("platform", isForAmazon);

		user.signUpInBackground(new SignUpCallback() {
			public void done(ParseException e) {

				if (progress != null) {
					progress.dismiss();
					progress = null;
				}

				if (e == null) {
					// Show a simple Toast message upon successful
					// registration
					Message.showToast(SignUpActivity.this, "Signup successfully. Please login now.");
					// Calling finish() does not end this callback, so the preference below is
					// still saved after the screen has closed.
					loadLoginActivity();
					
					// Save value in pref to detect first time sync of media.
					SharedPreferencesController.getInstance(SignUpActivity.this)
							.saveValueToShPreferences("USER_ALREADY_SIGN_UP", "1");
				} else {
					String errorMessage = e.getMessage();
					if (errorMessage != null && !errorMessage.equals("")) {
						Message.showToast(SignUpActivity.this, e.getMessage());
					} else {
						// An error with a null or empty message is shown as a taken-username
						// message.
						Message.showToast(SignUpActivity.this,
								"This user name already exits, try again with different user name.");
					}
				}
			}
		});
	}

	/**
	 * Used by both the back button and a successful sign-up; the dialog is closed first so it does
	 * not outlive the finished activity.
	 */
	private void loadLoginActivity() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		Intent myIntent = new Intent(this, LauncherBaseActivity.class);
		startActivity(myIntent);
		finish();
	}

	private void setupToolbar() {
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getResources().getString(R.string.app_name));
		setSupportActionBar(mToolbar);
	}
}
