package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallback (Google Play services are not rebuilt here).
 */
public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
