package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (Google Play services ads are not rebuilt here):
 * the callbacks an ad reports; the app overrides those it needs.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
