package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (a Google Play service that is not rebuilt here): register
 * makes the registration id here, from the sender id and a random UUID, and keeps it, so the app
 * registers it with its own notification server. Messages reach the app as the broadcasts
 * (com.google.android.c2dm.intent.RECEIVE) that its receiver already handles.
 */
public final class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFS = "gcm_stand_in";
    private static final Object lock = new Object();

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object on every call, whereas Play services hands back one shared instance; the
        // static lock still keeps registrations from overlapping.
        return new GoogleCloudMessaging(context);
    }

    /** The same id for the same sender until the app's data is cleared. */
    public String register(String senderId) throws IOException {
        // Takes a single sender id, whereas Play services' register accepts several as varargs.
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        if (context == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(senderId, null);
            if (id == null) {
                id = senderId.replaceAll("[^A-Za-z0-9_-]", "") + ":" + UUID.randomUUID();
                prefs.edit().putString(senderId, id).commit();
            }
            return id;
        }
    }

    /** The message_type extra of a received message, "gcm" when it has none; null for other intents. */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
