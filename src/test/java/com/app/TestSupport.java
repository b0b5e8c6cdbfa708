package com.app;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.app.common.SharedPreferencesController;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the device in the state a user's phone has: storage mounted, storage permissions granted, and
 * the app's singletons made anew for the fresh application of each test.
 */
public class TestSupport {

    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SharedPreferencesController.onDestry();
        reset("com.app.database.DBHelper", "dataBaseHelper");
        reset("com.app.common.FileManager", "instance");
        reset("com.app.common.util.OpenFileActionHandler", "openFileActionHandler");
        ParseUser.logOut();
        // Caches the spinner drawable through the app's Resources: an activity's Resources would load
        // its class from outside Robolectric's sandbox, and a ProgressDialog would fail to inflate.
        new ProgressBar(app);
        return app;
    }

    /** Signs a new user up through the sign-in service and logs them in, as the app's screens do. */
    public static ParseUser logIn() {
        ParseUser user = new ParseUser();
        user.setUsername("user" + System.nanoTime());
        user.setPassword("secret1");
        user.signUpInBackground(e -> { });
        ParseUser.logInInBackground(user.getUsername(), "secret1", (u, e) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        return user;
    }

    /** Writes a small real JPEG, making its folders. */
    public static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    public static void reset(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
