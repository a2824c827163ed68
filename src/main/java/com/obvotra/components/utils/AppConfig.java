/*
 * Holds app-wide settings as static fields: version and store, switches for features, debugging,
 * and failed or forced servers, endpoint keys and host tables, and JSON and store URL prefixes.
 * Nearly all fields are mutable statics that other classes read and write directly; for example,
 * AnalyticsHelper clears analyticsEnabled and reads debugLogging. Each server type has a pair of
 * parallel arrays, a name table and a URL table of equal length, where entry 0 is an endpoint key
 * instead of a URL. Field order matters, because static initializers run top to bottom and several
 * fields are built from earlier ones.
 */
package com.obvotra.components.utils;

import com.obvotra.components.AppResources;

public class AppConfig {

    public static int versionNumber = 135;

    /**
     * The store in which the apps are uploaded (either Google Play or Amazon)
     */
    public static String storeName = "Amazon";
    public static String storeNameGooglePlay = "Google Play";
    /**
     * Starts true. The shown code only ever turns it off, in AnalyticsHelper.initTracker, when no
     * tracking ID matches or the SDK is older than Gingerbread.
     */
    public static boolean analyticsEnabled = true;

    /**
     * Global feature switches
     */
    public static boolean enabledFeatureOne = false;
    public static boolean enabledFeatureTwo = false;
    /**
     * All debug, error, failed and forced switches here default to false except debugVideo. They
     * are plain mutable statics with no synchronization, so a change made on one thread has no
     * visibility guarantee for another.
     */
    public static boolean debugMemory = false;
    public static boolean watchLeaks = false;
    public static boolean debugGlide = false;
    public static boolean debugNotifications = false;
    public static boolean debugEffectId = false;
    public static boolean debugServer = false;
    public static boolean debugDialog = false;
    public static boolean debugOffline = false;
    public static boolean enabledFeatureEleven = false;
    public static boolean errorApiServer = false;
    public static boolean errorCdnServer = false;
    public static boolean errorRenderServer = false;
    public static boolean enabledFeatureFifteen = false;
    public static boolean enabledFeatureSixteen = false;
    public static boolean enabledFeatureSeventeen = false;
    public static boolean errorSearchServer = false;
    public static boolean errorNotifServer = false;
    public static boolean errorAssetsServer = false;
    /**
     * The only debug switch that starts on.
     */
    public static boolean debugVideo = true;
    /**
     * Read by AnalyticsHelper.initTracker to raise the analytics logger to verbose.
     */
    public static boolean debugLogging = false;
    public static boolean lbServerFailed = false;
    public static boolean lb1Failed = false;
    public static boolean enabledFeatureTwentyFour = false;
    public static boolean apiServerForced = false;
    public static boolean cdnServerForced = false;
    public static boolean notifServerForced = false;
    public static boolean renderServerForced = false;
    public static boolean searchServerForced = false;
    public static boolean lbServerForced = false;
    public static boolean assetsServerForced = false;

    /**
     * Constants for the endpoints
     */

    public static String apiEndpointKey = "get_api";

    /**
     * Each key is also stored at index 0 of its URL table, copied when the class initializes.
     * Reassigning a key later does not change that array entry.
     */
    public static String cdnEndpointKey = "get_cdn";

    public static String notifEndpointKey = "get_notif";

    public static String renderEndpointKey = "get_render";

    /**
     * A full base URL rather than a key. The assets table below uses a literal at index 0 because
     * no assets key field exists.
     */
    public static String assetsBaseUrl = "http://assets.photoapps.example";

    public static String lbEndpointKey = "get_lb";

    public static String searchEndpointKey = "get_search";

    /** LOAD BALANCER ENDPOINTS */
    public static final String[] lbHostNames = {
            "GET_LB",
            "LB1",
            "LB2",
            "w50-EUROPA",
            "LOCAL",
            "ERROR"
    };

    /**
     * Parallel to lbHostNames: index i here is the URL for name i, so both arrays must keep the
     * same length and order, six entries each. Entry 0 is lbEndpointKey, not a URL, matching the
     * GET_LB name.
     */
    public static final String[] lbHostUrls = {
            lbEndpointKey,
            "http://lb1.photoapps.example",
            "http://lb2.photoapps.example",
            "http://w50.photoapps.example",
            "http://192.168.0.131",
            "http://error.photoapps.example"
    };

    /** API ENDPOINTS */
    public static final String[] apiHostNames = {
            "GET_API",
            "API",
            "w30-USA",
            "w42-USA",
            "w50-EUROPA",
            "LOCAL",
            "ERROR"
    };

