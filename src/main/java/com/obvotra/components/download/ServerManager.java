/*
 * Chooses the base URLs of the backend services by asking a load-balancer endpoint for JSON whose
 * "data" array holds an object with a "url" field. It keeps each choice both in the static
 * AppConfig fields and in the default SharedPreferences. The refresh methods look up a server only
 * while its AppConfig field still holds the placeholder (such as "get_api"); they call a find
 * method, which goes through resolveServer and parseServerUrl and saves the result. The get
 * methods never touch the network, except getNotifServer: they use a forced or non-placeholder
 * config value first, then the saved preference, then a built-in default. resolveServer keeps the
 * static failure flags lbServerFailed and lb1Failed between calls, which decide which lb host
 * later lookups ask first.
 */
package com.obvotra.components.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.obvotra.components.storage.FileSaver;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves the api, lb, cdn, assets, search, notif and render servers<br/>
 * by querying the lb servers, and stores the selected ones in the config and in the shared preferences
 */
public class ServerManager {

    /**
     * Get an api server url from the lb servers and check that it answers a test json request.
     *
     * @param context context of the application
     *
     * @return the selected server url or null if no one is available
     */
    private static String findApiServer( Context context ) {
        // The api server is accepted only after a second request: it must answer the
        // package-specific test path with a non-empty "data" array. Otherwise this returns null
        // and saves nothing.
        CachedXmlLoader xmlDownloader = new CachedXmlLoader(context);

        // find the api server in a list from lb server
        String serverApi = resolveServer(context, xmlDownloader, "API", "/main/get_api_server", AppConfig.apiServerForced, AppConfig.apiEndpointKey);

        // tests the server url with a test json request
        if (serverApi != null) {
            String url = serverApi + getTestPath(context);
            AppUtils.logDebug("Servers", "Requesting test json to " +url);
            String res1 = xmlDownloader.fetchUrl(url);

            // Saving happens only after this check passes, so api_server_pref never holds a server
            // that failed the test request.
            if(serverApi !=null && res1 !=null && !res1.equals("") && isValidApiResponse(res1)){
                saveServerPreference(context, "api_server_pref", serverApi);
                return serverApi;
            }
        }
        return null;
    }

    /**
     * Get a cdn server url from the lb servers.
     *
     * @param context context of the application
     *
     * @return the selected server url or null if no one is available
     */
    private static String findCdnServer( Context context ) {
        // CDN results are saved without any test request, unlike the api and lb lookups.
        CachedXmlLoader xmlDownloader = new CachedXmlLoader(context);
        // find the cdn server in a list from lb server
        String url = resolveServer(context, xmlDownloader, "CDN", "/main/get_cdn_server", AppConfig.cdnServerForced, AppConfig.cdnEndpointKey);
        if (url != null) {
            saveServerPreference(context, "cdn_server_pref", url);
        }
        return url;
    }

    /**
     * get the lb server for the api calls
     * @param context context of the application
     * @return the selected server url or null if no one is available
     */
    private static String findLbServer(Context context) {
        CachedXmlLoader xmlDownloader = new CachedXmlLoader(context);
        // An LB lookup never asks getLbServer; resolveServer sends it straight to the first or
        // second lb host.
        String serverLB = resolveServer(context, xmlDownloader, "LB", "/main/get_lb_server", AppConfig.lbServerForced, AppConfig.lbEndpointKey);

        // test that the api server list is available on the lb server
        String url = serverLB + "/main/get_api_server";
        AppUtils.logDebug("Servers", "Requesting test json to " +url);
        String res1 = xmlDownloader.fetchUrl(url);

        // The lb server is kept only if it can itself answer the api-server query with a URL that
        // parseServerUrl accepts. Otherwise the result is null and lb_server_pref is left
        // untouched.
        if (serverLB != null && res1 != null && !res1.equals("") && parseServerUrl(res1) != null) {
            saveServerPreference(context, "lb_server_pref", serverLB);
        } else{
            serverLB = null;
        }

        return serverLB;
    }

