/*
 * Keeps the favorite items in default shared preferences as two records side by side: under
 * "favoritesJSON", a JSON object whose "data" array holds one fetched object per favorite, each
 * with an "effid"; under "favoritesJSONP", a comma-separated string of integer ids; plus a
 * "favs_count". Adding fetches the item's object over the network on a worker thread and appends
 * it to both records, and removing filters both. Fetching rebuilds the object array from the id
 * list in a background task. Backup writes the id list to a file on external storage, and restore
 * reads it back and then refetches. A static cached copy of the array saves reparsing, and every
 * write clears it.
 */
package com.obvotra.components.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.obvotra.components.AppResources;
import com.obvotra.components.download.InternetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorites utils
 *
 */
public class Favorites {

    /**
     * Holds the "data" array parsed from "favoritesJSON". getFavsArray returns it until a write
     * sets it back to null.
     */
    private static JSONArray cachedFavs;
    private static List<String> cachedIds;
    /**
     * Held by clear, remove, the setup part of addFavorite, the write of its worker thread and
     * getFavoritesJSON; RestoreTask writes to the preferences without holding it.
     */
    private static final Object lock = new Object();
    private static long lastUpdate = 0;
    private static int pendingCount=0;
    private static List<Integer> cachedNumbers = null;


    /**
     * Maps the running package name, including each "full" variant, to the label used for both the
     * backup folder and the backup file name. Any other package throws IllegalStateException:
     * backupFavorites catches it and shows an error toast, while restoreFavorites lets it
     * propagate.
     */
    private static String getAppName(Context act) {
        String app;
        if (act.getPackageName().equals("com.paintle") || act.getPackageName().equals("com.paintlefull")) {
            app = "Paintle";
        }
        else if (act.getPackageName().equals("com.photofacer") || act.getPackageName().equals("com.photofacerfull")) {
            app = "PhotoFacer";
        } else if (act.getPackageName().equals("io.zentevan.photomodifier")) {
            app = "PhotoModifier";
        } else if (act.getPackageName().equals("com.photomontager") || act.getPackageName().equals("com.photomontagerfull")) {
            app = "PhotoMontager";
        } else if (act.getPackageName().equals("com.obvotra.pixanimator")) {
            app = "Pixanimator";
        } else if (act.getPackageName().equals("com.dornetec") || act.getPackageName().equals("com.superbannerfull")) {
            app = "DorneTec";
        } else if (act.getPackageName().equals("com.superphoto") || act.getPackageName().equals("com.superphotofull")) {
            app = "SuperPhoto";
        } else if (act.getPackageName().equals("io.zentevan.supervideo")) {
            app = "SuperVideo";
        } else if (act.getPackageName().equals("io.zentevan.pixslider")) {
            app = "Pixslider";
        } else throw new IllegalStateException("Package name not register");
        return app;
    }

