/*
 * Fills an option grid with animation items fetched page by page from a cached JSON feed, and
 * turns the chosen item into an animation id and kind in the result intent. onCreate sets the
 * thumb size and an empty adapter before the base onCreate builds the grid and calls loadItems.
 * loadItems and loadMore start threads running loadRunnable, which fetches one page through
 * fetchAnimations and appends its items with addItemWithMedia. The page, loading and generation
 * fields are shared between the UI thread and these workers and are accessed under the activity's
 * lock.
 */
package com.obvotra.components.optionlist;

import android.content.Intent;
import android.os.Bundle;

import com.obvotra.components.R;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.fragments.LazyGridFragment;
import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.utils.VideoPreviewListener;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnimationOptionListActivity extends OptionListActivity {

	
	/**
	 * Next page number to fetch; loadItems resets it to 1 and a worker advances it after each
	 * non-empty page.
	 */
	private int page;
	/**
	 * Cleared once a page comes back empty or fails, so later loadMore threads return at once
	 * until loadItems sets it again.
	 */
	private boolean loading;
	/**
	 * Bumped by each loadItems; a worker whose snapshot no longer matches drops its page, for
	 * example when a search is submitted while page 3 of the plain list is still loading.
	 */
	private int generation;
	protected boolean online = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setThumbSize(100, 100);
		setLoadingResource(R.drawable.no_thumb);

		Intent i = getIntent();
		if (i != null) {
			online = i.getBooleanExtra("online", false);
		}
		
		// Must run before super.onCreate, which attaches the adapter only if it is non-null and
		// then calls loadItems to append to it.
		refreshAdapter();
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void refreshAdapter() {

		String [] ids = new String [0];
		String [] previews = new String[0];
        String [] medias = new String[0];
		String [] names = new String[0];
		boolean [] locks = new boolean[0];
        // Replaces the adapter with an empty one, so a reset or new search starts from nothing and
        // later pages are appended to this adapter.
        setItemsWithMedia(getString(R.string.choose_animation), ids, names, medias, previews, locks);

		// Runs after the new adapter exists but before super.refreshAdapter puts it on the grid.
		onItemsReady();
		
		super.refreshAdapter();

	}

    protected abstract void onItemsReady();

	protected String toPreviewUrl(String effectid) {
		
		// An empty id yields "None", which the adapter shows as the empty-resource thumbnail
		// instead of loading a URL.
		if (!effectid.equals("")) {
			
			return buildPreviewUrl(effectid);
			
		} else {
			
			return "None";
			
		}
		
	}

    protected String toMediaUrl(String effectid) {

        // A null or empty id also yields "None", so the item has no media URL.
        if (effectid == null || effectid.equals("")) {

            return "None";

        } else {

            return buildMediaUrl(effectid);

        }

    }

    protected abstract String buildPreviewUrl(String effectid);
    protected abstract String buildMediaUrl(String effectId);

	private AnimationItem[] fetchAnimations(int page) {
		
		// One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
		Long ttl = 86400000L;
		CachedXmlLoader cachedXmlLoader = new CachedXmlLoader(getBaseContext());
        String url = buildPageUrl(page);
        // In search mode, the URL is the two parts from buildSearchUrls with the page number
        // placed between them.
        if (searchActive) {
            String [] urls =  LazyGridFragment.buildSearchUrls(this, encodedQuery, "animations");
            url = urls[0]+page+urls[1];
        }
		String s = cachedXmlLoader.loadXml(url, ttl);
		
		AnimationItem[] animations = null;

		try {

			JSONObject jsonObj = AppUtils.parseJsonObject(s);

			// Loading animations with jsonresponse
			JSONArray data = jsonObj.getJSONArray("data");
			// An empty data array gives a zero-length result and any exception gives null; either
			// one makes the worker clear loading and stop paging.
			if (data != null && data.length() != 0) {
				
				AppUtils.logDebug("OptionListAnimation", "data.length() = " + data.length());
				
				// Sized to the full data length. Entries skipped in search mode, or whose parsing
				// failed, stay null and are skipped by loadRunnable.
				animations = new AnimationItem[data.length()];

				for (int i = 0; i < data.length(); i++) {
					
                    try {

                        if (!searchActive || data.getJSONObject(i).optString("app").equals("animations")) {

                            String name = data.getJSONObject(i).optString("title");

                            String effid = data.getJSONObject(i).optString("effid");

                            boolean locked = false;
                            try {
                                // optString gives "" for a missing tag, so only an exact "free"
                                // tag leaves the item unlocked.
                                if (data.getJSONObject(i).optString("tag").equals("free")) locked = false;
                                else locked = true;
                            } catch (JSONException ex) {
                                // without a tag the animation stays unlocked
                            }

                            animations[i] = new AnimationItem(name, effid, locked);

                        }

                    } catch (JSONException e) {
                        AppUtils.logException(e);
                    }

				}
				
			} else {
				AppUtils.logError("getFrame", "Error getting data xml");
				animations = new AnimationItem[0];
			}


		} catch (Exception ex) {
			AppUtils.logException(ex);
			animations = null;
		}

		return animations;

	}

    protected abstract String buildPageUrl(int page);


    @Override
    protected void onItemSelected(MediaItem selection, int position, Intent data) {

        if (!online) {

            int anim_id = 0;
            int anim_kind = 0;
            // Maps offline ids to an animation id and kind: for example, id "4" gives anim 2, kind
            // 0, and id "9" gives anim 9, kind 1. Ids without a case keep 0 and 0.
            switch (Integer.parseInt(selection.id)) {

                case 1:
                    anim_id=0;
                    anim_kind=0;
                    break;

                case 2:
                    anim_id=1;
                    anim_kind=0;
                    break;

                case 3:
                    anim_id=3;
                    anim_kind=0;
                    break;

                case 4:
                    anim_id=2;
                    anim_kind=0;
                    break;

                case 5:
                    anim_id=4;
                    anim_kind=0;
                    break;

                case 8:
                    anim_id=5;
                    anim_kind=0;
                    break;

                case 9:
                    anim_id=9;
                    anim_kind=1;
                    break;

                case 10:
                    anim_id=10;
                    anim_kind=1;
                    break;

                case 11:
                    anim_id=11;
                    anim_kind=1;
                    break;

                case 12:
                    anim_id=12;
                    anim_kind=1;
                    break;


            }

            // The base click handler passes this intent to setResult after this method returns.
            data.putExtra("selected_anim_id", anim_id);
            data.putExtra("selected_anim_kind", anim_kind);

        }

    }


	@Override
	public synchronized void loadItems() {
		generation++;
		page = 1;
		loading = true;
        new Thread(loadRunnable).start();
	}
	

	@Override
	public synchronized void loadMore() {

		// Leaves page and loading unchanged; the adapter calls it when it draws the last position,
		// and the worker reads the current page under the lock.
		new Thread(loadRunnable).start();
		
	}
	
	private Runnable loadRunnable = new Runnable() {
		
		@Override
		public synchronized void run() {
			
            int gen;
            int currentPage;
            // Takes a snapshot under the lock so that the slow fetch runs without holding it.
            synchronized (AnimationOptionListActivity.this) {
                if (!loading) return;
                gen = generation;
                currentPage = page;
            }

            AnimationItem[] animations = fetchAnimations(currentPage);

            synchronized (AnimationOptionListActivity.this) {

                if (gen != generation) return;

                if (animations != null && animations.length > 0) {

                    for (int i = 0; i < animations.length; i++) {
                        AnimationItem animation = animations[i];

                        // Only items with a non-empty effect id become grid entries.
                        if (animation != null && animation.effectId != null && !animation.effectId.equals("")) {

                            addItemWithMedia(animation.name, toPreviewUrl(animation.effectId), toMediaUrl(animation.effectId),
                                    animation.effectId, animation.locked);

                        }

                    }
                    AnimationOptionListActivity.this.page++;

                } else {
                    loading = false;
                }

            }

		}
		
	};

	@Override
	public void bindHolder(OptionListAdapter.ViewHolder holder, MediaItem selected) {
		
        //OnClickListener - VIDEO .
        AppUtils.logDebug("OptionListAnimation", "stOnClickListener");

        // Resets the recycled video view's tag before a preview listener for this item's media URL
        // is attached.
        holder.video.setTag("");
        holder.image.setOnClickListener(new VideoPreviewListener(this, selected.mediaUrl, holder.image,
                holder.video, holder.playIcon, holder.progressWheel));


        AppUtils.logDebug("OptionListAnimation", "selected.media_url: "+selected.mediaUrl+", selected.id: "+selected.id);



    }

	@Override
	public String getListType() {
		// The base adapter compares against this value to inflate the play icon and video view.
		return "OptionListAnimation";
	}


    static class AnimationItem {

        public String name;
        public String effectId;
        public boolean locked;

        AnimationItem(String name, String effectId, boolean locked) {

            this.name = name;
            this.effectId = effectId;
            this.locked = locked;

        }

        @Override
        public boolean equals(Object anim) {

            String otherId = ((AnimationItem) anim).effectId;
            return this.effectId == null ? otherId == null : this.effectId.equals(otherId);

        }

    }

}
