/*
 * Shows a list of other apps read from a remote JSON feed and opens an app's follow link when its
 * row is tapped. The fragment builds the list with a fade-and-slide-in layout animation and an
 * OtherAppsAdapter. It rebuilds the adapter on each configuration change so the row layout matches
 * the new orientation. The adapter builds a request URL from the package suffix, language, display
 * width and manufacturer, then starts LoadAppsTask. That task reads the feed through
 * CachedXmlLoader on a background thread and swaps the parsed list in on the UI thread. A tap
 * sends the app's stats URL on a new thread and then launches its follow URL.
 */
package com.obvotra.components.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.AppResources.DrawableRes;
import com.obvotra.components.AppResources.IdRes;
import com.obvotra.components.AppResources.LayoutIds;
import com.obvotra.components.AppResources.StringIds;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.download.HttpUtils;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to show the other apps
 */
public class OtherAppsFragment extends BaseProgressFragment {
	
	
	private ListView listView;
	private OtherAppsAdapter adapter;
	
	public static OtherAppsFragment newInstance(){
		return new OtherAppsFragment();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    AppUtils.logDebug("OTHERAPPS", "onCONFIG "+newConfig.orientation);
	    // A new adapter is built so that layoutRes is chosen again for the new orientation;
	    // building it also starts a new feed load, and the list shows no rows until that load
	    // completes.
	    adapter = new OtherAppsAdapter(getActivity(), newConfig.orientation);
	    listView.setAdapter(adapter);
	    listView.invalidate();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout params from XML are not applied.
		View rootView = inflater.inflate(LayoutIds.otherapps_fragment, null);
		
		
		AppUtils.logDebug("OTHERAPPS", "onCRATEVIEW");
		// True makes every child animation share the set's interpolator.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(250);
		set.addAnimation(animation);
		
		// Slides each row from one own-height above its place (-1.0) down to its place (0.0) while
		// it fades in.
		animation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(200);
		set.addAnimation(animation);

		// A delay of 0.5 starts each row half of the set's duration after the previous one, so
		// rows cascade in.
		LayoutAnimationController controller =
			new LayoutAnimationController(set, 0.5f);
		listView =	(ListView) rootView.findViewById(IdRes.list_otherapps);
		adapter = new OtherAppsAdapter(getActivity(),getResources().getConfiguration().orientation);
		
		listView.setAdapter(adapter);
		listView.setLayoutAnimation(controller);
		listView.setDividerHeight(0);
		listView.setSmoothScrollbarEnabled(true);
		
		return rootView;
	}
	
	
	
	/**
	 * Sends a GET to the given URL and ignores the response; it is run on its own thread so the
	 * request stays off the UI thread.
	 */
	private static class LinkOpener implements Runnable {
		String url; 
		
		public LinkOpener(String url){ this.url = url; }
		
		@Override
		public void run() {
			HttpUtils.get(url);
		}
		
	}
	
	
	
	/** Object used to host Other app information */
	private static class OtherApp {
		
		/**
		 * Shown as the row title; its lower-cased form is also matched against the package suffix
		 * to leave out this app.
		 */
		String name;
		String thumbUrl;
		/**
		 * Parsed into a Uri and opened with ACTION_VIEW on tap.
		 */
		String followUrl;
		/**
		 * Requested by LinkOpener on each tap.
		 */
		String statsUrl;
		String description;
		
		public OtherApp(String name, String thumbUrl, String followUrl, String statsUrl, String description) {
			this.name = name;
			this.thumbUrl = thumbUrl;
			this.followUrl = followUrl;
			this.statsUrl = statsUrl;
			this.description = description;
		}
		
	}
	
	/** Adapter that lists the other apps to download */
	private static class OtherAppsAdapter extends BaseAdapter {

		/**
		 * Starts empty, so getCount() is 0 until LoadAppsTask replaces the whole list in
		 * onPostExecute.
		 */
		List<OtherApp> apps = new LinkedList<OtherApp>();
		private String packageSuffix;
		private LayoutInflater inflater;
		/**
		 * Weak, so the adapter and its task do not keep the activity alive; get() can return null
		 * once the activity is gone.
		 */
		private WeakReference<Activity> activityRef;
		private int layoutRes;
		
		public OtherAppsAdapter(Activity context, int orientation) {
			activityRef = new WeakReference<Activity>(context);
			inflater = LayoutInflater.from(context);
			
			Locale deviceLocale = Locale.getDefault();
			
			
			// The landscape row layout is used only when the screen is landscape and the device is
			// a tablet; every other case uses the normal row.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && AppUtils.isTablet(context))
			{
				layoutRes = AppResources.LayoutIds.cat_other_app_land;
			}
			else
			{
				layoutRes = AppResources.LayoutIds.cat_other_app;
			}
			
			packageSuffix = context.getString(StringIds.package_name);
			// Keeps the text after the last dot, e.g. "com.example.foo" gives "foo"; with no dot
			// lastIndexOf returns -1 and the whole name is kept.
			packageSuffix = packageSuffix.substring(packageSuffix.lastIndexOf('.')+1);
			
			String language = AppUtils.getLocaleCode(context);

			String tablet = "";
			Display display = context.getWindowManager().getDefaultDisplay();
			
			// This check uses display width alone (more than 700), separately from the isTablet
			// check used for the layout choice.
			if(AppUtils.getDisplayWidth(display) > 700){
				tablet = "&device=tablet";
			}

			
			// The remaining parameters start with '&', so the configured base URL must already
			// open the query and end ready for the suffix value.
			String urlToGo=AppConfig.otherAppsUrl+packageSuffix;
			
			String linkRequestUrl;
			
			String brandName = Build.MANUFACTURER;
			
			// The comparison is exact and case-sensitive; on a match the lower-cased manufacturer
			// name is sent as the platform, otherwise the platform is "android".
			if(brandName.equals(AppConfig.storeName.toString())){ 
				linkRequestUrl = urlToGo	+"&platform="+brandName.toLowerCase(deviceLocale)+"&lang="+language+tablet; 
			}
			else{
				String platform = "android";
				linkRequestUrl = urlToGo+"&platform="+platform+"&lang="+language+tablet; 
			}
			
			
			// Each new adapter starts its own task, whose result fills only that adapter.
			new LoadAppsTask().execute(linkRequestUrl);
		}
		
		
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return apps.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the OtherApp; rows are read from apps directly.
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			AppViewHolder holder;
			final int listPosition = position;
			
