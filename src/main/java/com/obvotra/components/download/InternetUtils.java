/*
 * Checks connectivity and shows modal dialogs for a missing connection or a server error.
 * isInternetAvailable asks the ConnectivityManager for the active network and treats a null
 * context as connected. Both dialog helpers build a single-text layout inside a CustomDialog with
 * one button. The no-internet dialog's button re-runs the connectivity check. The server-error
 * dialog is shown only when the connectivity check passes, so a missing connection never produces
 * a server-error message.
 */
package com.obvotra.components.download;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.utils.AppUtils;

/**
 * Utilities for internet info
 */
public class InternetUtils {

    /**
     * Returns if there is a active network available
     * @param mContext the activity context
     * @return true if there is something available
     */
    public static boolean isInternetAvailable(Context mContext){
        // Starts true so that a null context reports a connection instead of failing.
        boolean res = true;
        if (mContext != null) {
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Connected only when an active network exists and reports itself connected; a null
            // NetworkInfo counts as offline.
            if (netInfo != null && netInfo.isConnected()) {
                AppUtils.logDebug("InternetUtils", "Internet on!");
                res = true;
            } else {
                AppUtils.logDebug("InternetUtils", "Internet off! PANIC");
                res = false;
            }
        } else {
            // No check is possible without a context, so res keeps its initial true.
            AppUtils.logDebug("InternetUtils", "Internet on maybe! context null");
        }
        return res;
    }

    /**
     * Shows a no internet connected dialog
     * @param activity activity context
     * @return the dialog
     */
    public static CustomDialog showNoInternetDialog(final Activity activity) {
        String title = activity.getString(R.string.no_internet_title);
        String r_text = activity.getString(R.string.retry);
        String r2_text = "";
        String r3_text ="";

        LinearLayout content = new LinearLayout(activity);
        // 1 is LinearLayout.VERTICAL.
        content.setOrientation(1);
        TextView tv = new TextView(activity);
        tv.setText(activity.getString(R.string.no_internet));
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        content.addView(tv);

        // Only the first button gets text; the second and third labels are empty strings.
        final CustomDialog dialog = new CustomDialog(activity, title, content, r_text, r2_text, r3_text,1, null, 0);

        // The dialog was just created, so this only dismisses it if the constructor left it
        // showing; a failure there is logged and ignored.
        if (dialog != null) {
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Exception ex) {
                AppUtils.logError("internetUtils", "error in dialog dismiss");
            }
        }

        // Retry dismisses the dialog only after connectivity is back and does nothing otherwise.
        Runnable retr_action = new Runnable() {
            public void run() {
                if(InternetUtils.isInternetAvailable(activity)) {
                    dialog.dismiss();
                }
            }
        };

        dialog.setFirstButtonAction(retr_action);
        try {
            AppUtils.logDebug("InternetUtils", "Show dialog No internet");
            // show can throw when the activity can no longer host a window; the exception is
            // logged and the dialog is still returned.
            dialog.show();
        } catch (Exception ex) {
            AppUtils.logDebug("InternetUtils", "Your internet is not connected and there is no activity to show dialog");
        }
        return dialog;
    }

    /**
     * Shows a server error dialog
     * @param activity activity context
     */
    public static void showServerErrorDialog(final Activity activity){
        // Without a connection the method returns without showing anything.
        if(isInternetAvailable(activity)){
            String title = activity.getString(R.string.server_error);
            String r_text = activity.getString(R.string.ok2);
            String r2_text = "";
            String r3_text ="";

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(1);
            TextView tv = new TextView(activity);
            tv.setText(activity.getString(R.string.server_error_text));
            tv.setWidth(240);
            tv.setPadding(4, 0, 4, 10);
            content.addView(tv);

            final CustomDialog dialog = new CustomDialog(activity, title, content, r_text, r2_text,
                    r3_text,1, null, 0);

            // The single button only closes the dialog; it does not retry the request.
            Runnable retr_action = new Runnable() {
                public void run() {
                    dialog.dismiss();
                }
            };

            dialog.setFirstButtonAction(retr_action);
            try {
                // A failure to show is logged and not rethrown, as in showNoInternetDialog.
                dialog.show();
            } catch (Exception ex) {
                AppUtils.logDebug("InternetUtils", "Failing to connect to our servers and there is not activity to show dialog");
            }
        }
    }
}
