package com.app.common;

import com.app.common.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A hidden folder as the folder screens list it: the folder, how many entries it holds and the first
 * three of them for the preview rows.
 */
public class PrivateFile {

	private static final int PREVIEW_SIZE = 3;

	private File file = null;
	private boolean deleted = false;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getFileNameWithOutPreAndPostFix() {
		return Utils.removePrivateFilePreAndPostFix(file);
	}

	public int getFilesCount() {
		File[] files = file.listFiles();
		return files == null ? 0 : files.length;
	}

	public ArrayList<File> getList() {
		ArrayList<File> list = new ArrayList<File>(PREVIEW_SIZE);
		File[] files = file.listFiles();
		if (files != null) {
			Arrays.sort(files, new FileNameComparator());
			list.addAll(Arrays.asList(files).subList(0, Math.min(PREVIEW_SIZE, files.length)));
		}
		return list;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
