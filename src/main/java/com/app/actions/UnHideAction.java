package com.app.actions;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import com.app.common.util.Message;
import com.app.common.util.Utils;
import com.app.ui.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Restores hidden items to the public content directory on external storage. Each item gets its
 * original name back, and its thumbnail is deleted.
 */
public class UnHideAction extends
		AsyncTask<Object, Object, Object> implements Action {

	private static final String TAG = "UnhideAction";
	ArrayList<File> selectedItemsList = new ArrayList<File>(5);
	ArrayList<File> restOfSelectedItemsList = new ArrayList<File>(5);
	boolean taskCancel = false;
	File destDir = null;
	long movingFilesSize = 0;
	ArrayList<File> selectedPrivateFilesList = null;

	int error = 0;
	Activity acc = null;
	ActionListener unhideListener = null;
	String publicDirPath = "";

	public UnHideAction(ActionListener unhideListener, Activity acctivity, ArrayList<File> selectedPrivateFilesList) {
		super();
		acc = acctivity;
		this.selectedPrivateFilesList = selectedPrivateFilesList;
		this.unhideListener = unhideListener;
	}

	@Override
	public void doAction() {
		// Check whether user has select at least one item.
		if (selectedPrivateFilesList == null || selectedPrivateFilesList.size() == 0) {
			return;
		}
		
		//Get public destination directory where we can save files..
		publicDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				 		+ acc.getResources().getString(R.string.public_content_path);

		// Check that directory exists and if not then only create it.
		File publicDir = new File(publicDirPath);
		if(! publicDir.exists()) {
			// mkdirs also creates any missing parent directories.
			publicDir.mkdirs();
		}
		
		String cachedFolderImagesPath = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/"
				+ acc.getResources().getString(R.string.private_contents_path);
		File privateContentsDir = new File(cachedFolderImagesPath);
		// The default folder, ".default.bak" in the user's private contents, may never be unhidden.
		// The user id is not known here, so it is recognised by its name.
		File defaultDir = new File(privateContentsDir, ".default" + ".bak");

		//Check for destination directory and if it exist then make semantics and informe user.
		for(int i = 0; i < selectedPrivateFilesList.size(); i++){
			File f = selectedPrivateFilesList.get(i);
			
			String newFileName = Utils.removePrivateFilePreAndPostFix(f);
			
			File destFile = new File(publicDir, newFileName);
			if (f.getName().equals(defaultDir.getName())) {
				Message.showToast(acc, "You can't unhide default directory.");
				return;
			} 
			// Target dir exists or not.
			else if (destFile.exists()) {
				Message.showToast(acc, newFileName + " alreday exits in public directory.");
				return;
			} 
		}
		
		execute(null, null, null);
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		
		String publicDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
		 		+ acc.getResources().getString(R.string.public_content_path);
		File destDir = new File(publicDir);
		
		
		for (int i = 0; i < selectedPrivateFilesList.size(); i++) {
			File srcFile = selectedPrivateFilesList.get(i);
			
			String newFileName = Utils.removePrivateFilePreAndPostFix(srcFile);
			// An item whose stripped name is empty is skipped.
			if(!newFileName.equals("")) {
				File destFile = new File(destDir, newFileName);
				
				boolean res = Utils.unhideAll(srcFile);
				
				if (res) {
					// After unhideAll succeeds, the item is expected to sit under its original
					// name in the same parent, and it is moved from there.
					File tempNewFile = new File(srcFile.getParentFile(), newFileName);
					//check if file is renamed to original name or not if yes the only transfer it to dest directory.
					if(tempNewFile.renameTo(destFile)) { //transfer operation
						//delete corresponding thumbnail file.
						File thumbnailFile = Utils.mapActualFileToThumbnail(srcFile);
						if(thumbnailFile != null && !thumbnailFile.isDirectory()) {
							thumbnailFile.delete();
						} else {
							// If above name is directory then we delete directory recursively...
							try {
								// A thumbnail that is a directory is removed recursively, and any
								// IOException is ignored.
								FileUtils.deleteDirectory(thumbnailFile);
							} catch (IOException e) {
							}
						}
					} else {
						error = 1;
					}
				} else {
					error = 1;
				}
				//if it is force stop then just cancel task.
				if(taskCancel == true) {
					return null;
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		
		if(error == 1) {
			Message.showToast(acc, "Unhiding fail, try again.");
		}
		super.onPostExecute(result);
		if (error == 0) {
			// publicDirPath was set in doAction, before the task started.
			Message.showLongToast(acc, "Contents are unhide in '" + publicDirPath + "'");
			if (unhideListener != null) {
				unhideListener.onSuccess();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		
		Message.showToast(acc, "Unhiding selected item(s)...");
		super.onPreExecute();
	}

}
