/*
 * Shows and hides the ad banner and loads interstitial ads for activities that extend this class.
 * A string resource picks the network: the Amazon ads SDK when it reads exactly "true", AdMob
 * otherwise. Premium builds skip all ad loading. showAd fills the layout with id adLayout, and
 * hideAd empties it. buildInterstitialAd creates and loads an interstitial, and the listener for
 * that network shows it once it has loaded. The lifecycle overrides destroy, pause and resume
 * whichever banner field showAd set.
 */
package com.app.ui;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Base activity that subclasses extend. The ad methods need a content view that holds a
 * RelativeLayout with id adLayout.
 */
public class BaseWithoutCastActivity extends AppCompatActivity {

    /**
     * Tag used when logging the exception caught while building the AdMob banner.
     */
    protected String TAG = BaseWithoutCastActivity.class.getSimpleName();

    /**
     * Set by showAd in Amazon builds and destroyed in onDestroy.
     */
    AdLayout amazonAdView = null;
    /**
     * Set by showAd in AdMob builds. onPause and onResume pause and resume it.
     */
    AdView adView = null;
    /**
     * MyCustomAdListener compares against this field to tell the interstitial apart from other
     * loaded ads.
     */
    InterstitialAd amazonInterstitialAd = null;
    com.google.android.gms.ads.InterstitialAd googleInterstitialAd = null;

    protected Toolbar mToolbar = null;

