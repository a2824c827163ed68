package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's ADMMessageReceiver (Amazon's push service is not rebuilt
 * here): hands each ADM broadcast on to the app's message handler service.
 */
public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<? extends ADMMessageHandlerBase> handlerClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent handle = new Intent(intent);
        handle.setComponent(new ComponentName(context, handlerClass));
        context.startService(handle);
    }
}
