/*
 * Handles Amazon Device Messaging callbacks inside a service. A new registration id is reported to
 * a notification server as a POST whose query carries a device token, model, app id, version code,
 * locale and the id. An unregistration sends a GET to a delete endpoint. Incoming messages and
 * registration errors each become one system notification. onCreate must run before the other
 * callbacks, because it sets the static application context and both endpoint URLs that they read.
 */
package com.obvotra.components.notificationsAmazon;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.obvotra.components.AppResources;
import com.obvotra.components.license.Encryptor;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Handles receiving ADM registration and message events.
 */
public class ADMMessageHandler extends ADMMessageHandlerBase {

  private final String TAG="ADMMessageHandler";

  /**
   * Fetched lazily on the first notification and reused after that.
   */
  private NotificationManager mNotificationManager;
  /**
   * When set, tapping the notification opens this activity; when null, the notification has no tap
   * action.
   */
  public Class<?> activity = null;

  /**
   * Null until onCreate runs; both URLs are built from the same notification server.
   */
  private String CREATE_URL;
  private String DELETE_URL;

  /**
   * Static because the static generateDeviceId reads it; the most recently created handler
   * overwrites it.
   */
  public static Context mAppContext=null;

  public ADMMessageHandler(final String jobType) {
    super(jobType);
  }

  /**
   * Both server URLs are fixed here, once the service has its context, so a later change to the
   * notification server only applies to handlers created afterwards.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    mAppContext = this.getApplicationContext();

    CREATE_URL = ServerManager.getNotifServer(mAppContext) + "/devices/create_mobile/1";
    DELETE_URL = ServerManager.getNotifServer(mAppContext) + "/devices/delete_mobile/1";
  }

  /**
   * Refer to the documentation for Amazon Messaging Notifications for more details on this event.
   */
  @Override
  protected void onRegistered(final String newRegistrationId) {

    try {
      // The SDK level is zero-padded to two digits, so level 9 with device id X gives "09_X".
      String device_token = String.format("%02d", android.os.Build.VERSION.SDK_INT) + "_" + generateDeviceId();
      // Spaces become hyphens so the model can sit in the query string, e.g. "A B" and "C D" give
      // "A-B-C-D".
      String device = (Build.MANUFACTURER + "-" + Build.MODEL).replaceAll(" ", "-");
      String platform = "android";
      String app_id = getAppId(mAppContext.getPackageName());
      String lang = AppUtils.getLocaleCode(mAppContext);
      int version = AppUtils.getVersionCode(mAppContext);

      String uri = CREATE_URL + "?device_token=" + device_token + "&device=" + device + "&platform=" + platform
              + "&app_id=" + app_id + "&version=" + version + "&lang=" + lang + "&reg_id=" + newRegistrationId;
      URL url = new URL(uri);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();

      con.setDoInput(true);
      con.setUseCaches(false);
      con.setRequestMethod("POST");
      con.setRequestProperty("RegistrationId", newRegistrationId);
      // Reading the response code is what actually sends the request; the code is not checked, so
      // any HTTP status logs "Registered".
      con.getResponseCode();

      AppUtils.logInfo(TAG, "Registered");

    }catch (final MalformedURLException e) {
      // Failures are only logged; the registration is not retried here.
      AppUtils.logError(TAG, "Malformed URL: " + CREATE_URL);

      AppUtils.logException(e);

    } catch (final ProtocolException e) {
      AppUtils.logError(TAG, "Protocol error requesting POST.");

      AppUtils.logException(e);

    } catch (final IOException e) {
      AppUtils.logError(TAG, "Error trying to get response from server. URL: " + CREATE_URL);

      AppUtils.logException(e);
    }

  }

  /**
   * Refer to the documentation for Amazon Messaging Notifications for more details on this event.
   */
  @Override
  protected void onUnregistered(final String registrationId) {

    // Stays -1 if the request throws before a response is read.
    int responseCode = -1;
    try {
      //Connect to your application server. 
      final URL url = new URL( DELETE_URL + "?reg_id=" + registrationId);

      //Open the connection.
      final HttpURLConnection con = (HttpURLConnection) url.openConnection();

      con.setDoInput(true);
      con.setUseCaches(false);
      con.setRequestMethod("GET");
      responseCode = con.getResponseCode();
      // HttpURLConnection returns -1 when the reply carries no valid HTTP status line.
      if (responseCode != -1) {
        AppUtils.logInfo(TAG, "Response code " + responseCode);
        AppUtils.logInfo(TAG, "Response " + con.getHeaderFields());
      }

    } catch (final MalformedURLException e) {
      AppUtils.logException(e);

    } catch (final ProtocolException e) {
      AppUtils.logException(e);

    } catch (final IOException e) {
      AppUtils.logException(e);
    }
  }

