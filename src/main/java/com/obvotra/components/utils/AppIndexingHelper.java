/*
 * Reports to the app indexing service which content item the user is viewing, identified by an
 * integer effid, and when that view ends. getApiClient builds a single static API client lazily,
 * and only for supported packages on SDKs above Froyo; both calls share it. viewedEffid holds the
 * item currently open, with 0 meaning none. recordView first closes any open view through
 * recordViewEnd, then connects and sends a view with an app URI and a web URL, both derived from
 * the package name and effid; the success callback stores the effid. recordViewEnd sends viewEnd
 * for the stored effid, disconnects and clears it.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Helper methods for App Indexing
 */
public class AppIndexingHelper {

    /**
     * 0 means no view is open, so an effid of 0 is never recorded; recordView enforces this.
     */
    private static int viewedEffid = 0;
    /**
     * Built once and then reused across activities; getApiClient creates it only while it is null.
     */
    private static GoogleApiClient apiClient;

    public static GoogleApiClient getApiClient(Context context) {

        // All three conditions must hold, or the caller gets null, so every caller must handle a
        // null client. The package check is an exact match; see isSupportedPackage.
        if (context != null && isSupportedPackage(context.getPackageName()) && AppConfig.sdkVersion > android.os.Build.VERSION_CODES.FROYO) {

            // Built from the application context, so the cached static client is not tied to
            // whichever activity called first.
            if (apiClient == null)
                apiClient = new GoogleApiClient.Builder(context.getApplicationContext()).addApi(AppIndex.APP_INDEX_API).build();

            return apiClient;
        }
        return null;
    }

