// Stand-in for the Amazon Mobile Ads SDK targeting options (none are set by the app).
package com.amazon.device.ads;

public class AdTargetingOptions {
}