    /**
     * get the assets server
     * @param context context of the application
     * @return the selected server url or null if no one is available
     */
    private static String findAssetsServer(Context context){
        CachedXmlLoader xmlDownloader = new CachedXmlLoader(context);
        // The forced value for assets is AppConfig.assetsBaseUrl, the same field that
        // refreshAssetsServer later overwrites.
        String serverAssets = resolveServer(context, xmlDownloader, "ASSETS", "/main/get_assets_server", AppConfig.assetsServerForced, AppConfig.assetsBaseUrl);

        if (serverAssets != null) {
            saveServerPreference(context, "assets_server_pref", serverAssets);
        }

        return serverAssets;
    }

    /**
     * get the search server
     * @param context context of the application
     * @return the selected server url or null if no one is available
     */
    private static String findSearchServer(Context context){
        CachedXmlLoader xmlDownloader = new CachedXmlLoader(context);
        String serverSearch = resolveServer(context, xmlDownloader, "SEARCH", "/main/get_search_server", AppConfig.searchServerForced, AppConfig.searchEndpointKey);

        if (serverSearch != null) {
            saveServerPreference(context, "search_server_pref", serverSearch);
        }

        return serverSearch;
    }

    /**
     * get the notif server
     * @param context context of the application
     * @return the selected server url or null if no one is available
     */
    private static String findNotifServer(Context context){
        CachedXmlLoader xmlDownloader = new CachedXmlLoader(context);
        // Any server that resolveServer returns is saved here without a test request.
        String serverNotif = resolveServer(context, xmlDownloader, "NOTIF", "/main/get_notif_server", AppConfig.notifServerForced, AppConfig.notifEndpointKey);

        if (serverNotif != null) {
            AppUtils.logDebug("Servers", "ServerNotif tested "+serverNotif);
            saveServerPreference(context, "notif_server_pref", serverNotif);
        }else{
            serverNotif = null;
        }
        return serverNotif;
    }

    /**
     * Get the render server url from the lb servers.
     * If none answers, the saved preference is used, else the default server.
     * @param context context of the application
     *
     * @return the selected server url or "http://go.mediahub.example" if no one is available
     */
    public static String getRenderServer(Context context) {

        CachedXmlLoader xmlDownloader = new CachedXmlLoader(context);
        // Never returns null: it uses the lookup result, then go_server_pref, then the built-in
        // default. Only a successful lookup updates the preference.
        String serverRender = resolveServer(context, xmlDownloader, "RENDER", "/main/get_render_server", AppConfig.renderServerForced, AppConfig.renderEndpointKey);
        //store server in shared preferences

        if (serverRender != null) {
            saveServerPreference(context, "go_server_pref", serverRender);
        } else {
            serverRender = readServerPreference(context, "go_server_pref");
            if(serverRender !=null){
                AppUtils.logDebug("Servers", "Render server from preference "+serverRender);
            }
            else{
                AppUtils.logDebug("Servers", "Render server default http://go.mediahub.example");
                serverRender = "http://go.mediahub.example";
            }
        }
        return serverRender;
    }

