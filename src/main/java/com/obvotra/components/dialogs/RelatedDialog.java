/*
 * Shows a fixed-size dialog holding a grid of related effects that loads page by page through a
 * lazily created RelatedAdapter. The adapter reports back through loadedCallback or retryCallback,
 * which switch between the grid, a spinner and a no-results text. More pages are requested when
 * the last visible cell comes within 19 positions of the end, on each touch-down and after each
 * loaded page. Tapping a cell launches the effect, and detaching from the window clears and drops
 * the adapter.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.adapter.RelatedAdapter;
import com.obvotra.components.download.EffectLoader;
import com.obvotra.components.effects.EffectItem;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.EffectSearch;

/**
 * Dialog showing related effects in a paged grid.
 */
public class RelatedDialog extends Dialog
{

	/**
	 * Created on the first loadMore call, then cleared and set back to null in
	 * onDetachedFromWindow.
	 */
	private RelatedAdapter adapter;

	/**
	 * Starts as the dialog width from resources, then has the grid's padding on both sides
	 * subtracted; it is used as the available width for columns and padding and is passed to the
	 * adapter.
	 */
	private int width;

	private GridView gridView;

	private LinearLayout gridContainer;

	private TextView noXmlDescription;

    private RelativeLayout progressLayout;

	private String effid;

	private String appName;

	/**
	 * The two shorter constructors pass 86400000 here; the value is only forwarded to the adapter.
	 */
	private Long ttl;

	/**
	 * When a page arrives, an empty result (count 0, or -1 if the adapter is gone) switches to the
	 * retry view. Otherwise, if the grid is still near its end and the adapter is not finished,
	 * the next page is requested at once, so pages keep loading until the visible area is filled.
	 */
	private Runnable loadedCallback = new Runnable(){
		@Override
		public void run() {

			AppUtils.logDebug("GOT_XML", "Entro");
	        gridContainer.setVisibility(View.VISIBLE);
	        noXmlDescription.setVisibility(View.GONE);
	        progressLayout.setVisibility(View.GONE);

            int count = -1;
            boolean end = true;
            if (adapter != null) {
                count = adapter.getCount();

                AppUtils.logDebug("RelatedDialog", "adapter.getCount(): " + adapter.getCount());
                end = adapter.isFinished();

                adapter.notifyDataSetChanged();
            }

            if (count <= 0)
                retryCallback.run();

            // Example: with 40 items and cell 25 the last one visible, 25 >= 40 - 19 = 21 holds,
            // so another page is requested.
            if (isNearEnd(count) && !end && count > 0) {
                loadMore();
            }
		}};

