/*
 * Abstract base for the app's screens. onCreate opens the shared DBHelper, sets the subclass's
 * layout, puts a banner ad into R.id.adLayout, lets the subclass read saved state and then checks
 * storage permission. startProcess runs right away if write permission is already held, or later
 * from onRequestPermissionsResult when both read and write are granted; a denial finishes the
 * screen. onResume and onPause pair up to register and unregister mStateReceiver and to resume and
 * pause the Google banner. Interstitials are built on demand by buildInterstitialAd and shown as
 * soon as they load.
 */
package com.app.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.app.common.util.Utils;
import com.app.database.DBHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class BaseActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Logging TAG Name
	 */
	protected String TAG = "BaseActivity";

	/**
	 * At most one of these two banner views is set, chosen by is_for_amazon; the other stays null,
	 * which is why the lifecycle methods test each one.
	 */
	AdLayout	 		amazonAdView = null;
	AdView 				adView = null;			


	InterstitialAd		amazonInterstitialAd = null;
	com.google.android.gms.ads.InterstitialAd googleInterstitialAd = null;
	
	/**
	 * Toolbar
	 */
	protected Toolbar mToolbar = null;

	/**
	 * Set by a screen that follows the services: it hears their states (Constants.BROADCAST_ACTION)
	 * while the screen is resumed.
	 */
	protected BroadcastReceiver mStateReceiver = null;

	/**
	 * On create of the activity
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        //Create DB
        DBHelper.getInstance(getApplicationContext());

		// The layout must be set before showAd, which looks up a RelativeLayout with id adLayout
		// inside it; the Google branch catches and logs a failure, but the Amazon branch does not.
		setContentView(loadLayout());
		showAd();
		loadBundleData(savedInstanceState);
		// Runs last, so startProcess can rely on loadBundleData having already run.
		checkPermissions();
	}

	/**
	 * Clears and collapses the ad container, and does nothing if the layout has no adLayout.
	 */
	public void hideAd() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.adLayout);
		if(layout != null) {
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	public void showAd() {
		if (!Constants.isPremiumVersion) { // Taking care of ads here.

			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.CENTER_IN_PARENT); // Centering ads

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.adLayout);
			if(getResources().getString(R.string.is_for_amazon).equals("true")) {
				amazonAdView = new AdLayout(this);
				layout.addView(amazonAdView, p);

				// Showing ads
				AdTargetingOptions adOptions = new AdTargetingOptions();
				amazonAdView.loadAd(adOptions);
				Logger.i("A-PublisherAdUnitId", "NONE");	

			} else {
				// The try covers only the Google banner, so an exception there is logged and the
				// screen still opens.
				try  {
					adView = new AdView(this);
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(getResources().getString(R.string.admob_ad_unit_id));
					Logger.i("G-PublisherAdUnitId", getResources().getString(R.string.admob_ad_unit_id));
					layout.addView(adView, p);

					AdRequest adRequest = Utils.getGoogleAdRequest();

					adView.loadAd(adRequest);

				} catch (Exception e) {
					Logger.i(TAG, e.toString());
				}
			}
		} else {
			hideAd();
		}
	}

	@Override
	protected void onDestroy() {
		// Only the Amazon banner is destroyed here; the Google banner is only paused and resumed.
		if(amazonAdView != null) {
			amazonAdView.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unregistering here pairs with the registration in onResume, so a receiver is never
		// registered twice across pause and resume cycles.
		if (mStateReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateReceiver);
		}
		super.onPause();
		if(adView != null) {
			adView.pause();
		}   
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adView != null) {
			adView.resume();
		}   
		if (mStateReceiver != null) {
			// Broadcasts with this action are delivered if they carry no category other than
			// DEFAULT.
			IntentFilter statusIntentFilter = new IntentFilter(Constants.BROADCAST_ACTION);
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(mStateReceiver, statusIntentFilter);
		}
	}

	/**
	 * Each call creates a new interstitial and replaces the previous one in the field; the ad's
	 * listener shows it once it loads.
	 */
	public void buildInterstitialAd() {

		if(!Constants.isPremiumVersion) {
			if(getResources().getString(R.string.is_for_amazon).equals("true")) {
				amazonInterstitialAd = new InterstitialAd(this);
				amazonInterstitialAd.setListener(new MyCustomAdListener());
				amazonInterstitialAd.loadAd();

			} else {
				googleInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
				googleInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_ad_unit_id));
				Logger.i("Ad-googleInterstitialAdId", getResources().getString(R.string.admob_interstitial_ad_unit_id));

				googleInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						Logger.i("Ad", "t onAdClosed");
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						Logger.i("Ad", "t onAdFailedToLoad = " + errorCode);
					}

					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
						Logger.i("Ad", "t onAdLeftApplication");
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
						Logger.i("Ad", "t onAdOpened");
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// showInterstitialAd checks premium status and isLoaded again, then shows
						// the ad.
						showInterstitialAd();

						Logger.i("Ad", "t showInterstitialAd - onAdLoaded");
					}
				});
				AdRequest adRequest = Utils.getGoogleAdRequest();

				googleInterstitialAd.loadAd(adRequest);
			}
		}
	}

	/**
	 * Only the Google interstitial is handled here; the Amazon one is shown by MyCustomAdListener.
	 */
	public void showInterstitialAd() {
		if(!Constants.isPremiumVersion) {
			if (!getResources().getString(R.string.is_for_amazon).equals("true")){
				if(googleInterstitialAd != null) {
					if (googleInterstitialAd.isLoaded()) {
						googleInterstitialAd.show();
					}
				}
			}
		}
	}

	/**
	 * new Handler() uses the calling thread's Looper, so this must be called on a thread that has
	 * one.
	 */
	private void rescheduleGoogleAd() {
		// Checks every 5 seconds until the ad is loaded, then shows it
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if(googleInterstitialAd.isLoaded()) {
					googleInterstitialAd.show();
				} else {
					new Handler().postDelayed(this, 5000);
				}
			}
		};
		new Handler().postDelayed(r, 5000);
	}


	/**
	 * Shows the Amazon interstitial only when the loaded ad is this activity's current one,
	 * compared by reference.
	 */
	class MyCustomAdListener extends DefaultAdListener {
		@Override
		public void onAdLoaded(Ad ad, AdProperties adProperties) {
			Logger.i("Ad","onAdFailedToLoad");
			if (ad == amazonInterstitialAd) {
				amazonInterstitialAd.showAd();
			}
		}

		@Override
		public void onAdFailedToLoad(Ad ad, AdError error) {
			Logger.i("Ad","onAdFailedToLoad");
		}

		@Override
		public void onAdDismissed(Ad ad) {
			Logger.i("Ad","onAdDismissed");
		}
	}

	/**
	 * When the system would not show a rationale (first request, or the user chose not to be asked
	 * again), both read and write are requested; otherwise only write is requested. The return
	 * leaves startProcess to onRequestPermissionsResult.
	 */
	private void checkPermissions() {
		int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
			}else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
			}
			return;
		}else {
			startProcess();
		}
	}

	/**
	 * A compile-time constant, so it already holds 10 when checkPermissions runs from onCreate.
	 */
	final int PERMISSION_REQUEST_CODE = 10;
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				// Both entries start as GRANTED, so a permission missing from the result arrays
				// counts as granted. For example, a write-only request decides on WRITE alone, and
				// empty arrays from a cancelled request lead to startProcess.
				Map<String, Integer> perms = new HashMap<>();
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// Both permissions must end up granted; otherwise the user sees a toast and the
				// activity finishes.
				if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					startProcess();
				}else {
					Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			default:
				// Request codes other than 10 are passed on to AppCompatActivity.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Load Layout of activity. Has to be overridden by the subclass activity
	 * 
	 * @return the int
	 */
	public abstract int loadLayout();

	/**
	 * Load bundle data if any screen is offering.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	public abstract void loadBundleData(Bundle savedInstanceState);
	/**
	 * Called once storage permission is confirmed, either during onCreate or later from
	 * onRequestPermissionsResult.
	 */
	public abstract void startProcess();
}
