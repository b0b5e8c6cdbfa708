/*
 * Moves selected files, on a worker thread, into a folder inside the user's private images
 * directory that is given by name, and carries their thumbnails and large thumbnails along.
 * doAction resolves the folder from Utils.toCachedImagesDir and the user id, checks that the
 * folder exists and that something is selected, and then calls execute. doInBackground resolves
 * the same path again and renames each file into it. A failed rename sets the error flag, and
 * onPostExecute notifies the listener only when every rename succeeded.
 */
package com.app.actions;

import android.app.Activity;
import android.os.AsyncTask;

import com.app.common.util.Message;
import com.app.common.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class RenameAction extends AsyncTask<Object, Object, Object> implements Action {

	ArrayList<File> selectedPrivateFilesList = null;

	int error = 0;
	Activity acc = null;
	ActionListener actionListener = null;

	String targetFolderName = "";
	/**
	 * The constructor always overwrites this starting value with its userId argument.
	 */
	String userId = "_user12345";

	public RenameAction(ActionListener actionListener, Activity acctivity, ArrayList<File> selectedPrivateFilesList,
			String targetFolderName, String userId) {
		super();
		acc = acctivity;
		this.selectedPrivateFilesList = selectedPrivateFilesList;
		this.actionListener = actionListener;
		this.targetFolderName = targetFolderName;
		this.userId = userId;
	}

	@Override
	public void doAction() {
		// Check whethar targetFolder exists or not
		File privateDir = Utils.toCachedImagesDir(acc, this.userId);
		// If the private directory cannot be resolved, doAction returns without a toast and the
		// task never runs.
		if(privateDir != null) {
			// The folder name is wrapped as a hidden ".bak" directory. For example, "trips"
			// becomes ".trips.bak" under the private directory.
			File dir = new File(privateDir, "." + targetFolderName + ".bak");
			if (dir == null || !dir.exists()) {
				Message.showToast(acc, "Target directory i.e. '" + targetFolderName
						+ "' does not exists.");
			} else {
				if (selectedPrivateFilesList == null // Check whether user has
						//select at least one item.
						|| selectedPrivateFilesList.size() == 0) {
					Message.showToast(acc, "Nothing is slected, please select again at least one item.");
				} else {
					execute(null, null, null);
				}
			}
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		File privateDir = Utils.toCachedImagesDir(acc, userId);
		if(privateDir != null) {
			// Must build the same path as doAction, or the existence check and the move would
			// refer to different folders.
			File targetContentDir = new File(privateDir, "." + targetFolderName + ".bak");
			for (int i = 0; i < selectedPrivateFilesList.size(); i++) {
				File srcContentFile = selectedPrivateFilesList.get(i); // get selected file
				File srcThumbnailFile = Utils
						.mapActualFileToThumbnail(srcContentFile); // get thumbnail for src file
				File srcLargeThumbnailFile = Utils
						.mapActualFileToLargeThumbnail(srcContentFile); // get large thumbnail
																					// for src
																					// file

				File newSrcFile = new File(targetContentDir,
						srcContentFile.getName());
				// A failed rename does not stop the loop, so the remaining files are still tried
				// while error stays 1.
				boolean res = srcContentFile.renameTo(newSrcFile); // Move the file to target
					// dir.
	
				if (res) {
					File newSrcThumbnailFile = Utils
							.mapActualFileToThumbnail(newSrcFile);
					srcThumbnailFile.renameTo(newSrcThumbnailFile);	// Move the
																	// thumbnail to target dir.
					if(srcLargeThumbnailFile != null && srcLargeThumbnailFile.exists()) {
						File newSrcLargeThumbnailFile = Utils
								.mapActualFileToLargeThumbnail(newSrcFile);
						srcLargeThumbnailFile.renameTo(newSrcLargeThumbnailFile);// Move the
						// large thumbnail to
						// target dir.
					}		
				} else {
					error = 1;
				}
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// On failure the user sees only this toast, and the listener gets no callback at all.
		if (error == 1) {
			Message.showToast(acc, "Moving fail, try again or contact to wind support team, Thanks.");
		}
		super.onPostExecute(result);
		
		if (error == 0) {
			if (actionListener != null) {
				actionListener.onSuccess();
			}
		} 
	}

	@Override
	protected void onPreExecute() {
		Message.showToast(acc, "Moving selected file(s) ....");
		super.onPreExecute();
	}
}
