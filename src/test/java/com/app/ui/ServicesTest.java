/*
 * Runs each vault service (hide, unhide, delete, move, rename) by building it with Robolectric and
 * calling onHandleIntent directly on the test thread, then collects the status codes it broadcasts
 * locally. setUp registers one receiver for Constants.BROADCAST_ACTION that appends each status
 * extra to states. run clears that list before each call and copies it after draining the main
 * looper. Hidden files for user u1 live in folders under privateContents, with their thumbnails in
 * folders of the same names under thumbnails. Each service sends a start code and then a result
 * code: x00 then x02 on success, or x01 on failure, with 100 for hide, 200 unhide, 300 rename, 400
 * move and 500 delete.
 */
package com.app.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.app.TestSupport;
import com.app.common.FileManager;
import com.app.common.util.Constants;
import com.app.database.DBHelper;
import com.app.database.Vault;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The five services run as the program runs them, on the new storage form, with their broadcast states. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Expected list for a service that refuses its input without broadcasting any status.
     */
    private static final List<Integer> NONE = Collections.emptyList();
    /**
     * Filled by the local receiver; because run clears and copies it, each result holds the codes
     * of exactly one service call.
     */
    private final List<Integer> states = new ArrayList<>();
    private Application app;
    private Activity activity;
    /**
     * ext is the external storage root, priv holds folders of hidden files, and thumbs holds their
     * lrg_ and sml_ thumbnails in folders named like those in priv.
     */
    private File ext, priv, thumbs;

    @Before
    public void setUp() {
        app = TestSupport.device();
        activity = Robolectric.buildActivity(Activity.class).get();
        ext = Environment.getExternalStorageDirectory();
        // The per-user base folder is .cache/. followed by the base_path string and the user id
        // u1, the same id the tests pass to the services.
        File base = new File(ext, ".cache/." + app.getString(R.string.base_path) + "u1");
        priv = new File(base, "privateContents");
        thumbs = new File(base, "thumbnails");
        IntentFilter filter = new IntentFilter(Constants.BROADCAST_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers broadcasts through the main looper, which is why run
        // idles that looper before reading states.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status extra is recorded as -1, so it would show up as a
                // mismatch in the compared lists.
                states.add(intent.getIntExtra(Constants.ACTION_STATUS, -1));
            }
        }, filter);
    }

    @Test
    public void hideImageAndDocument() throws Exception {
        File photo = TestSupport.jpeg(new File(ext, "DCIM/photo.jpg"));
        byte[] photoBytes = FileUtils.readFileToByteArray(photo);
        File note = text(new File(ext, "Download/note.txt"));
        File folder = new File(priv, "default");

        File hidden = hide(photo, folder);
        // A hidden file gets an eight-character alphanumeric name with a .vlt extension instead of
        // the source name.
        assertTrue(hidden.getName().matches("[0-9A-Za-z]{8}\\.vlt"));
        assertFalse(photo.exists());
        Vault v = Vault.getVault(app, hidden.getName());
        // The original name is kept in the Vault row as the display name; the tests expect type 0
        // for this .jpg and 31 for the .txt below.
        assertEquals("photo.jpg", v.getDisplayName());
        assertEquals(0, v.getFileType());
        assertEquals(hidden.getAbsolutePath(), v.getFilePath());
        File lrg = new File(thumbs, "default/lrg_" + hidden.getName());
        assertEquals(lrg.getAbsolutePath(), v.getLargeThumbnailPath());
        assertEquals(new File(thumbs, "default/sml_" + hidden.getName()).getAbsolutePath(), v.getSmallThumbnailPath());
        assertTrue(new File(v.getSmallThumbnailPath()).isFile());
        // The large thumbnail is stored encrypted and must decrypt to an image, while the hidden
        // file must decrypt back to the exact source bytes.
        assertNotNull(FileManager.getInstance(app).decryptImage(lrg));
        File out = new File(ext, "out");
        FileManager.getInstance(app).decryptImage(hidden, out);
        assertArrayEquals(photoBytes, FileUtils.readFileToByteArray(out));

        File hiddenNote = hide(note, folder);
        assertFalse(note.exists());
        Vault n = Vault.getVault(app, hiddenNote.getName());
        assertEquals("note.txt", n.getDisplayName());
        assertEquals(31, n.getFileType());
        // The document is read back through decryptVideo rather than decryptImage and must give
        // its original text.
        FileManager.decryptVideo(hiddenNote, out);
        assertEquals("a note", FileUtils.readFileToString(out));
    }

    @Test
    public void hideKeepsSourceWhenRecordIsNotSaved() throws Exception {
        File photo = TestSupport.jpeg(new File(ext, "photo.jpg"));
        File folder = new File(priv, "default");
        assertTrue(folder.mkdirs());
        // Dropping the Vault table makes saving the row fail, so hide must report 101, keep the
        // source file and leave nothing in the folder.
        DBHelper.getInstance(app).getDatabase().execSQL("DROP TABLE Vault");
        assertEquals(asList(100, 101), run(HideService.buildIntent(activity, folder.getPath(), photo.getPath(), "u1")));
        assertTrue(photo.exists());
        assertEquals(0, folder.list().length);
    }

    @Test
    public void badInputIsRefused() throws Exception {
        File photo = TestSupport.jpeg(new File(ext, "DCIM/photo.jpg"));
        File folder = new File(priv, "default");
        String missing = new File(ext, "nothing.jpg").getPath();
        assertTrue(folder.mkdirs());
        String p = photo.getPath(), f = folder.getPath();
        // Each of these hide calls lacks one input: a null folder, an empty source path, a missing
        // source file or an empty user. None of them may broadcast or write into the folder.
        assertEquals(NONE, run(HideService.buildIntent(activity, null, p, "u1")));
        assertEquals(NONE, run(HideService.buildIntent(activity, f, "", "u1")));
        assertEquals(NONE, run(HideService.buildIntent(activity, f, missing, "u1")));
        assertEquals(NONE, run(HideService.buildIntent(activity, f, p, "")));
        assertEquals(0, folder.list().length);

        // Move likewise stays silent for a null target, a null or missing source, or a null user,
        // and the photo stays where it is.
        assertEquals(NONE, run(MoveService.buildIntent(activity, p, null, "u1")));
        assertEquals(NONE, run(MoveService.buildIntent(activity, null, f, "u1")));
        assertEquals(NONE, run(MoveService.buildIntent(activity, missing, f, "u1")));
        assertEquals(NONE, run(MoveService.buildIntent(activity, p, f, null)));
        assertTrue(photo.exists());

        // Delete behaves differently: for a null or missing path or an empty user it still sends
        // 500, then reports failure with 501.
        assertEquals(asList(500, 501), run(DeleteService.buildIntent(activity, null, "u1")));
        assertEquals(asList(500, 501), run(DeleteService.buildIntent(activity, missing, "u1")));
        assertEquals(asList(500, 501), run(DeleteService.buildIntent(activity, p, "")));
        assertTrue(photo.exists());
    }

    @Test
    public void deleteRemovesFileAndThumbnails() throws Exception {
        File hidden = hide(TestSupport.jpeg(new File(ext, "photo.jpg")), new File(priv, "default"));
        File lrg = new File(thumbs, "default/lrg_" + hidden.getName());
        assertTrue(lrg.exists());
        // Delete takes the hidden file path and also removes its large and small thumbnails from
        // the matching thumbnail folder.
        assertEquals(asList(500, 502), run(DeleteService.buildIntent(activity, hidden.getPath(), "u1")));
        assertFalse(hidden.exists());
        assertFalse(lrg.exists());
        assertFalse(new File(thumbs, "default/sml_" + hidden.getName()).exists());
    }

    @Test
    public void deleteWithSoundAndNoNotificationSound() throws Exception {
        File hidden = hide(TestSupport.jpeg(new File(ext, "photo.jpg")), new File(priv, "default"));
        // With the hide and unhide sound preference on, delete must still report 500 then 502;
        // only the codes are checked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("soundOnHideAndUnhide", true).commit();
        assertEquals(asList(500, 502), run(DeleteService.buildIntent(activity, hidden.getPath(), "u1")));
    }

    @Test
    public void moveCarriesThumbnailsAndUpdatesRow() throws Exception {
        File hidden = hide(TestSupport.jpeg(new File(ext, "photo.jpg")), new File(priv, "default"));
        File other = new File(priv, "other");
        assertTrue(other.mkdirs());
        String name = hidden.getName();
        // A move keeps the .vlt name. Only the folder changes, both on disk and in the row's file
        // path and its two thumbnail paths.
        assertEquals(asList(400, 402), run(MoveService.buildIntent(activity, hidden.getPath(), other.getPath(), "u1")));
        File moved = new File(other, name);
        assertTrue(moved.isFile());
        assertFalse(hidden.exists());
        assertFalse(new File(thumbs, "default/lrg_" + name).exists());
        Vault v = Vault.getVault(app, name);
        assertEquals(moved.getAbsolutePath(), v.getFilePath());
        assertEquals(new File(thumbs, "other/lrg_" + name).getAbsolutePath(), v.getLargeThumbnailPath());
        assertEquals(new File(thumbs, "other/sml_" + name).getAbsolutePath(), v.getSmallThumbnailPath());
        assertTrue(new File(v.getLargeThumbnailPath()).isFile());
        assertTrue(new File(v.getSmallThumbnailPath()).isFile());

        // A document is moved as well; for it the test checks only the file and the row's path.
        File note = hide(text(new File(ext, "note.txt")), new File(priv, "default"));
        assertEquals(asList(400, 402), run(MoveService.buildIntent(activity, note.getPath(), other.getPath(), "u1")));
        assertEquals(new File(other, note.getName()).getAbsolutePath(), Vault.getVault(app, note.getName()).getFilePath());
        assertTrue(new File(other, note.getName()).isFile());
    }

    @Test
    public void renameFolderMovesThumbnailFolderAndRows() throws Exception {
        File trip = new File(priv, "trip");
        File hidden = hide(TestSupport.jpeg(new File(ext, "photo.jpg")), trip);
        File note = hide(text(new File(ext, "note.txt")), trip);
        File holiday = new File(priv, "holiday");
        String name = hidden.getName();
        // RenameService takes the new folder path first and the old one second. The hidden folder
        // and its thumbnail folder are both renamed, and both files' rows are repointed to the new
        // folder.
        assertEquals(asList(300, 302), run(RenameService.buildIntent(activity, holiday.getPath(), trip.getPath(), "u1")));
        assertFalse(trip.exists());
        assertFalse(new File(thumbs, "trip").exists());
        Vault v = Vault.getVault(app, name);
        assertEquals(new File(holiday, name).getAbsolutePath(), v.getFilePath());
        assertTrue(new File(v.getFilePath()).isFile());
        assertEquals(new File(thumbs, "holiday/lrg_" + name).getAbsolutePath(), v.getLargeThumbnailPath());
        assertTrue(new File(v.getLargeThumbnailPath()).isFile());
        assertTrue(new File(v.getSmallThumbnailPath()).isFile());
        assertEquals(new File(holiday, note.getName()).getAbsolutePath(), Vault.getVault(app, note.getName()).getFilePath());
    }

    @Test
    public void renameWhoseThumbnailFolderCannotMoveKeepsFolder() throws Exception {
        File trip = new File(priv, "trip");
        File hidden = hide(TestSupport.jpeg(new File(ext, "photo.jpg")), trip);
        // The text file makes thumbnails/holiday exist beforehand, so the thumbnail folder cannot
        // take the new name. The rename then reports 301 and leaves the hidden file and its row
        // under trip.
        text(new File(thumbs, "holiday/lrg_old.vlt"));
        assertEquals(asList(300, 301), run(RenameService.buildIntent(activity, new File(priv, "holiday").getPath(), trip.getPath(), "u1")));
        assertTrue(hidden.isFile());
        assertEquals(hidden.getAbsolutePath(), Vault.getVault(app, hidden.getName()).getFilePath());
    }

    @Test
    public void unhideFileAndFolderIntoPublicFolder() throws Exception {
        // The public folder is named by public_content_path and must not exist yet, so unhide has
        // to create it.
        File pub = new File(ext, app.getString(R.string.public_content_path));
        assertFalse(pub.exists());
        File photo = TestSupport.jpeg(new File(ext, "photo.jpg"));
        byte[] photoBytes = FileUtils.readFileToByteArray(photo);
        File hidden = hide(photo, new File(priv, "default"));
        // Unhiding one file writes the original bytes under its display name and deletes the
        // hidden file, its row and both thumbnails.
        assertEquals(asList(200, 202), run(UnHideService.buildIntent(activity, hidden.getPath(), "u1")));
        assertArrayEquals(photoBytes, FileUtils.readFileToByteArray(new File(pub, "photo.jpg")));
        assertFalse(hidden.exists());
        assertNull(Vault.getVault(app, hidden.getName()));
        assertFalse(new File(thumbs, "default/lrg_" + hidden.getName()).exists());
        assertFalse(new File(thumbs, "default/sml_" + hidden.getName()).exists());

        File album = new File(priv, "album");
        hide(TestSupport.jpeg(new File(ext, "beach.jpg")), album);
        hide(text(new File(ext, "note.txt")), album);
        File song = hide(text(new File(ext, "song.mp3")), album);
        // The .mp3 holding text gets no large thumbnail path in its row, so the folder unhide
        // below includes an entry without one.
        assertNull(Vault.getVault(app, song.getName()).getLargeThumbnailPath());
        // Passing a folder unhides each of its three files into a public subfolder of the same
        // name under their display names, then removes the emptied hidden folder.
        assertEquals(asList(200, 202), run(UnHideService.buildIntent(activity, album.getPath(), "u1")));
        assertTrue(new File(pub, "album/beach.jpg").isFile());
        assertEquals("a note", FileUtils.readFileToString(new File(pub, "album/note.txt")));
        assertEquals("a note", FileUtils.readFileToString(new File(pub, "album/song.mp3")));
        assertNull(Vault.getVault(app, song.getName()));
        assertFalse(album.exists());
    }

    @Test
    public void unhideKeepsAPublicFileOfTheSameName() throws Exception {
        File hidden = hide(TestSupport.jpeg(new File(ext, "photo.jpg")), new File(priv, "default"));
        // A public file already named photo.jpg must not be overwritten: unhide reports 201, that
        // file keeps its text and the hidden file remains.
        File taken = text(new File(ext, app.getString(R.string.public_content_path) + "/photo.jpg"));
        assertEquals(asList(200, 201), run(UnHideService.buildIntent(activity, hidden.getPath(), "u1")));
        assertEquals("a note", FileUtils.readFileToString(taken));
        assertTrue(hidden.exists());
    }

    @Test
    public void unhideOfAlteredDataFailsAndKeepsHiddenFile() throws Exception {
        File hidden = hide(TestSupport.jpeg(new File(ext, "photo.jpg")), new File(priv, "default"));
        byte[] stored = FileUtils.readFileToByteArray(hidden);
        // Flipping one bit in the middle of the stored data is expected to make unhide fail, so
        // nothing is written publicly and both the file and its row stay.
        stored[stored.length / 2] ^= 1;
        FileUtils.writeByteArrayToFile(hidden, stored);
        assertEquals(asList(200, 201), run(UnHideService.buildIntent(activity, hidden.getPath(), "u1")));
        assertTrue(hidden.exists());
        assertNotNull(Vault.getVault(app, hidden.getName()));
        assertFalse(new File(ext, app.getString(R.string.public_content_path) + "/photo.jpg").exists());
    }

    @Test
    public void unhideOfOtherTypeKeepsHiddenFile() throws Exception {
        File hidden = hide(text(new File(ext, "note.txt")), new File(priv, "default"));
        ContentValues type = new ContentValues();
        // A direct update sets the row's file_type to 3, and unhide is then expected to refuse the
        // file with 201.
        type.put("file_type", 3);
        DBHelper.getInstance(app).getDatabase().update("Vault", type, "vault_file_name = ?", new String[]{hidden.getName()});
        assertEquals(asList(200, 201), run(UnHideService.buildIntent(activity, hidden.getPath(), "u1")));
        assertTrue(hidden.exists());
    }

    /**
     * Hides src into folder and returns the one new entry found by comparing folder listings
     * before and after. Because it asserts the 100, 102 codes, any failed hide fails the calling
     * test.
     */
    private File hide(File src, File folder) {
        folder.mkdirs();
        List<String> before = Arrays.asList(folder.list());
        assertEquals(asList(100, 102), run(HideService.buildIntent(activity, folder.getPath(), src.getPath(), "u1")));
        for (String name : folder.list()) {
            if (!before.contains(name)) {
                return new File(folder, name);
            }
        }
        throw new AssertionError("nothing hidden into " + folder);
    }

    /**
     * The service is chosen by the intent's component class name, and any class not matched here
     * runs as RenameService. onHandleIntent runs synchronously, and idling the main looper
     * afterwards delivers the queued local broadcasts.
     */
    private List<Integer> run(Intent intent) {
        states.clear();
        String c = intent.getComponent().getClassName();
        if (c.equals(HideService.class.getName())) {
            build(HideService.class, intent).onHandleIntent(intent);
        } else if (c.equals(UnHideService.class.getName())) {
            build(UnHideService.class, intent).onHandleIntent(intent);
        } else if (c.equals(DeleteService.class.getName())) {
            build(DeleteService.class, intent).onHandleIntent(intent);
        } else if (c.equals(MoveService.class.getName())) {
            build(MoveService.class, intent).onHandleIntent(intent);
        } else {
            build(RenameService.class, intent).onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(states);
    }

    private static <T extends Service> T build(Class<T> cls, Intent intent) {
        // create runs onCreate, so the service is set up before the test calls onHandleIntent
        // directly.
        return Robolectric.buildService(cls, intent).create().get();
    }

    private static File text(File file) throws Exception {
        // Every such file holds the fixed text "a note" whatever its extension, which lets tests
        // compare content after decrypting or unhiding. writeStringToFile creates missing parent
        // folders, such as thumbs/holiday.
        FileUtils.writeStringToFile(file, "a note");
        return file;
    }
}
