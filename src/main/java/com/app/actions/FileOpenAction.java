/*
 * Opens one file with the system's default app for it, through the shared OpenFileActionHandler
 * obtained with this object's context field.
 */
package com.app.actions;

import android.content.Context;

import com.app.common.util.OpenFileActionHandler;

import java.io.File;

public class FileOpenAction implements Action{

	File openFile = null;
	private Context context = null;
	
	public FileOpenAction(File file) {
		
		this.openFile = file;
	}
	
	@Override
	public void doAction() {
		
		OpenFileActionHandler openFileActionHandler = OpenFileActionHandler.getInstance(context);
		openFileActionHandler.openFileWithDefaultApp(openFile);
	}

}
