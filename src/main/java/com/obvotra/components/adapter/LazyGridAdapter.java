/*
 * Fills a grid with effect items that are fetched one page at a time and shows each one as a
 * thumbnail cell. loadNextPage asks nextDownloader which page to fetch, then runs a PageDownloader
 * for it on its own thread. The downloader gets JSON from the URL loader, or from favorites or
 * purchases storage when urlBase is one of those two literals. It parses the entries through the
 * fragment, marks "new" corners using counters kept in default SharedPreferences, appends the page
 * to items only after the page before it, and posts the gotXml or noXml callback on the UI thread.
 * getView picks one of three layouts by thumbSize and binds the title, thumbnail, corners and the
 * fragment's button. The paging counters and items are shared between the UI thread and the
 * downloader threads.
 */
package com.obvotra.components.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.Favorites;
import com.obvotra.components.purchase.PurchaseStore;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.effects.EffectItem;
import com.obvotra.components.fragments.LazyGridFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyGridAdapter extends BaseAdapter {

    /**
     * useAppIcon enables the market icon in each cell. newsFreeOpt only gates a debug log for
     * free-category entries whose tag lacks "free", and only while the fragment is not ad-free.
     */
    private boolean useAppIcon = false, newsFreeOpt = false;
    /**
     * finished stops loadNextPage; it is set after a favorites or purchases load, or once
     * lastLoadedPage reaches failedPage. newsFlag is only the starting value: each PageDownloader
     * copies it and acts on it for page 1 only.
     */
    private boolean finished = false, newsFlag = false;
    /**
     * thumbSize is in dp and picks the layout: 360 gives the giant cell, 60 or 80 a small square,
     * anything else the medium cell. thumbDp is the same size in pixels, and getView may shrink it
     * to the screen width.
     */
    private int thumbSize = 0, thumbDp = 0;
    /**
     * Highest page number handed to a downloader; the gap between it and lastLoadedPage throttles
     * new requests.
     */
    private int lastRequestedPage = 0;
    /**
     * Highest page appended to items; pages are appended only in sequence, so items holds pages 1
     * through this value.
     */
    private int lastLoadedPage = 0;

    private Activity activity = null;
    private List<EffectItem> items = null;
    private LayoutInflater inflater = null;

    private String urlBase = null;
    private String urlParams = null;

    private Bitmap placeholderBitmap = null;
    private Runnable noXmlCallback = null;
    private Runnable gotXmlCallback = null;
    /**
     * Passed with every URL to CachedXmlLoader.loadXml.
     */
    private Long cacheTtl = null;

    private CachedXmlLoader xmlLoader = null;
    private LazyGridFragment fragment = null;

    /**
     * retryCount counts nextDownloader calls that returned no downloader, so every third such call
     * retries. failedPage is the last page that had data before an empty page arrived; 0 means
     * none has been seen yet.
     */
    private int retryCount = 0, failedPage = 0;

    @Override
    public Object getItem(int position) {
        return getEffectItem(position);
    }

    public LazyGridAdapter(Activity a, LazyGridFragment fragment,
                           int thumbSizeDp, Long ttl,
                           String urlBase, String urlParams,
                           Runnable gotXml, Runnable noXml, boolean newsFlag,
                           boolean useAppIcon, boolean newsFreeOpt) {
        // Returning here leaves items null, so getCount reports 0 and getEffectItem returns null.
        if (a == null || urlBase == null)
            return;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.activity = a;
        thumbSize = thumbSizeDp;
        // Pixel size used for every layout parameter below and for the frame thumbnails.
        thumbDp = AppUtils.dpToPx(activity, thumbSize);
        this.useAppIcon = useAppIcon;
        this.newsFlag = newsFlag;
        this.fragment = fragment;

        cacheTtl = ttl;
        gotXmlCallback = gotXml;
        noXmlCallback = noXml;

        this.urlBase = urlBase;
        this.urlParams = urlParams;

        this.newsFreeOpt = newsFreeOpt;

        xmlLoader = new CachedXmlLoader(this.activity.getBaseContext());
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // An adapter built with a null activity or urlBase shows an empty grid.
        return items == null ? 0 : items.size();
    }

    public EffectItem getEffectItem(int position) {
        // position must lie in 0 to getCount()-1, because List.get throws for any other index.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give id 0 instead of throwing.
        return items == null ? 0 : position>=0&&position<items.size() ? items.get(position).effectId : 0;
    }

    /**
     * Loads the small frame image, and tapping it loads that image's large version into the row's
     * main image (viewHolder.image), not into the frame itself.
     */
    private void bindClickableThumb(String urlImage, ImageView thumbImage, int thumbDp, ViewHolder viewHolder) {
        GlideHelper.loadThumb(activity, urlImage, thumbImage, AppResources.DrawableRes.no_thumb);
        thumbImage.setOnClickListener(new ImageClickListener(activity, viewHolder.image, urlImage));
    }

    /**
     * For the giant layout, loadLargeThumb gets both the URL and a variant with every "md"
     * replaced by "lg", for example a/b/md_42.jpg becomes a/b/lg_42.jpg. Note that "md" anywhere
     * in the URL is replaced, not just in the file name.
     */
    private void loadThumbImage(String urlImage, ImageView thumbImage){
        if (thumbSize == 360) {
            AppUtils.logDebug("LazyAdapterGridAdvanced", "set image gen loading large thumb for " + urlImage);
            String urlImageLg = urlImage.replace("md", "lg");
            GlideHelper.loadLargeThumb(activity, urlImage, urlImageLg, thumbImage, AppResources.DrawableRes.no_thumb);
        } else {
            GlideHelper.loadThumb(activity, urlImage, thumbImage, AppResources.DrawableRes.no_thumb);
        }
    }

    @Override
    @SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep the ViewHolder in their tag, so the views are looked up only when a
        // row is first inflated.
        View vi = convertView;
    	ViewHolder holder;
    	
        if (vi == null) { //initialize all views here
            // The clamp writes the field itself, so every later row and bindFrameViews use the
            // reduced width. For example, a thumbDp of 1080 px on a 720 px display becomes 720.
            if (thumbSize == 360) {
                int screenSize = AppUtils.getDisplayWidth(activity.getWindowManager().getDefaultDisplay());
                AppUtils.logDebug("LazyAdapterGridAdvanced", "screenSize: " + screenSize + ", mThumbdp: " + thumbDp);
                if (thumbDp > screenSize) {
                    thumbDp = screenSize;
                }
                vi = inflater.inflate(AppResources.LayoutIds.fbgrid_md_giant, null);
                // The cell is thumbDp wide with wrap-content height, and the image inside is a
                // square 5 px smaller on each side.
                vi.findViewById(AppResources.IdRes.image_frame).setLayoutParams(new AbsListView.LayoutParams(thumbDp, AbsListView.LayoutParams.WRAP_CONTENT));
                vi.findViewById(AppResources.IdRes.image).setLayoutParams(new LinearLayout.LayoutParams(thumbDp - 5, thumbDp - 5));
            } else {
                if (thumbSize == 60 || thumbSize == 80) {
                    // The small layouts are fixed squares; getView never sets a title on them.
                    vi = inflater.inflate(AppResources.LayoutIds.fbgrid, null);
                    vi.findViewById(AppResources.IdRes.image_frame).setLayoutParams(new AbsListView.LayoutParams(thumbDp, thumbDp));
                    vi.findViewById(AppResources.IdRes.image).setLayoutParams(new FrameLayout.LayoutParams(thumbDp, thumbDp));
                } else {
                    vi = inflater.inflate(AppResources.LayoutIds.fbgrid_md, null);
                    vi.findViewById(AppResources.IdRes.image_frame).setLayoutParams(new AbsListView.LayoutParams(thumbDp, AbsListView.LayoutParams.WRAP_CONTENT));
                    vi.findViewById(AppResources.IdRes.image).setLayoutParams(new LinearLayout.LayoutParams(thumbDp - 5, thumbDp - 5));
                }
            }

            holder = new ViewHolder();
            //genaral views
            holder.name = (TextView) vi.findViewById(AppResources.IdRes.effName);
            holder.image = (ImageView) vi.findViewById(AppResources.IdRes.image);
            holder.buttonCard = (LinearLayout) vi.findViewById(AppResources.IdRes.button_card);
            holder.marketIcon = (ImageView) vi.findViewById(AppResources.IdRes.icon_market);
            holder.cornerNew = (ImageView) vi.findViewById(AppResources.IdRes.corner_new);
            holder.cornerFav = (ImageView) vi.findViewById(AppResources.IdRes.corner_fav);

            //large advanced views
            holder.description = (TextView) vi.findViewById(AppResources.IdRes.effDescription);
            // Frame views exist only in the giant layout for the listed package names; other
            // holders keep null frame fields.
            if (isSuperPhotoApp()) {
                bindFrameViews(vi, holder);
            }

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        // As with getEffectItem, position must be a valid index into items.
        EffectItem lao = items.get(position);


        // The layout may lack a button card. The fragment's return value is cast to a click
        // listener, and the card is shown only for items without an app icon that get a non-null
        // listener.
        if (holder.buttonCard != null) {
        	View.OnClickListener ocl = (View.OnClickListener) fragment.createEffectDialog(lao);
        	if (lao.appiconRes == 0 && ocl != null) {
        		holder.buttonCard.setVisibility(View.VISIBLE);
        		holder.buttonCard.setOnClickListener(ocl);
        	} else {
        		holder.buttonCard.setVisibility(View.GONE);
        	}
        }

        //load and set image supper photo
        if (thumbSize==360) {
            // Description text and the six frame thumbnails are only bound for the giant layout.
            bindEffectDetails(lao, holder);
        }

        loadThumbImage(lao.thumbnailUrl, holder.image);

        // When useAppIcon is false the market icon keeps whatever visibility the layout gave it.
        if (useAppIcon) {
        	if (lao.appiconRes != 0) {
                holder.marketIcon.setImageResource(lao.appiconRes);
                holder.marketIcon.setVisibility(View.VISIBLE);
        	} else {
                holder.marketIcon.setVisibility(View.GONE);
        	}
        }
        // Both branches set visibility because recycled rows would otherwise keep the previous
        // item's corners.
        if (lao.cornerNews) {
            holder.cornerNew.setVisibility(View.VISIBLE);
        } else {
            holder.cornerNew.setVisibility(View.GONE);
        }
        if (Favorites.isFavorite(Integer.toString(lao.effectId), activity)) {
            holder.cornerFav.setVisibility(View.VISIBLE);
        } else {
            holder.cornerFav.setVisibility(View.GONE);
        }
	    // Title handling is skipped for the 60 and 80 dp layouts; a null or empty title hides the
	    // name view.
	    if (thumbSize != 60 && thumbSize != 80) {
        if (lao.title!=null && !lao.title.equals("")) {
            holder.name.setText(lao.title);
            holder.name.setVisibility(View.VISIBLE);
        } else {
            holder.name.setVisibility(View.GONE);
	    }
    }

        return vi;
    }

    private void bindFrameViews(View vi, ViewHolder holder) {
        holder.frameRose = (ImageView) vi.findViewById(AppResources.IdRes.frame_rose);
        holder.frameGirl = (ImageView) vi.findViewById(AppResources.IdRes.frame_girl);
        holder.frameCity = (ImageView) vi.findViewById(AppResources.IdRes.frame_city);
        holder.frameParrot = (ImageView) vi.findViewById(AppResources.IdRes.frame_parrot);
        holder.frameOldcar = (ImageView) vi.findViewById(AppResources.IdRes.frame_oldcar);
        holder.frameFruit = (ImageView) vi.findViewById(AppResources.IdRes.frame_fruit);

        // thumbDp / 6 is integer division before rounding, then 3 dp in pixels is subtracted. For
        // example, thumbDp 720 at density 2 gives 120 - 6 = 114 px for each frame.
        int defThumbDp = Math.round(thumbDp / 6) - AppUtils.dpToPx(activity, 3);
        AppUtils.logDebug("LazyAdapterGridAdvanced", "defThumb_dp: " + defThumbDp);
        // One LayoutParams instance is shared by all six frame views.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(defThumbDp, defThumbDp);
        holder.frameRose.setLayoutParams(params);
        holder.frameGirl.setLayoutParams(params);
        holder.frameCity.setLayoutParams(params);
        holder.frameParrot.setLayoutParams(params);
        holder.frameOldcar.setLayoutParams(params);
        holder.frameFruit.setLayoutParams(params);
    }

    private boolean isSuperPhotoApp() {
        String pkgName = activity.getPackageName();
        // True only for the two listed package names, and only with the 360 dp layout.
        return (pkgName.equals("com.superphoto") || pkgName.equals("com.superphotofull")) && thumbSize == 360;
    }

    private void bindEffectDetails(EffectItem lao, ViewHolder holder) {
        // In the listed apps, an item without an app icon and without a description turns
        // INVISIBLE rather than GONE, so the empty description still takes space.
        if (lao.description!=null && !lao.description.equals("")) {
            holder.description.setText(lao.description);
            holder.description.setVisibility(View.VISIBLE);
        } else if (isSuperPhotoApp() && lao.appiconRes == 0) {
            holder.description.setVisibility(View.INVISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        if (isSuperPhotoApp()) {
            // Builds the frame URLs from the thumbnail's directory plus "md_" + effectId. For
            // example, a/b/md_42_locked.jpg with effectId 42 gives a/b/md_42_6_locked.jpg for the
            // rose frame.
            String[] thumbPathArr = lao.thumbnailUrl.split("/");
            String thumbPath = "";
            String locked = "";

            // Any "_locked" in the thumbnail URL adds the suffix to all six frame URLs.
            if (lao.thumbnailUrl.contains("_locked"))
                locked = "_locked";

            for (int i = 0; i < thumbPathArr.length - 1; i++)
                thumbPath += thumbPathArr[i] + "/";

            thumbPath += "md_" + lao.effectId;
            int defThumbDp = Math.round(thumbDp / 6) - AppUtils.dpToPx(activity, 3);

            // Suffix order is fixed: rose uses _6 and the other frames use _1 through _5 in field
            // order.
            bindClickableThumb(thumbPath + "_6" + locked + ".jpg", holder.frameRose, defThumbDp, holder);
            bindClickableThumb(thumbPath + "_1" + locked + ".jpg", holder.frameGirl, defThumbDp, holder);
            bindClickableThumb(thumbPath + "_2" + locked + ".jpg", holder.frameCity, defThumbDp, holder);
            bindClickableThumb(thumbPath + "_3" + locked + ".jpg", holder.frameParrot, defThumbDp, holder);
            bindClickableThumb(thumbPath + "_4" + locked + ".jpg", holder.frameOldcar, defThumbDp, holder);
            bindClickableThumb(thumbPath + "_5" + locked + ".jpg", holder.frameFruit, defThumbDp, holder);
        }
    }
    
    public void clear() {
        // Only items and lastRequestedPage are reset; finished, lastLoadedPage, failedPage and
        // retryCount keep their values.
        items.clear();
        lastRequestedPage = 0;
    }

    public boolean isFinished() {
        return finished;
    }

    private void setFinished(boolean end) {
        finished = end;
    }
    
    /**
     * Picks the next page to fetch, or returns null. Once failedPage is known, it marks the
     * adapter finished when lastLoadedPage reaches it, and otherwise re-requests lastLoadedPage+1
     * on every third call. Without failedPage, it throttles the same way when more than 5
     * requested pages are still not loaded. For example, with requested 8 and loaded 2, calls one
     * and two return null (retryCount goes to 1, then 2), and call three resets the count and
     * re-requests page 3.
     */
    private PageDownloader nextDownloader() {
    	PageDownloader pd = null;
    	
    	if (failedPage != 0) {
    		if (lastLoadedPage == failedPage)
    			setFinished(true);
    		else {
    			if (retryCount > 1) {
    				retryCount = 0;
    				pd = new PageDownloader(lastLoadedPage + 1);
    			} else retryCount ++;
    		}
    	} else {
    		if (lastRequestedPage - lastLoadedPage > 5) {
    			if (retryCount > 1) {
    				retryCount = 0;
    				pd = new PageDownloader(lastLoadedPage + 1);
    			} else retryCount ++;
    		} else {
    			lastRequestedPage ++;
    			pd = new PageDownloader(lastRequestedPage);
    		}
    	}
    	return pd;
    }
    
    /**
     * Synchronized on the adapter so the paging counters are updated one call at a time; each page
     * gets a fresh thread, and nothing runs when finished or when no downloader is returned.
     */
    public synchronized void loadNextPage() {
    	if (!isFinished()) {
    		PageDownloader pd = nextDownloader();
    		if (pd != null) {
    			Thread thread = new Thread(null, pd, "PageDownloader");
    			thread.start();
    		}
    	}
    }

    /**
     * Always returns false, which the callers store to stop further news tracking; with a null
     * editor nothing is written. If the count grew, it stores the new count and time under the
     * plain or premium keys. Otherwise, once lastModifiedCount + ttl is before now, it resets the
     * stored marker effid to -1 and stores the count and time. For example, with ttl 3600000 ms
     * and a last change two hours ago, the marker is reset.
     */
    private boolean checkNewsFlag(int newsCount, int oldCount, Long ttl, Long lastModifiedCount, SharedPreferences.Editor editor, boolean premium) {
        if (editor != null) {
            editor.putBoolean("news_flag", false);
            if (newsCount > oldCount) {
                AppUtils.logDebug("GET XML", "Agranda COUNT");
                if (!premium) {
                    editor.putLong("count_lastModified", System.currentTimeMillis());
                    editor.putInt("news_count", newsCount);
                } else {
                    editor.putLong("premium_count_lastModified", System.currentTimeMillis());
                    editor.putInt("premium_count", newsCount);
                }
            } else {
                if (lastModifiedCount + ttl < System.currentTimeMillis()) {
                    AppUtils.logDebug("GET XML", "Setea EN -1");
                    if (!premium) {
                        editor.putInt("news_effid", -1);
                        editor.putLong("count_lastModified", System.currentTimeMillis());
                        editor.putInt("news_count", newsCount);
                    } else {
                        editor.putInt("premium_effid", -1);
                        editor.putLong("premium_count_lastModified", System.currentTimeMillis());
                        editor.putInt("premium_count", newsCount);
                    }
                } else AppUtils.logDebug("GET XML", "NO HACE NADAAAA");
            }
            editor.commit();
        }
        AppUtils.logDebug("GET XML", "news_flag: false, news_count: " + newsCount + ", count_lastModified: " + lastModifiedCount);
        return false;
    }

    /* --------------------------  SUBCLASES  ---------------------------- */

    public void detachActivity(){
        // PageDownloader checks activity for null before posting its callbacks, so those are
        // dropped while detached; getView and the thumbnail helpers use activity without a check.
        activity = null;
    }

    public void attachActivity(Activity activity){
        this.activity = activity;
    }

    /**
     * The frame fields are filled only by bindFrameViews.
     */
    private static class ViewHolder {
        public TextView description, name;
        public ImageView image, marketIcon, cornerNew, cornerFav;
        public LinearLayout buttonCard;
        public ImageView frameRose, frameGirl, frameCity, frameParrot, frameOldcar, frameFruit;
    }

    /**
     * Holds the activity through a WeakReference so a listener kept by a view does not keep the
     * activity reachable.
     */
    private static class ImageClickListener implements View.OnClickListener {
        private ImageView thumbView;
        private String imageUrl;
        private WeakReference<Activity> activityRef;

        public ImageClickListener(Activity activity, ImageView thumb, String url) {
            this.activityRef = new WeakReference<>(activity);
            this.thumbView = thumb;
            this.imageUrl = url;
        }

        @Override
        public void onClick(View v) {
            AppUtils.logDebug("LazyAdapterGridAdvanced", "loading large thumb for "+imageUrl);
            // Same "md" to "lg" substitution as loadThumbImage, applied to the frame image URL.
            String urlImageLg = imageUrl.replace("md", "lg");
            GlideHelper.loadLargeThumb(activityRef.get(), imageUrl, urlImageLg, thumbView, AppResources.DrawableRes.no_thumb);
        }
    }
    /**
     * Inner class that reads and updates the adapter's paging fields and items from its own
     * thread.
     */
    private class PageDownloader implements Runnable {

        private int page;
        private Object lock = new Object();

        public PageDownloader(int page) {
            this.page = page;
        }

        @Override
        public synchronized void run() {
            // Lowers the thread priority so parsing and waiting do not compete with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // A missing fragment or item list reports failure instead of parsing.
            if (fragment == null || items == null) {
                if (activity != null && noXmlCallback != null)
                    activity.runOnUiThread(noXmlCallback);
                return;
            }

            String url = "", response = null;

            int newsCount = 0, old_count = 0, news_effid = -1, premium_old_count = 0, premium_effid = -1;
            // A local copy, so clearing the flag while parsing this page leaves the adapter's
            // field unchanged.
            boolean newsFlag = LazyGridAdapter.this.newsFlag;
            // ttl_newcorners is one hour in milliseconds (60 * 60 * 1000).
            Long ttl_newcorners = 3600000L, current = System.currentTimeMillis(), count_lastModified = (long) 0, premium_count_lastModified = (long) 0;
            SharedPreferences prefs = null;
            SharedPreferences.Editor editor = null;

            List<EffectItem> listLazyAdapterObject = new ArrayList<>();

            if (activity != null) {
                // Preferences are read only for page 1 with the news flag set; otherwise editor
                // stays null and checkNewsFlag writes nothing.
                if (newsFlag && page==1) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                    editor = prefs.edit();
                    old_count = prefs.getInt("news_count", 0);
                    news_effid = prefs.getInt("news_effid", -1);
                    premium_old_count = prefs.getInt("premium_count", 0);
                    prefs.getInt("nonfree_count", 0);
                    premium_effid = prefs.getInt("premium_effid", -1);
                    count_lastModified = prefs.getLong("count_lastModified", 0);
                    premium_count_lastModified = prefs.getLong("premium_count_lastModified", 0);
                }
            }

            // These dates are used only in the log lines below.
            Date resultdate = new Date(count_lastModified);
            Date resultdate2 = new Date(current);

            AppUtils.logDebug("LazyAdapterGridAdvanced", "last modified count: " + count_lastModified + ", current:" + current);
            AppUtils.logDebug("LazyAdapterGridAdvanced", "last modified count date: " + resultdate + ", current date:" + resultdate2);
            AppUtils.logDebug("GET XML", "news_flag: " + newsFlag + ", news_count: " + newsCount + ", news_effid: " + news_effid + ", count_lastModified: " + count_lastModified + ", old_count: " + old_count);

            if (urlBase == null) {
                AppUtils.logDebug("LazyAdapterGridAdvanced", "mUrl null here");

                if (activity != null && noXmlCallback != null)
                    activity.runOnUiThread(noXmlCallback);

            } else {
                // The two literal sources read local JSON and set finished, so loadNextPage
                // requests no further pages.
                if (urlBase.equals("Favorites")) {
                    AppUtils.logDebug("LazyAdapterGridAdvanced", "favorites");
                    if (activity != null)
                        response = Favorites.getFavoritesJSON(activity);
                    setFinished(true);
                } else if (urlBase.equals("Purchases")) {
                    AppUtils.logDebug("LazyAdapterGridAdvanced", "purchases");
                    if (activity != null)
                        response = PurchaseStore.getPurchasesJson(activity);
                    setFinished(true);
                } else {
                    // Page URL is urlBase + page number + urlParams. For example, "list?p=" with
                    // page 3 and "&n=20" gives "list?p=3&n=20".
                    url = urlBase + page + urlParams;
                    AppUtils.logDebug("LazyAdapterGridAdvanced", "url " + url);
                    if (xmlLoader != null) {
                        response = xmlLoader.loadXml(url, cacheTtl);
                    }
                }
                if (response != null && !response.equals("")) {
                    try {
                        AppUtils.logSilent("LazyAdapterGridAdvanced", "Response: " + response);
                        JSONObject json = AppUtils.parseJsonObject(response),
                                cur_effect_json;
                        // The response must be an object with a "data" array; otherwise the
                        // JSONException reaches the outer catch and noXml is posted.
                        JSONArray jArray = json.getJSONArray("data");

                        // An empty first page means there is nothing to show. An empty later page
                        // records page-1 as failedPage, keeping the lowest such value; for
                        // example, an empty page 5 with no earlier record stores 4. nextDownloader
                        // then finishes once page 4 is loaded.
                        if (jArray.length() == 0) {
                            if (page == 1) {
                                AppUtils.logError("LazyAdapterGridAdvanced", "jsonArray Empty");
                                if (activity != null && noXmlCallback != null)
                                    activity.runOnUiThread(noXmlCallback);
                            } else {
                                // no more data: remember the last page that had some
                                if (failedPage == 0 || page <= failedPage)
                                    failedPage = page-1;
                                // try to display current data
                                if (activity != null && gotXmlCallback != null)
                                    activity.runOnUiThread(gotXmlCallback);
                            }
                            // Returning skips the ordered append, so an empty page never advances
                            // lastLoadedPage.
                            return;
                        }
                        int effid = 0;

                        // Check total items by json jArray length.
                        for (int i = 0; i < jArray.length(); i++) {

                            try {
                                cur_effect_json = jArray.getJSONObject(i);
                                effid = 0;

                                // effid is parsed from "effid" only when "id" is missing or empty;
                                // org.json's optString returns "" for a missing key, so a missing
                                // or non-numeric "effid" throws NumberFormatException and only
                                // this entry is skipped.
                                String id = cur_effect_json.optString("id");

                                if (id.equals(""))
                                    effid = Integer.parseInt(cur_effect_json.optString("effid"));

                                String ulocation = cur_effect_json.optString("ulocation");

                                // Entries whose ulocation is "u1" are left out entirely.
                                if (!ulocation.equals("u1")) {

                                    if (fragment.isFreeCategory()) {

                                        String tag = cur_effect_json.optString("tag").toLowerCase(Locale.US);

                                        if (newsFreeOpt && !fragment.isAdFree()) {
                                            if (!tag.contains("free")) {
                                                AppUtils.logDebug("LazyAdapterGridAdvanced", effid + ", not free!");
                                            }
                                        }

                                        // On first use (stored marker -1) the first entry's effid
                                        // becomes the marker, and tracking stops for the rest of
                                        // the page.
                                        if (newsFlag && page==1 && !fragment.isFavoritesMode()) {
                                            if (news_effid == -1) {
                                                news_effid = effid;
                                                newsFlag = false;
                                                if (AppConfig.debugServer)
                                                    newsCount = 5;
                                                if (editor != null) {
                                                    editor.putInt("news_count", newsCount);
                                                    editor.putInt("news_effid", news_effid);
                                                    editor.putLong("count_lastModified", System.currentTimeMillis());
                                                    editor.putBoolean("news_flag", newsFlag);
                                                    editor.commit();
                                                }
                                            } else {
                                                // Later pages count the entries above the stored
                                                // marker, up to 6, and hand the count to
                                                // checkNewsFlag when the marker is reached. For
                                                // example, with marker 42 and a stored count of 1,
                                                // entries 50 and 47 give newsCount 2 at entry 42,
                                                // and because 2 > 1, news_count 2 is stored.
                                                if (news_effid == effid)
                                                    newsFlag = checkNewsFlag(newsCount, old_count, ttl_newcorners, count_lastModified, editor, false);
                                                else if (newsCount < 6)
                                                    newsCount++;
                                            }
                                        }
                                    }

                                    // Premium tracking uses its own keys but shares the local
                                    // newsCount and newsFlag with free tracking.
                                    if (fragment.isPremiumCategory() && !fragment.isFavoritesMode() && newsFlag && page==1) {
                                        if (premium_effid == -1) {
                                            premium_effid = effid;
                                            newsFlag = false;
                                            if (AppConfig.debugServer)
                                                newsCount = 5;
                                            if (editor != null) {
                                                editor.putInt("premium_count", newsCount);
                                                editor.putInt("premium_effid", premium_effid);
                                                editor.putLong("premium_count_lastModified", System.currentTimeMillis());
                                                editor.putBoolean("news_flag", newsFlag);
                                                editor.commit();
                                            }
                                        } else {
                                            if (premium_effid == effid)
                                                newsFlag = checkNewsFlag(newsCount, premium_old_count, ttl_newcorners, premium_count_lastModified, editor, true);
                                            else if (newsCount < 6)
                                                newsCount++;
                                        }
                                    }
                                    // Create a model with the information of the new image and add the
                                    // model to the list of images.
                                    // this object is to fill gallery

                                    EffectItem lao = fragment.parseEffect(jArray.getJSONObject(i), false);
                                    if (lao != null) {
                                        listLazyAdapterObject.add(lao);
                                    } else {
                                        AppUtils.logError("LazyAdapterGridAdvanced", "LazyAdapterObject was Null: Failed to construct LazyAdapterObject");
                                    }
                                }

                            } catch (NumberFormatException e) {
                                AppUtils.logError("LazyAdapterGridAdvanced", "Effid ERROR");
                                AppUtils.logException(e);
                            } catch (JSONException e) {
                                AppUtils.logError("LazyAdapterGridAdvanced", "JsonOBJECT ERROR");
                                AppUtils.logException(e);
                            }
                        }

                        // Reset so the final pass below starts from the stored counts, not from
                        // this page's scan.
                        news_effid=-1;
                        newsCount=0;

                        // If the marker was never reached, newsFlag is still true. checkNewsFlag
                        // then runs with count 0 and ttl 0, so it resets the marker whenever the
                        // stored time is before now. After that, the first news_count items get
                        // the news corner; for example, a stored 3 marks items 0, 1 and 2. get(i)
                        // needs the parsed list to hold at least that many items.
                        if (fragment.isFreeCategory() && page==1 && !fragment.isFavoritesMode()) {
                            if (newsFlag)
                                newsFlag = checkNewsFlag(newsCount, old_count, (long) 0, count_lastModified, editor, false);

                            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                            newsCount = prefs.getInt("news_count", 0);
                            AppUtils.logDebug("GETXML", "Preference news_count: " + newsCount);

                            for (int i = 0; i < newsCount; i++) {
                                EffectItem ob = listLazyAdapterObject.get(i);

                                ob.setCornerNews(true);
                                // Removing and re-inserting at the same index keeps the list order
                                // unchanged.
                                listLazyAdapterObject.remove(i);
                                listLazyAdapterObject.add(i, ob);
                            }
                        }

                        // Same marking step for premium categories, using premium_count.
                        if (fragment.isPremiumCategory() && page==1 && !fragment.isFavoritesMode()) {
                            if (newsFlag)
                                newsFlag = checkNewsFlag(newsCount, premium_old_count, (long) 0, premium_count_lastModified, editor, true);

                            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                            newsCount = prefs.getInt("premium_count", 0);
                            AppUtils.logDebug("GETXML", "Preference news_count: " + newsCount);

                            for (int i = 0; i < newsCount; i++) {
                                EffectItem ob = listLazyAdapterObject.get(i);

                                ob.setCornerNews(true);
                                listLazyAdapterObject.remove(i);
                                listLazyAdapterObject.add(i, ob);
                            }
                        }

                        AppUtils.logDebug("GET XML", "news_flag: " + newsFlag + ", news_count: " + newsCount + ", news_effid: " + news_effid);

                        // pages must be appended in order: wait for the previous one
                        for (int i = 0; i < 5; i++) {
                            AppUtils.logDebug("GET XML", "waiting lock");
                            synchronized (lock) {
                                AppUtils.logDebug("GET XML", "last page " + lastLoadedPage + " received page " + page);
                                if (lastLoadedPage == page - 1) {
                                    AppUtils.logDebug("LazyAdapterGridAdvanced", "bsize: " + listLazyAdapterObject.size());
                                    for (int j = 0; j < listLazyAdapterObject.size(); j++)
                                        items.add(listLazyAdapterObject.get(j));
                                    lastLoadedPage = page;
                                    if (activity != null && gotXmlCallback != null) {
                                        AppUtils.logDebug("LazyAdapterGridAdvanced", "size: " + items.size());
                                        activity.runOnUiThread(gotXmlCallback);
                                    }
                                    break;
                                } else if (page <= lastLoadedPage) {
                                    AppUtils.logDebug("GET", "REPETIDO");
                                    break;
                                } else if (isFinished()) {
                                    break;
                                }
                            }
                            try {
                                AppUtils.logDebug("GET XML", "sleep 1000");
                                // The sleep runs only after a try that neither appended nor
                                // dropped the page, since each of those paths breaks out first.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                AppUtils.logException(e);
                            }
                        }
                        // gotXml is posted here after every outcome of the wait loop, in addition
                        // to the post after a successful append.
                        if (activity != null && gotXmlCallback != null)
                            activity.runOnUiThread(gotXmlCallback);

                    } catch (Exception e) {
                        AppUtils.logException(e);
                        AppUtils.logError("FragmentMainLazy", "exception in parsing json response: " + response);
                        if (activity != null && noXmlCallback != null)
                            activity.runOnUiThread(noXmlCallback);
                    }

                } else { //this happens when request fails
                    AppUtils.logError("LazyAdapterGridAdvanced", "Response Null or Empty");
                    if (xmlLoader != null) {
                        // Drops the cached entry for this URL so the next request for it does not
                        // reuse the failed response; for the favorites and purchases sources url
                        // is still "".
                        xmlLoader.deleteCache(url);
                    } // drop the cached entry for this url
                    if (activity != null && noXmlCallback != null) {
                        activity.runOnUiThread(noXmlCallback);
                    }
                }
            }
        }
    }
}
