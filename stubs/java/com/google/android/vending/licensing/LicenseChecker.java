package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Play licensing library's LicenseChecker (the licence server is not
 * rebuilt here): every check is refused. The answer NOT_LICENSED goes to the policy and then, on
 * the main looper, to callback.dontAllow(Policy.NOT_LICENSED).
 */
public class LicenseChecker {

    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        // Context and public key are ignored, whereas the library's checker decodes the key here
        // and rejects one that does not decode.
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                policy.processServerResponse(Policy.NOT_LICENSED);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
