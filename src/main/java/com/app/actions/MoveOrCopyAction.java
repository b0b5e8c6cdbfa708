package com.app.actions;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Moves or copies files into destinationFile in the background. The file list is copied at
 * construction, so later changes to the caller's list do not affect the task.
 */
public class MoveOrCopyAction extends AsyncTask<Object, Object, Object>
		implements Action {

	private String TAG = "CopyAction";

	int error = 0;
	Activity context = null;
	// Expect that these are private contents
	ArrayList<File> filesList = new ArrayList<File>(5);
	File destinationFile = null;
	// Flag for whether we can be able to rename
	// files instead of copy?
	boolean contentsOnSameDrive = true;
	ActionListener actionListener = null;

	public MoveOrCopyAction(Activity context, ActionListener actionListener,
			ArrayList<File> files, File destinationFile) {
		this.context = context;
		this.filesList.addAll(files);
		this.destinationFile = destinationFile;
		this.actionListener = actionListener; 
	}

	@Override
	public void doAction() {
		// Checks every item before starting. A source must exist (code 2) and no same-named entry
		// may already be in the destination (code 3). The first failure ends the check, the task
		// never starts, and the code goes only to the log.
		boolean canContinue = true;
		
		int error = 0;
		// Check for whether destination dir still exists even...
		if (destinationFile != null && !destinationFile.exists()) {
			// A missing destination ends the action with no log entry and no listener callback.
			return; //if not then we silently terminate the copy process
		} else {
			for(int i = 0; i < filesList.size(); i++) {
				File srcFile = filesList.get(i);        
				if(srcFile != null && ! srcFile.exists()){
					error = 2;
					canContinue = false;
					break;
				}else {
					File newFile = new File(destinationFile, srcFile.getName());
					if(newFile != null && newFile.exists()) {
						canContinue = false;
						error = 3;
						break;
					}
				}
			}
		}
		
		if(canContinue) {
			// Nothing in this class sets this flag to false, so doInBackground takes the rename
			// path.
			contentsOnSameDrive = true;
			execute(null, null, null);
		} else {
			Log.e(TAG, "Process terminated due to some error. Error code is = " + error);
		}
	}

	@Override
	protected void onPreExecute() {
		Log.i(TAG, "Copying files starts");
		super.onPreExecute();
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			for (int i = 0; i < filesList.size(); i++) {
				File srcFile = filesList.get(i);
				File newFile = new File(destinationFile, srcFile.getName());
				if (contentsOnSameDrive) {
					move(srcFile, newFile); //just move the file.
				} else {
					copy(srcFile, newFile); //do a resource intensive copy operation.
					if(srcFile.isDirectory()) {
						
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException from any item ends the loop. Earlier items stay moved and later ones
			// are not tried; error 1 withholds onSuccess.
			error = 1;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		
		if(error == 1 || error == 2 || error == 3) {
			Log.i(TAG, "Fail to hide selected item.");
		} 
		
		// Only success notifies the listener; there is no failure callback.
		if (actionListener != null && error == 0) {
			actionListener.onSuccess();
		}
	}
	
	/**
	 * This method directly move resources from source to destination by renaming.
	 * It only works when source and destination are on same drive.
	 */
	private boolean move(File src, File dest) throws IOException {
		//1. Move a directory
		if(src.isDirectory()) {
			if (!dest.exists()) {
				// mkdir creates only the last path element, so dest's parent must already exist.
				dest.mkdir();
				Log.i(TAG, "Directory " + dest + " created.");
			}

			String[] files = src.list();

			for (String file : files) {
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);

				// Children are moved one by one; the emptied source directory itself is left in
				// place.
				move(srcFile, destFile);
			}

		}
		//2. Move a file
		else {
			// Rename src file to dest.
			boolean isRenamed = src.renameTo(dest); 
			if(! isRenamed) {
				Log.e(TAG, "Fail to rename file " + src.getAbsolutePath());
				// Turns renameTo's false into an exception so the failure reaches doInBackground.
				throw new IOException();
			}
			Log.i(TAG, "File renamed from " + src + " to " + dest);
		}
		
		// Always returns true; failure shows up only as IOException.
		return true;
	}
	
	/**
	 * Copies resources byte by byte, so it also works when source and
	 * destination are on different drives, but it is more expensive than move.
	 */
	private void copy(File src, File dest) throws IOException {
		//1. Copy a directory
		if(src.isDirectory()) {
			if (!dest.exists()) {
				dest.mkdir();
				Log.i(TAG, "Directory copied from " + src + "  to " + dest);
			}

			String[] files = src.list();

			for (String file : files) {
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);

				copy(srcFile, destFile);
			}

		} 
		//2. Copy a file
		else {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dest);

			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}

			in.close();
			out.close();
			Log.i(TAG, "File copied from " + src + " to " + dest);
		}
	}
}
