package com.obvotra.components.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each broadcast to the service class named by serviceClass, holding a wake lock until that
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public Class<?> serviceClass;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Explicitly specify which service will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                serviceClass.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));

    }
}
