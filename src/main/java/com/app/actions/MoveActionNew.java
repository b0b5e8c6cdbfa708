/*
 * Moves a list of selected files into an existing folder on a worker thread, and carries each
 * file's thumbnail and, if it exists, its large thumbnail to the matching place for the new path.
 * doAction checks the folder and the selection on the caller's thread and only then calls execute.
 * AsyncTask then runs onPreExecute, doInBackground and onPostExecute in that order. The error flag
 * is set in doInBackground and read in onPostExecute to choose between the listener's onSuccess
 * and onError. Since an AsyncTask can be executed only once, each instance serves one move.
 */
package com.app.actions;

import android.app.Activity;
import android.os.AsyncTask;

import com.app.common.util.Message;
import com.app.common.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class MoveActionNew extends AsyncTask<Object, Object, Object> implements Action {

	ArrayList<File> selectedPrivateFilesList = null;

	/**
	 * Stays 0 when every file moved; doInBackground sets it to 1 on the first failed rename.
	 */
	int error = 0;
	Activity acc = null;
	ActionListener actionListener = null;

	File targetFolder = null;

	public MoveActionNew(ActionListener actionListener, Activity activity,
			ArrayList<File> selectedPrivateFilesList, File targetFolder) {
		super();
		acc = activity;
		this.selectedPrivateFilesList = selectedPrivateFilesList;
		this.actionListener = actionListener;
		this.targetFolder = targetFolder;
	}

	@Override
	public void doAction() {
		// Check whethar targetFolder exists or not
		if (targetFolder == null || !targetFolder.exists()) {

			String targetDir = targetFolder == null ? "" : targetFolder.getName();
			// A folder named ".privateContents" is shown to the user as "/", and any other name
			// goes through Utils.removePrivatePreAndPostFix before it is shown.
			if (targetDir.equals(".privateContents")) {
				targetDir = "/";
			} else {
				targetDir = Utils.removePrivatePreAndPostFix(targetDir);
			}

			Message.showToast(acc, "Target directory i.e. '" + targetDir
					+ "' does not exists.");
		} else {
			if (selectedPrivateFilesList == null // Check whether user has
													// select at least one item.
					|| selectedPrivateFilesList.size() == 0) {
				Message.showToast(acc,
						"Nothing is slected, please select again at least one item.");
			} else {
				// Reached only with an existing target and at least one selected file, so
				// doInBackground indexes the list without null checks.
				execute(null, null, null);
			}
		}
	}

	@Override
	protected Object doInBackground(Object... params) {

		// Thumbnail paths are mapped from the old location before the rename, because the mapping
		// is made from the file's current path.
		for (int i = 0; i < selectedPrivateFilesList.size(); i++) {
			File srcContentFile = selectedPrivateFilesList.get(i); // get
																	// selected
																	// file
			File srcThumbnailFile = Utils
					.mapActualFileToThumbnail(srcContentFile); // get thumbnail
																// for src file
			File srcLargeThumbnailFile = Utils
					.mapActualFileToLargeThumbnail(srcContentFile); // get large thumbnail
																	// for src
																	// file

			File newSrcFile = new File(targetFolder,
					srcContentFile.getName());
			boolean res = srcContentFile.renameTo(newSrcFile); // Move the file
																// to target
																// dir.

			if (res == false) {
				error = 1;
				// Stops at the first failure: files earlier in the list stay in the target folder,
				// and later ones stay where they were.
				break;
			} else {
				File newSrcThumbnailFile = Utils
						.mapActualFileToThumbnail(newSrcFile);
				// The thumbnail rename result is not checked, so only the main file decides the
				// error flag.
				srcThumbnailFile.renameTo(newSrcThumbnailFile);// Move the
																// thumbnail to
																// target dir.
				
				if(srcLargeThumbnailFile != null && srcLargeThumbnailFile.exists()) {
					File newSrcLargeThumbnailFile = Utils
							.mapActualFileToLargeThumbnail(newSrcFile);
					srcLargeThumbnailFile.renameTo(newSrcLargeThumbnailFile);// Move the
					// large thumbnail to
					// target dir.
				}			
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (error == 1) {
			Message.showToast(
					acc,
					"Fail to move selected file. Try again and if issue persist then contact to wind support team, Thanks.");
		}
		super.onPostExecute(result);

		if (error == 0) {
			if (actionListener != null) {
				actionListener.onSuccess();
			}
		} else {
			if (actionListener != null) {
				actionListener.onError();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		Message.showToast(acc, "Moving selected file(s) ....");
		super.onPreExecute();
	}
}
