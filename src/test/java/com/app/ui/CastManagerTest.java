package com.app.ui;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.app.TestSupport;
import com.app.common.SharedPreferencesController;
import com.app.common.util.Constants;
import com.app.queue.QueueDataProvider;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Cast: the file server on 127.0.0.1:4325, MediaInfo, and showPopup on the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastManagerTest {

    private Application app;
    private File ext;
    private ActivityController<FolderViewActivity> screen;

    @Before
    public void setUp() {
        app = TestSupport.device();
        ext = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        // Only the popup test builds the activity, so the field is null in the other test.
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void mediaInfoIsBuiltPerTypeAndServerServesOnlyItsKeys() throws Exception {
        File photo = file("p.jpg", "photo"), video = file("v.mp4", "video"), large = file("l.jpg", "large"), small = file("s.jpg", "small");
        MediaInfo ph = CastManager.buildPhotoMediaInfo(app, "127.0.0.1", 4325, "p.jpg", "image/jpeg", photo.getPath());
        assertEquals("image/jpeg", ph.getContentType());
        assertEquals(MediaMetadata.MEDIA_TYPE_PHOTO, ph.getMetadata().getMediaType());
        assertEquals("p.jpg", ph.getMetadata().getString(MediaMetadata.KEY_TITLE));
        // The content id is an HTTP URL carrying type=photo and the key "ph", and fetching that
        // key returns the photo's bytes.
        assertTrue(ph.getContentId().startsWith("http://127.0.0.1:4325?type=photo&path=ph&"));
        assertEquals("photo", new String(fetch("ph")));

        MediaInfo v = CastManager.buildVideoMediaInfo(app, "127.0.0.1", 4325, "Studio", "v.mp4", "video/mp4", video.getPath(), large.getPath(), small.getPath());
        assertEquals(MediaMetadata.MEDIA_TYPE_MOVIE, v.getMetadata().getMediaType());
        assertEquals("v.mp4", v.getMetadata().getString(MediaMetadata.KEY_TITLE));
        List<WebImage> images = v.getMetadata().getImages();
        // The two images are the large and then the small thumbnail, in the order they were
        // passed.
        assertEquals(2, images.size());
        // A second video is built with its thumbnails swapped. The first video's URLs must still
        // serve its own file, large and small thumbnails, so a later build does not overwrite
        // earlier keys.
        CastManager.buildVideoMediaInfo(app, "127.0.0.1", 4325, "Studio", "w.mp4", "video/mp4", file("w.mp4", "next").getPath(), small.getPath(), large.getPath());
        assertEquals("video", new String(fetchQuery(Uri.parse(v.getContentId()).getEncodedQuery())));
        assertEquals("large", new String(fetchQuery(images.get(0).getUrl().getEncodedQuery())));
        assertEquals("small", new String(fetchQuery(images.get(1).getUrl().getEncodedQuery())));

        MediaInfo au = CastManager.buildAudioMediaInfo(app, "127.0.0.1", 4325, "a.mp3", "audio/mpeg", file("a.mp3", "audio").getPath(), "Album");
        assertEquals(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK, au.getMetadata().getMediaType());
        assertEquals("a.mp3", au.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Album", au.getMetadata().getString(MediaMetadata.KEY_ALBUM_TITLE));
        assertArrayEquals("audio".getBytes(), fetchQuery(Uri.parse(au.getContentId()).getEncodedQuery()));
        // Type 2 builds audio through toMediaInfo; its first image URL serves the given artwork
        // file.
        au = CastManager.toMediaInfo(app, file("b.mp3", "audio"), file("art.jpg", "art"), 2);
        assertArrayEquals("art".getBytes(), fetchQuery(au.getMetadata().getImages().get(0).getUrl().getEncodedQuery()));

        // A preference entry holding a file path is not served, so only keys registered by the
        // builders return a file.
        SharedPreferencesController.getInstance(app).saveValueToShPreferences("secret", photo.getPath());
        assertNull(fetch("secret"));
    }

    @Test
    public void showPopupQueuesVideoThenAddsToQueueAndPlaysNext() throws Exception {
        QueueDataProvider queue = QueueDataProvider.getInstance();
        queue.removeAll();
        // The privateContents root without a user id matches the empty userName and login mode "2"
        // passed in the intent.
        File root = new File(ext, ".cache/." + app.getString(R.string.base_path) + "/privateContents");
        root.mkdirs();
        Intent intent = new Intent(app, FolderViewActivity.class).putExtra("hiddenfolderpath", root.getAbsolutePath())
                .putExtra(Constants.LOGIN_MODE_KEY, "2").putExtra("userName", "");
        screen = Robolectric.buildActivity(FolderViewActivity.class, intent).setup();
        FolderViewActivity a = screen.get();
        View anchor = a.findViewById(R.id.privateFilesGridView);
        File thumb = file("t.jpg", "thumb");

        // With an empty queue the video is added directly with a toast, and no popup is shown.
        CastManager.showPopup(a, anchor, file("a.mp4", "a"), thumb, 1);
        assertEquals(app.getString(R.string.queue_item_added_to_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a.mp4"), titles(queue));

        CastManager.showPopup(a, anchor, file("b.mp4", "b"), thumb, 1);
        // Once the queue has an item, the popup lists these three choices in this order.
        assertEquals(Arrays.asList("Play now", "Play next", "Add to queue"), FolderViewActivityTest.popup(a));
        FolderViewActivityTest.choose(a, "Add to queue");
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), titles(queue));

        CastManager.showPopup(a, anchor, file("c.mp4", "c"), thumb, 1);
        FolderViewActivityTest.choose(a, "Play next");
        assertEquals(app.getString(R.string.queue_item_added_to_play_next), ShadowToast.getTextOfLatestToast());
        // "Play next" inserts c after the current item a and before b, while the current item
        // stays the first one.
        assertEquals(Arrays.asList("a.mp4", "c.mp4", "b.mp4"), titles(queue));
        assertEquals(queue.getItem(0).getItemId(), queue.getCurrentItemId());
    }

    /**
     * Reads each queued item's title in queue order.
     */
    private static List<String> titles(QueueDataProvider queue) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < queue.getCount(); i++) {
            titles.add(queue.getItem(i).getMedia().getMetadata().getString(MediaMetadata.KEY_TITLE));
        }
        return titles;
    }

    /**
     * Writes the text into a file on the external root, replacing any file of that name.
     */
    private File file(String name, String content) throws Exception {
        File f = new File(ext, name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    /** The body the app's server sends for a key, or null when it sends no file. */
    static byte[] fetch(String key) throws Exception {
        // Sends the key as the path parameter; the other query parameters are not needed to get a
        // file.
        return fetchQuery("path=" + key);
    }

    private static byte[] fetchQuery(String query) throws Exception {
        // A refused connection is retried every 100 ms, and the 51st refusal is rethrown, so the
        // server gets about 5 seconds to start. A read timeout of 1.5 s counts as "no file", and
        // every attempt disconnects in finally.
        for (int tries = 0; ; tries++) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:4325/?" + query).openConnection();
            c.setReadTimeout(1500);
            try {
                return c.getResponseCode() == 200 ? readAll(c.getInputStream()) : null;
            } catch (SocketTimeoutException e) {
                return null;
            } catch (ConnectException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            } finally {
                c.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 (or 0), then returns everything
            // read.
            for (int n; (n = input.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
