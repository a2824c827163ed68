/*
 * Shows a paged grid of texture images fetched as JSON from the API server, or from a search URL
 * while a search is active. loadItems resets to page 1 and starts a background loader, and
 * loadMore starts another loader for the next page. Each loader fetches one page through a cache
 * with a 24-hour lifetime and turns each entry into an item with a CDN preview path. A generation
 * counter lets a fetch that was overtaken by loadItems drop its result. An empty or failed page
 * stops further loading until loadItems runs again.
 */
package com.obvotra.components.optionlist;

import android.content.Intent;
import android.os.Bundle;

import com.obvotra.components.AppResources;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.fragments.LazyGridFragment;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that manages a list of texture background images
 */
public abstract class OptionListTexturesAbs extends OptionListActivity {

    /**
     * Next page number to fetch; 1-based, and moved forward only after a page yields entries.
     */
    private int page;
    /**
     * Cleared when a page comes back empty or unparseable, which turns later loadMore calls into
     * no-ops.
     */
    private boolean loading;
    /**
     * Counts calls to loadItems, so a page fetched for an earlier run is dropped.
     */
    private int generation;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The thumb size, placeholder drawable and empty item set are configured before
        // super.onCreate runs.
        setThumbSize(100, 100);
        setLoadingResource(AppResources.DrawableRes.no_thumb);
        refreshAdapter();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void refreshAdapter() {
        AppUtils.logDebug("OptionListTexturesAbs", "clearAdapter "+searchActive);
        // The lists are emptied under the texture title, so the grid starts blank until the loader
        // adds items.
        String[] ids= {};
        String[] images= {};
        String[] names= {};
        boolean[] locks= {};
        setItems(getString(AppResources.StringIds.texture), ids, names, images, locks);
        super.refreshAdapter();
    }


    @Override
    public synchronized void loadItems() {
        // Bumping the generation makes any fetch already in flight discard its page when it
        // finishes.
        generation++;
        page = 1;
        loading = true;
        new Thread(loader).start();
    }

    @Override
    public synchronized void loadMore() {
        // Unlike loadItems, nothing is reset here; the loader fetches the current page, or does
        // nothing once loading is false.
        new Thread(loader).start();
    }

    /**
     * run is synchronized on this Runnable, so loader threads fetch one page at a time. The
     * result is applied under the activity's lock and dropped when loadItems has run since the
     * fetch began.
     */
    private Runnable loader = new Runnable() {
        @Override
        public synchronized void run() {
            int gen;
            int p;
            synchronized (OptionListTexturesAbs.this) {
                gen = generation;
                p = page;
            }
            if (loading) {
                // The network fetch runs outside the activity lock, so loadItems can still run and
                // change the generation meanwhile.
                TextureItem[] textures = fetchTextures(p);
                synchronized (OptionListTexturesAbs.this) {
                if (gen != generation) {
                    return;
                }
                // A null result, which means a parse failure, stops loading just like an empty
                // page does.
                if (textures != null && textures.length > 0) {
                    for (int i = 0; i < textures.length; i++) {
                        TextureItem t = textures[i];
                        // Null slots come from search results whose app field did not match and
                        // were skipped by fetchTextures.
                        if (t != null) {
                            // With no earlier selection, the first item of page 1 becomes the
                            // activity result, so it counts as selected.
                            if (i == 0 && page == 1
                                    && selectedId.equals("None")) {
                                AppUtils.logDebug("OptionListTexturesAbs", "old_selection entry");
                                Intent data = new Intent();
                                data.putExtra("selected_id", t.id);
                                data.putExtra("selected_name", t.name);
                                setResult(RESULT_OK, data);
                            }

                            if(!t.id.equals(""))
                                addItem(t.name, previewPath(t.id), t.id, t.locked);
                        }
                    }

                    // The page advances only after a non-empty page; for example, after page 1
                    // loads, the next loadMore fetches page 2.
                    page++;
                } else {
                    loading = false;
                }
                }
            }
        }
    };

    /**
     * For example, id abc gives the CDN server followed by
     * /cdn/images/photoscripter_previews/abc.jpg, and an empty id gives None.
     */
    private String previewPath(String id){
        return (!id.equals(""))?
                ServerManager.getCdnServer(this) + "/cdn/images/photoscripter_previews/" + id + ".jpg"
                :"None";
    }

    static class TextureItem {
        public String name;
        public String id;
        public boolean locked;

        TextureItem(String name, String id, boolean locked) {
            this.name = name;
            this.id = id;
            this.locked = locked;
        }

        @Override
        public boolean equals(Object o) {
            return (id == ((TextureItem) o).id);
        }
    }

    private TextureItem[] fetchTextures(int page) {
        // 1000 ms times 60 times 60 times 24 is 86,400,000 ms, one day of cache lifetime.
        Long ttl = 1000 * 60 * 60 * 24L; // 24 hours
        CachedXmlLoader xmlLoader = new CachedXmlLoader(getBaseContext());
        String locale = AppUtils.getLocaleCode(this);

        String url ="";
        // For page 2 with locale en this gives the API server followed by
        // /json/banner/2?lang=en&new= with nothing after the last equals sign.
        url += ServerManager.getApiServer(this) + "/json/banner/" + page + "?lang="
                        + locale + "&new=";

        if(searchActive){
            String urls[] = LazyGridFragment.buildSearchUrls(this, encodedQuery, "dornetec");
            // During a search, the page number is placed between the two parts of the search URL.
            url = urls[0] + page + urls[1];
        }

        String response = xmlLoader.loadXml(url, ttl);

        TextureItem[] textures;

        try {
            JSONObject json = AppUtils.parseJsonObject(response);
            JSONArray data = json.getJSONArray("data");

            // An empty data array returns a zero-length array, while a missing data key or a parse
            // error returns null through the outer catch.
            if (data == null || data.length() == 0) {
                AppUtils.logError("getTexture",
                        "Error getting data xml");
                return new TextureItem[0];
            }

            // The array is sized to the full response, so entries that are filtered out or fail to
            // parse stay null at their index.
            textures = new TextureItem[data.length()];

            for (int i = 0; i < data.length(); i++) {
                try {
                    if(!searchActive || data.getJSONObject(i).optString("app").equals("dornetec")) {
                        String name = data.getJSONObject(i).optString(
                                "title");

                        String effid = data.getJSONObject(i).optString(
                                "effid");

                        // Any tag other than free marks the texture as locked, including a missing
                        // tag.
                        boolean locked = !data.getJSONObject(i)
                                .optString("tag").equals("free");

                        textures[i] = new TextureItem(name, effid,
                                locked);

                    }
                } catch (JSONException e) {
                    AppUtils.logException(e);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            textures = null;
        }

        return textures;
    }

    @Override
    public void bindHolder(OptionListAdapter.ViewHolder holder, MediaItem selected) {

    }

    @Override
    public String getListType() {
        return "OptionListTextures";
    }

    @Override
    protected void onItemSelected(MediaItem selection, int position, Intent data) {
        //nothing to do
    }
}