    /**
     * Generic server resolution: returns the default server if forced,
     * else asks the first lb server and falls back to the second one
     */
    private static String resolveServer(Context context, CachedXmlLoader downloader, String serverType, String queryServer, boolean forced, String defaultServer){
        // This value goes into every query as the cachebreaker parameter, for both the first and
        // the second lb request.
        String url = FileSaver.timestamp();
        String server = null;
        String queryUrl = null;
        String response = null;

        // A forced type returns its configured value at once and sends no request, even if that
        // value is still the placeholder.
        if(forced) {
            server = defaultServer;
            return server;
        }

        //lb or first combinations resolution
        if(!AppConfig.lbServerFailed || (serverType.equals("LB") && !AppConfig.lb1Failed)) {
            if(serverType.equals("LB"))
                queryUrl = "http://lb1.mediahub.example" + queryServer + "?cachebreaker=" + url + getQuerySuffix(serverType);
            else
                queryUrl = getLbServer(context) + queryServer + "?cachebreaker=" + url;

            AppUtils.logDebug("Servers", "Requesting "+serverType+" server to " + queryUrl);
            response = downloader.fetchUrl(queryUrl);
            server = parseServerUrl(response);
            if (server != null) {
                AppUtils.logInfo("Servers", "Selected " + serverType + " server: " + server );
                return server;
            }
            else{
                // The failure is recorded in a static flag, so every later lookup of that kind
                // skips the first attempt until something resets the flag.
                if(!serverType.equals("LB"))
                    AppConfig.lbServerFailed = true;
                else
                    AppConfig.lb1Failed = true;
            }
            AppUtils.logDebug("Servers", "GETLB: "+getLbServer(context)+" NOT RESPONDING... response: "+response);
        }

        //if first lb or combination server fails fallback to lb2
        queryUrl = "http://lb2.mediahub.example" + queryServer + "?cachebreaker=" + url + getQuerySuffix(serverType);
        AppUtils.logDebug("Servers", "Requesting "+serverType+" server to " + queryUrl);
        response = downloader.fetchUrl(queryUrl);
        server = parseServerUrl(response);

        if(server !=null) {
            AppUtils.logInfo("Servers", "Selected " + serverType + " server: " + server );
        }
        else{
            AppUtils.logDebug("Servers", "LB2 ALSO NOT RESPONDING... response: "+response);
            server = null;
        }
        // Returns null when the second host also gives no usable URL; no preference or config is
        // changed here.
        return server;
    }

    /**
     * Return the suffix to the query depending on the feature flags
     */
    private static String getQuerySuffix(String serverType){
        // Feature sixteen for LB, or feature fifteen for other types, always forces the error
        // suffix. Otherwise, if the relevant failure flag is clear or feature seventeen is off,
        // isServerErrored chooses between the error-server suffix and "". Example: type CDN,
        // fifteen off, lbServerFailed true, seventeen on gives "?error=true".
        if((serverType.equals("LB") && AppConfig.enabledFeatureSixteen) || (!serverType.equals("LB") && AppConfig.enabledFeatureFifteen)){
            return "?error=true";
        }
        else if(!(AppConfig.lbServerFailed || (AppConfig.lb1Failed && serverType.equals("LB"))) || !AppConfig.enabledFeatureSeventeen){
            if(isServerErrored(serverType))
                return "?server=http://error.mediahub.example";
            else
                return "";
        }
        else {
            return "?error=true";
        }
    }

    /**
     * Whether the error server flag is set for the given server type
     */
    private static boolean isServerErrored(String serverType){
        // The LB type is tied to enabledFeatureFifteen rather than to a per-server error flag;
        // unknown types give false.
        return ((serverType.equals("API") && AppConfig.errorApiServer) ||
                (serverType.equals("RENDER") && AppConfig.errorRenderServer) ||
                (serverType.equals("CDN") && AppConfig.errorCdnServer) ||
                (serverType.equals("ASSETS") && AppConfig.errorAssetsServer) ||
                (serverType.equals("SEARCH") && AppConfig.errorSearchServer) ||
                (serverType.equals("NOTIF") && AppConfig.errorNotifServer) ||
                (serverType.equals("LB") && AppConfig.enabledFeatureFifteen));
    }

    /**
     * Parse server response from json to a string with the url field
     */
    private static String parseServerUrl(String response){
        // Only the first element of "data" is used. A JSONException from the lookups is logged and
        // gives null, as does a URL that does not start with "http".
        String url = null;

        if(response != null && !response.equals("")) {
            try {
                AppUtils.logInfo("Servers", "response: " + response);
                JSONObject serversList = AppUtils.parseJsonObject(response);
                JSONArray dataArray = (JSONArray) serversList.getJSONArray("data");
                JSONObject finalServer = (JSONObject) dataArray.get(0);
                url = finalServer.getString("url");
                //check it is a valid url
                if (url != null && url.startsWith("http")) {
                    if(url.endsWith("/"))
                        url = url.substring(0, url.length()-1);
                } else {
                    url = null;
                }
            } catch (JSONException e) {
                AppUtils.logException(e);
            }
        }
        return url;
    }