    /**
     * Removing all children drops any banner that showAd added, and GONE frees the space the
     * container took up. Does nothing if the layout is not in the current view.
     */
    public void hideAd() {

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.adLayout);
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Premium builds take the else branch and clear the container instead of loading an ad.
     */
    public void showAd() {

        if (!Constants.isPremiumVersion) {

            // Full width, height fitted to the ad, centred in the container.
            final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // center
            p.addRule(RelativeLayout.CENTER_IN_PARENT);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.adLayout);

            // (i) amazon ad View
            // (ii) admob ad View
            if (getResources().getString(R.string.is_for_amazon).equals("true")) {
                // (i) amazon ad View

                amazonAdView = new AdLayout(this);

                layout.addView(amazonAdView, p);

                // Amazonの広告はリクエストだけで読み込まれる
                AdTargetingOptions adOptions = new AdTargetingOptions();

                // Uses default targeting options. The banner appears once the request completes.
                amazonAdView.loadAd(adOptions);

                Logger.i("A-PublisherAdUnitId", "NONE");
            } else {
                // (ii) admob ad View

                try {
                    // Any exception while building or loading the AdMob banner is logged and
                    // ignored, so the activity goes on without an ad.
                    adView = new AdView(this);
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId(getResources().getString(R.string.admob_ad_unit_id));
                    Logger.i("G-PublisherAdUnitId", getResources().getString(R.string.admob_ad_unit_id));

                    layout.addView(adView, p);

                    // 広告リクエストを作成する。
                    AdRequest adRequest = Utils.getGoogleAdRequest();

                    // 広告リクエストのロードを行う。
                    adView.loadAd(adRequest);
                } catch (Exception e) {
                    Logger.i(TAG, e.toString());
                }
            }
        } else {
            // Clears any banner that was already showing, for premium users.
            hideAd();
        }
    }


    /*******************************************************************
     * Amazon Ad
     *******************************************************************/
    class MyCustomAdListener extends DefaultAdListener {
        /**
         * Shows the Amazon interstitial only when the loaded ad is the instance held in
         * amazonInterstitialAd. Any other ad loaded through this listener is only logged.
         */
        @Override
        public void onAdLoaded(final Ad ad, final AdProperties adProperties) {
            Logger.i("Ad", "onAdFailedToLoad");
            if (ad == amazonInterstitialAd) {
                amazonInterstitialAd.showAd();
            }
        }


        @Override
        public void onAdFailedToLoad(final Ad ad, final AdError error) {
            Logger.i("Ad", "onAdFailedToLoad");
        }


        @Override
        public void onAdDismissed(final Ad ad) {
            Logger.i("Ad", "onAdDismissed");
        }
    }


    /**
     * Destroy AdLayout when Activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // The Amazon banner is destroyed before the activity is torn down.
        if (amazonAdView != null) {
            amazonAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Pause google ad when Activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // adView is null in Amazon and premium builds, so those builds skip this call.
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Resume google ad when Activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }


    /**
     * Each call builds a new interstitial and replaces the previous reference. The listener shows
     * the ad as soon as it loads, so calling this method is enough to display it.
     */
    public void buildInterstitialAd() {

        if (!Constants.isPremiumVersion) {

            // (i) amazon ad View
            // (ii) admob ad View
            if (getResources().getString(R.string.is_for_amazon).equals("true")) {
                // (i) amazon ad View

                amazonInterstitialAd = new InterstitialAd(this);
                // For Amazon, MyCustomAdListener.onAdLoaded shows the ad, because
                // showInterstitialAd handles only AdMob.
                amazonInterstitialAd.setListener(new MyCustomAdListener());
                amazonInterstitialAd.loadAd();


            } else {

                // (ii) admob ad View
                googleInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
                // The ad unit id comes from a string resource, separate from the banner's unit id.
                googleInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_ad_unit_id));
                Logger.i("Ad-googleInterstitialAdId", getResources().getString(R.string.admob_interstitial_ad_unit_id));

                // Every callback calls super and logs. Only onAdLoaded does more.
                googleInterstitialAd.setAdListener(new AdListener() {

                    public void onAdClosed() {

                        super.onAdClosed();

                        Logger.i("Ad", "t onAdClosed");
                    }

                    public void onAdFailedToLoad(int errorId) {

                        super.onAdFailedToLoad(errorId);

                        Logger.i("Ad", "t onAdFailedToLoad = " + errorId);
                    }

                    public void onAdLeftApplication() {

                        super.onAdLeftApplication();

                        Logger.i("Ad", "t onAdLeftApplication");

                    }

                    public void onAdOpened() {

                        super.onAdOpened();

                        Logger.i("Ad", "t onAdOpened");

                    }

                    public void onAdLoaded() {

                        super.onAdLoaded();

                        // By this point isLoaded should hold, so the check in showInterstitialAd
                        // lets show() run.
                        showInterstitialAd();

                        Logger.i("Ad", "t showInterstitialAd - onAdLoaded");

                    }

                });


                // 広告リクエストを作成する。
                AdRequest adRequest = Utils.getGoogleAdRequest();

                // The listener shows the interstitial as soon as it has loaded
                googleInterstitialAd.loadAd(adRequest);
            }
        }
    }


    /**
     * Acts only in non-premium AdMob builds. The null and isLoaded checks make early calls, before
     * buildInterstitialAd or before loading finishes, do nothing.
     */
    public void showInterstitialAd() {

        if (!Constants.isPremiumVersion) {

            // (i) amazon ad View
            // (ii) admob ad View
            if (!getResources().getString(R.string.is_for_amazon).equals("true")) {
                // (ii) admob ad View

                if ((googleInterstitialAd != null) && (googleInterstitialAd.isLoaded())) {

                    googleInterstitialAd.show();
                }
            }
        }
    }


    /**
     * Polls every 5 seconds until the google interstitial is loaded, then shows it.
     */
    private void rescheduleGoogleAd() {
        // Checks every 5000 ms and posts itself again until the ad is loaded. Each Handler is
        // bound to the looper of the thread it was created on.
        final Runnable adTask = new Runnable() {
            public void run() {
                if (googleInterstitialAd.isLoaded()) {
                    googleInterstitialAd.show();
                } else {
                    Handler h = new Handler();
                    h.postDelayed(this, 5000);
                }
            }
        };
        Handler h = new Handler();
        h.postDelayed(adTask, 5000);
    }
}
