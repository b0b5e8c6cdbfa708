/*
 * Fills in the sign-up form, presses create, and checks the toast, dialog, started activity and
 * stored preference that follow. submit sets all four fields each time, so one screen can take
 * several refused attempts in a row. The success test then logs in with the new account on a
 * launcher built from the intent the sign-up screen started. A second sign-up with the same name
 * is then expected to be refused.
 */
package com.app.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up screen: its input checks, then sign-up through the Parse stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.device();
    }

    private static SignUpActivity open() {
        return Robolectric.buildActivity(SignUpActivity.class).setup().get();
    }

    /**
     * Idling the main looper lets work posted back to the main thread finish before the toast is
     * read. The returned text is the newest toast overall, which may come from an earlier click if
     * this one showed none.
     */
    private static String submit(SignUpActivity a, String name, String password, String confirm, String email) {
        ((EditText) a.findViewById(R.id.signup_username_input)).setText(name);
        ((EditText) a.findViewById(R.id.signup_password_input)).setText(password);
        ((EditText) a.findViewById(R.id.signup_confirm_password_input)).setText(confirm);
        ((EditText) a.findViewById(R.id.signup_email_input)).setText(email);
        a.findViewById(R.id.create_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void checksRefuseShortNameEmptyFieldBadEmailAndMismatch() {
        SignUpActivity a = open();
        // The name is padded with spaces: the raw text has seven characters but five letters, and
        // it is expected to fail the six-character minimum.
        assertEquals("Username contains at least 6 characters.", submit(a, " abcde ", "secret1", "secret1", "chk1@example.com"));
        assertEquals("Username or password or email can't be empty.", submit(a, "checkUser1", "secret1", "secret1", ""));
        // The refusal message quotes the address exactly as it was entered.
        assertEquals("chk1@ is not valid email address.", submit(a, "checkUser1", "secret1", "secret1", "chk1@"));
        assertEquals("Password does not match.", submit(a, "checkUser1", "secret1", "secret2", "chk1@example.com"));
        // None of the refused attempts may show a dialog, start another screen or close the form.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void signUpCreatesUserOpensLoginAndRefusesSameNameAgain() {
        SignUpActivity a = open();
        assertEquals("Signup successfully. Please login now.", submit(a, "signUpUser1", "secret1", "secret1", "su1@example.com"));
        // A dialog was shown during sign-up and must be dismissed by the time the success toast
        // appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LauncherBaseActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Success also stores USER_ALREADY_SIGN_UP as "1" in the app's private preferences file.
        assertEquals("1", app.getSharedPreferences("WIND_EXPLORER_SHARED_PREFERNCES", Context.MODE_PRIVATE)
                .getString("USER_ALREADY_SIGN_UP", null));

        // A launcher built from the started intent logs in with the same credentials and must open
        // the folder view.
        LauncherBaseActivity launcher = Robolectric.buildActivity(LauncherBaseActivity.class, login).setup().get();
        ((EditText) launcher.findViewById(R.id.login_username_input)).setText("signUpUser1");
        ((EditText) launcher.findViewById(R.id.login_password_input)).setText("secret1");
        launcher.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FolderViewActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        SignUpActivity again = open();
        // The refusal names the taken user, and the screen stays open without starting anything.
        assertEquals("username signUpUser1 already taken", submit(again, "signUpUser1", "secret2", "secret2", "su2@example.com"));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }
}
