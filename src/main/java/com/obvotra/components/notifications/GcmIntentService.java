/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread. It reads the
 * message type, stores a registration id taken from the intent when none is saved yet, and sends
 * data messages to a notification builder chosen by their "type" extra. Each builder makes a
 * target Intent: the service class, a store details page, an in-app effect URL, a job with server
 * and prefix extras, or a plain URL. It passes that Intent to showNotification, which posts it
 * under the single notification id 1 when notifications are enabled in settings.
 */
package com.obvotra.components.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obvotra.components.R;
import com.obvotra.components.activities.MLApplication;
import com.obvotra.components.fragments.SettingsFragment;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

public class GcmIntentService extends IntentService {

    /**
     * Class that createServiceIntent and createJobIntent point their intents at; only the second
     * constructor sets it, so with the no-argument constructor it stays null.
     */
    public Class<?> serviceClass = null;

    /**
     * IntentService subclasses need a public no-argument constructor so the system can create
     * them; the name passed to super names the worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    public GcmIntentService(Class<?> serviceClass) {
        super("GcmIntentService");
        this.serviceClass = serviceClass;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; message types that are
             * not recognized are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Send-error and deleted-messages notices get the same service-class intent as
                // plain messages, and they are also logged as errors with the full extras bundle.
                showNotification(this, "Send error: " + extras.toString(),
                        createServiceIntent());
                AppUtils.logError("GCMIntentService",
                        "Send error: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                showNotification(this,
                        "Deleted messages on server: " + extras.toString(), createServiceIntent());
                AppUtils.logError("GCMIntentService",
                        "Deleted messages on server: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                try {
                    // A stored registration id wins; the intent's "registration_id" extra is saved
                    // only when the stored value is empty and the extra is neither null nor empty.
                    // Any exception here is only logged, and processing of the message goes on.
                    String saved_regid = GcmRegistrar.getPrefs(getApplicationContext())
                            .getString("registration_id", "");
                    AppUtils.logDebug("GCMIntentService", "saved regid "+saved_regid);

                    if (saved_regid.equals("")) {
                        String registrationId = intent.getStringExtra("registration_id");
                        AppUtils.logDebug("GCMIntentService", "intent regid " + registrationId);

                        if ((registrationId != null) && !(registrationId.equals(""))) {
                            GcmRegistrar.saveRegistrationId(getApplicationContext(), registrationId);
                        }
                    }

                } catch (Exception e) {
                    AppUtils.logError("GCMIntentService", "Failed to load reg id from id");
                }

                AppUtils.logInfo("GCMIntentService", "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                Bundle b = extras;
                // The "type" extra picks the target: null, "open" and any unknown value open the
                // service class; "market", "effid", "job" and "url" each read their own extra keys
                // from the same bundle.
                String type = b.getString("type");
                AppUtils.logInfo("GCMIntentService", "TYPE: " + type);

                // A message bundle with no "message" extra posts no notification and returns at
                // this point.
                if (b.getString("message") == null){
                    AppUtils.logError("GCMIntentService", "Notification arrived with empty message. Bundle:" + b);
                    return;
                }


                // For example, type "market" with url "pkg.name" opens a store page at
                // defaultMarketDetailsPrefix + "pkg.name", and type "job" uses the "url" and
                // "prefix" extras (its "encoding" extra is passed in but not used by the builder).
                if ((type == null) || (type.equals("open"))){
                    showNotification(this, b.getString("message"), createServiceIntent());
                }else if (type.equals("market")){
                    showMarketNotification(b.getString("message"), b.getString("url"));
                }else if (type.equals("effid")){
                    showEffidNotification(b.getString("message"), b.getString("effid"));
                }else if (type.equals("job")){
                    showJobNotification(b.getString("message"), b.getString("url"), b.getString("prefix"), b.getString("encoding"));
                }else if (type.equals("url")){
                    showUrlNotification(b.getString("message"), b.getString("url"));        
                }else{
                    showNotification(this, b.getString("message"), createServiceIntent());
                }

                AppUtils.logInfo("GCMIntentService", "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showJobNotification(String msg, String server, String prefix, String encoding){

        AppUtils.logDebug("GCMIntentService", "Job Notification: " + msg + " app: " + getString(R.string.app_name) + " server: " + server + " prefix: " + prefix);
        AppUtils.logDebug("GCMIntentService", "App visible: " + (MLApplication.isVisible()));

        // Job notifications have an extra rule: they are shown only while MLApplication reports
        // the app as not visible. The other types do not check visibility.
        if ((SettingsFragment.areNotificationsEnabled(this)) && !(MLApplication.isVisible())){
            showNotification(this, msg, createJobIntent(server, prefix));
        }

    }
    private void showEffidNotification(String msg, String effid){

        AppUtils.logDebug("GCMIntentService", "Effid Notification: " + msg + " app: " + getString(R.string.app_name) + " effid: " + effid);

        // The settings check here repeats the one inside showNotification, so when notifications
        // are off the "effid" target URL is never built.
        if (SettingsFragment.areNotificationsEnabled(this)) {
            AppUtils.logDebug("GCMIntentService", "ENTRO EN NOTIFF EFFID");
            showNotification(this, msg, createEffidIntent(effid));
        }

    }

    private void showMarketNotification(String msg, String market_package){

        AppUtils.logDebug("GCMIntentService", "Market Notification: " + msg + " app: " + getString(R.string.app_name) + " market_package: " + market_package);

        if (SettingsFragment.areNotificationsEnabled(this)) {
            showNotification(this, msg, createMarketIntent(market_package));
        }

    }

    private void showUrlNotification(String msg, String url){

        AppUtils.logDebug("GCMIntentService", "Market Notification: " + msg + " app: " + getString(R.string.app_name) + " url: " + url);

        if (SettingsFragment.areNotificationsEnabled(this)) {
            showNotification(this, msg, createUrlIntent(url));
        }

    }

    /**
     * Shows a notification with the given message if notifications are enabled
     */
    private static void showNotification(Context c, String msg, Intent intent) {

        // Every notification uses id 1 in notify below, so each new message replaces the one
        // already showing. setOnlyAlertOnce means that replacing a notification which is still
        // shown does not play the sound again.
        if (SettingsFragment.areNotificationsEnabled(c)) {

            NotificationManager mNotificationManager = (NotificationManager) c
                    .getSystemService(Context.NOTIFICATION_SERVICE);


            AppUtils.logDebug("GCMIntentService", "Notification: " + msg + " app: " + c.getString(R.string.app_name));
            Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c)
                    .setSmallIcon(R.drawable.notif_icon)
                    .setColor(c.getResources().getColor(R.color.app_color))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(c.getString(R.string.app_name)).setSound(soundNotification)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg);

