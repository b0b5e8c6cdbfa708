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

/**
 *
 * @description
 * This service will be called on rename an
 * existing file to secured username contains directory.
 *
 */
public class RenameService extends IntentService {

	/**
	 *  Debugging Tag
	 */
	private static final String TAG = "RenameService";

	/**
	 * Intent Key
	 */
	public static final String DESTINATION_FILE_PATH = "destination_file_path";

	/**
	 * Intent Key
	 */
	public static final String SOURCE_FILE_PATH = "source_file_path";
	
	/**
	 * Intent Key
	 */
	public static final String USER_ID = "user_id";

	/**
	 * Store value of FILE_PATH.
	 */
	private String destinationDirPath = null;

	/**
	 * Store value of FILE_PATH.
	 */
	private String srcFilePath = null;
	
	/**
     * Store value of selected userId.
     */
    private String userId = null;

	/**
	 * BroadcastNotifier used to create all the notifications
	 */
	private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);

	/**
	 * Constructor
	 */
	public RenameService() {
		super(RenameService.class.getSimpleName());
	}

	public RenameService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Check inputs and build paths.
		final boolean success = verifyInputAndBuild(intent);
		if (success) {
			// Broadcast intent to receiver.
			mBroadcaster.broadcastIntentWithState(Constants.RENAME_ACTION_STARTED);
			// The start state 300 is sent before any file is touched. The result is then 302 on
			// success or 301 on failure, so receivers always get one of the two after the start.
			boolean status = renameProcess(new File(srcFilePath), new File(destinationDirPath));
			if (status) {
				// Vibration and sound only follow a full success. A failure in the file, thumbnail
				// or database step sends 301 with no feedback.
				mBroadcaster.broadcastIntentWithState(Constants.RENAME_ACTION_COMPLETED);
				// Show vibration notification.
				final boolean isVibrateOn = Utils.getPreferenceBooleanValue(getApplicationContext(), "vibrateOnHideAndUnhide", true);
				if (isVibrateOn) {
					vibrate();
				}
				// Show sound notification.
				final boolean isSoundOn = Utils.getPreferenceBooleanValue(getApplicationContext(), "soundOnHideAndUnhide", false);
				if (isSoundOn) {
					beep(5);
				}
			} else {
				mBroadcaster.broadcastIntentWithState(Constants.RENAME_ACTION_ABORTED);
			}
		}
	}

	/**
	 * Fills the three fields from the extras and stops at the first problem: a null or empty
	 * destination or source, a source that does not exist, or a null or empty user id. The
	 * destination itself is not checked.
	 */
	private boolean verifyInputAndBuild(Intent intent) {
		boolean result = false;

		// Get Destination Directory Path.
		destinationDirPath = intent.getStringExtra(DESTINATION_FILE_PATH);
		srcFilePath = intent.getStringExtra(SOURCE_FILE_PATH);
		userId = intent.getStringExtra(USER_ID);
		
		if (destinationDirPath != null
				&& (!destinationDirPath.equals(""))) {
		} else {
			Logger.i(TAG, "NULL or Empty destination file path is not allowed.");
			return result;
		}

		if (srcFilePath != null && !srcFilePath.equals("")) {
		} else {
			Logger.i(TAG, "NULL or Empty source file path is not allowed.");
			return result;
		}

		File file = new File(srcFilePath);
		if (file.exists()) {
		} else {
			Logger.i(TAG, srcFilePath + " does not exists.");
			return result;
		}
		
		if (userId != null && !userId.equals("")) {
		} else {
			Logger.i(TAG, "NULL or Empty user id is not allowed.");
			return result;
		}

		// Set return Result.
		result = true;

		return result;
	}

	/**
	 * @description Rename specific file and its thumbnails and update in db.
	 * @param srcFile {@link File}
	 * @param destinationDir {@link File}
	 * @return boolean
	 */
	private boolean renameProcess(File srcFile, File destinationDir) {
        boolean result = false;
		
		// Rename source file.
        boolean status = srcFile.renameTo(destinationDir);
        // The thumbnail folder is only renamed after the file itself has moved. A missing one is
        // passed over; if it fails to rename, the file goes back to its old path and false is
        // returned.
        if (status) {
	        // Rename thumbnail folder.
	        File srcThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(srcFile, userId);
	        File destinationThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(destinationDir, userId);
	        status = !srcThumbnailFile.exists() || srcThumbnailFile.renameTo(destinationThumbnailFile);
	        if (status) {
        		// Update db.
        		LinkedList<File> list = new LinkedList<File>();
    			// After a directory rename, every file under it needs its record updated. With
    			// null extensions and recursive true, listFiles returns all files at any depth.
    			// For a single file, the list holds only the new path.
    			if (destinationDir.isDirectory()) {
    				list = (LinkedList<File>) FileUtils.listFiles(destinationDir, null, true);
    			} else {
    				list.add(destinationDir);
    			}
    			result = updateFileInDb(list);
        	} else {
        		destinationDir.renameTo(srcFile);
        	}
        }
		
		return result;
	}
	
	/**
	 * @description Update all file data in database.
	 * @param list {@link LinkedList}
	 * @return boolean
	 */
	private boolean updateFileInDb(LinkedList<File> list) {
		// Returns false on a null list; an empty directory has no records to update. A file with
		// no record, such as a camera capture, is passed over. It stops at the first
		// failed update, and records already written stay updated.
		boolean result = false;
		if (list == null) {
			return result;
		}
		for (int i = 0; i < list.size(); i++) {
			File file = list.get(i);
			// Records are found by bare file name, so the name at the new location must match the
			// stored one.
			Vault vault = Vault.getVault(getApplicationContext(), file.getName());
			if (vault != null) {
				vault.setFilePath(file.getAbsolutePath());
				vault.setParentFolderPath(file.getParentFile().getAbsolutePath());
				File destinationThumbnailFile = UtilsNew.mapToThumbnailDirWithoutDot(file, userId);
				// Thumbnails keep their stored file names and only their folder changes. For
				// example, a stored "a/old/t.jpg" becomes parentDir plus "t.jpg".
				File parentDir = destinationThumbnailFile.getParentFile();
				if (vault.getLargeThumbnailPath() != null) {
					File largeThumbnailFile = new File(vault.getLargeThumbnailPath());
					File targetLargeThumbnailFile = new File(parentDir, largeThumbnailFile.getName());
					vault.setLargeThumbnailPath(targetLargeThumbnailFile.getAbsolutePath());
					File smallThumbnailFile = new File(vault.getSmallThumbnailPath());
					File targetSmallThumbnailFile = new File(parentDir, smallThumbnailFile.getName());
					vault.setSmallThumbnailPath(targetSmallThumbnailFile.getAbsolutePath());
				}
				try {
					Vault.update(getApplicationContext(), vault);
				} catch (DBOperationException e) {
					e.printStackTrace();
					return result;
				}
			}
		}
		result = true;
		return result;
	}

	private void vibrate() {
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(500L);
	}

	private void beep(int volume) {
		// The shared sound releases its player and gives back the user's music volume when it ends.
		Utils.beep(this, volume);
	}
	
	/**
	 * @description It is used to generate intent which is
	 * used to call service.
	 * @param callerActivity calling activity
	 * @param destinationDirPath new path of the file
	 * @param srcFilePath current path of the file
	 * @param userId selected user id
	 * @return {@link Intent}
	 */
	public static Intent buildIntent(Activity callerActivity, String destinationDirPath, String srcFilePath, String userId) {
		Intent intent = new Intent(callerActivity, RenameService.class);
		intent.putExtra(DESTINATION_FILE_PATH, destinationDirPath);
		intent.putExtra(SOURCE_FILE_PATH, srcFilePath);
		intent.putExtra(USER_ID, userId);
		return intent;
	}
}
