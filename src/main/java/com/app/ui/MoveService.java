/*
 * Moves one file or folder into a destination directory on the service's worker thread, carries
 * its thumbnails along, and rewrites the database records of the moved files. onHandleIntent first
 * calls verifyInputAndBuild, which fills the three instance fields that the later steps read. It
 * then calls moveProcess, which renames the item and its thumbnails and finally calls
 * updateFileInDb. Listeners get a started broadcast, then a completed or an aborted one; invalid
 * input sends no broadcast at all. buildIntent is the matching way for callers to pack the three
 * extras.
 */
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
import com.app.database.Vault;
import com.app.exception.DBOperationException;

import java.io.File;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;

public class MoveService extends IntentService {
    /**
     * Extra keys shared by buildIntent, which writes them, and verifyInputAndBuild, which reads
     * them; the value under DESTINATION_FILE_PATH is a directory, not a file.
     */
    public static final String DESTINATION_FILE_PATH = "destination_file_path";
    public static final String SOURCE_FILE_PATH = "source_file_path";
    public static final String USER_ID = "user_id";
    private static final String TAG = "MoveService";
    /**
     * Per-request state; IntentService handles queued intents one at a time on a single worker
     * thread, so these hold only the request being processed.
     */
    private String destinationDirPath = null;
    private String srcFilePath = null;
    private String userId = null;
    private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);

    /**
     * Services are created by the system through a public no-argument constructor; the string
     * names the worker thread.
     */
    public MoveService() {
        super("MoveService");
    }

    public MoveService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When validation fails the method returns without broadcasting, so a caller waiting for
        // completed or aborted hears nothing.
        boolean valid = verifyInputAndBuild(intent);
        if (valid) {
            mBroadcaster.broadcastIntentWithState(Constants.MOVE_ACTION_STARTED);
            boolean success = moveProcess(new File(srcFilePath), new File(destinationDirPath));
            if (success) {
                mBroadcaster.broadcastIntentWithState(Constants.MOVE_ACTION_COMPLETED);
                // Vibration defaults to on and sound to off when the user never set these
                // preferences.
                boolean vibrateEnabled = Utils.getPreferenceBooleanValue(getApplicationContext(), "vibrateOnHideAndUnhide", true);
                if (vibrateEnabled) {
                    vibrate();
                }
                boolean isSoundEnabled = Utils.getPreferenceBooleanValue(getApplicationContext(), "soundOnHideAndUnhide", false);
                if (isSoundEnabled) {
                    beep(5);
                }
            } else {
                mBroadcaster.broadcastIntentWithState(Constants.MOVE_ACTION_ABORTED);
            }
        }
    }

    /**
     * Fills the three fields that moveProcess and updateFileInDb read, so it must run first.
     * Null and "" are both rejected. Only the source is checked on disk; the destination directory
     * is used as given.
     */
    private boolean verifyInputAndBuild(Intent intent) {
        boolean result = false;

        destinationDirPath = intent.getStringExtra(DESTINATION_FILE_PATH);
        srcFilePath = intent.getStringExtra(SOURCE_FILE_PATH);
        userId = intent.getStringExtra(USER_ID);

        if (destinationDirPath == null || destinationDirPath.equals("")) {
            Logger.i(TAG, "NULL or Empty destination file path is not allowed.");
        } else if (srcFilePath == null || srcFilePath.equals("")) {
            Logger.i(TAG, "NULL or Empty source file path is not allowed.");
        } else {
            File file = new File(srcFilePath);
            if (!file.exists()) {
                Logger.i(TAG, srcFilePath + " does not exists.");
            } else if (userId == null || userId.equals("")) {
                Logger.i(TAG, "NULL or Empty user id is not allowed.");
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true only when the rename succeeded, any existing thumbnails moved, and
     * updateFileInDb succeeded; example: srcFile /a/b/photo.jpg with destDir /c gives destFile
     * /c/photo.jpg.
     */
    private boolean moveProcess(File srcFile, File destDir) {
        boolean result = false;

        File destFile = new File(destDir, srcFile.getName());

        // renameTo moves the item in one step; if it returns false the method returns false and
        // nothing else is attempted.
        boolean renamed = srcFile.renameTo(destFile);
        if (renamed) {
            File srcThumbnailFile;
            File destThumbnailFile;

            //rename folder thumbnail
            if (destFile.isDirectory()) {
                // A folder's thumbnails form a directory of their own, mapped from the folder,
                // which is renamed as a whole below.
                srcThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(srcFile, userId);
                destThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(destFile, userId);
            } else {
                //source large thumbnail
                srcThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(srcFile.getParentFile(), userId);
                File srcLargeThumbnailFile = new File(srcThumbnailFile, "lrg_" + srcFile.getName());

                //destination large thumbnail
                destThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(destFile.getParentFile(), userId);
                // The destination name reuses srcFile's name, which equals destFile's name since
                // the rename kept it.
                File destLargeThumbnailFile = new File(destThumbnailFile, "lrg_" + srcFile.getName());

                // A file without thumbnails has none to move. On failure the file goes back, and the
                // small thumbnail and the database records are not touched.
                if (srcLargeThumbnailFile.exists() && !srcLargeThumbnailFile.renameTo(destLargeThumbnailFile)) {
                    destFile.renameTo(srcFile);
                    return result;
                }

                // The same directory is mapped again and both variables are rebound from
                // directories to the small-thumbnail files.
                srcThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(srcFile.getParentFile(), userId);
                srcThumbnailFile = new File(srcThumbnailFile, "sml_" + srcFile.getName());

                destThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(destFile.getParentFile(), userId);
                destThumbnailFile = new File(destThumbnailFile, "sml_" + srcFile.getName());
            }
            // Both branches end here: with the folder's thumbnail directory, or with the file's
            // "sml_" thumbnail. If it fails to move, the moved item goes back.
            if (!srcThumbnailFile.exists() || srcThumbnailFile.renameTo(destThumbnailFile)) {
                LinkedList<File> list = new LinkedList<>();
                if (destFile.isDirectory()) {
                    // Recursive listing with no extension filter yields every file under the moved
                    // folder, each at its new path, so all their records get updated.
                    list = (LinkedList<File>) FileUtils.listFiles(destFile, null, true);
                } else {
                    list.add(destFile);
                }
                result = updateFileInDb(list);
            } else {
                destFile.renameTo(srcFile);
            }
        }
        return result;
    }

    /**
     * Passes over a file that has no Vault record, such as a camera capture. Stops at the first
     * file that fails to update, and returns false. Records updated before that stay updated. An
     * empty folder has no records to update.
     */
    private boolean updateFileInDb(LinkedList<File> list) {
        boolean result = false;
        if (list == null) return result;
        for (int i = 0; i < list.size(); i++) {
            File file = list.get(i);
            // Records are looked up by the bare file name, not by the old path.
            Vault vault = Vault.getVault(getApplicationContext(), file.getName());
            if (vault == null) {
                continue;
            }
            vault.setFilePath(file.getAbsolutePath());
            vault.setParentFolderPath(file.getParentFile().getAbsolutePath());
            // Only the parent of the mapped file is used: the thumbnail directory that belongs to
            // the file's new folder.
            File newThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(file, userId);
            File newThumbnailFileParentDir = newThumbnailFile.getParentFile();

            // Both thumbnail paths are rewritten only when a large one is recorded, keeping each
            // name and swapping the directory: .../old/lrg_photo.jpg becomes <thumbnail dir of new
            // folder>/lrg_photo.jpg; the small path is expected to be set whenever the large one
            // is.
            if (vault.getLargeThumbnailPath() != null) {
                File largeThumbnailFile = new File(vault.getLargeThumbnailPath());
                File targetLargeThumbnailFile = new File(newThumbnailFileParentDir, largeThumbnailFile.getName());
                vault.setLargeThumbnailPath(targetLargeThumbnailFile.getAbsolutePath());

                File smallThumbnailFile = new File(vault.getSmallThumbnailPath());
                File targetSmallThumbnailFile = new File(newThumbnailFileParentDir, smallThumbnailFile.getName());
                vault.setSmallThumbnailPath(targetSmallThumbnailFile.getAbsolutePath());
            }

            try {
                Vault.update(getApplicationContext(), vault);
            } catch (DBOperationException e) {
                e.printStackTrace();
                return result;
            }
        }
        // Also reached when the list is empty or every file was skipped, so such a move counts as
        // a success.
        result = true;
        return result;
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 milliseconds.
        v.vibrate(500L);
    }

    private void beep(int volume) {
        // The shared sound releases its player and gives back the user's music volume when it ends.
        Utils.beep(this, volume);
    }

    /**
     * Builds the intent for startService; the values are not checked here but by
     * verifyInputAndBuild when the intent is handled.
     */
    public static Intent buildIntent(Activity callerActivity, String srcFilePath, String destinationDirPath, String userId) {
        Intent intent = new Intent(callerActivity, MoveService.class);
        intent.putExtra(SOURCE_FILE_PATH, srcFilePath);
        intent.putExtra(DESTINATION_FILE_PATH, destinationDirPath);
        intent.putExtra(USER_ID, userId);
        return intent;
    }
}
