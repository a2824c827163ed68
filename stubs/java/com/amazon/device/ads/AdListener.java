package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' AdListener (Amazon's ad service is not rebuilt here).
 */
public interface AdListener {

    void onAdLoaded(AdLayout layout, AdProperties properties);

    void onAdFailedToLoad(AdLayout layout, AdError error);

    void onAdExpanded(AdLayout layout);

    void onAdCollapsed(AdLayout layout);
}