    /**
     * Returns a folder named after the app label directly under the external storage root. mkdirs
     * also returns false when the folder already exists, so the error is logged on later calls
     * even though the returned folder is usable.
     */
    private static File getAlbumDir(String app){
        AppUtils.logSilent("Favorites", Environment.getExternalStorageDirectory().getAbsolutePath());
        File dir = new File(Environment.getExternalStorageDirectory(), app);
        if (!dir.mkdirs())
            AppUtils.logError("Favorites", "Directory not created");
        return dir;
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so storage that is mounted read-only makes this false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Writes the current id list to "<label>/favs_<label>.data" under the external storage root,
     * as the plain comma-joined string, for example "12,40,7". When it succeeds, the caller's
     * callback is not run here: it is handed to fetchFavorites and runs when that task ends.
     */
    private static void backupFavorites(final Activity act, String queryUrl, Runnable callback) {
        final Context context=act;
        AppUtils.logSilent("Favorites", "saveFavorites");
        // Each early exit runs the callback itself, so a caller waiting on it (the dialog's
        // refresh spinner) is still released.
        if (!isExternalStorageMounted()){
            showToast(act, AppResources.StringIds.external_storage_off);
            callback.run();
            return;
        }
        if (!InternetUtils.isInternetAvailable(context)){
            showToast(act,  AppResources.StringIds.ready2);
            callback.run();
            return;
        }
        try {
            // Starts the merge and the background refetch first. The ids written below are read
            // from preferences after the merge step, which runs synchronously inside
            // fetchFavorites.
            fetchFavorites(context, queryUrl, callback);
            LinkedList<String> arr = getFavoriteList(act);
            String strArr = listToString(arr);
            File file = getAlbumDir(getAppName(act));
            AppUtils.logSilent("Favorites", file.toString());
            File backFile = new File(file + "/favs_" + getAppName(act) + ".data");
            FileOutputStream fos = new FileOutputStream(backFile);
            fos.write(strArr.getBytes());
            fos.close();
            Toast.makeText(act, "" + arr.size() + " " + act.getString(AppResources.StringIds.favorites_stored) + " " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/favs_" + getAppName(act) + ".data",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            AppUtils.logException(e);
            showToast(act, AppResources.StringIds.error_short);
        }
    }

    /**
     * Posts the toast to the UI thread, so worker threads and the AsyncTask can call it. The
     * context is cast to Activity, so passing any other Context throws ClassCastException.
     */
    private static void showToast(Context act, int code) {
        final Context context=act;
        final int message=code;
        Runnable show;
        show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,message, Toast.LENGTH_LONG).show();
            }
        };
        ((Activity)act).runOnUiThread(show);
    }


    /**
     * Replaces the stored id list with the one in the backup file, then calls fetchFavorites. That
     * first merges back the effids of objects already stored, so the result is the union, and then
     * fetches an object for every id. This runs on the calling thread, including the file read.
     */
    public static void restoreFavorites(final Activity act, String queryUrl, Runnable callback) {
        AppUtils.logSilent("Favorites", "restoreFavorites");
        if (!isExternalStorageMounted()) {
            showToast(act, AppResources.StringIds.external_storage_off);
            callback.run();
            return;
        }
        if (!InternetUtils.isInternetAvailable(act)) {
            showToast(act, AppResources.StringIds.ready2);
            callback.run();
            return;
        }
        File file = getAlbumDir(getAppName(act));
        AppUtils.logSilent("Favorites", file.toString());
        String data = AppUtils.readFileText(file + "/favs_" + getAppName(act) + ".data");
        // parseFavoriteList never returns null: a null, empty or unparsable file content yields an
        // empty list. So the null check below always passes, and an empty backup writes an empty
        // id string.
        LinkedList<String> arr = parseFavoriteList(data);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                if (arr != null) {
                    editor.putString("favoritesJSONP", listToString(arr));
                    AppUtils.logSilent("Favorites",listToString(arr));
                    editor.commit();
                    // Cleared after the commit so the next getFavsArray rereads preferences
                    // instead of the old array.
                    cachedFavs = null;
                    cachedIds = null;
                    Toast.makeText(act, "" + arr.size() + " " + act.getString(AppResources.StringIds.favorites_restored) + " " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/favs_" + getAppName(act) + ".data",
                            Toast.LENGTH_LONG).show();
                    fetchFavorites(act,queryUrl,callback);
                }
            }
        }
    }

    /**
     * Without internet, it only shows a toast and runs the callback. Otherwise the id list is
     * first merged with the effids of the stored objects, and the RestoreTask is built afterwards,
     * because its constructor snapshots the id list at that moment.
     */
    public static void fetchFavorites(Context context, String queryUrl, Runnable callback){
        AppUtils.logDebug("Favorites", "Refresing favorites "+queryUrl);
        if (!InternetUtils.isInternetAvailable(context)) {
            showToast(context,AppResources.StringIds.ready2);
            callback.run();
            return;
        }
        refreshFavoritesFromJSON(context);
        RestoreTask task = new RestoreTask(context,queryUrl,callback);
        task.execute(new String[0]);
    }

    /**
     * Adds to the id list every stored object's effid that the list does not already hold, then
     * commits. For example, objects with effids 5 and 9 and a list "5" give "5,9".
     * isFavoriteInList rereads preferences, so ids added in this loop are not seen by it; any
     * repeat is dropped later by parseFavoriteList.
     */
    private static void refreshFavoritesFromJSON(Context context){
        AppUtils.logSilent("Favorites", "refreshFavoritesFromJSON");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        //get favs array
        JSONArray favArr = getFavsArray(context);
        //get favs ids
        LinkedList<String> arr = getFavoriteList(context);
        AppUtils.logSilent("Favorites", "!" + favArr + "!");
        // A missing or unreadable "data" array means nothing is merged or written.
        if(favArr==null) return;
        for (int i = 0; i < favArr.length(); i++) {
            try {
                String fav = favArr.getJSONObject(i).getString("effid");
                if (!fav.equals("")&&fav!=null) {
                    if (!isFavoriteInList(fav,context)) {
                        arr.add(fav);
                    }
                }
            } catch (JSONException e) {
                AppUtils.logError("Favorites", "error parsing json array");
                AppUtils.logException(e);
            }
        }
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                if (arr != null) {
                    editor.putString("favoritesJSONP", listToString(arr));
                    AppUtils.logSilent("Favorites",listToString(arr));
                    editor.commit();
                    cachedFavs = null;
                    cachedIds = null;
                }
            }
        }
    }

    /**
     * Removes both records and zeroes the count. Later reads of "favoritesJSON" then fall back to
     * the default empty "data" array. The toast is shown directly, so this must run on the UI
     * thread, as it does from the clear dialog. The callback runs while the lock is still held.
     */
    static void clearFavorites(Context act, String queryUrl, Runnable callback) {
        AppUtils.logSilent("Favorites", "clearFavorites");
        synchronized (lock) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(act.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("favoritesJSON");
            editor.remove("favoritesJSONP");
            editor.putInt("favs_count", 0);
            editor.commit();
            Toast.makeText(act, AppResources.StringIds.favorites_cleared, Toast.LENGTH_SHORT).show();
            cachedFavs = null;
            cachedIds = null;
            callback.run();
        }
    }

    /**
     * Checks the id list, not the object array, reparsing it from preferences on every call.
     */
    private static boolean isFavoriteInList(String favId, Context act){
        AppUtils.logSilent("Favorites", "isFavoriteParalel");
        LinkedList<String> arr = getFavoriteList(act);
        for (int i = 0; i < arr.size(); i++) {
            try {
                if (favId.equals(arr.get(i))) {
                    return true;
                }
            } catch (Exception e) {
                AppUtils.logError("Favorites", "error parsing ArrayList<String> array " + arr);
                AppUtils.logException(e);
            }
        }
        return false;
    }

    /**
     * Answers from the object array, through the cache, by comparing each object's "effid" with
     * the given id. An object without "effid" throws inside the try and is skipped, so the scan
     * goes on to the next one.
     */
    public static boolean isFavorite(String favId, Context act) {
        JSONArray favArr = getFavsArray(act);

        if (favArr != null && favArr.length() > 0) {

            for (int i = 0; i < favArr.length(); i++) {
                try {
                    if (favId.equals(favArr.getJSONObject(i).getString("effid"))) {
                        System.nanoTime();
                        return true;
                    }
                } catch (Exception e) {
                    AppUtils.logError("Favorites", "error parsing json array " + favArr);
                    AppUtils.logException(e);
                }
            }
        }
        return false;
    }

    /**
     * Joins the ids with commas, with no trailing separator. For example, ["3","8"] gives "3,8",
     * and an empty list gives "".
     */
    private static String listToString(LinkedList<String> data){
        AppUtils.logSilent("Favorites", "ArrayList_toString");
        String arr;
        if (data.size() == 0) {
            AppUtils.logSilent("Favorites", "size 0");
            arr = "";
        } else {
            AppUtils.logSilent("Favorites", "size > ");
            arr = data.get(0);
            for (int i = 1; i < data.size(); i++) {
                arr += "," + data.get(i);
            }
        }

        return arr;
    }

    /**
     * Splits on commas, trims each piece, and keeps only pieces that parse as an int, keeping the
     * first occurrence in order. For example, " 4, 4,x,,7" gives ["4","7"]. A piece of spaces only
     * passes the empty check but fails after trimming and is logged, and ids beyond the int range
     * are dropped. Null input throws NullPointerException inside the outer try and yields an empty
     * list.
     */
    private static LinkedList<String> parseFavoriteList(String data){
        LinkedList<String> arr;
        try {
            AppUtils.logSilent("Favorites", "ArrayList_parser");
            arr = new LinkedList<String>(Arrays.asList(data.split(",")));
            LinkedList<String> array = new LinkedList<String>();
            AppUtils.logSilent("Favorites", "!" + listToString(arr) + "!");
            try {
                for (String aux : arr) {
                    if (!aux.equals("")) {

                        try {
                            aux = aux.trim();
                            Integer.parseInt(aux);
                            if (!array.contains(aux))
                                array.add(aux);
                        } catch (NumberFormatException e) {
                            AppUtils.logError("Favorites", "NOT INT");
                            AppUtils.logException(e);
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            arr = array;
            if (arr.size() == 0) {
                arr = new LinkedList<String>();
            }
        } catch (NullPointerException e) {
            AppUtils.logException(e);
            arr = new LinkedList<String>();
        }
        return arr;
    }

    /**
     * Counts stored objects, not ids, and returns 0 when the array cannot be read. The stored
     * "favs_count" is not consulted.
     */
    public static int getFavoritesCount(Context context) {
        JSONArray favsArray = getFavsArray(context);
        return favsArray != null ? getFavsArray(context).length() : 0;
    }

    public static boolean isEmptyFavs(Context context) {
        AppUtils.logSilent("Favorites", "isEmptyFavs: " + (getFavoritesCount(context) == 0));
        return (getFavoritesCount(context) == 0);
    }

    /**
     * Returns at once, without running the callback, when an object with this effid is already
     * stored; an id that is only in the id list still goes ahead. Otherwise a worker thread
     * fetches the object and appends it under the lock. The lock taken here is released once the
     * thread has started. Without internet, only a toast is shown and the callback is not run.
     */
    public static void addFavorite(String id, final Activity act, String queryUrl, final Runnable callback) {
        synchronized (lock) {
            AppUtils.logSilent("Favorites", "addFavorite");
            if(isFavorite(id,act))return;
            final String effId = id;
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
            final SharedPreferences.Editor editor = prefs.edit();
            AppUtils.logInfo("Favorites", " id " + effId);
            final Context context = act;
            final String query=queryUrl;
            // The analytics event is sent before the fetch, so it is recorded even if the fetch
            // fails.
            AnalyticsHelper.sendEvent("item", "favorite", effId);
            Runnable r = new Runnable() {
                public void run() {
                    if (InternetUtils.isInternetAvailable(context)) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = fetchFavoriteObject(effId, act, query);
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                        synchronized (lock) {
                            // Both stored values are read after the fetch, under the lock, and
                            // written back whole, so an add or a removal made meanwhile stays.
                            JSONObject json = AppUtils.parseJsonResponse(prefs.getString("favoritesJSON",
                                    "{ \"data\":[ ] }"));
                            LinkedList<String> arrayList = parseFavoriteList(prefs.getString("favoritesJSONP", ""));
                            try {
                                if (jsonObject == null || effId == null || effId.equals("")) {
                                    showToast(act, AppResources.StringIds.error_short);
                                } else {
                                    // The "data" key already holds an array, falling back to the
                                    // default empty one, so accumulate appends to it. For example,
                                    // [a] becomes [a, b].
                                    json.accumulate("data", jsonObject);
                                    arrayList.add(effId);
                                }
                            } catch (Exception e) {
                                AppUtils.logError("Favorites", "Error in adding value with id " + effId);
                                AppUtils.logException(e);
                                showToast(act, AppResources.StringIds.error_short);
                            }
                            // Reached on failure as well, writing back the unchanged values and
                            // still running the callback.
                            String arr = listToString(arrayList);
                            editor.putString("favoritesJSON", json.toString());
                            editor.putString("favoritesJSONP", arr != null ? arr : "");
                            // The count is taken from the id list, which parseFavoriteList has
                            // already deduplicated.
                            editor.putInt("favs_count", arrayList.size());
                            AppUtils.logSilent("Favorites", arr != null ? arr : "");
                            // apply updates the in-memory preferences at once and writes to disk
                            // later, so the reads that follow already see the new values.
                            editor.apply();
                            cachedFavs = null;
                            cachedIds = null;
                        }
                        if (callback != null) {
                            act.runOnUiThread(callback);
                        }
                    } else {
                        showToast(act, AppResources.StringIds.internet_action);
                    }
                }
            };
            Thread t = new Thread(r);
            t.start();
        }
    }

    /**
     * Rebuilds "data" without any object whose effid matches, and removes the id from the id list.
     * The write happens only when the JSON was built inside the loop, which needs at least one
     * stored object.
     */
    public static void removeFavorite(String id, Context context) {
        synchronized (lock) {
            AppUtils.logSilent("Favorites", "rmFavorite");
            final String effId = id;
            JSONArray favArr = getFavsArray(context);
            String aux;
            JSONArray newArr = new JSONArray();
            JSONObject json = null;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            LinkedList<String> arr = parseFavoriteList(prefs.getString(
                    "favoritesJSONP", ""));
            try {
                // LinkedList.remove(Object) drops the first equal string. The parsed list has no
                // repeats, so that removes the only one.
                arr.remove(effId);
            } catch (Exception e) {
                AppUtils.logError("Favorites", "error parsing favorites array");
                AppUtils.logException(e);
            }

            for (int i = 0; i < favArr.length(); i++) {
                try {
                    if (favArr.getJSONObject(i) != null) {
                        // An object without "effid" throws here before it is copied, so it is left
                        // out of the new array.
                        if (!effId.equals(favArr.getJSONObject(i).getString("effid")))
                            newArr.put(favArr.getJSONObject(i));
                    }
                    json = new JSONObject();
                    json.put("data", newArr);
                } catch (JSONException e) {
                    AppUtils.logError("Favorites", "error parsing json array");
                    AppUtils.logException(e);
                }
            }
            if (editor != null && json != null) {
                aux = listToString(arr);
                editor.putString("favoritesJSON", json.toString());
                editor.putString("favoritesJSONP", aux != null ? aux : "");
                editor.putInt("favs_count", arr.size());
                AppUtils.logSilent("Favorites", aux != null ? aux : "");
                editor.commit();
                cachedFavs = null;
                cachedIds = null;
            }
        }
    }

    /**
     * Returns the cached array even before the context checks. A parse failure returns null and is
     * not cached, so the next call tries again. The lock is held only while the string is read.
     */
    private static JSONArray getFavsArray(Context context) {
        AppUtils.logSilent("Favorites", "getFavsArray");
        if (cachedFavs != null) {
            AppUtils.logSilent("Favorites", "cache favArray");
            return cachedFavs;
        }
        // A null context or application context returns null, and callers treat that as no
        // favorites.
        if(context==null || context.getApplicationContext()==null) return null;
        JSONObject json = getFavsDict(context);
        JSONArray array;
        try {
            array = json.getJSONArray("data");
            cachedFavs = array;
        } catch (JSONException e) {
            AppUtils.logError("Favorites", "Error in getting JSON " + json.toString());
            AppUtils.logException(e);
            array = null;
        }
        return array;
    }

    /**
     * The id list is not cached; every call reparses the stored string.
     */
    private static LinkedList<String> getFavoriteList(Context context){
        AppUtils.logSilent("Favorites", "getFavsDictParalel");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String data = prefs.getString("favoritesJSONP", "");
        return parseFavoriteList(data);
    }

    private static JSONObject getFavsDict(Context context){
        AppUtils.logSilent("Favorites", "getFavsDict");
        String jsonString = getFavoritesJSON(context);
        JSONObject json = AppUtils.parseJsonResponse(jsonString);

        return json;
    }

    /**
     * Falls back to an empty "data" array when the key is absent, for example after
     * clearFavorites.
     */
    public static String getFavoritesJSON(Context context) {
        AppUtils.logSilent("Favorites", "getFavoritesJSON");
        synchronized (lock) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            String jsonString = prefs.getString("favoritesJSON","{ \"data\":[ ] }");
            return jsonString;
        }
    }

    /**
     * Builds the request as baseQuery + id + "?lang=" + locale, for example "B" and "42" with "en"
     * give "B42?lang=en". It appends "&offline=true" for package names that start with a fixed
     * prefix. This does blocking network I/O; the callers shown run it on a worker thread or in
     * the AsyncTask.
     */
    public static JSONObject fetchFavoriteObject(String idValue, Context act, String baseQuery) {
        final String id = idValue;
        AppUtils.logSilent("Favorites", "getJSON");
        AppUtils.logInfo("Favorites", "query "+baseQuery+id+"?lang=" + AppUtils.getLocaleCode(act));
        BufferedReader r = null;
        String total = "";
        String ofline = "";
        if (act.getPackageName().startsWith("com.superphoto")) {
            ofline = "&offline=true";
        }
        String query = baseQuery + id + "?lang=" + AppUtils.getLocaleCode(act) + ofline;
        try {
            URL url = new URL(query);
            InputStream is = (InputStream) url.getContent();
            r = new BufferedReader(new InputStreamReader(is));
        } catch (Exception e) {
            AppUtils.logError("Favorites", "Error getting xml for fav id " + id);
            AppUtils.logException(e);
        }
        // When the connection failed, the reader stays null and an empty string goes to the
        // parser.
        if (r != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                AppUtils.logError("Favorites", "Error in reading xml from fav id " + id);
            }finally{
                try {
                    r.close();
                }catch(IOException e){
                    AppUtils.logError("Favorites", "Error in closing r");
                }
            }
            // whatever was read before an error is still used
            total = sb.toString();
        }
        return parseFavoritesJSON(total);
    }

    /**
     * Returns only the first element of the response's "data" array. A JSONException or
     * NullPointerException during the lookup yields null, which callers treat as a failed fetch.
     */
    public static JSONObject parseFavoritesJSON(String json){
        AppUtils.logSilent("Favorites", "getJSONObject");
        AppUtils.logError("Favorites", " json " + json);
        JSONObject responseObj;
        responseObj = AppUtils.parseJsonResponse(json);
        JSONObject result = null;
        try {
            result = (JSONObject) responseObj.getJSONArray("data").get(0);
        } catch (JSONException e) {
            AppUtils.logError("Favorites", "Error in getting JSON " + json.toString());
            AppUtils.logException(e);
        } catch (NullPointerException e) {
            AppUtils.logError("Favorites", "Null pointer " + json.toString());
            AppUtils.logException(e);
        }
        return result;
    }

    /**
     * Uses the themed builder only when a theme is given and the SDK is 21 or later. The dialog
     * cannot be dismissed without a button. OK turns on the spinner and restores on the UI thread;
     * stopping the spinner is left to the callback. Cancel does nothing.
     */
    @SuppressLint("NewApi")
    public static void showRestoreDialog(final Activity act, final String query, final Runnable callback, final SwipeRefreshLayout swipe, int theme) {
        AppUtils.logSilent("Favorites", "RestoreFavs_showDialogSure");
        AlertDialog.Builder alert;
        if (theme!=0&& AppConfig.sdkVersion >= 21)
            alert = new AlertDialog.Builder(act, theme);
        else
            alert = new AlertDialog.Builder(act);

        alert.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(act.getString(AppResources.StringIds.restore_favorites))
                .setCancelable(false)
                .setMessage(act.getString(AppResources.StringIds.favorites_restored_dialog))
                .setPositiveButton(AppResources.StringIds.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        swipe.setRefreshing(true);
                        restoreFavorites(act, query, callback);
                    }
                }).setNegativeButton(act.getString(AppResources.StringIds.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    /**
     * Same gating as the restore dialog, but OK starts backupFavorites, whose callback runs either
     * on an early exit or when the refetch task ends.
     */
    @SuppressLint("NewApi")
    public static void showBackupDialog(final Activity act, final String query, final Runnable callback, final SwipeRefreshLayout swipe, int theme) {
        AppUtils.logSilent("Favorites", "SaveFavs_showDialogSure");
        AlertDialog.Builder alert;
        if (theme!=0&& AppConfig.sdkVersion >= 21)
            alert =  new AlertDialog.Builder(act,theme);
        else
            alert =  new AlertDialog.Builder(act);
        alert.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(act.getString(AppResources.StringIds.backup_favorites))
                .setCancelable(false)
                .setMessage(act.getString(AppResources.StringIds.favorites_backup_dialog))
                .setPositiveButton(AppResources.StringIds.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        swipe.setRefreshing(true);
                        backupFavorites(act, query, callback);
                    }
                }).setNegativeButton(act.getString(AppResources.StringIds.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog da = alert.create();
        da.show();
    }

    /**
     * Unlike the other two, this dialog can be dismissed, and it shows no spinner. OK clears at
     * once on the UI thread.
     */
    @SuppressLint("NewApi")
    public static void showClearDialog(final Activity act, final String query, final Runnable callback, int theme) {
        AppUtils.logSilent("Favorites", "clearFavs_showDialogSure");
        AlertDialog.Builder alert;
        if (theme!=0&& AppConfig.sdkVersion >= 21)
            alert = new AlertDialog.Builder(act, theme);
        else
            alert = new AlertDialog.Builder(act);

        alert.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(act.getString(AppResources.StringIds.clear_favorites))
                .setCancelable(true)
                .setMessage(act.getString(AppResources.StringIds.sure_confirm))
                .setPositiveButton(AppResources.StringIds.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        clearFavorites(act,query,callback);
                    }
                }).setNegativeButton(act.getString(AppResources.StringIds.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }


    /**
     * A raw AsyncTask whose doInBackground and onPostExecute forward to typed methods. It
     * refetches an object for every id captured at construction, drops ids whose fetch fails,
     * stores the rebuilt array, and finally posts the callback.
     */
    protected static class RestoreTask extends AsyncTask{
        /**
         * Built once per task, which is enough because an AsyncTask can be executed only once.
         */
        final JSONObject newJson = new JSONObject();
        LinkedList<String> favIds;
        Context context;
        String query;
        Runnable callback;

        public RestoreTask(Context act, final String queryUrl, final Runnable cb) {
            AppUtils.logSilent("Favorites", "AsyncRestoreFromArrayList");
            // This snapshot is what the task iterates over; changes to the stored list after
            // construction are not seen.
            favIds = getFavoriteList(act);
            context=act;
            query=queryUrl;
            callback=cb;
        }

        /**
         * Writes both records and the count without holding the lock, then clears the cache.
         */
        protected Void restoreInBackground(String... params) {
            try {
                // Starts "data" as an empty array, so each later accumulate appends to it and a
                // run where every fetch fails still stores an empty "data" array.
                newJson.accumulate("data", new JSONArray());
            } catch (JSONException e) {
                AppUtils.logException(e);
            }
            // A copy taken before any removal, so it can be brought back if some ids were skipped
            // while offline.
            LinkedList<String> arrOrig = new LinkedList<String>(favIds);
            boolean skipped = false;
            if (favIds != null) {
                for (int i = 0; i < favIds.size(); i++) {
                    try {
                        String favId = favIds.get(i);
                        // Internet is checked for each id. Ids met while offline are neither
                        // fetched nor removed.
                        if (InternetUtils.isInternetAvailable(context)) {
                            JSONObject jsonObject = fetchFavoriteObject(favId, context, query);
                            if (jsonObject == null || favId == null || favId.equals("")) {
                                // For example, with ids [3,5,8], if 5 fails it is removed, i steps
                                // back to 0, and the next pass reads 8 at index 1.
                                favIds.remove(i);
                                // stay on this index, the next id has moved into it
                                i--;
                            } else {
                                newJson.accumulate("data", jsonObject);
                            }
                        } else {
                            skipped=true;
                        }
                    } catch (JSONException e) {
                        AppUtils.logError("Favorites", "error parsing json array");
                        AppUtils.logException(e);
                    }

                }
            }
            // If any id was skipped, the full original id list is written back, but the JSON still
            // holds only the objects that were fetched.
            if(skipped){
                showToast(context,  AppResources.StringIds.internet_action);
                favIds=arrOrig;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    if(newJson!=null) {
                        editor.putString("favoritesJSON", newJson.toString());
                        editor.putString("favoritesJSONP", Favorites.listToString(favIds));
                        editor.putInt("favs_count", favIds.size());
                        AppUtils.logSilent("Favorites", newJson.toString());
                    }
                    else{
                        editor.putString("favoritesJSON","{ \"data\":[ ] }");
                        editor.putInt("favs_count", 0);
                        editor.putString("favoritesJSONP",Favorites.listToString(favIds));
                        AppUtils.logSilent("Favorites", "{ \"data\":[ ] }");
                    }
                    editor.commit();
                    cachedFavs = null;
                    cachedIds = null;
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after the background work, so runOnUiThread calls the callback at
         * once. The stored context must be an Activity, or the cast throws.
         */
        protected void onRestoreDone(Void result) {
            super.onPostExecute(result);
            ((Activity) context).runOnUiThread(callback);
        }

        /**
         * Bridges the raw AsyncTask signature; the cast works because fetchFavorites passes an
         * empty String array.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return restoreInBackground((String[]) objects);
        }

        /**
         * Forwards the background result, always null, to onRestoreDone.
         */
        @Override
        protected void onPostExecute(Object o) {
            onRestoreDone((Void) o);
        }
    }
}
