/*
 * Drives the launcher while external storage reports unmounted, follows the activity it starts,
 * and clicks that screen's check button before and after storage reports mounted. The storage
 * state is a process-wide Robolectric shadow setting. It is set before the launcher is built, and
 * it changes between the two clicks so that only the second click is expected to finish the error
 * screen.
 */
package com.app.ui;

import android.content.Intent;
import android.os.Environment;

import com.app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Storage missing: the launcher sends the user to MediaErrorActivity, whose button checks again. */
@RunWith(RobolectricTestRunner.class)
public class MediaErrorActivityTest {

    @Before
    public void setUp() {
        // Prepares the shared test device before any activity is built.
        TestSupport.device();
    }

    @Test
    public void unmountedStorageOpensMediaErrorUntilMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        LauncherBaseActivity launcher = Robolectric.buildActivity(LauncherBaseActivity.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MediaErrorActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The error screen is built from the exact intent the launcher started, so any extras it
        // carries reach it just as they would in the app.
        MediaErrorActivity error = Robolectric.buildActivity(MediaErrorActivity.class, intent).setup().get();
        error.findViewById(R.id.checkMedia).performClick();
        assertEquals("Check your SD card, please insert it again safely and mount it.", ShadowToast.getTextOfLatestToast());
        assertFalse(error.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        error.findViewById(R.id.checkMedia).performClick();
        assertEquals("SD card mounted successfully, please login again.", ShadowToast.getTextOfLatestToast());
        assertTrue(error.isFinishing());
    }
}
