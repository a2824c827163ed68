package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging's ADM (Amazon's push service is not rebuilt here):
 * startRegister makes a registration id here, keeps it, and delivers it as the REGISTRATION
 * broadcast to the app's own ADM receiver, which hands it to the app's message handler
 * (onRegistered). Messages reach the app the same way as RECEIVE broadcasts.
 */
public class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String PREFS = "adm_stand_in";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The kept registration id, null before the first registration. */
    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String registrationId = "amzn1.adm-registration.v3." + UUID.randomUUID();
        prefs().edit().putString(EXTRA_REGISTRATION_ID, registrationId).apply();

        Intent registration = new Intent(ACTION_REGISTRATION);
        registration.setPackage(context.getPackageName());
        registration.addCategory(context.getPackageName());
        registration.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(registration);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
