package com.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.app.common.util.Utils;

import java.util.HashMap;

/**
 * Loads drawables by name once and keeps their bitmaps until onDestry.
 */
public class BitmapServiceLocator {

	private Context context = null;
	private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public BitmapServiceLocator(Context context) {
		this.context = context;
	}

	public Bitmap getDrawableCachedBitmap(String name) {
		Bitmap bitmap = cache.get(name);
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), Utils.getResourceId(name, "drawable", context));
			if (bitmap != null) {
				cache.put(name, bitmap);
			}
		}
		return bitmap;
	}

	public void onDestry() {
		for (Bitmap bitmap : cache.values()) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		cache.clear();
	}
}
