/*
 * Checks and requests the external-storage permissions and shows the dialogs around a request. On
 * SDK levels up to LOLLIPOP_MR1 the checks return true without asking, as runtime permissions
 * start at API 23. A request either asks the system directly or first shows a rationale dialog
 * whose OK button asks again with force set, and the answer reaches the activity's
 * onRequestPermissionsResult under the given request id. The rejected dialogs instead send the
 * user to the app's system settings page.
 */
package com.obvotra.components.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.Arrays;

import com.obvotra.components.AppResources;

public class PermissionUtils {

    private static boolean hasPermission(Context context, String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED);
    }

    public static boolean canWriteExternalStorage(Context context) {
        // Uses AppConfig.sdkVersion rather than reading Build.VERSION.SDK_INT here, so the result
        // follows whatever that config value holds.
        return (AppConfig.sdkVersion <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) ||
                hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * READ_EXTERNAL_STORAGE was added in API 16, hence the JELLY_BEAN target.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN) // 16
    public static boolean canReadExternalStorage(Context context) {
        return (AppConfig.sdkVersion <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) ||
                hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestWriteStorage(AppCompatActivity activity, int requestCode) {
        requestPermission(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                activity.getString(AppResources.StringIds.required_permission_write_storage), false);
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public static void requestReadStorage(AppCompatActivity activity) {
        // Uses the fixed request code 4, the same code showReadRejectedDialog passes, so callers
        // must match 4 in their result handler.
        requestPermission(activity, 4,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                activity.getString(AppResources.StringIds.required_permission_read_storage), false);
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public static void requestReadStorageWithId(AppCompatActivity activity, int request_code) {
        requestPermission(activity, request_code,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                activity.getString(AppResources.StringIds.required_permission_read_storage), false);
    }

    private static void requestPermission(AppCompatActivity activity, int requestId,
                                          String permission, String dialogMsg,
                                          boolean force) {

        // Does nothing when the permission is already granted, so no result callback arrives in
        // that case.
        if (ContextCompat.checkSelfPermission(activity,
                permission) != PackageManager.PERMISSION_GRANTED) {

            // Permission was denied or request was cancelled
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission) && !force) {
                // The rationale dialog is shown only when the system suggests it and force is
                // false. Its OK button calls back here with force true, so the second pass always
                // reaches requestPermissions.
                showPermissionDialog(activity, dialogMsg, true, requestId, permission);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission},
                        requestId);
            }
        }
    }

    public static boolean isPermissionGranted(int[] grantResults) {
        // Checks only the first grant result. An empty array, which a cancelled request can give,
        // counts as not granted.
        return checkGrantResults(grantResults);
    }

    private static boolean checkGrantResults(int[] grantResults) {
        // Passes 0 as both the request code and the valid code, so the code comparison in
        // checkRequestResult always matches on this path.
        return checkRequestResult(0, grantResults, 0);
    }

    /**
     * Returns true only when requestCode equals validCode and the first entry of grantResults is
     * PERMISSION_GRANTED; a code mismatch is logged and returns false.
     */
    private static boolean checkRequestResult(int requestCode, int[] grantResults,
                                              int validCode) {
        boolean result = false;

        AppUtils.logError("PermissionUtils", "Request code "+requestCode+" permission "+validCode+" grantResults "+
                Arrays.toString(grantResults));

        if (requestCode == validCode) {

            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission been granted
                result = true;
            } else {
                // Permission denied or request cancelled
            }
        } else {
            AppUtils.logError("PermissionUtils", "Invalid WRITE request code "+requestCode);
        }
        return result;
    }

    public static void showWriteRejectedDialog(final AppCompatActivity activity) {
        // showRetry is false, so this dialog offers the settings button instead of another
        // request.
        showPermissionDialog(activity, activity.getString(
                AppResources.StringIds.permission_write_rejected), false,
                2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public static void showReadRejectedDialog(final AppCompatActivity activity) {
        showPermissionDialog(activity, activity.getString(
                AppResources.StringIds.permission_read_rejected), false,
                4, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void showPermissionDialog(final AppCompatActivity activity,
                                             final String message, final boolean showRetry,
                                             final int requestId, final String permission) {

        // Skips the dialog when there is no live activity to attach it to; showing a dialog on a
        // finishing activity can fail.
        if (activity == null || activity.isFinishing()) {
            AppUtils.logError("PermissionUtils", "Activity null in showing declined dialog "+
                    activity + " msg "+message);
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(message);

        if (showRetry) {
            dialogBuilder.setPositiveButton(activity.getResources().getString(
                    AppResources.StringIds.ok_normal),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // force true bypasses the rationale check, so pressing OK cannot
                            // reopen this same dialog in a loop.
                            requestPermission(activity, requestId, permission, message, true);
                        }
                    });
        } else {
            dialogBuilder.setPositiveButton(activity.getResources().getString(
                    AppResources.StringIds.settings),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity != null) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The "package" URI with the app's own name opens this app's
                                // details page in system settings, where the user can grant the
                                // permission manually.
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivity(intent);
                            }
                        }
                    });
        }

        AlertDialog notifyPrivacyDialog = dialogBuilder.create();
        notifyPrivacyDialog.show();
    }
}
