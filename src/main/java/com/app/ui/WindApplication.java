/*
 * Sets up app-wide services once per process, before any activity runs: the Parse client with keys
 * from string resources, the premium flag in Constants, crash reporting, and casting. Parse is
 * initialized here because activities such as the sign-up screen create Parse users. The premium
 * flag is a static field, so every later reader sees the value chosen here.
 */
package com.app.ui;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.parse.Parse;

import java.util.Locale;

/**
 *
 * @description This class initializes Parse, crittercism and the cast manager.
 *
 */
public class WindApplication extends Application{

	/**
     * {@inheritDoc}
     */
	@Override
    public void onCreate() {
        super.onCreate();
        
        Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
        Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
        
        // Reset first, so only a resource value of exactly "true" turns premium on.
        Constants.isPremiumVersion = false;
        if (getString(R.string.is_premium_version).equals("true")) {
        	Constants.isPremiumVersion = true;
        }
        
		// Init crittercism.
    	initCrittercism();
    	
    	initCastManager();
    }
    
    /**
     * @description Initialize crittercism for application.
     */
	private void initCrittercism() {
    	String versionName = "";
        // If the package lookup fails, the version name stays empty and the reported version then
        // ends with "_".
        try {
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        versionName = pInfo.versionName;
        }
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // Add constant to differentiate amz and gp versions.
		final String amz = "amz-";
		String versionPreFix = "";
		if (getResources().getString(R.string.is_for_amazon).equals("true")) {
			versionPreFix = amz;
		}
        
        CrittercismConfig config = new CrittercismConfig();
        // Builds the prefix, then the custom version resource, then "_" and versionName; the
        // "amz-" prefix appears only when is_for_amazon is "true".
        String cv = versionPreFix + getString(R.string.crittercism_app_custon_version) + "_" + versionName;
        Logger.i("CV", cv);
        config.setCustomVersionName(cv);
        config.setVersionCodeToBeIncludedInVersionString(true);
		config.setLogcatReportingEnabled(true);
        Crittercism.initialize(getApplicationContext(), getString(R.string.crittercism_app_id), config);
    }
	
	private void initCastManager() {
		CastManager.getInstance(getApplicationContext());
		CastConfiguration options = new CastConfiguration.Builder(getString(R.string.appliaction_cast_id))
				.enableAutoReconnect()
				.enableCaptionManagement()
				.enableDebug()
				.enableLockScreen()
		        .enableNotification()
		        .enableWifiReconnection()
		        .setCastControllerImmersive(true)
		        .setLaunchOptions(false, Locale.getDefault())
		        .setNextPrevVisibilityPolicy(2)
		        .addNotificationAction(5, false)
		        .addNotificationAction(1, true)
		        .addNotificationAction(4, true)
		        .setForwardStep(10)
		        .build();

		VideoCastManager.initialize(this, options);
	}
}