    /**
     * Returns the test path based on the app package
     */
    private static String getTestPath(Context context) {
        // Chooses the test path by the application package prefix; an unrecognised package gives
        // null.
        String url = null;
        String packageName = context.getApplicationContext().getPackageName();
        if(packageName.startsWith("com.superphoto"))
            url = "/json/modif/1";
        else if (packageName.startsWith("com.photomontager"))
            url = "/json/effects/1";
        else if(packageName.startsWith("com.photofacer"))
            url = "/json/facer_new/1";
        else if(packageName.startsWith("com.dornetec"))
            url = "/json/banner/1";
        else if(packageName.startsWith("com.paintle"))
            url = "/json/effects/1";
        else if(packageName.startsWith("com.obvotra.pixanimator"))
            url = "/json/stickers/1";
        else if(packageName.startsWith("io.zentevan.supervideo"))
            url = "/json/supervideo/1";
        else if(packageName.startsWith("io.zentevan.photomodifier"))
            url = "NOT USED";
        else if(packageName.startsWith("io.zentevan.pixslider"))
            url = "/json/pixslider/1";
        else
            AppUtils.logDebug("Servers", "BOOM!! test url not set");
        return url;
    }

    /**
     * Whether the json has a non empty "data" array
     */
    private static boolean isValidApiResponse(String json){
        // Any exception, parse errors included, leaves the result false, so only a "data" array
        // with at least one element counts as valid.
        boolean isValid = false;
        try{
            AppUtils.logDebug("Servers", "APItest parsing "+json);
            JSONObject jobject = AppUtils.parseJsonObject(json);
            JSONArray dataJson = (JSONArray) jobject.getJSONArray("data");
            if(dataJson == null)
                AppUtils.logDebug("Servers", "APItest data json field null");
            else if(dataJson.length()>0){
                isValid = true;
                AppUtils.logDebug("Servers", "APItest data json valid length:" +dataJson.length());
            }
            else{
                AppUtils.logDebug("Servers", "APItest data json field not valid length:"+dataJson.length());
            }
        } catch(Exception e){
            AppUtils.logErrorWithThrowable("Servers", "Exception APItest parse", e);
        }
        return isValid;
    }

    /**
     * Read the saved server preference
     */
    private static String readServerPreference(Context context, String serverPreference){
        // A null context gives null, the same as a preference that was never saved.
        String serverToSafe = null;
        if (context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            serverToSafe = settings.getString(serverPreference, null);
            AppUtils.logDebug("Servers", "Recovered "+serverPreference+" server "+serverToSafe);
        }
        return serverToSafe;
    }

    /**
     * Save a server in a preference, an empty server removes it
     */
    private static void saveServerPreference(Context context, String serverPreference, String server){
        // With a null context nothing is stored; the server is only logged.
        if (context == null) {
            AppUtils.logError("Servers", "NOT Saved "+serverPreference+" server: "+ server);
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();

            // A null or empty server removes the key instead of storing it, which clearNotifServer
            // relies on.
            if (server != null && !server.equals(""))
                editor.putString(serverPreference, server);
            else
                editor.remove(serverPreference);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();

            AppUtils.logError("Servers", "Saved "+serverPreference+" server "+ server);
        }
    }

    /**
     * Obtains the preferred notif server
     */
    public static String getNotifServer(Context context){
        // Unlike the other getters, this runs a network lookup when no preference is saved, and it
        // may return null.
        String serverNotif = readServerPreference(context, "notif_server_pref");

        if(serverNotif != null) {
            AppUtils.logDebug("Servers", "Notif server from preference "+serverNotif);
        } else{
            AppUtils.logDebug("Servers", "Notif server NOT in preference ");

            serverNotif = findNotifServer(context);
            if(serverNotif == null || serverNotif.equals(""))
                serverNotif = null;
        }
        return serverNotif;
    }

