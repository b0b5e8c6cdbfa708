package com.app.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.app.common.SharedPreferencesController;
import com.app.common.util.Logger;
import com.app.ui.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Class DBHelper.
 */
public class DBHelper {

	private static final String TAG = "DBHelper";
	/**
	 * The Constant DATABASE_VERSION.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * The Constant DATABASE_NAME.
	 */
	private static final String DATABASE_NAME = "database.sqlite";


	/**
	 * The Constant IS_DATABASE_COPIED.
	 */
	private static final String IS_DATABASE_COPIED = "isDatabaseCopied";

	private static DBHelper dataBaseHelper = null;

	/**
	 * The database.
	 */
	private SQLiteDatabase database = null;
	
	private DBHelper(Context context) {
		super();

		
		try {
			createDataBase(context, false);
			openDataBase(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the single instance of DBHelper.
	 * 
	 * @param context
	 *            the context
	 * @return single instance of DBHelper
	 */
	public static DBHelper getInstance(Context context) {

		if (dataBaseHelper == null) {
			dataBaseHelper = new DBHelper(context);
		}

		return dataBaseHelper;
	}

	/**
	 * Copy the database from the assets to external storage
	 */
	private void copyDataBase(Context ctx) throws Exception {

		String outFileName = android.os.Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ ctx.getString(R.string.app_db_path) + DATABASE_NAME;

		/*
		 * If the database already exists it is kept and only marked as
		 * copied.
		 */
		File dbFile = new File(outFileName);
		if (!dbFile.exists()) {
			// Open the local db as the input stream
			InputStream myInput = ctx.getAssets().open(DATABASE_NAME);

			File file = new File(android.os.Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ ctx.getString(R.string.app_db_path));
			if (!file.exists()) {
				Logger.i("Is DB Created", file.mkdirs() + "");
			}

			OutputStream myOutput = null;
			try {
				// Open the empty db as the output stream
				myOutput = new FileOutputStream(outFileName);

				// transfer bytes from the input file to the output file
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				// Close the streams
				if (myOutput != null) {
					myOutput.close();
				}
				myInput.close();
			}
		} else {
			Logger.i("Database", "Database found.");
			SharedPreferencesController.getInstance(ctx).saveValueToShPreferences(IS_DATABASE_COPIED, "yes");
		}
	}

	public boolean isDatabaseCopied(Context ctx) {
		String isCopied = SharedPreferencesController.getInstance(ctx).getValueFromShPreferences(IS_DATABASE_COPIED, "no");
		return isCopied.equals("yes");
	}

	/**
	 * Copies the bundled database unless it was already copied or a copy is
	 * forced.
	 * 
	 */
	private void createDataBase(Context ctx, boolean forecfullyCopyDatabase)
			throws IOException {

		if (isDatabaseCopied(ctx) && !forecfullyCopyDatabase) { // Database
																// already
																// copied
			Logger.i("Database", "Database is already copied");
		} else { // Database needs to be copied
			Logger.i("Database", "Database is not copied yet");
			try {
				copyDataBase(ctx);
				SharedPreferencesController.getInstance(ctx).saveValueToShPreferences(IS_DATABASE_COPIED, "yes");
				Logger.i("Database", "Database copied successfully");
			} catch (Exception e) {
				e.printStackTrace();
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Open database.
	 * 
	 * @param ctx
	 *            the context
	 * @throws SQLException
	 *             the SQL exception
	 */
	private void openDataBase(Context ctx) throws SQLException {

		String myPath = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ ctx.getString(R.string.app_db_path)
				+ DATABASE_NAME;

		File dbFile = new File(myPath);

		if (!dbFile.exists()) {
			Logger.i(TAG, "db fle exists");
			try {
				createDataBase(ctx, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// Open database
			database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLException sqlExp) {
			sqlExp.printStackTrace();
			return;
		}

		int currentDBVersion = database.getVersion();
		Logger.i(TAG, "Database version is " + currentDBVersion);

		if (currentDBVersion < DATABASE_VERSION) {
			onSDcardDBUpgrade(database, currentDBVersion, DATABASE_VERSION);
			database.setVersion(DATABASE_VERSION);

			Logger.i(TAG, "Database version is " + DATABASE_VERSION);
		
		}
	}

	private void onSDcardDBUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

		SQLiteDatabase database = getDatabase();
		try {

			String createVaultTableQuery = "CREATE TABLE IF NOT EXISTS Vault( " +
					"id INTEGER PRIMARY KEY, " +
					"vault_file_name TEXT, " +
					"display_name TEXT, " +
					"description TEXT, " +
					"content_type TEXT, " +
					"file_extension TEXT, " +
					"file_type INTEGER, " +
					"file_path TEXT, " +
					"parentDirPath TEXT, " +
					"LargeThumbnailPath TEXT, " +
					"smallThumbnailPath TEXT, " +
					"source INTEGER, " +
					"label INTEGER, " +
					"sync_source TEXT, " +
					"sync_status INTEGER, " +
					"is_archive INTEGER, " +
					"json TEXT, " +
					"since INTEGER " +
					")";
			database.execSQL(createVaultTableQuery);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Close database.
	 */
	public void closeDB() {

		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	/**
	 * Gets the database.
	 * 
	 * @return the database
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}

}
