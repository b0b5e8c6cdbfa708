/*
 * Loads one full-screen interstitial ad when constructed, unless the app is premium. The
 * is_for_amazon string resource picks the Amazon or the Google network, and each network's
 * listener shows the ad as soon as it finishes loading, so no further call is needed. The
 * constructor sets the context and ad fields that show() later reads, and the context must be an
 * Activity because both ad classes are built from a cast of it. show() is a second chance for the
 * Google ad only.
 */
package com.app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.app.common.util.Utils;
import com.app.ui.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class AdDialog {

	Context mContext = null;
	InterstitialAd amazonInterstitialAd = null;
	com.google.android.gms.ads.InterstitialAd googleInterstitialAd = null;

	public AdDialog(Context context) {
		super();
		if(!Constants.isPremiumVersion) {
			mContext = context;

			// Only the exact text "true" selects Amazon; any other value of the resource selects
			// Google.
			if(mContext.getResources().getString(R.string.is_for_amazon).equals("true")) {
				// Passing a context that is not an Activity throws ClassCastException here and on
				// the Google branch below.
				amazonInterstitialAd = new InterstitialAd((Activity) mContext);
				amazonInterstitialAd.setListener(new MyCustomAdListener());
				amazonInterstitialAd.loadAd();

			} else {
				googleInterstitialAd = new com.google.android.gms.ads.InterstitialAd((Activity) mContext);
				googleInterstitialAd.setAdUnitId(mContext.getResources().getString(R.string.admob_interstitial_ad_unit_id));
				// Every callback only logs except onAdLoaded, which is the one that puts the ad on
				// screen.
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
						// Showing inside onAdLoaded means the ad appears as soon as it arrives,
						// even if show() is never called.
						googleInterstitialAd.show();
						Logger.i("Ad", "t googleInterstitialAd - onAdLoaded");
					}
				});
				AdRequest adRequest = Utils.getGoogleAdRequest();
				googleInterstitialAd.loadAd(adRequest);
			}
		}
	}

	/**
	 * Acts only for the Google ad, and only once it has loaded; the Amazon ad is shown by
	 * MyCustomAdListener instead. The premium check comes first, so mContext is never read when it
	 * was left null.
	 */
	public void show() {
		if(!Constants.isPremiumVersion) {
			if (!mContext.getResources().getString(R.string.is_for_amazon).equals("true")){
				if(googleInterstitialAd != null) {
					if (googleInterstitialAd.isLoaded()) {
						googleInterstitialAd.show();
					}
				}
			}
		}
	}


	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one, such as the main thread.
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
	 * Shows the Amazon ad only when the loaded ad is this object's own interstitial, compared by
	 * reference.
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
}