    /**
     * Obtains the preferred api server
     */
    public static String getApiServer(Context context){
        String server;
        // Any value other than the placeholder "get_api" is taken as the server, as is a forced
        // value. Only the placeholder leads to the preference and then the default.
        if(!AppConfig.apiEndpointKey.equals("get_api") || AppConfig.apiServerForced) {
            server = AppConfig.apiEndpointKey;
        } else {
            server = readServerPreference(context, "api_server_pref");
            if(server != null) {
                AppUtils.logDebug("Servers", "Api server from preference "+server);
            } else{
                AppUtils.logDebug("Servers", "Api server default http://api.mediahub.example");
                server = "http://api.mediahub.example";
            }
        }
        return server;
    }

    /**
     * Obtains the preferred lb server
     */
    public static String getLbServer(Context context){
        String server;
        // Same order as getApiServer with placeholder "get_lb". resolveServer also uses this for
        // the first attempt of non-LB lookups.
        if(!AppConfig.lbEndpointKey.equals("get_lb") || AppConfig.lbServerForced) {
            server = AppConfig.lbEndpointKey;
        } else {
            server = readServerPreference(context, "lb_server_pref");
            if(server !=null) {
                AppUtils.logDebug("Servers", "LB server from preference "+server);
            } else {
                AppUtils.logDebug("Servers", "LB server default http://lb1.mediahub.example");
               server = "http://lb1.mediahub.example";
            }
        }
        return server;
    }

    /**
     * Obtains the preferred search server
     */
    public static String getSearchServer(Context context){
        String server;
        // Same order as getApiServer with placeholder "get_search".
        if(!AppConfig.searchEndpointKey.equals("get_search") || AppConfig.searchServerForced) {
            server = AppConfig.searchEndpointKey;
        } else {
            server = readServerPreference(context, "search_server_pref");
            if(server !=null) {
                AppUtils.logDebug("Servers", "Search server from preference "+server);
            } else {
                AppUtils.logDebug("Servers", "Search server default http://search.mediahub.example");
                server = "http://search.mediahub.example";
            }
        }
        return server;
    }

    /**
     * Obtains the preferred cdn server
     */
    public static String getCdnServer(Context context){
        String server;
        // Same order as getApiServer with placeholder "get_cdn".
        if(!AppConfig.cdnEndpointKey.equals("get_cdn") || AppConfig.cdnServerForced) {
            server = AppConfig.cdnEndpointKey;
        } else {
            server = readServerPreference(context, "cdn_server_pref");
            if(server !=null) {
                AppUtils.logDebug("Servers", "Cdn server from preference "+server);
            } else {
                AppUtils.logDebug("Servers", "Cdn server default http://cdn.mediahub.example");
                server = "http://cdn.mediahub.example";
            }
        }
        return server;
    }

    /**
     * Obtains the preferred assets server
     */
    public static String getAssetsServer(Context context){
        String server;
        // Same order as getApiServer with placeholder "get_assets".
        if(!AppConfig.assetsBaseUrl.equals("get_assets") || AppConfig.assetsServerForced) {
            server = AppConfig.assetsBaseUrl;
        } else {
            server = readServerPreference(context, "assets_server_pref");
            if(server !=null) {
                AppUtils.logDebug("Servers", "Cdn server from preference "+server);
            } else {
                AppUtils.logDebug("Servers", "Cdn server default http://assets.mediahub.example");
                server = "http://assets.mediahub.example";
            }
        }
        return server;
    }

