/*
 * Maps an app name to a preview image URL, a launcher icon resource and a preview folder on the
 * server from ServerManager.getCdnServer, and launches an effect for an icon. iconForApp and
 * previewDir both choose by the name's prefix, tested in a fixed order. launchEffect takes an icon
 * such as iconForApp returns and passes the effect id to MenuItems.openAppWithEffect together with
 * that app's labels, or to AppUtils.requestEffect for icon 0. Unknown names or icons log an error
 * and throw only when AppConfig.debugLogging is set.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;

import com.obvotra.components.AppResources;
import com.obvotra.components.download.EffectLoader;
import com.obvotra.components.download.ServerManager;

public class EffectSearch {

	/**
	 * Puts "md_" before the file name and disabledString before the first dot of the file name;
	 * for example "a/b/effect7.png.jpg" with "_d" gives "a/b/md_effect7_d.png.jpg". The file name
	 * must contain a dot, or the substring call gets index -1 and throws; a path without '/'
	 * works, because lastIndexOf gives -1 and +1 makes it 0.
	 */
	public static String thumbPath(String path, int thumbSize, String disabledString) {
		String thumbName = path.substring(0,path.lastIndexOf('/')+1)
					+ "md_"
					+ path.substring(path.lastIndexOf('/')+1);
		return thumbName.substring(0, thumbName.indexOf('.', thumbName.lastIndexOf('/')))
				+ disabledString
				+ thumbName.substring(thumbName.indexOf('.',thumbName.lastIndexOf('/')));
	}

	/**
	 * Passes thumb index 0, so a superphoto or supervideo name gets the "_0" suffix.
	 */
	public static String buildUrl(String app_name, String url_previews, String effid, String disabledString) {
		return buildUrlWithThumb(app_name, url_previews, effid, disabledString, 0);
	}

	/**
	 * Example: "superphoto", "p/", "12", "" and thumb 3 give "p/md_12_3.jpg"; "supervideo" with -1
	 * gives "p/md_12.jpg". photomontager names ignore thumbDefault and go through thumbPath on
	 * "effect<id>.png.jpg".
	 */
	public static String buildUrlWithThumb(String app_name, String url_previews, String effid, String disabledString, int thumbDefault) {
		String image_query_string = "";
		if (app_name.startsWith("photomontager")){
			AppUtils.logDebug("Search", EffectSearch.thumbPath(url_previews + "effect" + effid +".png.jpg", thumbDefault, disabledString));
			image_query_string = EffectSearch.thumbPath(url_previews + "effect" + effid +".png.jpg", thumbDefault, disabledString);
		}
		else {

			image_query_string = (url_previews + "md_" + effid);

			// These are exact, case-insensitive matches, unlike the prefix test above; superphoto
			// gets the suffix even for a negative index, supervideo only for 0 or more.
			if (app_name.equalsIgnoreCase("superphoto") || (app_name.equalsIgnoreCase("supervideo") && thumbDefault > -1))
				image_query_string += "_" + thumbDefault;

            image_query_string += disabledString + ".jpg";

			AppUtils.logDebug("Search", image_query_string);
		}
		return image_query_string;
	}

	/**
	 * Without a query or parser, icon 0 only logs an error here.
	 */
	public static void launch(int icon, Activity activity, String effid) throws Exception {
		launchEffect(icon, activity, null, effid, null);
	}
	
	/**
	 * A null activity does nothing. Each known icon passes a display name, two package names (the
	 * first may be null) and a number through unchanged.
	 */
	public static void launchEffect(int icon, Activity activity, String query, String effid, EffectLoader effidParser) throws Exception {
		if (activity!=null) {
			if(icon==AppResources.DrawableRes.icon_ptl) {
				MenuItems.openAppWithEffect(activity,effid,"Paintle", "com.paintlefull",
						"com.paintle", 21);
			}
			else if(icon==AppResources.DrawableRes.icon_pf) {
				MenuItems.openAppWithEffect(activity,effid,"PhotoFacer", "com.photofacerfull",
						"com.photofacer", 46);
			}
			else if(icon==AppResources.DrawableRes.icon_pm) {
				MenuItems.openAppWithEffect(activity,effid,"PhotoMontager", "com.photomontagerfull",
						"com.photomontager", 129);
			}
			else if(icon==AppResources.DrawableRes.icon_px) {
				MenuItems.openAppWithEffect(activity,effid,"PixAnimator", null,
						"com.obvotra.pixanimator", 12);
			}
			else if(icon==AppResources.DrawableRes.icon_sb) {
				MenuItems.openAppWithEffect(activity,effid,"DorneTec", "com.superbannerfull",
						"com.dornetec", 24);
			}
			else if(icon==AppResources.DrawableRes.icon_sp) {
				MenuItems.openAppWithEffect(activity,effid,"SuperPhoto", "com.superphotofull",
						"com.superphoto", 95);
			}
			else if(icon==AppResources.DrawableRes.icon_sv) {
				MenuItems.openAppWithEffect(activity,effid,"SuperVideo", null,
						"io.zentevan.supervideo", 1);
			}
			else if(icon==AppResources.DrawableRes.icon_ps) {
				MenuItems.openAppWithEffect(activity,effid,"PixSlider", null,
						"io.zentevan.pixslider", 5);
			}
			else if(icon==0) {
				// Both a non-empty query and a parser are needed; otherwise only an error is
				// logged.
				if(query!=null && !query.equals("") && effidParser!=null) {
					AppUtils.requestEffect(activity, query, effid, effidParser);
				}
				else {
					AppUtils.logError("Search", "query or effidParser is null");
				}
			}
			else {
				AppUtils.logError("Search", "Unknown icon");
				// With debug logging off, an unknown icon is only logged and the call returns
				// normally.
				if(AppConfig.debugLogging) throw new Exception("Unknown icon: "+icon);
			}
		}
	}
	
	/**
	 * Prefixes are tested in order, so for example "photomontager_x" gets the photomontager icon.
	 * A photomodifier name gets playandroid, which launchEffect matches to no branch. An unknown
	 * name returns 0 when not throwing, and launchEffect treats 0 as the request path.
	 */
	public static int iconForApp(String appName) throws Exception {
		int icon;

		if (appName.startsWith("paintle")){
			AppUtils.logDebug("APP_NAME", appName);
			icon = AppResources.DrawableRes.icon_ptl;
		}
		else if (appName.startsWith("photofacer")) {
			AppUtils.logDebug("APP_NAME", appName);
			icon = AppResources.DrawableRes.icon_pf;
		}
		else if (appName.startsWith("photomodifier")){
			AppUtils.logDebug("APP_NAME", appName);
			icon = AppResources.DrawableRes.playandroid;
		}
		else if (appName.startsWith("photomontager")){
			AppUtils.logDebug("APP_NAME", appName);
			icon = AppResources.DrawableRes.icon_pm;
		}
		else if (appName.startsWith("pixanimator")){
			AppUtils.logDebug("APP_NAME", appName);
			icon = AppResources.DrawableRes.icon_px;
		}
		else if (appName.startsWith("pixslider")){
			AppUtils.logDebug("APP_NAME", appName);
			icon = AppResources.DrawableRes.icon_ps;
		}
		else if (appName.startsWith("dornetec")){
			AppUtils.logDebug("APP_NAME", appName);
			icon = AppResources.DrawableRes.icon_sb;
		}
		else if (appName.startsWith("superphoto")){
			AppUtils.logDebug("APP_NAME", appName);
			icon = AppResources.DrawableRes.icon_sp;
		}
		else if (appName.startsWith("supervideo")){
			AppUtils.logDebug("APP_NAME", appName);
			icon = AppResources.DrawableRes.icon_sv;
		}
		else {
			icon = 0;
			AppUtils.logError("Search", "Unknown App: "+appName);
			if(AppConfig.debugLogging) throw new Exception("Unknown App: "+appName);
		}

		return icon;
	}
	
	/**
	 * photomodifier names, and unknown names when nothing is thrown, give "". paintle and dornetec
	 * share one folder. Each URL ends in '/', ready to append a file name.
	 */
	public static String previewDir(Context context, String appName) throws Exception {
		String previewDir = "";

		if (appName.startsWith("paintle")) {
			AppUtils.logDebug("APP_NAME", appName);
            previewDir = ServerManager.getCdnServer(context) + "/cdn/images/photoscripter_previews/";
		}
		else if (appName.startsWith("photofacer")){
			AppUtils.logDebug("APP_NAME", appName);
            previewDir = ServerManager.getCdnServer(context) + "/cdn/images/newfacer_previews/";
		}
		else if (appName.startsWith("photomodifier")){
			AppUtils.logDebug("APP_NAME", appName);
			previewDir = "";
		}
		else if (appName.startsWith("photomontager")){
			AppUtils.logDebug("APP_NAME", appName);
            previewDir = ServerManager.getCdnServer(context) + "/cdn/images/effect_previews/";
		}
		else if (appName.startsWith("pixanimator")){
			AppUtils.logDebug("APP_NAME", appName);
            previewDir = ServerManager.getCdnServer(context) + "/cdn/images/pa_previews/";
		}
		else if (appName.startsWith("dornetec")){
			AppUtils.logDebug("APP_NAME", appName);
            previewDir = ServerManager.getCdnServer(context) + "/cdn/images/photoscripter_previews/";
		}
		else if (appName.startsWith("superphoto")){
			AppUtils.logDebug("APP_NAME", appName);
            previewDir = ServerManager.getCdnServer(context) + "/cdn/images/modify_previews/";
		}
		else if (appName.startsWith("supervideo")){
			AppUtils.logDebug("APP_NAME", appName);
            previewDir = ServerManager.getCdnServer(context) + "/cdn/images/supervideo_previews/";
		}
		else if (appName.startsWith("pixslider")){
			AppUtils.logDebug("APP_NAME", appName);
            previewDir = ServerManager.getCdnServer(context) + "/cdn/images/pixslider_previews/";
		}
		else {
			AppUtils.logError("Search", "Unknown App: "+appName);
			if(AppConfig.debugLogging) throw new Exception("Unknown App: "+appName);
		}

		return previewDir;
	}
}