    public static void recordView(final Activity activity, final int effid, String title) {

        // Once a client exists, this skips getApiClient, so the package and SDK checks are not
        // repeated.
        if (apiClient == null)
            apiClient = getApiClient(activity);

        // Ends the previous view before starting a new one, so at most one view is open at a time.
        // This runs even when the new effid is 0 or activity is null; recordViewEnd itself ignores
        // a null activity.
        if (viewedEffid != 0)
            recordViewEnd(activity);

        if (effid == 0 || apiClient == null || activity == null)
            return;  // API <= 8 -> return

        // connect() returns before the connection is made; the view call below is issued straight
        // away.
        apiClient.connect();

        //Defines the title to display for this content in search results.
        String TITLE = title;
        //Defines the Android App URI for indexing the content, which is used in an intent.
        String api_url = buildAppUri(activity.getPackageName(), effid);
        AppUtils.logDebug("AppIndexing", "api url " + api_url);
        Uri APP_URI = Uri.parse(api_url);
        //Defines the web URL for indexing the content and should be the same URL where the same or similar content also appears on the web.
        String web_url = buildWebUrl(activity.getPackageName(), effid);
        AppUtils.logDebug("AppIndexing", "web url " + web_url);
        Uri WEB_URL = Uri.parse(web_url);

        // Sends the two addresses built above; for effid 42 they end in /effid=42 and ?effid=42
        // respectively.
        PendingResult<Status> result = AppIndex.AppIndexApi.view(apiClient, activity, APP_URI, TITLE, WEB_URL, null);
        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    AppUtils.logDebug("AppIndexing", "Recorded effid " + effid + " successfully.");
                    // Set only on success, so after a failed view nothing is stored to be ended
                    // later.
                    viewedEffid = effid;
                } else
                    AppUtils.logError("AppIndexing", "There was an error recording the effid " + effid + ". " + status.toString());
            }
        });
    }

    public static void recordViewEnd(final Activity activity) {

        // Only a stored non-zero effid gets past this check, and that is set only after a
        // successful view, so it relies on recordView having built apiClient.
        if (activity != null && isSupportedPackage(activity.getPackageName()) && viewedEffid != 0) {
            // The URI must match the one sent in recordView, so it is rebuilt from the same
            // package and the stored effid.
            String api_url = buildAppUri(activity.getPackageName(), viewedEffid);
            AppUtils.logDebug("AppIndexing", "api url " + api_url);
            Uri APP_URI = Uri.parse(api_url);

            PendingResult<Status> result = AppIndex.AppIndexApi.viewEnd(apiClient, activity, APP_URI);
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        AppUtils.logDebug("AppIndexing", "Recorded end view effid " + viewedEffid + " successfully.");
                        viewedEffid = 0;
                    } else
                        AppUtils.logError("AppIndexing", "There was an error recording the effid " + viewedEffid + ". " + status.toString());
                }
            });
            // Disconnects right after issuing viewEnd, without waiting for the callback;
            // recordView connects again on its next call.
            apiClient.disconnect();
            AppUtils.logDebug("AppIndexing", "Disconnected");
            // Cleared synchronously here, so a recordView that follows straight away does not try
            // to end the same view a second time.
            viewedEffid = 0;
        }
    }

    /**
     * Exact string match, unlike the prefix matching in buildAppUri and buildWebUrl. In the paired
     * entries, free editions are off and full editions are on, except one pair where both are off;
     * any package not listed returns false.
     */
    private static boolean isSupportedPackage(String packagename) {

        if (packagename.equals("com.superphoto"))
            return false;

        else if (packagename.equals("com.superphotofull"))
            return true;

        else if (packagename.equals("com.photomontager"))
            return false;

        else if (packagename.equals("com.photomontagerfull"))
            return true;

        else if (packagename.equals("com.photofacer"))
            return false;

        else if (packagename.equals("com.photofacerfull"))
            return true;

        else if (packagename.equals("com.dornetec"))
                return false;

        else if (packagename.equals("com.superbannerfull"))
            return true;

        else if (packagename.equals("com.paintle") || packagename.equals("com.paintlefull"))
            return false;

        if (packagename.equals("com.obvotra.pixanimator"))
            return true;

        if (packagename.equals("io.zentevan.supervideo"))
            return true;

        if (packagename.equals("io.zentevan.pixslider"))
            return true;

        if (packagename.equals("io.zentevan.action"))
            return true;

        if (packagename.equals("io.zentevan.photomodifier"))
            return false;

        if (packagename.equals("io.zentevan.videopaintle"))
            return false;

        return false;
    }

    private static String buildAppUri(String appname, int effid) {

        if (appname.startsWith("com.superphoto"))
            return "android-app://" + appname + "/com.zentevan.superphoto/effid=" + effid;

        else if (appname.startsWith("com.photomontager"))
            return "android-app://" + appname + "/com.zentevan.photomontager/effid=" + effid;

        else if (appname.startsWith("com.photofacer"))
            return "android-app://" + appname + "/com.zentevan.photofacer/effid=" + effid;

        else if (appname.startsWith("com.dornetec"))
            return "android-app://" + appname + "/com.zentevan.dornetec/effid=" + effid;

        else if (appname.startsWith("com.paintle"))
            return "android-app://" + appname + "/com.zentevan.paintle/effid=" + effid;

        if (appname.startsWith("com.obvotra.pixanimator"))
            return "android-app://" + appname + "/com.zentevan.pixanimator/effid=" + effid;

        if (appname.startsWith("io.zentevan.supervideo"))
            return "android-app://" + appname + "/com.zentevan.supervideo/effid=" + effid;

        if (appname.startsWith("io.zentevan.action"))
            return "android-app://" + appname + "/com.zentevan.action/effid=" + effid;

        if (appname.startsWith("io.zentevan.photomodifier"))
            return "";

        if (appname.startsWith("io.zentevan.videopaintle"))
            return "android-app://" + appname + "/com.zentevan.videopaintle/effid=" + effid;

        if (appname.startsWith("io.zentevan.pixslider"))
            return "android-app://" + appname + "/com.zentevan.pixslider/effid=" + effid;

        return "";
    }

    /**
     * Uses the same prefix matching as buildAppUri, mapping each app to its web page with effid as
     * a query parameter. A package that no branch matches falls through to an empty result.
     */
    private static String buildWebUrl(String appname, int effid) {

        if (appname.startsWith("com.superphoto"))
            return "http://photoapps.example/superphoto-browse-effects.php?effid=" + effid;

        else if (appname.startsWith("com.photomontager"))
            return "http://photoapps.example/photomontager-browse-effects.php?effid=" + effid;

        else if (appname.startsWith("com.photofacer"))
            return "http://photoapps.example/photofacer-browse-effects.php?effid=" + effid;

        else if (appname.startsWith("com.dornetec"))
            return "http://photoapps.example/dornetec-browse-effects.php?effid=" + effid;

        else if (appname.startsWith("com.paintle"))
            return "http://photoapps.example/stickers-browse-effects.php?effid=" + effid;

        if (appname.startsWith("com.obvotra.pixanimator"))
            return "http://photoapps.example/pixanimator-browse-effects.php?effid=" + effid;

        if (appname.startsWith("io.zentevan.supervideo"))
            return "http://photoapps.example/supervideo-browse-effects.php?effid=" + effid;

        if (appname.startsWith("io.zentevan.action"))
            return "http://photoapps.example/action-browse-effects.php?effid=" + effid;

        if (appname.startsWith("io.zentevan.photomodifier"))
            return "";

        if (appname.startsWith("io.zentevan.videopaintle"))
            return "http://photoapps.example/videopaintle-browse-effects.php?effid=" + effid;

        return "";
    }
}
