package com.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.common.util.Constants;
import com.app.exception.DBOperationException;

/**
 * One row of the Vault table: a hidden file, where it lies and how to show it.
 */
public class Vault {

	private static final String TABLE = "Vault";

	private long id = -1;
	private String fileName = null;
	private String displayName = null;
	private String contentType = null;
	private String fileExtension = null;
	private int fileType = Constants.FILE_TYPE_UNDEFINED;
	private String filePath = null;
	private String parentFolderPath = null;
	private String largeThumbnailPath = null;
	private String smallThumbnailPath = null;
	private long since = 0;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setParentFolderPath(String parentFolderPath) {
		this.parentFolderPath = parentFolderPath;
	}

	public String getLargeThumbnailPath() {
		return largeThumbnailPath;
	}

	public void setLargeThumbnailPath(String largeThumbnailPath) {
		this.largeThumbnailPath = largeThumbnailPath;
	}

	public String getSmallThumbnailPath() {
		return smallThumbnailPath;
	}

	public void setSmallThumbnailPath(String smallThumbnailPath) {
		this.smallThumbnailPath = smallThumbnailPath;
	}

	public void setSince(long since) {
		this.since = since;
	}

	private ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("vault_file_name", fileName);
		values.put("display_name", displayName);
		values.put("content_type", contentType);
		values.put("file_extension", fileExtension);
		values.put("file_type", fileType);
		values.put("file_path", filePath);
		values.put("parentDirPath", parentFolderPath);
		values.put("LargeThumbnailPath", largeThumbnailPath);
		values.put("smallThumbnailPath", smallThumbnailPath);
		values.put("since", since);
		return values;
	}

	private static SQLiteDatabase getDatabase(Context context) {
		return DBHelper.getInstance(context).getDatabase();
	}

	public static void save(Context context, Vault vault) throws DBOperationException {
		try {
			vault.id = getDatabase(context).insertOrThrow(TABLE, null, vault.toContentValues());
		} catch (Exception e) {
			throw new DBOperationException("Fail to save " + vault.getFileName(), e);
		}
	}

	/**
	 * Returns the record of the hidden file with this name, or null when there is none.
	 */
	public static Vault getVault(Context context, String fileName) {
		Vault vault = null;
		Cursor cursor = getDatabase(context).query(TABLE, null, "vault_file_name = ?", new String[]{fileName}, null, null, null);
		if (cursor.moveToFirst()) {
			vault = new Vault();
			vault.id = cursor.getLong(cursor.getColumnIndex("id"));
			vault.fileName = cursor.getString(cursor.getColumnIndex("vault_file_name"));
			vault.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
			vault.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
			vault.fileExtension = cursor.getString(cursor.getColumnIndex("file_extension"));
			vault.fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
			vault.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
			vault.parentFolderPath = cursor.getString(cursor.getColumnIndex("parentDirPath"));
			vault.largeThumbnailPath = cursor.getString(cursor.getColumnIndex("LargeThumbnailPath"));
			vault.smallThumbnailPath = cursor.getString(cursor.getColumnIndex("smallThumbnailPath"));
			vault.since = cursor.getLong(cursor.getColumnIndex("since"));
		}
		cursor.close();
		return vault;
	}

	public static void update(Context context, Vault vault) throws DBOperationException {
		int count;
		try {
			count = getDatabase(context).update(TABLE, vault.toContentValues(), "id = ?", new String[]{String.valueOf(vault.id)});
		} catch (Exception e) {
			throw new DBOperationException("Fail to update " + vault.getFileName(), e);
		}
		if (count != 1) {
			throw new DBOperationException("No record of " + vault.getFileName());
		}
	}

	public static boolean deleteVault(Context context, Vault vault) {
		return getDatabase(context).delete(TABLE, "id = ?", new String[]{String.valueOf(vault.id)}) == 1;
	}
}
