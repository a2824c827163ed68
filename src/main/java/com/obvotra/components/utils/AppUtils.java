/*
 * Static helpers used across the app, grouped by topic: logging gated by AppConfig.debugLogging,
 * pixel and screen maths, action bar setup, lenient JSON reading, and the parameters every server
 * call carries. Further groups cover tests on the intent that started the app, effect links, and
 * cache and file handling. Many methods log and return a fallback value such as "", 0 or null
 * instead of throwing. The only state kept is the counter behind nextId.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.download.EffectLoader;
import com.obvotra.components.download.NameValuePair;
import com.obvotra.components.image.GlideHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers shared by the whole app: logging, sizes, JSON, locale, the launching intent,
 * cache files and the effect deep links.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /** Action of the search intent that carries its text in the "query" extra. */
    private static final String GMS_SEARCH_ACTION = "com.google.android.gms.actions.SEARCH_ACTION";

    /** Category of the intent that opens the app's notification settings. */
    private static final String NOTIFICATION_PREFERENCES = "android.intent.category.NOTIFICATION_PREFERENCES";

    /**
     * The next id nextId hands out; it starts at 1, and the wrap also returns to 1, so 0 is never
     * given.
     */
    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    // ---------------------------------------------------------------------------------------------
    // Logging: debug and verbose output only while AppConfig.debugLogging is on; info, warnings and
    // errors always.

    public static void logDebug(String tag, String msg) {
        // String.valueOf makes a null message log as the text "null".
        if (AppConfig.debugLogging) Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        // Same output as logDebug.
        logDebug(tag, msg);
    }

    public static void debugLog(String tag, String msg) {
        logDebug(tag, msg);
    }

    /**
     * Logs at debug level whenever condition holds, even with debugLogging off.
     */
    public static void logDebugIf(String tag, String msg, boolean condition) {
        if (condition) Log.d(tag, String.valueOf(msg));
    }

    public static void logSilent(String tag, String msg) {
        // Verbose level, also gated by debugLogging.
        if (AppConfig.debugLogging) Log.v(tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    /**
     * Assertion hook: a false condition is logged as an error with the caller's stack trace.
     */
    public static void setDebugFlag(boolean condition) {
        // The exception is created here, so its stack trace shows who called setDebugFlag; nothing
        // is thrown.
        if (!condition) logErrorWithThrowable(TAG, "Debug check failed", new IllegalStateException());
    }

    // ---------------------------------------------------------------------------------------------
    // Sizes and screen

    public static int dpToPx(Context c, int dp) {
        // Rounded to the nearest pixel: 3 dp at density 1.5 is 4.5 px, which rounds to 5.
        return Math.round(dpToPxFloat(c, dp));
    }

    public static float dpToPxFloat(Context c, int dp) {
        return dp * c.getResources().getDisplayMetrics().density;
    }

    public static int getDisplayWidth(Display display) {
        Point size = new Point();
        // getSize reports the app's usable area, which may leave out the system bars.
        display.getSize(size);
        return size.x;
    }

    public static int getDisplayHeight(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static boolean isTablet(Context c) {
        // Read from a boolean resource, so the answer follows the resource qualifiers rather than
        // a computed size.
        return c.getResources().getBoolean(AppResources.BoolRes.isTablet);
    }

    /** A large phone: the shorter screen side is at least 480dp. */
    public static boolean isPhablet(Context c) {
        // Example: a device at 411 dp gives false, and one at 600 dp gives true.
        return c.getResources().getConfiguration().smallestScreenWidthDp >= 480;
    }

    public static boolean isLandscape(Context c) {
        return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** True on a device made by the store the app is built for (AppConfig.storeName, Amazon). */
    public static boolean isSameManufacturer() {
        // The comparison with Build.MANUFACTURER ignores case.
        return AppConfig.storeName.equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Backport of View.generateViewId: ids stay below the range aapt gives to resources. */
    public static int nextId() {
        for (;;) {
            // Compare-and-set loop: if another thread moves the counter in between, the swap fails
            // and the loop reads again, so no id is handed out twice before the wrap.
            int result = nextGeneratedId.get();
            int newValue = result + 1;
            // Once 0x00FFFFFF has been handed out, the counter goes back to 1, keeping every id
            // below 0x01000000.
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (nextGeneratedId.compareAndSet(result, newValue)) return result;
        }
    }

    /**
     * Thumb size in dp stored under key, 100 when none is stored.
     */
    public static int getThumbSize(Context c, SharedPreferences prefs, String key) {
        // The context is not read, and the default applies only when nothing is stored under key.
        return prefs.getInt(key, 100);
    }

    /**
     * For a grid of thumbs of thumb px in width px: {left padding, horizontal spacing}, both the
     * same, so that the columns that fit have an equal gap on either side of each.
     */
    public static int[] computeThumbPadding(int width, int thumb) {
        // Example: width 1000 and thumb 300 give 3 columns and a gap of (1000 - 900) / 4 = 25 at
        // each edge and between columns. A thumb of 0 or less counts as one column.
        int columns = thumb > 0 ? Math.max(1, width / thumb) : 1;
        // A thumb wider than the width still gives one column with a negative remainder, which is
        // clamped to 0.
        int gap = Math.max(0, (width - columns * thumb) / (columns + 1));
        return new int[]{gap, gap};
    }

    // ---------------------------------------------------------------------------------------------
    // Action bar

    /**
     * Sets the action bar title and, when headerViewId is not 0, the text of that header view.
     * The title shows again after setActionBarLogo has hidden it.
     */
    public static void setActionBarTitle(AppCompatActivity activity, String title, int headerViewId) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            // Switched back on because setActionBarLogo may have turned the title off.
            bar.setDisplayShowTitleEnabled(true);
            bar.setTitle(title);
        }
        if (headerViewId != 0) {
            View header = activity.findViewById(headerViewId);
            // A view of any other type, or no view under that id, is left alone.
            if (header instanceof TextView) ((TextView) header).setText(title);
        }
    }

    public static void setActionBarLogo(AppCompatActivity activity, int drawable, boolean showTitle) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            // Home and logo display are switched on so that the given drawable is shown as the
            // logo.
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayUseLogoEnabled(true);
            bar.setLogo(drawable);
            bar.setDisplayShowTitleEnabled(showTitle);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON

    /** The string under key, or def when it is missing, null or empty. */
    public static String getJsonString(JSONObject json, String key, String def) {
        // isNull is true both for a missing key and for a JSON null, and this check keeps
        // optString from turning a JSON null into the text "null".
        if (json == null || json.isNull(key)) return def;
        String value = json.optString(key, def);
        // An empty string also falls back to def.
        return value.equals("") ? def : value;
    }

    public static JSONObject parseJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static JSONArray parseJsonArray(String json) throws JSONException {
        return new JSONArray(json);
    }

    /** The parsed object, or null when the text is null or no JSON object. */
    public static JSONObject parseJsonResponse(String json) {
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Invalid text is logged in full and gives null, never an exception.
            logError(TAG, "Not a JSON object: " + json);
            return null;
        }
    }

    /** "RRGGBB" (or "AARRGGBB") to a colour int; six digits give an opaque colour. */
    public static int parseColor(String hex) {
        // A leading # is added when it is absent, so "FF0000" becomes "#FF0000", opaque red; text
        // that cannot be parsed throws IllegalArgumentException from Color.parseColor.
        return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
    }

    // ---------------------------------------------------------------------------------------------
    // App and server parameters

    /** Two-letter language code sent as lang=; Korean is "kr", as the server names it. */
    public static String getLocaleCode(Context c) {
        Locale locale = c.getResources().getConfiguration().locale;
        // A null locale or an empty language falls back to "en".
        String lang = locale != null ? locale.getLanguage() : "";
        if (lang.equals("")) lang = "en";
        // Only this code is renamed; other codes, for example "de", pass through unchanged.
        if (lang.equals("ko")) lang = "kr";
        return lang;
    }

    public static int getVersionCode(Context c) {
        try {
            // Gives 0 after logging when the package cannot be found.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logException(e);
            return 0;
        }
    }

    /**
     * Short app id used in URLs and deep links: the last part of the package name without "full"
     * (com.superphotofull gives "superphoto"); the full DorneTec package is "dornetec".
     */
    public static String getAppScheme(String packageName) {
        // One package name is matched exactly and mapped to a fixed scheme before the general rule
        // applies.
        if (packageName.equals("com.superbannerfull")) return "dornetec";
        // lastIndexOf gives -1 for a name with no dot, so the whole name is kept.
        String name = packageName.substring(packageName.lastIndexOf('.') + 1);
        // Only a trailing "full" is cut: "com.superphotofull" becomes "superphoto", while
        // "com.fullscreen" stays "fullscreen".
        if (name.endsWith("full")) name = name.substring(0, name.length() - 4);
        return name;
    }

    /** The deep link that opens an effect in the app of this scheme. */
    public static String buildEffectUrl(String scheme, String effid) {
        // The effect id follows "effid=" directly, which is the form getEffectId reads back.
        return "com.zentevan." + scheme + "://effid=" + effid;
    }

    /** The fields every POST to the render server carries. */
    public static void addBaseParams(Context c, List<NameValuePair> params) {
        params.add(new NameValuePair("app", getAppScheme(c.getPackageName())));
        params.add(new NameValuePair("lang", getLocaleCode(c)));
        params.add(new NameValuePair("platform", "android"));
        // The version code as text, which is "0" when it cannot be read.
        params.add(new NameValuePair("version", "" + getVersionCode(c)));
    }

    // ---------------------------------------------------------------------------------------------
    // The launching intent

    /** A search (voice or app search) with its text in the "query" extra. */
    public static boolean isSearchIntent(Intent intent) {
        // Both the Google search action and the platform search action count, but only when the
        // "query" extra is present.
        return intent != null && (GMS_SEARCH_ACTION.equals(intent.getAction())
                || Intent.ACTION_SEARCH.equals(intent.getAction()))
                && intent.getStringExtra("query") != null;
    }

    /** An image shared by another app: SEND of an image/* stream. */
    public static boolean isShareImageIntent(Intent intent) {
        // The type must start with "image/" and the stream extra must be set, so a SEND of plain
        // text fails the check.
        return intent != null && Intent.ACTION_SEND.equals(intent.getAction())
                && intent.getType() != null && intent.getType().startsWith("image/")
                && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null;
    }

    /** A photo sent from the gallery: the same SEND of an image stream. */
    public static boolean isFromGallery(Intent intent) {
        // Gives exactly the isShareImageIntent result.
        return isShareImageIntent(intent);
    }

    /** Another app asks to open a background: its id is in the "background" extra. */
    public static boolean isBackgroundIntent(Intent intent) {
        // hasExtra is true even when the value is null, so getBackgroundId can still return null.
        return intent != null && intent.hasExtra("background");
    }

    public static String getBackgroundId(Intent intent) {
        // The intent must not be null here, unlike in the isX checks.
        return intent.getStringExtra("background");
    }

    /** A deep link or web link to an effect (VIEW with data). */
    public static boolean isViewAction(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    public static boolean isNotificationSettingsIntent(Intent intent) {
        // True only when the intent carries that category; the action is not checked.
        return intent != null && intent.hasCategory(NOTIFICATION_PREFERENCES);
    }

    /**
     * Opens the effect a VIEW intent names: com.zentevan.dornetec://effid=N or the web link
     * ...-browse-effects.php?effid=N.
     */
    public static void handleOutsideIntent(Context c, Intent intent, String queryUrl, EffectLoader loader) {
        // When intent.getData is null, getEffectId gives "" and only an error is logged.
        String effid = getEffectId(intent.getData());
        if (effid.equals("")) {
            logError(TAG, "No effect id in " + intent.getData());
        } else {
            requestEffect(c, queryUrl, effid, loader);
        }
    }

    /** The digits after "effid=" in the link, or "" when there are none. */
    private static String getEffectId(Uri data) {
        String link = data != null ? data.toString() : "";
        // Matches the first "effid=" anywhere in the link, so both the custom scheme form and the
        // web query form work.
        int start = link.indexOf("effid=");
        if (start < 0) return "";
        start += "effid=".length();
        int end = start;
        while (end < link.length() && Character.isDigit(link.charAt(end))) end++;
        return link.substring(start, end);
    }

    /** Loads the effect effid from queryUrl through loader. */
    public static void requestEffect(Context c, String queryUrl, String effid, EffectLoader loader) {
        // The parts are joined with no separator, so queryUrl must already end with whatever goes
        // before the id: a queryUrl ending in "/effect/", id "123" and a German locale give
        // ".../effect/123?lang=de".
        loader.loadEffects(queryUrl + effid + "?lang=" + getLocaleCode(c));
    }

    // ---------------------------------------------------------------------------------------------
    // Files

    /** The app's cache folder: external when mounted, else internal. */
    public static File getCacheDirectory(Context c) {
        // getExternalCacheDir is null when external storage is unavailable, and the internal cache
        // is used instead.
        File dir = c.getExternalCacheDir();
        if (dir == null) dir = c.getCacheDir();
        // A failed mkdirs is logged, and the directory is returned anyway.
        if (!dir.exists() && !dir.mkdirs()) logError(TAG, "Cannot create " + dir);
        return dir;
    }

    /** Deletes everything in the cache folder. */
    public static void clearCache(Context c) {
        deleteContents(getCacheDirectory(c));
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles is null when dir is not a directory or cannot be read.
        if (files == null) return;
        for (File f : files) {
            // Subfolders are emptied first, because File.delete fails on a folder that is not
            // empty.
            if (f.isDirectory()) deleteContents(f);
            // A failed delete is logged, and the loop goes on with the remaining files.
            if (!f.delete()) logError(TAG, "Not deleted " + f);
        }
    }

    public static File getLuaFile(Context c) {
        return new File(c.getFilesDir(), "mllua.lua");
    }

    public static File getLuaDebugFile(Context c) {
        return new File(c.getFilesDir(), "mllua_debug.lua");
    }

    /** The whole file as UTF-8 text, "" when it can't be read. */
    public static String readFileText(String path) {
        // try-with-resources closes the stream on every path.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            // The text is decoded as UTF-8 only after every byte has been read, so a character
            // split across two buffers stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            logError(TAG, "Cannot read " + path);
            return "";
        }
    }

    /**
     * Writes the photo at src as a binary PPM (P6) at dst, at most 1024 px a side, and returns
     * {width, height}; null when it can't be decoded or written.
     */
    public static int[] savePhotoAsPpm(Context c, String src, String dst) {
        Bitmap bmp = GlideHelper.decodeBitmapFile(new File(src), 1024, false);
        if (bmp == null) return null;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // One int per ARGB pixel: a 1024 x 768 image needs 786432 of them, and three times as many
        // bytes below.
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < pixels.length; i++) {
            // Each ARGB int is split into red, green and blue by shifting and keeping the low
            // byte; alpha is dropped, because P6 has no alpha channel.
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            // The header is the magic "P6", then the width and height, then the maximum value 255,
            // each ending in a newline; raw RGB bytes follow row by row.
            out.write(("P6\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
            out.write(rgb);
        } catch (IOException e) {
            logException(e);
            return null;
        }
        // Returned only after the stream has been closed.
        return new int[]{w, h};
    }

    /** A copy of bitmap drawn with the given alpha (0-255). */
    public static Bitmap applyBitmapAlpha(Bitmap bitmap, int alpha) {
        // A new ARGB_8888 bitmap of the same size, so the source is left unchanged.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Example: alpha 128 draws each pixel at about half of its own opacity.
        paint.setAlpha(alpha);
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
