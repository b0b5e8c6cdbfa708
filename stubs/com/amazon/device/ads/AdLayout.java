// Stand-in for the Amazon Mobile Ads SDK banner view: an empty view; no ad ever loads.
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {
    public AdLayout(Activity activity) {
        super(activity);
    }

    // No ad service: the request is dropped and the view stays empty.
    public void loadAd(AdTargetingOptions options) {
    }

    public void destroy() {
    }
}
