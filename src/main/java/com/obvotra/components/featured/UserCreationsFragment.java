/*
 * Shows the shared user-creations adapter in a grid whose column width follows a thumbnail size
 * stored in preferences and changed from the menu or by pinching. After layout, a one-shot
 * listener computes column spacing and a left padding that spread the spare width around the
 * columns. When a load leaves the adapter empty a refresh control appears; tapping it refreshes
 * the assets server on a background thread and restarts paging from page 1. Tapping a cell opens
 * ScreenSlidePage at that position, and onDestroy releases the shared adapter.
 */
package com.obvotra.components.featured;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.download.InternetUtils;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.fragments.BaseProgressFragment;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

public class UserCreationsFragment extends BaseProgressFragment {
	
	private View rootView;
	
	private GridView grid;
	
	private int thumbSize;
	
	private int firstVisible;
	
	private View refreshLayout;
	
	private MenuItem sizeMenuItem;
	
	private UserCreationsAdapter adapter;
	
	private ScaleGestureDetector scaleDetector;
	
	private float zoomScale = 1;
	
	private boolean zoomHandled = false;

	private CustomDialog loadingDialog;
	
	private static String TAG = "UsersCreationsFragments";
	
	/**
	 * Static so newInstance can pass it on to onCreate, where it forces a new adapter and is then
	 * cleared.
	 */
	private static boolean forceRefresh = false;
	
	public static UserCreationsFragment newInstance(boolean mForce){
		UserCreationsFragment userCreation = new UserCreationsFragment();
		forceRefresh = mForce;
		return userCreation;
	}
	
	/**
	 * Keeps the shown dialog so onPause can dismiss it.
	 */
	protected Runnable loadDialogTask = new Runnable() {
		@Override
		public void run() {
			loadingDialog = InternetUtils.showNoInternetDialog(getActivity());
		}
	};
	
	protected Runnable dismissLoadingTask = new Runnable() {
		@Override
		public void run() {
			if (getActivity() != null) {
				InternetUtils.showServerErrorDialog(getActivity());
			}
		}
	};
	
