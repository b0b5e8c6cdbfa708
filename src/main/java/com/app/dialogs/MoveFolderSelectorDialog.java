/*
 * Builds a "Move to" list dialog of the folders under the user's cached-images directory, leaving
 * out the folder named currentDir. Each folder name is trimmed and capitalised for display.
 * Tapping an item hands that display text to the listener. All the work happens in the
 * constructor, so show() only displays the dialog that was already built.
 */
package com.app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.app.common.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoveFolderSelectorDialog {

	protected Context context = null;
	protected AlertDialog alert = null;
	
	CharSequence []charSequenceItems = null;
	MoveDialogOnSelectionListener moveDialogOnSelectionListener = null;

	/**
	 * The constructor always overwrites this value.
	 */
	String userId = "_user12345";

	public MoveFolderSelectorDialog(MoveDialogOnSelectionListener moveDialogOnSelectionListener, Context context,String currentDir, String userId) {
		super();
		this.moveDialogOnSelectionListener = moveDialogOnSelectionListener;
		this.context = context;
		this.userId = userId;

		List<String> listItems = new ArrayList<>();
		File privateDir = Utils.toCachedImagesDir(context, userId);

		if(privateDir != null && privateDir.exists()) {
			File []files = privateDir.listFiles();
			if(files != null && files.length > 0) {
				for(int i=0;i<files.length;i++) {
					File dir = files[i];
					if(dir != null && dir.exists()) {
						String folderName = dir.getName();
						
						// Compares the raw on-disk name, so currentDir must be the folder's file
						// name, not its display label.
						if(!folderName.equals(currentDir)) {
							// Drops the first character and the last four. For example, a
							// 10-character name "xalbumabcd" becomes substring(1, 6) = "album",
							// then "Album". Names shorter than six characters throw
							// StringIndexOutOfBoundsException here or at charAt(0).
							folderName = folderName.substring(1, folderName.length()-4);
							folderName = Character.toUpperCase(folderName.charAt(0)) + folderName.substring(1);
							listItems.add(folderName);
						}
					}
				}
			}
		}

		// Items follow listFiles order, which File does not guarantee to be sorted.
		charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

		builder.setTitle("Move to");
		builder.setItems(charSequenceItems, new MainItem());

		alert = builder.create();

	}

	public void show() {
		if(alert != null)
			alert.show();
	}

	private class MainItem implements DialogInterface.OnClickListener {
		public void onClick(
				android.content.DialogInterface dialog, int item) {

			// The listener gets the trimmed, capitalised label, not the on-disk name or a full
			// path.
			String dir = charSequenceItems[item].toString();
			if (moveDialogOnSelectionListener != null) {
				moveDialogOnSelectionListener.onSelection(dir);
			}
		}

	}

}
