/*
 * Shows the images and videos of one folder as swipeable full-screen pages, starting at the file
 * it was opened with. loadBundleData sets filePath from saved state or the launching intent, and
 * startProcess hands it to buildView, which lists the media files beside it, sorts them and wires
 * up the pager and the buttons. AwesomePagerAdapter builds a page per file from the shared files
 * array, decoding a large thumbnail (made and saved on first view for images), and its
 * destroyItem, like onDestroy, recycles the bitmaps. Toolbar items and on-screen buttons both go
 * through doAction to delete, unhide or share the current page's file. Delete and unhide set a
 * change flag that onBackPressed returns to the caller as the "result" extra.
 */
package com.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdLayout;
import com.app.actions.ActionListener;
import com.app.actions.DeleteAction;
import com.app.actions.ShareAction;
import com.app.actions.UnHideMediaFileAction;
import com.app.common.FileNameComparator;
import com.app.common.util.Constants;
import com.app.common.util.Utils;
import com.app.dialogs.AdDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class PhotoViewerActivity extends BaseActivity {
    protected String TAG = "PhotoViewerActivity";
    /**
     * Set by checkMediaStorageAvailable on every resume; only the writable flag decides whether
     * the viewer stays open.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    /**
     * Path of the file to show; buildView reads it, and instantiateItem and onSaveInstanceState
     * overwrite it later.
     */
    private String filePath = "";
    /**
     * Sibling media files in sorted order; page position, button actions and click handling all
     * index into this array.
     */
    File[] files = null;
    int index = 0;
    /**
     * Stays NO_CHANGE until delete or unhide runs, then CHANGE; survives rotation through the
     * saved state.
     */
    int actionNotifyToCallerActivity = Constants.NO_CHANGE;
    AwesomePagerAdapter awesomeAdapter = null;
    ViewPager pager = null;
    /**
     * Pages currently instantiated by the adapter, kept so onDestroy can free the bitmaps of pages
     * still alive; 5 is only the initial capacity.
     */
    ArrayList<RelativeLayout> views = new ArrayList<>(5);
    /**
     * One listener serves every page; it reads the page position from the view's tag.
     */
    PhotoItemClickListener photoItemClickListener = new PhotoItemClickListener();
    AdLayout amazonAdView = null;
    AdDialog adDialog = null;

    @Override
    public int loadLayout() {
        return R.layout.photo_viewer;
    }

    @Override
    public void loadBundleData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filePath");
            // Defaulting to NO_CHANGE keeps a pending CHANGE across restarts but starts fresh
            // otherwise.
            actionNotifyToCallerActivity = savedInstanceState.getInt("action", Constants.NO_CHANGE);
            index = savedInstanceState.getInt("index", 0);
        } else {
            filePath = getIntent().getStringExtra("filePath");
        }
        if (filePath == null || filePath.equals("")) {
            finish();
        }
    }

    @Override
    public void startProcess() {
        buildView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupToolbar looks up R.id.toolbar, so the layout must already be in place by this
        // point.
        setupToolbar();
        buildInterstitialAd();
        showInterstitialAd();
    }

    /**
     * Any failure to find the file or its media siblings leaves through onBackPressed, so the
     * caller still receives the change flag.
     */
    private void buildView() {
        File file = new File(filePath);
        if (!file.exists()) {
            onBackPressed();
        } else if (filePath == null || filePath.equals("")) {
            onBackPressed();
        } else {
            // Strips the private prefix and postfix before guessing, so hidden files are judged by
            // their real extension; an unknown MIME type falls back to the raw extension, e.g.
            // clip.mp4 maps to video/mp4 and is kept, notes.txt maps to text/plain and is skipped,
            // and a name with no extension yields "" and is skipped.
            FilenameFilter IMAGE_FILTER = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String newFileName = Utils.removePrivatePreAndPostFix(name);
                    File f = new File(dir, newFileName);

                    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
                    String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    if (mimetype == null) {
                        mimetype = extension;
                    }
                    mimetype = mimetype.toLowerCase();
                    return (mimetype.indexOf("image") > -1) || (mimetype.indexOf("video") > -1) || (extension.equalsIgnoreCase("mp4"));
                }
            };
            File dir = file.getParentFile();
            // listFiles returns null when the directory can't be read, which the next check treats
            // like an empty folder.
            files = dir.listFiles(IMAGE_FILTER);
            if (files == null || files.length == 0) {
                onBackPressed();
            } else {
                // The sorted copy is written back into the same array so page order matches
                // FileNameComparator order.
                ArrayList<File> filesList = new ArrayList<>(5);
                Collections.addAll(filesList, files);
                Collections.sort(filesList, new FileNameComparator());

                for (int i = 0; i < filesList.size(); i++) {
                    files[i] = filesList.get(i);
                    // If the opened file is not in the list, index keeps its earlier value,
                    // restored or 0, and is clamped below.
                    if (file.getName().equals(files[i].getName())) {
                        index = i;
                    }
                }
                if (files.length != 0) {
                    // Example: a restored index of 7 with 5 files left becomes 4, the last page.
                    if (index >= files.length) {
                        index = files.length - 1;
                    }
                    filePath = file.getAbsolutePath();

                    pager = (ViewPager) findViewById(R.id.pager);
                    awesomeAdapter = new AwesomePagerAdapter();
                    pager.setAdapter(awesomeAdapter);
                    pager.setCurrentItem(index, true);

                    // Buttons are found by resource name; they reuse doAction so they behave
                    // exactly like the matching menu items.
                    ImageView left = (ImageView) findViewById(Utils.getResourceId("left", "id", this));
                    left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moveLeft();
                        }
                    });
                    ImageView right = (ImageView) findViewById(Utils.getResourceId("right", "id", this));
                    right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moveRight();
                        }
                    });
                    ImageView delete = (ImageView) findViewById(Utils.getResourceId("delete", "id", this));
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doAction(R.id.menu_delete);
                        }
                    });

                    ImageView unhide = (ImageView) findViewById(Utils.getResourceId("unhide", "id", this));
                    unhide.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doAction(R.id.menu_unhide);
                        }
                    });

                    ImageView share = (ImageView) findViewById(Utils.getResourceId("share", "id", this));
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doAction(R.id.menu_share);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The page on screen is saved; buildView finds its index again from the file name whenever
        // that file is still in the folder.
        if (pager != null) {
            index = pager.getCurrentItem();
            filePath = files[index].getAbsolutePath();
        }
        savedInstanceState.putString("filePath", filePath);
        savedInstanceState.putInt("action", actionNotifyToCallerActivity);
        savedInstanceState.putInt("index", index);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        doAction(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ids come from both the options menu and the on-screen buttons; home is the up arrow and,
     * like title, leaves with the result.
     */
    private void doAction(int actionId) {
        if (actionId == R.id.menu_unhide) {
            unHide();
        } else if (actionId == R.id.menu_delete) {
            delete();
        } else if (actionId == R.id.menu_share) {
            share();
        } else if ((actionId == android.R.id.title) || (actionId == android.R.id.home)) {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String packageName = getPackageName();
        // The premium flag is only ever set to true here, never cleared.
        if (packageName.equals(getString(R.string.premium_app_package_name))) {
            Constants.isPremiumVersion = true;
        }
        // Runs on every resume, so storage lost while paused closes the viewer.
        checkMediaStorageAvailable();
    }

    @Override
    protected void onDestroy() {
        if (amazonAdView != null) amazonAdView.destroy();
        //dispose all views,bitmap etc. here

        for (Iterator <RelativeLayout> itr = views.iterator(); itr.hasNext();) {
            RelativeLayout container = itr.next();
            container.setOnClickListener(null);

            ImageView imageView = (ImageView) container.findViewById(R.id.imageView);

            // The cast expects each page's image to hold a BitmapDrawable or nothing.
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                imageView.setImageDrawable(null);
                Bitmap bitmap = drawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    // The drawable is detached first so no view draws the bitmap after recycle
                    // frees its pixels.
                    bitmap.recycle();
                }
            }

            ImageView videoIcon = (ImageView) container.findViewById(R.id.videoIcon);
            BitmapDrawable videoIconDrawable = (BitmapDrawable) videoIcon.getDrawable();
            if (videoIconDrawable != null) {
                videoIcon.setImageDrawable(null);
            }

            container.removeAllViews();
            itr.remove();
        }
        super.onDestroy();
    }

    private void unHide() {
        // The flag is set before the action runs, so the caller is told of a change even if the
        // unhide later fails.
        actionNotifyToCallerActivity = Constants.CHANGE;
        ArrayList<File> selectedPrivateFilesList = new ArrayList<>(1);
        int index = pager.getCurrentItem();
        File file = files[index];
        selectedPrivateFilesList.add(file);
        // The listener returns to the caller on success, since the file no longer belongs in this
        // private folder.
        UnHideMediaFileAction unHideMediaFileAction = new UnHideMediaFileAction(new FolderViewUnhideListener(), this, selectedPrivateFilesList);
        unHideMediaFileAction.doAction();
    }

    /**
     * Read-only media counts as unavailable here: the viewer closes and MediaErrorActivity opens,
     * and false is returned.
     */
    boolean checkMediaStorageAvailable() {
        boolean available = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }

        if (!mExternalStorageWriteable) {
            finish();
            Intent myIntent = new Intent(this, MediaErrorActivity.class);
            startActivity(myIntent);
        } else {
            available = true;
        }
        return available;
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // The flag travels as its decimal string, not as an int extra.
        resultIntent.putExtra("result", actionNotifyToCallerActivity + "");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Mirrors unHide: marks a change, then acts on the single file of the current page.
     */
    private void delete() {
        actionNotifyToCallerActivity = Constants.CHANGE;
        ArrayList<File> selectedPrivateFilesList = new ArrayList<>(1);
        int index = pager.getCurrentItem();
        File file = files[index];
        selectedPrivateFilesList.add(file);

        DeleteAction deleteAction = new DeleteAction(new FolderViewUnhideListener(), this, selectedPrivateFilesList);
        deleteAction.doAction();
    }

    /**
     * Sharing leaves the folder unchanged, so it does not touch the change flag.
     */
    private void share() {
        int index = pager.getCurrentItem();
        File file = files[index];
        ShareAction share = new ShareAction(PhotoViewerActivity.this, file);
        share.doAction();
    }

    private void moveLeft() {
        // The first and last pages make these a no-op rather than wrapping around.
        int index = pager.getCurrentItem();
        if (index != 0) {
            pager.setCurrentItem(index - 1, true);
        }
    }

    private void moveRight() {
        int index = pager.getCurrentItem();
        if (index != files.length - 1) {
            pager.setCurrentItem(index + 1, true);
        }
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("Viewer");
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_arrow_back);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * On success the viewer closes with CHANGE; onError does nothing, leaving the viewer open on
     * the same page.
     */
    private class FolderViewUnhideListener implements ActionListener {

        public FolderViewUnhideListener() {
        }

        @Override
        public void onSuccess() {
            onBackPressed();
        }

        @Override
        public void onError() {
        }
    }

    private class PhotoItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag is the page position set in instantiateItem; only videos react, opening them
            // in an external player, and a tap on an image does nothing.
            int position = (Integer) v.getTag();
            File file = files[position];
            if (file != null && file.exists()) {
                boolean isVideo = Utils.isVideo(file);
                if (isVideo) {
                    Uri videoUri = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(videoUri, "video/*");
                    PhotoViewerActivity.this.startActivity(intent);
                }
            }
        }
    }

    private class AwesomePagerAdapter extends PagerAdapter {
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }

        @Override
        public int getCount() {
            // Zero until buildView fills files, so the pager shows nothing before then.
            return files == null ? 0 : files.length;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            // position indexes directly into files, so the array must not change while the adapter
            // is attached.
            File actualFile = files[position];
            RelativeLayout convertView = (RelativeLayout) View.inflate(PhotoViewerActivity.this, R.layout.photo_viewer_item, null);
            if (convertView != null) {
                convertView.setTag(position);
                convertView.setOnClickListener(photoItemClickListener);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            // filePath follows the most recently built page; onSaveInstanceState stores the page
            // on screen instead.
            filePath = actualFile.getAbsolutePath();
            boolean isVideo = Utils.isVideo(actualFile);
            Bitmap imageViewBitmap;

            ImageView videoIcon = (ImageView) convertView.findViewById(R.id.videoIcon);

            if (isVideo) {
                // A video shows its mapped thumbnail with the play icon on top, and never the
                // video itself.
                File thumbnail = Utils.mapActualFileToThumbnail(actualFile);
                imageViewBitmap = Utils.decodeSampledBitmapFromFile(thumbnail);
                videoIcon.setVisibility(View.VISIBLE);
            } else {
                videoIcon.setVisibility(View.GONE);
                File largeThumbnailFile = Utils.mapActualFileToLargeThumbnailWithOutDot(actualFile);

                // With no large thumbnail yet, one is decoded from the original, rotated by its
                // stored angle (0 if that can't be read) and sampled to the screen size, then
                // saved so later views read it directly.
                if (largeThumbnailFile == null || !largeThumbnailFile.exists()) {
                    Bitmap largeBitmap;
                    int angle = 0;
                    try {
                        angle = Utils.getImageAngle(actualFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int width = metrics.widthPixels;
                    int height = metrics.heightPixels;
                    largeBitmap = Utils.decodeSampledBitmapFromFile(actualFile, angle, width, height);
                    largeThumbnailFile = Utils.mapActualFileToLargeThumbnailWithOutDot(actualFile);
                    Utils.saveBitmapToFile(largeThumbnailFile, largeBitmap);
                }
                imageViewBitmap = Utils.decodeSampledBitmapFromFile(largeThumbnailFile);
            }

            if (imageViewBitmap != null && !imageViewBitmap.isRecycled()) {
                imageView.setImageBitmap(imageViewBitmap);
            }
            if (convertView != null) {
                ((ViewPager) collection).addView(convertView, 0);
                views.add(convertView);
            }
            return convertView;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {

            // Mirrors the cleanup in onDestroy and also drops the page from views so onDestroy
            // won't visit it again.
            RelativeLayout container = (RelativeLayout) view;
            container.setOnClickListener(null);
            ((ViewPager) collection).removeView(container);
            views.remove(container);

            ImageView imageView = (ImageView) container.findViewById(R.id.imageView);
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                imageView.setImageDrawable(null);
                Bitmap bitmap = drawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            ImageView videoIcon = (ImageView) container.findViewById(R.id.videoIcon);
            if (drawable != null) {
                videoIcon.setImageDrawable(null);
            }

            container.removeAllViews();
        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            // Pages are their own key objects, since instantiateItem returns the inflated view
            // itself.
            return container == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // The adapter keeps no state of its own; the page is restored through the index and
            // path saved in onSaveInstanceState.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
