/*
 * Checks the conversion from the dotted layout, .privateContents and .thumbnails holding ".bak"
 * names, to the undotted layout holding ".vlt" files with Vault rows. convert() starts
 * DataEncryptionActivity, takes the HideService intent it started, and runs the service's
 * onHandleIntent on the test thread. It then idles the main looper so the result reaches the
 * screen. The tests cover success, a failure caused by a file in the new folder's place, and
 * recreating the screen while the conversion runs.
 */
package com.app.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.app.TestSupport;
import com.app.database.Vault;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old form is turned into the new one by DataEncryptionActivity and HideService. */
@RunWith(RobolectricTestRunner.class)
public class DataEncryptionActivityTest {
    private Application app;
    private File base, photo;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.device();
        // base is user u1's folder under the cache base path; the photo and its thumbnail are
        // placed in the old dotted ".default.bak" form.
        base = new File(Environment.getExternalStorageDirectory(), ".cache/." + app.getString(R.string.base_path) + "u1");
        photo = TestSupport.jpeg(new File(base, ".privateContents/.default.bak/.photo.jpg.bak"));
        FileUtils.writeStringToFile(new File(base, ".thumbnails/.default.bak/.photo.jpg.bak"), "old thumbnail");
    }

    @Test
    public void convertsOldFormAndEnablesOk() {
        DataEncryptionActivity activity = convert();
        TextView info = (TextView) activity.findViewById(R.id.info);
        assertTrue(info.getText().toString().startsWith("Encryption process complete successfully"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // After success both dotted folders are gone, and the only file in privateContents/default
        // is a ".vlt" whose Vault row keeps "photo.jpg" as display name.
        assertFalse(new File(base, ".thumbnails").exists());
        assertFalse(new File(base, ".privateContents").exists());
        File[] hidden = new File(base, "privateContents/default").listFiles();
        assertEquals(1, hidden.length);
        assertTrue(hidden[0].getName().endsWith(".vlt"));
        assertEquals("photo.jpg", Vault.getVault(app, hidden[0].getName()).getDisplayName());
        // The large thumbnail is named lrg_ plus the hidden file name, in the matching thumbnails
        // folder.
        assertTrue(new File(base, "thumbnails/default/lrg_" + hidden[0].getName()).isFile());

        View ok = activity.findViewById(R.id.okay_button);
        assertTrue(ok.isEnabled());
        // OK finishes the screen and also kills the app's own process.
        ok.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void failedConversionKeepsOldFilesAndEnablesOk() throws Exception {
        // A plain file named privateContents stands where the new folder must go, so conversion
        // fails. The failure message shows, OK is enabled and the old photo stays in place.
        FileUtils.writeStringToFile(new File(base, "privateContents"), "a file where the folder goes");
        DataEncryptionActivity activity = convert();
        assertEquals("Encryption process fail. Please relaunch application", ((TextView) activity.findViewById(R.id.info)).getText().toString());
        assertTrue(activity.findViewById(R.id.okay_button).isEnabled());
        assertTrue(photo.isFile());
    }

    @Test
    public void recreationKeepsWaitingForTheConversionAndThenShowsItsEnd() {
        ActivityController<DataEncryptionActivity> screen = convert(true);
        // Recreating after the conversion ended still shows its result and keeps OK enabled.
        screen.recreate();
        assertTrue(((TextView) screen.get().findViewById(R.id.info)).getText().toString().startsWith("Encryption process complete successfully"));
        assertTrue(screen.get().findViewById(R.id.okay_button).isEnabled());
    }

    private DataEncryptionActivity convert() {
        return convert(false).get();
    }

    private ActivityController<DataEncryptionActivity> convert(boolean recreate) {
        Intent intent = new Intent(app, DataEncryptionActivity.class);
        intent.putExtra("currentUserId", "u1");
        intent.putExtra("privateContentDir", base.getAbsolutePath());
        ActivityController<DataEncryptionActivity> screen = Robolectric.buildActivity(DataEncryptionActivity.class, intent).setup();
        // OK stays disabled until the conversion reports back.
        assertFalse(screen.get().findViewById(R.id.okay_button).isEnabled());
        Intent hide = shadowOf(screen.get()).getNextStartedService();
        assertEquals(HideService.class.getName(), hide.getComponent().getClassName());
        // Recreating before the service runs must not start a second HideService, and the new
        // screen must keep waiting for the first one's result.
        if (recreate) {
            screen.recreate();
            assertFalse(screen.get().isFinishing());
            assertNull(shadowOf(screen.get()).getNextStartedService());
        }
        // onHandleIntent is called directly, so the conversion finishes before the next line runs.
        Robolectric.buildService(HideService.class, hide).create().get().onHandleIntent(hide);
        // Runs the work posted to the main thread, which is how the result reaches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
