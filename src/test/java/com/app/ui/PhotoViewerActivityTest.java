/*
 * Exercises the photo viewer over a cache folder named Camera that holds three JPEGs and one small
 * .mp4, and opens the viewer on b.jpg. Background work runs on a single-thread executor installed
 * into Robolectric's paused AsyncTask shadow, so tests call finishTasks before checking files, and
 * main-looper work is drained with idle. Each test opens the viewer and acts through its controls.
 * It then reads the outcome from files on disk, started intents, toasts and the result extra set
 * when the activity finishes.
 */
package com.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.app.TestSupport;
import com.app.common.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Photo viewer over a vault folder holding plain images and a video. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {
    private File dir;
    private File photo;
    private ExecutorService executor;

    @Before
    public void setUp() throws Exception {
        TestSupport.device();
        // mkdirs is asserted true, so the Camera folder must be new for each test and a leftover
        // folder fails setup.
        dir = new File(Utils.toCachedImagesDir(RuntimeEnvironment.getApplication(), ""), "Camera");
        assertTrue(dir.mkdirs());
        // The files are created out of name order. The tests expect b.jpg at index 1 of four pages
        // numbered 0 to 3, which matches the name order a, b, c, d.
        for (String name : new String[]{"c.jpg", "a.jpg", "b.jpg"}) TestSupport.jpeg(new File(dir, name));
        // A 64-byte file of zeros serves as the video entry; the tests use only its path and the
        // page it gets.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "d.mp4"))) { out.write(new byte[64]); }
        photo = new File(dir, "b.jpg");
        executor = Executors.newSingleThreadExecutor();
        // Routes AsyncTask background work to this executor so finishTasks can wait for it;
        // tearDown stops the executor so its thread does not outlive the test.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private PhotoViewerActivity open() {
        // The viewer learns which file to show from the filePath extra, and the pager starts on
        // that file's position.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class).putExtra("filePath", photo.getAbsolutePath());
        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        // Drains main-looper work posted during setup so pages exist before the tests look them
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ViewPager pager(Activity a) {
        return a.findViewById(R.id.pager);
    }

    /**
     * Pages are found by a tag holding their Integer position, because ViewPager builds only pages
     * near the current one and its child order need not match page positions; a page not yet built
     * fails the test.
     */
    private static View page(Activity a, int position) {
        ViewPager pager = pager(a);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(position).equals(pager.getChildAt(i).getTag())) return pager.getChildAt(i);
        }
        throw new AssertionError("page " + position + " not built");
    }

    private void finishTasks() throws Exception {
        // The executor has one thread, so an empty task submitted now completes only after the
        // work queued before it, and get therefore waits for that work. The 10-second limit turns
        // a hang into a failure. Idling the main looper afterwards delivers the task results
        // posted back to it.
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The viewer reports through a string result extra: the tests expect "0" when nothing changed
     * and "1" after a delete or unhide.
     */
    private static void assertResult(Activity a, String result) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(result, shadowOf(a).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void pagesLeftAndRightStoppingAtTheEnds() {
        PhotoViewerActivity activity = open();
        assertEquals(1, pager(activity).getCurrentItem());
        // Right moves from index 1 to 2, then to 3, and a third click stays at 3, the last of the
        // four pages.
        int[] expected = {2, 3, 3};
        for (int e : expected) {
            activity.findViewById(R.id.right).performClick();
            assertEquals(e, pager(activity).getCurrentItem());
        }
        // Four left clicks from index 3 pass through 2, 1 and 0, and the last click must stay at
        // 0.
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.left).performClick();
        assertEquals(0, pager(activity).getCurrentItem());
    }

    @Test
    public void photoPageShowsLargeThumbnailVideoPagePlaysAndBackReportsNothingDone() {
        PhotoViewerActivity activity = open();
        File large = Utils.mapActualFileToLargeThumbnailWithOutDot(photo);
        // The large thumbnail sits in the thumbnail folder mapped from Camera and is named lrg_
        // plus the file name, so b.jpg gives lrg_b.jpg.
        assertEquals(new File(Utils.mapActualFileToThumbnail(dir), "lrg_b.jpg"), large);
        // Opening the viewer on b.jpg is expected to have written this large thumbnail already.
        assertTrue(large.isFile());
        assertNotNull(((ImageView) page(activity, 1).findViewById(R.id.imageView)).getDrawable());
        assertEquals(View.GONE, page(activity, 1).findViewById(R.id.videoIcon).getVisibility());

        // Two right clicks from index 1 reach index 3, the d.mp4 page, and idling lets that page
        // be built before it is looked up.
        activity.findViewById(R.id.right).performClick();
        activity.findViewById(R.id.right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page(activity, 3).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Uri.fromFile(new File(dir, "d.mp4")), play.getData());

        // Going back without a delete or unhide gives result "0".
        activity.onBackPressed();
        assertResult(activity, "0");
    }

    @Test
    public void deleteRemovesFileAndThumbnails() throws Exception {
        // A small thumbnail is written first so the test can check that delete removes it too.
        TestSupport.jpeg(Utils.mapActualFileToThumbnail(photo));
        PhotoViewerActivity activity = open();
        File large = Utils.mapActualFileToLargeThumbnailWithOutDot(photo);
        assertTrue(large.exists());
        activity.findViewById(R.id.delete).performClick();
        finishTasks();
        assertFalse(photo.exists());
        assertFalse(Utils.mapActualFileToThumbnail(photo).exists());
        assertFalse(large.exists());
        // The other files in the folder must survive the delete.
        assertTrue(new File(dir, "a.jpg").exists());
        assertResult(activity, "1");
    }

    @Test
    public void unhideMovesImageToPicturesAndRemovesThumbnails() throws Exception {
        TestSupport.jpeg(Utils.mapActualFileToThumbnail(photo));
        // The sound preference is turned on so unhide runs with sound enabled; only its file
        // effects are checked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("soundOnHideAndUnhide", true).commit();
        PhotoViewerActivity activity = open();
        activity.findViewById(R.id.unhide).performClick();
        finishTasks();
        assertFalse(photo.exists());
        // Unhide places the image in the public Pictures folder under its plain name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "b.jpg").isFile());
        assertFalse(Utils.mapActualFileToThumbnail(photo).exists());
        assertFalse(Utils.mapActualFileToLargeThumbnailWithOutDot(photo).exists());
        assertResult(activity, "1");
    }

    @Test
    public void unhideThatCannotMoveTheFileKeepsItAndReportsNoSuccess() throws Exception {
        // A directory named b.jpg already occupies the target path, so the file cannot be moved
        // there.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "b.jpg").mkdirs());
        PhotoViewerActivity activity = open();
        activity.findViewById(R.id.unhide).performClick();
        finishTasks();
        // A failed move must not hand a null path to the media scanner.
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(null));
        assertTrue(photo.isFile());
        // On failure the viewer stays open and shows the failure toast instead of finishing with a
        // result.
        assertFalse(activity.isFinishing());
        assertEquals("Fail to unhide selected item(s).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheFileWithItsMimeType() {
        PhotoViewerActivity activity = open();
        activity.findViewById(R.id.share).performClick();
        // Share starts a chooser wrapping an ACTION_SEND intent, which carries the file URI and
        // the image/jpeg type expected for a .jpg.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
