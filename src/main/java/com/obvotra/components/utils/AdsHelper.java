/*
 * Builds and manages AdMob banners and interstitials and Amazon banners for an activity. Most
 * entry points do nothing, and return null, when AppConfig.sdkVersion is 8 or lower. Banners and
 * interstitials share buildAdRequest, which marks test devices and passes the ad colours as
 * network extras. The static interstitial field is set by loadInterstitial and read by the
 * listener from createInterstitialListener, so that listener always acts on the interstitial
 * loaded last. An Amazon banner that fails to load is replaced by an AdMob banner in the same
 * container.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.obvotra.components.AppResources;
import com.obvotra.components.leakfixes.AdMobActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AdsHelper {

    /**
     * Shared between loadInterstitial and the listener callbacks, so only one interstitial is
     * tracked at a time.
     */
    private static InterstitialAd interstitial;

    /**
     * Intended to be passed to loadInterstitial; the returned listener shows the ad as soon as it
     * loads instead of waiting for a later call.
     */
    public static AdListener createInterstitialListener() {
        if (AppConfig.sdkVersion > 8) {

            AdListener ad_listener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    AppUtils.logDebug("Ads", "Loaded interstitial");
                    // Guards against showing when the static field has since been replaced by an
                    // interstitial that is not yet loaded.
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    AppUtils.logDebug("Ads", "Load interstitial failed. Error Code:" + errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    AppUtils.logDebug("Ads", "Interstitial Ad left application");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    AppUtils.logDebug("Ads", "Interstitial Ad closed");
                }
            };
            return ad_listener;
        }
        return null;
    }

    public static void loadInterstitial(Activity activity, String adunitID, AdListener ad_listener) {
        if (AppConfig.sdkVersion > 8) {
            // Uses the AdMobActivity instance as the ad's context; the passed activity only
            // supplies resources for the request.
            interstitial = new InterstitialAd(AdMobActivity.getInstance());
            // Insert the Ad Unit ID
            interstitial.setAdUnitId(adunitID);

            //Create ad request
            AdRequest adRequest = buildAdRequest(activity);

            interstitial.setAdListener(ad_listener);

            try {

                interstitial.loadAd(adRequest);
            } catch (NullPointerException npe) {
                AppUtils.logErrorWithThrowable("Ads", "Interstitial failed to load NPE", npe);
            }

        }

    }


    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or "" if
     * MD5 is unavailable.
     */
    public static final String md5Hex(String message) {
        MessageDigest md;
        String result_msg = "";

        try {
            md = MessageDigest.getInstance("MD5");

            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();

            for ( int i=0; i<digest.length; i++ ) {
                // Masking turns the signed byte into 0 to 255, e.g. -1 becomes "ff"; the loop pads
                // single digits, so 10 becomes "0a".
                String h = Integer.toHexString(0xFF & digest[i]);
                while (h.length()<2)
                    h="0"+h;
                hexString.append(h);
            }
            result_msg =  hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            AppUtils.logErrorWithThrowable("Ads", "No such algorithm MD5", e);

        }

        return result_msg;

    }

    /**
     * Marks the emulator, every id in AppConfig.noStrings and, in debug builds, this device as
     * test devices, then attaches colour extras.
     */
    private static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder rb = new AdRequest.Builder();
        rb.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        for (String device: AppConfig.noStrings){
            rb.addTestDevice(device);
        }
        if (AppConfig.debugLogging) {
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The uppercase MD5 of ANDROID_ID is the form AdMob uses for a device's test id.
            String deviceId = md5Hex(android_id).toUpperCase(Locale.US);

            rb.addTestDevice(deviceId);
        }

        AppUtils.logDebug("Ads", "color bg " + Integer.toHexString(context.getResources().getColor(AppResources.ColorRes.ad_bg)));
        AppUtils.logDebug("Ads", "color top " + Integer.toHexString(context.getResources().getColor(AppResources.ColorRes.ad_bg_top)));
        AppUtils.logDebug("Ads", "color border " + Integer.toHexString(context.getResources().getColor(AppResources.ColorRes.ad_border)));
        AppUtils.logDebug("Ads", "color text " + Integer.toHexString(context.getResources().getColor(AppResources.ColorRes.ad_text)));

        Bundle bundle = new Bundle();
        // Colours are sent as hex of the ARGB int; toHexString drops leading zeros, so 0xFFFFFFFF
        // gives "ffffffff" but 0x00FF0000 gives "ff0000".
        bundle.putString("color_bg", Integer.toHexString(context.getResources().getColor(AppResources.ColorRes.ad_bg)));
        bundle.putString("color_bg_top", Integer.toHexString(context.getResources().getColor(AppResources.ColorRes.ad_bg_top)));
        bundle.putString("color_border", Integer.toHexString(context.getResources().getColor(AppResources.ColorRes.ad_border)));
        bundle.putString("color_link", Integer.toHexString(context.getResources().getColor(AppResources.ColorRes.ad_link)));
        bundle.putString("color_text", Integer.toHexString(context.getResources().getColor(AppResources.ColorRes.ad_text)));
        bundle.putString("color_url", Integer.toHexString(context.getResources().getColor(AppResources.ColorRes.ad_url)));

        AdMobExtras extras = new AdMobExtras(bundle);
        rb.addNetworkExtras(extras);

        return rb.build();
    }

    /**
     * resource_layout must be a LinearLayout or null; every child is removed, not only the ad
     * view.
     */
    public static void destroyAdView(View resource_layout, AdView ad_view) {
        if (AppConfig.sdkVersion > 8) {
            LinearLayout adLayout = (LinearLayout) resource_layout;
            if (adLayout != null) {
                adLayout.removeAllViews();
            }
            if (ad_view != null) {
                ad_view.destroy();
            }
        }
    }

    /**
     * findViewById returns null for an id not in the layout, and destroyAdView skips a null
     * layout.
     */
    public static void destroyAdViewById(Activity activity, int resource_layout, AdView ad_view) {
        LinearLayout adLayout = (LinearLayout) activity.findViewById(resource_layout);
        destroyAdView(adLayout, ad_view);

    }

    public static AdView createAdViewById(Activity activity, int resource_layout_id, int ad_layout_id, String adUnitId) {
        View resource_layout = activity.findViewById(resource_layout_id);
        LinearLayout ad_layout = (LinearLayout) activity.findViewById(ad_layout_id);
        return createAdView(activity, resource_layout, ad_layout, adUnitId);
    }

    public static AdView createAdView(Activity activity, View resource_layout, LinearLayout ad_layout, String adUnitId) {
        return createAdViewWithSize(activity, resource_layout, ad_layout, adUnitId, null);
    }

    public static AdView createAdViewWithSize(Activity activity, View resource_layout, LinearLayout ad_layout, String adUnitId, AdSize adsize) {
        AdView ad_view=null;
        if (AppConfig.sdkVersion>8){

            // Width falls back to the screen width; getWidth is 0 until layout, so a call made
            // during onCreate uses the screen width.
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            //crear ad container
            int width = metrics.widthPixels;
            if (resource_layout!=null && resource_layout.getWidth()>0)width = resource_layout.getWidth();

            LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(width,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            AppUtils.logDebug("Show_ads", "width: " + width);

            // The AdMobActivity instance is preferred as the ad's context and for building the
            // request when it exists.
            if (AdMobActivity.getInstance()!=null) ad_view = new AdView(AdMobActivity.getInstance());
            else ad_view = new AdView(activity);
            ad_view.setAdUnitId(adUnitId);
            ad_view.setLayoutParams(adViewParams);

            // Tablets, and landscape devices for which isSameManufacturer holds, get a full
            // banner; every other case gets a smart banner.
            if ((AppUtils.isLandscape(activity.getApplicationContext()) && AppUtils.isSameManufacturer()) ||  AppUtils.isTablet(activity)) ad_view.setAdSize(AdSize.FULL_BANNER);
            else ad_view.setAdSize(AdSize.SMART_BANNER);

            // NoClassDefFoundError is an Error rather than an Exception, so it needs its own catch
            // to keep a missing ads library from crashing.
            try {
                if (AdMobActivity.getInstance()!=null){
                    ad_view.loadAd(buildAdRequest(AdMobActivity.getInstance()));
                }else {
                    ad_view.loadAd(buildAdRequest(activity));
                }
                ad_layout.addView(ad_view);
            }
            catch(Exception e){
                AppUtils.logError("GoogleShowAd", "exception showing ad1");
                AppUtils.logException(e);
            }catch (NoClassDefFoundError e){
                AppUtils.logError("GoogleShowAd", "new google admob error");
                AppUtils.logException(e);
            }

            // The container is made visible even when loading or adding the ad failed.
            ad_layout.setVisibility(View.VISIBLE);
        }
        return ad_view;
    }


    /**
     * Testing and logging are switched on only in debug builds; the app key is set before
     * registerApp.
     */
    public static void registerAmazonAds(Activity activity, String adId) {
        if (AppConfig.sdkVersion>8){
            AppUtils.logInfo("Amazon Mobile", "entering ad registration");

            if (AppConfig.debugLogging) {
                AdRegistration.enableTesting(true);
                AdRegistration.enableLogging(true);
            }
            AdRegistration.setAppKey(adId);
            AdRegistration.registerApp(activity.getApplicationContext());
        }
    }

    public static AdLayout createAmazonAdLayout(Activity activity, View resource_layout, LinearLayout ad_layout, String adId) {
        AdLayout amazonAdView=null;
        if (AppConfig.sdkVersion>8){

            // A 728x90 layout is created first and replaced by 300x50 in portrait, so only
            // landscape keeps the large size.
            amazonAdView = new AdLayout(activity, com.amazon.device.ads.AdSize.SIZE_728x90);

            if (! AppUtils.isLandscape(activity.getApplicationContext())){
                amazonAdView = new AdLayout(activity, com.amazon.device.ads.AdSize.SIZE_300x50);
            }

            final Activity act = activity;
            final String adUnitId = adId;

            // Falls back to an AdMob banner when the Amazon ad fails to load
            class AmazonAdListener implements com.amazon.device.ads.AdListener{
                /**
                 * Holds the last fallback banner so a later failure destroys it before creating a
                 * new one.
                 */
                public AdView adView;


                @Override
                public void onAdFailedToLoad(AdLayout overlay, AdError error) {
                    // Clearing ad_layout also removes the failed Amazon view, so the AdMob banner
                    // takes its place.
                    AdsHelper.destroyAdView(ad_layout, adView);
                    adView = AdsHelper.createAdView(act, resource_layout, ad_layout, adUnitId);
                }

                @Override
                public void onAdLoaded(AdLayout overlay, AdProperties adProperties) {

                }
                @Override
                public void onAdCollapsed(AdLayout overlay) {
                }

                @Override
                public void onAdExpanded(AdLayout overlay) {

                }
            }

            com.amazon.device.ads.AdListener amazonAdListener = new AmazonAdListener();
            amazonAdView.setListener(amazonAdListener);

            // The view is shown and attached before loadAd, so the listener's fallback finds it in
            // ad_layout.
            ad_layout.setVisibility(View.VISIBLE);
            ad_layout.addView(amazonAdView);
            amazonAdView.loadAd(new AdTargetingOptions());

        }
        return amazonAdView;
    }

    public static AdLayout createAmazonAdLayoutById(Activity activity, int resource_layout_id, int ad_layout_id, String adId) {
        View resource_layout = activity.findViewById(resource_layout_id);
        LinearLayout ad_layout = (LinearLayout) activity.findViewById(ad_layout_id);
        return createAmazonAdLayout(activity, resource_layout, ad_layout, adId);
    }

    /**
     * Accepts null, so a null view returned on SDK 8 or lower is a no-op here and in resumeAdView.
     */
    public static void pauseAdView(AdView adview) {
        if (adview!=null ) {
            adview.pause();

        }
    }

    public static void resumeAdView(AdView adview) {
        if (adview!=null) {
            adview.resume();
        }
    }
}
