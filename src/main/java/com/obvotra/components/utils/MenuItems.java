/*
 * Static helpers behind menu actions: opening a store page, setting the wallpaper, composing a
 * feedback e-mail, clearing caches, and handing an image or effect id to a companion app. For
 * companion apps, openAppWithImage and openAppWithEffect first try the full package, then the free
 * one, through isAppInstalled. If neither is installed with the required version, they show an
 * install dialog that opens the market details page for the free package. clearCache combines
 * other singletons' clear methods, running part of the work on the calling thread and part on a
 * background thread.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

import com.obvotra.components.AppResources;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.storage.JsonFileCache;

public class MenuItems {
    public static void openLikeUsPage(Activity activity) {
        String packageId = activity.getString(AppResources.StringIds.package_name);
        // The URL depends only on which configured prefix the app's own package id starts with,
        // not on the store the app came from.
        String link = getStoreUrl(packageId);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity.startActivity(browserIntent);
    }

    public static boolean setWallpaper(Context context, String stringUri) {
        boolean return_value = false;

        final WallpaperManager wallpaperManager =
                WallpaperManager.getInstance(context.getApplicationContext());

        try {

            // Decodes the file with GlideHelper, passing 1920, before giving the bitmap to the
            // wallpaper manager; decoding errors fall into the generic catch below.
            final Bitmap bmap = GlideHelper.loadBitmapFile(
                    new File(stringUri), 1920);

            wallpaperManager.setBitmap(bmap);

            // Reached only when setBitmap returns without throwing, so false means a denied
            // permission, which is only logged, or any other failure, which also shows a short
            // error toast.
            return_value = true;
        } catch (SecurityException se) {
            AppUtils.logDebug("MenuItems", "Permission to change wallpaper not granted");
        } catch (Exception e) {
            Toast.makeText(context, context.getString(AppResources.StringIds.error_short), Toast.LENGTH_SHORT).show();
        }
        return return_value;
    }

    /** get url for social button */
    protected static String getStoreUrl(String name) {
        // The first prefix that matches picks the URL, so a package id that extends a listed
        // prefix, such as one with an extra suffix, gets that prefix's URL. An id matching none
        // gets the fixed default.
        String url = "";

        if (name.startsWith("com.photomontager")) {
            url = AppConfig.photomontagerSocialUrl;
        } else if (name.startsWith("com.superphoto")) {
            url = AppConfig.superphotoSocialUrl;
        } else if (name.startsWith("com.photofacer")) {
            url = AppConfig.photofacerSocialUrl;
        } else if (name.startsWith("com.dornetec")) {
            url = AppConfig.dornetecSocialUrl;
        } else if (name.startsWith("com.obvotra.pixanimator")) {
            url = AppConfig.pixAnimatorSocialUrl;
        } else if (name.startsWith("com.paintle")) {
            url = AppConfig.paintleSocialUrl;
        } else if (name.startsWith("io.zentevan.pixslider")) {
            url = AppConfig.pixSliderSocialUrl;
        } else {
            url = "http://apps.example/";
        }

        return url;
    }


    /** send the feedback by e-mail or another way */
    public static void sendFeedback(Context context, String email_prefix, String app_name, String sendFeedback) {

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@apps.example" });

        // Stays "0" if the package lookup fails, so the subject then reads "V0 (...)".
        String appVersion = "0";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            AppUtils.logError("Main", "package info problem");
        }

        // With versionName 2.1 on Android 9 this gives "V2.1 (Android 9 - <manufacturer>
        // <model>)"; the subject prefixes it with email_prefix and app_name.
        String version = "V" + appVersion + " (Android " + android.os.Build.VERSION.RELEASE + " - " + Build.MANUFACTURER+ " " + Build.MODEL + ")";

        String subject = email_prefix+ " " + app_name + " " + version;

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");


        // Wrapped in a chooser titled by sendFeedback, so the user picks the mail app rather than
        // the system using a default.
        context.startActivity(Intent.createChooser(emailIntent, sendFeedback));

    }

    /**
     * Prefixes, masks, the image memory cache and the lua files are cleared on the calling thread.
     * The JSON file cache, image disk cache and AppUtils cache are cleared on a thread named
     * "clearCache". The toast appears right away, before that thread finishes.
     */
    public static void clearCache(final Activity activity, String cleared) {
        PrefixTable.clearPrefixes(activity);
        MaskStore.getInstance(activity).clear();
        GlideHelper.clearMemoryCache(activity);
        removeLuaFiles(activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonFileCache fileCache = JsonFileCache.getInstance(activity);
                fileCache.clear(activity);
                GlideHelper.clearDiskCache(activity);
                AppUtils.clearCache(activity);
            }
        }, "clearCache").start();

        Toast.makeText(activity, cleared, Toast.LENGTH_SHORT).show();
    }

    private static void removeLuaFiles(Context context) {
        deleteLuaFile(context, AppUtils.getLuaFile(context));
        // Resets the stored version to 0 along with deleting the file, so the stored version does
        // not describe a file that was just removed.
        setMlluaVersion(context, 0);
        deleteLuaFile(context, AppUtils.getLuaDebugFile(context));
    }

    private static void deleteLuaFile(Context context, File luaFile) {
        if (luaFile.exists()) {
            // A failed delete is not reported; only a successful one is logged.
            boolean luaDeleted = luaFile.delete();
            if (luaDeleted) {
                AppUtils.logDebug("MenuItems", "Removed lua "+luaFile.getAbsolutePath());
            }
        }
    }

    public static void setMlluaVersion(Context context, int versionCode) {
        // apply() writes the preference asynchronously, so a value read back immediately comes
        // from the in-memory copy.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit()
                .putInt("pref_current_mllua_version", versionCode)
                .apply();
    }

    public static void openSuperPhoto(final Activity activity, Uri fileUri) {
        // Requires versionCode 88 or higher of either package; the other openers pass 0, which
        // accepts any installed version.
        openAppWithImage(activity, fileUri, "SuperPhoto", "com.superphotofull", "com.superphoto", "image/jpeg", 88);
    }

    public static void openPixAnimator(final Activity activity, Uri fileUri) {
        openAppWithImage(activity, fileUri, "PixAnimator", null, "com.obvotra.pixanimator", "image/jpeg", 0);
    }

    public static void openPaintle(final Activity activity, Uri fileUri) {
        openAppWithImage(activity, fileUri, "Paintle", "com.paintlefull", "com.paintle", "image/jpeg", 0);
    }

    public static void openAppWithImage(final Activity activity, Uri fileUri,
                                         String appName, String packageFull, String packageFree,
                                         String mimeType, int versionNecessary) {
        // The full package is tried only when one is given; a null packageFull goes straight to
        // the free package check.
        if ((packageFull != null) && isAppInstalled(activity, packageFull, versionNecessary))
            MenuItems.sendImageToApp(activity, packageFull, fileUri, mimeType);
        else if (isAppInstalled(activity, packageFree, versionNecessary))
            MenuItems.sendImageToApp(activity, packageFree, fileUri, mimeType);
        else
            showInstallDialog(activity, AppConfig.marketDetailsPrefix + packageFree, appName);
    }

    public static void openAppWithEffect(final Activity activity, String effid,
                               String appName, String packageFull, String packageFree, int versionNecessary) {
        if ((packageFull != null) && isAppInstalled(activity, packageFull, versionNecessary)) {
            MenuItems.launchEffectInApp(activity, appName, packageFull, effid);
        } else if (isAppInstalled(activity, packageFree, versionNecessary)) {
                MenuItems.launchEffectInApp(activity, appName, packageFree, effid);
        } else {
            MenuItems.showInstallDialog(activity, AppConfig.marketDetailsPrefix+packageFree, appName);
        }
    }

    /** shows a dialog to install the app "app_name" in the market */
    private static void showInstallDialog(final Activity activity, final String market, final String app_name) {


        int need_to_install = AppResources.StringIds.need_to_install;
        int need_to_install2 = AppResources.StringIds.need_to_install2;
        int app_not_installed = AppResources.StringIds.app_not_installed;
        int no_thanks = AppResources.StringIds.no_thanks;
        String positiveButtonName = AppConfig.storeName;

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(activity.getString(app_not_installed));
        dialog.setMessage(activity.getString(need_to_install) + " " + app_name + ", " + activity.getString(need_to_install2));
        dialog.setPositiveButton(positiveButtonName,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                // AppUtils.isSameManufacturer() chooses which of two not-found messages is shown
                // if no activity can open the market link.
                int not_found = AppUtils.isSameManufacturer() ? AppResources.StringIds.amazon_not_found : AppResources.StringIds.play_not_found;

                // A null or empty market string makes the button do nothing beyond closing the
                // dialog.
                if (market != null && !market.equals("")) {
                    try {
                        Uri uri = Uri.parse(market);

                        viewIntent.setData(uri);
                        activity.startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        AppUtils.logError("otherapp", activity.getString(not_found));
                        Toast.makeText(activity, activity.getString(not_found), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // A null listener means the button just dismisses the dialog.
        dialog.setNegativeButton(activity.getString(no_thanks), null);
        AlertDialog installDialog = dialog.create();
        installDialog.show();
    }

    /** checks if an app is installed in the android device*/
    private static boolean isAppInstalled(Context context, String uri, int versionNecessary) {
        PackageManager pm = context.getPackageManager();
        boolean return_value = false;
        try {
            PackageInfo info = pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            // A versionNecessary of 0 skips the version check. Otherwise, for example, an
            // installed versionCode of 87 against 88 returns false.
            if ((versionNecessary != 0) && (info.versionCode < versionNecessary))
                return false;
            return_value = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return return_value;
    }


    /** launch an effect in another app through its effid URI */
    public static void launchEffectInApp(Activity activity, String text, String packagename, String effid) {
        if (effid == null) effid = "";
        Uri uri = Uri.parse("com.zentevan."+text.toLowerCase()+"://effid="+effid);

        Intent moreApps = new Intent("android.intent.action.VIEW");
        moreApps.setData(uri);
        // Setting the package keeps other apps that handle the same scheme from receiving the
        // intent.
        moreApps.setPackage(packagename);
        activity.startActivity(moreApps);
    }

    public static void sendImageToApp(Activity activity, String packagename, Uri fileUri, String mimetype) {
        Intent moreApps = new Intent("android.intent.action.SEND");

        moreApps.putExtra(Intent.EXTRA_STREAM, fileUri);
        moreApps.setType(mimetype);
        // Restricting to one package means startActivity goes straight to that app without a
        // chooser.
        moreApps.setPackage(packagename);

        activity.startActivity(moreApps);

    }
}
