/*
 * Static helpers for an app that keeps media in hidden per-user directories on external storage.
 * They resolve and create those directories, map a stored file to its thumbnail path, and hide or
 * unhide files by renaming them to a leading-dot, ".bak"-suffixed form. Files are classified by
 * MIME type once that hidden form is stripped. Image loading reads the bounds first, picks a
 * power-of-two sample size, then decodes, scales and rotates by the EXIF angle, and thumbnails are
 * saved as JPEG. Other helpers cover default shared preferences, vibration, a notification beep,
 * duration formatting, connectivity, email syntax and the current user id, and the class keeps no
 * fields.
 */
package com.app.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.app.common.BitmapServiceLocator;
import com.app.common.SharedPreferencesController;
import com.app.ui.R;
import com.google.android.gms.ads.AdRequest;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Utils {
	/**
	 * Deletes depth-first so each directory is empty before its own delete. It stops at the first
	 * child that cannot be deleted and returns false, leaving the remaining entries in place. A
	 * plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Resolves "<external storage>/.cache/.<base_path><userId>/privateContents". If the per-user
	 * base is missing but the shared base without an id exists, it is renamed to the per-user one,
	 * and if that rename fails the shared base's child is used instead. Only when neither base
	 * exists is the child created, and null is returned if mkdirs fails. In the first two branches
	 * the child itself is not created. A null userId becomes "", which makes both base paths
	 * equal.
	 */
	public static File toCachedImagesDir(Context context, String userId) {
		userId = userId == null ? "" : userId;
		String basePath = context.getResources().getString(R.string.base_path);
		
		String newBasepath = basePath + userId;
		File dir = null;
		String basedir = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/.cache/." + newBasepath;
		String oldBaseDir = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/.cache/." + basePath;
		
		File fBase = new File(basedir);		
		if (fBase.exists()) {
			dir = new File(fBase, "privateContents");
		} else {
			// Migrate the old directory without user id to the per-user one
			File oldBaseDirFile = new File(oldBaseDir);
			if (oldBaseDirFile.exists()) {
				boolean isChanged = oldBaseDirFile.renameTo(fBase);
				if (isChanged)
					dir = new File(fBase, "privateContents");
				else
					dir = new File(oldBaseDirFile, "privateContents");
			}
			else {
				String pdir = basedir + "/privateContents";
				dir = new File(pdir);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						dir = null;
					}
				}
			}
		}
		
		return dir;
	}

	/**
	 * Same resolution and migration as toCachedImagesDir, but the child is ".privateContents" and
	 * it is never created, so the returned path may not exist.
	 */
	public static File toCachedImagesDirOld(Context context, String userId) {
		userId = userId == null ? "" : userId;
		String basePath = context.getResources().getString(R.string.base_path);
		
		String newBasepath = basePath + userId;
		File dir = null;
		String basedir = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/.cache/." + newBasepath;
		String oldBaseDir = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/.cache/." + basePath;
		
		File fBase = new File(basedir);		
		if (fBase.exists()) {
			dir = new File(fBase, ".privateContents");
		} else {
			// Migrate the old directory without user id to the per-user one
			File oldBaseDirFile = new File(oldBaseDir);
			if (oldBaseDirFile.exists()) {
				boolean isChanged = oldBaseDirFile.renameTo(fBase);
				if (isChanged)
					dir = new File(fBase, ".privateContents");
				else
					dir = new File(oldBaseDirFile, ".privateContents");
			}
			else {
				dir = new File(basedir + "/.privateContents");
			}
		}
		
		return dir;
	}

	/**
	 * Doubles the sample size while both halved dimensions still exceed the request. For example,
	 * a 4000x3000 image with a 500x500 request gives halves of 2000x1500: at size 2 that is
	 * 1000x750, both above 500, so the size becomes 4; at 4 the height is 375, so the loop stops
	 * and the result is 4. The image then decodes to 1000x750, still no smaller than requested.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image already within the request on both sides keeps size 1, so it is never
		// upsampled.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while (((halfHeight / inSampleSize) > reqHeight)
					&& ((halfWidth / inSampleSize) > reqWidth)) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes at full size with no sampling. It returns null when the file cannot be opened or
	 * BitmapFactory cannot decode it.
	 */
	public static Bitmap decodeSampledBitmapFromFile(File file) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		try {
			FileInputStream bis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(bis, null, options);
			
			bis.close();

		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Strips the hidden form, then maps the extension to a MIME type. When no type is known, the
	 * extension itself is tested. For example, ".photo.jpg.bak" becomes "photo.jpg", extension
	 * "jpg", type "image/jpeg", and so IMAGE. A null or missing file, or a name that strips to
	 * empty, gives UNDEFINED, as does any non-media type. The temporary File only builds a URI and
	 * is never created.
	 */
	public static int getHiddenFileType(File file) {
		int fileType = Constants.FILE_TYPE_UNDEFINED;
		if (file != null && file.exists()) {
			File dir = file.getParentFile();
			String fileNewName = file.getName();
			fileNewName = removePrivatePreAndPostFix(fileNewName);
			if (fileNewName == null || fileNewName.equals(""))
				return fileType;
			File tempFile = new File(dir, fileNewName);
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri
					.fromFile(tempFile).toString());
			String mimetype = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);
			if (mimetype == null) {
				mimetype = extension;
			}
			mimetype = mimetype.toLowerCase();
			if (mimetype.startsWith("video"))
				fileType = Constants.FILE_TYPE_VIDEO;
			else if (mimetype.startsWith("image"))
				fileType = Constants.FILE_TYPE_IMAGE;
			else if (mimetype.startsWith("audio"))
				fileType = Constants.FILE_TYPE_AUDIO;
		}
		return fileType;
	}

	
	/**
	 * Same lookup as getHiddenFileType, but it returns the MIME string itself. An unknown type
	 * yields the lower-cased extension, and a missing file yields "".
	 */
	public static String getHiddenFileMimeType(File file) {
		String mimetype = "";
		if (file != null && file.exists()) {
			File dir = file.getParentFile();
			String fileNewName = file.getName();
			fileNewName = removePrivatePreAndPostFix(fileNewName);
			if (fileNewName == null || fileNewName.equals(""))
				return mimetype;
			File tempFile = new File(dir, fileNewName);
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri
					.fromFile(tempFile).toString());
			mimetype = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);
			if (mimetype == null) {
				mimetype = extension;
			}
			mimetype = mimetype.toLowerCase();
			if (mimetype == null || mimetype.equals(""))
				mimetype = "";

		}
		return mimetype;
	}

	/**
	 * A null file gives "" rather than null.
	 */
	public static String removePrivateFilePreAndPostFix(File file) {
		String fileNewName = "";
		if (file != null) {
			fileNewName = file.getName();
			fileNewName = removePrivatePreAndPostFix(fileNewName);
		}
		return fileNewName;
	}
	
	/**
	 * Removes one leading dot and one trailing ".bak" independently, so a name with only one of
	 * them still loses it. For example, ".a.jpg.bak" becomes "a.jpg" and ".nomedia" becomes
	 * "nomedia". Null and empty input are returned unchanged.
	 */
	public static String removePrivatePreAndPostFix(String fileNewName) {

		if (fileNewName != null && !fileNewName.equals("")) {

			if (fileNewName.startsWith(".")) {
				fileNewName = fileNewName.substring(1, fileNewName.length());
			}

			if (fileNewName.endsWith(".bak")) {
				fileNewName = fileNewName.substring(0, fileNewName.length()
						- ".bak".length());
			}
		}

		return fileNewName;
	}

	/**
	 * Recycles the bitmap whether or not the save succeeded, so callers must not touch it
	 * afterwards.
	 */
	public static boolean saveBitmapToFile(File thumbnailFile, Bitmap bit) {

		boolean result = saveBitmapToFileWithOutRecycle(thumbnailFile, bit);
		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
		}
		return result;
	}

	/**
	 * Writes JPEG at quality 90. It returns false for a null or recycled bitmap, a null target, a
	 * directory target or a target with no parent.
	 */
	public static boolean saveBitmapToFileWithOutRecycle(File thumbnailFile,
			Bitmap bit) {
		boolean result = false;
		if (bit == null || bit.isRecycled() || thumbnailFile == null
				|| thumbnailFile.isDirectory()) {
			return result;
		}
		File parentDir = thumbnailFile.getParentFile();
		if (parentDir != null) {
			// Missing parent directories are created here. If that fails, opening the stream
			// throws FileNotFoundException and the method returns false.
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
		} else {
			return result;
		}
		try {
			OutputStream fOut = new FileOutputStream(thumbnailFile);
			try {
				bit.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
				fOut.flush();
			} finally {
				fOut.close();
			}
			result = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * An empty userId makes the split marker plain "/.privateContents".
	 */
	public static File mapToThumbnailDir(Context context, File privateShownDir) {
		return mapToThumbnailDir(context, privateShownDir,"");
	}

	/**
	 * String.split treats the marker as a regular expression, so the dot and any characters in
	 * userId act as a pattern. The path must contain the marker with text after it, otherwise
	 * paths[1] throws ArrayIndexOutOfBoundsException. For example,
	 * ".../.cache/.xu1/.privateContents/trip" with userId "" maps to
	 * ".../.cache/.xu1/.thumbnails/trip". The mapped directory is created only when the input is a
	 * directory, while a file only gets its mapped path.
	 */
	public static File mapToThumbnailDir(Context context, File privateShownDir, String userId) {
		File thumbnailFile = null;
		String[] paths = privateShownDir.getAbsolutePath().split(userId + "/.privateContents");
		StringBuilder b = new StringBuilder();
		b.append(paths[0]).append(userId + "/.thumbnails").append(paths[1]);
		thumbnailFile = new File(b.toString());
		if (privateShownDir.isDirectory()) {
			if (!thumbnailFile.exists()) {
				thumbnailFile.mkdirs();
			}
		}
		return thumbnailFile;
	}
	
	/**
	 * Same mapping for the undotted layout that toCachedImagesDir creates, with "privateContents"
	 * mapped to "thumbnails".
	 */
	public static File mapToThumbnailDirWithoutDot(File privateShownDir, String userId) {
		File thumbnailFile = null;
		String[] paths = privateShownDir.getAbsolutePath().split(userId + "/privateContents");
		StringBuilder b = new StringBuilder();
		b.append(paths[0]).append(userId + "/thumbnails").append(paths[1]);
		thumbnailFile = new File(b.toString());
		if (privateShownDir.isDirectory()) {
			if (!thumbnailFile.exists()) {
				thumbnailFile.mkdirs();
			}
		}
		return thumbnailFile;
	}
	
	/**
	 * Same mapping as the Context overload, for callers without a Context.
	 */
	public static File mapToThumbnailDir(File privateShownDir, String userId) {
		File thumbnailFile = null;
		String[] paths = privateShownDir.getAbsolutePath().split(userId + "/.privateContents");
		StringBuilder b = new StringBuilder();
		b.append(paths[0]).append(userId + "/.thumbnails").append(paths[1]);
		thumbnailFile = new File(b.toString());
		if (privateShownDir.isDirectory()) {
			if (!thumbnailFile.exists()) {
				thumbnailFile.mkdirs();
			}
		}
		return thumbnailFile;
	}
	
	public static File mapToPrivateDir(Context context, File privateShownDir) {
		return mapToPrivateDir(context, privateShownDir,"");
	}
	
	/**
	 * Returns the input directory as it is, whatever the context and userId.
	 */
	@SuppressWarnings("unused")
	public static File mapToPrivateDir(Context context, File privateShownDir,String userId) {		
		return privateShownDir;
	}

	/**
	 * Reverses the dotted thumbnail mapping and returns null when the mapped content file does not
	 * exist. The path must contain "/.thumbnails" with text after it.
	 */
	public static File mapThumbnailToActualFile(File thumbnailFile) {
		File actualFile = null;
		String[] paths = thumbnailFile.getAbsolutePath().split("/.thumbnails");
		StringBuilder b = new StringBuilder();
		b.append(paths[0]).append("/.privateContents").append(paths[1]);
		actualFile = new File(b.toString());
		if (actualFile.exists() == false) {
			actualFile = null;
		}
		return actualFile;
	}

	/**
	 * Undotted mapping from a content file to its thumbnail path. Nothing is checked or created
	 * here; saveBitmapToFileWithOutRecycle makes the parent when writing.
	 */
	public static File mapActualFileToThumbnail(File actualFile) {
		File thumbnailFile = null;
		String[] paths = actualFile.getAbsolutePath().split("/privateContents");
		StringBuilder b = new StringBuilder();
		b.append(paths[0]).append("/thumbnails").append(paths[1]);
		thumbnailFile = new File(b.toString());
		return thumbnailFile;
	}

	/**
	 * Puts the prefix before the file name inside the mapped directory. For example,
	 * ".../privateContents/a/b.jpg" with "sml_" becomes ".../thumbnails/a/sml_b.jpg".
	 */
	public static File mapActualFileToThumbnailWithOutDot(File actualFile, String prefix) {
		File thumbnailFile = null;
		String[] paths = actualFile.getAbsolutePath().split("/privateContents");
		StringBuilder b = new StringBuilder();
		b.append(paths[0]).append("/thumbnails").append(paths[1]);
		thumbnailFile = new File(b.toString());
		File newThumbnailFile = new File(thumbnailFile.getParentFile(), prefix + thumbnailFile.getName());
		return newThumbnailFile;
	}
	
	public static File mapActualFileToSmallThumbnailWithOutDot(File actualFile){
		return mapActualFileToThumbnailWithOutDot(actualFile, "sml_");
	}
	public static File mapActualFileToLargeThumbnailWithOutDot(File actualFile){
		return mapActualFileToThumbnailWithOutDot(actualFile, "lrg_");
	}

	/**
	 * Dotted mapping with ".lrg" appended, so ".../.privateContents/a/b.jpg" gives
	 * ".../.thumbnails/a/b.jpg.lrg".
	 */
	public static File mapActualFileToLargeThumbnail(File actualFile) {
		File thumbnailFile = null;
		String[] paths = actualFile.getAbsolutePath()
				.split("/.privateContents");
		StringBuilder b = new StringBuilder();
		// When the marker is absent, reading paths[1] throws only after the first two appends have
		// run. The exception is caught, so the result is the whole original path followed by
		// "/.thumbnails".
		try {
			b.append(paths[0]).append("/.thumbnails")
					.append(paths[1] + ".lrg");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		thumbnailFile = new File(b.toString());
		return thumbnailFile;
	}

	/**
	 * Reads the app's default shared preferences. As with SharedPreferences in general, a value
	 * stored under the key with another type throws ClassCastException.
	 */
	public static String getPreferenceStringValue(Context context, String key,
			String defaultValue) {
		String returnValue = defaultValue;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		returnValue = prefs.getString(key, defaultValue);
		return returnValue;
	}

	public static boolean getPreferenceBooleanValue(Context context,
			String key, boolean defaultValue) {
		boolean returnValue = defaultValue;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		returnValue = prefs.getBoolean(key, defaultValue);
		return returnValue;
	}

	/**
	 * Stores value under key. The return is the result of the synchronous commit.
	 */
	public static boolean savePreferenceBooleanValue(Context context,
			String key, boolean value) {
		boolean returnValue = value;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, value);
		returnValue = ed.commit();
		return returnValue;
	}

	public static int getPreferenceIntValue(Context context, String key,
			int defaultValue) {
		int returnValue = defaultValue;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		returnValue = prefs.getInt(key, defaultValue);
		return returnValue;
	}

	/**
	 * Vibrates for a fixed 500 ms.
	 */
	public static void vibrate(Activity activity) {
		Vibrator v = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(500);
	}

	/**
	 * The null check lets a context with no vibrator service return without doing anything. The
	 * duration is in milliseconds.
	 */
	public static void vibrate(Context context, long miliSeconds) {
		Vibrator v = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null)
			v.vibrate(miliSeconds);
	}

	/**
	 * Plays the notification sound at the given music volume and sets the user's level back once
	 * it has played. The player is made on the main thread, whose looper outlives a service's
	 * worker thread, so that it hears its completion and is released then.
	 */
	public static void beep(final Context context, int volume) {
		final AudioManager mAudioManager = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE));
		// This changes the music stream volume without showing UI.
		final int userVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		final Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				MediaPlayer mediaPlayer = MediaPlayer.create(
						context.getApplicationContext(), notification);
				// With no sound to play there is no player.
				if (mediaPlayer == null) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, userVolume, 0);
					return;
				}
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The player is released before the volume is restored. Only this listener
						// holds the player once start has been called.
						mp.release();
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, userVolume, 0);
					}
				});
				mediaPlayer.start();
			}
		});
	}

	/**
	 * Looks up a resource by name and type, such as a drawable name with "drawable", in the app's
	 * own package. The identifier lookup returns 0 when nothing matches.
	 */
	public static int getResourceId(String sourceName, String resDirectory,Context context) {
		String pkgName = context.getPackageName();
		int resId = context.getResources().getIdentifier(sourceName,
				resDirectory, pkgName);
		return resId;
	}

	/**
	 * Throws for a null or missing file. If ExifInterface cannot read the file, exif stays null
	 * and reading the tag throws NullPointerException, which the four-argument decode treats like
	 * any other failure. Only the three plain rotation tags map to an angle, so flipped or
	 * transposed orientations give 0.
	 */
	public static int getImageAngle(File file) throws Exception {
		if (file == null || file.exists() == false) {
			throw new Exception("File is null or does not exits.");
		}

		int angle = 0;

		ExifInterface exif = null;

		try {
			exif = new ExifInterface(file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}

		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);

		if (orientation == ExifInterface.ORIENTATION_NORMAL) {

		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			angle = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			angle = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			angle = 270;
		}

		return angle;
	}

	public static Bitmap decodeSampledBitmapFromFile(File file, int angle,
			int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		// For a quarter turn the request is made landscape before decoding, because the rotation
		// at the end swaps the sides. For example, a 300x400 request with angle 90 becomes
		// 400x300, is scaled to 400x300 and then rotated into a 300x400 result.
		if (angle == 90 || angle == 270) {
			if (reqWidth < reqHeight) {
				int rw = reqWidth;
				reqWidth = reqHeight;
				reqHeight = rw;
			}
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			FileInputStream bis = new FileInputStream(file);
			// The first pass reads only the bounds. If it fails, the bounds stay unset and the
			// sample size falls back to 1.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bis, null, options);
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		options.inJustDecodeBounds = false;

		try {

			FileInputStream bis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(bis, null, options);
			bis.close();

			if (bitmap == null) {
				return null;
			}
			int srcWidth = bitmap.getWidth();
			int srcHeight = bitmap.getHeight();

			// Each axis is scaled on its own to hit the request exactly, so the aspect ratio is
			// not kept. For example, a 1000x750 decode with a 400x300 request scales by 0.4 on
			// both axes, while a 400x400 request would scale by 0.4 and about 0.533.
			float scalex = (float) reqWidth / (float) srcWidth;
			float scaley = (float) reqHeight / (float) srcHeight;
			float srcWidthBasedOnPropotion = scalex * srcWidth;
			float srcHeightBasedOnPropotion = scaley * srcHeight;
			float moveX = (reqWidth - srcWidthBasedOnPropotion) / 2;
			float moveY = (reqHeight - srcHeightBasedOnPropotion) / 2;

			Matrix matrix = new Matrix();
			matrix.postScale(scalex, scaley);

			matrix.postTranslate(moveX, moveY);
			matrix.postRotate(angle);

			Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, srcWidth,
					srcHeight, matrix, true);
			// recycle Bitmap
			if (scaledBitmap != bitmap) {
				if (bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
			}

			bitmap = null;
			bitmap = scaledBitmap;

		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	// Crops a centered region of the requested size when the bitmap is large enough
	public static Bitmap extractSmallerBitmap(Bitmap bitmap, int newWidth,
			int newHeight) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		Bitmap scaledBitmap = null;
		// For example, an 800x600 bitmap cut to 400x400 starts at x 200 and y 100. A smaller
		// source is returned as the same instance, so callers cannot assume a copy.
		if (srcWidth >= newWidth && srcHeight >= newHeight) {
			int xBegin = srcWidth / 2 - newWidth / 2;
			int yBegin = srcHeight / 2 - newHeight / 2;
			scaledBitmap = Bitmap.createBitmap(bitmap, xBegin, yBegin,
					newWidth, newHeight, null, true);
		} else {
			scaledBitmap = bitmap;
		}

		return scaledBitmap;
	}

	/**
	 * Computes one thumbnail cell. With several columns it uses the display's longer side,
	 * subtracts the margin and one spacing per column, then divides by the column count. For
	 * example, with a 1920 px longer side, a 16 px margin, 3 columns and 8 px spacing, the width
	 * is (1920 - 16 - 24) / 3 = 626. The height is 200 dp converted to pixels, for example 400 px
	 * at density 2.
	 */
	public static Point getSamllerThumbnailSize(Activity activity) {
		Point point = null;
		Resources r = activity.getResources();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int margin = (int) r
				.getDimension(R.dimen.folder_view_gallery_item_margin);
		// The column count always comes from the landscape integer resource, whatever the current
		// orientation.
		int numberOfColumns = r
				.getInteger(R.integer.folder_view_number_of_columns_in_landscape);

		if (numberOfColumns > 1) {
			// Use the landscape width
			if (metrics.widthPixels < metrics.heightPixels) {
				width = metrics.heightPixels;
			}
			int horzontalSpacing = (int) r
					.getDimension(R.dimen.folder_view_gallery_item_horizontal_spacing);
			width = width - margin - numberOfColumns * horzontalSpacing;
		} else {
			width = width - margin;
		}
		width = width / numberOfColumns;
		int reqWidth = width;

		int heightDp = 200;
		int reqHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, heightDp, r.getDisplayMetrics());

		Logger.i("WxH", "width,height - " + reqWidth + "," + reqHeight);
		point = new Point();
		point.set(reqWidth, reqHeight);
		return point;
	}

	/**
	 * Returns null for a null or missing file. Videos get the system's MINI_KIND frame, which
	 * ignores the requested size. Images are decoded by the angle-aware overload.
	 */
	public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth,
			int reqHeight, boolean video) {
		Bitmap bitmap = null;
		if (file != null && file.exists()) {
			if (video == true) {
				bitmap = ThumbnailUtils.createVideoThumbnail(
						file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
			} else {
				int angle = 0;
				try {
					angle = getImageAngle(file);
				} catch (Exception e) {
					e.printStackTrace();
					return bitmap;
				}

				bitmap = decodeSampledBitmapFromFile(file, angle, reqWidth,
						reqHeight);
			}
		}
		return bitmap;
	}

	/**
	 * Anything whose type is not an image counts as video, including audio and unknown extensions,
	 * so "notes.txt" gives true. The file must not be null.
	 */
	public static boolean isVideo(File file) {
		String fileName = removePrivateFilePreAndPostFix(file);
		File f = new File(file.getParentFile(), fileName);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f)
				.toString());
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);
		if (mimetype == null) {
			mimetype = extension;
		}
		mimetype = mimetype.toLowerCase();
		boolean isVideo = true;
		if (mimetype.indexOf("image") > -1) {
			isVideo = false;
		}
		return isVideo;
	}
	
	/**
	 * Classifies the file the same way as isVideo. Non-images are accepted only if a MICRO_KIND
	 * video frame can be made. Images are decoded with a sample size aimed at 10x10 to keep the
	 * check cheap. Either test bitmap is recycled at once, and the result is true only if one was
	 * produced. The stripped name is used only for classification, while decoding reads the real
	 * file.
	 */
	public static boolean checkFileIsValidBitmap(File file) {
		String fileName = removePrivateFilePreAndPostFix(file);
		File f = new File(file.getParentFile(), fileName);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f)
				.toString());
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);
		if (mimetype == null) {
			mimetype = extension;
		}
		mimetype = mimetype.toLowerCase();
		boolean isVideo = true;
		if (mimetype.indexOf("image") > -1) {
			isVideo = false;
		}
		boolean retVal = false;
		if (isVideo) {
			Bitmap bMap = ThumbnailUtils.createVideoThumbnail(
					file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
			if (bMap != null) {
				bMap.recycle();
				retVal = true;
			}
		} else {
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				FileInputStream bis = new FileInputStream(file);
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(bis, null, options);
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			options.inSampleSize = calculateInSampleSize(options, 10, 10);
			options.inJustDecodeBounds = false;
			try {
				FileInputStream bis = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(bis, null, options);
				bis.close();
				if (bitmap == null) {
					retVal = false;
				} else {
					bitmap.recycle();
					retVal = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Renames to "." + name + ".bak" in the same directory, then hides each child of a directory.
	 * For example, "trip" becomes ".trip.bak" and its "a.jpg" becomes ".a.jpg.bak". A name already
	 * hidden gains another layer, so ".a.jpg.bak" becomes "..a.jpg.bak.bak". The first child that
	 * fails returns false, leaving src and earlier children renamed.
	 */
	public static boolean hideAll(File src) throws IOException {

		boolean result = false;

		String fileName = src.getName();
		File renamedFile = new File(src.getParentFile(), "." + fileName
				+ ".bak");

		boolean isRenamed = src.renameTo(renamedFile);
		if (!isRenamed) {
			Logger.e("Rename fail", "Fail to rename file "
					+ src.getAbsolutePath());
		} else {
			if (renamedFile.isDirectory()) {
				File[] files = renamedFile.listFiles();
				for (File file : files) {
					boolean result1 = hideAll(file);
					if (result1 == false) {
						return result;
					}
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Reverses hideAll one layer at a time, removing one dot and one ".bak". A name that strips to
	 * itself is not renamed but its children are still visited. A rename failure returns false at
	 * once. Children are read from the renamed directory, so the parent must be renamed before
	 * they are visited.
	 */
	public static boolean unhideAll(File src) {
		boolean result = false;
		File renamedFile;

		String fileName = removePrivateFilePreAndPostFix(src);
		renamedFile = new File(src.getParentFile(), fileName);

		if (src.compareTo(renamedFile) != 0) {
			boolean isRenamed = src.renameTo(renamedFile);
			if (!isRenamed) {
				System.out.println("Fail to rename file "
						+ src.getAbsolutePath());
				return result;
			}
		} else {
			renamedFile = src;
		}
		if (renamedFile.isDirectory()) {
			File[] files = renamedFile.listFiles();
			for (File file : files) {
				boolean result1 = unhideAll(file);
				if (result1 == false) {
					return result;
				}
			}
		}
		return true;
	}

	/**
	 * The order of the checks matters. "apk" wins first, an "mp4" extension counts as video even
	 * without a known type, and doc or docx are matched before image. The chosen prefix plus
	 * "small", such as "video_small", is the key passed to the locator. The name is not stripped
	 * of its hidden form, so ".a.pdf.bak" has extension "bak" and gets "misc_small". Any exception
	 * is logged and gives null.
	 */
	public static Bitmap getFileIconBitmap(Context context,
			BitmapServiceLocator bitmapServiceLocator, File file) {
		Bitmap bitmap = null;
		try {
			String bitmapNamePrefix = "";
			String extension = MimeTypeMap
					.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String mimetype = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);
			if (mimetype == null) {
				mimetype = extension;
			}
			mimetype = mimetype.toLowerCase();

			if (extension.equalsIgnoreCase("apk")) {
				bitmapNamePrefix = "apk_";
			} else if (mimetype.indexOf("audio") > -1) {
				bitmapNamePrefix = "audio_";
			} else if (mimetype.indexOf("video") > -1
					|| extension.equalsIgnoreCase("mp4")) {
				bitmapNamePrefix = "video_";
			} else if (extension.equalsIgnoreCase("doc")
					|| extension.equalsIgnoreCase("docx")) {
				bitmapNamePrefix = "doc_";
			} else if (mimetype.indexOf("image") > -1) {
				bitmapNamePrefix = "image_";
			} else if (extension.equalsIgnoreCase("pdf")) {
				bitmapNamePrefix = "pdf_";
			} else if (extension.equalsIgnoreCase("ppt")) {
				bitmapNamePrefix = "ppt_";
			} else if (mimetype.indexOf("text") > -1) {
				bitmapNamePrefix = "text_";
			} else if (extension.equalsIgnoreCase("xls")
					|| extension.equalsIgnoreCase("xlsx")) {
				bitmapNamePrefix = "xls_";
			} else if (extension.equalsIgnoreCase("zip")) {
				bitmapNamePrefix = "zip_";
			} else {
				bitmapNamePrefix = "misc_";
			}

			bitmapNamePrefix = bitmapNamePrefix + "small";

			bitmap = bitmapServiceLocator
					.getDrawableCachedBitmap(bitmapNamePrefix);
		}catch(Exception e){
			Logger.i("Bitmap loading error", e.toString());
		}

		return bitmap;
	}

	/**
	 * Walks a tree, generating an icon for each file. A directory reports true whatever its
	 * children return, a single file reports generateIcon's result, and a null or missing file
	 * gives false.
	 */
	public static boolean generateIcons(Context context, File file) {
		boolean result = false;
		if (file != null && file.exists()) {
			if (file.isFile()) {
				result = generateIcon(context, file);
			} else {
				File[] files = file.listFiles();
				for (File f : files) {
					generateIcons(context, f);
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * The context must be an Activity, because it is cast both for the thumbnail size and for the
	 * UI-thread toast. Files that are neither image nor video return false without decoding. A
	 * successful decode is saved at the undotted thumbnail path.
	 */
	private static boolean generateIcon(Context context, File file) {
		boolean result = false;
		if (file != null && file.isDirectory() == false) {
			String fileName = removePrivateFilePreAndPostFix(file);
			File f = new File(file.getParentFile(), fileName);
			String extension = MimeTypeMap
					.getFileExtensionFromUrl(Uri.fromFile(f).toString());
			String mimetype = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);
			if (mimetype == null) {
				mimetype = extension;
			}
			mimetype = mimetype.toLowerCase();

			boolean isVideo = true;
			if (mimetype.indexOf("image") > -1) {
				isVideo = false;
			} else if (!(mimetype.indexOf("video") > -1)) {
				return false;
			}
			Point p = Utils.getSamllerThumbnailSize((Activity) context);
			final Bitmap bitmap = decodeSampledBitmapFromFile(file, p.x, p.y,
					isVideo);

			if (bitmap == null) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Message
								.showToast(context,
										"Fail to generate icon from invalid content.");
					}
				}); 
				result = false;
			} else {
				File thumbnailFile = mapActualFileToThumbnail(file);
				result = saveBitmapToFile(thumbnailFile, bitmap);

				// saveBitmapToFile has already recycled the bitmap, so this check only guards
				// against a second recycle.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		return result;
	}

	/**
	 * Builds the path from basedir down to currDir as "a/b/c", with the hidden form removed from
	 * each name. For example, basedir /b and currDir /b/.trip.bak/.day1.bak give "trip/day1".
	 * currDir must lie under basedir, or the upward walk reaches a null parent and throws
	 * NullPointerException. Null input, files or equal directories give "".
	 */
	public static String extractSubTitle(File basedir, File currDir) {
		String subTitle = "";
		if (basedir == null || basedir.isFile() == true || currDir == null
				|| currDir.isFile() == true || basedir.equals(currDir)) {
			return subTitle;
		}

		File tempfile = currDir;
		String dirName = tempfile.getName();
		// Names longer than five characters are taken to be in hidden form and always lose their
		// first character and last four, so ".trip.bak" gives "trip" and "holidays" gives "olid".
		// Shorter names strip the dot and ".bak" only where present.
		if (dirName.length() > 5) {
			dirName = dirName.substring(1,
					dirName.length() - ".bak".length());
		} else {

			if (dirName.startsWith(".")) {
				dirName = dirName.substring(1, dirName.length());
			}

			if (dirName.endsWith(".bak")) {
				dirName = dirName.substring(0, dirName.length()
						- ".bak".length());
			}
		}
		tempfile = tempfile.getParentFile();

		// A direct child of basedir yields just its own name.
		if (basedir.equals(tempfile) == false) {

			// Prepend each parent directory name up to the base directory
			subTitle = dirName;
			while (true) {
				if (basedir.equals(tempfile)) {
					break;
				}
				dirName = tempfile.getName();
				if (dirName.length() > 5) {
					dirName = dirName.substring(1, dirName.length()
							- ".bak".length());
				} else {

					if (dirName.startsWith(".")) {
						dirName = dirName.substring(1, dirName.length());
					}

					if (dirName.endsWith(".bak")) {
						dirName = dirName.substring(0, dirName.length()
								- ".bak".length());
					}
				}
				subTitle = dirName + "/" + subTitle;
				tempfile = tempfile.getParentFile();
			}
		} else {
			subTitle = dirName;
		}

		return subTitle;
	}

	/**
	 * An authenticated user's id always wins. Otherwise loginMode 0 reads the stored id for
	 * userName, 2 gives "", and any other value gives null.
	 */
	public static String getUserId(Context context, String userName,
			int loginMode) {

		ParseUser user = ParseUser.getCurrentUser();
		String userObjectIdString = null;
		if (user != null && user.isAuthenticated()) {
			userObjectIdString = user.getObjectId();
		} else if (loginMode == Constants.LOGIN_MODE_OFFLINE) {
			// Each user name has its own stored entry under "USER_OBJECT_ID_" followed by that
			// name.
			SharedPreferencesController sp = SharedPreferencesController
					.getInstance(context);
			userObjectIdString = sp
					.getValueFromShPreferences("USER_OBJECT_ID_"
							+ userName);
		} else if (loginMode == Constants.LOGIN_MODE_SKIP) {
			userObjectIdString = "";
		}

		return userObjectIdString;
	}

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Counts a network that is still connecting, so true does not mean traffic can flow yet.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Null and empty give false. Otherwise the whole string must match Android's EMAIL_ADDRESS
	 * pattern, since matches is used rather than find.
	 */
	public final static boolean isValidEmail(String target) {
		if (target == null) {
			return false;
		} else {
			if (target.equals("")) {
				return false;
			}
			return Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	/**
	 * Splits the value into whole hours, minutes and seconds, dropping the leftover milliseconds.
	 * Hours appear only when non-zero and are unpadded, while minutes and seconds are padded to
	 * two digits. For example, 3,725,000 gives hr 1, rem 125,000, min 2 and sec 5, so "1:02:05",
	 * and 65,000 gives "01:05".
	 */
	public static String formatMillis(int millis) {
		String result = "";
		int hr = millis / (3600 * 1000);
		int rem = millis % (3600 * 1000);
		int min = rem / (60 * 1000);
		rem = rem % (60 * 1000);
		int sec = rem / 1000;

		if (hr > 0) {
			result = result + hr + ":";
		}
		if (min >= 0) {
			if (min > 9) {
				result = result + min + ":";
			} else {
				result = result + "0" + min + ":";
			}
		}
		if (sec > 9) {
			result = result + sec;
		} else {
			result = result + "0" + sec;
		}

		return result;
	}

	/**
	 * Builds a default ad request with no extra targeting.
	 */
	public static AdRequest getGoogleAdRequest() {
		AdRequest.Builder adRequestBuilder  = new AdRequest.Builder();
	
		return adRequestBuilder.build();

	}

	/**
	 * Shows the string resource as a long toast.
	 */
	public static void showToast(Context context, int resourceId) {
		Toast.makeText(context, context.getString(resourceId), Toast.LENGTH_LONG).show();
	}

	/**
	 * Classifies by extension alone, so the file need not exist and no hidden form is stripped.
	 * Unknown or non-media types give NON_MEDIA, never UNDEFINED.
	 */
	public static int getFileType(File file) {

		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(
				file).toString());
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);
		if (mimetype == null) {
			mimetype = extension;
		}
		mimetype = mimetype.toLowerCase();
		if (mimetype.startsWith("video"))
			return Constants.FILE_TYPE_VIDEO;
		else if (mimetype.startsWith("image"))
			return Constants.FILE_TYPE_IMAGE;
		else if (mimetype.startsWith("audio"))
			return Constants.FILE_TYPE_AUDIO;
		
		return Constants.FILE_TYPE_NON_MEDIA;
	}

	public static int getFileTypeFromFilePath(String filePath) {

		// Strips the hidden form first, so ".clip.mp4.bak" is classified as "clip.mp4".
		File tempFile = new File(filePath);
		String fileName = removePrivatePreAndPostFix(tempFile.getName());
		File file = new File(tempFile.getParentFile(), fileName);
		return getFileType(file);
	}

	/**
	 * Returns the extension with its dot, taken after the hidden form is removed, so ".a.jpg.bak"
	 * gives ".jpg". A name with no dot, or a null file, gives "".
	 */
	public static String getFileExtension(File file) {
		if (file == null) {
			return "";
		}
		String fileName = file.getName();
		fileName = removePrivatePreAndPostFix(fileName);
		int lastIndex = fileName.lastIndexOf(".");
		if (lastIndex == -1) {
			return "";
		}
		String extension = "";
		try {
			extension = fileName.substring(lastIndex, fileName.length());
		} catch (Exception e) {
			e.printStackTrace();
			extension = "";
		}
		return extension;
	}
	/**
	 * 
	 * @param path path of a MP3 or audio file
	 * @return return bitmap if success or else returns null
	 */
	public static Bitmap getBitmapFromAudioFile(String path) 
	{
		Logger.i("path", path);
		Bitmap b = null;	
		// The retriever is released on every path, including when setDataSource rejects the path.
		MediaMetadataRetriever md = new MediaMetadataRetriever();
		try {
			md.setDataSource(path);
		} catch (IllegalArgumentException iae) {
			release(md);
			return b;
		} catch (Exception e) {
			release(md);
			return b;
		}
		try {
			// No embedded artwork gives null data, and the method returns null.
			byte[] songthumbData = md.getEmbeddedPicture();
			if (songthumbData != null) {
				b = BitmapFactory.decodeByteArray(songthumbData, 0,
						songthumbData.length);
				if (b == null || b.isRecycled()) {
					b = null;
				} 
			}
		} catch (Exception e) {
			// Missing or unreadable artwork yields no bitmap
		}
		release(md);
		return b;
	}

	/**
	 * Swallows exceptions from release so cleanup never hides the method's result.
	 */
	private static void release(MediaMetadataRetriever md) {
		try {
			md.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "<external storage>/temp", creating it if it is missing. The directory is returned
	 * even if mkdirs fails.
	 */
	public static File getTempDir() {
		String tempDirPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/temp";
		File tempDir = new File(tempDirPath);
		if(!tempDir.exists()){
			tempDir.mkdirs();
		}
		return tempDir;
	}
}
