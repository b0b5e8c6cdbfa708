/*
 * Moves one file into a destination folder and hides it there in the background, then generates
 * icons for the hidden result. doAction checks the source, the destination, and that no hidden
 * copy of the same name is already present before starting the task. doInBackground renames the
 * file, calls Utils.hideAll on it and builds icons. onPostExecute shows a failure toast or tells
 * the listener of success.
 */
package com.app.actions;

import android.app.Activity;
import android.os.AsyncTask;

import com.app.common.util.Message;
import com.app.common.util.Utils;

import java.io.File;
import java.io.IOException;

public class HideAction extends AsyncTask<Object,Object,Object> implements Action{
	 
	int error = 0;
	Activity context = null;
	File srcFile = null;
	File destinationPath = null;
	ActionListener actionListener = null;
	
	public HideAction(Activity context, ActionListener actionListener, File srcFile, File destinationPath) {
		
		this.context = context;
		this.srcFile = srcFile;
		this.destinationPath  = destinationPath;
		this.actionListener = actionListener;
	}
	
	@Override
	public void doAction() {
		
		if(srcFile != null && !srcFile.exists()){
			
			Message.showToast(context,"\""+srcFile+"\" does not exists.");
			return;
		}
		
		if(destinationPath != null && !destinationPath.exists()){
			
			Message.showToast(context,"Destination file \""+destinationPath+"\" does not exists.");
			return;
		}
		
		// Hidden name pattern, e.g. "photo.jpg" becomes ".photo.jpg.bak"; doInBackground derives
		// the same name after hideAll.
		File newFile = new File(destinationPath,"." + srcFile.getName()+".bak");
		if(newFile != null && newFile.exists()){
			
			Message.showToast(context,srcFile+" alreday hidden in " +destinationPath+". Please remove or move hidden file first.");
			return;
		}

		execute(null, null, null);
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		try {
			
			// The file keeps its own name in the destination; the hidden name comes only from
			// hideAll.
			File newFile = new File(destinationPath, srcFile.getName());
			// renameTo reports failure by returning false. A failed move or a failed hide of the
			// moved file sets error.
			boolean done = srcFile.renameTo(newFile);
			if(!done) {
				
				error = 1;
			} else {
				
                if(Utils.hideAll(newFile)){
                    String fileName = newFile.getName();
                    
                    File hiddenFile = new File(newFile.getParentFile(), "." + fileName + ".bak");
                    Utils.generateIcons(context, hiddenFile);
                } else {
                    error = 1;
                }
			}
		} catch (IOException e) {
			
			e.printStackTrace();
			error = 1;
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		
		// This class sets only code 1, so the other two codes never occur here.
		if(error == 1 ||
		   error == 2 ||
		   error == 3){
			
			Message.showToast(context,"Fail to hide selected item.");
		}
		 
		super.onPostExecute(result);
		
		// The listener is called only on success.
		if(actionListener != null){
			
			if(error == 0){
				
				actionListener.onSuccess();
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
			
		Message.showToast(context,"Hiding selected item.....");
		
		super.onPreExecute();
	}
}
