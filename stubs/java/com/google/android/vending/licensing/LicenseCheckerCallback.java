package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licensing library's LicenseCheckerCallback (the licence server is
 * not rebuilt here): what the app is told after a check.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
