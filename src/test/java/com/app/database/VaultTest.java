/*
 * Checks that DBHelper copies the bundled database file to the app_db_path folder on external
 * storage and opens it at version 1 with a Vault table. It also checks that the static Vault
 * methods save a row, look it up by file name, update it and delete it, with the row still
 * readable after the device is set up again. vault() builds an image row whose paths lie under
 * privateContents and thumbnails.
 */
package com.app.database;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.app.TestSupport;
import com.app.exception.DBOperationException;
import com.app.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The bundled database is copied and opened with the Vault table; Vault rows are kept. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.device();
    }

    @Test
    public void bundledDatabaseIsCopiedOpenedAndGetsVaultTable() {
        SQLiteDatabase db = DBHelper.getInstance(app).getDatabase();
        // The copy lives at the external root plus the app_db_path string plus "database.sqlite",
        // so that string must carry its own separators.
        File copy = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + app.getString(R.string.app_db_path) + "database.sqlite");
        assertTrue(copy.isFile());
        assertTrue(db.isOpen());
        assertEquals(copy.getAbsolutePath(), db.getPath());
        assertEquals(1, db.getVersion());
        // Counts entries in sqlite_master that are tables named Vault; exactly one is expected.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "Vault"});
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void saveGetUpdateDeleteAndKeptAcrossStarts() throws Exception {
        Vault v = vault("Ab3dEf7h.vlt");
        Vault.save(app, v);
        // Looking up an unknown file name returns null rather than throwing.
        assertNull(Vault.getVault(app, "unknown.vlt"));

        // Setting the device up again mid-test plays the part of a new start; the saved row must
        // still be found afterwards.
        TestSupport.device();
        Vault got = Vault.getVault(app, "Ab3dEf7h.vlt");
        assertEquals("photo.jpg", got.getDisplayName());
        assertEquals(0, got.getFileType());
        assertEquals("/p/privateContents/a/Ab3dEf7h.vlt", got.getFilePath());

        // Only the file path and large thumbnail change; the small thumbnail path must survive the
        // update untouched.
        got.setFilePath("/p/privateContents/b/Ab3dEf7h.vlt");
        got.setLargeThumbnailPath("/p/thumbnails/b/lrg_Ab3dEf7h.vlt");
        Vault.update(app, got);
        Vault moved = Vault.getVault(app, "Ab3dEf7h.vlt");
        assertEquals("/p/privateContents/b/Ab3dEf7h.vlt", moved.getFilePath());
        assertEquals("/p/thumbnails/b/lrg_Ab3dEf7h.vlt", moved.getLargeThumbnailPath());
        assertEquals("/p/thumbnails/a/sml_Ab3dEf7h.vlt", moved.getSmallThumbnailPath());

        // Deleting returns true once and false when no row is left. Updating a deleted row throws
        // DBOperationException instead of passing silently.
        assertTrue(Vault.deleteVault(app, moved));
        assertNull(Vault.getVault(app, "Ab3dEf7h.vlt"));
        assertFalse(Vault.deleteVault(app, moved));
        try {
            Vault.update(app, moved);
            fail("updated a deleted row");
        } catch (DBOperationException expected) {
        }
    }

    @Test(expected = DBOperationException.class)
    public void saveIntoClosedDatabaseThrows() throws Exception {
        // Once the helper's database is closed, save must raise DBOperationException.
        DBHelper.getInstance(app).closeDB();
        Vault.save(app, vault("Zz9yXx8w.vlt"));
    }

    /**
     * Builds an unsaved image row for the given name with folder "a" paths, prefixing the
     * thumbnail names with lrg_ and sml_.
     */
    private static Vault vault(String name) {
        Vault v = new Vault();
        v.setFileName(name);
        v.setDisplayName("photo.jpg");
        v.setFileType(0);
        v.setFilePath("/p/privateContents/a/" + name);
        v.setParentFolderPath("/p/privateContents/a");
        v.setLargeThumbnailPath("/p/thumbnails/a/lrg_" + name);
        v.setSmallThumbnailPath("/p/thumbnails/a/sml_" + name);
        return v;
    }
}
