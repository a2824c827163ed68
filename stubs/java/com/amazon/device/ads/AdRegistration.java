package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Amazon Mobile Ads' AdRegistration (Amazon's ad service is not rebuilt here): keeps
 * the app key and flags; registers with nothing outside.
 */
public final class AdRegistration {

    static String appKey;
    static boolean testing;
    static boolean logging;

    private AdRegistration() {
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void registerApp(Context context) {
        if (logging) {
            Log.i("AmazonAds", "App " + context.getPackageName() + " registered with key " + appKey
                    + (testing ? " (testing)" : ""));
        }
    }
}
