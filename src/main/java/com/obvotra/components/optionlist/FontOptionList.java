/*
 * Builds a paged, server-backed font chooser on OptionListActivity, with the same
 * generation-guarded background loading as the audio list. Each page of fonts is fetched as JSON,
 * turned into entries and added with a CDN JPEG preview. Fonts whose notsupported list contains
 * the device locale are added through the addItem variant that takes an extra true flag. Two
 * static helpers are shared with the preset list: one matches a locale against a comma-separated
 * list, and the other picks a default font id per locale.
 */
package com.obvotra.components.optionlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obvotra.components.AppResources;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.fragments.LazyGridFragment;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FontOptionList extends OptionListActivity {

	/**
	 * One parsed font record; notSupported is the raw comma-separated list of locales taken from
	 * the server.
	 */
	static class FontEntry {
		public String name;
		public String id;
		public String notSupported;
		public boolean locked;

		FontEntry(String name, String id, String notSupported, boolean locked) {
			this.name = name;
			this.id = id;
			this.notSupported = notSupported;
			this.locked = locked;
		}
		public boolean equals(Object o) {
			return (id == ((FontEntry) o).id);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setThumbSize(300,100);
		setLoadingResource(AppResources.DrawableRes.white_preset);
		refreshAdapter();
		// Captured once at creation; the loader compares it against each font's notsupported list.
		currentLocale = AppUtils.getLocaleCode(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void refreshAdapter() {
		String[] ids = new String[]{};
		String[] album_urls = new String[]{};
		String[] names = new String[]{};
		boolean[] locks = new boolean[]{};
		setItems(this.getString(AppResources.StringIds.choose_font), ids, names, album_urls, locks);
		super.refreshAdapter();
	}

	/**
	 * Matches only exact entries of the comma-split list, with no trimming: ("ja", "th,ja") is
	 * true but ("ja", "th, ja") is false. An empty list matches no non-empty locale.
	 */
	public static boolean isLocaleUnsupported(String locale, String notsupported) {
		String[] ns_langs = notsupported.split(",");

		if (ns_langs == null || ns_langs.equals("")) return false;

		for (String lang: ns_langs) {
			if (locale.equals(lang)) return true;
		}
		return false;
	}

	/**
	 * Maps the device locale to a default font id: "kr" gives "106", "th" gives "104", "zh", "cn"
	 * or "ja" give "105", and anything else gives "9". createDefaultPreset uses this.
	 */
	public static String getFontIdForLocale(Context c) {
		String locale = AppUtils.getLocaleCode(c);
		if (locale.equals("kr")) {
			return "106";
		} else if (locale.equals("th")) {
			return "104";
		} else if (locale.equals("zh") || locale.equals("cn") || locale.equals("ja")) {
			return "105";
		} else {
			return "9";
		}
	}
	
	/**
	 * Font previews are JPEGs on the CDN keyed by font id; an empty id yields the marker "None".
	 */
	private String previewPath(String id) {
		return (!id.equals("")) ?
			ServerManager.getCdnServer(this) + "/cdn/images/font_previews/" + id + ".jpg" :
			"None";
	}

	/**
	 * page, loading and generation follow the same locking rules as the other option lists.
	 * currentLocale is set in onCreate.
	 */
	private int page;
    private boolean loading;
    private int generation;
	private String currentLocale;

	/**
	 * Fetches one page, cached for a day. Returns the entries, an empty array once the data array
	 * is empty, or null on failure; rows skipped in search mode leave null slots.
	 */
	private FontEntry[] fetchFonts(int page) {
		Long ttl = (long) 24 * 60 * 60 * 1000; //1 day
		CachedXmlLoader xmlLoader = new CachedXmlLoader(getBaseContext());

		String errorLabel = "data";
		FontEntry[] fonts = null;

		String lang = AppUtils.getLocaleCode(this);

		// All Chinese and Japanese locales request the "zh" listing, e.g. "ja" becomes lang=zh.
		if (lang.equals("cn") || lang.equals("zh") || lang.equals("ja")) {
			lang = "zh";
		}

		String url = ServerManager.getApiServer(this) +
				"/json/fonts/" + page +
				"?lang=" + lang;

        if (searchActive) {
            String[] urls = LazyGridFragment.buildSearchUrls(this, encodedQuery, "fonts");
            url = urls[0] + page + urls[1];
        }

		String response = xmlLoader.loadXml(url, ttl);
		AppUtils.logInfo("font","response " + response);
		JSONObject jsonObject;
		int length;
		JSONArray data;

		try {
			jsonObject = AppUtils.parseJsonObject(response);
			data = jsonObject.getJSONArray(errorLabel);
			length = data.length();
			
			if (data == null || length == 0) {
				AppUtils.logError("getFont", "Error getting " + errorLabel + " xml");
				fonts = new FontEntry[0];
			} else {
				fonts = new FontEntry[length];
				for (int i = 0; i < length; i++) {
					try {
						// In search mode, only rows whose app field is "fonts" are kept.
						if (searchActive && !data.getJSONObject(i).optString("app").equals("fonts"))
							continue;

						String name = data.getJSONObject(i).optString("title");
						String id = data.getJSONObject(i).optString("effid");
						// Holds the locales this font cannot render; isLocaleUnsupported checks it
						// when the row is added.
						String ns = data.getJSONObject(i).optString("notsupported");
						boolean locked = !data.getJSONObject(i).optString("tag").equals("free");
						fonts[i] = new FontEntry(name, id, ns, locked);
					} catch (JSONException e) {
						AppUtils.logException(e);
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e);
			fonts = null;
		}
		return fonts;
	}

	/**
	 * Same pattern as the other loaders: snapshot page and generation, fetch outside the lock, and
	 * apply the results only while the generation still matches.
	 */
	private Runnable loadRunnable = new Runnable()
	{
		public synchronized void run(){
			int gen;
			int p;
			synchronized (FontOptionList.this) {
				gen = generation;
				p = page;
			}
			if (loading) {
				FontEntry[] fonts = fetchFonts(p);

				synchronized (FontOptionList.this) {
				if (gen != generation) return;
				if (fonts != null && fonts.length > 0) {
					for (int i=0; i < fonts.length; i++) {
						FontEntry f = fonts[i];
						if (f != null && !f.id.equals("")) {
							if (isLocaleUnsupported(currentLocale, f.notSupported)) {
								addItem(f.name, previewPath(f.id), f.id, f.locked,true);
							} else {
								addItem(f.name, previewPath(f.id), f.id, f.locked);
							}
						}
					}
					page+=1;
				} else {
					loading = false;
				}
				}
			}
		}
	};
	
	@Override
	public synchronized void loadItems() {
		// Incrementing generation makes any fetch still running for the previous load drop its
		// results.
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
	protected void onItemSelected(MediaItem selection, int position, Intent data) {
		data.putExtra("selected_warning", selection.withWatermark);
	}

	@Override 
	public void bindHolder(final OptionListAdapter.ViewHolder holder, MediaItem selected) { 
		holder.textFrame.setVisibility(View.GONE); 
	}

	@Override
	public String getListType() {
		return "OptionListFonts";
	}
}
