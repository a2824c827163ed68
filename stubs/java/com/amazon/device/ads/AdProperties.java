package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' AdProperties (Amazon's ad service is not rebuilt here): what a
 * loaded ad would describe; no ad ever loads here.
 */
public final class AdProperties {

    private AdProperties() {
    }
}
