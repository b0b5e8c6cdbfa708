/*
 * Hides one gallery photo or video. A constructor finds its media row; then, off the main thread,
 * thumbnails are written to the user's thumbnail folder and the file is moved into the user's
 * private folder under a hidden name, and finally the gallery row is deleted. The four
 * constructors differ in how the row is found (content URI, or file path plus MIME type) and in
 * whether a user id is given. Each leaves mediaFileId and pickedFileName set, or pickedFileName
 * empty when nothing matched, which makes doAction do nothing. doInBackground records its outcome
 * in error, and onPostExecute turns it into a toast, feedback, row deletion and a listener
 * callback.
 */
package com.app.actions;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.DisplayMetrics;

import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.app.common.util.Message;
import com.app.common.util.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class HideMediaAction extends AsyncTask<Object, Object, Object> implements Action {

	Activity activity = null;
	int error = 0;
	ContentResolver contentResolver = null;
	// 0 = photo, 1 = video, 2 = audio
	int fileType = Constants.FILE_TYPE_VIDEO;
	/**
	 * Row id from the media store, -1 until a row is found; used in the delete clause after a
	 * hide.
	 */
	int mediaFileId = -1;
	/**
	 * Stays empty when no row matched or the type was rejected, which makes doAction return
	 * silently.
	 */
	String pickedFileName = "";
	Cursor cursor = null;
	File privateShownDir = null;
	ActionListener actionListener = null;
	/**
	 * Never null after the user-id constructors; passed to the Utils folder mapping.
	 */
	String userId = "";

	/**
	 * Type is chosen by substring of the URI, with "video" tested before "images", e.g.
	 * ".../video/media/42" is a video; with no match the initial video type stays.
	 */
	public HideMediaAction(Activity context, ActionListener actionListener,
			File dir, ContentResolver contentResolver, Uri uri) {

		this.activity = context;
		this.actionListener = actionListener;
		this.contentResolver = contentResolver;
		this.privateShownDir = dir;

		if (uri.toString().toLowerCase().contains("video")) {

			fileType = Constants.FILE_TYPE_VIDEO;

		} else if (uri.toString().toLowerCase().contains("images")) {

			fileType = Constants.FILE_TYPE_IMAGE;

		} else if (uri.toString().toLowerCase().contains("audio")) {

			fileType = Constants.FILE_TYPE_AUDIO;
		}

		if (fileType == Constants.FILE_TYPE_VIDEO) {

			// Only _id and _data are read, from the first row.
			cursor = contentResolver.query(uri, new String[] { "_id", "_data" },
					null, null, null);

		} else {

			if (fileType == Constants.FILE_TYPE_IMAGE) {

				cursor = contentResolver.query(uri, new String[] { "_id",
						"_data" }, null, null, null);

			} else {

				// Audio is rejected here, leaving pickedFileName empty so doAction does nothing.
				Message.showToast(activity,
						"Invalid content type. This app hides only photo or video.");
				return;
			}
		}

		// The cursor is closed whether or not a row was found.
		if (cursor != null && cursor.moveToFirst()) {

			mediaFileId = cursor.getInt(0);
			pickedFileName = cursor.getString(1);
			cursor.close();
		} else if (cursor != null) {

			cursor.close();
		}
	}

	public HideMediaAction(Activity context, ActionListener actionListener,
			File dir, ContentResolver contentResolver, Uri uri, String userId) {

		this.activity = context;
		this.actionListener = actionListener;
		this.contentResolver = contentResolver;
		this.privateShownDir = dir;
		this.userId = userId;

		// A null user id becomes empty.
		if(this.userId == null){
			
			this.userId = "";
		}

		if (uri.toString().toLowerCase().contains("video")) {

			fileType = Constants.FILE_TYPE_VIDEO;

		} else if (uri.toString().toLowerCase().contains("images")) {

			fileType = Constants.FILE_TYPE_IMAGE;

		} else if (uri.toString().toLowerCase().contains("audio")) {

			fileType = Constants.FILE_TYPE_AUDIO;
		}

		if (fileType == Constants.FILE_TYPE_VIDEO) {

			cursor = contentResolver.query(uri, new String[] { "_id", "_data" },
					null, null, null);

		} else {

			if (fileType == Constants.FILE_TYPE_IMAGE) {

				cursor = contentResolver.query(uri, new String[] { "_id",
						"_data" }, null, null, null);

			} else {

				Message.showToast(activity,
						"Invalid content type. This app hides only photo or video.");
				return;
			}
		}

		if (cursor != null && cursor.moveToFirst()) {

			mediaFileId = cursor.getInt(0);
			pickedFileName = cursor.getString(1);
			cursor.close();
		} else if (cursor != null) {

			cursor.close();
		}
	}

	/**
	 * Looks the file up by path in the external image or video table chosen by MIME type.
	 */
	public HideMediaAction(Activity context, ActionListener actionListener,
			File dir, ContentResolver contentResolver, String filePath,
			String fileMimeType) {

		this.activity = context;
		this.actionListener = actionListener;
		this.contentResolver = contentResolver;
		this.privateShownDir = dir;

		// A MIME type with neither word, audio included, keeps the initial video type, so the
		// video table is searched.
		if (fileMimeType.contains("video")) {

			fileType = Constants.FILE_TYPE_VIDEO;

		} else if (fileMimeType.contains("image")) {

			fileType = Constants.FILE_TYPE_IMAGE;
		}

		if (fileType == Constants.FILE_TYPE_VIDEO) {

			Uri videoUri = MediaStore.Video.Media
					.getContentUri("external");

			// The path is bound as the LIKE pattern, so it must match the whole stored path, with
			// any % or _ in it acting as wildcards.
			cursor = context.getContentResolver().query(videoUri,
					new String[] { MediaStore.Video.Media._ID,
							MediaStore.Video.Media.DATA },
					MediaStore.Video.Media.DATA + " LIKE ?",
					new String[] { filePath }, null);

		} else {

			if (fileType == Constants.FILE_TYPE_IMAGE) {

				Uri imageUri = MediaStore.Images.Media
						.getContentUri("external");

				cursor = context.getContentResolver().query(imageUri,
						new String[] { MediaStore.Images.Media._ID,
								MediaStore.Images.Media.DATA },
						MediaStore.Images.Media.DATA + " LIKE ?",
						new String[] { filePath }, null);

			} else {

				Message.showToast(activity,
						"Invalid content type. This is not photo or video.");
				return;
			}
		}

		if (cursor != null && cursor.moveToFirst()) {

			mediaFileId = cursor.getInt(0);
			pickedFileName = cursor.getString(1);

			cursor.close();
		} else if (cursor != null) {

			cursor.close();
		}
	}

	public HideMediaAction(Activity context, ActionListener actionListener,
			File dir, ContentResolver contentResolver, String filePath,
			String fileMimeType, String userId) {

		this.activity = context;
		this.actionListener = actionListener;
		this.contentResolver = contentResolver;
		this.privateShownDir = dir;

		// Same null-to-empty rule as the URI constructor with a user id.
		this.userId = userId == null ? "" : userId;

		if (fileMimeType.contains("video")) {

			fileType = Constants.FILE_TYPE_VIDEO;

		} else if (fileMimeType.contains("image")) {

			fileType = Constants.FILE_TYPE_IMAGE;
		}

		if (fileType == Constants.FILE_TYPE_VIDEO) {

			Uri videoUri = MediaStore.Video.Media
					.getContentUri("external");

			cursor = context.getContentResolver().query(videoUri,
					new String[] { MediaStore.Video.Media._ID,
							MediaStore.Video.Media.DATA },
					MediaStore.Video.Media.DATA + " LIKE ?",
					new String[] { filePath }, null);

		} else {

			if (fileType == Constants.FILE_TYPE_IMAGE) {

				Uri imageUri = MediaStore.Images.Media
						.getContentUri("external");

				cursor = context.getContentResolver().query(imageUri,
						new String[] { MediaStore.Images.Media._ID,
								MediaStore.Images.Media.DATA },
						MediaStore.Images.Media.DATA + " LIKE ?",
						new String[] { filePath }, null);

			} else {

				Message.showToast(activity,
						"Invalid content type. This is not photo or video.");
				return;
			}
		}

		if (cursor != null && cursor.moveToFirst()) {

			mediaFileId = cursor.getInt(0);
			pickedFileName = cursor.getString(1);
			
			cursor.close();
		} else if (cursor != null) {

			cursor.close();
		}
	}

	@Override
	public void doAction() {

		// Empty means no media row was found.
		if (pickedFileName == null || pickedFileName.equals("")) {

			return;
		}

		File file = new File(pickedFileName);

		if (file == null || !file.exists()) {

			// The missing file's name goes into the toast.
			Message.showToast(
					activity,
					file.getName()
							+ " has deleted or invalid file name or moved from gallery. Refresh gallery.");

			return;
		} else {

			execute(null, null, null);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {

		File file = new File(pickedFileName);
		// This name is the base of every hidden and thumbnail name built below.
		String fileName = file.getName();

		int angle = 0;
		try {
			angle = Utils.getImageAngle(file);
		} catch (Exception e) {
			e.printStackTrace();

			// Work goes on with angle 0. Code 6 alone still counts as a hide, so onPostExecute
			// removes the gallery row of the moved file.
			error = 6;
		}

		Bitmap bMap = null;
		boolean success = false;
		File thumnailFile = null;
		File largeThumbnailFile = null;

		// Only video or image can reach here, since rejected types leave pickedFileName empty.
		if (fileType == Constants.FILE_TYPE_VIDEO) {

			bMap = ThumbnailUtils.createVideoThumbnail(pickedFileName,
					Thumbnails.MINI_KIND);

		} else if (fileType == Constants.FILE_TYPE_IMAGE) {

			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			int w = dm.widthPixels;
			int h = dm.heightPixels;

			Bitmap lrgScaledBitmap = Utils.decodeSampledBitmapFromFile(file, angle, w, h);
			if (lrgScaledBitmap == null) {

				// Returning here writes no files and leaves the original in place.
				error = 2;
				return null;
			}
			Logger.i("Size",lrgScaledBitmap.getWidth()+"x"+lrgScaledBitmap.getHeight());
			
			// Large thumbnail name, e.g. "IMG_1.jpg" gives ".IMG_1.jpg.bak.lrg" in the user's
			// thumbnail folder.
			largeThumbnailFile = new File(Utils.mapToThumbnailDir(activity, privateShownDir, userId),"."+fileName+".bak"+".lrg");
			// This result matters only if the small-thumbnail save throws before assigning
			// success.
			success = Utils.saveBitmapToFileWithOutRecycle(largeThumbnailFile , lrgScaledBitmap);

			Point p = Utils.getSamllerThumbnailSize(activity);
			
			// The large bitmap is recycled only after this extraction, since the small one is made
			// from it.
			bMap = Utils.extractSmallerBitmap(lrgScaledBitmap, p.x, p.y);
			
			if (lrgScaledBitmap != null && !lrgScaledBitmap.isRecycled()) {
				
				lrgScaledBitmap.recycle();
			}
			Logger.i("Size",bMap.getWidth()+"x"+bMap.getHeight());
		}

		if (bMap == null) {

			// success is still false here, so the branch below replaces this code with 3.
			error = 2;

		} else {

			try {

				// Small thumbnail name, e.g. ".IMG_1.jpg.bak", the same name the moved file gets
				// in the private folder.
				thumnailFile = new File(Utils.mapToThumbnailDir(activity, privateShownDir, userId),
						"." + fileName + ".bak");

				success = Utils.saveBitmapToFile(thumnailFile, bMap);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (success) {

			// The file is moved only after its thumbnail is saved, e.g. "/sdcard/DCIM/IMG_1.jpg"
			// becomes ".IMG_1.jpg.bak" in the user's private folder.
			File newRenamedFile = new File(Utils.mapToPrivateDir(activity, privateShownDir, userId), "."+ fileName + ".bak");

			success = file.renameTo(newRenamedFile);
			 
			// Rename fails across storage volumes, so fall back to moving by copy.
			if (!success) {
				
				try {
					// moveFile copies, then deletes the source; if that delete fails it removes the copy
					// and throws.
					FileUtils.moveFile(file, newRenamedFile);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					
					success = false;
				}
			}
			
			// When the move fails both thumbnails are removed, so no thumbnail is left for a file
			// that was not moved.
			if (!success) {

				error = 1;
				if (largeThumbnailFile != null) {

					largeThumbnailFile.delete();
				}
				if (thumnailFile != null) {

					thumnailFile.delete();
				}
			}
		} else {

			// A failed thumbnail save leaves the original untouched and removes whatever thumbnail
			// was written.
			error = 3;
			if (largeThumbnailFile != null) {

				largeThumbnailFile.delete();
			}
			if (thumnailFile != null) {

				thumnailFile.delete();
			}
		}
		 
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {

		// Code 1 means the move failed, 2 means no thumbnail bitmap, and 3 means the thumbnail
		// save failed. Code 6 (angle not read) shows no toast and ends as a success.
		if (error == 1
				|| error == 2
				|| error == 3) {

			Message.showToast(activity,
					"Fail to hide target item. Error code = [" + error
							+ "]. Please send email to acme team with error code, thanks.");
		}

		super.onPostExecute(result);

		// The gallery row is deleted on the main thread by the id found at construction, e.g. id
		// 42 gives the clause "_id=42".
		if (error == 0 || error == 6) {

			boolean vibrate = Utils.getPreferenceBooleanValue(activity,
					"vibrateOnHideAndUnhide",
					true);
			if (vibrate) {

				Utils.vibrate(activity);
			}
			boolean sound = Utils.getPreferenceBooleanValue(activity,
					"soundOnHideAndUnhide", false);
			if (sound) {

				Utils.beep(activity,5);
			}

			String message = "";
			if (fileType == Constants.FILE_TYPE_VIDEO) {

				contentResolver.delete(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Video.Media._ID + "=" + mediaFileId, null);

				message = "Video hides successfully and removed from gallery.";
				
			} else if (fileType == Constants.FILE_TYPE_IMAGE) {

				contentResolver.delete(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "=" + mediaFileId, null);

				message = "Photo hides successfully and removed from gallery.";
			}
			Message.showToast(activity, message);

			if (actionListener != null) {

				actionListener.onSuccess();

			}
		} else {

			// Any failure code reaches the listener as onError.
			if (actionListener != null) {

				actionListener.onError();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		// The toast names the media type found at construction.
		if (fileType == Constants.FILE_TYPE_VIDEO) {

			Message.showToast(activity,
					"App hiding video and doing processing.....");

		} else if (fileType == Constants.FILE_TYPE_IMAGE) {

			Message.showToast(activity,
					"App hiding photo and doing processing.....");

		}
		super.onPreExecute();
	}
}
