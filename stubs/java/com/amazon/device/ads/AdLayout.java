package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for Amazon Mobile Ads' AdLayout (Amazon's ad service is not rebuilt here): a plain
 * empty View that fetches and shows nothing; a load reports "no fill" to its listener, on the
 * main looper, as a load that found no ad.
 */
public class AdLayout extends View {

    private final AdSize adSize;
    private AdListener listener;

    public AdLayout(Activity activity, AdSize adSize) {
        super(activity);
        this.adSize = adSize;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        if (AdRegistration.logging) {
            Log.i("AmazonAds", "No " + adSize + " ad: ads are not served here");
        }
        final AdListener current = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    current.onAdFailedToLoad(AdLayout.this, new AdError("NO_FILL: ads are not served here"));
                }
            }
        });
        return true;
    }
}
