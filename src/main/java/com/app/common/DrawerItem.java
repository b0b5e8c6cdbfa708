/*
 * Holds one entry for a drawer list: a file, the folder name shown for it, and two flags, one
 * marking the entry as a line and one marking it deleted.
 */
package com.app.common;

import java.io.File;

public class DrawerItem {
	private boolean isLine = false;
	private String folderName = null;
	File file = null;
	boolean deleted = false;

	/**
	 * The folder name is stored exactly as given; nothing here derives it from the file or checks
	 * that the two match.
	 */
	public DrawerItem(File file, String folderNameWithOutExtension) {
		folderName = folderNameWithOutExtension;
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public boolean isLine() {
		return isLine;
	}

	public void setLine(boolean isLine) {
		this.isLine = isLine;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
