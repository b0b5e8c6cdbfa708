// Stand-in for the Google Mobile Ads SDK ad size (only the standard banner is used).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
