/*
 * Sets up one shared analytics tracker per installed app and sends event and timing hits through
 * it. initTracker looks up a tracking ID from the package name, may switch off
 * AppConfig.analyticsEnabled, and fills the static analytics and tracker fields. sendEvent and
 * sendTiming send only while that flag is on and tracker is set, so hits sent before setup are
 * dropped. disableTracking and ensureTracker change the opt-out flag on the same shared instance.
 */
package com.obvotra.components.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

/**
 * Manager for analytics tracking
 */
public class AnalyticsHelper {

    /**
     * Shared instance obtained in initTracker or disableTracking; null until one of them runs.
     */
    public static GoogleAnalytics analytics;
    /**
     * Null until initTracker succeeds; the send methods check it so they never touch it before
     * setup.
     */
    public static Tracker tracker;

    /**
     * Matches the whole package name exactly, so each free and full edition gets its own ID. Any
     * other package yields null, which initTracker treats as no analytics.
     */
    public static String trackingIdFor(Application app) {

        String prefix = app.getPackageName();

        if (prefix.equals("com.superphoto"))
            return "UA-00000000-4";     // SuperPhoto

        else if (prefix.equals("com.superphotofull"))
            return "UA-00000000-10";    // SuperPhoto Full

        else if (prefix.equals("com.photomontager"))
            return "UA-00000000-5";     // PhotoMontager

        else if (prefix.equals("com.photomontagerfull"))
            return "UA-00000000-12";    // PhotoMontager Full

        else if (prefix.equals("com.photofacer"))
            return "UA-00000000-15";    // PhotoFacer

        else if (prefix.equals("com.photofacerfull"))
            return "UA-00000000-14";    // PhotoFacer Full

        else if (prefix.equals("com.obvotra.pixanimator"))
            return "UA-00000000-16";    // PixAnimator

        else if (prefix.equals("io.zentevan.pixslider"))
            return "UA-00000000-17";    // PixSlider

        else if (prefix.equals("com.dornetec"))
            return "UA-00000000-18";    // Super Banner

        else if (prefix.equals("com.superbannerfull"))
            return "UA-00000000-19";    // Super Banner Full
        return null;
    }

    // gets both an event category and action (required by GA)
    // and the event label
    public static void sendEvent(String category, String action, String label) {

        // Drops the event without error if analytics was switched off or the tracker was never
        // built; nothing is queued for later.
        if (AppConfig.analyticsEnabled && tracker != null) {

            // build the event and send it over
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    public static void sendTiming(String category, long elapsed_time, String name, String label) {

        if (AppConfig.analyticsEnabled && tracker != null) {

            tracker.send(new HitBuilders.TimingBuilder()
                    .setCategory(category) // cat
                    .setValue(elapsed_time)// value (in ms)
                    .setVariable(name)     // name
                    .setLabel(label)       // label
                    .build());
        }
    }

    public static void initTracker(Application app) {

        String trackerID = trackingIdFor(app);

        // The flag is turned off for good here. Later calls, including those from ensureTracker,
        // skip the setup block, and the send methods stay silent.
        if (trackerID == null || AppConfig.sdkVersion < android.os.Build.VERSION_CODES.GINGERBREAD)
            AppConfig.analyticsEnabled = false;

        if (AppConfig.analyticsEnabled) {

            analytics = GoogleAnalytics.getInstance(app);

            // interval: 30 minutes
            analytics.setLocalDispatchPeriod(1800);

            // user may opt out of tracking
            analytics.setAppOptOut(false);

            analytics.setDryRun(false);

            if (AppConfig.debugLogging)
                analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

            tracker = analytics.newTracker(trackerID);

            tracker.setAnonymizeIp(true);

            // use Google Advertising ID
            tracker.enableAdvertisingIdCollection(true);

            // automatically send screen names to GA
            tracker.enableAutoActivityTracking(true);
        }
    }

    /**
     * Obtains the instance itself if initTracker never ran, so opting out works even before setup.
     */
    public static void disableTracking(Application app) {

        if (analytics == null)
            analytics = GoogleAnalytics.getInstance(app);

        if (analytics != null)
            analytics.setAppOptOut(true);
    }

    public static void ensureTracker(Application app) {

        // This also re-runs setup after disableTracking. Because initTracker sets the opt-out flag
        // back to false, this call turns tracking on again while analytics is still enabled.
        if (analytics == null || tracker == null || analytics.getAppOptOut()) {
            initTracker(app);
        }
    }
}