    /**
     * Seven entries, index-aligned with apiHostNames. Adding a host means inserting its name and
     * URL at the same position in both arrays.
     */
    public static final String[] apiHostUrls = {
            apiEndpointKey,
            "http://api.photoapps.example",
            "http://w30.photoapps.example",
            "http://w42.photoapps.example",
            "http://w50.photoapps.example",
            "http://192.168.0.131",
            "http://error.photoapps.example"
    };

    /** CDN ENDPOINTS */
    public static final String[] cdnHostNames = {
            "GET_CDN",
            "CDN",
            "w30-USA",
            "w42-USA",
            "LOCAL",
            "ERROR"
    };

    /**
     * Six entries aligned with cdnHostNames; as in every table, the last two are the local and
     * error hosts.
     */
    public static final String[] cdnHostUrls = {
            cdnEndpointKey,
            "http://cdn.photoapps.example",
            "http://w30.photoapps.example",
            "http://w42.photoapps.example",
            "http://192.168.0.131",
            "http://error.photoapps.example"
    };

    /** ASSETS ENDPOINTS */
    public static final String[] assetsHostNames = {
            "GET_ASSETS",
            "ASSETS",
            "w57-USA",
            "LOCAL",
            "ERROR"
    };

    /**
     * Five entries aligned with assetsHostNames; index 0 is a literal key because there is no
     * assets key field.
     */
    public static final String[] assetsHostUrls = {
            "get_assets",
            "http://assets.photoapps.example",
            "http://w57.photoapps.example",
            "http://192.168.0.131",
            "http://error.photoapps.example"
    };

    /** NOTIF ENDPOINTS */
    public static final String[] notifHostNames = {
            "GET_NOTIF",
            "NOTIF",
            "w57-USA",
            "w50-EUROPA",
            "LOCAL",
            "ERROR"
    };

    /**
     * Six entries aligned with notifHostNames; its LOCAL entry has a different local address from
     * the other tables.
     */
    public static final String[] notifHostUrls = {
            notifEndpointKey,
            "http://assets.photoapps.example",
            "http://w57.photoapps.example",
            "http://w50.photoapps.example",
            "http://192.168.0.135",
            "http://error.photoapps.example"
    };

    /** SEARCH ENDPOINTS */
    public static final String[] searchHostNames = {
            "GET_SEARCH",
            "SEARCH",
            "w57-USA",
            "LOCAL",
            "ERROR"
    };

    /**
     * Five entries aligned with searchHostNames, with searchEndpointKey at index 0.
     */
    public static final String[] searchHostUrls = {
            searchEndpointKey,
            "http://search.photoapps.example",
            "http://w57.photoapps.example",
            "http://192.168.0.40",
            "http://error.photoapps.example"
    };

    /** RENDER ENDPOINTS */
    public static final String[] renderHostNames = {
            "GET_RENDER",
            "GO",
            "w24",
            "w26",
            "w27",
            "w28",
            "w29",
            "w31",
            "w32",
            "w34",
            "w37",
            "w38",
            "w39",
            "w40",
            "w43-USA",
            "w44-EUR",
            "w45-EUR",
            "w46-USA",
            "w47-USA",
            "w48-EUR",
            "w49-USA",
            "w50-EUROPA",
            "w51-USA",
            "w52-USA",
            "w53-USA",
            "w54-USA",
            "w55-USA",
            "w56",
            "w58",
            "w59",
            "w60",
            "LOCAL",
            "ERROR"
    };

    /**
     * Thirty-three entries, index-aligned with renderHostNames. The worker numbers skip values
     * (there is no w25, w30, w33, w35, w36, w41, w42 or w57), so only position, not the number in
     * the name, links a name to its URL. Example: index 2 is w24 in both arrays.
     */
    public static final String[] renderHostUrls = {
            renderEndpointKey, // GET_RENDER
            "http://go.photoapps.example", //  go
            "http://w24.photoapps.example",
            "http://w26.photoapps.example",
            "http://w27.photoapps.example",
            "http://w28.photoapps.example",
            "http://w29.photoapps.example",
            "http://w31.photoapps.example",
            "http://w32.photoapps.example",
            "http://w34.photoapps.example",
            "http://w37.photoapps.example",
            "http://w38.photoapps.example",
            "http://w39.photoapps.example",
            "http://w40.photoapps.example",
            "http://w43.photoapps.example",
            "http://w44.photoapps.example",
            "http://w45.photoapps.example",
            "http://w46.photoapps.example",
            "http://w47.photoapps.example",
            "http://w48.photoapps.example",
            "http://w49.photoapps.example",
            "http://w50.photoapps.example",
            "http://w51.photoapps.example",
            "http://w52.photoapps.example",
            "http://w53.photoapps.example",
            "http://w54.photoapps.example",
            "http://w55.photoapps.example",
            "http://w56.photoapps.example",
            "http://w58.photoapps.example",
            "http://w59.photoapps.example",
            "http://w60.photoapps.example",
            "http://192.168.0.132", // LOCAL WORKER
            "http://error.photoapps.example"
    };

