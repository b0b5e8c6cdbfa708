/*
 * Hides a file or a whole directory tree on a worker thread, using the source path, destination
 * directory and user id passed as intent extras. verifyInputAndBuild stores these extras in
 * fields, and hideDir and hideFile read them, so it must succeed before any hiding starts. hideDir
 * rebuilds the source tree under the destination and hands each file to hideFile. hideFile
 * encrypts the file under a random name, writes encrypted thumbnails, saves a Vault record, and
 * only then deletes the original. Listeners get started, completed or aborted broadcasts, and the
 * user preferences decide whether the device vibrates or beeps on success.
 */
package com.app.ui;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.app.actions.BroadcastNotifier;
import com.app.common.FileManager;
import com.app.common.RandomNumberGenerator;
import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.app.common.util.Utils;
import com.app.common.util.UtilsNew;
import com.app.database.Vault;
import com.app.exception.DBOperationException;

import java.io.File;
import java.util.Date;

/**
 * IntentService handles one intent at a time on its worker thread, so each request overwrites the
 * fields below before it is processed.
 */
public class HideService extends IntentService {
	private static final String TAG = "HideService";
	public static final String DESTINATION_DIR_PATH = "destination_dir_path";
	public static final String SOURCE_FILE_PATH = "source_file_path";
	public static final String SOURCE_FILE_MEDIA_ID = "source_file_media_id";
	public static final String USER_ID = "user_id";
	
