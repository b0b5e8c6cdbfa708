/*
 * Checks the name, type and path helpers of Utils and UtilsNew. These strip the leading dot and
 * ".bak" from hidden names and map extensions to the numbers 0 image, 1 video, 2 audio and 31
 * other. They also build per-user folders under the cache base path, moving a dotted shared layout
 * into a user folder, and map files under privateContents to the matching thumbnails path. The
 * remaining tests cover choosing a user id by login mode, the length of random names, and
 * releasing MediaMetadataRetriever. All path tests share base, which setUp builds on the emulated
 * external storage.
 */
package com.app.common.util;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.app.TestSupport;
import com.app.common.RandomNumberGenerator;
import com.app.common.SharedPreferencesController;
import com.app.ui.R;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The name, type and path rules of Utils and UtilsNew that the services and screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Application app;
    private File ext;
    private String base;

    @Before
    public void setUp() {
        app = TestSupport.device();
        ext = Environment.getExternalStorageDirectory();
        // The base_path string is joined with no separator, so base + "u1" names the folder of
        // user u1, and base + "/..." lies inside the shared folder itself.
        base = ext + "/.cache/." + app.getString(R.string.base_path);
    }

    @Test
    public void namesAndTypes() throws Exception {
        // The leading dot and the trailing ".bak" are both removed; a name without them, and the
        // empty string, come back unchanged.
        assertEquals("a.jpg", Utils.removePrivatePreAndPostFix(".a.jpg.bak"));
        assertEquals("a.jpg", Utils.removePrivatePreAndPostFix("a.jpg"));
        assertEquals("", Utils.removePrivatePreAndPostFix(""));
        // The extension is taken after the private prefix and suffix are stripped, and it keeps
        // its dot; a name with no dot gives "".
        assertEquals(".jpg", Utils.getFileExtension(new File("/x/.a.jpg.bak")));
        assertEquals("", Utils.getFileExtension(new File("/x/readme")));
        assertEquals(0, Utils.getFileType(new File("/x/a.jpg")));
        assertEquals(1, Utils.getFileType(new File("/x/a.mp4")));
        assertEquals(2, Utils.getFileType(new File("/x/a.mp3")));
        // Types come from the extension alone, so a ".vlt" name counts as other (31) and
        // ".a.mp4.bak" as video (1).
        assertEquals(31, Utils.getFileType(new File("/x/a.txt")));
        assertEquals(1, Utils.getFileTypeFromFilePath("/x/.a.mp4.bak"));
        assertEquals(31, Utils.getFileTypeFromFilePath("/x/Ab3dEf7h.vlt"));

        File hidden = new File(ext, ".a.png.bak");
        assertTrue(hidden.createNewFile());
        // getHiddenFileType gives 0 only for an existing image; a missing file and an existing
        // text file both give -1.
        assertEquals(0, Utils.getHiddenFileType(hidden));
        assertEquals("image/png", Utils.getHiddenFileMimeType(hidden));
        assertEquals(-1, Utils.getHiddenFileType(new File(ext, ".b.png.bak")));
        File doc = new File(ext, ".c.txt.bak");
        assertTrue(doc.createNewFile());
        assertEquals(-1, Utils.getHiddenFileType(doc));
        // The MIME type still comes from the stripped extension even when getHiddenFileType gives
        // -1.
        assertEquals("text/plain", Utils.getHiddenFileMimeType(doc));
    }

    @Test
    public void userDirectories() {
        // toRootDir gives null until the user folder exists; toCachedImagesDirOld only computes
        // the dotted path and creates nothing.
        assertNull(UtilsNew.toRootDir(app, "u1"));
        File old = Utils.toCachedImagesDirOld(app, "u1");
        assertEquals(new File(base + "u1/.privateContents"), old);
        assertFalse(new File(base + "u1").exists());

        // toCachedImagesDir creates the undotted privateContents folder, after which toRootDir
        // returns that same folder.
        File dir = Utils.toCachedImagesDir(app, "u1");
        assertEquals(new File(base + "u1/privateContents"), dir);
        assertTrue(dir.isDirectory());
        assertEquals(dir, UtilsNew.toRootDir(app, "u1"));

        // A shared dotted folder holding ".default.bak" directly under base is moved into u2 when
        // u2's folder is built. Afterwards base itself no longer exists, while the dotted contents
        // now sit under base + "u2".
        File shared = new File(base + "/.privateContents/.default.bak");
        assertTrue(shared.mkdirs());
        assertEquals(new File(base + "u2/privateContents"), Utils.toCachedImagesDir(app, "u2"));
        assertFalse(new File(base).exists());
        assertTrue(new File(base + "u2/.privateContents/.default.bak").isDirectory());
    }

    @Test
    public void thumbnailMapping() {
        // The input files need not exist. The privateContents segment becomes thumbnails, and the
        // name is either kept or given the prefix, e.g. x.vlt becomes lrg_x.vlt.
        File actual = new File("/s/.cache/.vaultu1/privateContents/a/x.vlt");
        assertEquals(new File("/s/.cache/.vaultu1/thumbnails/a/x.vlt"), Utils.mapActualFileToThumbnail(actual));
        assertEquals(new File("/s/.cache/.vaultu1/thumbnails/a/sml_x.vlt"), Utils.mapActualFileToThumbnailWithOutDot(actual, "sml_"));
        assertEquals(new File("/s/.cache/.vaultu1/thumbnails/a/lrg_x.vlt"), Utils.mapActualFileToLargeThumbnailWithOutDot(actual));
        assertEquals(new File("/s/.cache/.vaultu1/thumbnails/a/lrg_x.vlt"), UtilsNew.mapActualFileToThumbnailWithOutDot(actual, "lrg_"));

        File root = new File(base + "u1/privateContents");
        // The thumbnail folder is created as it is mapped; mapping the privateContents root itself
        // gives the bare thumbnails folder.
        File thumbs = UtilsNew.mapToThumbnailDirWithoutDot(new File(root, "a/b"), "u1");
        assertEquals(new File(base + "u1/thumbnails/a/b"), thumbs);
        assertTrue(thumbs.isDirectory());
        assertEquals(new File(base + "u1/thumbnails"), UtilsNew.mapToThumbnailDirWithoutDot(root, "u1"));
    }

    @Test
    public void userIdForEachLoginMode() {
        // The offline id is stored under "USER_OBJECT_ID_" plus the user name.
        SharedPreferencesController.getInstance(app).saveValueToShPreferences("USER_OBJECT_ID_ann", "offId");
        // Each check runs twice, once against Utils with plain ints and once against UtilsNew with
        // the constants. The pairing shows 0 is offline, 1 online and 2 skip.
        for (int i = 0; i < 2; i++) {
            // Offline mode reads the stored id, so an unknown name gives null; skip mode gives "";
            // online mode gives null while no Parse user is logged in.
            assertEquals("offId", i == 0 ? Utils.getUserId(app, "ann", 0) : UtilsNew.getUserId(app, "ann", Constants.LOGIN_MODE_OFFLINE));
            assertNull(i == 0 ? Utils.getUserId(app, "bob", 0) : UtilsNew.getUserId(app, "bob", Constants.LOGIN_MODE_OFFLINE));
            assertEquals("", i == 0 ? Utils.getUserId(app, "ann", 2) : UtilsNew.getUserId(app, "ann", Constants.LOGIN_MODE_SKIP));
            assertNull(i == 0 ? Utils.getUserId(app, "ann", 1) : UtilsNew.getUserId(app, "ann", Constants.LOGIN_MODE_ONLINE));
        }

        // Once a Parse user is logged in, its object id is returned in offline, skip and online
        // modes alike.
        ParseUser user = TestSupport.logIn();
        assertEquals(user.getObjectId(), Utils.getUserId(app, "ann", 0));
        assertEquals(user.getObjectId(), UtilsNew.getUserId(app, "ann", Constants.LOGIN_MODE_SKIP));
        assertEquals(user.getObjectId(), UtilsNew.getUserId(app, "ann", Constants.LOGIN_MODE_ONLINE));
    }

    @Test
    public void randomNamesHaveTheAskedLength() {
        assertEquals(12, RandomNumberGenerator.random(12).length());
        assertEquals(4, RandomNumberGenerator.random(4).length());
    }

    /**
     * Stands in for MediaMetadataRetriever and counts release calls; the rest of the shadow
     * behaves as usual.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class CountingRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static, so the test can zero it before the calls and read it afterwards.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    @Config(shadows = CountingRetriever.class)
    public void audioArtworkReleasesItsRetriever() {
        CountingRetriever.released = 0;
        // Setting "/x/bad.mp3" as data source throws; "/x/a.mp3" is accepted but has no artwork.
        // Both return null, and each must release its retriever, which gives a count of 2.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/x/bad.mp3"), new IllegalArgumentException());
        assertNull(Utils.getBitmapFromAudioFile("/x/bad.mp3"));
        assertNull(Utils.getBitmapFromAudioFile("/x/a.mp3"));
        assertEquals(2, CountingRetriever.released);
    }
}