	/**
	 * Hides the grid and spinner and shows the no-results description in their place.
	 */
	private Runnable retryCallback = new Runnable(){
		@Override
		public void run() {
			AppUtils.logDebug("NO_XML", "Entro");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                AppUtils.logDebug("RelatedDialog", "Showing retry");
            }
			gridContainer.setVisibility(View.GONE);
	        noXmlDescription.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
		}
	};

	public RelatedDialog(Activity activity, String effid, String app_name){
		this(activity, effid, app_name, null, Long.valueOf(86400000L), null);
	}

    public RelatedDialog(Activity activity, String effid, final String app_name,
                         final String query, Long ttl,
                         final EffectLoader effidParser) {
        super(activity);

        // Window features must be set before setContentView below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContentView(R.layout.related_dialog);

        setOwnerActivity(activity);
        this.ttl = ttl;
        this.effid = effid;
        this.appName = app_name;

        width = Math.round(activity.getResources().getDimension(R.dimen.relatedEffects_width));
        int dialog_height = Math.round(activity.getResources().getDimension(R.dimen.relatedEffects_height));
        int gridview_padding = Math.round(activity.getResources().getDimension(R.dimen.relatedEffects_gridviewPadding));
        int thumb_dp = AppUtils.dpToPx(activity, 100);

        AppUtils.logDebug("RelatedDialog", "dialog_size: " + width  + ", thumb_dp: " + thumb_dp);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, dialog_height);
        findViewById(R.id.root).setLayoutParams(params);
        // For example, a 300 px dimension with 10 px padding leaves 280 px for the grid.
        width -= gridview_padding * 2;

        noXmlDescription = (TextView)findViewById(R.id.related_noXmlDescription);
        gridContainer = (LinearLayout)findViewById(R.id.gridview_container);
        progressLayout = (RelativeLayout)findViewById(R.id.progress);

        gridView = (GridView)findViewById(R.id.related_gridview);

        if (AppConfig.sdkVersion <= 10)
            gridView.setClipToPadding(true);
        else
            gridView.setClipToPadding(false);

        // Columns are at most 100 dp wide; if the grid is narrower, the column width and thumb_dp
        // both become the whole width, so a single column fills it and the padding below is
        // computed from that size.
        if (width > thumb_dp)
            gridView.setColumnWidth(thumb_dp);
        else {
            gridView.setColumnWidth(width);
            thumb_dp = width;
        }
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.NO_STRETCH);

        int[] lrp = AppUtils.computeThumbPadding(width, thumb_dp);

        // lrp[0] sets the left padding and, halved and capped at 20 dp, the top and bottom
        // padding; lrp[1] sets horizontal spacing and, halved, vertical spacing.
        gridView.setPadding(lrp[0], Math.min(lrp[0]/2, AppUtils.dpToPx(activity, 20)), 0, Math.min(lrp[0]/2, AppUtils.dpToPx(activity, 20)));
        gridView.setHorizontalSpacing(lrp[1]);
        gridView.setVerticalSpacing(lrp[1]/2);
        gridView.invalidate();

        // Returning false leaves the event to the GridView, so scrolling and item clicks still
        // work while each touch-down near the end requests another page.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();

                switch (eventaction ) {
                    case MotionEvent.ACTION_DOWN:
                        // last page visible
                        if (adapter!=null && isNearEnd(adapter.getCount())) {

                            AppUtils.logDebug("RelatedDialog", "last page visible AdapterCount: " + gridView.getCount());
                            AppUtils.logDebug("RelatedDialog", "last page end: " + adapter.isFinished());

                            if (!adapter.isFinished())
                                loadMore();
                        }
                        break;
                }
                return false;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                EffectItem lao = (EffectItem)adapter.getItem(position);
                try{
                    // The effect opens through the query and parser and the dialog closes only
                    // when the query is non-empty, a parser was given and the tapped item's icon
                    // matches this app's icon; otherwise the effect is opened by icon and effect
                    // id.
                    if (query!= null && !query.equals("") && effidParser != null && EffectSearch.iconForApp(app_name) ==  lao.appiconRes){

                        EffectSearch.launchEffect(0, getOwnerActivity(), query, Integer.toString(lao.effectId),effidParser);
                        dismiss();

                    }else{
                        EffectSearch.launch(lao.appiconRes, getOwnerActivity(), Integer.toString(lao.effectId));
                    }

                }catch(Exception e){
                    AppUtils.logException(e);
                    dismiss();
                }
            }
        });

        // show() calls loadMore again; by then the adapter exists, so only startLoading runs.
        loadMore();
    }

    public RelatedDialog(Activity activity, String effid, String app_name,
                         String query, final EffectLoader effidParser){
        this(activity, effid, app_name, query, Long.valueOf(86400000L), effidParser);
    }

    private Boolean isNearEnd(int count)
    {
        // True when the last visible position lies within the final 19 positions, e.g. count 20
        // gives a limit of 1.
        return gridView.getLastVisiblePosition() >= count - 1 - 18;
    }

    private void loadMore() {
        // The first call shows the spinner and creates and attaches the adapter before loading
        // starts.
        if (adapter == null) {
            progressLayout.setVisibility(View.VISIBLE);
            gridContainer.setVisibility(View.GONE);
            noXmlDescription.setVisibility(View.GONE);

            initAdapter();
        }
        adapter.startLoading();
    }

	@Override
	public void onDetachedFromWindow() {
        // Dropping the adapter means a later loadMore would build a new one from scratch.
        if(adapter!=null){
            adapter.clear();
            adapter=null;
        }
		dismiss();
		super.onDetachedFromWindow();
	}

	private void initAdapter()
	{
		if (adapter == null) {
            adapter = new RelatedAdapter(getOwnerActivity(), effid, width, 100, ttl, appName, true, retryCallback, loadedCallback);
        }

		if(adapter!=null){

			// Attaching the adapter to the grid is what makes loaded items appear.
			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

        AppUtils.logDebug("RelatedDialog", "related_adapter: " + adapter.toString());
	}

  @Override
  public void show(){
      super.show();

      loadMore();
  }

}