    /**
     * Set the api server that should be used
     * @param url api server url
     */
    private static void applyApiServer(final String url){
        // A null or empty url is ignored. A real url also rebuilds every derived json endpoint
        // from it. Setting the placeholder "get_api" only resets the key and leaves the derived
        // URLs as they were.
        if(url !=null && !url.equals("")) {
            AppConfig.apiEndpointKey = url;
            //unless it is the lookup placeholder replace the api based urls
            if(!url.equals("get_api")) {
                AppConfig.sbJsonUrl = AppConfig.apiEndpointKey + "/json/get_sb/";
                AppConfig.effectJsonUrl = AppConfig.apiEndpointKey + "/json/get_effect/";
                AppConfig.getJsonUrl = AppConfig.apiEndpointKey + "/json/get/";
                AppConfig.faceJsonUrl = AppConfig.apiEndpointKey + "/json/get_face/";
                AppConfig.pixAnimatorJsonUrl = AppConfig.apiEndpointKey + "/json/get_pixanimator/";
                AppConfig.stickerJsonUrl = AppConfig.apiEndpointKey + "/json/get_sticker/";
                AppConfig.superVideoJsonUrl = AppConfig.apiEndpointKey + "/json/get_supervideo/";
                AppConfig.otherAppsUrl = AppConfig.apiEndpointKey + "/json/other_apps/1?app=";
                AppConfig.presetJsonUrl = AppConfig.apiEndpointKey + "/json/get_preset/";
                AppConfig.countUrl = AppConfig.apiEndpointKey + "/json/count/?app=";
            }
        }
    }

