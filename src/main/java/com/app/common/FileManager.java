/*
 * Encrypts and decrypts local files in two independent ways. Images go through a Conceal Crypto
 * built once for the singleton, keyed by a 256-bit key that the keychain keeps in shared
 * preferences and bound to one fixed entity name, so any file written by an encryptImage method is
 * read back by a decryptImage method. Videos go through static methods using a javax.crypto ARC4
 * cipher keyed from a constant string, which need no instance at all. Image encryption reports
 * failure by returning false, while decryption throws Exception for setup and stream-opening
 * failures.
 */
package com.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.app.common.util.Logger;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * @ FileManager is the class that is used whenever any file needed to be written
 * and stored inside the local system.
 * */

public class FileManager {

	/**
	 * Used both as the Cipher transformation and as the SecretKeySpec algorithm. ARC4 is a stream
	 * cipher, so encrypted output is exactly as long as the input.
	 */
	private static final String CIPHER = "ARC4";
    /**
     * Every image method passes this same entity to Conceal, which ties the encrypt and decrypt
     * sides together.
     */
    private static final String ENTITY_NAME = "entity_id";

    private String TAG = "FileManager";
    private Context context = null;
    private SharedPrefsBackedKeyChain keyChain = null;
    private Crypto crypto = null;

    //Secret key to encrypt and decrypt video files.
    private static final String SECRET_KEY_SPEC = "PLACEHOLDER_SECRET_KEY";
    /**
     * Created lazily by getInstance and never reset in this class.
     */
    private static FileManager instance = null;

    private static final int IMAGE_BUFFER_LENGTH = 1024;
    private static final int VIDEO_BUFFER_LENGTH= 8192;

