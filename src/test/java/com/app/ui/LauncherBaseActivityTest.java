/*
 * Tests the launcher screen's EULA, online and offline login, old data layout and skip counter.
 * Each launch builds a fresh activity, while shared preferences and the signed-up users persist
 * within a test. login types the credentials, taps the button, idles, and returns the next started
 * activity, or null if none started. Offline is simulated by clearing the active network info.
 */
package com.app.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.app.TestSupport;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launcher screen: EULA, log in (online, offline, old form) and skip. */
@RunWith(RobolectricTestRunner.class)
public class LauncherBaseActivityTest {
    /**
     * Checked with startsWith, so failed-login toasts may carry more text after it.
     */
    private static final String INVALID = "Invalid username or password.";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = TestSupport.device();
        prefs = app.getSharedPreferences("WIND_EXPLORER_SHARED_PREFERNCES", Context.MODE_PRIVATE);
    }

    private static LauncherBaseActivity launch() {
        return Robolectric.buildActivity(LauncherBaseActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent login(LauncherBaseActivity a, String name, String password) {
        ((EditText) a.findViewById(R.id.login_username_input)).setText(name);
        ((EditText) a.findViewById(R.id.login_password_input)).setText(password);
        a.findViewById(R.id.login_button).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static ParseUser newUser(String name, String password) {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword(password);
        user.setEmail(name + "@example.com");
        user.signUpInBackground(e -> assertNull(e));
        idle();
        return user;
    }

    private File userDir(String userId) {
        // The per-user folder named from base_path and the objectId; an empty id gives the folder
        // used after skip.
        return new File(Environment.getExternalStorageDirectory(), ".cache/." + app.getString(R.string.base_path) + userId);
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void eulaDeclineLeavesAndAcceptIsRemembered() {
        LauncherBaseActivity first = launch();
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.findViewById(R.id.accept).isShown() && shown.findViewById(R.id.accept).getHeight() > 0);
        assertTrue(shown.findViewById(R.id.decline).isShown() && shown.findViewById(R.id.decline).getHeight() > 0);
        shown.findViewById(R.id.decline).performClick();
        assertTrue(first.isFinishing());
        // Declining both finishes the screen and kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        launch();
        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.findViewById(R.id.accept).performClick();
        assertFalse(eula.isShowing());
        // Accepting stores EULA_ACCEPTED as "true".
        assertEquals("true", prefs.getString("EULA_ACCEPTED", null));

        launch();
        // The third launch opens no new dialog, so the latest dialog is still the accepted one.
        assertSame(eula, ShadowDialog.getLatestDialog());
    }

    @Test
    public void onlineLoginOpensVaultRemembersUserAndAllowsOfflineLogin() {
        ParseUser user = newUser("onlineUser1", "secret1");
        String hidden = new File(userDir(user.getObjectId()), "privateContents").getAbsolutePath();
        LauncherBaseActivity a = launch();
        Intent intent = login(a, "onlineUser1", "secret1");
        assertOpens(FolderViewActivity.class, intent);
        assertEquals(hidden, intent.getStringExtra("hiddenfolderpath"));
        assertEquals("1", intent.getStringExtra("loginMode"));
        assertEquals("onlineUser1", intent.getStringExtra("userName"));
        assertTrue(a.isFinishing());
        // The password is stored per user name, never as the plain text.
        String stored = prefs.getString("USER_PASSWORD_onlineUser1", null);
        assertNotNull(stored);
        assertFalse(stored.contains("secret1"));

        ParseUser.logOut();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the next launch behave offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        LauncherBaseActivity next = launch();
        AutoCompleteTextView field = (AutoCompleteTextView) next.findViewById(R.id.login_username_input);
        assertEquals("onlineUser1", field.getText().toString());
        // The remembered user is prefilled and is the only suggestion offered.
        assertEquals(1, field.getAdapter().getCount());
        assertEquals("onlineUser1", field.getAdapter().getItem(0));

        intent = login(next, "onlineUser1", "secret1");
        assertOpens(FolderViewActivity.class, intent);
        // Mode "0" marks an offline login; it reaches the same folder as the online one.
        assertEquals("0", intent.getStringExtra("loginMode"));
        assertEquals(hidden, intent.getStringExtra("hiddenfolderpath"));
        assertEquals("onlineUser1", intent.getStringExtra("userName"));
        // A wrong password offline starts nothing.
        assertNull(login(launch(), "onlineUser1", "secret2"));

        shadowOf(cm).setActiveNetworkInfo(online);
        newUser("onlineUser2", "secret2");
        // With the network back, a new user logs in online with mode "1".
        assertEquals("1", login(launch(), "onlineUser2", "secret2").getStringExtra("loginMode"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordOnlineAndOffline() {
        newUser("wrongPwUser1", "secret1");
        LauncherBaseActivity a = launch();
        // A password of only a space counts as empty.
        assertNull(login(a, "wrongPwUser1", " "));
        assertEquals("Username or password field is empty.", ShadowToast.getTextOfLatestToast());

        assertNull(login(a, "wrongPwUser1", "secret2"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(INVALID));
        // The progress dialog is dismissed after a refused login, and the screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());

        assertNotNull(login(a, "wrongPwUser1", "secret1"));
        assertNull(login(launch(), "", ""));
        assertEquals("Username or password field is empty.", ShadowToast.getTextOfLatestToast());
        assertNull(login(launch(), "wrongPwUser1", "secret2"));
        ParseUser.logOut();
        LauncherBaseActivity b = launch();
        // After logout, a wrong password is still refused with the same toast.
        assertNull(login(b, "wrongPwUser1", "secret2"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(INVALID));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(b.isFinishing());
    }

    @Test
    public void loginWithOldFormOpensDataEncryption() {
        ParseUser user = newUser("oldFormUser1", "secret1");
        // A dotted .privateContents folder marks the old layout, so login must open
        // DataEncryptionActivity with the user id and folder.
        assertTrue(new File(userDir(user.getObjectId()), ".privateContents").mkdirs());
        LauncherBaseActivity a = launch();
        Intent intent = login(a, "oldFormUser1", "secret1");
        assertOpens(DataEncryptionActivity.class, intent);
        assertEquals(user.getObjectId(), intent.getStringExtra("currentUserId"));
        assertEquals(userDir(user.getObjectId()).getAbsolutePath(), intent.getStringExtra("privateContentDir"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void skipShowsCounterAndDisappearsAfterFive() {
        for (int n = 1; n <= 5; n++) {
            LauncherBaseActivity a = launch();
            assertEquals(View.VISIBLE, a.findViewById(R.id.skip_button).getVisibility());
            a.findViewById(R.id.skip_button).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Launch n shows "n/5"; only the fifth skip button reads "Last Skip".
            assertEquals("Skip availed - " + n + "/5", shadowOf(dialog).getTitle().toString());
            Button skip = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            assertEquals(n == 5 ? "Last Skip" : "OK. Skip", skip.getText().toString());
            skip.performClick();
            idle();
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertOpens(FolderViewActivity.class, intent);
            // A skip opens the vault with mode "2" on the folder from an empty user id.
            assertEquals("2", intent.getStringExtra("loginMode"));
            assertEquals(new File(userDir(""), "privateContents").getAbsolutePath(), intent.getStringExtra("hiddenfolderpath"));
            // After skip n the counter holds n+1; for example, "2" after the first skip.
            assertEquals(String.valueOf(n + 1), prefs.getString("SKIP_COUNTER", null));
        }
        // Once five skips are used, the skip button is gone.
        assertEquals(View.GONE, launch().findViewById(R.id.skip_button).getVisibility());
    }
}