    /**
     * Display a toast with the selected render server
     */
    public static void showServerToast(Activity activity, final String server_default, final String serverName){
        // Shows nothing unless debugServer is set. A non-empty serverName that differs from
        // renderEndpointKey takes priority, then the placeholder case, then the configured render
        // server.
        if(AppConfig.debugServer) {
            if(serverName != null && !serverName.equals("") && !serverName.equals(AppConfig.renderEndpointKey)){
                AppUtils.logDebug("Servers", "Using prefix in: "+serverName);
                Toast.makeText(activity, "Using prefix in: "+serverName, Toast.LENGTH_SHORT).show();
            }
            else if(AppConfig.renderEndpointKey.equals("get_render")){
                AppUtils.logDebug("Servers", "GET_SERVER selected: " + server_default);
                Toast.makeText(activity, "GET_SERVER selected: " + server_default, Toast.LENGTH_SHORT).show();
            }
            else{
                AppUtils.logDebug("Servers", "Server selected: "+AppConfig.renderEndpointKey);
                Toast.makeText(activity, "Server selected: " + AppConfig.renderEndpointKey, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Selects the lb server if it is not set yet
     * @return false if no server could be selected
     */
    public static boolean refreshLbServer(Context context){
        // Returns true when no lookup was needed as well as when one succeeded. On failure the
        // placeholder stays, so the next call retries the lookup.
        boolean validate = true;
        //only look up the server if it is still the placeholder
        if(AppConfig.lbEndpointKey.equals("get_lb")) {
            String lb = findLbServer(context);
            AppUtils.logDebug("Servers", "api: " + lb);
            if(lb !=null){
                AppConfig.lbEndpointKey = lb;
            }
            else{
                validate = false;
            }
        }
        return validate;
    }

    /**
     * Selects the api server if it is not set yet
     * @return false if no server could be selected
     */
    public static boolean refreshApiServer(Context context){
        // Same pattern for the api server, but it applies the result through applyApiServer so the
        // derived endpoint URLs follow it.
        boolean validate = true;
        //only look up the server if it is still the placeholder
        if(AppConfig.apiEndpointKey.equals("get_api")) {
            String api = findApiServer(context);
            AppUtils.logDebug("Servers", "api: " + api);
            if(api !=null){
                //set and/or update the api
                applyApiServer(api);
            }
            else{
                validate = false;
            }
        }
        return validate;
    }

    /**
     * Selects the assets server if it is not set yet
     * @return false if no server could be selected
     */
    public static boolean refreshAssetsServer(Context context){
        // Same pattern for assets, keyed on the "get_assets" placeholder in assetsBaseUrl.
        boolean validate = true;
        //only look up the server if it is still the placeholder
        if(AppConfig.assetsBaseUrl.equals("get_assets")) {
            String assets = findAssetsServer(context);
            AppUtils.logDebug("Servers", "api: " + assets);
            if(assets !=null){
                AppConfig.assetsBaseUrl = assets;
            }
            else{
                validate = false;
            }
        }
        return validate;
    }

    /**
     * Selects the cdn server if it is not set yet
     * @return false if no server could be selected
     */
    public static boolean refreshCdnServer(Context context){
        // Same pattern for the cdn server with placeholder "get_cdn".
        boolean validate = true;
        //only look up the server if it is still the placeholder
        if(AppConfig.cdnEndpointKey.equals("get_cdn")) {
            String cdn = findCdnServer(context);
            AppUtils.logDebug("Servers", "cdn: " + cdn);
            if(cdn !=null){
                AppConfig.cdnEndpointKey = cdn;
            }
            else{
                validate = false;
            }
        }
        return validate;
    }

    /**
     * Selects the search server if it is not set yet
     * @return false if no server could be selected
     */
    public static boolean refreshSearchServer(Context context){
        // Same pattern for the search server with placeholder "get_search".
        boolean validate = true;
        //only look up the server if it is still the placeholder
        if(AppConfig.searchEndpointKey.equals("get_search")) {
            String search = findSearchServer(context);
            AppUtils.logDebug("Servers", "search: " + search);
            if(search !=null){
                AppConfig.searchEndpointKey = search;
            }
            else{
                validate = false;
            }
        }
        return validate;
    }

    /**
     * Set a server of the given type in the config
     * @param server server url
     * @param serverType API, LB, CDN, ASSETS, NOTIF, SEARCH or RENDER
     * @param forced whether the server is forced
     */
    public static void setServer(String server, final String serverType, final boolean forced){
        //set server in config and its forced flag
        AppUtils.logDebug("Servers", "Setting server "+server+" as "+serverType+" forced "+forced);
        // An unknown serverType changes nothing. For API, applyApiServer ignores a null or empty
        // server, but the forced flag is still set.
        if(serverType.equals("API")) {
            applyApiServer(server);
            AppConfig.apiServerForced = forced;
        }
        else if(serverType.equals("LB")) {
            AppConfig.lbEndpointKey = server;
            AppConfig.lbServerForced = forced;
        }
        else if(serverType.equals("CDN")) {
            AppConfig.cdnEndpointKey = server;
            AppConfig.cdnServerForced = forced;
        }
        else if(serverType.equals("ASSETS")) {
            AppConfig.assetsBaseUrl = server;
            AppConfig.assetsServerForced = forced;
        }
        else if(serverType.equals("NOTIF")) {
            AppConfig.notifEndpointKey = server;
            AppConfig.notifServerForced = forced;
        }
        else if(serverType.equals("SEARCH")) {
            AppConfig.searchEndpointKey = server;
            AppConfig.searchServerForced = forced;
        }
        else if(serverType.equals("RENDER")) {
            AppConfig.renderEndpointKey = server;
            AppConfig.renderServerForced = forced;
        }
    }

    /**
     * Syncs the config server with the saved server
     */
    public static void syncServer(Context context, String pref, String serverType, String originalServer) {
        // Acts only when the saved value differs from originalServer. The value is then set as
        // forced, so resolveServer returns it for that type without any network request. A missing
        // preference yields originalServer and changes nothing.
        String server = getSavedServer(context, pref, originalServer);
        if(server != null && !server.equals(originalServer)){
            setServer(server, serverType, true);
        }
    }

    /**
     * Returns the saved server preference
     */
    public static String getSavedServer(Context context, String pref, String originalServer) {
        // Returns originalServer when the key is absent. Unlike readServerPreference, this has no
        // null-context branch.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getString(pref, originalServer);
    }

    public static void clearNotifServer(Context mAppContext) {
        // Saving "" removes the key, so the next getNotifServer runs a fresh lookup.
        saveServerPreference(mAppContext, "notif_server_pref", "");
    }
}
