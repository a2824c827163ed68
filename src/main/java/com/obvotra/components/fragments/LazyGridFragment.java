/*
 * Shows effects in a paged grid and holds the behavior its subclasses share: it inflates the
 * layout, sizes columns from a stored thumbnail size, loads more items as the user nears the end,
 * and switches into search results. Subclasses supply the data source, modes and state handling
 * through the abstract hooks. Each LazyGridAdapter it builds receives gotXmlTask and noXmlTask;
 * gotXmlTask either asks for another page or stops the spinner, and noXmlTask stops it and updates
 * the refresh view. updateScreen is the common reset path: clear the selection, build a fresh
 * adapter, then request the first page. On pause the adapter is parked in savedAdapter, and on
 * resume it is put back with the saved scroll position, while progress callbacks drive a video
 * status bar and a banner ad shows unless the subclass is ad-free.
 */
package com.obvotra.components.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.obvotra.components.AppResources;
import com.obvotra.components.activities.BaseDrawerActivity;
import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.adapter.DrawerItem;
import com.obvotra.components.adapter.LazyGridAdapter;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.download.InternetUtils;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.effects.EffectItem;
import com.obvotra.components.storage.MemoryUtils;
import com.obvotra.components.utils.AdsHelper;
import com.obvotra.components.utils.AnalyticsHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIndexingHelper;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.Callbacks;
import com.obvotra.components.utils.Favorites;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract class for displaying a grid of effects
 */

