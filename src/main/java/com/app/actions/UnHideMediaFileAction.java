/*
 * Restores selected private files to public storage on a worker thread. Each file is sorted by
 * MIME type into the Pictures folder, the Movies folder or the root of external storage, and the
 * media scanner can optionally be asked to index the results. doAction checks the selection and
 * makes sure both public folders exist before calling execute. doInBackground strips the private
 * prefix and suffix to recover each original name, renames the file into place, deletes both
 * thumbnails and records the new path and type for the scanner. onPostExecute reads the shared
 * error flag and destDir, then reports through toasts, the listener and the vibration and beep
 * that the preferences enable.
 */
package com.app.actions;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.app.common.util.Message;
import com.app.common.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class UnHideMediaFileAction extends
		AsyncTask<Object, Object, Object> implements Action {

	ArrayList<File> selectedPrivateFilesList = null;

	Activity acc = null;
	ActionListener unhideListener = null;
	/**
	 * Written for each file in doInBackground, so after the loop it holds the folder of the last
	 * file handled, and that is the only folder named in the final toast.
	 */
	File destDir = null;
	/**
	 * Set to 1 by any file that could not be moved and never reset, so a single failure marks the
	 * whole run as failed.
	 */
	int error = 0;

	public UnHideMediaFileAction(ActionListener unhideListener, Activity acctivity,
			ArrayList<File> selectedPrivateFilesList) {
		super();
		acc = acctivity;
		this.selectedPrivateFilesList = selectedPrivateFilesList;
		this.unhideListener = unhideListener;
	}

	@Override
	public void doAction() {
		
		// Check whether user has select at least one item.
		if (selectedPrivateFilesList == null
				|| selectedPrivateFilesList.size() == 0) {
			Message.showToast(acc, "Nothing is slected, please select again at least one item.");
			return;
		}
		
		
		File destImageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		//check for destination directory exists or not
		if (destImageDir == null || !destImageDir.exists()) {
			boolean res = destImageDir.mkdirs();
			if(! res) {
				Message.showToast(acc ,destImageDir.getAbsolutePath() + " directory does not exists");
				return;
			}
		}
		
		File destMovieDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		//check for destination directory exists or not
		if (destMovieDir == null || !destMovieDir.exists()) {
			
			boolean res = destMovieDir.mkdirs();
			if(! res) {
				Message.showToast(acc ,destMovieDir.getAbsolutePath() + " directory does not exists");
				return;
			}
		}
		
		execute(null, null, null);
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		
		// Only the files that were moved are listed for the scanner.
		ArrayList<String> files = new ArrayList<String>(); //add to mediaScannerConnection
		ArrayList<String> mimeTypes = new ArrayList<String>(); //add to mediaScannerConnection
		
		
		for (int i = 0; i < selectedPrivateFilesList.size(); i++) {
			File srcFile = selectedPrivateFilesList.get(i);
			
			String newFileName = Utils.removePrivateFilePreAndPostFix(srcFile);
			// Names that strip down to nothing are skipped: they add no scanner entry and do not
			// set error.
			if(!newFileName.equals("")) {
				
				//file with the original name, used to detect the mime type
				File f = new File(srcFile.getParentFile(), newFileName);
				
				// The extension comes from the original name, not the private one. For "photo.jpg"
				// it is "jpg", which MimeTypeMap maps to "image/jpeg", so the file goes to
				// Pictures.
				String extension = MimeTypeMap
						.getFileExtensionFromUrl(Uri.fromFile(f).toString());
				String mimetype = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);
				
				// When no type is known, the extension itself is tested. For example, "notes.xyz"
				// gives "xyz", which matches neither "image" nor "video", so the file lands in the
				// root of external storage.
				if (mimetype == null)
					mimetype = extension;
				
				mimetype = mimetype.toLowerCase();
				if (mimetype.indexOf("image") > -1) {
					destDir = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				} else if (mimetype.indexOf("video") > -1
						|| extension.equalsIgnoreCase("mp4")) {
					destDir = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
				} else {
					destDir = Environment.getExternalStorageDirectory();
				}
				
				File destFile = new File(destDir, newFileName);
				
				// Move the file to the destination with its original name, never over a file that is there.
				boolean res = !destFile.exists() && srcFile.renameTo(destFile);
				
				if (res) {
					//delete corresponding thumbnail and large thumbnail file.
					File thumbnailFile = Utils.mapActualFileToThumbnail(srcFile);
					// Both thumbnails are mapped from the old source path, which still names where
					// they are after the main file has moved, and their delete results are
					// ignored.
					thumbnailFile.delete();
					File lrgthumbnailFile = Utils.mapActualFileToLargeThumbnailWithOutDot(srcFile);
					lrgthumbnailFile.delete();
					
					files.add(destFile.getAbsolutePath()); //add to mediaScannerConnection
					mimeTypes.add(mimetype); //add to mediaScannerConnection
				} else {
					error = 1;
				}
			}
		}
		
		// The scan runs only when the "unhideVisibility" preference is set, and it is true by
		// default. Paths and types are added in matching order, so each path is scanned with its
		// own type.
		if(Utils.getPreferenceBooleanValue(acc, "unhideVisibility", true)) {
			MediaScannerConnection.scanFile(acc, files.toArray(new String[files.size()]), mimeTypes.toArray(new String[mimeTypes.size()]), new MediaScannerConnection.OnScanCompletedListener() {
				
				@Override
				public void onScanCompleted(String path, Uri uri) {
					
				}
			});
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		
		super.onPostExecute(result);
		
		if (error == 1) {
			Message.showToast(acc, "Fail to unhide selected item(s).");
			if (unhideListener != null) {
				unhideListener.onError();
			}
			return;
		}
		// Vibration is on by default and the beep is off by default, and both happen only after a
		// run with no errors.
		if(Utils.getPreferenceBooleanValue(acc, "vibrateOnHideAndUnhide", true)) {
			Utils.vibrate(acc);
		}
		if(Utils.getPreferenceBooleanValue(acc, "soundOnHideAndUnhide", false)) {
			Utils.beep(acc, 5);
		}
		if(Utils.getPreferenceBooleanValue(acc, "unhideVisibility", true)) {
			// The wording depends on whether a scan was requested; when none was, the user is told
			// to change the visibility setting to see the items in the gallery.
			Message.showLongToast(acc, "Item(s) are unhide at directory '" + destDir + "' and visible in gallery.");
		} else {
			Message.showLongToast(acc, "Item(s) are unhide at directory '" + destDir + "'. if you want" +
					" to immediately available this item in gallery then update visibility settings.");
		}
		// The listener gets onSuccess only when every file was moved.
		if (unhideListener != null) {
			unhideListener.onSuccess();
		}
		
	}

	@Override
	protected void onPreExecute() {
		
		Message.showToast(acc, "App unhiding selected item(s)...");
		super.onPreExecute();
	}

}
