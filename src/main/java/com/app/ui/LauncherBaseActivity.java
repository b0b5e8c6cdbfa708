/*
 * Runs the login screen shown at launch. It wires the login, sign-up, skip, help and privacy
 * controls, and shows a licence dialog until the user accepts it. Typed credentials go through
 * verifyLoginInputs and then login, which checks a live Parse session, the Parse server, or salted
 * hashes kept in shared preferences. Every successful path ends in loadFolderViewActivity, which
 * picks the next activity from what already exists on storage. The steps share the userId and
 * progress fields and preference keys such as SKIP_COUNTER, ALL_LOGIN_USERS_NAME_ARRAY and the
 * per-user USER_* entries, while onResume re-checks external storage on each return.
 */
package com.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.SharedPreferencesController;
import com.app.common.util.Constants;
import com.app.common.util.Message;
import com.app.common.util.Utils;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class LauncherBaseActivity extends AppCompatActivity
{
    protected String TAG = "LauncherBaseActivity";
    boolean isExit = false;
    /**
     * Object id of the signed-in user, set by login or verifyLoginInputs before
     * loadFolderViewActivity reads it to find the private directory; it stays empty unless a login
     * has set it, as in a skip.
     */
    String userId = ""; 

    /**
     * Written by checkMediaStorageAvailable; only the MEDIA_MOUNTED state makes it true.
     */
    private boolean mExternalStorageWriteable = false;
    /**
     * Authentication spinner opened by login; each path that closes it also sets it back to null,
     * so the null checks elsewhere skip a dialog that is already gone.
     */
    ProgressDialog progress = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Must follow setContentView, because buildAndLoadUI looks up its views in the login
        // layout.
        buildAndLoadUI();
    }

    /**
     * Binds the controls of the login screen and ends by calling showEULA, which may go on to the
     * PIN notice.
     */
    private void buildAndLoadUI()
    {
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                verifyLoginInputs();
            }
        });

        // Fills the username suggestions from users who have logged in online before.
        buildLoginUsersList();

        Button signupButton = (Button) findViewById(R.id.signup_button);
        signupButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                signUp();
            }
        });

        // The skip button starts hidden and is shown only while SKIP_COUNTER, read with default
        // "0", is at most 5; for example 5 still shows it and 6 hides it.
        Button skipButton = (Button) findViewById(R.id.skip_button);
        skipButton.setVisibility(View.GONE);
        SharedPreferencesController sp = SharedPreferencesController.getInstance(this);
        String value = sp.getValueFromShPreferences("SKIP_COUNTER", "0");
        int skipCounter = Integer.parseInt(value);
        if (skipCounter <= 5)
        {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    SharedPreferencesController sp = SharedPreferencesController.getInstance(LauncherBaseActivity.this);
                    // Reads with default "1", so the first skip is titled 1/5, stores 2, and the
                    // fifth is titled 5/5 and stores 6.
                    String value = sp.getValueFromShPreferences("SKIP_COUNTER", "1");
                    int skipCounter = Integer.parseInt(value);

                    AlertDialog.Builder builder = new AlertDialog.Builder(LauncherBaseActivity.this);
                    builder.setTitle("Skip availed - " + skipCounter + "/5");
                    String msg = "There are following 4 important points about data security\n\n" +
                            "1. Skip is available for first 5 times. After this skip option will disappear from 'Login' screen and user must have to 'Sign Up'.\n\n" +
                            "2. Skip is only for new users, if you are already user of this app then it is recommended to 'Sign Up' again for greater and better security of your older and new private files and folders.\n\n" +
                            "3. Once you will register and login successfully then all of your old private data will attached to your new user name and password and remain secure.\n\n" +
                            "4. Skip option is available for 5 times to user after downloading this app every time. If any user already created a user successfully and user hides its items using skip option then all data hidden through skip will not link to exiting user name and password.";
                    builder.setMessage(msg);
                    String skipText = "OK. Skip";
                    // Counter 5 is the last time the button appears, because this press stores 6
                    // and the next screen then hides it.
                    if (skipCounter == 5)
                    {
                        skipText = "Last Skip";
                    }
                    builder.setPositiveButton(skipText, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                            int whichButton)
                        {
                            // Mode 2 opens the next screen with no credentials; the counter is
                            // raised right after, in the same click.
                            login("", "", 2);

                            SharedPreferencesController sp = SharedPreferencesController.getInstance(LauncherBaseActivity.this);
                            String value = sp.getValueFromShPreferences("SKIP_COUNTER", "1");
                            int skipCounter = Integer.parseInt(value);
                            skipCounter++;
                            sp.saveValueToShPreferences("SKIP_COUNTER", "" + skipCounter);
                        }
                    });

                    // Sign Up leaves the counter unchanged and opens the sign-up screen instead.
                    builder.setNegativeButton("Sign Up", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                            int whichButton)
                        {
                            signUp();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        TextView loginHelp = (TextView) findViewById(R.id.login_help);
        loginHelp.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                forgetPassword();
            }
        });

        TextView privacy = (TextView) findViewById(R.id.privacy);
        privacy.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Opens the privacy URL from resources in whichever app handles ACTION_VIEW.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
                startActivity(myIntent);
            }
        });

        // Runs after all listeners are set; it shows the licence dialog or, once it has been
        // accepted, goes straight to the PIN notice.
        showEULA();
    }

    private void buildLoginUsersList()
    {
        // Suggestions come from ALL_LOGIN_USERS_NAME_ARRAY; nothing is set up when that key is
        // missing or empty.
        SharedPreferencesController sp = SharedPreferencesController.getInstance(this);
        String allLoginUserNamesString = sp.getValueFromShPreferences("ALL_LOGIN_USERS_NAME_ARRAY");
        if ((allLoginUserNamesString != null) && (!allLoginUserNamesString.equals("")))
        {
            // Names are stored with a trailing literal "COMMA", and split drops the trailing empty
            // entry, so "u1COMMAu2COMMA" gives [u1, u2].
            String[] arr = allLoginUserNamesString.split("COMMA");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, arr);
            AutoCompleteTextView loginUsernameInput = (AutoCompleteTextView) findViewById(R.id.login_username_input);
            loginUsernameInput.setAdapter(adapter);
            // Pre-fills the field with the name that loadFolderViewActivity saved at the last
            // completed login.
            String lastUserLoginId = sp.getValueFromShPreferences(Constants.LAST_LOGIN_USER_ID, "");
            loginUsernameInput.setText(lastUserLoginId);
        }
    }

    /**
     * Last step of every login path: closes the spinner, finds the private base directory for
     * userId, starts the next activity and finishes this one. If neither that directory nor its
     * sibling .thumbnails exists, it goes to FolderViewActivity; otherwise it makes sure the
     * .default.bak folders exist and goes to DataEncryptionActivity.
     */
    private void loadFolderViewActivity(String userName, int loginMode)
    {
        if (progress != null)
        {
            progress.dismiss();
            progress = null;
        }

        File privateBaseDir = Utils.toCachedImagesDirOld(this, userId);
        // A null directory is treated as missing external storage, so the screen closes with a
        // toast.
        if (privateBaseDir == null)
        {
            Message.showToast(this, "Turn off device and carefully insert SD Card.");
            finish();
        }
        else
        {
            // The fresh-install branch needs both the private directory and its sibling
            // .thumbnails to be absent; if either one exists, control falls through to the
            // encryption hand-off.
            if (!privateBaseDir.exists()) {
                File thumbnailDir = new File(privateBaseDir.getParentFile(), ".thumbnails");
                if ((thumbnailDir != null) && (!thumbnailDir.exists())) {
                    SharedPreferencesController sp = SharedPreferencesController.getInstance(this);
                    Intent myIntent = new Intent(LauncherBaseActivity.this, FolderViewActivity.class);

                    // From here the parent of the private directory is used; privateContents
                    // inside it is created and passed to the folder view.
                    privateBaseDir = privateBaseDir.getParentFile();
                    File currentSelectedPrivateDir = new File(privateBaseDir, "privateContents");
                    if ((currentSelectedPrivateDir != null) && (!currentSelectedPrivateDir.exists())) {
                        currentSelectedPrivateDir.mkdirs();
                    }
                    myIntent.putExtra("hiddenfolderpath", currentSelectedPrivateDir.getAbsolutePath());

                    // Modes 0 and 1 are real sign-ins, so they mark the user as signed up and push
                    // SKIP_COUNTER past 5 to hide skip. Mode 2 records neither, and any other mode
                    // adds no LOGIN_MODE_KEY extra.
                    if (loginMode == 1) {
                        myIntent.putExtra(Constants.LOGIN_MODE_KEY, "1");
                        sp.saveValueToShPreferences("USER_ALREADY_SIGN_UP", "1");
                        sp.saveValueToShPreferences("SKIP_COUNTER", "6");
                    } else if (loginMode == 0) {
                        myIntent.putExtra(Constants.LOGIN_MODE_KEY, "0");
                        sp.saveValueToShPreferences("USER_ALREADY_SIGN_UP", "1");
                        sp.saveValueToShPreferences("SKIP_COUNTER", "6");
                    } else if (loginMode == 2) {
                        myIntent.putExtra(Constants.LOGIN_MODE_KEY, "2");
                    }
                    // Saved for a skip too, where userName is empty, so the next login screen is
                    // then pre-filled with an empty name.
                    sp.saveValueToShPreferences(Constants.LAST_LOGIN_USER_ID, userName);
                    myIntent.putExtra("userName", userName);
                    startActivity(myIntent);
                    finish();
                    // Returns early because this screen has already been handed off and finished.
                    return;
                }
            }
            File privateIconDir = privateBaseDir;
            // Existing-data path: before moving on, a .default.bak folder is made in the private
            // directory and another in the sibling .thumbnails directory.
            File currentSelectedPrivateDir = new File(privateIconDir, ".default.bak");
            if ((currentSelectedPrivateDir != null) && (!currentSelectedPrivateDir.exists()))
            {
                currentSelectedPrivateDir.mkdirs();
            }

            File privateIconThumbnailDir = new File(privateIconDir.getParentFile(), ".thumbnails");
            File currentSelectedPrivateThumbnailDir = new File(privateIconThumbnailDir, ".default.bak");
            if ((currentSelectedPrivateThumbnailDir != null) && (!currentSelectedPrivateThumbnailDir.exists())) {
                currentSelectedPrivateThumbnailDir.mkdirs();
            }


            // Goes on only if the folder now exists; otherwise a toast is shown, and the screen
            // still finishes below.
            if ((currentSelectedPrivateDir != null) && (currentSelectedPrivateDir.exists()))
            {
                Intent myIntent = new Intent(LauncherBaseActivity.this, DataEncryptionActivity.class);

                // A null id becomes an empty string, so the extra is always set.
                String currentUserId = Utils.getUserId(this, userName, loginMode);
                if (currentUserId == null)
                {
                    currentUserId = "";
                }
                myIntent.putExtra("currentUserId", currentUserId);
                // privateContentDir is the parent of the private base directory, the level that
                // also holds .thumbnails.
                String privateContentPathStr = privateBaseDir.getParentFile().getAbsolutePath();
                myIntent.putExtra("privateContentDir", privateContentPathStr);
                startActivity(myIntent);
            }
            else
            {
                Message.showToast(this, "There is some problem, please contact with vendor.");
            }

            // Runs for both outcomes above, so this screen never stays open after the hand-off
            // attempt.
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Storage is checked on every resume, so if the card was removed while the user was away,
        // MediaErrorActivity opens on return.
        isExit = false;
        checkMediaStorageAvailable();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Ends the whole process after the default back handling, not just this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void verifyLoginInputs()
    {
        AutoCompleteTextView loginUsernameInput = (AutoCompleteTextView) findViewById(R.id.login_username_input);
        EditText loginPasswordInput = (EditText) findViewById(R.id.login_password_input);
        // Both fields are trimmed, so spaces at the start or end of a password are ignored.
        String userName = loginUsernameInput.getText().toString().trim();
        String password = loginPasswordInput.getText().toString().trim();
        // The cached session opens only for the typed user with the password of the last online login.
        ParseUser currentUser = ParseUser.getCurrentUser();
        // A missing stored hash makes passwordMatches return false, so even with a live session
        // the typed credentials then go to login.
        if ((currentUser != null) && (currentUser.isAuthenticated()) && userName.equals(currentUser.getUsername())
                && passwordMatches(password, SharedPreferencesController.getInstance(this).getValueFromShPreferences("USER_PASSWORD_" + userName)))
        {
            userId = currentUser.getObjectId();
            // Mode 1 is used as for a server login, but no network round trip is made.
            loadFolderViewActivity(currentUser.getUsername(), 1);
        }
        else
        {
            if ((userName.length() >= 1) && (password.length() >= 1))
            {
                // Any mode other than 2 takes the credential path in login, and login itself picks
                // the mode passed to the next screen.
                login(userName, password, 4);
            }
            else
            {
                Message.showToast(this, "Username or password field is empty.");
            }
        }
    }

    /**
     * Mode 2 skips authentication. Any other mode checks userName and password against the stored
     * hash or the Parse server, depending on the reset flag and the network state. Success calls
     * loadFolderViewActivity with mode 0 for a local match or 1 for a server login.
     */
    private void login(final String userName, final String password, int loginMode)
    {
        // 0 -> direct password, 1-> parse, 2 -> skipped
        if (loginMode == 2)
        {
            Log.i("TAG", "User login using skip");
            loadFolderViewActivity("", loginMode);
        }
        else
        {
            // The failure branches dismiss this spinner themselves; on success,
            // loadFolderViewActivity dismisses it.
            progress = ProgressDialog.show(this, "", "Authenticating user", true);

            SharedPreferencesController sp = SharedPreferencesController.getInstance(this);
            // Defaults to "true" when absent, and only a successful server login below writes
            // "false".
            String requestedUser = sp.getValueFromShPreferences("USER_REQUESTED_PASSWORD_RESET", "true");
            // The stored credentials stand in for the server only while there is no connection.
            if (requestedUser.equals("false") && !Utils.isInternetAvailable(this))
            {
                String userNameTemp = sp.getValueFromShPreferences("USER_NAME_" + userName);
                String passwordTemp = sp.getValueFromShPreferences("USER_PASSWORD_" + userName);
                // The name comparison rejects users that were never saved, and passwordMatches
                // checks against the salted hash saved at the last server login.
                if (userName.equals(userNameTemp) && passwordMatches(password, passwordTemp))
                {
                    userId = sp.getValueFromShPreferences("USER_OBJECT_ID_" + userName);
                    loadFolderViewActivity(userName, 0);
                }
                else
                {
                    if (progress != null)
                    {
                        progress.dismiss();
                        progress = null;
                    }
                    Message.showToast(this, "Invalid username or password. Please try again or change your password from forgot password option.\n\n" + " You can also access camera or gallery without login by tapping above quick camera or gallery icons.");
                }
            }
            else
            {
                // Checked again because this branch is also reached when the reset flag is not
                // "false", whether or not a connection exists.
                boolean internetAvailable = Utils.isInternetAvailable(LauncherBaseActivity.this);
                if (internetAvailable)
                {
                    // The result arrives later in done, after login has returned, so the spinner
                    // stays up until then.
                    ParseUser.logInInBackground(userName, password, new LogInCallback() {
                        public void done(ParseUser user, ParseException e) {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                            if (user != null) {
                                userId = user.getObjectId();
                                Log.i("TAG", "User Object id -> " + userId);
                                // The next activity is started before the values below are
                                // written; they are still saved because this callback runs to its
                                // end.
                                loadFolderViewActivity(user.getUsername(), 1);
                                SharedPreferencesController sp = SharedPreferencesController.getInstance(LauncherBaseActivity.this);
                                sp.saveValueToShPreferences("USER_NAME_" + userName, userName);
                                // Only a salted hash is kept under the user's key; the offline
                                // paths and the live-session check read it back.
                                sp.saveValueToShPreferences("USER_PASSWORD_" + userName, hashPassword(password, null));
                                sp.saveValueToShPreferences("USER_OBJECT_ID_" + userName, userId);
                                // From now on, offline login may use these stored values.
                                sp.saveValueToShPreferences("USER_REQUESTED_PASSWORD_RESET", "false");
                                sp.saveValueToShPreferences("SKIP_COUNTER", "6");
                                // Adds the name to the suggestions once; for example, "u1COMMA"
                                // plus a new u2 becomes "u1COMMAu2COMMA", while another login as
                                // u1 leaves it unchanged.
                                String allLoginUserNamesString = sp.getValueFromShPreferences("ALL_LOGIN_USERS_NAME_ARRAY");
                                if ((allLoginUserNamesString != null) && (!allLoginUserNamesString.equals(""))) {
                                    boolean isUserNameFound = false;
                                    String[] arr = allLoginUserNamesString.split("COMMA");
                                    for (int i = 0; i < arr.length; i++) {
                                        String trimmedName = arr[i].trim();
                                        if (trimmedName.equals(userName)) {
                                            isUserNameFound = true;
                                            break;
                                        }
                                    }
                                    if (!isUserNameFound)
                                        sp.saveValueToShPreferences("ALL_LOGIN_USERS_NAME_ARRAY", allLoginUserNamesString + userName + "COMMA");
                                    sp.saveValueToShPreferences("SKIP_COUNTER", "6");
                                } else {
                                    sp.saveValueToShPreferences("ALL_LOGIN_USERS_NAME_ARRAY", userName + "COMMA");
                                }
                            } else {
                                // Only a connection failure falls back to the stored hash; any
                                // other error is reported as invalid credentials without trying
                                // it.
                                if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                    SharedPreferencesController sp = SharedPreferencesController.getInstance(LauncherBaseActivity.this);
                                    String userNameTemp = sp.getValueFromShPreferences("USER_NAME_" + userName);
                                    String passwordTemp = sp.getValueFromShPreferences("USER_PASSWORD_" + userName);
                                    if (userName.equals(userNameTemp) && passwordMatches(password, passwordTemp)) {
                                        userId = sp.getValueFromShPreferences("USER_OBJECT_ID_" + userName);
                                        loadFolderViewActivity(userName, 0);
                                    } else {
                                        Message.showToast(LauncherBaseActivity.this, "Fail to connect to server, please check your internet connection and try again.");
                                    }
                                } else {
                                    Message.showToast(LauncherBaseActivity.this, "Invalid username or password. Please try again or change your password from forgot password option.\n\n" + " You can also access camera or gallery without login by tapping above quick camera or gallery icons.");
                                }
                            }
                        }
                    });
                }
                else
                {
                    // Reached offline while the reset flag is not "false"; the same stored check
                    // runs, and a user who was never saved fails the name comparison.
                    String userNameTemp = sp.getValueFromShPreferences("USER_NAME_" + userName);
                    String passwordTemp = sp.getValueFromShPreferences("USER_PASSWORD_" + userName);
                    if (userName.equals(userNameTemp) && passwordMatches(password, passwordTemp))
                    {
                        userId = sp.getValueFromShPreferences("USER_OBJECT_ID_" + userName);
                        loadFolderViewActivity(userName, 0);
                    }
                    else
                    {
                        if (progress != null)
                        {
                            progress.dismiss();
                            progress = null;
                        }
                        Message.showToast(this, "Invalid username or password. Please try again or change your password from forgot password option.\n\n" + " You can also access camera or gallery without login by tapping above quick camera or gallery icons.");
                    }
                }
            }
        }
    }

    /** A salted PBKDF2 hash of the password as "salt:hash", so that the password itself is never stored; a null salt makes a new one. */
    private static String hashPassword(String password, byte[] salt)
    {
        if (salt == null)
        {
            // New hashes get a fresh 16-byte random salt, while verification passes in the stored
            // salt instead.
            salt = new byte[16];
            new SecureRandom().nextBytes(salt);
        }
        try
        {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and 256 output bits; the same password and
            // salt always give the same string, and passwordMatches depends on that.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            // A missing algorithm is rethrown unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rehashes the password with the salt found before the colon and compares the whole
     * "salt:hash" string. Null, a string with no colon, or one that starts with a colon returns
     * false without hashing.
     */
    private static boolean passwordMatches(String password, String stored)
    {
        int colon = (stored == null) ? -1 : stored.indexOf(':');
        return (colon > 0) && hashPassword(password, Base64.decode(stored.substring(0, colon), Base64.NO_WRAP)).equals(stored);
    }

    private void signUp()
    {
        // Finishing here means leaving sign-up does not return to this screen.
        Intent myIntent = new Intent(LauncherBaseActivity.this, SignUpActivity.class);
        startActivity(myIntent);
        finish();
    }

    private void forgetPassword()
    {
        Intent myIntent = new Intent(LauncherBaseActivity.this, ForgotPasswordActivity.class);
        startActivity(myIntent);
        finish();
    }

    /**
     * The licence dialog cannot be cancelled. Accepting stores EULA_ACCEPTED as "true" and moves
     * on to the PIN notice; declining ends the process. Any stored value other than "true" shows
     * the dialog again.
     */
    private void showEULA()
    {
        String res = SharedPreferencesController.getInstance(LauncherBaseActivity.this).getValueFromShPreferences("EULA_ACCEPTED");
        if ((res != null) && (res.equals("true")))
        {
            showPinSignInInfo();
        }
        else
        {
            LinearLayout view = (LinearLayout) View.inflate(this, R.layout.eula, null);
            final Dialog dialog = new Dialog(this, R.style.preview);

            dialog.setContentView(view);
            dialog.setCancelable(false);
            TextView tv =  (TextView)view.findViewById(R.id.terms_and_condition_link);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            Button accept = (Button) dialog.findViewById(R.id.accept);
            accept.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    SharedPreferencesController.getInstance(LauncherBaseActivity.this).saveValueToShPreferences("EULA_ACCEPTED", "true");
                    dialog.dismiss();
                    showPinSignInInfo();
                }
            });
            Button decline = (Button) dialog.findViewById(R.id.decline);
            decline.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            dialog.show();
        }
    }

    /**
     * Only under one fixed package name, and only while USER_ALREADY_SIGN_UP is still 0, does this
     * show the prompt to sign up again; it reappears on each launch until a sign-in stores 1.
     */
    private void showPinSignInInfo()
    {
        String packageName = this.getPackageName();
        if (packageName.equals("com.selmetix.anyhide"))
        {
            // Only the null check of this directory is used here: null closes the screen with a
            // toast.
            File privateBaseDir = Utils.toCachedImagesDir(this, userId);
            if (privateBaseDir == null)
            {
                Message.showToast(this, "Turn off device and carefully insert SD Card.");
                finish();
            }
            else
            {
                SharedPreferencesController sp = SharedPreferencesController.getInstance(this);
                String signUpFlag = sp.getValueFromShPreferences("USER_ALREADY_SIGN_UP", "0");
                int value = Integer.parseInt(signUpFlag);
                if (value == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    String title = "Old users sign up again";
                    builder.setTitle(title);
                    String msg = "Pin number is longer valid for login, It is strongly recommended to sign up with new username. " + "If you have new username then use it to login. This step is " + "taken only once for better security and keep your data safe and secure.";
                    builder.setMessage(msg);
                    builder.setCancelable(false);

                    builder.setPositiveButton("No, thanks", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton("Sure, Sign Up now", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            dialog.dismiss();
                            signUp();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Returns true only for MEDIA_MOUNTED; in a read-only or any other state it starts
     * MediaErrorActivity, finishes this screen and returns false.
     */
    boolean checkMediaStorageAvailable()
    {
        boolean available = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media
            mExternalStorageWriteable = false;
        }
        else
        {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;
        }

        if (!mExternalStorageWriteable)
        {
            Intent myIntent = new Intent(this, MediaErrorActivity.class);
            startActivity(myIntent);
            finish();
        }
        else
        {
            available = true;
        }
        return available;
    }
}
