/*
 * Lets the user list, open, create, rename, delete and unhide the folders in their private
 * directory, then hands a folder path back to the calling activity. calculateFilesInFolder
 * rebuilds the shared privateFiles list from disk, with the default folder first.
 * FolderViewAdapter draws one grid row per entry and tags each row action with that entry's index
 * in the list. The create, rename and delete dialogs change the disk, and rename also updates the
 * stored Vault records, before calling calculateFilesInFolder again to redraw. The activity ends
 * with a result carrying a path under "hiddenfolderpath": the tapped folder, or on back the
 * directory last listed.
 */
package com.app.ui.arch;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.app.actions.ActionListener;
import com.app.common.CustomGridView;
import com.app.common.FileNameComparator;
import com.app.common.PrivateFile;
import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.app.common.util.Message;
import com.app.common.util.Utils;
import com.app.database.Vault;
import com.app.dialogs.AdDialog;
import com.app.exception.DBOperationException;
import com.app.ui.BaseActivity;
import com.app.ui.LauncherBaseActivity;
import com.app.ui.MediaErrorActivity;
import com.app.ui.R;
import com.app.ui.UnHideService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

/**
 * Holds the folder list and every action on it; the adapter, receiver and listener below are inner
 * classes so they reach privateFiles and the action methods directly.
 */
public class ManageFolderActivity extends BaseActivity {

	protected String TAG = ManageFolderActivity.class.getSimpleName();

	/**
	 * Created on the first render and reused afterwards, so a non-null value tells
	 * calculateFilesInFolder that the grid only needs notifyDataSetChanged.
	 */
	FolderViewAdapter folderViewAdapter = null;

	/**
	 * Starts at 1 and is replaced from the folder_view_number_of_columns integer resource on each
	 * render, so the column count can differ by configuration.
	 */
	int NO_OF_COLUMNS_OF_FOLDER_VIEW = 1;

	/**
	 * Set only by checkMediaStorageAvailable; a read-only mount counts as not writeable.
	 */
	private boolean mExternalStorageWriteable = false;

	/**
	 * Rows of the grid in display order, cleared and refilled by calculateFilesInFolder; every
	 * adapter position and view tag is an index into this list.
	 */
	private ArrayList<PrivateFile> privateFiles = new ArrayList<PrivateFile>(5);

	private File baseDir = null;

	/**
	 * Set by calculateFilesInFolder to the listed private directory and sent back to the caller by
	 * onBackPressed.
	 */
	File privateShownDir = null;

	String userId = "";

	String userName = "";

	/**
	 * Stays LOGIN_MODE_SKIP when the intent carries a mode string other than "0", "1" or "2".
	 */
	int loginMode = Constants.LOGIN_MODE_SKIP;

	private int popupMenuShowForPosition = -1;

	AdLayout amazonAdView = null;

	@Override
	public int loadLayout() {
		return R.layout.manage_folders_view;
	}

	@Override
	public void loadBundleData(Bundle savedInstanceState) {
		// After recreation the mode and user come from the bundle written by onSaveInstanceState;
		// only a fresh start reads them from the intent, where the mode arrives as a string.
		if (savedInstanceState != null) {
			loginMode = savedInstanceState.getInt(Constants.LOGIN_MODE_KEY);
			userName = savedInstanceState.getString("userName");
		} else {
			String loginModeStr = getIntent().getStringExtra(Constants.LOGIN_MODE_KEY);
			if (loginModeStr.equals("0")) {
				loginMode = Constants.LOGIN_MODE_OFFLINE;
			} else if (loginModeStr.equals("1")) {
				loginMode = Constants.LOGIN_MODE_ONLINE;
			} else if (loginModeStr.equals("2")) {
				loginMode = Constants.LOGIN_MODE_SKIP;
			}
			userName = getIntent().getStringExtra("userName");
		}
		// The caller may pass the folder to start in. Without it, "default" under the user's private
		// directory is used and created if missing.
		String filePath = getIntent().getStringExtra("hiddenfolderpath");
		if (filePath != null) {
			baseDir = new File(filePath);
		} else {
			// The user's private directory can come back null, and then the activity closes with a
			// hint instead of listing anything.
			File privateBaseDir = Utils.toCachedImagesDir(this, Utils.getUserId(this, userName, loginMode));
			if (privateBaseDir == null) {
				Message.showToast(this, "Turn off device and carefully insert SD Card.");
				this.finish();
			} else {
				File defaultDir = new File(privateBaseDir, "default");
				// Only a missing default directory is created, together with any missing parents.
				if (defaultDir != null && !defaultDir.exists()) {
					defaultDir.mkdirs();
				}
				baseDir = defaultDir;
			}

		}

	}

