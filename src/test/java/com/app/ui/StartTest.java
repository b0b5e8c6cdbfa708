/*
 * Builds the launcher as the first screen and gathers the visible text of its view tree and of the
 * latest dialog, which the test expects to be the EULA shown on top. Both are printed to standard
 * output. The test then checks for a Login text, a showing dialog and a visible skip button.
 */
package com.app.ui;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as a device does and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsLoginScreenWithEula() {
        // The runner must have created the app's own Application class so the launcher starts as
        // it would on a device.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WindApplication);
        TestSupport.device();
        LauncherBaseActivity activity = Robolectric.buildActivity(LauncherBaseActivity.class).setup().get();
        StringBuilder screen = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), screen);
        Dialog eula = ShadowDialog.getLatestDialog();
        StringBuilder dialog = new StringBuilder();
        collectTexts(eula.getWindow().getDecorView(), dialog);
        System.out.println("First screen (" + activity.getClass().getSimpleName() + "):" + screen);
        System.out.println("Over it, the EULA dialog:" + dialog);
        assertTrue(screen.toString().contains("Login"));
        assertTrue(eula.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip_button).getVisibility());
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Hidden or gone views are skipped along with all their children, so only what is on
        // screen is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty TextView is recorded by its hint in angle brackets, so empty inputs still
            // show their purpose; a missing hint prints as <null>.
            String text = tv.getText().length() > 0 ? tv.getText().toString() : "<" + tv.getHint() + ">";
            out.append("\n  [").append(text).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
