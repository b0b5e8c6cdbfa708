// Stand-in for the Amazon Mobile Ads SDK load error.
package com.amazon.device.ads;

public class AdError {
}