	@Override
	public void startProcess() {
		// A null user id means no user can be resolved for this login mode, so the login screen
		// replaces this one.
		userId = Utils.getUserId(this, userName, loginMode);
		if (userId == null) {
			loadLoginUI();
		} else {
			calculateFilesInFolder();
			Message.showToast(this, "Tap folder to open its contents.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar();
		mStateReceiver = new StateReceiver();
		// The ad dialog is shown on every creation, including recreation after a configuration
		// change.
		AdDialog adDialog = new AdDialog(this);
		adDialog.show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		String packageName = getPackageName();
		// Running under the premium package name sets the global premium flag; nothing here clears
		// it.
		if (packageName.equals(getString(R.string.premium_app_package_name))) {
			Constants.isPremiumVersion = true;
		}

		// Checked on every resume because storage can be unmounted while the activity is paused;
		// when it is unavailable, checkMediaStorageAvailable has already finished this activity.
		boolean mediaAvialble = checkMediaStorageAvailable();
		if (mediaAvialble) {
			userId = Utils.getUserId(this, userName, loginMode);
			if (userId == null) {
				loadLoginUI();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manage_folder_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new_folder) {
			// The empty string leaves the name field blank.
			createFolder("");
		} else if (item.getItemId() == android.R.id.title || item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// The ad view, when one is set, is released before the activity is torn down.
		if (amazonAdView != null) {
			amazonAdView.destroy();
		}
		super.onDestroy();
	}

	private void renderFolderViewPanel() {
		// The column count is read again on each render, so the grid follows the current
		// configuration.
		NO_OF_COLUMNS_OF_FOLDER_VIEW = getResources().getInteger(R.integer.folder_view_number_of_columns);
		CustomGridView privateFolderGridView = (CustomGridView) findViewById(R.id.privateFilesGridView);
		privateFolderGridView.setNumColumns(NO_OF_COLUMNS_OF_FOLDER_VIEW);
		privateFolderGridView.setVisibility(View.VISIBLE);
		// Reusing the adapter keeps one instance bound to privateFiles; notifyDataSetChanged then
		// redraws rows from the list's current contents.
		if (folderViewAdapter == null) {
			folderViewAdapter = new FolderViewAdapter(this);
		}
		privateFolderGridView.setAdapter(folderViewAdapter);
		folderViewAdapter.notifyDataSetChanged();

	}

	/**
	 * Used by the unhide listener to rescan the private directory once an unhide ends.
	 */
	public void updateFolderView() {
		calculateFilesInFolder();
	}

	/**
	 * Returns true only for a writable mount; otherwise it finishes this activity and opens
	 * MediaErrorActivity, so a false result means the screen is already closing.
	 */
	boolean checkMediaStorageAvailable() {
		boolean available = false;
		// Determine whether external storage (e.g., SD Card) is available for
		// read/write operations.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}

		if (!mExternalStorageWriteable) {
			// finish only marks the activity to close, so the error screen still starts after it.
			this.finish();
			Intent myIntent = new Intent(this, MediaErrorActivity.class);
			this.startActivity(myIntent);
		} else {
			available = true;
		}
		return available;
	}

	/**
	 * value fills the name field; selectAll below makes typing replace it rather than append to
	 * it.
	 */
	private void createFolder(String value) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		RelativeLayout container = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 0, 10, 0);

		final EditText input = new EditText(this);
		input.setText(value);
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Edits are only logged; the name is not checked until Create is pressed.
				Logger.i("string", s + "");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		input.selectAll();
		container.addView(input, lp);

		builder.setTitle("New Folder");
		builder.setView(container);
		builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Surrounding spaces are dropped, so a name made only of spaces counts as empty.
				String folderName = input.getText().toString().trim();
				if (folderName.equals("")) {
					Message.showToast(ManageFolderActivity.this, "Please provide a valid folder name");
				} else {
					// New folders always go into the user's private directory; when that directory
					// can't be resolved, the dialog closes without any message.
					File dir = Utils.toCachedImagesDir(ManageFolderActivity.this, userId);
					if (dir != null) {
						File f = new File(dir, folderName);
						if (!f.exists()) {
							// mkdir, not mkdirs, so creation fails unless the private directory
							// itself exists.
							boolean isCreated = f.mkdir();
							if (isCreated) {
								// Each folder has a mirror directory for thumbnails. The list is
								// refreshed only after both directories exist, so if the thumbnail
								// one can't be made, the new folder stays on disk but does not
								// show until the next rescan.
								File thumbnailFile = Utils.mapActualFileToThumbnail(f);
								// Reset to true so that a thumbnail directory that already exists,
								// or a null mapping, counts as success.
								isCreated = true;
								if (thumbnailFile != null && !thumbnailFile.exists()) {
									isCreated = thumbnailFile.mkdirs();
								}
								if (isCreated) {
									calculateFilesInFolder();
								}
							} else {
								Message.showToast(ManageFolderActivity.this, "Fail to create folder '" + input.getText().toString().trim() + "'.");
							}
						} else {
							Message.showToast(ManageFolderActivity.this, "'" + input.getText().toString().trim() + "' folder already exists.");
						}
					}
				}

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * position indexes privateFiles as it was when the row was drawn; the folder itself is read
	 * from the list only when Ok is pressed.
	 */
	private void renameFolder(final int position, String folderName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		RelativeLayout container = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 0, 10, 0);

		final EditText input = new EditText(this);
		input.setText(folderName);
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		input.selectAll();
		container.addView(input, lp);

		builder.setTitle("Rename Folder");
		builder.setView(container);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String newFolderName = input.getText().toString().trim();
				if (newFolderName.equals("")) {
					Message.showToast(ManageFolderActivity.this, "Please provide a valid folder name");
				} else {
					File privateDir = Utils.toCachedImagesDir(ManageFolderActivity.this, userId);
					if (privateDir != null) {
						File newActualFolder = new File(privateDir, newFolderName);
						// The new name is checked in the private directory, so renaming onto any
						// existing folder or file of that name is refused.
						if (!newActualFolder.exists()) {
							PrivateFile pf = privateFiles.get(position);
							File oldActualFolder = pf.getFile();
							// renameTo reports failure through its result instead of throwing;
							// that case only shows the failure toast.
							boolean isRenamed = oldActualFolder.renameTo(newActualFolder);
							boolean error = false;
							if (isRenamed) {
								File oldThumbnailDir = Utils.mapActualFileToThumbnailWithOutDot(oldActualFolder, "");
								File newThumbnailDir = Utils.mapActualFileToThumbnailWithOutDot(newActualFolder, "");
								// A folder that never had thumbnails has no thumbnail folder to follow.
								isRenamed = !oldThumbnailDir.exists() || oldThumbnailDir.renameTo(newThumbnailDir);
								if (isRenamed) {
									// The records of the hidden files follow the folder, as RenameService keeps them.
									for (File f : FileUtils.listFiles(newActualFolder, null, true)) {
										Vault vault = Vault.getVault(ManageFolderActivity.this, f.getName());
										if (vault != null) {
											File thumbnailDir = Utils.mapActualFileToThumbnailWithOutDot(f, "").getParentFile();
											vault.setFilePath(f.getAbsolutePath());
											vault.setParentFolderPath(f.getParent());
											// The small thumbnail path is rebuilt only when the
											// large one is set, and both are moved into the same
											// directory.
											if (vault.getLargeThumbnailPath() != null) {
												vault.setLargeThumbnailPath(new File(thumbnailDir, new File(vault.getLargeThumbnailPath()).getName()).getAbsolutePath());
												vault.setSmallThumbnailPath(new File(thumbnailDir, new File(vault.getSmallThumbnailPath()).getName()).getAbsolutePath());
											}
											// A failed record update is logged and the loop goes
											// on, so the folder rename stands even when some
											// records keep their old paths.
											try {
												Vault.update(ManageFolderActivity.this, vault);
											} catch (DBOperationException e) {
												Logger.e(TAG, "Fail to update the record of " + f.getAbsolutePath(), e);
											}
										}
									}
									// Keeps the path that onBackPressed returns pointing at the
									// folder under its new name, when it was the renamed one.
									if (privateShownDir != null) {
										if (privateShownDir.equals(oldActualFolder)) {
											privateShownDir = newActualFolder;
										}
									}
									calculateFilesInFolder();

								} else {
									// roll back the folder rename when the thumbnail folder can't follow
									newActualFolder.renameTo(oldActualFolder);
									error = true;
								}
							} else {
								error = true;
							}
							// A failed folder rename and a rolled-back one both end here with the
							// same toast.
							if (error) {
								Message.showToast(ManageFolderActivity.this, "Fail to rename folder '" + input.getText().toString().trim() + "'.");
							}
						} else {
							Message.showToast(ManageFolderActivity.this, "'" + input.getText().toString().trim() + "' folder already exists.");
						}
					}
				}

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * position -1 is refused with a message; any other value indexes privateFiles.
	 */
	private void deleteFolder(final int position, final String folderName) {
		if (position == -1) {
			Message.showToast(this, "You can't delete Default folder");
		} else {
			PrivateFile pf = privateFiles.get(position);
			final File dir = pf.getFile();
			// The confirmation can be turned off in preferences; it is shown when the setting has
			// never been stored.
			boolean showConfirmationDialog = Utils.getPreferenceBooleanValue(this, "showConfirmationMessageOnDelete", true);

			if (showConfirmationDialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("Delete '" + folderName + "'");
				builder.setMessage("It will permanently delete all contents of folder '" + folderName + "'. Are are you sure to delete it?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The entry is read again at click time, so the folder and name come from
						// the list as it stands when Yes is pressed, not from the method's
						// arguments.
						PrivateFile pf = privateFiles.get(position);
						File dir = pf.getFile();
						String folderName = pf.getFileNameWithOutPreAndPostFix();
						try {
							// deleteDirectory removes the folder and all its contents; if it
							// throws, the thumbnail directory is left in place and the list is not
							// refreshed.
							FileUtils.deleteDirectory(dir);
							File thumbnailDir = Utils.mapToThumbnailDirWithoutDot(dir, "");
							if (thumbnailDir != null && thumbnailDir.exists()) {
								FileUtils.deleteDirectory(thumbnailDir);
							}
							Message.showToast(ManageFolderActivity.this, folderName + " successfully deleted");
							calculateFilesInFolder();
						} catch (IOException e1) {
							Message.showToast(ManageFolderActivity.this, "Fail to delete folder " + folderName);
						}

					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				try {
					// The folder's thumbnail directory is deleted too, and only when it exists.
					FileUtils.deleteDirectory(dir);
					File thumbnailDir = Utils.mapToThumbnailDirWithoutDot(dir, "");
					if (thumbnailDir != null) {
						if (thumbnailDir.exists()) {
							FileUtils.deleteDirectory(thumbnailDir);
						}
					}
					Message.showToast(ManageFolderActivity.this, folderName + " successfully deleted");
					calculateFilesInFolder();
				} catch (IOException e1) {
					Message.showToast(ManageFolderActivity.this, "Fail to delete folder " + folderName);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("hiddenfolderpath", privateShownDir.getAbsolutePath());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Opening a folder means handing its path back to the caller and closing; this activity never
	 * lists the folder's files itself.
	 */
	private void loadFolderContents(File dir) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("hiddenfolderpath", dir.getAbsolutePath());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Only an existing directory is sent. The work runs in UnHideService with the folder path and
	 * the user id, or an empty id when none resolves, and this method returns at once.
	 */
	private void unHideDir(File dir) {
		if (dir != null) {
			if (dir.exists() && dir.isDirectory()) {
				String currentUserId = Utils.getUserId(this, userName, loginMode);
				if (currentUserId == null) {
					currentUserId = "";
				}
				Intent unHideIntent = UnHideService.buildIntent(this, dir.getAbsolutePath(), currentUserId);
				this.startService(unHideIntent);
			}
		}
	}

	/**
	 * Rebuilds privateFiles from the directories directly inside the user's private directory and
	 * skips plain files there. Example: with directories "work", "Default" and "art", the list is
	 * Default followed by art and work in the order FileNameComparator gives.
	 */
	public void calculateFilesInFolder() {
		File currentSelectedPrivateDir = Utils.toCachedImagesDir(ManageFolderActivity.this, userId);
		// Cleared before the checks, so a missing directory leaves the list empty.
		privateFiles.clear();
		if (currentSelectedPrivateDir != null) {
			if (currentSelectedPrivateDir.exists()) {
				File[] files = currentSelectedPrivateDir.listFiles();
				Arrays.sort(files);
				ArrayList<File> folderList = new ArrayList<File>(5);
				File defaultDir = null;
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (f.isDirectory()) {
						String folderName = f.getName();
						try {
							// The first letter is upper-cased and then the whole name is
							// lower-cased, so the check matches "default" in any letter case, such
							// as "Default" or "DEFAULT". A name that throws here is still listed
							// as an ordinary folder.
							folderName = Character.toUpperCase(folderName.charAt(0)) + folderName.substring(1);
							folderName = folderName.toLowerCase();
							// the default folder is kept aside and put first
							if (folderName.equals("default")) {
								defaultDir = f;
								continue;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						folderList.add(f);
					}
				}

				// The earlier Arrays.sort only fixes the scan order; the order shown comes from
				// this comparator, with the default folder then put at index 0.
				Collections.sort(folderList, new FileNameComparator());
				if (defaultDir != null) {
					folderList.add(0, defaultDir);
				}

				for (int i = 0; i < folderList.size(); i++) {
					PrivateFile pf = new PrivateFile();
					File file = folderList.get(i);
					pf.setFile(file);
					privateFiles.add(pf);
				}
				// Set only when listing succeeds, so it stays null until a directory has been
				// listed.
				privateShownDir = currentSelectedPrivateDir;
				// The first call builds the grid; later calls only redraw from the refreshed list.
				if (folderViewAdapter != null) {
					folderViewAdapter.notifyDataSetChanged();
				} else {
					renderFolderViewPanel();
				}

			}
		}

	}

	private void loadLoginUI() {
		Intent myIntent = new Intent(this, LauncherBaseActivity.class);
		this.startActivity(myIntent);
		// Finishing removes this screen from the back stack behind the login screen.
		this.finish();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Read back by loadBundleData on recreation; the folder path is not saved and is taken
		// from the intent again.
		savedInstanceState.putInt(Constants.LOGIN_MODE_KEY, loginMode);
		savedInstanceState.putString("userName", userName);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void setupToolbar() {
		// The toolbar becomes the support action bar, so its home arrow reaches
		// onOptionsItemSelected as android.R.id.home.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle("Manage Folders");
		setSupportActionBar(mToolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setHomeAsUpIndicator(R.drawable.ic_action_navigation_arrow_back);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Draws one row per privateFiles entry; getItem and getItemId return fixed values, so rows are
	 * bound by position alone.
	 */
	public class FolderViewAdapter extends BaseAdapter {

		private Context mContext = null;

		@Override
		public int getCount() {
			return privateFiles == null ? 0 : privateFiles.size();
		}

		public FolderViewAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The row layout is looked up by name at run time; a recycled convertView is reused as
			// it is and reset below.
			if (convertView == null) {
				convertView = View.inflate(
						mContext,
						mContext.getResources().getIdentifier(
								"manage_folder_view_row",
								"layout",
								mContext.getPackageName()), null);
			}

			buildTopBar(convertView, position);

			// Hidden first so a recycled row does not show the previous folder's entries;
			// buildFolderView makes it visible again for the current entry.
			LinearLayout folderContainer = (LinearLayout) convertView.findViewById(R.id.folderContainer);
			if (folderContainer != null) {
				folderContainer.setVisibility(View.GONE);
			}
			for (int i = 0; i < 2; i++) {
				int id = mContext.getResources().getIdentifier("view_" + i, "id",
						mContext.getPackageName());
				if (id > -1) {
					// The null check is what skips a view that is missing from the row.
					View view = convertView.findViewById(id);
					if (view != null) {
						view.setVisibility(View.INVISIBLE);
					}
				}
			}

			PrivateFile pf = privateFiles.get(position);
			RelativeLayout mainContainer = (RelativeLayout) convertView.findViewById(R.id.mainContainer);
			// The position is kept in the tag and read in onClick, so a recycled row opens the
			// folder it currently shows.
			mainContainer.setTag(position);
			mainContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					PrivateFile pf = privateFiles.get(position);
					loadFolderContents(pf.getFile());

				}
			});

			buildFolderView(pf, position, convertView, folderContainer);
			buildCommonFeatures(position, convertView, pf);

			return convertView;
		}

		private void buildTopBar(View convertView, int position) {
			PrivateFile pf = privateFiles.get(position);
			File file = pf.getFile();
			String fName = Utils.removePrivateFilePreAndPostFix(file);
			TextView fileName = (TextView) convertView.findViewById(R.id.photoInfo);
			if (fileName != null) {
				fileName.setText(fName);
			}

		}

		/**
		 * Shows up to three entries of the folder, each with its name and either its upper-cased
		 * extension or DIR, plus a count of the entries not listed. Example: an entry named
		 * "photo.jpg" shows "JPG", and with getFilesCount at 10 and getList holding 3 the text
		 * reads "7 more items ....".
		 */
		private void buildFolderView(PrivateFile pf, int position, View convertView, LinearLayout folderContainer) {

			for (int i = 0; i < 2; i++) {
				int id = mContext.getResources().getIdentifier("view_" + i, "id",
						mContext.getPackageName());
				if (id > -1) {
					View view = convertView.findViewById(id);
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
				}
			}
			if (folderContainer != null) {
				folderContainer.setVisibility(View.VISIBLE);
				if (folderContainer != null) {
					for (int i = 0; i < 3; i++) {
						int id = mContext.getResources().getIdentifier(
								"folderContentItem_" + i, "id",
								mContext.getPackageName());
						if (id > -1) {
							LinearLayout folderDetailContentRow = (LinearLayout) folderContainer.findViewById(id);
							if (folderDetailContentRow != null) {
								if (i < pf.getFilesCount()) {
									folderDetailContentRow.setVisibility(View.VISIBLE);
									TextView folderEntryName = (TextView) folderDetailContentRow.findViewById(R.id.folder_entry_name);
									String fName = Utils.removePrivateFilePreAndPostFix(pf.getList().get(i));
									folderEntryName.setText(fName);
									TextView folderEntryText = (TextView) folderDetailContentRow.findViewById(R.id.folder_entry_text);
									if (pf.getList().get(i).isFile()) {
										File f = new File(pf.getList().get(i).getParentFile(), fName);
										// The extension comes from the name after the private pre-
										// and postfix are removed; MimeTypeMap returns an empty
										// string when the name has none, which shows as blank.
										String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
										folderEntryText.setText(extension.toUpperCase());
									} else {
										folderEntryText.setText("DIR");
									}
								} else {
									folderDetailContentRow.setVisibility(View.GONE);
								}
							}
						}
					}
				}

				TextView moreDetail = (TextView) convertView.findViewById(R.id.moreDetail);
				if (pf.getFilesCount() > pf.getList().size()) {
					moreDetail.setText((pf.getFilesCount() - pf.getList().size()) + " more items ....");
				} else {
					moreDetail.setText("");
				}

				TextView hasNoItem = (TextView) convertView.findViewById(R.id.hasNoItem);
				// An empty list hides the container again and shows the no-items text in its
				// place.
				if (pf.getList().size() == 0) {
					hasNoItem.setVisibility(View.VISIBLE);
					folderContainer.setVisibility(View.GONE);
				} else {
					hasNoItem.setVisibility(View.GONE);
					folderContainer.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Wires delete, unhide and rename for the row. The default folder, matched by name in any
		 * letter case, gets dimmed delete and rename actions with no listener, while unhide stays
		 * available on every folder.
		 */
		private void buildCommonFeatures(int position, View convertView, PrivateFile pf) {
			String fName = pf.getFileNameWithOutPreAndPostFix();
			LinearLayout deleteContainer = (LinearLayout) convertView.findViewById(R.id.deleteContainer);
			deleteContainer.setTag(position);
			if (fName.equalsIgnoreCase("default")) {
				// the default folder can't be deleted: dim the action and disable it
				AlphaAnimation alpha = new AlphaAnimation(1f, .2f);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				deleteContainer.startAnimation(alpha);
				deleteContainer.setOnClickListener(null);
			} else {
				AlphaAnimation alpha = new AlphaAnimation(.2f, 1f);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				deleteContainer.startAnimation(alpha);
				deleteContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						PrivateFile pf = privateFiles.get(position);
						// The entry is flagged deleted and the grid redrawn before deleteFolder
						// shows its confirmation, if any.
						pf.setDeleted(true);
						if (folderViewAdapter != null) {
							folderViewAdapter.notifyDataSetChanged();
						}
						deleteFolder(position, pf.getFileNameWithOutPreAndPostFix());
					}
				});
			}

			LinearLayout unhideContainer = (LinearLayout) convertView.findViewById(R.id.unhideContainer);
			unhideContainer.setTag(position);
			unhideContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					PrivateFile pf = privateFiles.get(position);
					File dir = pf.getFile();
					// The unhide runs in the service; the list is redrawn later, when
					// StateReceiver sees the unhide end.
					unHideDir(dir);

				}
			});

			LinearLayout renameContainer = (LinearLayout) convertView.findViewById(R.id.renameContainer);
			renameContainer.setTag(position);
			if (fName.equalsIgnoreCase("default")) {
				AlphaAnimation alpha = new AlphaAnimation(1f, .2f);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				renameContainer.startAnimation(alpha);
				renameContainer.setOnClickListener(null);
			} else {
				AlphaAnimation alpha = new AlphaAnimation(.2f, 1f);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				renameContainer.startAnimation(alpha);
				renameContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						PrivateFile pf = privateFiles.get(position);
						renameFolder(position, pf.getFileNameWithOutPreAndPostFix());
					}
				});
			}

		}
	}

	/**
	 * Turns unhide state broadcasts into toasts; any other state value is ignored.
	 */
	private class StateReceiver extends BroadcastReceiver {

		// Only the unhide service's states: 200 started, 201 aborted, 202 completed. The list is
		// redrawn when the unhide ends either way, as an aborted unhide may have moved some files.
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(Constants.ACTION_STATUS, 0);
			if (state == Constants.UNHIDE_ACTION_STARTED) {
				Message.showToast(ManageFolderActivity.this, Constants.UNHIDING_PROCESS_START);
			} else if (state == Constants.UNHIDE_ACTION_ABORTED || state == Constants.UNHIDE_ACTION_COMPLETED) {
				Message.showToast(ManageFolderActivity.this, state == Constants.UNHIDE_ACTION_ABORTED ? Constants.UNHIDING_PROCESS_ABORTED : Constants.UNHIDING_PROCESS_COMPLETED);
				// A new listener is made for each broadcast; its onSuccess only rescans the
				// folders.
				new FolderViewUnhideListener().onSuccess();
			}
		}
	}

	/**
	 * Adapts the ActionListener callbacks to this screen: success rescans the folder list, and
	 * errors are ignored.
	 */
	private class FolderViewUnhideListener implements ActionListener {

		public FolderViewUnhideListener() {
			super();
		}

		@Override
		public void onSuccess() {
			updateFolderView();
		}

		@Override
		public void onError() {

		}

	}
}