	/**
	 * These fields are filled by verifyInputAndBuild. hideFile later reads userId to place
	 * thumbnails, and hideDir reads CONTENT_URI as the MediaStore volume name.
	 */
	private String destinationDirPath = null;
	private String srcFilePath = null;
	private String userId = null;
	private String CONTENT_URI = "external";
	private int mediaFileId = -1;
	/**
	 * The broadcaster is built with this service, and every state broadcast in onHandleIntent goes
	 * through it.
	 */
	private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);	
	
    public HideService() {
        super("HideService");
    }

    public HideService(String name) {
        super(name);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Invalid input ends the request here with no broadcast at all, so listeners never see a
		// started state for it.
		boolean success = verifyInputAndBuild(intent);
		if(success){
			mBroadcaster.broadcastIntentWithState(Constants.HIDE_ACTION_STARTED);
			// A false result means at least one file in the tree could not be hidden. Files hidden
			// before that failure stay hidden.
			if(hideDir(new File(srcFilePath), new File(destinationDirPath))){
				mBroadcaster.broadcastIntentWithState(Constants.HIDE_ACTION_COMPLETED);
                // Vibration is on unless the user turned it off, while the beep is off unless the
                // user turned it on.
                boolean vibrate = Utils.getPreferenceBooleanValue(getApplicationContext(), "vibrateOnHideAndUnhide", true);
                if(vibrate) {
                    vibrate();
                }
                if(Utils.getPreferenceBooleanValue(getApplicationContext(), "soundOnHideAndUnhide", false)) {
                    beep(5);
                }
			} else {
				mBroadcaster.broadcastIntentWithState(Constants.HIDE_ACTION_ABORTED);
			}			
		}		
	}	
	
	/**
	 * Reads and validates the intent extras.
	 * @param intent
	 * @return <code>true</code> if all required extras are present and valid
	 */
	private boolean verifyInputAndBuild(Intent intent) {		
		
		boolean success = false;
		
		destinationDirPath = intent.getStringExtra(DESTINATION_DIR_PATH);
		srcFilePath = intent.getStringExtra(SOURCE_FILE_PATH);
		mediaFileId = intent.getIntExtra(SOURCE_FILE_MEDIA_ID, -1);
		userId = intent.getStringExtra(USER_ID);
		// The checks run in order, and only the first failure is logged. For example, valid paths
		// with an empty user id log only the user id message. The destination does not need to
		// exist yet, because hideDir creates it.
		if(destinationDirPath == null || destinationDirPath.equals("")){			
			Logger.i(TAG, "NULL or Empty destination file path is not allowed.");
		} else if(srcFilePath == null || srcFilePath.equals("")) {			
			Logger.i(TAG, "NULL or Empty source file path is not allowed.");
		} else if (!new File(srcFilePath).exists()) {
			Logger.i(TAG, srcFilePath+" does not exists.");
		} else if (userId == null || userId.equals("")){
			Logger.i(TAG, "NULL or Empty user id is not allowed.");
		}else {
			CONTENT_URI = intent.getStringExtra(CONTENT_URI);
			// A missing or empty volume extra falls back to "external".
			if(CONTENT_URI == null || CONTENT_URI.equals("")) {
				CONTENT_URI = "external";
			}
			success = true;
		}
		return success;
	}		
	
	/**
	 * Utils strips the private prefix and postfix, so the mirrored directory in the destination
	 * keeps its plain name.
	 */
	private String getDirNameWithoutPreAndPostFix(File file) {
		String fileName = file.getName();       		
        return Utils.removePrivatePreAndPostFix(fileName);
	}
	
	/**
	 * 
	 * @param srcFile file or directory to be hidden, must not be null. 
	 * @param destDir destination dir. must not be null.
	 * @return <code>true<code> if file is successfully hidden, else return <code>false<code>.  
	 */
	public boolean hideDir(File srcFile, File destDir){
		// Children are hidden depth first and the loop stops at the first failure. The source
		// directory is deleted only after all of its children succeed, and the result of that
		// delete is ignored.
		if(srcFile.isDirectory()) {
			String newDirName = getDirNameWithoutPreAndPostFix(srcFile);
			File newTargetDir = new File(destDir, newDirName);
			if(!newTargetDir.exists()) {
				// The result of mkdirs is not checked. A directory that cannot be created makes
				// the children's writes fail instead.
				newTargetDir.mkdirs();
			}
			File[] files = srcFile.listFiles();
			// An unreadable directory lists as null and fails like a child that cannot be hidden.
			if(files == null) {
				return false;
			}
			for(File file : files) {
				if(!hideDir(file, newTargetDir)) {
					return false;
				}
			}
			srcFile.delete();
			return true;
		} else {
			// This local value shadows the field. It stays -1 unless MediaStore has a row whose
			// DATA column equals this exact absolute path.
			int mediaFileId = -1;
			// file types: 0 image, 1 video, 2 audio, 31 other
			int fileType = Utils.getFileTypeFromFilePath(srcFile.getAbsolutePath());
			if(fileType == Constants.FILE_TYPE_NON_MEDIA) {
				//do nothing				
			} else {
				ContentResolver contentResolver = getContentResolver();
				Cursor cursor = null;
				if(fileType == Constants.FILE_TYPE_VIDEO) {
					Uri videoUri = MediaStore.Video.Media.getContentUri(CONTENT_URI);
					cursor = contentResolver.query(videoUri
							, new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA}
					, MediaStore.Video.Media.DATA + " = ?"
					, new String[] {srcFile.getAbsolutePath()}
					, null);
				} else if(fileType == Constants.FILE_TYPE_IMAGE) {
					Uri imageUri = MediaStore.Images.Media.getContentUri(CONTENT_URI);
					cursor = contentResolver.query(imageUri
							, new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}
					, MediaStore.Images.Media.DATA + " = ?"
					, new String[] {srcFile.getAbsolutePath()}
					, null);
				} else if(fileType == Constants.FILE_TYPE_AUDIO) {
					Uri audioUri = MediaStore.Audio.Media.getContentUri(CONTENT_URI);
					cursor = contentResolver.query(audioUri
							, new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA}
					, MediaStore.Audio.Media.DATA + " = ?"
					, new String[] {srcFile.getAbsolutePath()}
					, null);
				}
				// Column 0 is _ID in each projection above, and only the first matching row is
				// used. The cursor is closed whether or not a row matched.
				if(cursor != null && cursor.moveToFirst()) {
					mediaFileId = cursor.getInt(0);
				}
				if(cursor != null) {
					cursor.close();
				}
			}
			return hideFile(destDir.getAbsolutePath(), srcFile.getAbsolutePath(), mediaFileId, fileType);
		}
	}
	
	/**
	 * Encrypts one file into destDirPath under a random 8-character name ending in ".vlt", writes
	 * encrypted thumbnails for images, video and audio, then saves a Vault record and deletes the
	 * source. It returns false when the file encryption or the database save fails. A failed
	 * thumbnail still returns true.
	 */
	private boolean hideFile(String destDirPath, String srcPath, int mediaId, int fileType) {
		File srcFile = new File(srcPath);
		Vault vault = new Vault();
		
		// The display name, extension and MIME type come from the stripped name, not the name on
		// disk. When MimeTypeMap has no type for the extension, the extension itself is stored as
		// the content type.
		String fileNameWithoutPreAndPostfix = Utils.removePrivateFilePreAndPostFix(srcFile);
        vault.setDisplayName(fileNameWithoutPreAndPostfix);

		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(srcFile.getParentFile(), fileNameWithoutPreAndPostfix)).toString());
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(mimetype == null) {
        	mimetype = extension;
        }
        mimetype = mimetype.toLowerCase();

    	// The file on disk gets only the random name plus ".vlt", while the Vault record keeps the
    	// readable display name and the extension.
    	String newFileName = RandomNumberGenerator.random(RandomNumberGenerator.LENGTH_8);
        newFileName += ".vlt";

		vault.setFileName(newFileName);
        Logger.i(TAG, "New File Name: ["+newFileName+"]");
		File privateShownDir = new File(destDirPath);
		
		/**
		 * creating thumbnails
		 */
		Bitmap bitmap = null;
		// A video thumbnail is a MINI_KIND frame, and an image thumbnail is decoded at thumbnail
		// size. If the image angle cannot be read, the angle stays 0 and the thumbnail is not
		// rotated. Non-media files get no bitmap.
		if(fileType == Constants.FILE_TYPE_VIDEO) {
			bitmap = ThumbnailUtils.createVideoThumbnail(srcPath, MediaStore.Video.Thumbnails.MINI_KIND);
			vault.setContentType(mimetype);
			vault.setFileExtension(extension);
			vault.setFileType(Constants.FILE_TYPE_VIDEO);
		} else if(fileType == Constants.FILE_TYPE_IMAGE) {

			vault.setContentType(mimetype);
			vault.setFileExtension(extension);
			vault.setFileType(Constants.FILE_TYPE_IMAGE);

			int angle = 0;

			try {
				angle = Utils.getImageAngle(srcFile);
			}catch (Exception e){
				e.printStackTrace();
			}
			bitmap = Utils.decodeSampledBitmapFromFile(srcFile, angle, Constants.THUMBNAIL_IMAGE_WIDTH, Constants.THUMBNAIL_IMAGE_HEIGHT);

		} else if(fileType == Constants.FILE_TYPE_AUDIO) {
			vault.setContentType(mimetype);
			vault.setFileExtension(extension);		
			vault.setFileType(Constants.FILE_TYPE_AUDIO);
			bitmap = Utils.getBitmapFromAudioFile(srcFile.getAbsolutePath());
		} else {
			vault.setContentType(mimetype);
			vault.setFileExtension(extension);
			vault.setFileType(Constants.FILE_TYPE_NON_MEDIA);
		}
		
		boolean isProcessAborted = false;
		File largeThumbnailFile = null, smallerThumnailFile = null;
		// With no bitmap, no thumbnails are written and the record has no thumbnail paths. The
		// bitmap is recycled once both files are written, so it must not be used afterwards.
		if(bitmap != null) {
			if(fileType == Constants.FILE_TYPE_IMAGE || fileType == Constants.FILE_TYPE_VIDEO || fileType == Constants.FILE_TYPE_AUDIO) {				
				
				// Both thumbnails go into the thumbnail directory for this destination and user,
				// named "lrg_" and "sml_" plus the same random name. Both are written from the
				// same bitmap.
				largeThumbnailFile = new File(UtilsNew.mapToThumbnailDirWithoutDot(privateShownDir, userId), "lrg_"+newFileName);
				smallerThumnailFile = new File(UtilsNew.mapToThumbnailDirWithoutDot(privateShownDir, userId), "sml_"+newFileName);				
				if(createThumbnails(largeThumbnailFile, smallerThumnailFile, bitmap)){
					vault.setLargeThumbnailPath(largeThumbnailFile.getAbsolutePath());
					vault.setSmallThumbnailPath(smallerThumnailFile.getAbsolutePath());
				}
			}
			if(!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		
		File destFile = new File(privateShownDir, newFileName);
		// encryptImage reports failure through its return value, while encryptVideo reports it by
		// throwing, so each branch sets the abort flag in its own way.
		if(fileType == Constants.FILE_TYPE_IMAGE) {
			if(FileManager.getInstance(getApplicationContext()).encryptImage(srcFile, destFile)) {
				vault.setFilePath(destFile.getAbsolutePath());
				vault.setParentFolderPath(destFile.getParentFile().getAbsolutePath());
			} else {
				isProcessAborted = true;
			}
		} else if(fileType == Constants.FILE_TYPE_VIDEO || fileType == Constants.FILE_TYPE_AUDIO || fileType == Constants.FILE_TYPE_NON_MEDIA) {
			try {
				FileManager.getInstance(getApplicationContext());
				FileManager.encryptVideo(srcFile, destFile);
				vault.setFilePath(destFile.getAbsolutePath());
				vault.setParentFolderPath(destFile.getParentFile().getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
				isProcessAborted = true;
			}
		} 
		
		// The record is saved before the source is deleted. If the save fails, the encrypted copy
		// is removed and the hide fails.
		if(!isProcessAborted) {
			// The record is stamped with the current time in epoch milliseconds just before it is
			// saved.
			vault.setSince((new Date()).getTime());			
			try {
				Vault.save(this, vault);
			} catch (DBOperationException e) {
				e.printStackTrace();
				destFile.delete();
				isProcessAborted = true;
			}
		}
		
		// On failure the source file is kept where it was, and the thumbnails written for it are
		// removed.
		if(isProcessAborted) {
			if(largeThumbnailFile != null) {
				largeThumbnailFile.delete();
			}
			if(smallerThumnailFile != null) {
				smallerThumnailFile.delete();
			}
		} else {
			//notify MediaScanner to update its database
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(srcFile)));
			// Only video and image rows are deleted here, by _ID on the external content URI. A
			// mediaId of -1 means no row was found, so nothing is deleted.
			if(mediaId != -1) {
				ContentResolver contentResolver = getContentResolver();
				if(fileType == Constants.FILE_TYPE_VIDEO) {
					contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID+"="+mediaId, null); 					
				} else if(fileType == Constants.FILE_TYPE_IMAGE) {
					contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID+"="+mediaId, null);
				}
			}
			// The source gets at most three delete attempts. If all three fail, the method still
			// reports success and the original stays in place next to its encrypted copy.
			int retryCounter = 0;
			while(retryCounter < 3 && !srcFile.delete()) {
				retryCounter++;
			}
		}
		
		return !isProcessAborted;
	}	

    private void vibrate(){
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates once for 500 milliseconds.
        vibrator.vibrate(500);
    }

    private void beep(int volume) {
        // The shared sound releases its player and gives back the user's music volume when it ends.
        Utils.beep(this, volume);
    }
	
	/**
	 * Creates the thumbnail directory if needed, then encrypts the bitmap into the large file and
	 * then into the small one. If the small write fails, the large file is deleted so no half pair
	 * remains. It returns true only when both files were written.
	 */
	private boolean createThumbnails(File largeThumbnailFile, File smallerThumnailFile, Bitmap bitmap) {
		FileManager fileManager = FileManager.getInstance(getApplicationContext());

        File dir = largeThumbnailFile.getParentFile();
        if(!dir.exists()) {
        	dir.mkdirs();
		}
		boolean isSuccess = false;
		if(fileManager.encryptImage(bitmap, largeThumbnailFile)) {	
			boolean success = fileManager.encryptImage(bitmap, smallerThumnailFile);
			if(!success) {
				largeThumbnailFile.delete();
			} else if(!success) {
				if(largeThumbnailFile != null) {
					largeThumbnailFile.delete();
				}
				if(smallerThumnailFile != null) {
					smallerThumnailFile.delete();
				}
			} else {
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	/**
	 * Only the destination, source and user id extras are set. SOURCE_FILE_MEDIA_ID is left out,
	 * so the service reads its default of -1.
	 */
	public static Intent buildIntent(Activity callerActivity, String destinationDirPath, String srcFilePath, String userId){
		Intent intent = new Intent(callerActivity, HideService.class);
		intent.putExtra(DESTINATION_DIR_PATH, destinationDirPath);
		intent.putExtra(SOURCE_FILE_PATH, srcFilePath);
		intent.putExtra(USER_ID, userId);
		return intent;
	}
}
