package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's ADMManifest (Amazon's push service is not rebuilt here):
 * a development check that the app declares a receiver for ADM's registration broadcast.
 */
public final class ADMManifest {

    private ADMManifest() {
    }

    public static void checkManifestAuthoredProperly(Context context) {
        Intent registration = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
        registration.setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(registration, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for com.amazon.device.messaging.intent.REGISTRATION in "
                    + context.getPackageName() + "'s manifest");
        }
    }
}
