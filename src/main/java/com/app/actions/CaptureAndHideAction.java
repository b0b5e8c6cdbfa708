/*
 * Builds thumbnails for a file already on disk at the path given to the constructor, off the main
 * thread, and reports the outcome through toasts. doAction checks that the file exists and starts
 * the task. doInBackground reads the rotation, treats the file as image or video by MIME type,
 * writes a large and a small thumbnail to the locations Utils maps from the file, and stores a
 * numeric outcome in error. onPostExecute reads that code on the main thread to pick a failure
 * toast, a help dialog, or success feedback with a folder refresh.
 */
package com.app.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.app.common.util.Logger;
import com.app.common.util.Message;
import com.app.common.util.Utils;
import com.app.ui.FolderViewActivity;

import java.io.File;

public class CaptureAndHideAction extends AsyncTask<Object,Object,Object> implements Action{
	
	Activity activity = null;
	/**
	 * Outcome code written by doInBackground and read by onPostExecute: 0 success, 1 rotation not
	 * read, 2 no small bitmap, 3 thumbnail not saved, 4 large image not decoded.
	 */
	int error = 0;
	String pickedFileName = "";
	
	public CaptureAndHideAction(Activity context, File file) {
		activity = context;
		pickedFileName = file.getAbsolutePath();
	}
	
	@Override
	public void doAction() {
		
		// An empty path returns without any toast.
		if(pickedFileName == null || pickedFileName.equals("")){
			
			return;
		}
		
		File file = new File(pickedFileName);
		
		if (file == null || !file.exists()) {
		
			Message.showToast(activity, "Fail to capture and hide. Please try again.");
			return;
		}else{
			
			// An AsyncTask instance can run only once, so each capture needs a new action object.
			execute(null, null, null);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		File privateContentActualFile = new File(pickedFileName);
		Bitmap bMap = null;
		int angle = 0;
		
		try {
			// On failure the work goes on with angle 0, but code 1 makes onPostExecute show the
			// failure toast even if the thumbnails are saved.
			angle = Utils.getImageAngle(privateContentActualFile);
		} catch (Exception e) {
			e.printStackTrace();
			
			error = 1;
		}
		
		boolean success = false;
		File thumnailFile = null;
		String fileName = Utils.removePrivateFilePreAndPostFix(privateContentActualFile); 
		// The extension comes from the name with the private prefix and postfix removed, e.g.
		// "clip.mp4" gives "mp4" and MIME "video/mp4"; an unknown extension falls back to the
		// extension string itself.
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(privateContentActualFile.getParentFile(), fileName)).toString());
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        if(mimetype == null){
        	
        	mimetype = fileExtension;
        }
        mimetype = mimetype.toLowerCase();
		
		// Any type without "image" in it, unknown ones included, takes the video path.
		boolean isVideoFile = true;
		if(mimetype.indexOf("image") >  -1){
			
			isVideoFile = false;
		}
		
		if(isVideoFile){
			
			// A null result here leads to code 2 and deletion of the captured file below.
			bMap = ThumbnailUtils.createVideoThumbnail(pickedFileName, Thumbnails.MINI_KIND);
		}else{
			
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			int w = dm.widthPixels;
			int h = dm.heightPixels;

			// Decoded at about screen size and turned by the angle read above.
			Bitmap lrgScaledBitmap = Utils.decodeSampledBitmapFromFile(privateContentActualFile, angle, w, h);
			if(lrgScaledBitmap == null){
				
				error = 4;
				return null;
				
			}
			Logger.i("Size",lrgScaledBitmap.getWidth()+"x"+lrgScaledBitmap.getHeight());
			
			// Saved without recycling because the same bitmap feeds the small thumbnail; this
			// result decides success only if the later save throws before assigning it.
			success = Utils.saveBitmapToFileWithOutRecycle(
					Utils.mapActualFileToLargeThumbnailWithOutDot(privateContentActualFile) , lrgScaledBitmap);
			
			Point p = Utils.getSamllerThumbnailSize(activity);
			
			bMap = Utils.extractSmallerBitmap(lrgScaledBitmap, p.x, p.y);
			// Recycling has to wait until the small bitmap has been extracted from it.
			if (lrgScaledBitmap != null && !lrgScaledBitmap.isRecycled()) {
				
				lrgScaledBitmap.recycle();
			}
			Logger.i("Size",bMap.getWidth()+"x"+bMap.getHeight());
		}
		
		// Without a thumbnail the captured file itself is deleted.
		if(bMap == null){
			
			error = 2;
			if(privateContentActualFile != null){
				
				privateContentActualFile.delete();
			}
			return null;
		}
		
		try {
			
			thumnailFile = Utils.mapActualFileToThumbnail(privateContentActualFile);
			success = Utils.saveBitmapToFile(thumnailFile, bMap);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed save removes both the captured file and any partial thumbnail.
		if(!success){
			
			error = 3;
			if(privateContentActualFile != null){
				
				privateContentActualFile.delete();
			}
			if(thumnailFile != null){
				
				thumnailFile.delete();
			}
			
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		
		// Code 2 also opens a dialog; code 4 gets neither the failure nor the success feedback.
		if(error == 1 || error == 2 || error == 3){
			
			Message.showToast(activity, "Fail to save capture. Error code = [" + error + "]");
			if(error == 2){
				
				fixVideoCaptureIssue();
			}
		}
		 
		super.onPostExecute(result);
		
		// Vibration is on and sound off unless the user changed these preferences.
		if(error == 0){
			 
			boolean vibrate = Utils.getPreferenceBooleanValue(activity,"vibrateOnHideAndUnhide",true);
			if(vibrate){
				
				Utils.vibrate(activity);
			}
			boolean sound = Utils.getPreferenceBooleanValue(activity,"soundOnHideAndUnhide",false);
			if(sound){
				
				Utils.beep(activity,5);
			}
			
			Message.showToast(activity, "Capture item saved successfully.");
						
			// Only a folder view host is refreshed.
			if(activity instanceof FolderViewActivity){
				
				((FolderViewActivity)activity).updateFolderView();
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
			
		Message.showToast(activity, "Start hiding captured item.....");
		super.onPreExecute();
	}
	
	private void fixVideoCaptureIssue(){
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 builder.setTitle("Video Capturing");
		 builder.setMessage("App found issue in video capturing from camera. Try again and if this issue will not fix then please contact with Acme team at support@acme-apps.example. Thanks");
		 
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 
			  public void onClick(DialogInterface dialog, int whichButton) {
				  
				  // Pressing OK records the capture problem in preferences.
				  Utils.savePreferenceBooleanValue(activity,"isProblemInCapture", true);
			  }
		 });
			
		 AlertDialog alert = builder.create();
		 alert.show();
	 }
}
