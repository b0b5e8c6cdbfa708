package com.app.ui;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;

import com.app.actions.BroadcastNotifier;
import com.app.common.FileManager;
import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.app.common.util.Utils;
import com.app.database.Vault;

import java.io.File;

/**
 * 
 * @description This service unhides secured folder
 * which is placed to public directory.
 * 
 */
public class UnHideService extends IntentService {

	/**
	 * Debugging Tag
	 */
	private static final String TAG = "UnHideService";
	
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
	
	private String CONTENT_URI = "external";

	/**
	 * BroadcastNotifier used to create all the notifications
	 */
	private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);

	/**
	 * Constructor
	 */
	public UnHideService() {
		super(UnHideService.class.getSimpleName());
	}

	public UnHideService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Check inputs and build paths.
		final boolean success = verifyInputAndBuild(intent);
		if (success) {
			// State 200 is sent before work starts. It is then followed by 202 on success or 201
			// on any failure.
			mBroadcaster.broadcastIntentWithState(Constants.UNHIDE_ACTION_STARTED);
			// Get destination directory.
			destinationDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + getResources().getString(R.string.public_content_path);
			// The public target is the content path under the external storage root. The source
			// folder's own name is recreated inside it.
			File destinationDir = new File(destinationDirPath);
			destinationDir.mkdirs();
			
			boolean status = unHideDir(new File(srcFilePath), destinationDir);

			if (status) {
				// Broadcast intent to receiver.
				mBroadcaster.broadcastIntentWithState(Constants.UNHIDE_ACTION_COMPLETED);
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
				// There might be several reason to not return true.
				mBroadcaster.broadcastIntentWithState(Constants.UNHIDE_ACTION_ABORTED);
			}
		}
	}

	private boolean verifyInputAndBuild(Intent intent) {
		boolean result = false;

		// Get source file path and user id.
		srcFilePath = intent.getStringExtra(SOURCE_FILE_PATH);
		userId = intent.getStringExtra(USER_ID);
		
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
		
		CONTENT_URI = intent.getStringExtra(CONTENT_URI);
		
		if (CONTENT_URI == null || CONTENT_URI.equals("")) {
			CONTENT_URI = "external";
		}

		// Set return Result.
		result = true;

		return result;
	}

	private String getDirName(File dir) {
		return dir.getName();
	}

	/**
	 * @description It unHides one or many files recursively.
	 * @param unHideDir {@link File}
	 * @param toDir {@link File}
	 * @return boolean
	 */
	public boolean unHideDir(File unHideDir, File toDir) {
		boolean result = false;
		// Directories are mirrored: a same-named folder under toDir is reused or created, and
		// children are unhidden depth first. The source folder and its thumbnail folder are
		// deleted afterwards. delete fails on a non-empty folder and only logs. The first failing
		// child aborts, and files already moved stay moved.
		if (unHideDir.isDirectory()) {
			String dirNmae = getDirName(unHideDir);
			File toChildDir = new File(toDir, dirNmae);
			boolean isCreated = toChildDir.exists();
			if (isCreated) {
			} else {
				isCreated = toChildDir.mkdirs();
			}

			if (isCreated) {
				File[] allFiles = unHideDir.listFiles();
				if (allFiles == null) {
					return result;
				}
				for (File file : allFiles) {
					boolean status = unHideDir(file, toChildDir);
					if (status) {
					} else {
						return result;
					}
				}

				if (unHideDir.exists()) {
					boolean isDeleted = unHideDir.delete();
					if (!isDeleted) {
						Logger.w(TAG, "Unable to delete = " + unHideDir.getAbsolutePath());
					}
				}
				
				File thumbnailDri = Utils.mapToThumbnailDirWithoutDot(unHideDir, userId);
				if (thumbnailDri.exists()) {
					boolean isDeleted = thumbnailDri.delete();
					if (!isDeleted) {
						Logger.w(TAG, "Unable to delete thumbnail = " + thumbnailDri.getAbsolutePath());
					}
				}

                result = true;
			} else {
				Logger.e(TAG, "Unable to create directory = " + toChildDir.getAbsolutePath());
			}
		} else {
			// A file with no record under its name, such as a camera capture, is not encrypted: it
			// comes out as it is, and its thumbnails are deleted.
			Vault vault = Vault.getVault(getApplicationContext(), unHideDir.getName());
			if (vault != null) {
				result = unHideFile(vault, toDir.getAbsolutePath());
			} else {
				File thumbnail = Utils.mapActualFileToThumbnail(unHideDir);
				File largeThumbnail = Utils.mapActualFileToLargeThumbnailWithOutDot(unHideDir);
				File toFile = new File(toDir, unHideDir.getName());
				// A public file of the same name is never overwritten; this one stays hidden.
				result = !toFile.exists() && unHideDir.renameTo(toFile);
				if (result) {
					thumbnail.delete();
					largeThumbnail.delete();
				}
			}
		}
		return result;
	}
	
	/**
	 * @description Unhide one file.
	 * @param vault
	 * @param destinationDirPathParam
	 * @return boolean
	 */
	private boolean unHideFile(Vault vault, String destinationDirPathParam) {
		boolean result = false;
		
		File srcFile = new File(vault.getFilePath());
		
		// Name of the decrypted file.
		String newFileName = vault.getDisplayName();
		Logger.i(TAG, "New File Name: [" + newFileName + "]");
		
		// Get source file.
		File fromFile = srcFile;
		
		File destinationDir = new File(destinationDirPathParam);
		
		// Type 0 is decrypted as an image, and types 1, 2 and 31 as video. Other types fail
		// and keep the encrypted source.
		final int fileType = vault.getFileType();
		
		boolean decryptionFailed = false;
		
		File destinationFile = new File(destinationDir, newFileName);
		// A public file of the same name is never overwritten or deleted; this one stays hidden.
		if (destinationFile.exists()) {
			return result;
		}
		if (fileType == Constants.FILE_TYPE_IMAGE) {
			try {
				FileManager.getInstance(getApplicationContext()).decryptImage(fromFile, destinationFile);
			} catch (Exception e) {
				e.printStackTrace();
				decryptionFailed = true;
			}	
		} else  if (fileType == Constants.FILE_TYPE_VIDEO || fileType == Constants.FILE_TYPE_AUDIO || fileType == Constants.FILE_TYPE_NON_MEDIA) {
			try {
				FileManager.getInstance(getApplicationContext()).decryptVideo(fromFile, destinationFile);
			} catch (Exception e) {
				e.printStackTrace();
				decryptionFailed = true;
			}
		} else {
			// No other type can be decrypted, so the file stays hidden.
			return result;
		}
		
		if (decryptionFailed) {
			// Operation failed, delete destinationFile if exists.
			destinationFile.delete();
			return result;
		}

		// The encrypted source is only removed after decryption succeeded. If it is already gone,
		// processing continues.
		if (fromFile.exists()) {
			boolean isDeleted = fromFile.delete();
			if (isDeleted) {
			} else {
				Logger.e(TAG, "Unable to delete source file = " + fromFile.getAbsolutePath());
				return result;
			}
		} else {
			// The file might have already been deleted,
			// skip deletion.
		}
		
		// Delete thumbnails and the vault record for file types 0, 1 and 2.
		if (fileType == Constants.FILE_TYPE_IMAGE || fileType == Constants.FILE_TYPE_VIDEO || fileType == Constants.FILE_TYPE_AUDIO) {
			// Delete thumbnail if exists.
			File largeThumbnailFile = vault.getLargeThumbnailPath() == null ? null : new File(vault.getLargeThumbnailPath());
			File smallThumbnailFile = vault.getSmallThumbnailPath() == null ? null : new File(vault.getSmallThumbnailPath());
			// Missing thumbnails are skipped and delete results are ignored. Only the record
			// deletion decides the result, and type 31 keeps its record and thumbnails.
			if (largeThumbnailFile != null && largeThumbnailFile.exists()) {
				largeThumbnailFile.delete();
			}
			if (smallThumbnailFile != null && smallThumbnailFile.exists()) {
				smallThumbnailFile.delete();
			}
			
			// A failed record delete returns false even though the decrypted copy exists and the
			// source is gone.
			boolean status = Vault.deleteVault(getApplicationContext(), vault);
			if (!status) {
				Logger.e(TAG, "Unable delete record from vault = " + vault.getFileName());
				return result;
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
	 * @param srcFilePath path of the hidden file or folder
	 * @param userId selected user id
	 * @return {@link Intent}
	 */
	public static Intent buildIntent(Activity callerActivity, String srcFilePath, String userId) {
		// No content-uri extra is set, so the "external" default applies.
		Intent intent = new Intent(callerActivity, UnHideService.class);
		intent.putExtra(SOURCE_FILE_PATH, srcFilePath);
		intent.putExtra(USER_ID, userId);
		return intent;
	}
}
