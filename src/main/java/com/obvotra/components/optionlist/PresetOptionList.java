/*
 * Builds a paged chooser of text-style presets fetched from the server. Each preset bundles font,
 * colour, stroke, shadow, gloss, alignment and transparency settings, all kept as strings.
 * refreshAdapter resets a parallel presetList and, when hasDefaultPreset allows, puts a locally
 * built default first, so adapter positions match presetList indices. The background runnable
 * fetches pages, appends each valid preset to both presetList and the adapter, and stops at an
 * empty or failed page. A generation counter discards results from superseded loads. On a
 * non-search selection the subclass receives the full Preset object, and a static helper can fetch
 * a single preset by id.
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
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PresetOptionList extends OptionListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.logDebug("OptionList", "onCreate");
		setThumbSize(300,100);
		setEmptyResource(AppResources.DrawableRes.default_preset);
		setLoadingResource(AppResources.DrawableRes.white_preset);
		// Read before refreshAdapter and before any loader thread starts; the loader compares it
		// with each preset's notsupported list.
		currentLocale = AppUtils.getLocaleCode(this);
		refreshAdapter();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void refreshAdapter() {
		AppUtils.logDebug("OptionList", "clearAdapter");
		// presetList is rebuilt alongside the adapter. onItemSelected indexes it by adapter
		// position, so every addItem must be matched by exactly one add here, in the same order.
		presetList = new ArrayList<Preset>();
		String[] ids;
		String[] album_urls;
		String[] names;
		boolean[] locks;

		// The default preset becomes both the first row and the first presetList element.
		// previewPath maps its id "0" to "None", so it has no CDN preview.
		if (hasDefaultPreset()) {
			Preset defPreset = getDefaultPreset(this);
			presetList.add(defPreset);
			ids = new String[]{defPreset.id};
			album_urls = new String[]{previewPath(defPreset.id)};
			names = new String[]{defPreset.title};
			locks = new boolean[]{defPreset.locked};
		} else {
			ids = new String[]{};
			album_urls = new String[]{};
			names = new String[]{};
			locks = new boolean[]{};
		}

		setItems(this.getString(AppResources.StringIds.select_font_preset), ids, names, album_urls, locks);
		super.refreshAdapter();
	}
	
	/**
	 * Both an empty id and "0" yield "None"; any other id maps to a JPEG named after the id in the
	 * CDN's preset previews folder.
	 */
	private String previewPath(String id) {
		return (!id.equals("") && !id.equals("0")) ?
				ServerManager.getCdnServer(this) + "/cdn/images/dornetec_presets_previews/" + id + ".jpg" :
				"None";
	}

	/**
	 * Plain holder for one preset. Settings stay as the server's strings: colours are hex such as
	 * "FFFFFF", and flags such as stroke and glossy are "true" or "false".
	 */
	public static class Preset {
		public String title;
		public String id;
		public String font_id;
		public String color;
		public String color1;
		public String color2;
		public String texture_id;
		public String stroke;
		public String stroke_color;
		public String stroke_width;
		public String shadow;
		public String shadow_size;
		public String shadow_color;
		public String glossy;
		public String alignment;
		public String transparency;
		public String notsupported;
		public boolean locked;

		public boolean equals(Object o) {
			return (id == ((Preset) o).id);
		}

		public Preset(String title, String id, String font_id, String color, String color1, String color2, String texture_id,
						 String stroke, String stroke_color, String stroke_width, String shadow, String shadow_size, String shadow_color,
						 String glossy, String alignment, String transparency, String notsupported, boolean locked) {
			this.title = title;
			this.id = id;
			this.font_id = font_id;
			this.color = color;
			this.color1 = color1;
			this.color2 = color2;
			this.texture_id = texture_id;
			this.stroke = stroke;
			this.stroke_color = stroke_color;
			this.stroke_width = stroke_width;
			this.shadow = shadow;
			this.shadow_size = shadow_size;
			this.shadow_color = shadow_color;
			this.glossy = glossy;
			this.alignment = alignment;
			this.transparency = transparency;
			this.notsupported = notsupported;
			this.locked = locked;
		}
	}

	private int page;
    private boolean loading;
    private int generation;
	private ArrayList<Preset> presetList;
	private String currentLocale;

	/**
	 * Fetches one page, cached for a day. Every missing style field falls back to the same value
	 * createDefaultPreset uses, except font_id, which defaults to "9" rather than the locale font.
	 * Returns an empty array once the data array is empty and null when loading or parsing throws.
	 * Rows skipped in search mode leave null slots.
	 */
	private Preset[] fetchPresets(int page) {
		Long ttl = (long) 24 * 60 * 60 * 1000; //1 day
		CachedXmlLoader xmlLoader = new CachedXmlLoader(getBaseContext());

		Preset[] presets = null;

		AppUtils.logDebug("OptionList", "SEARCH_MODE: " + searchActive);

		String url = ServerManager.getApiServer(this) +
				"/json/banner_presets/" + page;

        if (searchActive) {
            String[] urls = LazyGridFragment.buildSearchUrls(this, encodedQuery, "presets");
            url = urls[0] + page + urls[1];
        }

		String response = xmlLoader.loadXml(url, ttl);
		JSONObject jsonObject;
		int length;
		JSONArray data;

		try {
			jsonObject = AppUtils.parseJsonObject(response);

			data = jsonObject.getJSONArray("data");
			length = data.length();

			if (data == null || length == 0) {
				AppUtils.logError("getPreset", "Error getting data xml");
				presets = new Preset[0];
			} else {
				presets = new Preset[length];
				for (int i = 0; i < length; i++) {
					try {
						String preset_id;
						
						// Search rows carry the preset id in effid and may be other kinds of item,
						// so only rows whose app is "presets" are kept. Normal listing rows use
						// id.
						if (searchActive) {
							if (!data.getJSONObject(i).optString("app").equals("presets"))
								continue;

							preset_id = AppUtils.getJsonString(data.getJSONObject(i), "effid","");
						} else {
							preset_id = AppUtils.getJsonString(data.getJSONObject(i), "id","");
						}
						String title = AppUtils.getJsonString(data.getJSONObject(i), "title","");
						// Any tag other than "free", including a missing tag, makes the preset
						// locked.
						boolean locked = !AppUtils.getJsonString(data.getJSONObject(i), "tag","").equals("free");
						String font_id = AppUtils.getJsonString(data.getJSONObject(i), "font_id","9");
						String color = AppUtils.getJsonString(data.getJSONObject(i), "color","solid");
						String color1 = AppUtils.getJsonString(data.getJSONObject(i), "color1","FFFFFF");
						String color2 = AppUtils.getJsonString(data.getJSONObject(i), "color2","000000");
						String texture_id = AppUtils.getJsonString(data.getJSONObject(i), "texture_id","");
						String stroke = AppUtils.getJsonString(data.getJSONObject(i), "stroke","false");
						String stroke_color = AppUtils.getJsonString(data.getJSONObject(i), "stroke_color","000000");
						String stroke_width = AppUtils.getJsonString(data.getJSONObject(i), "stroke_width","2");
						String shadow = AppUtils.getJsonString(data.getJSONObject(i), "shadow","blur");
						String shadow_size = AppUtils.getJsonString(data.getJSONObject(i), "shadow_size","normal");
						String shadow_color = AppUtils.getJsonString(data.getJSONObject(i), "shadow_color","000000");
						String glossy = AppUtils.getJsonString(data.getJSONObject(i), "glossy","true");
						String alignment = AppUtils.getJsonString(data.getJSONObject(i), "alignment","center");
						String transparency = AppUtils.getJsonString(data.getJSONObject(i), "transparency","0");
						String notsupported = AppUtils.getJsonString(data.getJSONObject(i), "notsupported","");

						AppUtils.logDebug("OptionList", "title: " + title);
						AppUtils.logDebug("OptionList", "preset_id: " + preset_id);
						AppUtils.logDebug("OptionList", "locked: " + locked);
						AppUtils.logDebug("OptionList", "font_id: " + font_id);
						AppUtils.logDebug("OptionList", "color: " + color);
						AppUtils.logDebug("OptionList", "color1: " + color1);
						AppUtils.logDebug("OptionList", "color2: " + color2);
						AppUtils.logDebug("OptionList", "texture_id: " + texture_id);
						AppUtils.logDebug("OptionList", "stroke: " + stroke);
						AppUtils.logDebug("OptionList", "stroke_color: " + stroke_color);
						AppUtils.logDebug("OptionList", "stroke_width: " + stroke_width);
						AppUtils.logDebug("OptionList", "shadow: " + shadow);
						AppUtils.logDebug("OptionList", "shadow_size: " + shadow_size);
						AppUtils.logDebug("OptionList", "shadow_color: " + shadow_color);
						AppUtils.logDebug("OptionList", "glossy: " + glossy);
						AppUtils.logDebug("OptionList", "alignment: " + alignment);
						AppUtils.logDebug("OptionList", "transparency: " + transparency);
						AppUtils.logDebug("OptionList", "notsupported: " + notsupported);

						// A row with id "0" stands for the default preset, so the locally built
						// default from getDefaultPreset replaces the server's styling for it.
						if (preset_id.equals("0")) {
							presets[i] = getDefaultPreset(this);
						} else {
							presets[i] = new Preset(title, preset_id, font_id, color, color1, color2, texture_id,
									stroke, stroke_color, stroke_width, shadow, shadow_size, shadow_color, glossy,
									alignment, transparency, notsupported, locked);
						}
					} catch (JSONException e) {
						AppUtils.logException(e);
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e);
			presets = null;
		}
		return presets;
	}

	/**
	 * Unlike the audio and font loaders, this one checks loading under the lock before fetching,
	 * so a call after the end makes no network request. Results are applied under the lock only
	 * while the generation matches, which keeps adapter rows and presetList appended in the same
	 * order.
	 */
	private Runnable loadRunnable = new Runnable()
	{
		public synchronized void run(){
			int gen;
			int current;
			synchronized (PresetOptionList.this) {
				if (!loading) return;
				gen = generation;
				current = page;
			}
			Preset[] presets = fetchPresets(current);
			synchronized (PresetOptionList.this) {
				if (gen != generation) return;
				if (presets != null && presets.length > 0) {
					for (int i = 0; i < presets.length; i++) {
						Preset p = presets[i];
						// A preset needs both a title and an id. The same test guards
						// presetList.add and addItem, so their indices stay aligned.
						if (p != null && !p.title.equals("") && !p.id.equals("")) {
							presetList.add(p);
							AppUtils.logDebug("OLPreset", "id " + p.id);
							// Uses the font list's exact comma-split match. Presets unsupported in
							// the device locale are added with the extra true flag.
							if (FontOptionList.isLocaleUnsupported(currentLocale, p.notsupported)) {
								addItem(p.title, previewPath(p.id), p.id, p.locked, true);
							} else {
								addItem(p.title, previewPath(p.id), p.id, p.locked);
							}
						}
					}
					// The page advances only after a non-empty page; an empty or failed page
					// clears loading and ends paging.
					page += 1;
				} else {
					loading = false;
				}
			}
		}
	};



	@Override
	public synchronized void loadItems() {
		// Incrementing generation discards results from any earlier load still in flight; page and
		// loading then restart the listing.
		generation++;
		page = 1;
		loading = true;
		AppUtils.logDebug("OptionList", "currentPage: " + page);
		(new Thread(loadRunnable)).start();
	}

	@Override
	public synchronized void loadMore() {
		AppUtils.logDebug("OptionList", "currentPage: " + page);
		(new Thread(loadRunnable)).start();
	}
	
	@Override 
	public void bindHolder(final OptionListAdapter.ViewHolder holder, MediaItem selected) { 
		holder.textFrame.setVisibility(View.GONE); 
	}

	@Override
	public String getListType() {
		return "OptionListPresets";
	}

	// Returns the passed default when the server answers with preset id "0"
	protected static Preset fetchPresetById(Context c, int id, Preset default_preset) {
		// Loads one preset by id with a TTL of zero, expects exactly one row in data, and fills
		// missing fields with the same defaults as page loading. Returns null on any load or parse
		// failure.
		CachedXmlLoader xmlLoader = new CachedXmlLoader(c);

		String response = xmlLoader.loadXml(AppConfig.presetJsonUrl+id, (long) 0);
		AppUtils.logDebug("OptionList", "id: " + id);
		AppUtils.logDebug("OptionList", "response: " + response);

		JSONObject jsonObject;
		JSONArray data;
		int length;
		try {
			jsonObject = AppUtils.parseJsonObject(response);
			data = jsonObject.getJSONArray("data");
			length = data.length();
			// Exactly one row is required: an empty or two-row data array gives null, not the
			// passed default.
			if (data == null || length != 1) {
				AppUtils.logError("getPreset", "Error getting data xml");
				default_preset = null;
			} else {
				try {
					String title = AppUtils.getJsonString(data.getJSONObject(0), "title","");
					String preset_id = AppUtils.getJsonString(data.getJSONObject(0), "id","");
					boolean locked = !AppUtils.getJsonString(data.getJSONObject(0), "tag","").equals("free");
					String font_id = AppUtils.getJsonString(data.getJSONObject(0), "font_id","9");
					String color = AppUtils.getJsonString(data.getJSONObject(0), "color","solid");
					String color1 = AppUtils.getJsonString(data.getJSONObject(0), "color1","FFFFFF");
					String color2 = AppUtils.getJsonString(data.getJSONObject(0), "color2","000000");
					String texture_id = AppUtils.getJsonString(data.getJSONObject(0), "texture_id","");
					String stroke = AppUtils.getJsonString(data.getJSONObject(0), "stroke","false");
					String stroke_color = AppUtils.getJsonString(data.getJSONObject(0), "stroke_color","000000");
					String stroke_width = AppUtils.getJsonString(data.getJSONObject(0), "stroke_width","2");
					String shadow = AppUtils.getJsonString(data.getJSONObject(0), "shadow","blur");
					String shadow_size = AppUtils.getJsonString(data.getJSONObject(0), "shadow_size","normal");
					String shadow_color = AppUtils.getJsonString(data.getJSONObject(0), "shadow_color","000000");
					String glossy = AppUtils.getJsonString(data.getJSONObject(0), "glossy","true");
					String alignment = AppUtils.getJsonString(data.getJSONObject(0), "alignment","center");
					String transparency = AppUtils.getJsonString(data.getJSONObject(0), "transparency","0");
					String notsupported = AppUtils.getJsonString(data.getJSONObject(0), "notsupported","");

					// Any id other than "0", including an empty one from a missing field, replaces
					// the passed default.
					if (!preset_id.equals("0")) {
						default_preset = new Preset(title, preset_id, font_id, color, color1, color2, texture_id,
								stroke, stroke_color, stroke_width, shadow, shadow_size, shadow_color, glossy,
								alignment, transparency, notsupported, locked);
					}

				} catch (JSONException e) {
					AppUtils.logException(e);
					default_preset = null;
				}
			}

		} catch (Exception e) {
			AppUtils.logException(e);
			default_preset = null;
		}
		return default_preset;
	}

	/**
	 * Called only for selections outside search mode, with the Preset at the selected position;
	 * the subclass writes what it needs into the result Intent.
	 */
	public abstract void onPresetSelected(Preset preset, Intent data);

	@Override
	protected void onItemSelected(MediaItem selection, int position, Intent data) {
		// In search mode the caller gets only ask_preset = true and presetList is not consulted.
		// Otherwise, position indexes presetList, which is filled in adapter order.
		data.putExtra("ask_preset", searchActive);
		if (!searchActive) {
			onPresetSelected(presetList.get(position), data);
		}
	}

	/**
	 * Overridable hook used by refreshAdapter and by fetchPresets for rows with id "0"; this
	 * version builds a fresh default on every call.
	 */
	public Preset getDefaultPreset(Context c) {
		return createDefaultPreset(c);
	}

	/**
	 * Builds the built-in preset: id "0", title "Default", and the locale's font from
	 * getFontIdForLocale (e.g. "104" on a "th" device). It has a solid white fill, a black second
	 * colour, no stroke, a normal black blur shadow, gloss on, centred alignment, transparency
	 * "0", no unsupported locales, and is unlocked.
	 */
	public static Preset createDefaultPreset(Context c) {
		AppUtils.logDebug("OptionList", "DefaultAbs");
		String font = FontOptionList.getFontIdForLocale(c);
		Preset defaultPreset = new Preset("Default", "0", font, "solid", "FFFFFF", "000000", "", "false", "000000", "2", "blur",
				"normal", "000000", "true", "center", "0", "", false);
		return defaultPreset;
	}

	/**
	 * Subclasses return false to start the list without the default row.
	 */
	public boolean hasDefaultPreset() {
		return true;
	}
}
