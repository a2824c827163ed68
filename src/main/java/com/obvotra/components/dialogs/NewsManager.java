/*
 * Fetches news from the API server and shows each matching item not yet seen in a dialog. init
 * must run first: it stores the context, opens the preferences editor, reads the highest news id
 * already seen and starts a background load of the JSON feed, cached for one day. Items are kept
 * only when their target list names all, android or this app, and are shown only when they are
 * newer than the seen id and less than seven days old. "update" items appear only when they carry
 * a higher app version. After showing, the highest id is saved so the same news is not shown
 * again.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obvotra.components.AppResources;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsManager {

	private Context context;
	private SharedPreferences.Editor editor;
	/**
	 * Highest news id already shown, from preferences; 0 when none has been stored.
	 */
	private int lastReadNewsId;

	private void showUpdateDialog(String title, String news, String follow){

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(news);

		// Fixed store label on the positive button, which opens the item's follow link.
		dialog.setPositiveButton("Google Play", new LinkClickListener(follow));
		dialog.setNegativeButton(context.getString(AppResources.StringIds.cancel), null);

		final AlertDialog newsDialog = dialog.create();
		newsDialog.show();
	}

	private void showInfoDialog(String title, String news, String follow){

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(news);

		dialog.setPositiveButton(context.getString(AppResources.StringIds.ok_normal), new LinkClickListener(follow));
		dialog.setNegativeButton(context.getString(AppResources.StringIds.cancel), null);

		final AlertDialog newsDialog = dialog.create();
		newsDialog.show();
	}

	/**
	 * Used for any type other than "update" and "info": one button that opens the follow link and
	 * closes the dialog.
	 */
	private void showOtherDialog(String title, String news, String follow){

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(news);

		dialog.setNeutralButton(context.getString(AppResources.StringIds.ok_normal), new LinkClickListener(follow));

		final AlertDialog newsDialog = dialog.create();
		newsDialog.show();
	}

	public void init(Context c) {
		context = c;

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		editor = sharedPrefs.edit();

		lastReadNewsId = sharedPrefs.getInt("lastReadedNew", 0);

		AppUtils.logDebug("News", "last news id " + lastReadNewsId);

		String locale = AppUtils.getLocaleCode(c);
		// Asks for news in the device's language.
		String url = ServerManager.getApiServer(c) +"/json/news/1?lang=" + locale;

		new NewsLoader().execute(url);
	}

	private class NewsItem {

		String newsId;
		String creationDate;
		String type;
		String title;
		String message;
		String followUrl;
		String target;
		String other;

		public NewsItem(String id, String creation, String type, String title, String message, String follow, String target, String other) {
			newsId = id;
			creationDate = creation;
			this.type = type;
			this.title = title;
			this.message = message;
			followUrl = follow;
			this.target = target;
			this.other = other;
		}
	}

	private class LinkClickListener implements DialogInterface.OnClickListener{

		String url;

		public LinkClickListener(String follow) {
			url = follow;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			Intent viewLaunch = new Intent(Intent.ACTION_VIEW);

			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				viewLaunch.setData(uri);
				context.startActivity(viewLaunch);
			}
		}
	};

	private class NewsLoader extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] v) {
			return loadNews((String)v[0]);
		}

		@Override
		protected void onPostExecute(Object o) {
			// Nothing is shown or saved when the activity is finishing or, from API 17, destroyed.
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				if (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()))
					return;
			}
			showNews((List<NewsItem>)o);
		}


		protected List<NewsItem> loadNews(String... url){
			List<NewsItem> news = new LinkedList<NewsItem>();

			// Cache lifetime of 24*60*60*1000 = 86,400,000 ms, one day.
			final Long ttl = 24*60*60*1000L;
			CachedXmlLoader loader = new CachedXmlLoader(context);
			String response = loader.loadXml(url[0], ttl);

			// A failed or empty load yields an empty list, so nothing is shown.
			if (response == null || response.equals(""))
				return news;

			try {
				JSONArray thenews = AppUtils.parseJsonObject(response).getJSONArray("data");
				for (int index = 0; index < thenews.length(); index++) {
					// A bad item is logged and skipped; only a missing id or a missing "data"
					// array throws here, since the other fields default to empty strings.
					try {
						String id = thenews.getJSONObject(index).getString("id");
						String creation = thenews.getJSONObject(index).optString("created_at");
						String type = thenews.getJSONObject(index).optString("type_message");
						String title = thenews.getJSONObject(index).optString("title");
						String message = thenews.getJSONObject(index).optString("message");
						String follow = thenews.getJSONObject(index).optString("follow_url");
						String target = thenews.getJSONObject(index).optString("target");
						String other = thenews.getJSONObject(index).optString("other");

						if (isTargeted(target))
							news.add(new NewsItem(id, creation, type, title, message, follow, target, other));

					} catch (JSONException e) {
						AppUtils.logError("json", "JSON ERROR");
						AppUtils.logException(e);
					}
				}
			} catch (JSONException e) {
				AppUtils.logError("OtherApps", "JSONException");
				AppUtils.logException(e);
			}
			return news;
		}

		protected void showNews(List<NewsItem> news) {
			// The highest id is taken over all loaded items, including ones not displayed because
			// they were too old or were old-version updates, so those are never shown later
			// either.
			int id_max_new_readed = 0;
			for (NewsItem news_item : news) {
				id_max_new_readed = Math.max(Integer.parseInt(news_item.newsId), id_max_new_readed);
				showNewsItem(news_item);
			}

			// Saved only when it rises above the stored id.
			if (id_max_new_readed > lastReadNewsId) {
				editor.putInt("lastReadedNew", id_max_new_readed);
				editor.commit();
			}
		}

		private void showNewsItem(NewsItem news_item) {
			if (Integer.parseInt(news_item.newsId) > lastReadNewsId
				&& !isExpired(news_item.creationDate)
				&& isTargeted(news_item.target)
				) {
				if (news_item.type.equals("update")) {
					if (isNewerVersion(news_item.other)) {
						showUpdateDialog(news_item.title, news_item.message, news_item.followUrl);
					}
				} else {
					if (news_item.type.equals("info")) {
						showInfoDialog(news_item.title, news_item.message, news_item.followUrl);
					} else {
						showOtherDialog(news_item.title, news_item.message, news_item.followUrl);
					}
				}
			}
		}

		/**
		 * Parses the creation date as day/month/two-digit year and treats an item as expired once
		 * seven days have passed since then; an unparseable date counts as expired.
		 */
		private boolean isExpired(String creation_time){

			try {

				SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yy", Locale.US);
				Date creation_date = (Date)dateformat.parse(creation_time);
				Date current_date = new Date();
				Calendar c = Calendar.getInstance();
				c.setTime(creation_date);
				c.add(Calendar.DATE, 7);
				Date expiration_date = c.getTime();

				if (expiration_date.compareTo(current_date)<0)
					return true;

			} catch (ParseException e) {
				AppUtils.logException(e);
				return true;
			}

			return false;
		}

		/**
		 * The app name is the part of the package_name string after the last dot, so "a.b.viewer"
		 * matches a "viewer@android" target. An empty target string has no tokens and never
		 * matches.
		 */
		private boolean isTargeted(String targets){

			StringTokenizer st = new StringTokenizer(targets, ",");
			String current_app = context.getString(AppResources.StringIds.package_name);
			current_app = current_app.substring(current_app.lastIndexOf('.') + 1);

			while(st.hasMoreElements()){
				String on_target = (String)st.nextElement();
				if ( on_target.equals("all") || on_target.equals("android") || on_target.equals(current_app + "@android") ){
					return true;
				}
			}

			return false;
		}

		/**
		 * returns whether the given version is newer than the installed version of the application
		 */
		private boolean isNewerVersion(String version){

			Float new_version = 0.0f;
			Float installed_version = 0.0f;

			try {

				// Versions are compared as floats, so "1.5" is newer than "1.4"; if either fails
				// to parse, both are zero and the result is false.
				new_version =  Float.parseFloat(version);
				installed_version = Float.parseFloat(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

			} catch (PackageManager.NameNotFoundException e) {
				new_version = 0.0f;
				installed_version = 0.0f;
				AppUtils.logException(e);
			} catch (NumberFormatException nfe) {
				new_version = 0.0f;
				installed_version = 0.0f;
				AppUtils.logException(nfe);
			}

			if (new_version > installed_version)
				return true;

			return false;
		}
	}
}
