/*
 * An abstract option-list screen that pages audio entries from a server JSON feed on background
 * threads and shows each as a row that plays a preview when tapped. refreshAdapter resets the list
 * to an optional default row plus subclass extras. loadItems starts a fresh load by bumping a
 * generation counter and resetting the page, while loadMore fetches the next page. Every worker
 * snapshots the generation and page under the activity lock and drops its results if a newer load
 * began meanwhile. Preview listeners created while binding rows are kept and released in
 * onDestroy, and subclasses supply the default audio, category icons and extra rows.
 */
package com.obvotra.components.optionlist;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.obvotra.components.AppResources;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.fragments.LazyGridFragment;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.AudioPreviewListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class AudioOptionList extends OptionListActivity{

	protected static final String[] genres = {"Ambient", "Children", "Christmas", "Classical", "Country", "Horror", "Instrumental", "Jazz", "Misc", "Newyear", "Rock", "Romantic", "Sfx", "Folk"};

	/** Every preview listener the rows were given; their players are released with the screen. */
	private final List<AudioPreviewListener> previews = new ArrayList<AudioPreviewListener>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setColumnWidth(200);
		setThumbSize(80, 100);
		refreshAdapter();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void refreshAdapter() {
		String[] ids = {};
		String[] album_urls = {};
		String[] names = {};
		boolean[] locks = {};
		// Passes empty arrays, so the list holds only what is added below until pages load.
		setItems(getString(AppResources.StringIds.chooseaudio), ids, names, album_urls, locks);

		AppUtils.logDebug("OptionListAudioAbs", "def audio " + getDefaultAudio());

        // An empty default audio means no default row is added.
        if (!getDefaultAudio().equals("")) {
			// The "audio_default" marker is what bindHolder matches to play the default preview.
			addItem("Default", "audio_default", getDefaultAudio(), false);
		}
		addExtraItems();
		super.refreshAdapter();
	}
	
	/**
	 * For example, id "42" gives the CDN address ending "/cdn/images/pa_audio_previews/42.mp3". An
	 * empty id gives the "audio_no_play" marker, which bindHolder shows as a no-audio icon without
	 * a click action.
	 */
	private String previewPath(String id) {
		return (!id.equals("")) ?
			ServerManager.getCdnServer(this) + "/cdn/images/pa_audio_previews/" + id + ".mp3" :
			"audio_no_play";
	}

	static class AudioEntry {
		public String name;
		public String id;
		public String category;
		public boolean locked;
		AudioEntry(String name, String id, String category, boolean locked) {
			this.name = name;
			this.id = id;
			this.category = category;
			this.locked = locked;
		}
		public boolean equals(Object o) {
			return (id == ((AudioEntry) o).id);
		}
	}

    /**
     * page is the next page to fetch, loading says whether more pages may exist, and generation
     * rises with each loadItems so workers from an older load discard their results.
     */
    private int page;
    private boolean loading;
    private int generation;

    /**
     * Returns an empty array when "data" is empty and null when loading or parsing throws. Slots
     * for skipped or unparsable entries stay null.
     */
    private AudioEntry[] fetchAudios(int page) {
		Long ttl = (long) 24 * 60 * 60 * 1000; //1 day
        CachedXmlLoader xmlLoader = new CachedXmlLoader(getBaseContext());

        String url = ServerManager.getApiServer(this) +
                "/json/pixanimator_audios/" + page +
                "&lang=" +
                AppUtils.getLocaleCode(this);

        if (searchActive) {
            // The search URL comes split in two around the page number.
            String[] urls = LazyGridFragment.buildSearchUrls(this, encodedQuery, "audios");
            url = urls[0] + page + urls[1];
        }

		String xml = xmlLoader.loadXml(url, ttl);
		AudioEntry[] album_titles = null;
		JSONArray data;
		String errorLabel = "data";
		int length;

		try {
			JSONObject jsonObject = AppUtils.parseJsonObject(xml);
			data = jsonObject.getJSONArray(errorLabel);
			length = data.length();

			if (data == null || length == 0) {
				AppUtils.logError("getFrame","Error getting " + errorLabel + " xml");
				album_titles = new AudioEntry[0];
			} else {
				album_titles = new AudioEntry[length];
				for (int i = 0; i < length; i++) {
					try {
						// Search results can include other apps; those slots are left null.
						if (searchActive && !data.getJSONObject(i).optString("app").equals("audios"))
							continue;

						String name = data.getJSONObject(i).optString("title");
						String id = data.getJSONObject(i).optString("effid");
						String category = data.getJSONObject(i).optString("category");
						// Any entry not tagged "free" is locked.
						boolean locked = !data.getJSONObject(i).optString("tag").equals("free");
						album_titles[i] = new AudioEntry(name, id, category, locked);
					} catch (JSONException e) {
						AppUtils.logException(e);
					}
				}

			}
		} catch (Exception e) {
			AppUtils.logException(e);
			album_titles = null;
		}
		return album_titles;
	}

	@Override
	protected void onItemSelected(MediaItem selection, int position, Intent data) {
		data.putExtra("selected_media", selection.mediaUrl);
	}

	private Runnable loadRunnable = new Runnable()
	{
		public synchronized void run(){
			int gen;
			int p;
			synchronized (AudioOptionList.this) {
				gen = generation;
				p = page;
			}
			// The fetch runs outside the activity lock, so loadItems and loadMore are not blocked
			// by network work.
			if (loading) {
				AudioEntry[] audios = fetchAudios(p);

				synchronized (AudioOptionList.this) {
					// A loadItems call during the fetch makes this page stale, so it is dropped
					// without advancing page.
					if (gen != generation) return;
					if (audios != null && audios.length > 0) {
						for (int i=0; i < audios.length; i++) {
							AudioEntry a = audios[i];
							// Null slots and entries with an empty id are skipped.
							if (a != null && !a.id.equals("")) {
								addItemWithMedia(a.name, previewPath(a.id), a.category, a.id, a.locked);
							}
						}
						page+=1;
					} else {
						// An empty or failed page stops paging; later loadMore threads do nothing
						// until loadItems sets loading again.
						loading = false;
					}
				}
			}
		}
	};

	@Override
	public synchronized void loadItems() {
		// Bumping the generation invalidates any worker still fetching for the previous list.
		generation++;
		page = 1;
		loading = true;
		(new Thread(loadRunnable)).start();
	}

	@Override
	public synchronized void loadMore() {
		(new Thread(loadRunnable)).start();
	}
	
	@Override
	public void bindHolder(final OptionListAdapter.ViewHolder holder, MediaItem selected) {
		if (selected.imageUrl.startsWith("audio_no_play")) {
			holder.image.setImageResource(AppResources.DrawableRes.no_audio);
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.image.setOnClickListener(null);
		} else if (selected.imageUrl.startsWith("audio_default")) {
            int audio_draw = getCategoryDrawable("Misc");
			holder.image.setImageResource(AppResources.DrawableRes.audio_misc);
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.image.setOnClickListener(preview(new AudioPreviewListener(previewPath(getDefaultAudio()), holder.image, audio_draw)));
		} else {
			int audio_draw = getCategoryDrawable(selected.mediaUrl);
			holder.image.setImageResource(audio_draw);
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.image.setOnClickListener(preview(new AudioPreviewListener(selected.imageUrl, holder.image, audio_draw)));
		}
	}

	/**
	 * Registers the listener so onDestroy can release its player.
	 */
	private AudioPreviewListener preview(AudioPreviewListener listener) {
		previews.add(listener);
		return listener;
	}

	@Override
	protected void onDestroy() {
		for (AudioPreviewListener listener : previews) listener.release();
		super.onDestroy();
	}

	@Override
	public String getListType() {
		return "OptionListAudio";
	}

	protected abstract String getDefaultAudio();
	public abstract int getCategoryDrawable(String category);
    protected abstract void addExtraItems();

}
