/*
 * Checks, under Robolectric, that FileManager turns a file or a Bitmap into stored bytes that
 * differ from the input and restores them exactly. It also checks that the static video methods do
 * the same, and that decryptImage throws after one stored byte is flipped or after the "crypto"
 * preferences are cleared. Every test starts from plain.bin, which setUp writes to the emulated
 * external storage. The helper assertDecryptFails tells a decryption that threw apart from one
 * that silently produced output.
 */
package com.app.common;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.app.TestSupport;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** FileManager encrypts images through the Conceal API and other files with ARC4. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private Application app;
    private File dir;
    /**
     * Shared input for every round trip; results are compared with it byte for byte.
     */
    private final byte[] plain = "a private picture, a private picture, a private picture".getBytes();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.device();
        dir = Environment.getExternalStorageDirectory();
        FileUtils.writeByteArrayToFile(new File(dir, "plain.bin"), plain);
    }

    @Test
    public void imageFileAndBitmapRoundTrip() throws Exception {
        FileManager fm = FileManager.getInstance(app);
        File enc = new File(dir, "enc.vlt"), out = new File(dir, "out.bin");
        assertTrue(fm.encryptImage(new File(dir, "plain.bin"), enc));
        // Only shows that the stored bytes differ from the input, not which cipher produced them.
        assertFalse(Arrays.equals(plain, FileUtils.readFileToByteArray(enc)));
        fm.decryptImage(enc, out);
        assertArrayEquals(plain, FileUtils.readFileToByteArray(out));

        // A 6x4 ARGB bitmap filled red; after the round trip only the width and the pixel at (1,1)
        // are checked.
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File thumb = new File(dir, "lrg_x.vlt");
        assertTrue(fm.encryptImage(bitmap, thumb));
        Bitmap back = fm.decryptImage(thumb);
        assertNotNull(back);
        assertEquals(6, back.getWidth());
        assertEquals(Color.RED, back.getPixel(1, 1));
    }

    @Test
    public void videoRoundTrip() throws Exception {
        File enc = new File(dir, "enc.vlt"), out = new File(dir, "out.mp4");
        FileManager.encryptVideo(new File(dir, "plain.bin"), enc);
        assertFalse(Arrays.equals(plain, FileUtils.readFileToByteArray(enc)));
        FileManager.decryptVideo(enc, out);
        assertArrayEquals(plain, FileUtils.readFileToByteArray(out));
    }

    @Test
    public void wrongKeyOrAlteredDataFailsToDecrypt() throws Exception {
        File enc = new File(dir, "enc.vlt");
        assertTrue(FileManager.getInstance(app).encryptImage(new File(dir, "plain.bin"), enc));
        byte[] stored = FileUtils.readFileToByteArray(enc);
        // Flips the lowest bit of the middle byte and writes the result to a separate file, so enc
        // itself stays intact for the second half of the test.
        stored[stored.length / 2] ^= 1;
        File altered = new File(dir, "altered.vlt");
        FileUtils.writeByteArrayToFile(altered, stored);
        assertDecryptFails(altered);

        // Clearing the "crypto" preferences and nulling the singleton field makes the next
        // getInstance build a new FileManager, which must then fail to decrypt the file written
        // before the reset.
        app.getSharedPreferences("crypto", Context.MODE_PRIVATE).edit().clear().commit();
        TestSupport.reset("com.app.common.FileManager", "instance");
        assertDecryptFails(enc);
    }

    /**
     * Returns quietly if decryptImage throws anything; otherwise it fails, naming the output size
     * and whether that output equals plain.
     */
    private void assertDecryptFails(File enc) throws Exception {
        File out = new File(dir, "out.bin");
        try {
            FileManager.getInstance(app).decryptImage(enc, out);
        } catch (Exception expected) {
            return;
        }
        throw new AssertionError("decrypted " + enc + " to " + out.length() + " bytes, plain: "
                + Arrays.equals(plain, FileUtils.readFileToByteArray(out)));
    }
}
