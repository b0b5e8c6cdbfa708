/*
 * Reads and writes string settings in one app-private preferences file through a lazily created
 * singleton, and keeps a first-time-use flag in the default preferences through static methods
 * that need no instance. The singleton keeps the context from the first getInstance call until
 * onDestry clears it, after which the next getInstance takes a new context. String reads and
 * writes catch and log every exception, so callers see null or a silent no-op rather than an
 * error.
 */
package com.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.app.common.util.Logger;

public class SharedPreferencesController {
	
	//Say that we have a boolean to count if the ftu has been shown.
	public static final  String FTU_SHOWN_KEY = "ftu_shown";

    //Constants.
	private static final String TAG = "SharedPreferencesController";
	
	private Context context = null;
	private static SharedPreferencesController sharedPreferencesController = null;
	
	private SharedPreferencesController(Context _context){
		this.context = _context;
	}
	
	public static SharedPreferencesController getInstance(Context context){
		if (sharedPreferencesController == null) {
			sharedPreferencesController = new SharedPreferencesController(context);
		} 
		
		return sharedPreferencesController;
	}
	
	/**
	 * Returns null when the key is absent or when reading fails, for example when the stored value
	 * is not a String.
	 */
	public String getValueFromShPreferences(String key){
		String value = null;
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences("WIND_EXPLORER_SHARED_PREFERNCES", Context.MODE_PRIVATE);
			value = sharedPreferences.getString(key, null);
		} 
		catch (Exception e) {
			Logger.i(TAG, "Error getting "+key+" from shared preferences: "+e.getMessage());
		}
		return value;
	}

	/**
	 * The default is returned only when the key is absent; if reading throws, the result is null,
	 * not defaultValue.
	 */
	public String getValueFromShPreferences(String key, String defaultValue){
		String value = null;
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences("WIND_EXPLORER_SHARED_PREFERNCES", Context.MODE_PRIVATE);
			value = sharedPreferences.getString(key, defaultValue);
		}
		catch (Exception e) {
			Logger.i(TAG, "Error getting "+key+" from shared preferences: "+e.getMessage());
		}
		return value;
	}
	
	public void saveValueToShPreferences(String key, String value){
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences("WIND_EXPLORER_SHARED_PREFERNCES", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = sharedPreferences.edit();

	        editor.putString(key, value);
	        // commit writes synchronously on the calling thread; its boolean result is ignored.
	        editor.commit();
		}
		catch (Exception e) {
			Logger.i(TAG, "Error in setting "+key+"'s value to shared preferences: "+e.getMessage());
		}
	}
	
	/**
	 * Only drops the singleton so the next getInstance builds a new one; saved values are
	 * untouched.
	 */
	public static void onDestry() {
        sharedPreferencesController = null;  
    }

    /**
     * The flag lives in the default preferences, a different file from the string values above, so
     * saving FTU_SHOWN_KEY through saveValueToShPreferences does not change it.
     */
    public static boolean isFtuShown(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean currentValue = sharedPref.getBoolean(SharedPreferencesController.FTU_SHOWN_KEY, false);
        return currentValue;
    }

    public static void setFtuShown(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // isFtuShown returns true right after this call.
        sharedPref.edit().putBoolean(SharedPreferencesController.FTU_SHOWN_KEY, true).apply();
    }
}
