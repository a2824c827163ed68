package com.obvotra.components.optionlist;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvotra.components.R;
import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.views.ProgressWheel;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of a list of options, it is used for example to choose an animation or an area.
 *
 */
public abstract class OptionListActivity extends BaseActivity {

	protected MenuItem searchMenuItem;
	protected MenuItem unlockMenuItem;
	protected boolean searchActive = false;
	protected String encodedQuery;

	
	/**
	 * The id selected when the list was opened
	 */
	protected String selectedId;
	
	/**
	 * The grid with the items
	 */
	private GridView gridView;

	/**
	 * The adaptar for the grid, that handles the items.
	 */
	private OptionListAdapter adapter;
	
	/**
	 * The first visible position, used to scroll the list to the right place
	 */
	private int firstVisiblePosition;
	
	private SearchView searchView;
	private SearchView.SearchAutoComplete searchAutoComplete;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_search, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem); // SEARCH REAL VIEW

        unlockMenuItem = menu.findItem(R.id.unlock_icon_options);
        if (!isPurchased()) unlockMenuItem.setVisible(true);

        searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text); // SEARCH TEXT VIEW
        ImageView searchButtonView = (ImageView) searchView.findViewById(R.id.search_button); // LUPA SEARCH
        final View searchplate = (View)searchView.findViewById(R.id.search_plate); // BACKGROUND DE LA BARRA SEARCH

        setupSearchView(searchView, searchButtonView, searchAutoComplete, searchplate, searchMenuItem);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Styles the search box and wires the listeners. Called once per menu creation, before the
     * searchable info is set.
     */
    protected void setupSearchView(SearchView searchView, ImageView searchButtonView, final SearchView.SearchAutoComplete searchAutoComplete, View searchplate, MenuItem menuSearch) {

        searchButtonView.setImageResource(R.drawable.drawer_menu_search);
        searchplate.setBackgroundResource(R.drawable.texfield_searchview_holo_light);

        // A single space leaves the hint visually blank.
        searchAutoComplete.setHint(" ");
        searchAutoComplete.setHintTextColor(Color.WHITE);  // BLANCO HINT
        searchAutoComplete.setTextColor(Color.WHITE);  // BLANCO LETRA
        // mCursorDrawableRes is a private TextView field. If the platform lacks it or denies
        // access, the exception is logged and the default cursor is kept.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchAutoComplete,0); //NULL IS NO CURSOR
        } catch (Exception e) {
            AppUtils.logDebug("OptionList", "Cursor not available");
        }

        // Collapsing the search action view ends an active search; see SearchExpandListener.
        MenuItemCompat.setOnActionExpandListener(menuSearch, new SearchExpandListener(this));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return submitQuery(query, searchAutoComplete);
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text while a search is active drops the search and reloads the
                // unfiltered list. Any other change returns false so the SearchView keeps its
                // default handling.
                if (searchActive && newText.equals("")) {
                    searchActive = false;
                    refreshAdapter();
                    loadItems();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Submit a search query and reload the items
     * @param query the query
     * @param searchAutoComplete the search box
     * @return false if the query is empty, true otherwise
     */
    public boolean submitQuery(String query, SearchView.SearchAutoComplete searchAutoComplete) {

        try {

            // The flag is set before the empty check, so an empty submit still marks the search
            // active while returning false without reloading.
            searchActive = true;
            if (query.equals("")) return false;

            // The query is URL-encoded because subclasses put encodedQuery into request URLs. Java
            // requires UTF-8 support, so the catch below is not expected to run; if it does, the
            // previous encodedQuery is reused.
            encodedQuery = URLEncoder.encode(query, "utf-8");

            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) inputManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

            if (searchAutoComplete != null) searchAutoComplete.clearFocus();

        } catch (UnsupportedEncodingException e) {
            AppUtils.logException(e);
        }

        // refreshAdapter runs before loadItems so the results land in a fresh adapter rather than
        // being appended to the old list.
        refreshAdapter();
        loadItems();
        return true;

    }

	/**
	 * Holds the activity through a WeakReference so the menu item's listener does not keep a
	 * finished activity alive.
	 */
	public static class SearchExpandListener implements MenuItemCompat.OnActionExpandListener  {

        WeakReference<OptionListActivity> activityRef = null;

        public SearchExpandListener(OptionListActivity l) {
            activityRef = new WeakReference<OptionListActivity>(l);
        }

	    @Override
	    public boolean onMenuItemActionExpand(MenuItem arg0) {
	        // Returning true lets the item expand and collapse normally.
	        return true;
	    }

	    @Override
	    public boolean onMenuItemActionCollapse(MenuItem arg0) {

            OptionListActivity ol = activityRef.get();
	    	// Only an active search triggers a reload. Collapsing without a submitted query leaves
	    	// the current list untouched.
	    	if (ol.searchActive) {
	    		ol.searchActive = false;

	    		ol.refreshAdapter();
				ol.loadItems();

	    	}

	    	return true;

	    }

	}

	/**
	 * The list of item names
	 */
	private String[] names = new String[0];
	
	/**
	 * The list of ids of the items
	 */
	private String[] ids = new String[0];
	
	/**
	 * The list of urls of the thumbnails
	 */
	private String[] previewUrls = new String[0];

	/**
	 * The list of urls of the media.
	 */
	private String[] mediaUrls = new String[0];

	/**
	 * Is the corresponding selected id locked?
	 */
	private boolean[] locks = new boolean[0];

	/**
	 * The title of the activity
	 */
    private String title = "";
	
    /**
     * The resoures to load while thumbnail not loaded
     */
    protected int loadingResource = R.drawable.no_thumb2;
    
    /**
     * The resource in case of empty item
     */
    protected int emptyResource = R.drawable.no_thumb;
    
    /**
     * The item layout
     */
    private int itemLayout = R.layout.name_image_object;

    /**
     * The list layout
     */
    private int listLayout = R.layout.option_list;

    /**
     * Any padding required for the grid
     */
    private int padding = 0;
    
    /**
     * The width of each thumbnail
     */
    private int thumbWidth = 130;

    /**
     * The height of each thumbnail
     */
    private int thumbHeight = 130;
    
    /**
     * The width of each column
     */
    private int columnWidth = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.unlock_icon_options) {
            onUnlockRequested(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Implementation for onCreate method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Subclasses must set listLayout, title and the sizes before calling this, because
        // setContentView and the title use them here.
        super.onCreate(savedInstanceState);

        AppUtils.logDebug("OptionList", "optionListLayout: "+listLayout);

		setContentView(listLayout);
		AppUtils.setActionBarTitle(this, title, 0);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
		// A columnWidth of 0 means unset and falls back to the thumbnail width. computeLeftPadding
		// divides by columnWidth, so it must not stay 0.
		if (columnWidth == 0) columnWidth = thumbWidth;

		selectedId = getIntent().getStringExtra("selected_id");
		// "None" stands in when the caller passed no selected_id.
		if (selectedId == null) selectedId = "None";

		gridView = (GridView) findViewById(R.id.gridview_optl);
        gridView.setColumnWidth(columnWidth);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.NO_STRETCH);
        setListLeftPadding(R.id.gridview_optl);
        
		// The adapter may already exist if a subclass built it before calling super.onCreate.
		// Otherwise refreshAdapter attaches it later.
		if (adapter != null) gridView.setAdapter(adapter);
        // Restores the scroll position saved in onPause or onConfigurationChanged; it is 0 on
        // first start.
        gridView.setSelection(firstVisiblePosition);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				MediaItem selection = (MediaItem) adapter.getItem(position);

				// Locked items open the unlock flow instead of returning a result while nothing is
				// purchased.
				if (selection.locked && !isPurchased()) {
					onUnlockRequested(selection);
				} else {

					AppUtils.logInfo("listoption", "selected " + selection.id + " " + selection.name + " warning " + selection.withWatermark);

					Intent data = new Intent();
					data.putExtra("selected_id", selection.id);
					data.putExtra("selected_name", selection.name);
					// Subclasses add their own extras to data here. It must run before setResult
					// so those extras reach the caller.
					onItemSelected(selection, position, data);
					setResult(RESULT_OK, data);
					finish();

				}

			}

		});

        loadItems();

	}


    protected abstract void onItemSelected(MediaItem selection, int position, Intent data);
    protected abstract void onUnlockRequested(MediaItem selection);
    public abstract boolean isPurchased();

    /**
     * Call this when the activity recieves configuration changes: orientation, language, etc.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    	AppUtils.logDebug("onConfigurationChanged","OptionList");
    	
        // The position is captured before the grid is re-laid out for the new configuration.
        firstVisiblePosition = gridView.getFirstVisiblePosition();

    	AppUtils.logDebug("OptionList", "fvp: "+firstVisiblePosition);
        
        super.onConfigurationChanged(newConfig);

        Runnable setNewLeftPadding = new Runnable() {
            @Override
            public void run() {
                AppUtils.logDebug("OptionList", "fvp: "+firstVisiblePosition);
                AppUtils.logDebug("OptionList", "Column: "+columnWidth);
                gridView.setColumnWidth(columnWidth);
                setListLeftPadding(R.id.gridview_optl);
            }
        };

        // Posted so it runs after the pending configuration work. setListLeftPadding then waits
        // for the next layout pass, when the grid has its new width.
        gridView.post(setNewLeftPadding);
    }

    /**
     * Record the first visible position.
     */
    @Override
    protected void onPause() {
        firstVisiblePosition = gridView.getFirstVisiblePosition();
    	super.onPause();
    }
	
    /**
     * For devices below android api 16 removeOnGlobalLayoutListener isnt available.
     * This silences the warnings from adt.
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
    protected void setListLeftPadding(final int viewResource){
		AppUtils.logDebug("OptionList", "setListLeftPadding");
        // Layout spacing can only be computed once the view has a width. This registers a one-shot
        // listener that computes it after the next layout.
        final View myView = findViewById(viewResource);

        // custom listener for remove view from ViewTreeObserver even from API < 16
        final ViewTreeObserver vto = myView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	if(this!=null){
            		
		    		AppUtils.logDebug("setListLeftPadding", "ENTRO GET ACTIVITY ALIVE");
            		
		    		// The listener always runs this; this is never null inside the listener.
		    		int lrp = computeLeftPadding(viewResource);
		    		AppUtils.logDebug("setListLeftPadding","lrp:"+lrp);
		    		gridView.setPadding(lrp, 0, 0, 0);
            	}

                AppUtils.logDebug("OptionList", "entering onGlobalLayout!!");
                // Below API 16 only the deprecated removeGlobalOnLayoutListener exists. The
                // listener removes itself after one run so each call lays out the padding once. If
                // the captured observer is no longer alive, it falls back to the view's current
                // observer.
                if (AppConfig.sdkVersion < 16) {
                    if(vto.isAlive() )
                        vto.removeGlobalOnLayoutListener(this);
                    else
                        myView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    if(vto.isAlive() )
                        vto.removeOnGlobalLayoutListener(this);
                    else
                        myView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            }
        });
    }

    /**
     * Compute the distribution of the grid of items
     * @param viewResource the gridView
     * @return the padding
     */
    protected int computeLeftPadding(final int viewResource){
    	AppUtils.logDebug("OptionList", "leftRealPadding");
        // d is how many columns fit and o is the leftover pixels. Example: width 400 and column
        // 130 give d 3 and o 10. Then spacing is 10/2 = 5 and the left margin is 0.
        int dw = findViewById(viewResource).getWidth();

        AppUtils.logDebug("setListLeftPadding","dw: "+dw);
        int d = dw/columnWidth;
		int o = dw%columnWidth;
		int padding = 0;
		int res = 0;
		// One column or none: there is no inner spacing, so the leftover is split to center the
		// column.
		if(d<=1){
			padding = 0;
			res = o/2;
		}
		else{                       
			padding = o/(d-1);
			res = (o%(d-1))/2;
		}

		boolean oneForOne = true;

		// Moves pixels from the spacing to the left margin until the margin is at least the
		// spacing. Continuing the example: 5/0 becomes 4/1, then 3/2, then 2/3, so this returns 3
		// with a horizontal spacing of 2. That totals 3 + 3*130 + 2*2 = 397 of 400.
		while(padding>res){
			padding--;
			res += ((dw/columnWidth)-1)/2;
			if ((d%2==0)&&(oneForOne)) {
				res++;
				oneForOne=false;
			} else {
				oneForOne=true;
			}
		}

		AppUtils.logInfo("padding","left_padding: "+res+" dw: "+dw+" padding: "+padding);
		// Side effects: spacing is applied here, vertical spacing is half of it, and the saved
		// scroll position is restored. Only the left margin is returned to the caller.
		gridView.setHorizontalSpacing(padding);
        gridView.setVerticalSpacing(padding/2);
        gridView.setSelection(firstVisiblePosition);
        gridView.invalidate();
        
		return res;
	}

    /**
     * The adapter for each one of the items
     *
     */
	public class OptionListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private List<MediaItem> items;

		/**
		 * names.length sets the item count, so every other array must be at least that long.
		 */
		public OptionListAdapter(Context context, String[] names, String[] images, String[] ids, boolean[] lockeds) {
			inflater = LayoutInflater.from(context);
			items = new LinkedList<MediaItem>();
			for (int i = 0; i < names.length; i++) {
				items.add(new MediaItem(names[i], images[i], ids[i], lockeds[i]));
			}
		}

        public OptionListAdapter(Context context, String[] names, String[] images, String[] medias, String[] ids, boolean[] lockeds) {
            inflater = LayoutInflater.from(context);
            items = new LinkedList<MediaItem>();
            for (int i = 0; i < names.length; i++) {
                items.add(new MediaItem(names[i], images[i], medias[i], ids[i], lockeds[i]));
            }
        }

		public void addItem (String name, String image, String id, boolean isLocked, boolean withWaterMark) {
			items.add(new MediaItem(name, image, id, isLocked, withWaterMark));
		}

		public void addItem (String name, String image, String id, boolean isLocked) {
			items.add(new MediaItem(name, image, id, isLocked));
		}

        public void addItemWithMedia (String name, String image, String media, String id, boolean isLocked) {
            items.add(new MediaItem(name, image, media, id, isLocked));
        }

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, not stable across reloads.
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Binding the last row asks the subclass for the next page, giving endless scrolling.
			// It can fire again each time that row is rebound.
			if (position >= getCount()-1) {
				loadMore();
			}
			
			final MediaItem selected = items.get(position);
			ViewHolder holder;
			
			// Layout params are fixed when a row is first inflated. Rows already recycled keep the
			// old column and thumbnail sizes after these change.
			if (convertView == null) {
				convertView = inflater.inflate(itemLayout, null);
				
				LinearLayout.LayoutParams pParent = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				convertView.findViewById(R.id.frame_parent).setLayoutParams(pParent);
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(thumbWidth, thumbHeight);
				p.gravity = Gravity.CENTER;
				// the holder solves a lot of performace issues in ListViews
				holder = new ViewHolder();

				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.image.setLayoutParams(p);

				holder.textFrame = (RelativeLayout) convertView.findViewById(R.id.text_frame);

				holder.title = (TextView) convertView.findViewById(R.id.text);

                holder.progressWheel = (ProgressWheel) convertView.findViewById(R.id.progress_video);

				holder.warningIcon = (ImageView) convertView.findViewById(R.id.warning);

				holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock);

                // Play icon and video view are set up only for the animation list. For other list
                // types they stay null, so bindHolder must not touch them there.
                if (getListType().equals("OptionListAnimation")) {
                    holder.playIcon = (ImageView) convertView.findViewById(R.id.play);
                    holder.playIcon.setVisibility(View.VISIBLE);

                    holder.video = (VideoView) convertView.findViewById(R.id.video_view);
                    holder.video.setLayoutParams(p);
                    holder.video.setVisibility(View.VISIBLE);
                    holder.video.setMediaController(null);
                    holder.video.setClickable(false);
                    holder.video.setFocusable(false);
                    holder.video.setFocusableInTouchMode(false);
                }

                // Lets the subclass adjust the new holder before it is tagged and reused.
                onViewHolderCreated(holder);

				if (padding != 0) holder.image.setPadding(padding, padding, padding ,padding);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if (selected.locked && !isPurchased()) {

				holder.lockIcon.setVisibility(View.VISIBLE);

			} else {
				holder.lockIcon.setVisibility(View.INVISIBLE);
			}

            // The item layout may have no warning view.
            if (holder.warningIcon != null) {
                if (selected.withWatermark) {
                    holder.warningIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.warningIcon.setVisibility(View.GONE);
                }

            }

			holder.title.setText(selected.name);
	
            // Setting the thumbnails
            if (!getListType().equals("OptionListAudio") &&
                    !getListType().equals("OptionListAreas")) {

                // "None" is the marker for an item without a preview and shows emptyResource
                // instead.
                if (selected.imageUrl.equals("None")) {
                    GlideHelper.loadResourceThumb(OptionListActivity.this, emptyResource, holder.image);
                } else {
                    GlideHelper.loadTransformedThumb(OptionListActivity.this, selected.imageUrl, holder.image, loadingResource);
                }

            }

            bindHolder(holder, selected);

			return convertView;
		}

		// the holder solves a lot of performace issues in ListViews
		public class ViewHolder {
			public TextView title;
			public ImageView image;
			public ImageView lockIcon;
			public ImageView warningIcon;
			public RelativeLayout textFrame;
            public ImageView playIcon;
            public VideoView video;
            public ProgressWheel progressWheel;
		}

	}

    protected abstract void onViewHolderCreated(OptionListAdapter.ViewHolder holder);

    public abstract String getListType();

    public abstract void bindHolder(OptionListAdapter.ViewHolder holder, MediaItem selected);

    public abstract void loadItems();

    public abstract void loadMore();


	/**
	 * Update changes in the list
	 */
	public void refreshAdapter() {
		// Reattaching the adapter redraws the grid from the start. It does nothing before onCreate
		// has found the grid.
		if(gridView != null) gridView.setAdapter(adapter);
	}
	
	/**
	 * Load the adaper of list for the frames
	 * @param title the title of the frames
	 * @param ids the list of ids of the frames
	 * @param names the list of frames to be shown
	 * @param previewUrls the list of urls for the thumbnails
	 * @param locks the list of locked frames
	 */
	void setItems (String title, String [] ids, String [] names,
			String [] previewUrls, boolean [] locks) {
		
		this.title = title;
		this.names = names;
		this.ids = ids;
		this.previewUrls = previewUrls;
		this.locks = locks;
	    
	    // Replaces the adapter without attaching it. It only shows after refreshAdapter or
	    // onCreate.
	    adapter = new OptionListAdapter(this, names, previewUrls, ids, locks);
	}

    /**
     * Load the adaper of list for the animations
     * @param title the title of the animations
     * @param ids the list of ids of the animations
     * @param names the list of animations to be shown
     * @param mediaUrls the list of urls of the videos on the animations
     * @param previewUrls the list of urls for the thumbnails
     * @param locks the list of locked animations
     */
    void setItemsWithMedia (String title, String [] ids, String [] names, String [] mediaUrls,
                   String [] previewUrls, boolean [] locks) {

        this.title = title;
        this.names = names;
        this.ids = ids;
        this.previewUrls = previewUrls;
        this.mediaUrls = mediaUrls;
        this.locks = locks;

        adapter = new OptionListAdapter(this, names, previewUrls, mediaUrls, ids, locks);
    }
	
	
	protected void addItem (final String name, final String image, final String id, final boolean locked, final boolean warning) {
		
		// Items arrive from loader threads. The adapter is changed and notified on the UI thread,
		// and setItems must have created it first.
		final OptionListAdapter target = adapter;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				target.addItem(name, image, id, locked, warning);
				target.notifyDataSetChanged();
		
			}
		});
		
	}

	protected void addItem (final String name, final String image, final String id, final boolean locked) {
		
		final OptionListAdapter target = adapter;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				target.addItem(name, image, id, locked);
				target.notifyDataSetChanged();
		
			}
		});
		
	}

    protected void addItemWithMedia (final String name, final String image, final String media, final String id, final boolean locked) {

        final OptionListAdapter target = adapter;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                target.addItemWithMedia(name, image, media, id, locked);
                target.notifyDataSetChanged();

            }
        });

    }




    /**
     * Set the loading resource img.
     * @param res the Id of the resource to be used as loadingResouce.
     */
    public void setLoadingResource(int res) {
        loadingResource = res;
    }

    /**
     * Set the empty resource img.
     * @param res the Id of the resource to be used as emptyResouce.
     */
    public void setEmptyResource(int res) {
        emptyResource = res;
    }



    /**
     * Set the thumbnail size
     * @param width the width of the thumbnail
     * @param height the height of the thumbnail
     */
    protected void setThumbSize(int width, int height)  {
    	// Sizes are in dp and converted to pixels. MATCH_PARENT is passed through unconverted and
    	// also used as the height.
    	if (width != AbsListView.LayoutParams.MATCH_PARENT) {
            this.thumbWidth = AppUtils.dpToPx(this, width);
            this.thumbHeight = AppUtils.dpToPx(this, height);	        
    	} else {
            this.thumbWidth = width;
            this.thumbHeight = width;	 
    	}
    }

    /**
     * Set the column width
     * @param width the width of column
     */
    protected void setColumnWidth(int width) {
    	// Given in dp and converted to pixels; MATCH_PARENT is kept as is.
    	if (width != AbsListView.LayoutParams.MATCH_PARENT) columnWidth = AppUtils.dpToPx(this, width);
    	else columnWidth = width;
    }
    
}
