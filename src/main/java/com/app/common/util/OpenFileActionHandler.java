package com.app.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Opens a file in the app the system has for its type.
 */
public class OpenFileActionHandler {

    private static OpenFileActionHandler openFileActionHandler = null;

    private Context context = null;

    private OpenFileActionHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static OpenFileActionHandler getInstance(Context context) {
        if (openFileActionHandler == null) {
            openFileActionHandler = new OpenFileActionHandler(context);
        }
        return openFileActionHandler;
    }

    public void openFileWithDefaultApp(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), Utils.getHiddenFileMimeType(file));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
