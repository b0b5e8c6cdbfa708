/*
 * Declares a single callback, onClose, taking no arguments.
 */
package com.app.dialogs;

public interface AdDialogClosekListener {

	public void onClose();
	
}
