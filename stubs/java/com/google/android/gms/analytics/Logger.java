package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Logger (a Google Play service that is not rebuilt here): at
 * VERBOSE the trackers write each hit to the log.
 */
public interface Logger {

    void setLogLevel(int level);

    final class LogLevel {
        public static final int VERBOSE = 0;
        public static final int WARNING = 2;

        private LogLevel() {
        }
    }
}
