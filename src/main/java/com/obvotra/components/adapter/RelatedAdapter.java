/*
 * Backs a grid of effects related to one effect. The constructor builds the request URL and the
 * sizes, and startLoading starts a background PageLoader. That loader downloads JSON through
 * CachedXmlLoader, turns each entry of its data array into an EffectItem with parseEffect, and
 * hands the list to the UI thread. Only the first loader that succeeds adds items and runs gotXml;
 * finished then blocks further loads, while empty or unreadable responses run noXml instead.
 * getView inflates one of three layouts chosen by thumbnail size and fills it from the item, its
 * app icon and the favorites store.
 */
package com.obvotra.components.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.effects.EffectItem;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.EffectSearch;
import com.obvotra.components.utils.Favorites;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedAdapter extends BaseAdapter{

	/**
	 * Written by clear and by the runnable the loader posts to the UI thread, never directly from
	 * the loader thread.
	 */
	private List<EffectItem> items = new ArrayList<EffectItem>();
	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * Set once, by the first loader that gets a non-empty parsed response; failures leave it false
	 * so startLoading can try again.
	 */
	private boolean finished = false;

	/**
	 * Holds the holder last bound in getView; each call replaces it, either with a new holder or
	 * with the recycled view's tag.
	 */
	private ViewHolder viewHolder;

	private Bitmap defaultThumbBitmap;
	private CachedXmlLoader fetcher;
	private Long ttl;
	private String url;
	private String appName;
	private int screenWidth;
	private int thumbWidth;
	private int defaultThumb;
	private int thumbSize;
	private Runnable gotXmlCallback;
	private Runnable noXmlCallback;

	private boolean useAppIcon;


	public RelatedAdapter (Activity activity, String effid,int screen_width, int thumb_size, Long ttl, String app_name,
			boolean useAppIcon, Runnable noXml, Runnable gotXml){

		// On any null or empty argument the constructor returns at once, leaving every field at
		// its default, with no inflater and no fetcher.
		if (activity == null || effid == null || effid.equals("") || app_name == null
				|| app_name.equals("") || noXml == null || gotXml == null) {
			return;
		}

		this.activity = activity;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		screenWidth = screen_width;
		thumbSize = thumb_size;
		// thumbWidth is in pixels, while thumbSize keeps the dp value that selects the layout in
		// getView.
		thumbWidth = AppUtils.dpToPx(activity, thumb_size);
		// Integer division truncates the sixth before rounding; e.g. 725 px with dpToPx(3)
		// returning 6 gives 120 - 6 = 114 px for each of the six animation frames.
		defaultThumb = Math.round(thumbWidth/6) - AppUtils.dpToPx(activity, 3);
		defaultThumbBitmap = GlideHelper.loadBitmapResource(activity,
				AppResources.DrawableRes.no_thumb);
		this.useAppIcon = useAppIcon;
		this.ttl = ttl;
		url = "http://api.photo-effects.example/json/related/"+effid+"?app="+app_name;
		appName = app_name;
		noXmlCallback = noXml;
		gotXmlCallback = gotXml;
		fetcher = new CachedXmlLoader(activity.getBaseContext());
	}

	@Override
	public int getCount() {
		return (items != null) ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (items != null) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the effect id, with 0 for positions out of range.
		return (items != null && position >= 0 && position < items.size()) ? items.get(position).effectId : 0;
	}

	private void loadThumbnail (String url_image, ImageView thumb_image) {
		GlideHelper.loadThumb(activity, url_image,
				thumb_image, AppResources.DrawableRes.no_thumb);
	}
	
	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {

		View vi=convertView;
		if(convertView==null){

			AppUtils.logDebug("RelatedAdapter",
					"mScreenWidth: " + screenWidth + ", mThumbdp: " + thumbWidth);

			// Clamping changes the field itself, so every view inflated later also uses the
			// narrower width.
			if(thumbWidth > screenWidth){
				thumbWidth = screenWidth;
			}

			// 360 dp selects the large layout, 60 and 80 dp a square frame, and any other size the
			// medium layout; in the large and medium layouts the image is 5 px smaller than its
			// frame in each dimension.
			if(thumbSize == 360){

				vi = inflater.inflate(AppResources.LayoutIds.fbgrid_md_giant, null);

				vi.findViewById(AppResources.IdRes.image_frame).
				setLayoutParams(new AbsListView.LayoutParams(thumbWidth,
						AbsListView.LayoutParams.WRAP_CONTENT));

				vi.findViewById(AppResources.IdRes.image).
				setLayoutParams(new LinearLayout.LayoutParams(thumbWidth-5, thumbWidth-5));

			}
			else if(thumbSize == 60 || thumbSize == 80){
				vi = inflater.inflate(AppResources.LayoutIds.fbgrid, null);

				vi.findViewById(AppResources.IdRes.image_frame).
				setLayoutParams(new AbsListView.LayoutParams(thumbWidth,thumbWidth));

			}
			else{
				vi = inflater.inflate(AppResources.LayoutIds.fbgrid_md, null);

				vi.findViewById(AppResources.IdRes.image_frame).
				setLayoutParams(new AbsListView.LayoutParams(thumbWidth,
						AbsListView.LayoutParams.WRAP_CONTENT));

				vi.findViewById(AppResources.IdRes.image).
				setLayoutParams(new LinearLayout.LayoutParams(thumbWidth-5, thumbWidth-5));

			}

			viewHolder = new ViewHolder();
			viewHolder.effName=(TextView)vi.findViewById(AppResources.IdRes.effName);
			viewHolder.image = (ImageView)vi.findViewById(AppResources.IdRes.image);
			viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.buttonCard=(LinearLayout)vi.findViewById(AppResources.IdRes.button_card);
			viewHolder.iconMarket = (ImageView)vi.findViewById(AppResources.IdRes.icon_market);
			viewHolder.cornerNew = (ImageView)vi.findViewById(AppResources.IdRes.corner_new);
			viewHolder.cornerFav = (ImageView)vi.findViewById(AppResources.IdRes.corner_fav);

			// Only the large layout has the six animation frames and the description, so these
			// holder fields stay null for other sizes.
			if(thumbSize == 360){
				AppUtils.logDebug("RelatedAdapter", "mDefaultThumb_dp: " + defaultThumb);

				LinearLayout.LayoutParams animParams = new LinearLayout.LayoutParams(defaultThumb, defaultThumb);
				viewHolder.frameRose = (ImageView)vi.findViewById(AppResources.IdRes.frame_rose);
				viewHolder.frameGirl = (ImageView)vi.findViewById(AppResources.IdRes.frame_girl);
				viewHolder.frameCity = (ImageView)vi.findViewById(AppResources.IdRes.frame_city);
				viewHolder.frameParrot = (ImageView)vi.findViewById(AppResources.IdRes.frame_parrot);
				viewHolder.frameOldcar = (ImageView)vi.findViewById(AppResources.IdRes.frame_oldcar);
				viewHolder.frameFruit = (ImageView)vi.findViewById(AppResources.IdRes.frame_fruit);
				viewHolder.effDescription=(TextView)vi.findViewById(AppResources.IdRes.effDescription);

				viewHolder.frameRose.setLayoutParams(animParams);
				viewHolder.frameGirl.setLayoutParams(animParams);
				viewHolder.frameCity.setLayoutParams(animParams);
				viewHolder.frameParrot.setLayoutParams(animParams);
				viewHolder.frameOldcar.setLayoutParams(animParams);
				viewHolder.frameFruit.setLayoutParams(animParams);
			}

			vi.setTag(viewHolder);

		}
		else{
			viewHolder = (ViewHolder)vi.getTag();
		}

		// Assumes position is within items, whose size is also what getCount reports.
		final EffectItem lao = items.get(position);

		if(viewHolder.buttonCard!=null){

			// No listener is ever set, so the card button stays hidden
			View.OnClickListener ocl = null;
			if (lao.appiconRes==0 && ocl!=null){
				viewHolder.buttonCard.setVisibility(View.VISIBLE);
				viewHolder.buttonCard.setOnClickListener(ocl);
			} else {
				viewHolder.buttonCard.setVisibility(View.GONE);
			}
		}

		vi.setVisibility(View.VISIBLE);

		loadThumbnail(lao.thumbnailUrl, viewHolder.image);

		if(useAppIcon){

			int icon = lao.appiconRes;

			// Starts equal to the item's icon, so if iconForApp throws the two match and the
			// market icon is hidden.
			int icon_mAPP = icon;
			try{
				icon_mAPP = EffectSearch.iconForApp(appName);
			} catch (Exception e){
				AppUtils.logException(e);
			}

			AppUtils.logDebug("RelatedAdapter", "mAPP: "+ appName +", icon_mAPP: "+ icon_mAPP
					+", icon: "+ icon);
			AppUtils.logDebug("RelatedAdapter", "icon == mAPP: "+ (icon_mAPP == icon));
			// The market icon shows only when the item has a non-zero icon that differs from this
			// app's icon, i.e. for items from another app.
			if (icon ==0 || icon_mAPP == icon){
				viewHolder.iconMarket.setVisibility(View.GONE);
			}
			else{
				viewHolder.iconMarket.setImageResource(lao.appiconRes);
				viewHolder.iconMarket.setVisibility(View.VISIBLE);
			}

		}

		if(lao.cornerNews){
			viewHolder.cornerNew.setVisibility(View.VISIBLE);
		}
		else{
			viewHolder.cornerNew.setVisibility(View.GONE);
		}

		// Favorites are checked on every bind using the effect id as a string, so a change appears
		// the next time the cell is bound.
		if(Favorites.isFavorite(Integer.toString(lao.effectId),activity)){
			viewHolder.cornerFav.setVisibility(View.VISIBLE);
		}
		else{
			viewHolder.cornerFav.setVisibility(View.GONE);
		}
		// Small 60 and 80 dp cells never touch the title views.
		if(thumbSize != 60 && thumbSize != 80){
			if(lao.title != null && !lao.title.equals("")){
				viewHolder.effName.setText(lao.title);
				viewHolder.effName.setVisibility(View.VISIBLE);
				vi.findViewById(AppResources.IdRes.effName_frame).setVisibility(View.VISIBLE);
			}
			else{
				viewHolder.effName.setVisibility(View.GONE);
				vi.findViewById(AppResources.IdRes.effName_frame).setVisibility(View.GONE);
			}
		}



		return vi;
	}

	/**
	 * Empties the list without notifying observers or resetting finished, so once a load has
	 * finished, startLoading won't fetch again.
	 */
	public void clear() {
		items.clear();
	}
	
	public boolean isFinished() {
		return finished;
	}

	private void setFinished (boolean end) {
		finished = end;
	}

	private static class ViewHolder {

		public ImageView cornerNew;
		public ImageView cornerFav;
		public ImageView iconMarket;
		public ImageView image;
		public TextView effName;
		public TextView effDescription;
		public LinearLayout buttonCard;
		public ImageView frameRose;
		public ImageView frameGirl;
		public ImageView frameCity;
		public ImageView frameParrot;
		public ImageView frameOldcar;
		public ImageView frameFruit;

	}

	/** Deve receber um objeto JSON e retornar o LazyAdapterObject corespondente**/
	private EffectItem parseEffect(Context context, JSONObject json_data){
		EffectItem item = null;
		int effid = 0;
		try {
			// optString gives an empty string for a missing key, which parseInt rejects, so
			// entries without a numeric effid return null; an effid of 0 also yields null.
			effid = Integer.parseInt(json_data.optString("effid"));
		}
		catch (NumberFormatException e){
			return null;
		}
		if(effid != 0){

			int appicon_res = 0;
			String name = json_data.optString("title");
			String url_previews = "";

			String app_name;
			try{
				// getString throws when the key is absent, so the entry falls back to this
				// adapter's app name.
				app_name = json_data.getString("app");
			} catch (JSONException e) {
				app_name = appName;
			}

			// If the icon or preview lookup throws, the item keeps icon 0 and an empty preview
			// directory.
			try{
				appicon_res = EffectSearch.iconForApp(app_name);
			} catch(Exception e){
				AppUtils.logException(e);
			}

			try{
				url_previews = EffectSearch.previewDir(context, app_name) ;
			}catch (Exception ee){
				AppUtils.logException(ee);
			}

			String thumbnail_url = EffectSearch.buildUrlWithThumb(app_name,
					url_previews,Integer.toString(effid),"",0);

			item = new EffectItem(appicon_res, effid, name, null,
					thumbnail_url,
					false, false);

		}
		return item;
	}

	private class PageLoader implements Runnable{

		/**
		 * The lock is the adapter itself, the same monitor held by the synchronized getView and
		 * startLoading.
		 */
		private Object lock = RelatedAdapter.this;

		public synchronized void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			final List<EffectItem> listLazyAdapterObject = new ArrayList<EffectItem>();

			AppUtils.logDebug("RelatedAdapter", "url "+url);

			// A blocking cache or network read on this background thread, using the ttl given to
			// the constructor.
			String response = fetcher.loadXml(url,ttl);

			if(response!=null && !response.equals("")){
				try {
					AppUtils.logDebug("RelatedAdapter", "Response: " + response);
					JSONObject json = AppUtils.parseJsonObject(response);
					JSONArray jsonArray = json.getJSONArray("data");

					// An empty data array is handled like a failure: noXml runs and finished stays
					// false.
					if(jsonArray.length()==0){
						AppUtils.logError("RelatedAdapter", "jsonArray Empty");

						if(activity!=null){
							activity.runOnUiThread(noXmlCallback);
						}
					}
					else{
						// Entries that fail to parse are logged and skipped, and the remaining
						// entries still load.
						for(int i=0;i<jsonArray.length();i++) {
							try {
								EffectItem lao = parseEffect(activity, jsonArray.getJSONObject(i));
								if(lao!=null){
									listLazyAdapterObject.add(lao);
								}
								else{
									AppUtils.logError("RelatedAdapter","LazyAdapterObject was Null: " +
											"Failed to construct LazyAdapterObject");
								}
							} catch (JSONException j) {
								AppUtils.logError("RelatedAdapter","JsonOBJECT ERROR");
								AppUtils.logException(j);
							}
						}
						AppUtils.logDebug("GET XML", "waiting lock");

						// A loader that finds the adapter already finished drops its parsed items
						// and fires no callback. Otherwise finished is set and the items are added
						// on the UI thread just before gotXml runs.
						synchronized (lock) {
							if(!isFinished()){

								setFinished(true);

								if(activity!=null){
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											for (int i = 0; i < listLazyAdapterObject.size(); i++) {
												items.add(listLazyAdapterObject.get(i));
											}
											gotXmlCallback.run();
										}
									});
								}
							}
						}

					}

				} catch(Exception e) {
					// Any exception from parsing, such as a missing data key or malformed JSON,
					// runs noXml on the UI thread and leaves finished false.
					AppUtils.logException(e);
					AppUtils.logError("FragmentMainLazy",
							"exception in parsing json response: " + response);

					if(activity!=null){
						activity.runOnUiThread(noXmlCallback);
					}
				}
			}
			else{
				AppUtils.logError("RelatedAdapter","Response Null or Empty");
				if(activity!=null){
					activity.runOnUiThread(noXmlCallback);
				}
			}
		}
	}
	
	public synchronized void startLoading() {
		// Each call made while unfinished starts a new thread, so two quick calls can run two
		// loaders; the lock and the finished flag let only one of them publish.
		if (!isFinished()) {
			Thread thread = new Thread(null, new PageLoader(), "PageDownloader");
			thread.start();
		}
	}
}
