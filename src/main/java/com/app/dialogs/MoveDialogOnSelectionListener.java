/*
 * Declares a single callback that receives one chosen folder label as a string.
 */
package com.app.dialogs;

public interface MoveDialogOnSelectionListener {

	public void onSelection(String dirPath);
	
}
