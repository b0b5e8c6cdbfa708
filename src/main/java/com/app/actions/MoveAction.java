/*
 * Moves selected hidden files into another hidden folder of the same user, carrying along each
 * file's small and large thumbnails. doAction resolves the user's private root with
 * Utils.toCachedImagesDir, then checks that the target folder ".<name>.bak" exists and that
 * something is selected before starting the task. doInBackground repeats that lookup and renames
 * each file and then its thumbnails. onPostExecute shows a toast on failure and calls onSuccess
 * only when every file rename worked.
 */
package com.app.actions;

import android.app.Activity;
import android.os.AsyncTask;

import com.app.common.util.Message;
import com.app.common.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class MoveAction extends AsyncTask<Object,Object,Object> implements Action{

	ArrayList<File> selectedPrivateFilesList = null;
	int error = 0;
	Activity acc = null;
	ActionListener actionListener = null;
	String targetFolderName = "";
	/**
	 * The constructor always replaces this initial value.
	 */
	String userId = "_user12345";
	
	public MoveAction(ActionListener actionListener, Activity acctivity,
			ArrayList<File> selectedPrivateFilesList, String folderName, String userId) {
		
		acc = acctivity;
		
		this.selectedPrivateFilesList = selectedPrivateFilesList;
		
		this.actionListener = actionListener;
			
		this.targetFolderName = folderName;
		
		this.userId = userId;
	}

	@Override
	public void doAction() {
		
		File privateDir = Utils.toCachedImagesDir( acc, userId);
		
		if(privateDir == null){
			
			return;
		}

		// Folder names are stored hidden, e.g. "Trips" is the directory ".Trips.bak".
		File dir = new File(privateDir, "." + targetFolderName + ".bak");
		if(dir == null || !dir.exists()){
			
			Message.showToast(acc,"Target directory i.e. '"+targetFolderName+"' does not exists.");
			return;
		}
		
		if(selectedPrivateFilesList == null || 
				selectedPrivateFilesList.size() == 0){
			
			Message.showToast(acc, "Nothing is slected, please select again at least one item.");
			return;
		}

		execute(null, null, null);
	}

	@Override
	protected Object doInBackground(Object... params) {

		// Resolved again because the background work runs after doAction returns.
		File privateDir = Utils.toCachedImagesDir(acc, userId);
		 
		if(privateDir == null){
			
			return null ;
		}
		File targetContentDir = new File(privateDir, "." + targetFolderName + ".bak");
		
		int i = 0;
		for(i=0;i < selectedPrivateFilesList.size(); i++){
			
			File srcContentFile = selectedPrivateFilesList.get(i);
			// Thumbnail paths are mapped from the old location before the file moves, since they
			// cannot be derived afterwards.
			File srcThumbnailFile = Utils.mapActualFileToThumbnail(srcContentFile);
			File srcLargeThumbnailFile = Utils.mapActualFileToLargeThumbnail(srcContentFile);
			
			File newSrcFile = new File(targetContentDir, srcContentFile.getName());
				
			// renameTo returns false when it fails, e.g. across storage volumes; that sets error
			// and the loop goes on with the remaining files.
			boolean res = srcContentFile.renameTo(newSrcFile);
			
			if(res){
				
				File newSrcThumbnailFile = Utils.mapActualFileToThumbnail(newSrcFile);
				// The thumbnail rename result is not checked; the large thumbnail is moved only if
				// it exists.
				srcThumbnailFile.renameTo(newSrcThumbnailFile);
			
				if(srcLargeThumbnailFile != null && srcLargeThumbnailFile.exists()){
					
					File newSrcLargeThumbnailFile = Utils.mapActualFileToLargeThumbnail(newSrcFile);
					srcLargeThumbnailFile.renameTo(newSrcLargeThumbnailFile);
				}				
							
			}else{
			
				error = 1;
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		
		if(error == 1){
			
			Message.showToast(acc, "Moving fail, try again or contact to acme support team, Thanks.");
		}
		
		 
		super.onPostExecute(result);
		
		// The listener is told only of complete success.
		if(error == 0){
			 if(actionListener != null){
				 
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
