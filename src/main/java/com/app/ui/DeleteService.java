package com.app.ui;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.app.actions.BroadcastNotifier;
import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.app.common.util.Utils;
import com.app.common.util.UtilsNew;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Deletes one file or directory per intent, together with its thumbnails, on the IntentService
 * worker thread. Progress goes out as broadcast states: 500 at start, 501 on any failure, 502 on
 * success. srcFilePath and userId are overwritten for each intent.
 */
public class DeleteService extends IntentService {
    /**
     * Fully qualified path of the source file.
     */
    public final static String SOURCE_FILE_PATH = "source_file_path";
    public final static String USER_ID = "user_id";
    private static final String TAG = "DeleteService";
    private String srcFilePath = null;
    private String userId = null;
    private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public DeleteService() {
        super("DeleteService");
    }

    public DeleteService(String name) {
        super(name);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service. When
     * this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        //The processing is initiated here. Update the UI with
        //the processing status
        mBroadcaster.broadcastIntentWithState(Constants.DELETE_ACTION_STARTED);
        // Must run before deleteProcess, because it sets srcFilePath and userId, and the thumbnail
        // mapping reads userId.
        boolean isVerifyPassed = verifyInputAndBuild(workIntent);

        if (!isVerifyPassed) {
            mBroadcaster.broadcastIntentWithState(Constants.DELETE_ACTION_ABORTED);
            return;
        }
        //then call the process.
        File srcFile = new File(srcFilePath);
        boolean isDeleteProcessSuccess = deleteProcess(srcFile);

        if (isDeleteProcessSuccess) {
            mBroadcaster.broadcastIntentWithState(Constants.DELETE_ACTION_COMPLETED);

            // Vibration defaults to on when the preference is unset, and sound defaults to off.
            boolean isTriggerVibration = Utils.getPreferenceBooleanValue(getApplicationContext(),
                    "vibrateOnHideAndUnhide",
                    true);
            if (isTriggerVibration) vibrate();

            boolean isTriggerSound = Utils.getPreferenceBooleanValue(getApplicationContext(),
                    "soundOnHideAndUnhide",
                    false);
            if (isTriggerSound) beep(5);
        } else {
            mBroadcaster.broadcastIntentWithState(Constants.DELETE_ACTION_ABORTED);
        }
    }


    /**
     * Validates all the input data.
     *
     * @param workIntent
     * @return
     */
    private boolean verifyInputAndBuild(Intent workIntent) {
        // Checks run in order (path present, path exists, user id present) and stop at the first
        // failure. A missing file fails before the user id is looked at.
        boolean result = true;
        srcFilePath = workIntent.getStringExtra(SOURCE_FILE_PATH);
        userId = workIntent.getStringExtra(USER_ID);

        if (srcFilePath == null || srcFilePath.equals("")) {
            result = false;
            Logger.i(TAG, "NULL or Empty source file path is not allowed.");
            return result;
        }

        File file = new File(srcFilePath);
        if (!file.exists()) {
            result = false;
            Logger.i(TAG, srcFilePath + " does not exists.");
            return result;
        }

        if (userId == null || userId.equals("")) {
            result = false;
            Logger.i(TAG, "NULL or Empty user id is not allowed.");
        }
        return result;
    }


    /**
     * lets delete the files pointed by the file.
     */
    private boolean deleteProcess(File srcFile) {
        boolean result = false;

        // For a directory, the thumbnail location is mapped from the directory itself. The file
        // branch below maps from the parent instead.
        File srcThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(srcFile, userId);

        //lets delete the source file which was there in the original directory.
        if (srcFile.isDirectory()) {
            try {
                // If the source directory cannot be removed, this returns false at once and the
                // thumbnails are kept. A failure while deleting the thumbnail directory is only
                // printed and does not change the result.
                FileUtils.deleteDirectory(srcFile);
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }

            try {
                FileUtils.deleteDirectory(srcThumbnailFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Only a failed delete of the source file fails the operation. The thumbnail deletes
            // ignore their results, so missing thumbnails are fine.
            boolean delResult = srcFile.delete();
            if (!delResult) {
                return result;
            }

            //lets delete the thumbnails for images, movies, etc.
            srcThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(srcFile.getParentFile(), userId);
            // Thumbnails sit under prefixed names in the mapped parent, e.g. photo.jpg has
            // lrg_photo.jpg and sml_photo.jpg.
            File lrgThumbnailFile = new File(srcThumbnailFile, "lrg_" + srcFile.getName());
            lrgThumbnailFile.delete();

            File smlThumbnailDir = UtilsNew.mapToThumbnailDirWithoutDot(srcFile.getParentFile(), userId);
            File smlThumbnailFile = new File(smlThumbnailDir, "sml_" + srcFile.getName());
            smlThumbnailFile.delete();
        }

        // Once the source is gone, the final result comes from updateFileInDb, which always
        // returns true.
        result = updateFileInDb(srcFile);
        return result;
    }


    /**
     * Database update is not implemented; always reports success.
     *
     * @param file
     * @return
     */
    private boolean updateFileInDb(File file) {
        return true;
    }

    /**
     * Vibrates on delete.
     */
    private void vibrate() {
        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        v.vibrate(500);
    }

    private void beep(int volume) {
        // The shared sound releases its player and gives back the user's music volume when it ends.
        Utils.beep(this, volume);
    }

    /**
     * This method prepares the intent for the DeleteService.
     *
     * @return
     */
    public static Intent buildIntent(Activity mainActivity, String srcFilePath, String userId) {
        // Extra keys must match the ones read in verifyInputAndBuild.
        Intent intent = new Intent(mainActivity, DeleteService.class);
        intent.putExtra(SOURCE_FILE_PATH, srcFilePath);
        intent.putExtra(USER_ID, userId);
        return intent;
    }
}
