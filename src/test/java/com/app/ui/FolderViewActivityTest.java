/*
 * Drives the vault screen with Robolectric as a logged-in user, checking the grid, popup menus,
 * dialogs, toasts and started intents after each user action. Each test calls login to create a
 * private root under external storage, then launch to open the screen on that root; launch reads
 * root and the current user, so login must come first. When the screen hands work to a service,
 * runService builds that service from the last started intent and calls onHandleIntent on the test
 * thread. It then idles the main looper so the grid refresh appears. Helpers read the grid through
 * its laid-out cells, and read popups by walking the last window's view tree down to its ListView.
 */
package com.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.TestSupport;
import com.app.common.FileManager;
import com.app.common.util.Constants;
import com.app.common.util.Utils;
import com.app.queue.QueueDataProvider;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The vault screen as a logged-in user works it, with the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class FolderViewActivityTest {

    /**
     * Device application from TestSupport.device(), set anew before each test.
     */
    private Application app;
    /**
     * External storage root: files to hide are placed here, and the hide explorer is expected to
     * open here.
     */
    private File ext;
    /**
     * Vault root passed to the screen as hiddenfolderpath; null until login runs.
     */
    private File root;
    /**
     * Kept so tearDown can shut the screen down and the camera test can recreate it.
     */
    private ActivityController<FolderViewActivity> screen;

    @Before
    public void setUp() {
        app = TestSupport.device();
        ext = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        // The null check keeps teardown from throwing when a test fails before launch.
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void gridListsFoldersFirstThenFilesAndTapOpensFolderUntilBackLeaves() throws Exception {
        login();
        // Entries are created out of sorted order, so the assertion below checks the screen's
        // ordering rather than creation order.
        new File(root, "beta").mkdirs();
        new File(root, "Alpha").mkdirs();
        Files.write(new File(root, "c.txt").toPath(), new byte[]{1});
        Files.write(new File(root, "a.txt").toPath(), new byte[]{1});
        Files.write(new File(root, "Alpha/inner.txt").toPath(), new byte[]{1});
        FolderViewActivity a = launch();
        // Folders come first, then files, and each group is in the order shown.
        assertEquals(Arrays.asList("Alpha", "beta", "a.txt", "c.txt"), names(a));
        assertEquals(R.drawable.ic_drawer_folder, shadowOf(image(a, "beta").getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_file, shadowOf(image(a, "c.txt").getDrawable()).getCreatedFromResId());
        cell(a, "Alpha").performClick();
        assertEquals(Arrays.asList("inner.txt"), names(a));
        // The first back leaves the opened folder for the root; the screen must not finish yet.
        a.onBackPressed();
        assertEquals(Arrays.asList("Alpha", "beta", "a.txt", "c.txt"), names(a));
        assertFalse(a.isFinishing());
        // At the root, back finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void hidePicksFileInExplorerAndHidesItIntoShownFolder() throws Exception {
        login();
        File trip = new File(root, "trip");
        trip.mkdirs();
        FolderViewActivity a = launch();
        // The source is created outside the vault, after launch, as a file the user picks.
        File src = TestSupport.jpeg(new File(ext, "DCIM/photo.jpg"));
        // Opening trip first makes it the shown folder, so the hidden file must land in trip
        // rather than in the root.
        cell(a, "trip").performClick();
        shadowOf(a).clickMenuItem(R.id.menu_hide);
        IntentForResult explorer = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ExplorerActivity.class.getName(), explorer.intent.getComponent().getClassName());
        // The hide explorer starts at external storage and allows picking both files and folders.
        assertEquals(ext.getAbsolutePath(), explorer.intent.getStringExtra("shownDirPath"));
        assertEquals(Constants.PICK_FILE_AND_FOLDER, explorer.intent.getIntExtra("showContentOption", -1));
        assertEquals(Constants.START_EXPLORER_VIEW_ACTIVITY, explorer.requestCode);
        // The picked file comes back as a Uri parsed from its plain absolute path.
        shadowOf(a).receiveResult(explorer.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(src.getAbsolutePath())));
        runService(a, HideService.class);
        assertTrue(ShadowToast.showedToast(Constants.HIDING_PROCESS_START));
        assertEquals(Constants.HIDING_PROCESS_COMPLETED, ShadowToast.getTextOfLatestToast());
        assertFalse(src.exists());
        // The hidden copy must be the only .vlt file in trip.
        File vlt = vlt(trip);
        assertEquals(Arrays.asList("photo.jpg"), names(a));
        // The small thumbnail sits in a thumbnails tree beside root that mirrors the folder,
        // prefixed sml_, and is encrypted; after FileManager decrypts it, its pixels must match
        // the grid image.
        Bitmap thumb = FileManager.getInstance(app).decryptImage(new File(root.getParentFile(), "thumbnails/trip/sml_" + vlt.getName()));
        assertTrue(thumb.sameAs(((BitmapDrawable) image(a, "photo.jpg").getDrawable()).getBitmap()));
    }

    @Test
    public void cameraCaptureSurvivesRecreationAndIsShownWithItsThumbnail() throws Exception {
        login();
        File trip = new File(root, "trip");
        trip.mkdirs();
        FolderViewActivity a = launch();
        cell(a, "trip").performClick();
        // Makes AsyncTask work run inline, so processing of the capture finishes before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers MediaIndex under the MediaStore authority, so the screen's media scan receives
        // a content Uri from it.
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        // The file list is static and outlives earlier tests, so it is emptied to make ids start
        // at 0.
        MediaIndex.files.clear();
        shadowOf(a).clickMenuItem(R.id.menu_camera);
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(Constants.CAPTURE_ACTIVITY_REQUEST_CODE, camera.requestCode);
        // The id at the end of EXTRA_OUTPUT indexes MediaIndex.files, which recovers the path the
        // screen asked to be scanned; the first call yields id 0, so index 0.
        File shot = MediaIndex.files.get((int) ContentUris.parseId(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        assertEquals(trip, shot.getParentFile());
        assertTrue(shot.getName().endsWith(".jpg"));
        // Writes a real JPEG at that path, as the camera app would.
        TestSupport.jpeg(shot);
        // The result is delivered to a recreated instance, so the screen must keep the pending
        // capture path across recreation.
        a = screen.recreate().get();
        // Null result data, because the photo is already written at EXTRA_OUTPUT.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        File thumbs = new File(root.getParentFile(), "thumbnails/trip");
        // A capture gets an lrg_ thumbnail plus a small one under its plain name.
        assertTrue(new File(thumbs, "lrg_" + shot.getName()).exists());
        assertEquals("Capture item saved successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(shot.getName()), names(a));
        // The small thumbnail is decoded without decryption, so captures stay plain files.
        Bitmap small = Utils.decodeSampledBitmapFromFile(new File(thumbs, shot.getName()));
        assertTrue(small.sameAs(((BitmapDrawable) image(a, shot.getName()).getDrawable()).getBitmap()));
    }

    @Test
    public void tapOpensPlainImageInViewerAndHiddenFilesAsDecryptedCopies() throws Exception {
        login();
        // A plain, unhidden JPEG placed directly in the root.
        File snap = TestSupport.jpeg(new File(root, "snap.jpg"));
        FolderViewActivity a = launch();
        File src = TestSupport.jpeg(new File(ext, "photo.jpg"));
        byte[] plain = Files.readAllBytes(src.toPath());
        hide(a, src);
        cell(a, "snap.jpg").performClick();
        // A plain image opens in the in-app viewer, started for a result.
        IntentForResult viewer = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(snap.getAbsolutePath(), viewer.intent.getStringExtra("filePath"));
        assertEquals(Constants.START_PHOTO_VIEWER_VIEW_ACTIVITY, viewer.requestCode);
        cell(a, "photo.jpg").performClick();
        // A hidden file is opened through an ACTION_VIEW intent started from the application
        // context.
        Intent open = shadowOf(app).getNextStartedActivity();
        // The decrypted copy goes to the temp dir under its original name.
        File copy = new File(Utils.getTempDir(), "photo.jpg");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(copy), open.getData());
        assertArrayEquals(plain, Files.readAllBytes(copy.toPath()));
        File clip = new File(ext, "clip.mp4");
        Files.write(clip.toPath(), "not really a movie".getBytes());
        hide(a, clip);
        cell(a, "clip.mp4").performClick();
        open = shadowOf(app).getNextStartedActivity();
        // The MIME type follows the extension; the content is never checked as video.
        assertEquals("video/mp4", open.getType());
        assertEquals("not really a movie", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));
        // snap is deleted before the viewer returns result "1", so the refresh that follows must
        // drop it.
        snap.delete();
        shadowOf(a).receiveResult(viewer.intent, Activity.RESULT_OK, new Intent().putExtra("result", "1"));
        // Compared as sets, because this test does not fix the order of the files.
        assertEquals(new HashSet<>(Arrays.asList("photo.jpg", "clip.mp4")), new HashSet<>(names(a)));
    }

    @Test
    public void longPressUnhideRestoresFileAndDeleteRemovesIt() throws Exception {
        login();
        FolderViewActivity a = launch();
        File one = TestSupport.jpeg(new File(ext, "one.jpg"));
        byte[] plain = Files.readAllBytes(one.toPath());
        hide(a, one);
        // Taken while only one hidden file exists, because vlt requires exactly one .vlt in the
        // folder.
        File oneVlt = vlt(root);
        hide(a, TestSupport.jpeg(new File(ext, "two.jpg")));
        cell(a, "one.jpg").performLongClick();
        // A hidden file's popup offers these four actions in this order.
        assertEquals(Arrays.asList("Unhide", "Delete", "Move", "Cast"), popup(a));
        choose(a, "Unhide");
        runService(a, UnHideService.class);
        assertEquals(Constants.UNHIDING_PROCESS_COMPLETED, ShadowToast.getTextOfLatestToast());
        // Unhiding restores the original bytes under public_content_path on external storage,
        // using the original name.
        assertArrayEquals(plain, Files.readAllBytes(new File(ext, app.getString(R.string.public_content_path) + "/one.jpg").toPath()));
        assertFalse(oneVlt.exists());
        assertEquals(Arrays.asList("two.jpg"), names(a));
        // After the unhide, only two.jpg's .vlt remains, so vlt can find it.
        File twoVlt = vlt(root);
        cell(a, "two.jpg").performLongClick();
        choose(a, "Delete");
        runService(a, DeleteService.class);
        assertEquals(Constants.DELETE_PROCESS_COMPLETED, ShadowToast.getTextOfLatestToast());
        assertFalse(twoVlt.exists());
        // Root-level thumbnails sit directly in thumbnails/ and must be removed together with the
        // file.
        assertFalse(new File(root.getParentFile(), "thumbnails/sml_" + twoVlt.getName()).exists());
        assertEquals(new ArrayList<String>(), names(a));
    }

    @Test
    public void longPressMoveSendsFileToFolderPickedUnderRoot() throws Exception {
        login();
        File album = new File(root, "album");
        album.mkdirs();
        FolderViewActivity a = launch();
        hide(a, TestSupport.jpeg(new File(ext, "photo.jpg")));
        File vlt = vlt(root);
        cell(a, "photo.jpg").performLongClick();
        choose(a, "Move");
        IntentForResult explorer = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ExplorerActivity.class.getName(), explorer.intent.getComponent().getClassName());
        // The move explorer is rooted at the vault root and allows picking folders only.
        assertEquals(root.getAbsolutePath(), explorer.intent.getStringExtra("shownDirPath"));
        assertEquals(Constants.PICK_FOLDER_OLNY, explorer.intent.getIntExtra("showContentOption", -1));
        assertEquals(Constants.START_PRIVATE_FILE_EXPLORER, explorer.requestCode);
        shadowOf(a).receiveResult(explorer.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(album.getAbsolutePath())));
        runService(a, MoveService.class);
        assertEquals(Constants.MOVE_PROCESS_COMPLETED, ShadowToast.getTextOfLatestToast());
        assertFalse(vlt.exists());
        // The moved file keeps its .vlt name in the target folder.
        assertTrue(new File(album, vlt.getName()).exists());
        // The root now shows only the folder, because the file left it.
        assertEquals(Arrays.asList("album"), names(a));
        cell(a, "album").performClick();
        assertEquals(Arrays.asList("photo.jpg"), names(a));
        // The thumbnail follows the file into the mirrored album folder.
        assertTrue(new File(root.getParentFile(), "thumbnails/album/sml_" + vlt.getName()).exists());
    }

    @Test
    public void longPressRenameOnFolderAsksNameAndRenamesIt() throws Exception {
        login();
        new File(root, "trip").mkdirs();
        new File(root, "home").mkdirs();
        FolderViewActivity a = launch();
        cell(a, "trip").performClick();
        // A hidden file inside trip means the rename must carry both the file and its thumbnail.
        hide(a, TestSupport.jpeg(new File(ext, "photo.jpg")));
        File vlt = vlt(new File(root, "trip"));
        // Goes back to the root, where the folder's cell is shown.
        a.onBackPressed();
        EditText input = rename(a, "trip");
        assertEquals("trip", input.getText().toString());
        input.setText("home");
        ok();
        // A clashing name is caught in the dialog: it shows a toast, and the next line checks that
        // no service started.
        assertEquals("'home' folder already exists.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedService());
        // A second long press opens a fresh rename dialog.
        rename(a, "trip").setText("holiday");
        ok();
        runService(a, RenameService.class);
        assertEquals(Constants.RENAME_PROCESS_COMPLETED, ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "holiday/" + vlt.getName()).exists());
        assertTrue(new File(root.getParentFile(), "thumbnails/holiday/sml_" + vlt.getName()).exists());
        // The renamed folder is listed in order next to the existing one.
        assertEquals(Arrays.asList("holiday", "home"), names(a));
    }

    @Test
    public void capturesBesideHiddenFilesFollowRenameAndAreUnhiddenAndDeletedAsPlainFiles() throws Exception {
        login();
        new File(root, "trip").mkdirs();
        FolderViewActivity a = launch();
        cell(a, "trip").performClick();
        File src = TestSupport.jpeg(new File(ext, "photo.jpg"));
        byte[] plain = Files.readAllBytes(src.toPath());
        hide(a, src);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        // The capture lands in trip beside the hidden photo, so both must follow the rename.
        File shot = capture(a);
        a.onBackPressed();
        rename(a, "trip").setText("holiday");
        ok();
        runService(a, RenameService.class);
        assertEquals(Constants.RENAME_PROCESS_COMPLETED, ShadowToast.getTextOfLatestToast());
        cell(a, "holiday").performClick();
        // The screen is now inside holiday, so this unhide starts from the renamed folder.
        cell(a, "photo.jpg").performLongClick();
        choose(a, "Unhide");
        runService(a, UnHideService.class);
        assertArrayEquals(plain, Files.readAllBytes(new File(ext, app.getString(R.string.public_content_path) + "/photo.jpg").toPath()));

        cell(a, shot.getName()).performLongClick();
        // A capture's popup offers no Move.
        assertEquals(Arrays.asList("Unhide", "Delete", "Cast"), popup(a));
        choose(a, "Unhide");
        // Unhiding a capture needs no service: the file appears at once in the public Pictures
        // directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), shot.getName()).exists());
        File second = capture(a);
        cell(a, second.getName()).performLongClick();
        choose(a, "Delete");
        // Deleting a capture is also immediate, with no service run.
        assertFalse(second.exists());
        assertEquals(new ArrayList<String>(), names(a));
    }

    @Test
    public void longPressCastOnHiddenPhotoCastsItsDecryptedCopy() throws Exception {
        login();
        FolderViewActivity a = launch();
        File src = TestSupport.jpeg(new File(ext, "photo.jpg"));
        byte[] plain = Files.readAllBytes(src.toPath());
        hide(a, src);
        // The queue is a shared singleton, so it is emptied to keep earlier tests from affecting
        // the cast.
        QueueDataProvider.getInstance().removeAll();
        cell(a, "photo.jpg").performLongClick();
        choose(a, "Cast");
        MediaInfo media = VideoCastManager.getInstance().getRemoteMediaInformation();
        assertEquals(MediaMetadata.MEDIA_TYPE_PHOTO, media.getMetadata().getMediaType());
        assertEquals("photo.jpg", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("image/jpeg", media.getContentType());
        // The bytes fetched through CastManagerTest.fetch under "ph" must equal the original plain
        // photo.
        assertArrayEquals(plain, CastManagerTest.fetch("ph"));
    }

    @Test
    public void unknownOfflineUserIsSentToLogin() {
        login();
        // Logging out leaves the root on disk but no current user, so launching with mode "0" and
        // an unknown name sends the screen to login.
        ParseUser.logOut();
        FolderViewActivity a = launch("0", "nobody");
        assertEquals(LauncherBaseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void manageFoldersGetsUserAndRootAndShowsTheFolderItReturns() throws Exception {
        login();
        File trip = new File(root, "trip");
        trip.mkdirs();
        Files.write(new File(trip, "in.txt").toPath(), new byte[]{1});
        FolderViewActivity a = launch();
        shadowOf(a).clickMenuItem(R.id.menu_manage_folders);
        IntentForResult manage = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Constants.START_MANAGE_FOLDERS_ACTIVITY, manage.requestCode);
        // The screen passes its own login mode, user name and current root to the folder manager.
        assertEquals("1", manage.intent.getStringExtra(Constants.LOGIN_MODE_KEY));
        assertEquals(ParseUser.getCurrentUser().getUsername(), manage.intent.getStringExtra("userName"));
        assertEquals(root.getAbsolutePath(), manage.intent.getStringExtra("hiddenfolderpath"));
        // The folder path in the returned result becomes the shown folder.
        shadowOf(a).receiveResult(manage.intent, Activity.RESULT_OK, new Intent().putExtra("hiddenfolderpath", trip.getAbsolutePath()));
        assertEquals(Arrays.asList("in.txt"), names(a));
    }

    /** The device's media provider: a scanned file gets a content Uri, which the camera app writes to. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Static so tests can read the scanned paths after Robolectric creates the provider; it is
         * shared across tests.
         */
        static final List<File> files = new ArrayList<>();
        /**
         * Records arg as a scanned path and returns a content Uri whose id is that path's index;
         * the first call returns id 0.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            files.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size() - 1));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Long-presses a folder, checks its popup (Rename instead of Cast), chooses Rename, and
     * returns the first child of the dialog's view as the name field.
     */
    private EditText rename(FolderViewActivity a, String folder) {
        cell(a, folder).performLongClick();
        assertEquals(Arrays.asList("Unhide", "Delete", "Move", "Rename"), popup(a));
        choose(a, "Rename");
        return (EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
    }

    /**
     * Clicks the latest dialog's positive button, then idles so any toast or service start it
     * triggers is recorded.
     */
    private static void ok() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void login() {
        ParseUser user = TestSupport.logIn();
        // For objectId x, this gives ext/.cache/.<base_path>x/privateContents; it is created so
        // the screen has a folder to open.
        root = new File(ext, ".cache/." + app.getString(R.string.base_path) + user.getObjectId() + "/privateContents");
        root.mkdirs();
    }

    private FolderViewActivity launch() {
        // Mode "1" and the current user's name, as after an online login.
        return launch("1", ParseUser.getCurrentUser().getUsername());
    }

    private FolderViewActivity launch(String loginMode, String userName) {
        Intent intent = new Intent(app, FolderViewActivity.class).putExtra("hiddenfolderpath", root.getAbsolutePath())
                .putExtra(Constants.LOGIN_MODE_KEY, loginMode).putExtra("userName", userName);
        // setup runs the screen through create, start and resume; screen keeps the controller for
        // teardown and recreation.
        screen = Robolectric.buildActivity(FolderViewActivity.class, intent).setup();
        return screen.get();
    }

    /** Takes a photo with the camera into the shown folder, as the camera app writes it. */
    private static File capture(FolderViewActivity a) throws Exception {
        shadowOf(a).clickMenuItem(R.id.menu_camera);
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        // Looks up the path the screen registered through MediaIndex and writes a JPEG there
        // before the result arrives.
        File shot = TestSupport.jpeg(MediaIndex.files.get((int) ContentUris.parseId(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        return shot;
    }

    private void hide(FolderViewActivity a, File src) {
        shadowOf(a).clickMenuItem(R.id.menu_hide);
        // The started explorer intent serves as the key for the result, which carries the source
        // path.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse(src.getAbsolutePath())));
        runService(a, HideService.class);
    }

    /** Runs the service that the screen started last, as its worker thread does, and idles. */
    public static void runService(Activity a, Class<?> expected) {
        // Takes the most recent started service, which must be of the expected class.
        Intent i = shadowOf(a).getNextStartedService();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        // Each branch builds the matching service with the intent and calls onHandleIntent
        // directly on this thread.
        if (expected == HideService.class) Robolectric.buildService(HideService.class, i).create().get().onHandleIntent(i);
        if (expected == UnHideService.class) Robolectric.buildService(UnHideService.class, i).create().get().onHandleIntent(i);
        if (expected == DeleteService.class) Robolectric.buildService(DeleteService.class, i).create().get().onHandleIntent(i);
        if (expected == MoveService.class) Robolectric.buildService(MoveService.class, i).create().get().onHandleIntent(i);
        if (expected == RenameService.class) Robolectric.buildService(RenameService.class, i).create().get().onHandleIntent(i);
        idle();
    }

    /**
     * Returns the single .vlt file in dir; it fails if there are none or more than one.
     */
    private static File vlt(File dir) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".vlt"));
        assertEquals(1, files.length);
        return files[0];
    }

    static void idle() {
        // Runs everything posted to the main looper, such as adapter refreshes, toasts and dialog
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(Activity a) {
        // Idles first, so pending grid refreshes are in place before the cells are read.
        idle();
        ViewGroup grid = (ViewGroup) a.findViewById(R.id.privateFilesGridView);
        List<String> names = new ArrayList<>();
        // Reads the fileName label of each laid-out child, in display order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.fileName)).getText().toString());
        }
        return names;
    }

    private static View cell(Activity a, String name) {
        ViewGroup grid = (ViewGroup) a.findViewById(R.id.privateFilesGridView);
        // A name's index in names equals its child index in the grid.
        int i = names(a).indexOf(name);
        assertTrue(name + " not shown", i >= 0);
        return grid.getChildAt(i);
    }

    private static ImageView image(Activity a, String name) {
        // The cell's icon, whose drawable the tests compare.
        return (ImageView) cell(a, name).findViewById(R.id.imageView);
    }

    /** The list of the popup menu shown last, as the user sees it. */
    private static ListView popupList(Activity a) {
        idle();
        // Picks the window added last, which is the popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        View v = windows.get(windows.size() - 1);
        // Follows first children down until it reaches a ListView; it fails if it hits a leaf or
        // an empty group first.
        while (!(v instanceof ListView)) {
            assertTrue("no popup shown", v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0);
            v = ((ViewGroup) v).getChildAt(0);
        }
        return (ListView) v;
    }

    static List<String> popup(Activity a) {
        ListView list = popupList(a);
        List<String> titles = new ArrayList<>();
        // Each adapter item is a MenuItem, so titles match what the user reads.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    static void choose(Activity a, String title) {
        int i = popup(a).indexOf(title);
        assertTrue(title + " not in popup", i >= 0);
        // Looks the list up again after popup(a) has idled, then clicks the child, position and id
        // of the chosen row.
        ListView list = popupList(a);
        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
        idle();
    }
}
