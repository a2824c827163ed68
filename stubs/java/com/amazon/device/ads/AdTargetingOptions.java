package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' AdTargetingOptions (Amazon's ad service is not rebuilt here):
 * the app asks with no targeting.
 */
public final class AdTargetingOptions {
}
