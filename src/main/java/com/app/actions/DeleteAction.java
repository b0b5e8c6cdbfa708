/*
 * Deletes the selected files or folders in the background, together with each file's small and
 * large thumbnails, and reports the result by toast and an optional listener. doAction rejects a
 * null or empty list before starting the task. doInBackground walks the list and sets error to 1
 * only when a folder removal throws. onPostExecute reads error to choose the toast and to call
 * onSuccess.
 */
package com.app.actions;

import android.app.Activity;
import android.os.AsyncTask;

import com.app.common.util.Message;
import com.app.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class DeleteAction extends AsyncTask<Object,Object,Object> implements Action{
	
	ArrayList<File> selectedPrivateFilesList = null;
	int error = 0;
	Activity acc = null;
	ActionListener actionListener = null;

	public DeleteAction(Activity acctivity, ArrayList<File> selectedPrivateFilesList) {
		
		acc = acctivity;
		
		this.selectedPrivateFilesList = selectedPrivateFilesList;
	}

	/**
	 * Delegates to the two-argument constructor, then adds the listener that is told of success.
	 */
	public DeleteAction(ActionListener actionListener, Activity acctivity, ArrayList<File> selectedPrivateFilesList) {
		
		this(acctivity, selectedPrivateFilesList);
		this.actionListener = actionListener;
	}
	
	@Override
	public void doAction() {
		
		if(selectedPrivateFilesList == null || 
				selectedPrivateFilesList.size() == 0){
			
			Message.showToast(acc, "Nothing is selected, select atleast one item.");
			return;
		}
		execute(null, null, null);
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		// Every entry is tried; one failure does not stop the loop.
		for(int i=0;i < selectedPrivateFilesList.size(); i++){
			
			File srcFile = selectedPrivateFilesList.get(i);
			File thumbnailFile = Utils.mapActualFileToThumbnail(srcFile);
			
			if(srcFile.isFile()){
				
				// Thumbnails are removed only after the file itself is gone; a file that fails to
				// delete leaves error at 0.
				if(srcFile.delete()){
					
					if(thumbnailFile != null && thumbnailFile.exists()){
					
						thumbnailFile.delete();
					}

					File lrgthumbnailFile = Utils.mapActualFileToLargeThumbnailWithOutDot(srcFile);
					lrgthumbnailFile.delete();
				}				
				
			}else{
					
				// A folder that cannot be fully removed sets error, so the failure toast shows.
				try {
					FileUtils.deleteDirectory(srcFile);
				} catch (IOException e) {
					error = 1;
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		
		if(error == 1){
			
			Message.showToast(acc, "Fail to delete selected item(s).");
		}
		
		 
		super.onPostExecute(result);
		
		if(error == 0){
			 
			Message.showToast(acc, "Selected item(s) deleted successfully.");
			
			// The listener hears only of success, never of failure.
			if(actionListener != null){
				
				actionListener.onSuccess();
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
			
		Message.showToast(acc, "App deleting selected item(s)....");
		super.onPreExecute();
	}
}
