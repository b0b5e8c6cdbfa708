/*
 * Lets the user browse storage folders, starting from a directory the caller supplies, and pick
 * one file or folder, whose absolute path is returned as the result intent's data. The starting
 * directory also becomes baseDir, the level where back navigation leaves the screen instead of
 * going up. calculateFilesInFolder fills the shared publicFiles list and moves currentShownDir,
 * and renderFolderViewPanel binds the grid adapter that draws publicFiles. The adapter and the
 * DONE action share oldSelectedViewIndex, the position of the one checked row. Tapping a folder
 * row opens it, and DONE returns the checked entry.
 */
package com.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.app.common.BitmapServiceLocator;
import com.app.common.FileNameComparator;
import com.app.common.util.Constants;
import com.app.common.util.Message;
import com.app.dialogs.AdDialog;
import com.app.dialogs.AdDialogClosekListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ExplorerActivity extends BaseActivity {
    protected String TAG = "ExplorerActivity";
    BitmapServiceLocator bitmapServiceLocator = null;
    ExplorerViewAdapter explorerViewAdapter = null;

    /**
     * Directory whose contents are listed; changed by calculateFilesInFolder and by back
     * navigation, and saved across recreation.
     */
    private File currentShownDir = null;
    /**
     * Starting directory; back navigation stops here and hands control to the default back
     * behaviour.
     */
    private File baseDir = null;
    /**
     * Visible entries of currentShownDir, folders before files; list positions are the grid
     * positions and the values of oldSelectedViewIndex.
     */
    private ArrayList<File> publicFiles = new ArrayList<File>(5);

    AdDialog adDialog = null;
    private boolean mExternalStorageWriteable = false;
    /**
     * Chooses whether folders, files or both are listed; read from the intent or from saved state.
     */
    int showContentOption = Constants.PICK_FILE_AND_FOLDER;
    /**
     * Position in publicFiles of the checked row, or -1 when nothing is checked; checking another
     * row replaces it, so at most one entry is selected.
     */
    int oldSelectedViewIndex = -1;
    int NO_OF_COLUMNS_OF_FOLDER_VIEW = 1;
    AdLayout amazonAdView = null;

    @Override
    public int loadLayout() {
        return R.layout.explorer_view;
    }

    @Override
    public void loadBundleData(Bundle savedInstanceState) {
        // On recreation both saved directories must still exist, otherwise a toast is shown and
        // the activity finishes; finish() does not end this method, so the remaining values are
        // still read.
        if (savedInstanceState != null) {
            String dir = savedInstanceState.getString("baseDir");
            if (dir != null) {
                baseDir = new File(dir);
            }
            dir = savedInstanceState.getString("shownDirPath");
            if (dir != null) {
                currentShownDir = new File(dir);
            }

            if (baseDir == null || !baseDir.exists() || currentShownDir == null || !currentShownDir.exists()) {
                Message.showToast(this, "Make sure your SD card is mounted properly.");
                finish();
            }
            // Restored state falls back to PICK_FOLDER_OLNY when the key is missing, while a fresh
            // start falls back to PICK_FILE_AND_FOLDER.
            showContentOption = savedInstanceState.getInt("showContentOption", Constants.PICK_FOLDER_OLNY);
            oldSelectedViewIndex = savedInstanceState.getInt("oldSelectedViewIndex", -1);
        } else {
            // On a fresh start the caller's shownDirPath is both the first listed directory and
            // baseDir.
            Intent intent = getIntent();
            showContentOption = intent.getIntExtra("showContentOption", Constants.PICK_FILE_AND_FOLDER);


            String dirPath = intent.getStringExtra("shownDirPath");
            if (dirPath != null) currentShownDir = new File(dirPath);

            if (currentShownDir == null || !currentShownDir.exists()) {
                Message.showToast(this, "Make sure your SD card is mounted properly.");
                finish();
            } else {
                baseDir = currentShownDir;
            }
        }
    }

    /**
     * If currentShownDir is null or no longer exists, calculateFilesInFolder leaves publicFiles
     * empty and the grid shows no rows.
     */
    @Override
    public void startProcess() {
        //lets collect the files and folders in the current shown parent.
        calculateFilesInFolder(currentShownDir);
        renderFolderViewPanel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();

        adDialog = new AdDialog(this);
        adDialog.show();

        //determine the version of application, it premium or free?
        String packageName = this.getPackageName();
        // The premium flag is static and set by comparing the package name with a string resource;
        // this code only sets it to true, never back to false.
        if (packageName.equals(getString(R.string.premium_app_package_name))) {
            Constants.isPremiumVersion = true;
        }

        // If storage is not mounted read-write the activity closes and MediaErrorActivity opens;
        // onResume repeats the check, so a change while the screen was in the background is caught
        // on return.
        checkMediaStorageAvailable();
    }


    @Override
    protected void onResume() {
        super.onResume();

        //determine the version of application, it premium or free?
        String packageName = this.getPackageName();
        if (packageName.equals(getString(R.string.premium_app_package_name))) {
            Constants.isPremiumVersion = true;
        }

        checkMediaStorageAvailable();
    }

    /**
     * This is called when Activity is about to go background because other Activity has come in foreground.
     * The Activity can be killed due to configuration changed, memory pressure, exception etc.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Paths are stored as strings; loadBundleData rebuilds the File objects and finishes if
        // either no longer exists.
        savedInstanceState.putString("baseDir", baseDir.getAbsolutePath());
        savedInstanceState.putString("shownDirPath", currentShownDir.getAbsolutePath());
        savedInstanceState.putInt("showContentOption", showContentOption);
        savedInstanceState.putInt("oldSelectedViewIndex", oldSelectedViewIndex);

        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * This is the last method call before Activity getting killed.
     */
    @Override
    protected void onDestroy() {
        if (amazonAdView != null) amazonAdView.destroy();
        if (bitmapServiceLocator != null) bitmapServiceLocator.onDestry();

        adDialog = null;

        explorerViewAdapter = null;
        currentShownDir = null;
        baseDir = null;
        // The list is nulled after clearing, which is why the adapter's getCount checks for null.
        publicFiles.clear();
        publicFiles = null;

        super.onDestroy();
    }

    /**
     * This method collects all the visible files and folders in the currently selected folder.
     */
    public void calculateFilesInFolder(File currentSelectedPublicDir) {
        // Cleared first, so a null or missing directory gives an empty list while currentShownDir
        // keeps its old value.
        publicFiles.clear();

        ArrayList<File> filesList = new ArrayList<File>(5);
        ArrayList<File> foldersList = new ArrayList<File>(5);

        if (currentSelectedPublicDir != null && currentSelectedPublicDir.exists()) {
            File[] files = currentSelectedPublicDir.listFiles();
            // listFiles() returns null for unreadable directories.
            if (files == null) files = new File[0];

            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                String name = f.getName();
                // Names starting with a dot and names ending in .bak are never listed.
                if (name.startsWith(".")) continue;
                if (name.endsWith(".bak")) continue;

                if (f.isDirectory()) {
                    foldersList.add(f);
                } else {

                    filesList.add(f);
                }
            }

            // The shown directory only moves when the new one exists, and the toolbar subtitle
            // follows it.
            currentShownDir = currentSelectedPublicDir;

            if (mToolbar == null) mToolbar = (Toolbar) findViewById(R.id.toolbar);
            mToolbar.setSubtitle(currentShownDir.getAbsolutePath());

            // 3 shows files only, 1 shows folders only.
            if (showContentOption != Constants.PICK_FILE_OLNY && foldersList.size() > 0) {
                // Folders are added before files, so with 2 folders and 3 files positions 0 and 1
                // are folders and 2 to 4 are files, each group sorted by FileNameComparator.
                Collections.sort(foldersList, new FileNameComparator());
                publicFiles.addAll(foldersList);
            }

            if (showContentOption != Constants.PICK_FOLDER_OLNY && filesList.size() > 0) {
                Collections.sort(filesList, new FileNameComparator());
                publicFiles.addAll(filesList);
            }


        }
    }

    /**
     * This method returns the selected file to the caller and closes the explorer.
     *
     * @param file
     */
    private void onItemTap(File file) {
        // The result data is the plain absolute path parsed as a Uri; a file that no longer exists
        // gives no result and the screen stays open.
        if (file != null && file.exists()) {
            Intent data = new Intent();
            data.setData(Uri.parse(file.getAbsolutePath()));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * This method override the default implementation and this allows the user to go upper in hierarchy.
     */
    @Override
    public void onBackPressed() {
        // Going up moves to the parent and relists it; updateFolderView also clears the selection.
        if (currentShownDir.equals(baseDir)) {
            super.onBackPressed();
        } else {
            currentShownDir = currentShownDir.getParentFile();
            updateFolderView();
        }
    }

    /**
     * This method load the folders and files in the grid view.
     */
    private void renderFolderViewPanel() {
        GridView publicFilesGridView = (GridView) findViewById(R.id.privateFilesGridView);

        NO_OF_COLUMNS_OF_FOLDER_VIEW = getResources().getInteger(R.integer.folder_view_number_of_columns);
        publicFilesGridView.setNumColumns(NO_OF_COLUMNS_OF_FOLDER_VIEW);
        publicFilesGridView.setVisibility(View.VISIBLE);

        // The adapter is created once and reattached on every render; notifyDataSetChanged redraws
        // rows from the current publicFiles.
        if (explorerViewAdapter == null)
            explorerViewAdapter = new ExplorerViewAdapter(this);
        publicFilesGridView.setAdapter(explorerViewAdapter);
        explorerViewAdapter.notifyDataSetChanged();
    }

    public void updateFolderView() {
        // Positions refer to the previous listing, so the checked index is dropped before
        // relisting.
        oldSelectedViewIndex = -1;
        calculateFilesInFolder(currentShownDir);
        renderFolderViewPanel();

    }

    /**
     * Makes sure the Media is mounted properly or not.
     *
     * @return
     */
    boolean checkMediaStorageAvailable() {
        // True only when storage is mounted read-write; read-only counts as unavailable and closes
        // the screen.
        boolean result = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the mMediaStorageDir
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the mMediaStorageDir
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;
        }


        if (!mExternalStorageWriteable) {
            finish();
            Intent myIntent = new Intent(this,
                    MediaErrorActivity.class);
            startActivity(myIntent);
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.explorer_view_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        executeActionId(item.getItemId());
        return super.onOptionsItemSelected(item);
    }


    /**
     * This method execute the action by passing the ItemId.
     * @param itemId
     */
    private void executeActionId(int itemId) {

        switch (itemId) {
            // Both the title and the home arrow act like the back button, going one folder up.
            case android.R.id.title:
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_action_bar_done:
                // With row 2 checked, DONE returns publicFiles.get(2) and clears the index; with
                // nothing checked it shows a toast.
                if (oldSelectedViewIndex > -1) {
                    File file = publicFiles.get(oldSelectedViewIndex);
                    oldSelectedViewIndex = -1;
                    onItemTap(file);
                } else {
                    Message.showToast(this, "Select any file or folder first and then tap DONE.");
                }
                break;
        }
    }

    /**
     * Sets up the toolbar as the action bar with a back arrow.
     */
    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("SD Card");
        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_action_navigation_arrow_back);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Calls onItemTap with the stored file when the ad dialog reports that it closed.
     */
    private class OnItemTapListener implements AdDialogClosekListener {
        File file = null;

        OnItemTapListener(File file) {
            this.file = file;
        }

        @Override
        public void onClose() {
            onItemTap(file);
        }
    }

    /**
     * Draws one row per publicFiles entry; getItem and getItemId return no data, and click
     * handlers find entries through the position stored in view tags.
     */
    public class ExplorerViewAdapter extends BaseAdapter {
        private Context mContext = null;

        public ExplorerViewAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return publicFiles == null ? 0 : publicFiles.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }


        /**
         * This method builds the row for a file or folder with its icon and selection checkbox.
         *
         * @param position
         * @param convertView
         * @param parent
         * @return
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The row layout is resolved by name at runtime through getIdentifier rather than
                // a generated id.
                convertView = View.inflate(mContext,
                        mContext.getResources().getIdentifier("explorer_row_item", "layout", mContext.getPackageName()), null);
            }

            //setting the position to view media files from.
            convertView.setTag(position);

            File file = publicFiles.get(position);
            String fileName = file.getName();
            TextView tv = (TextView) convertView.findViewById(R.id.fileName);
            tv.setText(fileName);

            ImageView img = (ImageView) convertView.findViewById(R.id.imageView);

            if (file.isDirectory()) {
                img.setImageResource(R.drawable.ic_drawer_folder);
            } else {
                img.setImageResource(R.drawable.ic_file);
            }
            img.setVisibility(View.VISIBLE);

            CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBox);
            // Row and checkbox both carry the position as a tag, so their click handlers can look
            // up the matching publicFiles entry.
            cb.setTag(position);

            // Entries the app cannot write get a hidden checkbox, so they cannot be checked from
            // the row.
            if (file.canWrite()) {
                cb.setVisibility(View.VISIBLE);
            } else {
                cb.setVisibility(View.INVISIBLE);
            }

            // Checking stores this row's index and unchecking clears it; the redraw then unchecks
            // any earlier row, e.g. with row 1 checked, tapping row 3 stores 3 and row 1 is drawn
            // unchecked.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = Integer.valueOf(view.getTag().toString());
                    CheckBox cb = (CheckBox) view;

                    if (!cb.isChecked()) {
                        oldSelectedViewIndex = -1;
                    } else {

                        oldSelectedViewIndex = index;
                    }
                    if (explorerViewAdapter != null) notifyDataSetChanged();

                }
            });

            // Tapping a row opens it only when it is a folder; tapping a file does nothing, since
            // files are chosen through the checkbox and DONE.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = Integer.valueOf(view.getTag().toString());

                    File file = publicFiles.get(index);

                    if (file.isDirectory()) {
                        if (file != null && file.exists()) {
                            oldSelectedViewIndex = -1;
                            calculateFilesInFolder(file);
                            renderFolderViewPanel();
                        } else {
                            Message.showToast(ExplorerActivity.this, "Directory " + file.getName() +
                                    " does not exist, make sure your SD card is mounted properly.");
                        }
                    }

                }
            });

            // Recycled row views keep their old checkbox state, so it is reset from
            // oldSelectedViewIndex on every bind.
            if (position == oldSelectedViewIndex) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }

            return convertView;
        }
    }
}
