package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for Google App Indexing's AppIndexApi (a Google Play service that is not rebuilt
 * here): a view is recorded in the log only; it succeeds while the client is connected.
 */
public final class AppIndexApi {

    AppIndexApi() {
    }

    public PendingResult<Status> view(GoogleApiClient client, Activity activity, Uri appUri, String title,
                                      Uri webUrl, List<?> outLinks) {
        Log.d("AppIndex", "view " + title + " " + appUri + " " + webUrl);
        return new PendingResult<>(statusFor(client));
    }

    public PendingResult<Status> viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
        Log.d("AppIndex", "viewEnd " + appUri);
        return new PendingResult<>(statusFor(client));
    }

    private static Status statusFor(GoogleApiClient client) {
        return new Status(client != null && client.isConnected() ? Status.SUCCESS : Status.API_NOT_CONNECTED);
    }
}
