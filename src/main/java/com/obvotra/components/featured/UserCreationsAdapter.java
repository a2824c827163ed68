/*
 * Supplies a paged grid of user creations fetched as JSON from the assets server, keeping one
 * shared instance that the creations fragment reuses. Loading runs on background threads: getView
 * asks for the next page when the last cell is drawn, loadTask fetches and parses one page, and
 * each parsed item is handed to the UI thread, which appends it and refreshes this grid and the
 * pager adapter. A generation counter bumped by reset lets late results from an abandoned load be
 * dropped. Each cell gets a card button whose entries open the author page, the comments page, or
 * the creation's effect.
 */
package com.obvotra.components.featured;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import com.obvotra.components.R;
import com.obvotra.components.activities.BaseDrawerActivity;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.NamedItem;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.EffectSearch;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserCreationsAdapter extends BaseAdapter{

	/**
	 * Appended to only on the UI thread through postAddCreation; reset replaces it with a new list
	 * instead of clearing the old one.
	 */
	public List<FeaturedItem> creations;

    /**
     * Shared instance handed out by getInstance; release sets it back to null so the next call
     * builds a fresh adapter.
     */
    private static UserCreationsAdapter instance = null;

	private LayoutInflater inflater;

    /**
     * Thumbnail size in dp; values above 80 select the larger cell layout that shows a title.
     */
    private int thumbSize;

    private int thumbPixels;

	private Context context;
	
	/**
	 * Set by startLoading and cleared by loadNextPage; while set, it runs on the UI thread after
	 * every appended item.
	 */
	private Runnable finishCallback = null;
	
	/**
	 * Run on the UI thread when a load ends with the list still empty.
	 */
	private Runnable emptyCallback = null;
	
	/**
	 * Next page number to request; advanced after each fetch unless a reset happened meanwhile.
	 */
	private int page = 1;
	
	/**
	 * Cleared when a fetch yields no items, after which loadTask stops fetching until reset sets
	 * it again.
	 */
	private boolean hasMore = true;
	
	/**
	 * Bumped by reset and compared against captured copies to discard work begun before the reset;
	 * volatile because both loader and UI threads read it.
	 */
	private volatile int generation = 0;
	
	/**
	 * Copy of generation taken at the start of the current load, so items and checks from that
	 * load can be matched against later resets.
	 */
	private int loadGeneration = 0;
	
	/**
	 * Serializes loadTask runs so only one page fetch is in progress at a time, even when several
	 * loader threads have been started.
	 */
	protected Object lock = new Object();
	
	/**
	 * Caches a cell's child views in its tag so recycled cells skip the lookups; buttonCard is
	 * null in layouts that lack it.
	 */
	class ViewHolder {
		TextView title;
		ImageView thumbnail;
        LinearLayout buttonCard;
	}
	
	@Override
	public Object getItem(int position) {
		return getCreation(position);
	}
	
	/**
	 * noXml becomes the empty-list callback; the thumbnail size is read once from default shared
	 * preferences under "thumbSize" and converted to pixels here.
	 */
	public UserCreationsAdapter(Context context, Runnable noXml) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		creations = new LinkedList<FeaturedItem>();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        thumbSize = AppUtils.getThumbSize(context, sharedPref, "thumbSize");
        thumbPixels = AppUtils.dpToPx(context, thumbSize);
        this.emptyCallback = noXml;
	}
	
	/**
	 * Builds a new adapter when none exists or when hasNoXml is true; otherwise returns the
	 * existing one, ignoring the new context and callback.
	 */
	public static UserCreationsAdapter getInstance(Activity context, Runnable noXml, boolean hasNoXml) {
		if ((instance==null) || hasNoXml) {
			instance = new UserCreationsAdapter(context, noXml);
		}
		return instance;
	}

	public void addCreation(FeaturedItem item) {
		creations.add(item);
    }
	
	/**
	 * Increments generation so pending items from an earlier load are dropped, and restarts paging
	 * at page 1; synchronized with the page and hasMore updates the loader thread makes.
	 */
	public synchronized void reset() {
		generation++;
		page = 1;
		hasMore = true;
		creations=new LinkedList<FeaturedItem>();
	}

	@Override
	public int getCount() {
		return creations.size();
	}

	public FeaturedItem getCreation(int position) {
		return creations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Each draw of the last cell starts another loader thread; extra threads queue on lock and
     * either fetch the following page or do nothing once hasMore is false.
     */
    @Override @SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// reaching the last item triggers loading of the next page
		if (position >= getCount() - 1) loadNextPage();
		
		AppUtils.logDebug("ucAdapter","thumbsize "+thumbSize);

		ViewHolder holder;

		// Layout params are applied only when a view is inflated, so recycled views keep the size
		// they were built with.
		if (convertView == null) {
			
			AppUtils.logDebug("ucAdapter","enters with thumbsize "+thumbSize);

            // The larger layout has a fixed width, wrap-content height for the title and an image
            // 5 pixels smaller than the cell; e.g. with thumbPixels 200 the cell is 200 wide and
            // the image 195 by 195. Smaller sizes get a square cell filled by the image.
            if (thumbSize > 80) {
                convertView = inflater.inflate(R.layout.creationgrid_md, parent, false);

                convertView.findViewById(R.id.usercreations_frame).setLayoutParams(new AbsListView.LayoutParams(thumbPixels,AbsListView.LayoutParams.WRAP_CONTENT));
                convertView.findViewById(R.id.usercreations_image).setLayoutParams(new LinearLayout.LayoutParams(thumbPixels-5,thumbPixels-5));
            } else {
                convertView = inflater.inflate(R.layout.creationgrid, parent, false);

                convertView.findViewById(R.id.usercreations_frame).setLayoutParams(new AbsListView.LayoutParams(thumbPixels, thumbPixels));
                convertView.findViewById(R.id.usercreations_image).setLayoutParams(new FrameLayout.LayoutParams(thumbPixels, thumbPixels));
            }

            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.usercreations_effName);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.usercreations_image);
            holder.buttonCard = (LinearLayout) convertView.findViewById(R.id.usercreations_button_card);

            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        final FeaturedItem selected = creations.get(position);

        // Entries are rebuilt on every bind so the dialog refers to the item this recycled view
        // now shows.
        if (holder.buttonCard != null) {
            List<NamedItem> list_item_card = new ArrayList<>();

            list_item_card.add(new AuthorItem(context.getString(R.string.by) + " " + selected.author, selected));
            list_item_card.add(new CommentsItem(context.getString(R.string.comments) + " " + selected.comments, selected));

            // The effect entry is offered only when the effect id is non-empty and not the literal
            // text "null".
            if (selected.effectIdValue != null && !selected.effectIdValue.equals("") && !selected.effectIdValue.equals("null")) {
                list_item_card.add(new UseEffectItem(context.getString(R.string.use_effect), selected));
            }
            View.OnClickListener ocl = new CardDialog((Activity)context, list_item_card);
            holder.buttonCard.setOnClickListener(ocl);
        }

        // Only the larger layout shows a title; any failure while setting it is ignored.
        if (thumbSize > 80) {
            try {
                holder.title.setText(selected.title);
            } catch (Exception ignore) {
            }
        }

		// A thumbUrl of "None" shows the bundled no_thumb image; any other URL is loaded with
		// no_thumb as its placeholder.
		if (selected.thumbUrl.equals("None")){
			GlideHelper.loadResourceThumb(convertView.getContext(),
					R.drawable.no_thumb, holder.thumbnail);
		} else {
			GlideHelper.loadImageUrlWithPlaceholder(convertView.getContext(),
					selected.thumbUrl, holder.thumbnail, R.drawable.no_thumb);
		}
	    return convertView;

	}
		
	/**
	 * loadGeneration is captured here on the loader thread, so if reset runs before the UI thread
	 * reaches this item, the item is discarded instead of landing in the new list.
	 */
	void postAddCreation(final FeaturedItem item) {
		final int gen = loadGeneration;
		((Activity)context).runOnUiThread(new Runnable() 	
		{  
			public void run() { 
				if (gen != generation) return;
				addCreation(item);
				notifyDataSetChanged();
				if (CreationsPagerAdapter.getInstance() != null) 
					CreationsPagerAdapter.getInstance().notifyDataSetChanged();
				if (finishCallback != null) finishCallback.run();
		    } 
		} ); 
	}
	
	/**
	 * Returns null when there is no response, the response is empty, or parsing throws; an empty
	 * array when parseJsonArray gives null or no entries; otherwise one slot per entry, left null
	 * where the id is "none" or a getString field throws.
	 */
	private FeaturedItem[] fetchCreations(Context context) {
		// cache lifetime: three hours
		Long ttl = 10800000L;
		
		CachedXmlLoader loader = new CachedXmlLoader(context);
		FeaturedItem[] creations = null;
		
		JSONArray data;
		
		String view_all = "";
		
		AppUtils.logInfo("getUsersCreations", "getting data xml page "+page);
		// loadXml returns its result synchronously, which is why this only runs on loader threads.
		String response = loader.loadXml(ServerManager.getAssetsServer(context) + "/creations.json?" + view_all + "page=" + page, ttl);
		
		// The page advances even after a failed request, except when a reset happened during the
		// request, in which case reset's page 1 is kept.
		synchronized (this) {
			if (loadGeneration == generation) page++;
		}
		
		if (response != null) {
			try {
				if (response.equals(""))
					return creations;
				data = AppUtils.parseJsonArray(response);
				if (data == null || data.length() == 0) {
					AppUtils.logError("getUsersCreations","Error getting data xml page "+page);
					return new FeaturedItem[0];
				}
				creations = new FeaturedItem[data.length()];
				for (int i = 0; i < data.length(); i++) {
					try {
						String id = data.getJSONObject(i).getString("id");	
						String title = data.getJSONObject(i).getString("title");
						String ext = data.getJSONObject(i).getString("ext");
						String url = data.getJSONObject(i).getString("url");
						String author = data.getJSONObject(i).optString("author");
						String other = data.getJSONObject(i).optString("other");
						String app = data.getJSONObject(i).optString("app");
						String link = data.getJSONObject(i).optString("link");
						String comments = data.getJSONObject(i).optString("comments");
						String user_id = data.getJSONObject(i).optString("user_id");
						String effid = data.getJSONObject(i).optString("effid");

						// Entries with id "none" leave their slot null; loadTask skips null slots.
						if ((id == null) || (!id.equals("none")))
							creations[i] = new FeaturedItem(context, id, title, author, other, app, effid, link, ext, url, comments, user_id, thumbSize);
					} catch (JSONException e) {
						AppUtils.logException(e);
					}
					
				}
			} catch (Exception e) {
				AppUtils.logException(e);
				creations = null;
			}
			
		}
		return creations;
	}
	
	/**
	 * Any null or empty result, a failed request included, marks the list exhausted for the
	 * current generation. Afterwards the UI thread runs emptyCallback if the list is still empty,
	 * which the fragment uses to show its refresh control.
	 */
	Runnable loadTask = new Runnable() {
		public void run() {
			synchronized (lock) {
				// Taken inside lock so it belongs to this run; the hasMore update and both
				// UI-thread checks compare against it.
				loadGeneration = generation;
				if (hasMore) {
					FeaturedItem[] crea = fetchCreations(context);
					
					if (crea != null && crea.length > 0) {
						for (FeaturedItem item : crea) {
							if (item != null) postAddCreation(item);
						}
					}
					else {
						synchronized (UserCreationsAdapter.this) {
							if (loadGeneration == generation) hasMore = false;
						}
					}
				}
				
				final int gen = loadGeneration;
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						if (gen == generation && creations.isEmpty() && emptyCallback != null) emptyCallback.run();
					}
				});
			}
		}
	};
	
	/**
	 * Clears finishCallback, so a callback set by startLoading stops running once paging continues
	 * from getView.
	 */
	public synchronized void loadNextPage() {
		finishCallback = null;
		new Thread(loadTask).start();
	}
	
	public synchronized void startLoading(Runnable callback) {
		finishCallback = callback;
		new Thread(loadTask).start();
	}

    /**
     * Only views inflated after this call use the new pixel size.
     */
    public void setThumbSize(int size) {
        thumbSize = size;
        thumbPixels = AppUtils.dpToPx(context, thumbSize);
    }

    public void release() {
        instance = null;
    }

    class UseEffectItem extends NamedItem {

        private FeaturedItem creation;

        public UseEffectItem(String title, FeaturedItem creation) {
            super(title);
            this.creation = creation;
        }

        /**
         * Opens the effect in this activity when the package name matches one of three forms built
         * from creation.app, which needs the context to be a BaseDrawerActivity; otherwise passes
         * it to EffectSearch with that app's icon, logging any failure.
         */
        @Override
        public void clear() {
            // effects of the running app are opened directly, others through the app that owns them
            if (context.getPackageName().equals("com."+creation.app) || context.getPackageName().equals("com."+creation.app+"full") || context.getPackageName().equals("com.obvotra."+creation.app))
                ((BaseDrawerActivity)context).openEffect(creation.effectIdValue);
            else {
                try {
                    EffectSearch.launchEffect(EffectSearch.iconForApp(creation.app), (Activity) context, "", creation.effectIdValue, null);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        }
    }

    class CommentsItem extends NamedItem {

        private FeaturedItem creation;

        public CommentsItem(String title, FeaturedItem creation) {
            super(title);
            this.creation = creation;
        }

        /**
         * Opens the creation's page under "/creations/" on the assets server in a viewer activity;
         * any failure, such as no activity handling the link, is only logged.
         */
        @Override
        public void clear() {
            try {
                Intent featured_intent = new Intent(Intent.ACTION_VIEW);
                featured_intent.setData(Uri.parse(ServerManager.getAssetsServer(context) + "/creations/" + creation.id));
                context.startActivity(featured_intent);
            } catch (Exception e) {
                AppUtils.logError("link", "Cannot open link");
            }
        }
    }

    class AuthorItem extends NamedItem {

        private FeaturedItem creation;

        public AuthorItem(String title, FeaturedItem creation) {
            super(title);
            this.creation = creation;
        }

        /**
         * Opens the author's page keyed by creation.userId in a viewer activity; failures are only
         * logged.
         */
        @Override
        public void clear() {
            try {
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse("http://photoapp.example/user-creations.php?user_id=" + creation.userId));
                context.startActivity(linkIntent);
            } catch (Exception e) {
                AppUtils.logError("link", "Cannot open link");
            }
        }
    }
	
}
