// Stand-in for the Amazon Mobile Ads SDK ad type that listeners receive.
package com.amazon.device.ads;

public interface Ad {
}
