// Stand-in for the Amazon Mobile Ads SDK properties of a loaded ad (no ad ever loads).
package com.amazon.device.ads;

public class AdProperties {
}
