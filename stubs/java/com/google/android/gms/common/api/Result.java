package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result (Google Play services are not rebuilt here).
 */
public interface Result {

    Status getStatus();
}