    /**
     * The keychain is built on the application context; the caller's context is kept only in the
     * context field.
     */
    private FileManager(Context context) {
        this.context = context;
        keyChain = new SharedPrefsBackedKeyChain(context.getApplicationContext(), CryptoConfig.KEY_256);
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager(context);
        }
        return instance;
    }

    /**
     * Streams the source through the Conceal cipher in 1 KB chunks and returns true only when the
     * whole source was read and written without an IOException.
     */
    public boolean encryptImage(File srcFile, File destEncryptedFile) {
        boolean success = false;

        // Returns false without touching either file when Conceal cannot run on this device.
        if (crypto == null || (!crypto.isAvailable())) {
            return success;
        }

        OutputStream destOutputStream = null;

        try {
            // Opening the destination creates or truncates it, so a later failure can leave an
            // empty or partial file behind.
            destOutputStream = new BufferedOutputStream(new FileOutputStream(
                    destEncryptedFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return success;
        }

        OutputStream destCipherOutputStream = null;

        try {

            // Everything written to this stream is encrypted with the keychain key under
            // ENTITY_NAME and passed on to the buffered file stream.
            destCipherOutputStream = crypto.getCipherOutputStream(destOutputStream,
                    Entity.create(ENTITY_NAME));
        } catch (IOException e) {
            e.printStackTrace();
            return success;
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
            return success;
        } catch (KeyChainException e) {
            e.printStackTrace();
            return success;
        }

        InputStream inputStream = null;
        try {
            try {

                inputStream = new BufferedInputStream(new FileInputStream(srcFile));
                byte[] data = new byte[IMAGE_BUFFER_LENGTH];

                int r;
                while ((r = inputStream.read(data)) != -1) {
                    destCipherOutputStream.write(data, 0, r);
                }
                // Set only once the loop has reached end of input, so a missing source or read
                // error leaves it false.
                success = true;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (FileNotFoundException e) {
            // A missing source still falls through to the closes below and returns false.
            Logger.i(TAG, "File not found.");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The cipher stream is closed before the file stream so whatever the cipher still holds
        // reaches the file first.
        try {
            destCipherOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            destOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Same contract as the file version, but the bitmap is encoded in memory and encrypted in a
     * single write.
     */
    public boolean encryptImage(Bitmap bitmap, File destEncryptedFile) {
        boolean success = false;

        // A recycled bitmap has no pixel data to compress, so it is rejected before any file is
        // opened.
        if (bitmap == null || bitmap.isRecycled()) {
            Logger.i(TAG, "Can't encrypt and save Null or recycled image.");
            return success;
        }

        if (crypto == null || (!crypto.isAvailable())) {
            return success;
        }

        OutputStream destOutputStream = null;

        try {
            destOutputStream = new BufferedOutputStream(new FileOutputStream(
                    destEncryptedFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return success;
        }

        OutputStream destCipherOutputStream = null;

        try {
            destCipherOutputStream = crypto.getCipherOutputStream(destOutputStream,
                    Entity.create(ENTITY_NAME));
        } catch (IOException e) {
            e.printStackTrace();
            return success;
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
            return success;
        } catch (KeyChainException e) {
            e.printStackTrace();
            return success;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect; the whole encoded image sits in
        // memory as one byte array.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] data = baos.toByteArray();
        try {
            destCipherOutputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            return success;
        }
        try {
            destCipherOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            destOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Close failures are only logged, so true here means the write itself succeeded.
        success = true;
        return success;
    }

    /**
     * @param destFile can <b>not</b> be null or does not have write access.  otherwise exception thrown.
     * @param srcEncryptedFile can <b>not</b> be null or does not have read access. otherwise exception thrown.
     * */
    public void decryptImage(File srcEncryptedFile, File destFile) throws Exception{
        // Decrypts a file made by encryptImage into destFile in 1 KB chunks; every failure to
        // open, set up or copy is rethrown as Exception with a message naming the file or stage.
        if (crypto == null || (!crypto.isAvailable())) {
            throw new Exception("Crypto lib is not available");
        }

        FileInputStream fileEncryptedStream = null;
        InputStream inputCipherStream = null;

        try {
            fileEncryptedStream = new FileInputStream(srcEncryptedFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new Exception(srcEncryptedFile.getAbsolutePath() + " source file not found");
        }

        try {
            // Uses the same entity as the encrypt methods; reading the encrypted stream's header
            // can fail here, reported as IOException.
            inputCipherStream = crypto.getCipherInputStream(fileEncryptedStream,
                    Entity.create(ENTITY_NAME));
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Fail to read the crypto header of " + srcEncryptedFile.getAbsolutePath());
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
            throw new Exception("Fail to initialize Crypto initialization process.");
        } catch (KeyChainException e) {
            e.printStackTrace();
            throw new Exception("Key Chain issue.");
        }

        OutputStream outputStream = null;
        try {
            try {
                // Creates or truncates destFile; the source is already open, so a
                // FileNotFoundException in this block comes from the destination.
                outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
                byte[] data = new byte[IMAGE_BUFFER_LENGTH];

                int r;
                while ((r = inputCipherStream.read(data)) != -1) {
                    outputStream.write(data, 0, r);
                }
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (FileNotFoundException e) {
            Logger.i(TAG, "File not found.");
            throw new Exception(destFile.getAbsolutePath() + " destination file not found.");
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Fail to decrypt " + srcEncryptedFile.getAbsolutePath());
        }

        // The cipher stream is closed before the raw file stream it wraps; failures here are only
        // logged.
        try {
            inputCipherStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fileEncryptedStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param srcEncryptedFile can <b>not</b> be null or does not have read access. otherwise exception thrown.
     * */
    public Bitmap decryptImage(File srcEncryptedFile) throws Exception{
        // Decrypts the whole file into memory and decodes it as an image; setup failures throw,
        // but a read IOException is only logged and the method then returns null.
        if (crypto == null || (!crypto.isAvailable())) {
            throw new Exception("Crypto lib is not available");
        }

        FileInputStream fileEncryptedStream = null;
        InputStream inputCipherStream = null;

        try {
            fileEncryptedStream = new FileInputStream(srcEncryptedFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new Exception(srcEncryptedFile.getAbsolutePath() + " source file not found");
        }

        try {
            inputCipherStream = crypto.getCipherInputStream(fileEncryptedStream,
                    Entity.create(ENTITY_NAME));
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Fail to read the crypto header of " + srcEncryptedFile.getAbsolutePath());
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
            throw new Exception("Fail to initialize Crypto initialization process.");
        } catch (KeyChainException e) {
            e.printStackTrace();
            throw new Exception("Key Chain issue.");
        }

        ByteArrayOutputStream baos = null;
        Bitmap bm = null;
        try {
            try {

                baos = new ByteArrayOutputStream();
                byte[] data = new byte[IMAGE_BUFFER_LENGTH];

                int r;
                while ((r = inputCipherStream.read(data)) != -1) {
                    baos.write(data, 0, r);
                }

                baos.flush();
                // These bytes are already decrypted: they are the encoded image as encryptImage
                // stored it.
                byte[] cipherByteArray = baos.toByteArray();

                // BitmapFactory returns null when the bytes are not a decodable image, so callers
                // must check for null even when no exception was thrown.
                bm = BitmapFactory.decodeByteArray(cipherByteArray, 0, cipherByteArray.length);
                Logger.i(TAG, "Done");
            } finally {
                baos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            inputCipherStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fileEncryptedStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }
	
	/**
	 * @param srcFile = the video file.
	 * @param destEncryptedFile = encrypted target file path.
	 * @throws Exception
	 */
	public static void encryptVideo(File srcFile, File destEncryptedFile) throws Exception {

		// Encrypts with ARC4 under the constant key without Conceal or the singleton, so it can be
		// called before getInstance; any setup or file exception propagates unchanged.
		byte[] buffer = new byte[VIDEO_BUFFER_LENGTH];
		
		Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                SECRET_KEY_SPEC.getBytes(), CIPHER));

        InputStream in = new FileInputStream(srcFile);
        // Encrypted output is the same length as the input: a 10,000-byte video read in 8 KB
        // buffers typically goes through as chunks of 8192 and 1808 bytes and yields a 10,000-byte
        // file.
        OutputStream out = new CipherOutputStream(new FileOutputStream(destEncryptedFile), cipher);
        
        try {
            int r;
            while ((r = in.read(buffer)) != -1) {
                out.write(buffer, 0, r);
            }
        } finally {
            // Closing the CipherOutputStream finishes the cipher and closes the underlying file
            // stream.
            out.close();
            in.close();
        }
	}
	
	/**
	 * @param srcEncryptedFile = the encrypted video file.
	 * @param destFile = decrypted target file path.
	 * @throws Exception
	 */
	public static void decryptVideo(File srcEncryptedFile, File destFile) throws Exception {
		// Reverses encryptVideo: a freshly initialised ARC4 cipher with the same key bytes
		// regenerates the same keystream from its start, so reading the whole file from byte 0
		// restores the original; setup failures are rethrown as Exception with a message.
		byte[] buffer = new byte[VIDEO_BUFFER_LENGTH];
		
		Cipher decipher = null;
		try {
			decipher = Cipher.getInstance(CIPHER);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new Exception("Fail to initialize Decryption initialization process.");
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			throw new Exception("Fail to initialize Decryption scheme.");
		}
		
		try {
			decipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
		            SECRET_KEY_SPEC.getBytes(), CIPHER));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new Exception("Invalid Decryption key.");
		}

        // CipherInputStream decrypts as it reads, so the loop below writes plaintext straight to
        // destFile.
        InputStream in = null;
		try {
			in = new CipherInputStream(new FileInputStream(srcEncryptedFile), decipher);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Exception(srcEncryptedFile.getAbsolutePath() + " source file does not exists.");
		}
        OutputStream out = null;
		try {
			// FileNotFoundException here also covers a destination that cannot be created or
			// opened for writing, and opening it truncates any existing file.
			out = new FileOutputStream(destFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Exception(destFile.getAbsolutePath() + " target file does not exists.");
		}
        
        try {
       
	        int r;
	        while ((r = in.read(buffer)) != -1) {
	            out.write(buffer, 0, r);
	        }
        } catch (IOException e) {
        	e.printStackTrace();
        	// Both streams are closed before the generic Exception is thrown; any output written
        	// so far stays in destFile.
        	out.close();
        	in.close();
        	throw new Exception("Fail to read or write from source or target file.");
        }
        
        // On success, close failures are only logged; the output is closed before the input.
        try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
