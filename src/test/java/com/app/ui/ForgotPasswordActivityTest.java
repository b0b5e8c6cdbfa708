/*
 * Tests the forgot-password screen: send types an e-mail, taps submit, idles the main looper and
 * returns the latest toast. One test signs up a user, resets the stored reset flag, then tries a
 * blank address, a malformed one, the user's address and an unknown one on two fresh screens.
 */
package com.app.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.app.TestSupport;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Forgot-password screen: e-mail checks, then the reset request through the Parse stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.device();
    }

    private static ForgotPasswordActivity open() {
        return Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
    }

    private static String send(ForgotPasswordActivity a, String email) {
        ((EditText) a.findViewById(R.id.login_help_email_input)).setText(email);
        a.findViewById(R.id.login_help_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void resetChecksEmailThenSendsRequestForKnownUserOnly() {
        ParseUser user = new ParseUser();
        user.setUsername("resetUser1");
        user.setPassword("secret1");
        user.setEmail("reset1@example.com");
        user.signUpInBackground(e -> assertNull(e));
        SharedPreferences prefs = app.getSharedPreferences("WIND_EXPLORER_SHARED_PREFERNCES", Context.MODE_PRIVATE);
        // The flag is preset to "false", so reading "true" later proves the screen set it.
        prefs.edit().putString("USER_REQUESTED_PASSWORD_RESET", "false").commit();

        ForgotPasswordActivity a = open();
        assertEquals("Email field is empty.", send(a, "  "));
        assertEquals("reset1 is invalid email address.", send(a, "reset1"));
        // Failed validation never shows a progress dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Email had sent successfully with reset password instructions.", send(a, "reset1@example.com"));
        // A progress dialog was shown for the request and is dismissed once the request completes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LauncherBaseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("true", prefs.getString("USER_REQUESTED_PASSWORD_RESET", null));

        ForgotPasswordActivity b = open();
        // An unknown address produces this toast, and the screen neither navigates nor finishes.
        assertEquals("no user found with email nobody1@example.com", send(b, "nobody1@example.com"));
        assertNull(shadowOf(b).getNextStartedActivity());
        assertFalse(b.isFinishing());
    }
}
