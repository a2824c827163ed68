package com.obvotra.components.notificationsAmazon;

import android.content.Context;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.obvotra.components.utils.AppUtils;

/**
 * Helper class that registers the app with ADM, if necessary.
 */
public class AdmRegistrar {

  private static String TAG = "ADMNotifications";

    /**
     * Initiate a ADM check and registration.
     *
     * @param context application's context.
     */
    public static void register(Context context) {
      if (isAdmAvailable()) {
        //Perform any initial setup. This method verifies that the manifest is setup correctly.
        //Initiate the registration check. During the check, your app may receive a registration id or an error.
        AppUtils.logInfo(TAG, "ADM available.");
        AppUtils.logInfo(TAG, "Checking Manifest.");
        ADMManifest.checkManifestAuthoredProperly(context);
        final ADM adm = new ADM(context);

        // If there isn't an existing registration id, initiate the registration process now.
        if (adm.getRegistrationId() == null) {
          AppUtils.logInfo(TAG, "Registering device.");
          // startRegister does not wait for the result. The id arrives later through
          // ADMMessageHandler.onRegistered.
          adm.startRegister();

          if (adm.getRegistrationId() == null) {
            AppUtils.logInfo(TAG, "REG_ID " + adm.getRegistrationId());
          }
        }
      }
    }

    /**
     * Check the availability of the ADM APK
     */
    public static Boolean isAdmAvailable() {
      Boolean ADMAvailable = false;
      try {
        Class.forName("com.amazon.device.messaging.ADM");
        ADMAvailable = true;
      } catch (ClassNotFoundException e) {
        ADMAvailable = false;
      }
      return ADMAvailable;
    }

}
