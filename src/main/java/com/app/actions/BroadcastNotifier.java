package com.app.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.app.common.util.Constants;

/**
 * Sends the state of a service's work to the screens through a local broadcast. Services create it
 * before their context is attached, so the context is only used when sending.
 */
public class BroadcastNotifier {

	private Context context = null;

	public BroadcastNotifier(Context context) {
		this.context = context;
	}

	public void broadcastIntentWithState(int state) {
		Intent localIntent = new Intent(Constants.BROADCAST_ACTION);
		localIntent.putExtra(Constants.ACTION_STATUS, state);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
	}
}