	/**
	 * Runs on a background thread started by the refresh control. The reset and reload are posted
	 * to the UI thread because they change the list and views; NullPointerException is caught
	 * because the fragment can detach between the getActivity calls.
	 */
	protected Runnable refreshTask = new Runnable() {
        public void run() {
            try {
                if (getActivity() != null) {
                    ServerManager.refreshAssetsServer(getActivity());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.reset();
                            adapter.loadNextPage();
                            refreshLayout.setVisibility(View.GONE);
                        }
                    });

                    if (!InternetUtils.isInternetAvailable(getActivity())) {
                        getActivity().runOnUiThread(loadDialogTask);
                    }
                }
            } catch (NullPointerException n) {
                AppUtils.logException(n);
            }
        }
    };
	
	/**
	 * zoomScale multiplies across one gesture, so slow pinches still count; e.g. factors 1.1, 1.1,
	 * 1.1 give 1.331 and enlarge once. The touch listener resets both fields on ACTION_DOWN.
	 */
	private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomScale*=detector.getScaleFactor();
			// one size step per pinch gesture
			if (!zoomHandled) {
				if (zoomScale>=1.3f) {
					changeThumbSize(2);
					zoomHandled=true;
				}
				else if (zoomScale<=0.8f) {
					changeThumbSize(1);
					zoomHandled=true;
				}
			}
		  return true;
		}
	}
	
	/**
	 * Passed to the adapter as its empty callback: shows the refresh control only while the
	 * adapter has no items.
	 */
	private Runnable noDataTask = new Runnable() {
		@Override
		public void run() {
			AppUtils.logDebug(TAG,"noXML");
			if (adapter.isEmpty()) {
				AppUtils.logDebug(TAG,"showRefresh");
				refreshLayout.setVisibility(View.VISIBLE);
			}
			else 
				refreshLayout.setVisibility(View.GONE);
		}
	};
	
	
	@Override
	public void onPause() {
		// Saved so computeLeftPadding can restore the scroll position.
		firstVisible = grid.getFirstVisiblePosition();
		if (loadingDialog != null) loadingDialog.dismiss();
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logDebug(TAG, "onCreate, mForce:"+forceRefresh);
		scaleDetector = new ScaleGestureDetector(getActivity().getBaseContext(), new ZoomListener());
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		thumbSize = AppUtils.getThumbSize(getActivity(), sharedPref, "thumbSize");
		// forceRefresh true replaces the shared adapter; the stored size is pushed either way
		// because a reused adapter may hold an older size.
		adapter = UserCreationsAdapter.getInstance(getActivity(), noDataTask, forceRefresh);
        adapter.setThumbSize(thumbSize);
        forceRefresh=false;
        setHasOptionsMenu(true);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppUtils.logDebug("onCreateView","fragment");

		rootView = inflater.inflate(R.layout.users_creations_grids, container, false);
		refreshLayout = rootView.findViewById(R.id.refresh_layout);
		refreshLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.logDebug(TAG,"REFRESH BUTTON");
				new Thread(refreshTask).start();
			}
		});
		grid = (GridView) rootView.findViewById(R.id.userscreations_gridview);
		if (grid == null) AppUtils.logInfo(TAG, "gv null");

        // AUTO_FIT with NO_STRETCH keeps columns at the thumbnail width and leaves the spare width
        // for computeLeftPadding to distribute.
        grid.setColumnWidth(AppUtils.dpToPx(getActivity(),thumbSize));
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.NO_STRETCH);
		
		// On API 10 and below cells are clipped to the padding; newer versions let them scroll
		// through the padded area.
		if(AppConfig.sdkVersion <= 10)
			grid.setClipToPadding(true);
		else
			grid.setClipToPadding(false);
		
		applyLeftPadding(R.id.userscreations_gridview);
		
		grid.setAdapter(adapter);
		// Every event goes to the scale detector, and ACTION_DOWN starts a fresh zoom gesture;
		// returning false leaves scrolling and item clicks to the grid.
		grid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventaction = event.getAction();
				scaleDetector.onTouchEvent(event);

				switch (eventaction) {
					case MotionEvent.ACTION_DOWN:
						zoomScale = 1;
						zoomHandled = false;
						break;
				}

				return false;
			}
		});
		grid.setOnItemClickListener(new GridView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// The extra carries the adapter position, not a creation id.
		    	Intent i = new Intent(getActivity(), ScreenSlidePage.class);
		    	i.putExtra("id", position);
		    	startActivity(i);
		    }
		});
	
		reloadFirstPage();
	
		return rootView;
	}

	/**
	 * Padding depends on the measured width, so it is computed in a global layout listener that
	 * removes itself after its first pass; if the observer captured here has died, the view's
	 * current observer is used for removal, and older platforms use the pre-Jelly Bean method.
	 */
	protected void applyLeftPadding (final int view_resource){

		AppUtils.logDebug("setListLeftPadding",TAG);
		final View myView = rootView.findViewById(view_resource);
		final ViewTreeObserver vto = myView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
        	
			  @SuppressLint("NewApi")
			@Override
			  public void onGlobalLayout() {
				  if (getActivity() != null){ 
				  	AppUtils.logDebug("setListLeftPadding","ENTRO GET ACTIVITY ALIVE");
                    int lrp = computeLeftPadding(view_resource);
		    			
				  	AppUtils.logDebug("setListLeftPadding", "lrp:"+lrp);
				  	// Top padding is half the left padding; right and bottom stay zero.
				  	grid.setPadding(lrp,lrp/2,0,0);				   
				  }
			
				  AppUtils.logDebug(TAG, "entering onGlobalLayout!!");
			
				  // the listener only needs to run once
				  if (AppConfig.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
					if (vto.isAlive()) {vto.removeGlobalOnLayoutListener(this);} else{ myView.getViewTreeObserver().removeGlobalOnLayoutListener(this);}
				  } else {
					if (vto.isAlive()) {vto.removeOnGlobalLayoutListener(this);} else{ myView.getViewTreeObserver().removeOnGlobalLayoutListener(this);}
				  }
			  }
			  
		  });
	}

	// spreads the space left over by the thumbnail columns between spacing and left padding
	protected int computeLeftPadding(int view_resource){
		View viewTemp = rootView.findViewById(view_resource);
		viewTemp.measure(0, 0);
		int dw = rootView.getMeasuredWidth();
		AppUtils.logDebug("setListLeftPadding", "dw: "+dw);
		// dw is the root view's width; thumbCount columns fit in it and overSpace is the width
		// they leave unused.
		int thumbCount = (dw/AppUtils.dpToPx(getActivity(), thumbSize));
				
		int overSpace = (dw%AppUtils.dpToPx(getActivity(), thumbSize));
		int padding = 0;
		int res = 0;
		// With one column or none there are no gaps, so the spare width is halved to center the
		// column.
		if(thumbCount<=1){
			padding = 0;
			res =  overSpace/2;
		}
		else{
			padding = overSpace/(thumbCount-1); 
			res = (overSpace%(thumbCount-1))/2;
		}
		// Example: width 1080 px and 200 px columns give 5 columns and 80 px spare; spacing starts
		// at 80/4 = 20 and padding at 0, and each pass lowers spacing by 1 and raises padding by
		// (5-1)/2 = 2, ending at spacing 13 and padding 14. Even column counts add an extra 1 to
		// padding every other pass.
		boolean oneForOne = true;
		while (padding > res) {
			padding-=1;
			res+=((dw/AppUtils.dpToPx(getActivity(), thumbSize))-1)/2;
			if (thumbCount%2 == 0){
				if (oneForOne){res+=1; oneForOne = false;} else oneForOne = true;
			}
		}
		AppUtils.logInfo("padding", "left_padding: "+res+" dw: "+dw+" padding: "+padding);
		// Spacing and the saved scroll position are applied here as side effects, so callers only
		// use the returned left padding.
		grid.setHorizontalSpacing(padding);
		grid.setVerticalSpacing(padding/2);
		grid.setSelection(firstVisible);
		grid.invalidate();
		return res;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // Saved before the layout changes; computeLeftPadding restores it.
	    firstVisible= grid.getFirstVisiblePosition();

	    final Runnable setNewLeftPadding = new Runnable() {
	    	public void run() {
				if (getActivity() != null && isAdded()){
					AppUtils.logDebug("setColumnWidth", "Column: "+AppUtils.dpToPx(getActivity(), thumbSize));
					grid.setColumnWidth(AppUtils.dpToPx(getActivity(), thumbSize));
				}
				applyLeftPadding(R.id.userscreations_gridview);
			}
	    };
	    
	    // Posted so the column width and padding are recomputed later on the UI thread instead of
	    // inside this callback.
	    grid.post(setNewLeftPadding);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppUtils.logDebug("onCreateOptionsMenu","fragment");
		inflater.inflate(R.menu.userscreations_menu, menu);
        sizeMenuItem=menu.findItem(R.id.userscreations_change_size);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	// action 0 cycles through the sizes, 1 shrinks, 2 enlarges
	private void changeThumbSize(int action) {
        AppUtils.logDebug("UserCreations", "ENTRO HEREEEEEE");
	
		// Sizes run 60, 80, 100, 160, 280 dp. Cycling wraps from 280 to 60, shrinking at 60 or
		// enlarging at 280 changes nothing, and any unlisted stored size becomes 60; e.g. 100 with
		// action 1 gives 80.
		boolean dont_change = false;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = sharedPref.edit();
		switch (action) {
		case 0: 
			if(thumbSize == 60)
				thumbSize = 80;
			else if(thumbSize == 80)
				thumbSize = 100;
			else if(thumbSize == 100)
				thumbSize = 160;
			else if(thumbSize == 160)
				thumbSize = 280;
			else if(thumbSize == 280)
				thumbSize = 60;
			else 
				thumbSize = 60;
			break;
		case 1:
			if(thumbSize == 60)
				dont_change=true;
			else if(thumbSize == 80)
				thumbSize = 60;
			else if(thumbSize == 100)
				thumbSize = 80;
			else if(thumbSize == 160)
				thumbSize = 100;
			else if(thumbSize == 280)
				thumbSize = 160;
			else
				thumbSize = 60;
			break;
		case 2:
			if(thumbSize == 60)
				thumbSize = 80;
			else if(thumbSize == 80)
				thumbSize = 100;
			else if(thumbSize == 100)
				thumbSize = 160;
			else if(thumbSize == 160)
				thumbSize = 280;
			else if(thumbSize == 280)
				dont_change=true;
			else 
				thumbSize = 60;
			break;
		default: return;
		}
		// On a change the size is saved with commit, pushed to the adapter so new cells use it,
		// and the grid returns to the top before padding is recomputed and a page is requested.
		if (!dont_change) {
			editor.putInt("thumbSize", thumbSize);
			editor.commit();
			adapter.setThumbSize(thumbSize);
			if (grid == null) AppUtils.logInfo(TAG, "gv null");
		grid.setColumnWidth(AppUtils.dpToPx(getActivity(), thumbSize));
			firstVisible=0;
			applyLeftPadding(R.id.userscreations_gridview);
			reloadFirstPage();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppUtils.logDebug("onOptionsItemSelected","fragment");
		int itemId = item.getItemId();

        AppUtils.logDebug("UserCreations", "item: " + item.toString());
        AppUtils.logDebug("UserCreations", "itemID: " + itemId);

		if (itemId == R.id.userscreations_change_size) {
			changeThumbSize(0);

		} 
		// The size item is handled above but still passed to super, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	private void clearAdapter() {
		AppUtils.logDebug("clearAdapter","fragment");
		// getInstance with false returns the live adapter if there is one, so loaded items stay;
		// this only reattaches it to the grid and refreshes both adapters.
		adapter = UserCreationsAdapter.getInstance(getActivity(), noDataTask, false);
		grid.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		if (CreationsPagerAdapter.getInstance() != null) 
			CreationsPagerAdapter.getInstance().notifyDataSetChanged();
	}
	
	/**
	 * loadNextPage fetches whatever page the adapter's counter holds, so page 1 is requested only
	 * for a new or reset adapter.
	 */
	public synchronized void reloadFirstPage() {
		AppUtils.logDebug("getFirstPage","fragment");
		clearAdapter();
		adapter.loadNextPage();
	}

	@Override
	public void setProgressEnabled(boolean isEnabled) {
		// grid is null until onCreateView has run.
		if (grid != null)
			grid.setEnabled(isEnabled);
	}

	@Override
	public void prepareMenu(Menu menu, boolean show) {
		AppUtils.logDebug("showHideMenu",menu+" ! "+menu.findItem(R.id.userscreations_change_size));
        // sizeMenuItem is null until onCreateOptionsMenu runs.
        if (sizeMenuItem!=null) {
            sizeMenuItem.setVisible(show);
        }
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Clearing the shared instance makes the next fragment build an adapter bound to its
            // own activity.
            adapter.release();
        }
    }
}
