package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' PendingResult (Google Play services are not rebuilt here):
 * a result that is already known, handed to the callback on the main looper.
 */
public final class PendingResult<R extends Result> {

    private final R result;

    /**
     * The result is given when the object is made, whereas the library's PendingResult receives
     * its result later, when the call finishes.
     */
    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