			// inflate when there is no view or the recycled view was made for the other orientation
			if (v == null
					|| v.getId() == IdRes.cat_normal
					&& layoutRes == LayoutIds.cat_other_app_land
					|| v.getId() == IdRes.cat_land
					&& layoutRes == LayoutIds.cat_other_app) 
			{
				AppUtils.logDebug("OTHERAPPS", "INFLATE");
				v = inflater.inflate(layoutRes, parent, false);
				holder = new AppViewHolder();
				holder.appName = ((TextView) v.findViewById(IdRes.appnameOtherApps));
				holder.image = ((ImageView) v.findViewById(IdRes.imageOtherApps));
				holder.description = ((TextView) v.findViewById(IdRes.descriptionOtherApps));
				
				v.setTag(holder);
			}
			else{
				holder = (AppViewHolder) v.getTag();
			}
			
			
			OtherApp app = apps.get(position);
			
			
			// A recycled view keeps its holder in the tag, so only the texts and the image are
			// rebound here.
			holder.appName.setText(app.name);
			holder.description.setText(app.description);
			
			Activity activity = activityRef.get();
			// Shows the no_thumb drawable as the placeholder while the thumbnail loads.
			GlideHelper.loadImageUrlWithPlaceholder((Context) activity,app.thumbUrl, holder.image, DrawableRes.no_thumb);
			
			
			v.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
						Intent market = new Intent(Intent.ACTION_VIEW);
						
						// Fired on a separate thread before the launch, so the stats request
						// neither delays nor depends on opening the link.
						new Thread(new LinkOpener(apps.get(listPosition).statsUrl)).start();
						
						// Any exception here, such as a cleared activity reference or a URL no app
						// can handle, is caught and only logged.
						try{
							Uri goToMarket = Uri.parse(apps.get(listPosition).followUrl);
							market.setData(goToMarket);
							
							
							Activity activity = activityRef.get();
							
							activity.startActivity(market);
						}catch (Exception e) {
							AppUtils.logError("market", "Error launching market app otherapps");
						}
				}
			});
			
			return v;
		}

	

		/** AsyncTask that loads the list of other apps */
		private class LoadAppsTask extends AsyncTask<String, Integer, List<OtherApp>> {

			
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * android.os.AsyncTask#doInBackground(Object[])
			 */
			@Override
			protected List<OtherApp> doInBackground(String... urls) {
				List<OtherApp> apps = new LinkedList<OtherApp>();
				Long cache = 86400000L; // one day in milliseconds
				
				Activity activity = activityRef.get();
				
				// Built from the weakly held activity, which may already be null if the screen was
				// closed.
				CachedXmlLoader cachedXmlLoader= new CachedXmlLoader(activity);
				
				String url = urls[0];
				String response = cachedXmlLoader.loadXml(url,cache);
				// A null or empty response skips parsing and yields an empty list.
				if(response!=null && !response.equals("")){
					try {
						AppUtils.logInfo("OtherApps","beggining parsing");

						JSONObject json = AppUtils.parseJsonObject(response);
						// A missing "data" key throws a JSONException, which the outer catch logs,
						// and the list returned is empty.
						JSONArray jsonArray = json.getJSONArray("data");

						for(int i=0;i<jsonArray.length();i++)
						{
							// Each entry has its own try, so an entry missing a required key is
							// logged and skipped while the rest are kept.
							try {

								String name = jsonArray.getJSONObject(i).getString("app");
								String thumbUrl =jsonArray.getJSONObject(i).getString("image_url");
								String followUrl =jsonArray.getJSONObject(i).getString("follow_url");
								String statsUrl =jsonArray.getJSONObject(i).getString("stats_url");
								// optString returns an empty string when the description is
								// absent, so this key is optional.
								String description =jsonArray.getJSONObject(i).optString("description");

								// Leaves out the current app: with suffix "foobar", an entry named
								// "Foo" lowers to "foo", the suffix starts with it, and the entry
								// is skipped.
								if (!packageSuffix.startsWith(name.toLowerCase(Locale.US))) {
									apps.add(new OtherApp(name, thumbUrl, followUrl, statsUrl, description));
								}

							}
							catch (JSONException e) {
								AppUtils.logError("json", "JSON ERROR");
								AppUtils.logException(e);
							}
						}

					} catch (JSONException e) {
						AppUtils.logError("OtherApps", "JSONException");
						AppUtils.logException(e);
					}
				}
				
				return apps;
			}


			@Override
			protected void onProgressUpdate(Integer... progress) {}


			@Override
			protected void onPostExecute(List<OtherApp> result) {
				// Runs on the UI thread, so the list is replaced and the view refreshed without
				// racing getView.
				OtherAppsAdapter.this.apps = result;
				OtherAppsAdapter.this.notifyDataSetChanged();
			}
		}



		/** A ViewHolder for the view objects of the Other App */
		class AppViewHolder {

			TextView appName;
			ImageView image;
			TextView description;

		}

	}
}
