/*
 * Shows centered toasts; only the two-argument showToast honours the SHOW_INFO_MESSAGES
 * preference, which counts as on when unset, while showLongToast and the offset variant always
 * display.
 */
package com.app.common.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class Message {

    public Message() {
    }

    public static void showToast(Context context, String message) {
        boolean showToast = Utils.getPreferenceBooleanValue(context, Constants.SHOW_INFO_MESSAGES, true); // true is default value

        if(showToast) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public static void showLongToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The offsets move the toast in pixels away from the screen center, and this variant skips the
     * preference check.
     */
    public static void showToast(Context context, String message, int xOffset, int yOffset) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, xOffset, yOffset);
        toast.show();
    }
}
