/*
 * Uses reflection to reach static fields of internal and framework classes, only on Samsung
 * devices running API 19 or 20. fixResources assigns the application's Resources to the static
 * mResources field of ZygoteInit. fixViewConfiguration reads the static sConfigurations field of
 * ViewConfiguration. Both methods store their looked-up class in the shared static zygoteClass
 * field. Every reflection failure is caught and logged, so neither method throws.
 */
package com.obvotra.components.leakfixes;

import android.app.Application;
import android.os.Build;
import android.view.ViewConfiguration;

import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.lang.reflect.Field;

public class ZygoteResourceFix {

    /**
     * Shared by both methods and overwritten on each successful lookup; it stays null if no lookup
     * has succeeded yet.
     */
    private static Class<?> zygoteClass;

    public static void fixResources(Application app) {
        AppUtils.logDebug("ZygoteResourceChange", "manuf "+Build.MANUFACTURER);
        // Only for Samsung devices on KitKat (API 19-20)
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && AppConfig.sdkVersion >= Build.VERSION_CODES.KITKAT
                && AppConfig.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {

            try {
                // If this lookup fails, zygoteClass keeps its earlier value, which is null unless
                // fixViewConfiguration has already stored ViewConfiguration.
                zygoteClass = Class.forName("com.android.internal.os.ZygoteInit");
            } catch (ClassNotFoundException e) {
                AppUtils.logDebug("ZygoteResourceChange", "Not found zygote");
            }

            try {
                // getField finds only public fields; a missing field, a null zygoteClass, or a
                // refused write all land in the catch below and are logged.
                Field _resources = zygoteClass.getField("mResources");

                // The null target is used because the field is static, so the new value is visible
                // process-wide.
                _resources.set(null, app.getApplicationContext().getResources());

            } catch (Exception e) {
                AppUtils.logErrorWithThrowable("ZygoteResourceChange",
                        "Failed to change mResources ", e);
            }
        }
    }

    /**
     * Reads the static sConfigurations field of ViewConfiguration on Samsung KitKat devices.
     * @param app
     */
    public static void fixViewConfiguration(Application app){
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && AppConfig.sdkVersion >= Build.VERSION_CODES.KITKAT
                && AppConfig.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {

            try {
                zygoteClass = Class.forName("android.view.ViewConfiguration");
            } catch (ClassNotFoundException e) {
                AppUtils.logDebug("ZygoteResourceChange", "Not found viewconfiguration");
            }

            try {
                // A failed lookup or a cast failure is caught and logged like the write in
                // fixResources.
                ViewConfiguration configuration =
                        (ViewConfiguration) zygoteClass.getField("sConfigurations").get(null);

            } catch (Exception e) {
                AppUtils.logErrorWithThrowable("ZygoteResourceChange",
                        "Failed to change sConfigurations ", e);
            }
        }
    }


}
