package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (a Google Play service that is not rebuilt here): keeps the
 * settings the app makes; its trackers send nothing out of the app.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            logLevel = level;
        }
    };
    int logLevel = Logger.LogLevel.WARNING;
    boolean appOptOut;
    boolean dryRun;
    int dispatchPeriod;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        // The period is only stored; unlike the real class, no hits are queued, so nothing is
        // dispatched at any period.
        dispatchPeriod = seconds;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
