package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google App Indexing (a Google Play service that is not rebuilt here): the API the
 * client is built for and the calls that record views.
 */
public final class AppIndex {

    public static final Api APP_INDEX_API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
