package com.app.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.app.common.util.Utils;

import java.io.File;

/**
 * Shares one file with the app the user picks.
 */
public class ShareAction implements Action {

	Activity activity = null;
	File file = null;

	public ShareAction(Activity activity, File file) {
		this.activity = activity;
		this.file = file;
	}

	@Override
	public void doAction() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(Utils.getHiddenFileMimeType(file));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(Intent.createChooser(intent, "Share via"));
	}
}
