// Stand-in for the Amazon Mobile Ads SDK interstitial: no ad ever loads; the listener hears the failure.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private AdListener listener;

    public InterstitialAd(Activity activity) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdListener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onAdFailedToLoad(InterstitialAd.this, new AdError());
            }
        });
    }

    // Nothing is ever loaded, so nothing is shown.
    public boolean showAd() {
        return false;
    }
}