  /**
   * Refer to the documentation for Amazon Messaging Notifications for more details on this event.
   */
  @Override
  protected void onRegistrationError(final String errorId) {
    if (errorId.equals("AUTHENTICATION_FAILED")) {
      AppUtils.logError(TAG, "User needs to re-register device with Amazon.");

    } else if (errorId.equals("INVALID_SENDER")) {
      AppUtils.logError(TAG, "API Key wasn't recognized");

    } else if (errorId.equals("SERVICE_NOT_AVAILABLE")) {
      AppUtils.logError(TAG, "Could not connect to ADM service.");
    
    } else {
      AppUtils.logError(TAG, "Another error");
      AppUtils.logError(TAG, errorId);
    }
    // Every error id, known or not, ends in the same fixed "Error!" notification.
    String msg = "Error!";
    sendNotification(msg);
  }

  /**
   * Refer to the documentation for Amazon Messaging Notifications for this feature.
   */
  @Override
  protected void onMessage(final Intent message) {

    AppUtils.logInfo(TAG, "MESSAGE");

    final Bundle extras = message.getExtras();

    final String msg = "";

    if (extras != null) {
      AppUtils.logInfo(TAG, msg);
      // Bundle.getString gives null when there is no "message" extra, and that null becomes the
      // notification text.
      String message2 = extras.getString("message");

      // Create a notification indicating that a message arrived. 
      sendNotification(message2);
    }
  }

  @SuppressLint("NewApi")
  private static String generateDeviceId() {
    String deviceID = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    String serial="zz";

    // Build.SERIAL exists from API 9; below that the fixed "zz" fills the serial part.
    if (AppConfig.sdkVersion >= 9) {
      serial = Build.SERIAL;
    }
    // The ANDROID_ID and serial are joined before encryption, so a change in either changes the
    // device token.
    return Encryptor.encrypt(deviceID + serial);
  }

  // Send a notification indicating that a message arrived. 
  private void sendNotification(final String msg) {

    Uri soundNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    // Auto-cancel clears the notification when it is tapped; only-alert-once keeps a replacement
    // of a notification that is still showing from playing the sound again.
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mAppContext)
      .setSmallIcon(AppResources.DrawableRes.icon_favorite)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setContentTitle(getString(AppResources.StringIds.app_name))
      .setSound(soundNotification)
      .setStyle(new NotificationCompat.BigTextStyle()
      .bigText(msg))
      .setContentText(msg);

    if (activity!=null){
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
              new Intent(mAppContext, activity), 0);
      mBuilder.setContentIntent(contentIntent);
    }
    if (mNotificationManager == null) {
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    // The fixed id 1 means each new notification replaces the previous one from this handler.
    mNotificationManager.notify(1, mBuilder.build());
  }

  /**
   * Maps known package names to the app id sent at registration; several names share an id, and
   * any unlisted package yields "0".
   */
  public static String getAppId(String pname) {
    if (pname.equals("com.dornetec")) {
      return "44";
    } else if (pname.equals("com.superbannerfull")) {
      return "44";
    } else if (pname.equals("com.photomontager")) {
      return "47";
    } else if (pname.equals("com.photomontagerfull")) {
      return "47";
    } else if (pname.equals("com.superphoto")) {
      return "45";
    } else if (pname.equals("com.superphotofull")) {
      return "45";
    } else if (pname.equals("com.obvotra.pixanimator")) {
      return "0";
    } else if (pname.equals("com.photofacer")) {
      return "46";
    } else if (pname.equals("com.photofacerfull")) {
      return "46";
    } else if (pname.equals("com.paintle")) {
      return "0";
    } else if (pname.equals("com.paintlefull")) {
      return "0";
    }
    return "0";
  }
}
