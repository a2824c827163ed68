package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (a Google Play service that is not rebuilt here): a hit
 * goes nowhere outside the app; at log level VERBOSE it is written to the log.
 */
public final class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private boolean anonymizeIp;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setAnonymizeIp(boolean anonymize) {
        // The flag is only printed with each logged hit, while the real tracker adds it to every
        // hit it sends.
        anonymizeIp = anonymize;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void send(Map<String, String> hit) {
        if (!analytics.appOptOut && analytics.logLevel <= Logger.LogLevel.VERBOSE) {
            Log.v("Analytics", trackingId + (analytics.dryRun ? " (dry run) " : " ") + hit
                    + " anonymizeIp=" + anonymizeIp + " adId=" + advertisingIdCollection
                    + " autoActivity=" + autoActivityTracking);
        }
    }
}