            // When intent is null, the notification has no tap action. Because of setAutoCancel,
            // it is still dismissed once the user acts on it.
            if (intent != null) {
                // Request code 0 with FLAG_UPDATE_CURRENT means intents that match reuse one
                // PendingIntent and take the latest extras. An older notification's job target is
                // therefore updated to the newest values.
                PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            }
            mNotificationManager.notify(1, mBuilder.build());
        }

    }

    public Intent createUrlIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The whole "url" extra is parsed as-is, so its scheme decides which app handles the view.
        intent.setData(Uri.parse(url));
        return intent;
    }

    public Intent createMarketIntent(String market_package) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The package name is added directly after the configured store prefix, with no encoding.
        intent.setData(Uri.parse(AppConfig.defaultMarketDetailsPrefix + market_package));

        return intent;
    }

    public Intent createServiceIntent() {
        // Carries no extras, so the service-class target always opens in its default state.
        return new Intent(this, serviceClass);
    }

    public Intent createEffidIntent(String effid) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The app scheme comes from this package name, and the effect id is built into that URL by
        // AppUtils.
        intent.setData(Uri.parse(AppUtils.buildEffectUrl(AppUtils.getAppScheme(getPackageName()), effid)));
        // Setting the package limits resolution to this app, so only its own components can handle
        // the effect URL.
        intent.setPackage(getPackageName());

        return intent;
    }

    public Intent createJobIntent(String server, String prefix) {
        Intent intent = new Intent(this, serviceClass);
        intent.putExtra("url", server);
        AppUtils.logDebug("GCMIntentService", "prefix: " + prefix);
        // Only the part after the first underscore is kept: "abc_def" becomes "def", "a_b_c"
        // becomes "b_c", and a prefix with no underscore passes through unchanged.
        intent.putExtra("prefix", prefix.contains("_") ? prefix.substring(prefix.indexOf("_")+1): prefix);

        return intent;
    }
}