public abstract class LazyGridFragment extends BaseProgressFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    protected GridView gridView;
    protected LinearLayout adContainer;
    protected AdView googleAdView;
    /**
     * Every touch on the grid is fed to this detector, and its return value decides whether
     * swipeRefresh may intercept the touch.
     */
    private ScaleGestureDetector scaleDetector;
    protected String pendingQuery = "";
    protected AdLayout amazonAdView;
    /**
     * Must be non-empty when showAds takes the matching ad path, or showAds throws
     * IllegalArgumentException.
     */
    protected String googleAdId;
    protected String amazonAdId;
    protected String amazonKey;

    protected RelativeLayout emptyFavoritesView;
    /**
     * The host activity, cast in onAttach and set to null in onDetach, so callers check it for
     * null first.
     */
    protected Callbacks.Callback favoritesListener;

    /**
     * rebuildAdapter builds an adapter only when both URL parts and both result runnables are
     * non-null; otherwise the old adapter stays on the grid.
     */
    protected String urlPrefix;
    protected String urlSuffix;
    /**
     * Read from the arguments. When true, onCreateView picks the first load from the launching
     * intent, and rebuildAdapter passes it, ORed with refreshRequested, to each new adapter.
     */
    protected boolean started;
    /**
     * Scroll position kept across pause and resume, configuration changes and thumbnail resizes,
     * and reapplied with setSelection after the grid is laid out again.
     */
    protected int firstVisiblePosition;
    protected int lastVisiblePosition;
    protected RelativeLayout videoStatusView;
    protected ImageView cancelVideoStatusButton;
    protected LazyGridAdapter gridAdapter;
    /**
     * Holds the adapter between onPause and onResume, because onPause gives the grid a fresh,
     * empty adapter.
     */
    protected LazyGridAdapter savedAdapter;

    protected View rootView;
    protected View refreshLayout;

    /**
     * During search the name holds the raw query text and the query holds its URL-encoded form.
     */
    protected String chosenSubcatName = "";
    protected String chosenSubcatQuery = "";
    /**
     * Set by pull-to-refresh and cleared when a page result arrives; each new adapter receives it
     * together with started.
     */
    protected Boolean refreshRequested = false;
    protected int screenWidth;
    /**
     * Equals the search type while search results are shown; submitSearch and both search
     * listeners compare against it.
     */
    protected int chosenCat = 0;
    protected int chosenSubcatPosition = 0;
    /**
     * Static, so every instance shares them: the category and query in effect before search
     * started, restored when search closes.
     */
    protected static String savedQuery;
    protected static int savedCategory;
    protected SwipeRefreshLayout swipeRefresh;
    protected Long ttl;
    protected MenuItem menuSearch;
    /**
     * Static and written by each SearchQueryListener constructor; SearchQueryListener reads it as
     * the search category id.
     */
    private static int searchType;
    /**
     * Set by loadAdTask when no internet is found and dismissed in onPause.
     */
    protected CustomDialog loadingDialog;

    protected int catType;
    /**
     * Thumbnail size in dp, read from preferences in onCreate and rewritten by changeThumbSize;
     * the column width is this size in px, capped at the screen width.
     */
    protected int thumbSize;
    protected int thumbImageMode;
    /**
     * Product of the pinch factors since the last ACTION_DOWN, which resets it to 1.
     */
    private float scaleFactor = 1;//Used for the pinchZoom action
    /**
     * Limits one pinch gesture to at most one size step.
     */
    private boolean scaleStepDone = false;

    /**
     * Called from onCreateView just before showAds, and only when the fragment is not ad-free.
     */
    protected abstract void loadContent();

    protected abstract boolean isOfflineMode();
    protected abstract String getDataUrl();
    /**
     * rebuildAdapter calls resetPaging and clearEntries, in that order, before it builds each new
     * adapter.
     */
    protected abstract void resetPaging();
    protected abstract Boolean isSearchMode();
    public abstract Boolean isFavoritesMode();
    public abstract boolean isAdFree();
    protected abstract void onEffectSelected(View view, EffectItem lao, boolean longPress);
    public abstract Dialog createEffectDialog(EffectItem effect);
    protected abstract void loadFromWeb();
    protected abstract void loadFromDeepLink();
    protected abstract void loadDefault();
    protected abstract void searchVoiceQuery(String query);
    protected abstract void clearEntries();
    /**
     * Called first in every updateScreen.
     */
    public abstract void clearSelection();
    public abstract EffectItem parseEffect(JSONObject json_obj, boolean isFavoritesMode);
    /**
     * restoreState runs at the start of onResume, and saveState runs in onPause after the adapter
     * is parked.
     */
    public abstract void restoreState();
    public abstract void saveState();


    /**
     * Handles a configuration change without recreating the view. It records the scroll position
     * and rebuilds the banner 250 ms later. After 300 ms it compares the grid's width with the
     * width read before the change. When the width differs, it shrinks thumbnails until two
     * columns fit, then recomputes the padding.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppUtils.logDebug("onConfigurationChanged","LazyMenuAbs");
        firstVisiblePosition = gridView.getFirstVisiblePosition();
        AppUtils.logDebug("LazyMenuAbs","fvp: " + firstVisiblePosition);

        // The activity may be gone by the time this runs, so it checks before posting to the UI
        // thread. placeAd removes the old banner and showAds creates a new one.
        rootView.findViewById(AppResources.IdRes.ad_fml).postDelayed(
                new Runnable() {
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (!isAdFree()) {
                                    placeAd();
                                    showAds();
                                }
                            }
                        });
                    }
                }, 250);

        // Read before super applies the new configuration; the delayed task compares against it to
        // detect a real size change.
        final int width_size = rootView.findViewById(AppResources.IdRes.gridview_fml).getWidth();

        super.onConfigurationChanged(newConfig);

        // Resets the column width to thumbSize in px, capped at the screen width. For example, if
        // thumbSize converts to 320 px on a 300 px screen, the column becomes 300 px. The padding
        // is then scheduled for the next layout.
        final Runnable setNewLeftPadding = new Runnable() {
            public void run() {
                AppUtils.logDebug("LazyMenuAbs","fvp: " + firstVisiblePosition);
                if (getActivity() != null && isAdded()) {

                    screenWidth = AppUtils.getDisplayWidth(getActivity().getWindowManager().getDefaultDisplay());

                    if (screenWidth > AppUtils.dpToPx(getActivity(), thumbSize)) {
                        gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), thumbSize));
                        AppUtils.logDebug("setColumnWidth", "Column: " + AppUtils.dpToPx(getActivity(), thumbSize));
                    } else {
                        gridView.setColumnWidth(screenWidth);
                        AppUtils.logDebug("setColumnWidth", "Column: " + screenWidth);
                    }
                }

                applyGlobalLeftPadding(AppResources.IdRes.gridview_fml);
            }
        };

        Runnable reduceThumbSize = new Runnable() {
            public void run() {
                final int width_size_new = rootView.findViewById(AppResources.IdRes.gridview_fml).getWidth();
                AppUtils.logDebug("LazyMenuAbs","width_size_new: "+width_size_new);

                // Does nothing when the grid width is unchanged, so a change that keeps the width
                // also keeps the thumbnail size.
                if (width_size != width_size_new && getActivity() != null) {

                    boolean skip = true;
                    // Each pass steps the thumbs one size down until two columns fit the new
                    // width or the smallest size is reached.
                    while (width_size_new < AppUtils.dpToPx(getActivity(), thumbSize) * 2) {
                        // changeThumbSize(1) leaves the size alone at 60 dp, and this break ends
                        // the loop on grids too narrow for two of the smallest columns. Example at
                        // 2 px per dp on a 500 px grid: 280 becomes 160 (640 px for two columns),
                        // then 100 (400 px), and the loop stops.
                        int previousSize = thumbSize;
                        changeThumbSize(1);
                        if (thumbSize == previousSize) {
                            break;
                        }
                        skip = false;
                    }

                    // skip stays true only when changeThumbSize never changed the size. That method
                    // already sets column width and padding itself, so only then are they set here.
                    if (skip){
                        setNewLeftPadding.run();
                    }

                    // Called directly, not after a layout, because 300 ms have passed and the grid
                    // already has its new width.
                    applyListLeftPadding(AppResources.IdRes.gridview_fml);
                }
            }
        };

        gridView.postDelayed(reduceThumbSize, 300);
    }

    /**
     * Reattaches the current and parked adapters, so adapters kept from an earlier attach point at
     * the current activity. The activity must implement Callbacks.Callback; otherwise the cast
     * fails and the exception is rethrown with a clearer message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (gridAdapter!=null)
            gridAdapter.attachActivity(activity);

        if (savedAdapter!=null)
            savedAdapter.attachActivity(activity);

        try {
            favoritesListener = (Callbacks.Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAddFavoritesListener");
        }
    }

    /**
     * Mirrors onAttach: the adapters drop their activity and the listener is cleared, so later
     * callbacks see null and skip.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (gridAdapter!=null)
            gridAdapter.detachActivity();

        if (savedAdapter!=null)
            savedAdapter.detachActivity();
        favoritesListener = null;
    }

    /**
     * Reads the thumbnail preferences and the launch arguments. String arguments that are missing
     * become empty strings, so later comparisons and concatenation need no null checks. Int
     * arguments default to 0, except cat_type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.logDebug("onCreate","LazyMenuAbs");

    	// Built here, before any view exists, so the grid's touch listener in onCreateView can
    	// feed it.
    	scaleDetector = new ScaleGestureDetector(getActivity().getBaseContext(), new PinchZoomListener());

        if (getActivity() == null) {
            AppUtils.logError("LazyMenuAbs","ERROR getActivity == null setCacheDir failed");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        thumbSize = AppUtils.getThumbSize(getActivity(), prefs, "thumbSize");

        thumbImageMode = prefs.getInt("thumbImage",0);

        setHasOptionsMenu(true);
        Bundle b = getArguments();
        if (b!=null) {

        	AppUtils.logDebug("LazyMenuAbs","I have bundle "+b);

        	chosenCat = b.getInt("chosenCat");
            started = b.getBoolean("started", false);
        	// cat_type defaults to -30. isFreeCategory is true only for -10 and isPremiumCategory
        	// only for -20, so the default is neither.
        	catType = b.getInt("cat_type", -30);
        	chosenSubcatPosition = b.getInt("chosenSubcatPosition");
        	chosenSubcatQuery = b.getString("chosenSubcatQuery");
        	if (chosenSubcatQuery == null) {
        		chosenSubcatQuery = "";
        	}
        	chosenSubcatName = b.getString("chosenSubcatName");
        	if (chosenSubcatName == null) {
        		chosenSubcatName = "";
        	}

            // An effid of 0 means no effect was chosen; the selected photo is only logged.
            int effid = b.getInt("effid");
            if (effid != 0) {
            	AppUtils.logDebug("LazyMenuAbs","Selected effect "+effid);
            	String selectedPhoto = b.getString("selected_photo");
            	if (selectedPhoto != null) {
            		AppUtils.logDebug("LazyMenuAbs","Selected photo "+selectedPhoto);

            	}
            }
        }
    }

    /**
     * Inflates the grid layout and wires the refresh, touch, click and pinch handling, then picks
     * the first load. When started is set, the launching intent decides: a view action loads from
     * the web link, a shared image loads from a deep link, a search intent runs a voice search,
     * and anything else loads the default list. Column width and padding are set before the first
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppUtils.logDebug("LazyMenuAbs","onCreateView");

        rootView = inflater.inflate(
                AppResources.LayoutRes.fragment_mainlazy, container, false);

        adContainer = (LinearLayout) rootView.findViewById(
                AppResources.IdRes.ad_fml);

        videoStatusView = (RelativeLayout) rootView.findViewById(
        		AppResources.IdRes.video_status_fml);
        cancelVideoStatusButton = (ImageView) rootView.findViewById(
                AppResources.IdRes.cancel_video_status);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(AppResources.IdRes.swipe_container);
        // A swipe-down gesture calls onRefresh on this fragment.
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                AppResources.ColorRes.refresh_color,
                AppResources.ColorRes.refresh_color_2,
                AppResources.ColorRes.refresh_color_3,
                AppResources.ColorRes.refresh_color_4);

        refreshLayout = rootView.findViewById(AppResources.IdRes.refresh_layout);
        // refreshTask posts all of its view changes with runOnUiThread, which lets the button run
        // it on a separate thread.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logDebug("LazyMenuAbs", "REFRESH BUTTON");
                new Thread(refreshTask).start();
            }
        });

        gridView = (GridView) rootView.findViewById(AppResources.IdRes.gridview_fml);
        emptyFavoritesView = (RelativeLayout) rootView.findViewById(AppResources.IdRes.favorites_empty);

        if (started) {
            if (AppUtils.isViewAction(getActivity().getIntent())) {
                AppUtils.logDebug("LazyMenuAbs","Starting from web ---> true");
                this.setStartingFromWeb(true);

                loadFromWeb();
            } else if (AppUtils.isShareImageIntent(getActivity().getIntent())) {

                loadFromDeepLink();
            }else if (AppUtils.isSearchIntent(getActivity().getIntent())) {
                String query = getActivity().getIntent().getStringExtra("query");
                AppUtils.logDebug("LazyMenuAbs","Enter Voice Search with query: "+query);
                this.searchVoiceQuery(query);
            } else {
                loadDefault();
            }
        }

        // In search mode an empty favorites list hides the grid and shows the empty view instead;
        // in any other mode the grid is shown.
        if (this.isSearchMode()){
            if (Favorites.isEmptyFavs(getActivity())) {
                emptyFavoritesView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
        }else{
            gridView.setVisibility(View.VISIBLE);
        }


        // On API 10 and below items are clipped to the padding; newer versions draw children into
        // the padding area as they scroll.
        if (AppConfig.sdkVersion <= 10) {
            gridView.setClipToPadding(true);
        } else {
            gridView.setClipToPadding(false);
        }

        screenWidth = AppUtils.getDisplayWidth(getActivity().getWindowManager().getDefaultDisplay());
        if (screenWidth > AppUtils.dpToPx(getActivity(), thumbSize)) {
            gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), thumbSize));
        } else {
            gridView.setColumnWidth(screenWidth);
        }

        // AUTO_FIT with NO_STRETCH lets the column count follow the width, and
        // applyGlobalLeftPadding then splits the leftover space into spacing and a left padding.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.NO_STRETCH);
        applyGlobalLeftPadding(AppResources.IdRes.gridview_fml);

        //Detect scrolled to bottom
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();

                // Every event goes through the pinch detector first, before the load-more check
                // below.
                swipeRefresh.requestDisallowInterceptTouchEvent(scaleDetector.onTouchEvent(event));

                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        // check for load more
                        if (gridAdapter!=null) {
                            // The end check runs on each new touch. Example: with 60 items, a last
                            // visible position of 41 or more counts as near the end; a finished
                            // adapter only stops the spinner.
                            if (isNearListEnd(gridAdapter.getCount())) {
                                AppUtils.logDebug("LazyMenuAbs", "last page visible AdapterCount: " + gridView.getCount());
                                AppUtils.logDebug("LazyMenuAbs","last page end: "+gridAdapter.isFinished());
                                if (!gridAdapter.isFinished()) {
                                    loadMore();
                                } else {
                                    swipeRefresh.setRefreshing(false);
                                }
                            }
                        }
                        // A new touch starts a new pinch, so the accumulated factor and the
                        // one-step flag are reset.
                        scaleFactor = 1.0f;
                        scaleStepDone = false;
                }
                // Returning false leaves scrolling and clicks to the GridView itself.
                return false;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.logDebug("LazyMenuAbs", "onItemClick");
                // The position maps straight to the adapter. The item is recorded for app indexing
                // and analytics before the subclass handles it as a short press.
                EffectItem lao = gridAdapter.getEffectItem(position);
                // Debug builds also show the effect id in a toast.
                if(AppConfig.debugEffectId) {
                	AppUtils.logDebug("LazyMenuAbs","Effid selected "+lao.effectId);
                	Toast.makeText(getActivity() , "Effid " + lao.effectId,
        			        Toast.LENGTH_SHORT).show();
                }
                AppIndexingHelper.recordView(getActivity(),lao.effectId,lao.title);
                AnalyticsHelper.sendEvent("item", "view", Integer.toString(lao.effectId));
                onEffectSelected(view, lao, false);
            }
        });


        if(!isAdFree()) {
            loadContent();
            try {
                showAds();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
        return rootView;
    }

    /**
     * Styles the support SearchView with white text and hint and the search icon and background,
     * then wires the expand and query listeners. SEARCH is the category id used while search
     * results are shown, and both listeners receive it.
     */
    protected void setupSearchView(final SearchView searchView, ImageView searchButtonView,
                                   final SearchView.SearchAutoComplete searchAutoComplete, View searchplate, MenuItem menuSearch,int SEARCH) {

        searchButtonView.setImageResource(AppResources.DrawableRes.drawer_menu_search);
        searchplate.setBackgroundResource(AppResources.DrawableRes.texfield_searchview_holo_light);
        searchAutoComplete.setHint(" ");
        searchAutoComplete.setHintTextColor(Color.WHITE);
        searchAutoComplete.setTextColor(Color.WHITE);

        // Sets TextView's private mCursorDrawableRes to 0 by reflection, so the cursor takes the
        // text color, white here. If the field cannot be reached, the change is skipped and only
        // logged.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchAutoComplete, 0);
        } catch (Exception e) {
            AppUtils.logDebug("LazyMenuAbs", "Cursor not available");
        }

        MenuItemCompat.setOnActionExpandListener(menuSearch, new SearchExpandListener(this, SEARCH));

        searchView.setOnQueryTextListener(new SearchQueryListener(this, SEARCH, searchAutoComplete));
    }

    /**
     * Switches the fragment into search and reloads. On the first search the current category and
     * query are stored in the static fields so closing search can restore them; later searches
     * keep that stored pair. An empty query returns false after the category has already switched,
     * and leaves the current results in place.
     */
    public boolean submitSearch(String query,int SEARCH,SearchView.SearchAutoComplete searchAutoComplete){
        try {
            if (this.chosenCat != SEARCH) {
                this.savedCategory = this.chosenCat;
                this.savedQuery = this.chosenSubcatQuery;
                this.chosenCat = SEARCH;
            }

            if (query.equals("")){
                return false;
            }

            // Example: "red car" is stored here as "red+car", while the name keeps "red car" for
            // display.
            this.chosenSubcatQuery = URLEncoder.encode(query, "utf-8");
            this.chosenSubcatName = query;

            InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (m != null) {
                // Hides the soft keyboard, and clearing focus below keeps it from reopening.
                m.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            if (searchAutoComplete!=null) {
                searchAutoComplete.clearFocus();
            }

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this branch is not expected to run; the screen
            // still reloads.
            AppUtils.logException(e);
        }

        // A previous empty favorites view may be showing, so the grid is made visible again before
        // reloading.
        emptyFavoritesView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

        updateScreen();

        return true;
    }

    /**
     * Ends the app-indexing view recorded when an item is clicked.
     */
    @Override
    public void onStop() {
        AppIndexingHelper.recordViewEnd(getActivity());
        super.onStop();
    }

    /**
     * Steps the thumbnail size through 60, 80, 100, 160, 280 and 360 dp and saves it. Action 0
     * cycles upward and wraps from 360 to 60, action 1 steps down and stops at 60, and action 2
     * steps up and stops at 360; any other action returns. Example: a pinch-out at 100 saves 160,
     * and a pinch-in at 60 returns with nothing saved.
     */
    protected void changeThumbSize(int action) {

        boolean dont_change = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // The stored preference is the source, not the field, and it defaults to 100 when unset.
        thumbSize = prefs.getInt("thumbSize",100);

        // Any size below 60 is mapped to -1, which falls through to the else branches that set 60.
        if (thumbSize <60){
            thumbSize=-1;
        }

        switch (action) {
        case 0:
            if (thumbSize == 60) {
                thumbSize = 80;
            } else if (thumbSize == 80) {
                thumbSize = 100;
            } else if (thumbSize == 100) {
                thumbSize = 160;
            } else if (thumbSize == 160) {
                thumbSize = 280;
            } else if (thumbSize == 280) {
                thumbSize = 360;
            } else if (thumbSize == 280) {
                thumbSize = 60;
            } else {
                thumbSize = 60;
            }
            break;
        case 1:

            if (thumbSize == 60) {
                dont_change = true;
            } else if (thumbSize == 80) {
                thumbSize = 60;
            } else if (thumbSize == 100) {
                thumbSize = 80;
            } else if (thumbSize == 160) {
                thumbSize = 100;
            } else if (thumbSize == 280) {
                thumbSize = 160;
            } else if (thumbSize == 360) {
                thumbSize = 280;
            } else {
                thumbSize = 60;
            }
            break;
        case 2:
            if (thumbSize == 60) {
                thumbSize = 80;
            } else if (thumbSize == 80) {
                thumbSize = 100;
            } else if (thumbSize == 100) {
                thumbSize = 160;
            } else if (thumbSize == 160) {
                thumbSize = 280;
            } else if (thumbSize == 280) {
                thumbSize = 360;
            } else if (thumbSize == 360) {
                dont_change = true;
            } else {
                thumbSize = 60;
            }
            break;
        default:
            return;
        }

        // commit writes synchronously, so the new size is saved before the grid reloads.
        if (!dont_change) {
            editor.putInt("thumbSize", thumbSize);
            editor.commit();
        }else{
            return;
        }

        // Read before updateScreen swaps in a new adapter, so the position can be restored
        // afterwards.
        firstVisiblePosition = gridView.getFirstVisiblePosition();

        AppUtils.logDebug("ScaledGesture","fvp: " + firstVisiblePosition);

        if (screenWidth > AppUtils.dpToPx(getActivity(), thumbSize)) {
            gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), thumbSize));
        } else {
            gridView.setColumnWidth(screenWidth);
        }

        applyGlobalLeftPadding(AppResources.IdRes.gridview_fml);

        updateScreen();

        // Posted so setSelection runs after the new adapter has been laid out; action 0 does not
        // restore the position.
        Runnable setSelection = new Runnable() {
            public void run() {
                gridView.setSelection(firstVisiblePosition);
                AppUtils.logDebug("ScaledGesture","set fvp: "+firstVisiblePosition);
            }
        };

        if (action != 0){
            gridView.post(setSelection);
        }

    }

    /**
     * Sets the grid's left padding to the leftover width for the current column size, and the top
     * padding to half of that capped at 20 dp; right and bottom stay 0. Example: a left padding of
     * 30 px gives a top of 15 px, unless 20 dp is fewer pixels.
     */
    public void applyListLeftPadding(int view_resource){
        if (getActivity() != null) {
            AppUtils.logDebug("setListLeftPadding","ENTRO GET ACTIVITY ALIVE");
            int lrp = computeColumnPadding(view_resource);
            AppUtils.logDebug("setListLeftPadding","lrp:" + lrp + ", lrp/2: " + Math.min(lrp / 2, AppUtils.dpToPx(getActivity(), 20)));
            gridView.setPadding(lrp,
                    Math.min(lrp / 2, AppUtils.dpToPx(getActivity(), 20)), 0, 0);
        }
    }

    /**
     * Waits for the next global layout, because getWidth returns 0 before a view is laid out. The
     * listener removes itself after one run, using the older method name below API 16. If the
     * captured observer is no longer alive, it removes itself from the view's current observer
     * instead.
     */
    protected void applyGlobalLeftPadding(final int view_resource){
        AppUtils.logDebug("LazyMenuAbs","setGlobalListLeftPadding");
        final View myView = rootView.findViewById(view_resource);
        final ViewTreeObserver vto = myView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {

                applyListLeftPadding(view_resource);

                AppUtils.logDebug("LazyMenuAbs", "entering onGlobalLayout!!");
                if (AppConfig.sdkVersion < 16) {
                    if (vto.isAlive()){
                    vto.removeGlobalOnLayoutListener(this);
                    }else {
                        myView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                } else {
                    if (vto.isAlive()){
                        vto.removeOnGlobalLayoutListener(this);
                        }else {
                            myView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                }
            }
        });
    }

    /**
     * Reads the view's width and asks AppUtils.computeThumbPadding for two values based on the
     * column width in px. Index 0 is returned as the left padding; index 1 becomes the horizontal
     * spacing, and half of it the vertical spacing. The saved scroll position is reapplied and the
     * grid redrawn, since new spacing moves the items.
     */
    protected int computeColumnPadding(int view_resource){

        int dw =  rootView.findViewById(view_resource).getWidth();
        AppUtils.logDebug("LazyMenuAbs", "dw: "+dw);

        int[] padding = AppUtils.computeThumbPadding(dw, AppUtils.dpToPx(getActivity(), thumbSize));

        gridView.setHorizontalSpacing(padding[1]);
        gridView.setVerticalSpacing(padding[1] / 2);

        gridView.setSelection(firstVisiblePosition);
        gridView.invalidate();

        return padding[0];
    }

    /**
     * True when the last visible position is within 18 items of the end. For a total of 50,
     * positions 31 and above count; for a total of 10 the threshold is -9, so any position counts,
     * including -1 on an empty grid.
     */
    public Boolean isNearListEnd(int total){
        return (gridView.getLastVisiblePosition() >= total - 1 - 18);
    }

    /**
     * Adds a banner to adContainer unless the fragment is ad-free. When
     * AppUtils.isSameManufacturer is true, the Amazon key is registered and an Amazon ad layout is
     * created; otherwise a Google AdView is created. An empty id for the chosen path throws
     * IllegalArgumentException, which onCreateView catches and logs.
     */
    public void showAds() throws IllegalArgumentException {

        AppUtils.logDebug("LazyMenuAbs", "SHOW ADD FIRST STAGE");

        if(!isAdFree()) {

            AppUtils.logDebug("LazyMenuAbs", "SHOW ADD SECOND STAGE");

            if(AppUtils.isSameManufacturer()) {
                if (this.amazonKey.equals("") || this.amazonAdId.equals("")) {
                    throw new IllegalArgumentException("AMAZON_KEY or AD_ID_AMAZON is empty");
                }
                AdsHelper.registerAmazonAds(getActivity(), this.amazonKey);
                amazonAdView = AdsHelper.createAmazonAdLayout(getActivity(), gridView, adContainer, this.amazonAdId);
                AppUtils.logDebug("LazyMenuAbs", "Entro en showads");
            } else {

                if(this.googleAdId.equals("")) {
                    throw new IllegalArgumentException("AD_ID_GOOGLE is empty");
                }
                googleAdView = AdsHelper.createAdView(getActivity(), gridView, adContainer, this.googleAdId);
                AppUtils.logDebug("LazyMenuAbs", "Entro en showads");
            }
        }
    }

    /**
     * Removes the current Google banner through AdsHelper.destroyAdViewById.
     * onConfigurationChanged follows it with showAds, while onDestroy calls it on its own.
     */
    protected void placeAd() {
        AdsHelper.destroyAdViewById(
                getActivity(), AppResources.IdRes.ad_fml,
                googleAdView);
    }

    /**
     * Does nothing before the view exists. It shows the refresh button only when the grid has
     * nothing to show and the fragment is in neither search nor favorites mode. Otherwise it hides
     * the button; in favorites mode it also shows the empty view with the search-empty texts,
     * which hideRefreshView later swaps back.
     */
    protected void updateRefreshVisibility() {
        if (rootView != null) {
            AppUtils.logDebug("LazyMenuAbs", "showRefresh");
            if ((gridAdapter == null || gridAdapter.isEmpty()) && !(this.isSearchMode()) && !(this.isFavoritesMode())) {
                AppUtils.logDebug("showRefresh", "fragment");
                refreshLayout.setVisibility(View.VISIBLE);
            } else {
                refreshLayout.setVisibility(View.GONE);
                if (this.isFavoritesMode()) {
                    rootView.findViewById(AppResources.IdRes.favorites_empty).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(AppResources.IdRes.favorites_empty_title))
                        .setText(AppResources.StringIds.search_empty_title);
                    ((TextView) rootView.findViewById(AppResources.IdRes.favorites_empty_description))
                        .setText(AppResources.StringIds.search_empty_description);
                }

            }
        }
    }

    /**
     * Hide refresh view.
     * In favorites mode also hide the empty view and restore its texts
     */
    protected void hideRefreshView(){
        AppUtils.logDebug("LazyMenuAbs", "hideRefresh");
        refreshLayout.setVisibility(View.GONE);
        if (this.isFavoritesMode()) {
            rootView.findViewById(AppResources.IdRes.favorites_empty).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(AppResources.IdRes.favorites_empty_title))
                    .setText(AppResources.StringIds.no_fav1);
            ((TextView) rootView.findViewById(AppResources.IdRes.favorites_empty_description))
                    .setText(AppResources.StringIds.empty_favs);
        }
    }

    /**
     * The full reload path used by search, resizing, refresh and resume: the selection is cleared,
     * a fresh adapter replaces the old one, and the first page is requested. It changes views, so
     * it must run on the UI thread.
     */
    protected void updateScreen() {
    	AppUtils.logDebug("LazyMenuAbs", "updateScreen");

        clearSelection();
        rebuildAdapter();
        loadMore();
    }

    /**
     * Resets the subclass's paging and entries, then builds a LazyGridAdapter from the current
     * thumbnail size, ttl, URL parts and both result runnables. started ORed with refreshRequested
     * tells the adapter whether this is a first start or a pull-to-refresh.
     */
    protected void rebuildAdapter() {
        AppUtils.logDebug("LazyMenuAbs", "clearAdapter");

        this.resetPaging();
        this.clearEntries();
        AppUtils.logDebug("LazyMenuAbs", "ttl: "+ttl);

        // The two runnables are set when the instance is constructed, so in practice the URL parts
        // decide whether an adapter is built.
        if (gotXmlTask != null && noXmlTask != null &&
                urlPrefix != null && urlSuffix != null) {

            gridAdapter = new LazyGridAdapter(getActivity(), this, thumbSize, ttl, urlPrefix, urlSuffix,
                    gotXmlTask, noXmlTask, started || refreshRequested, true, this.isOfflineMode());

            if (gridAdapter!=null) {
                gridView.setAdapter(gridAdapter);
                gridAdapter.notifyDataSetChanged();
            }
        } else {
            AppUtils.logError("LazyMenuAbs", "Adapter has not been created");
        }
    }

    /**
     * Synchronized on the fragment, so the touch listener, gotXmlTask and updateScreen run page
     * requests one at a time. It shows the spinner on the UI thread, asks the adapter for its next
     * page, and stops the spinner at once if the adapter is finished or missing.
     */
    protected synchronized void loadMore() {
        AppUtils.logDebug("LazyMenuAbs", "bringMore");

        if (getActivity() != null) {
            getActivity().runOnUiThread(showProgressTask);
        }

        if (gridAdapter!=null) {
            gridAdapter.loadNextPage();
            if (gridAdapter.isFinished()) {
                AppUtils.logDebug("LazyMenuAbs", "bringMore swype_refresh_false");
                swipeRefresh.setRefreshing(false);
            }
        } else {
            AppUtils.logDebug("LazyMenuAbs", "bringMore swype_refresh_false");
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Passed to each adapter as its second callback, and also run by gotXmlTask when the adapter
     * holds no items. It stops the spinner, clears the refresh flag and shows the refresh button
     * for an empty grid. When items do exist, it hides the refresh and empty views and redraws the
     * grid.
     */
    private Runnable noXmlTask = new Runnable() {
        public void run() {
            AppUtils.logDebug("LazyMenuAbs", "NO_XML");
            swipeRefresh.setRefreshing(false);
            refreshRequested = false;
            updateRefreshVisibility();

            if (gridAdapter!=null) {
                if (!gridAdapter.isEmpty()) {
                    hideRefreshView();
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Passed to each adapter as its first callback. It redraws the grid and, when there are no
     * items, hands over to noXmlTask. Otherwise it keeps loading while the end is within 18 items
     * and more pages remain, outside search mode, so a short first page fills the screen. Example:
     * 20 items with the last visible at 19 chains another load; 100 items with the last visible at
     * 30 stops the spinner.
     */
    private Runnable gotXmlTask = new Runnable() {
        public void run() {
            AppUtils.logDebug("LazyMenuAbs", "GOT_XML");

            // These defaults stand for a missing adapter, which sends the run to noXmlTask.
            int count = -1;
            boolean end = true;

            if (gridAdapter!=null) {
                count = gridAdapter.getCount();
                AppUtils.logDebug("LazyMenuAbs", "adapter.getCount(): " + gridAdapter.getCount());
                end = gridAdapter.isFinished();
                gridAdapter.notifyDataSetChanged();
            }

            if (count <= 0) {
                noXmlTask.run();
            } else {
                hideRefreshView();

                if(isNearListEnd(count) && !end && !(isSearchMode())) {
                    loadMore();
                } else {
                    AppUtils.logDebug("LazyMenuAbs", "GOT_XML swype_refresh_false");
                    swipeRefresh.setRefreshing(false);
                    refreshRequested = false;
                }
            }
        }
    };

    /**
     * Turns the pull-to-refresh spinner on if it is not already on; loadMore posts it to the UI
     * thread.
     */
    protected Runnable showProgressTask = new Runnable() {
        public void run() {
            AppUtils.logDebug("LazyMenuAbs", "updateGridInProgress");
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
        }
    };

    /**
     * Shows the server error dialog. refreshTask posts it when the server refresh fails, and it
     * does nothing once the fragment has left its activity.
     */
    protected Runnable dismissTask = new Runnable() {
        public void run() {
        if (getActivity() != null) {

            InternetUtils.showServerErrorDialog(getActivity());
        }
        }
    };

    /**
     * Runs on a background thread started by the refresh button. It asks ServerManager to refresh
     * the API server, posts the error dialog on failure, always posts a full reload, and posts the
     * no-internet dialog when offline. getActivity is called several times, so a detach partway
     * through can return null; the NullPointerException catch logs that case.
     */
    protected Runnable refreshTask = new Runnable() {
        public void run() {
        	try{
            if (getActivity()!=null) {
            boolean ok = ServerManager.refreshApiServer(getActivity());

            if(!ok){
                getActivity().runOnUiThread(dismissTask);
            }
            getActivity().runOnUiThread(updateScreenTask);

            if (!InternetUtils.isInternetAvailable(getActivity())) {
                getActivity().runOnUiThread(loadAdTask);
            }
        } } catch (NullPointerException n) {
            AppUtils.logException(n);
            
        }
        }
    };

    /**
     * Shows the no-internet dialog and keeps it in loadingDialog so onPause can dismiss it.
     */
    protected Runnable loadAdTask = new Runnable() {
        public void run() {
    		if (getActivity() != null) {
                loadingDialog = InternetUtils.showNoInternetDialog(getActivity());
    		}
        }
    };

    /**
     * Public runnable that other classes can post. In search mode it either shows the empty
     * favorites view and stops the spinner, or shows the grid and reloads. In every mode it then
     * redraws, requests a layout and calls onFinished on the host activity if one is attached.
     */
    public Runnable screenRefreshTask = new Runnable() {
        public void run() {
            if (LazyGridFragment.this.isSearchMode()){
                if (Favorites.isEmptyFavs(getActivity())) {
                    emptyFavoritesView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);

                    swipeRefresh.setRefreshing(false);
                }else{
                    emptyFavoritesView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    updateScreen();
                }
            }

            if (gridAdapter!=null) {
                gridAdapter.notifyDataSetChanged();
            }

            gridView.requestLayout();

            if (favoritesListener != null) {
                favoritesListener.onFinished();
            }

        }
    };

    /**
     * Wraps updateScreen so it can be posted with runOnUiThread and handed to
     * Favorites.fetchFavorites in onRefresh.
     */
    public Runnable updateScreenTask = new Runnable() {
        public void run() {
        	updateScreen();
        }
    };

    @Override
    public boolean isFreeCategory() {
        // Category type -10 is the free category.
        return catType == -10;
    }

    @Override
    public boolean isPremiumCategory() {
        return catType == -20;
    }

    /**
     * Called by the swipe gesture on the UI thread, so the Handler posts back to that thread.
     * After 2 seconds, search mode fetches favorites with updateScreenTask. Other modes set
     * refreshRequested so the new adapter is flagged, then reload. The activity check covers a
     * fragment that left during the delay.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                if (getActivity() != null){
                    if (isSearchMode()){
                        Favorites.fetchFavorites(getActivity(), getDataUrl(), updateScreenTask);
                    } else {
                        refreshRequested = true;
                        updateScreen();
                    }
                }
            }
        }, 2000);
    }

    /**
     * Restores subclass state, then reconnects the shared ProgressBackgroundThread to this
     * activity and has it dispatch its status. With no thread, it hides the video bar through
     * onCreateProcess. The adapter parked in onPause is put back with its scroll position, and an
     * empty or missing adapter triggers a full reload.
     */
    @Override
    public void onResume() {

        AppUtils.logDebug("LazyMenuAbs", "onResume");

        restoreState();

        ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
        if (thread != null) {
            thread.setActivity(getActivity());
            thread.dispatchStatus();
        } else {
            onCreateProcess(false);
        }

        AppUtils.logDebug("LazyMenuAbs", "Resume: adapter2 = " + savedAdapter
                + ", list = " + gridView + ", firstVisiblePos: " + firstVisiblePosition);
        if (gridView != null && savedAdapter != null) {
            AppUtils.logDebug("LazyMenuAbs", "Resume: getCount = " + savedAdapter.getCount());

            gridAdapter = savedAdapter;

            gridView.setAdapter(gridAdapter);
            gridAdapter.notifyDataSetChanged();

            if (gridAdapter.getCount() > 0) {
                hideRefreshView();
                // Skips the restore when the saved position lies beyond the adapter's current item
                // count.
                if (firstVisiblePosition < gridAdapter.getCount()) {
                    gridView.setSelection(firstVisiblePosition);
                }
            }else{
                updateRefreshVisibility();
            }

        }

        if ((gridAdapter == null) || gridAdapter.isEmpty()){
            updateScreen();
        }

        super.onResume();
    }

    /**
     * Parks the adapter in savedAdapter and records the visible range before the views are
     * unbound. rebuildAdapter then gives the grid a fresh adapter, so only savedAdapter holds the
     * loaded pages until onResume. The background thread drops its activity, and any no-internet
     * dialog is dismissed.
     */
    @Override
    public void onPause() {
        AppUtils.logDebug("LazyMenuAbs", "onPause");
        savedAdapter = gridAdapter;

        saveState();

        firstVisiblePosition = gridView.getFirstVisiblePosition();
        lastVisiblePosition = gridView.getLastVisiblePosition();

        super.onPause();
        
        MemoryUtils.unbindViews(gridView);

        rebuildAdapter();
        ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
        if (thread != null && thread.getActivity() != null) {
            thread.setActivity((Activity) null);
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

    }

    /**
     * Releases references held beyond the view: the background thread's activity, the banner, the
     * refresh listener, the indexing record and the adapter's activity. placeAd is wrapped in a
     * Throwable catch, so a failure while removing the ad does not stop the rest of the cleanup.
     */
    @Override
    public void onDestroy() {
        AppUtils.logDebug("LazyMenuAbs", "onDestroy");

        ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
        if (thread != null && thread.getActivity() != null) {
            thread.setActivity((Activity) null);
        }

        AppUtils.logDebug("onDestroy","LazyMenuAbs");

        try {
            placeAd();
        }
        catch(Throwable t) {
            AppUtils.logException(t);
        }

        if (swipeRefresh!=null) {
            swipeRefresh.setOnRefreshListener(null);
        }

        AppIndexingHelper.recordViewEnd(getActivity());

        if (gridView!=null) {
        }


        if (gridAdapter!=null) {
            gridAdapter.detachActivity();
            gridAdapter = null;
        }


        super.onDestroy();
    }

    /**
     * Enables or disables the grid while a background process runs, and does nothing before the
     * view exists.
     */
    @Override
    public void setProgressEnabled(boolean isEnabled) {
        if (gridView != null) {
            gridView.setEnabled(isEnabled);
        }
    }

    /**
     * Process start and creation both hide the video status bar; it appears only on progress,
     * error or completion.
     */
    @Override
    public void onCreateProcess(boolean is_retry_creation) {
        onCancel();
    }

    @Override
    public void onStartProcess() {
        onCancel();
    }

    /**
     * Each status callback posts its view changes with runOnUiThread and skips when detached. An
     * error shows the bar with the delete icon and the short error text; code and message are not
     * displayed.
     */
    @Override
    public void onError(int code, String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoStatusView.setVisibility(View.VISIBLE);
                    rootView.findViewById(AppResources.IdRes.progress_video_status).setVisibility(View.GONE);
                    rootView.findViewById(AppResources.IdRes.ok_video_status).setBackgroundResource(AppResources.DrawableRes.delete);
                    rootView.findViewById(AppResources.IdRes.ok_video_status).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(AppResources.IdRes.text1)).setText(AppResources.StringIds.error_short);
                }
            });
        }
    }

    /**
     * Handled as upload progress, so the bar shows the uploading text.
     */
    @Override
    public void onUploaded(String video_url, int progress) {
        onProgress(false, progress);
    }

    /**
     * true shows the processing text and false the uploading text. The spinner is shown and the
     * done or error icon hidden; the progress value itself is not displayed.
     */
    @Override
    public void onProgress(final boolean isProcessingOrUploading, int progress) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isProcessingOrUploading){
                        ((TextView) rootView.findViewById(AppResources.IdRes.text1)).setText(AppResources.StringIds.processing);
                    } else {
                        ((TextView) rootView.findViewById(AppResources.IdRes.text1)).setText(AppResources.StringIds.uploading_state);
                    }
                    videoStatusView.setVisibility(View.VISIBLE);
                    rootView.findViewById(AppResources.IdRes.progress_video_status).setVisibility(View.VISIBLE);
                    rootView.findViewById(AppResources.IdRes.ok_video_status).setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onCancel() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoStatusView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Replaces the spinner with the go icon and the done text; the URLs are not used here.
     */
    @Override
    public void onDone(String video_url, String root_url) {
        if (getActivity() != null) {
            Runnable showFinish = new Runnable() {
                public void run() {
                    videoStatusView.setVisibility(View.VISIBLE);
                    rootView.findViewById(AppResources.IdRes.progress_video_status).setVisibility(View.GONE);
                    rootView.findViewById(AppResources.IdRes.ok_video_status).setBackgroundResource(AppResources.DrawableRes.drawer_menu_go);
                    rootView.findViewById(AppResources.IdRes.ok_video_status).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(AppResources.IdRes.text1)).setText(AppResources.StringIds.done);
                }
            };
            getActivity().runOnUiThread(showFinish);
        }
    }

    @Override
    public boolean detachActivity(List<DrawerItem> drawerList) {
        // In favorites mode, or with the search view expanded, this collapses the search and
        // reports the action as handled.
        if (isFavoritesMode()
                || (menuSearch != null && MenuItemCompat.isActionViewExpanded(menuSearch))) {
            collapseSearch();
            return true;
        }

        return super.detachActivity(drawerList);
    }

    /**
     * Holds the fragment through a WeakReference, so the menu item does not keep it alive.
     * Expanding calls lockDrawerIfNotTablet on a BaseDrawerActivity host. Collapsing unlocks the
     * drawer and, if search results are showing, restores the saved category and query and
     * reloads.
     */
    public static class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {

        WeakReference<LazyGridFragment> fragmentRef = null;
        /**
         * This listener's own copy of the search id, separate from the static field that
         * SearchQueryListener reads.
         */
        int searchType;

        public SearchExpandListener(LazyGridFragment l, int s){
            fragmentRef = new WeakReference<LazyGridFragment>(l);
            searchType = s;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem arg0) {
            Activity main = fragmentRef.get().getActivity();
            if (main != null && main instanceof BaseDrawerActivity) {
                ((BaseDrawerActivity) main).lockDrawerIfNotTablet(fragmentRef.get().getActivity());
            }
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem arg0) {
            LazyGridFragment lma = fragmentRef.get();
            Activity main = lma.getActivity();
            if (main != null && main instanceof BaseDrawerActivity) {
                ((BaseDrawerActivity) main).unlockDrawer();
            }

            // Restores only while the fragment is still in search; otherwise collapsing leaves the
            // current category as it is.
            if (lma.chosenCat == searchType) {
               lma.hideRefreshView();
                lma.chosenCat = LazyGridFragment.savedCategory;
                lma.chosenSubcatQuery = LazyGridFragment.savedQuery;

                if (lma.isSearchMode()) {
                    if (Favorites.isEmptyFavs(lma.getActivity())){
                    lma.emptyFavoritesView.setVisibility(View.VISIBLE);
                    lma.gridView.setVisibility(View.GONE);
                    }
                }
                lma.updateScreen();
            }

            return true;
        }
    }

    /**
     * Submitting sends an analytics event and delegates to submitSearch. Clearing the text while
     * results show restores the saved category and query, like a collapse, and returns true; any
     * other text change returns false.
     */
    public static class SearchQueryListener implements SearchView.OnQueryTextListener{

        private WeakReference<LazyGridFragment> fragmentRef;
        SearchView.SearchAutoComplete searchAutoComplete;

        public SearchQueryListener(LazyGridFragment a, int search, SearchView.SearchAutoComplete sac){
            fragmentRef = new WeakReference<LazyGridFragment>(a);
            // Writes the shared static searchType that both methods below read, so the most
            // recently constructed listener sets it for every instance.
            LazyGridFragment.searchType = search;
            searchAutoComplete = sac;
        }

        @Override
        public boolean onQueryTextSubmit(String query){
            AnalyticsHelper.sendEvent("item","search",query);
            return fragmentRef.get().submitSearch(query,searchType,searchAutoComplete);
        }

        @Override
        public boolean onQueryTextChange(String query){
            boolean close = false;

            LazyGridFragment fragment = fragmentRef.get();
            if ((fragment.chosenCat == searchType) && query.equals("")) {
                fragment.hideRefreshView();
                fragment.chosenCat = LazyGridFragment.savedCategory;
                fragment.chosenSubcatQuery = LazyGridFragment.savedQuery;
                if (fragment.isSearchMode() && Favorites.isEmptyFavs(fragment.getActivity())) {
                        fragment.emptyFavoritesView.setVisibility(View.VISIBLE);
                        fragment.gridView.setVisibility(View.GONE);
                }

                fragment.updateScreen();
                close = true;
            }
            return close;

        }
    }

    /**
     * Returns the two halves around a page number: urls[0] ends with "?page=" and urls[1] starts
     * with "&lang=". Example: prefix + 2 + suffix for the query "red+car" gives
     * server/json/search/app/red+car?page=2&lang=locale&platform=android&offline=true. The query
     * is inserted as given, so it must already be URL-encoded, as chosenSubcatQuery is after
     * submitSearch.
     */
    public static String[] buildSearchUrls(Context context, String chosenSubcatQuery,String appName) {
        String[] urls = new String[2];
        String locale = AppUtils.getLocaleCode(context);

        String url_base = ServerManager.getSearchServer(context)+"/json/search/"+appName+"/";

        urls[0] = url_base + chosenSubcatQuery + "?page=";
        urls[1] = "&lang=" + locale+ "&platform=android" + "&offline=true";

        AppUtils.logDebug("LazyMenuAbs", "search_url: " +urls[0]+urls[1]);
        return urls;
    }

    /**
     * Mechanics of the pinch zoom in the lists
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Multiplies each event's factor into scaleFactor, tracking the total since touch-down. At
         * 1.3 or more the size steps up, and at 0.8 or less it steps down; scaleStepDone then
         * blocks further steps until the next ACTION_DOWN. Example: three events of 1.1 give 1.331
         * and one step up.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();

            if (!scaleStepDone) {
                if (scaleFactor >= 1.3f) {
                    changeThumbSize(2);
                    scaleStepDone = true;
                } else if (scaleFactor <= 0.8f) {
                    changeThumbSize(1);
                    scaleStepDone = true;
                }
            }
            return true;
        }
    }

}