    /**
     * These base JSON URLs end in a slash, so a path segment can be appended directly.
     */
    public static String sbJsonUrl = "http://api.photoapps.example/json/get_sb/";

    public static String effectJsonUrl = "http://api.photoapps.example/json/get_effect/";

    public static String getJsonUrl = "http://api.photoapps.example/json/get/";

    public static String faceJsonUrl = "http://api.photoapps.example/json/get_face/";

    public static String pixAnimatorJsonUrl = "http://api.photoapps.example/json/get_pixanimator/";

    public static String pixSliderJsonUrl = "http://api.photoapps.example/json/get_pixslider/";

    public static String stickerJsonUrl = "http://api.photoapps.example/json/get_sticker/";

    public static String superVideoJsonUrl = "http://api.photoapps.example/json/get_supervideo/";

    public static String presetJsonUrl = "http://api.photoapps.example/json/get_preset/";

    /**
     * countUrl and otherAppsUrl end in an open app= parameter, so an app identifier must be
     * appended; used as they are, the parameter is empty.
     */
    public static String countUrl = "http://api.photoapps.example/json/count/?app=";

    public static String otherAppsUrl = "http://api.photoapps.example/json/other_apps/1?app=";

    /**
     * Store prefixes
     */
    public static String marketSearchPrefix = "market://search?q=";
    /**
     * Store deep-link prefixes. The market ones take a package id or a search term appended after
     * the equals sign; the amzn ones take a package (p=) or a search (s=) value.
     */
    public static String marketDetailsPrefix = "market://details?id=";
    public static String amazonAppsPackagePrefix = "amzn://apps/android?p=";
    public static String amazonAppsSearchPrefix = "amzn://apps/android?s=";

    /**
     * Shared zero-length array, usable wherever an empty String[] is needed without allocating a
     * new one.
     */
    public static final String[] noStrings = new String[0];

    /* OTHER */
    public static String defaultMarketDetailsPrefix = marketDetailsPrefix;
    /**
     * Both defaults copy the market prefixes at class initialization. Reassigning
     * marketSearchPrefix or marketDetailsPrefix afterwards does not change them, and the reverse
     * is also true.
     */
    public static String defaultMarketSearchPrefix = marketSearchPrefix;
    public static int playIconRes = AppResources.DrawableRes.playandroid;
    /**
     * These final store URLs are concatenated once, at class initialization, from
     * defaultMarketDetailsPrefix, and reassigning that prefix later leaves them unchanged. They
     * depend on the prefix being declared above them: if it were moved below, it would still be
     * null here and each URL would start with the text null.
     */
    public static final String photomontagerMarketUrl = defaultMarketDetailsPrefix + "com.photomontager";
    public static final String photomontagerFullMarketUrl = defaultMarketDetailsPrefix + "com.photomontagerfull";
    public static final String superphotoMarketUrl = defaultMarketDetailsPrefix + "com.superphoto";
    public static final String superphotoFullMarketUrl = defaultMarketDetailsPrefix + "com.superphotofull";
    public static final String pixAnimatorMarketUrl = defaultMarketDetailsPrefix + "com.obvotra.pixanimator";
    public static final String photofacerMarketUrl = defaultMarketDetailsPrefix + "com.photofacer";
    public static final String photofacerFullMarketUrl = defaultMarketDetailsPrefix + "com.photofacerfull";
    public static final String dornetecMarketUrl = defaultMarketDetailsPrefix + "com.dornetec";
    public static final String dornetecFullMarketUrl = defaultMarketDetailsPrefix + "com.superbannerfull";
    public static final String paintleMarketUrl = defaultMarketDetailsPrefix + "com.paintle";
    public static final String paintleFullMarketUrl = defaultMarketDetailsPrefix + "com.paintlefull";
    public static final String superVideoMarketUrl = defaultMarketDetailsPrefix + "io.zentevan.supervideo";
    /**
     * Read from the device once, when the class loads. AnalyticsHelper and AppIndexingHelper
     * compare it against Build.VERSION_CODES constants.
     */
    public static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
    public static String photofacerSocialUrl = "http://photoapps.example/photofacer-social.php";
    public static String pixAnimatorSocialUrl = "http://photoapps.example/pixanimator-social.php";
    public static String paintleSocialUrl = "http://photoapps.example/paintle-social.php";
    public static String photomontagerSocialUrl = "http://photoapps.example/photomontager-social.php";
    public static String superphotoSocialUrl = "http://photoapps.example/superphoto-social.php";
    public static String dornetecSocialUrl = "http://photoapps.example/dornetec-social.php";
    public static String pixSliderSocialUrl = "http://photoapps.example/pixslider-social.php";
}
