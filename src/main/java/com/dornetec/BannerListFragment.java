/*
 * Shows a grid of banner backgrounds and turns a tapped banner into an editing session.
 * resetPaging picks the data source from chosenCat. parseEffect turns each JSON entry into an
 * AudioEffectItem with its lock state and thumbnail URL. onEffectSelected then either shows the
 * full version prompt or passes the banner to Adjust (picture) or PickText (video), after loading
 * HD and audio settings into the shared EditorSettings. Effects fetched by id arrive through
 * bannerLoader, which feeds them back into onEffectSelected; the card dialog entries and menu
 * handlers call these same paths.
 */
package com.dornetec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.NamedItem;
import com.obvotra.components.dialogs.RelatedDialog;
import com.obvotra.components.download.EffectLoader;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.effects.AudioEffectItem;
import com.obvotra.components.effects.EffectItem;
import com.obvotra.components.fragments.LazyGridFragment;
import com.obvotra.components.fragments.SettingsFragment;
import com.obvotra.components.utils.AdsHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIndexingHelper;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.EffectSearch;
import com.obvotra.components.utils.Favorites;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of banner backgrounds with search, favorites and the full version prompt.
 * Categories: 0 new free, 1 new premium, 4 favorites, 5 search, others by subcategory query.
 */
public class BannerListFragment extends LazyGridFragment {

    /**
     * These stay null until onCreateOptionsMenu has run, which is why clearSelection checks
     * favsMenuItem before using it.
     */
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private MenuItem favsMenuItem;

    /**
     * Shared loader for effects fetched by id; each effect it delivers that parses is passed to
     * onEffectSelected with isDeepLinking true.
     */
    private EffectLoader bannerLoader;
    /**
     * The picture-or-video chooser last shown, kept so the chooser buttons and onActivityResult
     * can dismiss it.
     */
    private AlertDialog optionsDialog;
    /**
     * Offline mode, read once in onCreate. When true the chooser is skipped and the picture path
     * runs directly, and the flag goes to the editors as localcreation.
     */
    private boolean isLocal;
    /**
     * Text returned by a cancelled Adjust session, passed back to Adjust on the next picture
     * launch; null until such a result arrives.
     */
    private String defaultText;
    private SearchView.SearchAutoComplete searchAutoComplete;



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }



    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppUtils.logDebug("FragmentMainLazy", "onCreate");
        super.onCreate(savedInstanceState);

        // Each new fragment resets the process-wide editor state, so settings from an earlier
        // banner do not carry into the next one.
        EditorSettings.getInstance(getActivity()).reset(getContext());

        isLocal = SettingsFragment.isOfflineMode(getActivity());
        // A loaded effect is parsed, recorded for app indexing and opened as if tapped.
        // isDeepLinking is true so the search branch in onEffectSelected is skipped; an entry that
        // fails to parse is only logged.
        bannerLoader = new EffectLoader(getActivity()) {
            @Override
            public void onEffectLoaded(JSONObject jsonObject) {
                EffectItem lao = parseEffect(jsonObject, true);
                if (lao != null) {
                    AppIndexingHelper.recordView(getActivity(), lao.effectId, lao.title);
                    onEffectSelected(rootView, lao, true);
                } else {
                    AppUtils.logError("FragmentMainLazy", "LazyAdapterObject was Null: Failed to construct LazyAdapterObject");
                }
            }

            @Override
            public void onLoadStart() {
            }
        };

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.logDebug("FragmentMainLazy", "onCreateView");
        // videoStatusView and cancelVideoStatusButton are inherited and exist only after the
        // superclass has built the view.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Tapping the video status opens DoneVideo. The cancel button cancels the job.
        videoStatusView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Change activity to DoneVideo
                        Intent goIntent = new Intent(getActivity(),DoneVideo.class);
                        getActivity().startActivity(goIntent);

                    }
                }
        );
        cancelVideoStatusButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancels the server job, which then hides the bar
                        ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
                        // With no background thread instance there is nothing to cancel, so
                        // onCancel is called directly instead.
                        if (thread != null) thread.cancel();
                        else onCancel();
                    }
                }
        );


        return v;
    }


    @Override
    public void onEffectSelected(View view, final EffectItem effect, boolean isDeepLinking) {
        AppUtils.logDebug("FragmentMainLazy", "chosenBackground: " + Integer.toString(effect.effectId));
        // The lock check comes first: in the free edition a locked banner never reaches the
        // editors and instead opens the full version prompt with its thumbnail and title.
        if (!isAdFree() && effect.locked) {
            FullVersionDialogs.showFullVersionDialogFor(getActivity(), effect.thumbnailUrl, effect.title, true);
        } else
            try {
                // From search results (category 5) the banner is fetched through EffectSearch with
                // bannerLoader. When bannerLoader delivers an effect, onEffectLoaded calls this
                // method with isDeepLinking true, which takes the editor branch below.
                if ((this.chosenCat == 5) && !isDeepLinking) {
                    EffectSearch.launchEffect(effect.appiconRes, getActivity(), getDataUrl(), Integer.toString(effect.effectId), bannerLoader);
                } else {

                    // The chooser offers picture and video; both buttons load the HD preference
                    // and the banner's audio into EditorSettings before starting their activity.
                    LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View pictureorvideo = factory.inflate(R.layout.pictureorvideo, (ViewGroup) getActivity().findViewById(R.id.dialog_choise));

                    pictureorvideo.findViewById(R.id.picture_dialog).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(optionsDialog != null)
                                        optionsDialog.dismiss();
                                    Intent myIntent = new Intent(getActivity(), Adjust.class);
                                    AppUtils.logDebug("FragmentMainLazy", "chosenBackground: " + Integer.toString(effect.effectId));
                                    // The picture path starts Adjust with request code 1 and the
                                    // video path starts PickText with 200; onActivityResult tells
                                    // the two apart by these codes.
                                    myIntent.putExtra("chosenBackground", Integer.toString(effect.effectId));
                                    myIntent.putExtra("mDefaultText", defaultText);
                                    myIntent.putExtra("localcreation", isLocal);
                                    myIntent.putExtra("type", "bg");
                                    // The HD preference must be loaded before the effect's audio.
                                    // loadHdPreference clears defaultAudioId, and
                                    // applyEffectAudio sets it again.
                                    EditorSettings.getInstance(getContext()).loadHdPreference(getContext());
                                    EditorSettings.getInstance(getContext()).applyEffectAudio((AudioEffectItem) effect);
                                    getActivity().startActivityForResult(myIntent, 1);
                                }
                            }
                    );
                    pictureorvideo.findViewById(R.id.video_dialog).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(optionsDialog != null)
                                        optionsDialog.dismiss();
                                    // As for the picture: the HD setting and the banner's audio
                                    EditorSettings.getInstance(getContext()).loadHdPreference(getContext());
                                    EditorSettings.getInstance(getContext()).applyEffectAudio((AudioEffectItem) effect);
                                    Intent videoIntent = new Intent(getActivity(),PickText.class);
                                    videoIntent.putExtra("type", "bg");
                                    videoIntent.putExtra("chosenBackground",Integer.toString(effect.effectId));
                                    videoIntent.putExtra("localcreation", isLocal);
                                    startActivityForResult(videoIntent, 200);
                                }
                            }
                    );

                    // Online, the chooser appears as a dialog 300 dp wide. Offline, the picture
                    // button is clicked in code, so only the picture editor is reached.
                    if (!isLocal) {
                        optionsDialog = new AlertDialog.Builder(getActivity()).create();
                        optionsDialog.setTitle(null);
                        optionsDialog.setView(pictureorvideo, 0, 0, 0, 0);
                        optionsDialog.show();
                        optionsDialog.getWindow().setLayout(AppUtils.dpToPx(getActivity(), 300), WindowManager.LayoutParams.WRAP_CONTENT);
                    } else {
                        pictureorvideo.findViewById(R.id.picture_dialog).performClick();
                    }
                }
            } catch (Exception e) {
                // An exception while building the chooser or starting the search fetch is only
                // logged, and the grid stays as it was.
                AppUtils.logException(e);
            }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppUtils.logDebug("onCreateOptionsMenu", "fragment");
        inflater.inflate(R.menu.fml_menu, menu);
        // In the free edition the thumbnail size option is hidden and the unlock icon is shown.
        if (!isAdFree()) {
            menu.findItem(R.id.change_size).setVisible(false);
            menu.findItem(R.id.unlock_icon).setVisible(true);
        }

        favsMenuItem = (MenuItem) menu.findItem(R.id.menu_favs);

        searchMenuItem = menu.findItem(R.id.action_search);
        // The search widgets are looked up by their ids inside the SearchView and set up to submit
        // into category 5, the search category.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        ImageView searchButtonView = ( ImageView ) searchView.findViewById(R.id.search_button);
        searchAutoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        View searchplate = searchView.findViewById(R.id.search_plate);
        setupSearchView(searchView, searchButtonView, searchAutoComplete, searchplate, searchMenuItem, 5);

        // Runs after favsMenuItem is assigned, so the favorites item matches the current category
        // as soon as the menu exists.
        clearSelection();
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.logDebug("onOptionsItemSelected", "fragment");
        switch (item.getItemId()) {
            case R.id.unlock_icon:
                FullVersionDialogs.showFullVersionDialog(getActivity());
                break;
            case R.id.save_favs:
                // Backup and restore receive the refresh task and the swipe layout so the grid can
                // be reloaded afterwards; clear receives only the refresh task.
                Favorites.showBackupDialog(getActivity(), getDataUrl(), screenRefreshTask, swipeRefresh, R.style.Theme_Dornetec_AlertDialogStyle);
                break;
            case R.id.restore_favs:
                Favorites.showRestoreDialog(getActivity(), getDataUrl(), screenRefreshTask, swipeRefresh, R.style.Theme_Dornetec_AlertDialogStyle);
                break;
            case R.id.clear_favs:
                Favorites.showClearDialog(getActivity(), getDataUrl(), screenRefreshTask, R.style.Theme_Dornetec_AlertDialogStyle);
                break;

            case R.id.change_size:
                changeThumbSize(0);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items return true; any other item goes to the superclass.
        return true;
    }




    @SuppressLint("NewApi")
    @Override
    public void clearSelection() {
        AppUtils.logDebug("updateMenu", "fragment");
        // Guarded because the item exists only after the menu is created; once it does, it is
        // visible only in the favorites category 4.
        if (favsMenuItem != null) {
            if (this.chosenCat == 4)
                favsMenuItem.setVisible(true);
            else
                favsMenuItem.setVisible(false);
        }
    }


    /**
     * Sets the cache lifetime ttl from the category. A requested refresh takes priority and gives
     * 0, so even the new lists are fetched again.
     */
    @Override
    protected void clearEntries(){
        // cache time in ms: one hour for the new lists, one day for the rest
        if (refreshRequested)
            ttl = 0L;
        else if (this.chosenCat != 0 && this.chosenCat != 1)
            ttl = 86400000L;
        else
            ttl = 3600000L;
    }


    @Override
    protected void resetPaging(){
        // Without an attached activity nothing changes, so the previous prefix and suffix stay in
        // place.
        if (getActivity() != null) {
            String locale = AppUtils.getLocaleCode(getActivity());
            // Categories 0 and 1 query the same banner endpoint, one limited to free items and one
            // to non-free items. With locale en, category 0 gets the suffix
            // ?new=&lang=en&nouser=yes&onlyfree=true.
            if (chosenCat == 0) {
                //USED TO PICK NEW ONLY

                this.urlPrefix = ServerManager.getApiServer(getActivity()) + "/json/banner/";
                this.urlSuffix = "?new=&lang=" + locale + "&nouser=yes&onlyfree=true";
            } else if (chosenCat == 1) {
                //USED TO PICK NEW ONLY

                this.urlPrefix = ServerManager.getApiServer(getActivity()) + "/json/banner/";
                this.urlSuffix = "?new=&lang=" + locale + "&nouser=yes&onlynonfree=true";
            } else if (chosenCat == 4) {
                // Favorites use the literal prefix Favorites instead of a server URL, with an
                // empty suffix.
                this.urlPrefix = "Favorites";
                this.urlSuffix = "";

            } else if (chosenCat == 5) {
                // buildSearchUrls returns the prefix and the suffix as a two-element array.
                String[] urls = buildSearchUrls(getActivity(), this.chosenSubcatQuery, "dornetec");
                this.urlPrefix = urls[0];
                this.urlSuffix = urls[1];

            } else {
                // Other categories pass the subcategory query through unchanged; with query
                // cat=love and locale en the suffix is ?cat=love&lang=en&nouser=yes.
                this.urlPrefix = ServerManager.getApiServer(getActivity()) + "/json/banner/";
                this.urlSuffix = "?" + this.chosenSubcatQuery + "&lang=" + locale + "&nouser=yes";
            }
        }
    }


    @Override
    public EffectItem parseEffect(JSONObject jsonObject, boolean fail_null) {
        // A missing effid gives an empty string, which parseInt rejects like any non-numeric
        // value, and 0 is refused as well; in all three cases the entry yields null.
        int effid = 0;
        try {
            effid = Integer.parseInt(jsonObject.optString("effid"));
            if (effid == 0)
                return null;
        } catch (NumberFormatException e) {
            return null;
        }

        // appicon stays 0 for dornetec items; only items from another app get an icon from
        // EffectSearch.iconForApp.
        int appicon = 0;
        String name = jsonObject.optString("title");
        String category = jsonObject.optString("category");
        String trcategory = jsonObject.optString("trcategory");
        String audio_id = jsonObject.optString("audio_id");
        String app = "dornetec";
        // When "app" is absent the item counts as a dornetec item.
        try {
            app = jsonObject.getString("app");
        } catch (JSONException e1) {
            // keep dornetec default
        }
        boolean locked = false;
        // A dornetec item is locked only in the free edition, and only when its tag, read
        // case-insensitively, lacks "free".
        if (app.equals("dornetec")) {
            // For example, in the free edition the tag Free_Banner lowercases to free_banner and
            // stays unlocked, while the tag premium is locked.
            if (isAdFree())
                locked = false;
            else if (jsonObject.optString("tag").toLowerCase(Locale.US).contains("free"))
                locked = false;
            else
                locked = true;
        } else {
            // A failed icon lookup is logged and appicon stays 0.
            try {
                appicon = EffectSearch.iconForApp(app);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }

        // A non-empty location becomes a thumbnail path for the current thumbSize; without one,
        // the URL is built from the app's preview directory and the effect id. Locked items get
        // the _locked suffix in both cases.
        String thumbnailURL = "";
        thumbnailURL = jsonObject.optString("location");
        if (!thumbnailURL.equals("")) {
            if (locked) {
                thumbnailURL = EffectSearch.thumbPath(thumbnailURL, thumbSize, "_locked");
            } else
                thumbnailURL = EffectSearch.thumbPath(thumbnailURL, thumbSize, "");
        } else {
            String previewDir = "";
            // A failed previewDir lookup is logged, and the URL is built with an empty directory.
            try {
                previewDir = EffectSearch.previewDir(getActivity(), app);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            if (locked) {
                thumbnailURL = EffectSearch.buildUrl(app, previewDir, Integer.toString(effid), "_locked");
            } else
                thumbnailURL = EffectSearch.buildUrl(app, previewDir, Integer.toString(effid), "");
        }

        AudioEffectItem lao = new AudioEffectItem(appicon, effid, name, "", thumbnailURL, locked, false, category, trcategory, audio_id);
        return lao;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logDebug("FragmentMainLazy", "request code " + requestCode + " result " + resultCode);
        // The chooser is dismissed whenever any result arrives.
        if(optionsDialog != null)
            optionsDialog.dismiss();
        if (resultCode == Activity.RESULT_OK) {
            // A successful PickText result (200) continues to VideoOptions with every extra that
            // PickText returned.
            if (requestCode == 200){
                Intent myIntent = new Intent(getActivity(), VideoOptions.class);
                AppUtils.logDebug("FragmentMainLazy","data != null: "+(data != null));
                if (data!=null)
                    myIntent.putExtras(data.getExtras());
                startActivity(myIntent);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled Adjust result (1) may carry the text typed so far; it is kept so the
            // next picture launch starts with it.
            if (requestCode == 1) {
                if (data != null) {
                    defaultText = data.getStringExtra("mDefaultText");
                    AppUtils.logDebug("FragmentMainLazy","mDefaultText: "+defaultText);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void prepareMenu(Menu menu, boolean fragmentSelected) {
        // When this page is not selected its items are hidden and search is collapsed; in the
        // ad-free edition the size option is hidden, otherwise the unlock icon.
        if (!fragmentSelected) {
            menu.findItem(R.id.menu_favs).setVisible(false);
            if (isAdFree())
                menu.findItem(R.id.change_size).setVisible(false);
            else
                menu.findItem(R.id.unlock_icon).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            MenuItemCompat.collapseActionView(menu.findItem(R.id.action_search));

        } else {
            menu.findItem(R.id.action_search).setVisible(true);
            if (isAdFree())
                menu.findItem(R.id.change_size).setVisible(true);
            else
                menu.findItem(R.id.unlock_icon).setVisible(true);
            // Search expands on its own in the search category, or when the activity was opened by
            // a search intent and started is set.
            if (chosenCat == 5 || (AppUtils.isSearchIntent(getActivity().getIntent()) && started)) {
                MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));
            }

            clearSelection();
        }
    }


    @Override
    public boolean isAdFree() {
        // Ad-free means not the free edition; this one flag drives banner locking, the menu items
        // shown and whether ads are set up.
        return !EditionFlags.isFreeEdition;
    }


    @Override
    protected Boolean isSearchMode() {
        return chosenCat == 4;
    }


    @Override
    protected void searchVoiceQuery(final String query) {
        // Posted to the grid view so the text change and submit run on the UI thread; the query is
        // shown in the search box and submitted to category 5.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                searchAutoComplete.append(query);
                submitSearch(query, 5, searchAutoComplete);
            }
        });
    }

    @Override
    protected void loadFromWeb() {
        AppUtils.logDebug("StartingFromWeb", "Entro");
        // bannerLoader is passed so that any effect it loads here goes through onEffectLoaded and
        // on to onEffectSelected.
        AppUtils.handleOutsideIntent(getActivity(), getActivity().getIntent(), getDataUrl(), bannerLoader);
    }


    @Override
    protected void loadFromDeepLink() {
        // The shared image opens in Adjust, which reads it from the same SEND intent.
        Intent shared = new Intent(getActivity().getIntent());
        // The copied intent keeps the original action, data and extras; only the target class
        // changes.
        shared.setClass(getActivity(), Adjust.class);
        getActivity().startActivity(shared);
    }
    @Override
    protected void loadDefault(){
        // DoneVideo opens only when both the url and prefix extras are present and non-empty; a
        // prefix of abc is passed on as 1_abc.
        Bundle extras = getActivity().getIntent().getExtras();
        String url = "";
        String prefix = "";
        if(extras!=null){
            url = extras.getString("url");
            prefix = extras.getString("prefix");
            if (url != null && prefix != null && !prefix.equals("") && !url.equals("")){
                Intent intent = new Intent(getActivity(),DoneVideo.class);
                intent.putExtra("url",url);
                intent.putExtra("prefix","1_"+prefix);
                // The job ran on the server: DoneVideo plays its result
                intent.putExtra("localcreation", false);
                getActivity().startActivity(intent);
            }
        }
        AppUtils.logDebug("FragmentMainLazy",""+getActivity().getIntent().getExtras());
        AppUtils.logDebug("FragmentMainLazy","!" +url+"!  !"+prefix+"!");
    }

    @Override
    protected void loadContent() {
        // Ad identifiers are set only in the free edition.
        if (!isAdFree()) {
            AppUtils.logDebug("FragmentMainLazy", "SETS ADD IDS");
            googleAdId = "YOUR_AD_UNIT_ID_1";
            amazonAdId = "YOUR_AD_UNIT_ID_2";
            amazonKey = "YOUR_AD_NETWORK_KEY";
        }
    }

    @Override
    protected String getDataUrl() {
        return AppConfig.sbJsonUrl;
    }


    /**
     * Linear search with equals: returns the first matching index, or logs and returns -1 when v
     * is absent.
     */
    protected int indexOfValue(String v, String[] values) {
        for (int i = 0; i < values.length; i++)
            if (values[i].equals(v))
                return i;
        AppUtils.logError("pickphoto", "not found " + v);
        return -1;
    }


    @Override
    public Dialog createEffectDialog(final EffectItem effect) {
        // Returns null when detached. The card lists four entries in this order: use, related, a
        // favorite toggle worded for the current state, and browse by category. The last one casts
        // the effect to AudioEffectItem.
        if (getActivity() != null) {
            List<NamedItem> list_item_card = new ArrayList<>();
            list_item_card.add( new UseEffectItem(getString(R.string.use_effect), effect));
            list_item_card.add( new RelatedEffectsItem(getString(R.string.related_effects), effect));
            if (Favorites.isFavorite(Integer.toString(effect.effectId), getActivity()))
                list_item_card.add( new FavoriteToggleItem(getString(R.string.remove_favorite), effect));
            else
                list_item_card.add( new FavoriteToggleItem(getString(R.string.add_favorite), effect));
            list_item_card.add( new BrowseCategoryItem(getString(R.string.browse_category) + " " +((AudioEffectItem) effect).category, effect));
            return new CardDialog(getActivity(), list_item_card);
        } else return null;
    }

    @Override
    public void onEffectSelected(Context context, String effectId) {
        // Fetches the effect by id; the result arrives through bannerLoader like any other loaded
        // effect.
        AppUtils.requestEffect(context, getDataUrl(), effectId, bannerLoader);
    }

    @Override
    public void collapseSearch() {

        // searchMenuItem is assigned in onCreateOptionsMenu.
        MenuItemCompat.collapseActionView(searchMenuItem);

    }

    @Override
    protected boolean isOfflineMode() {
        return true;
    }

    /**
     * Card entry that runs the normal tap path for its effect, with isDeepLinking false, so search
     * results are fetched first.
     */
    class UseEffectItem extends NamedItem {
        private EffectItem lao;

        public UseEffectItem(String nam, EffectItem las) {
            super(nam);
            this.lao = las;
        }

        @Override
        public void clear() {
            onEffectSelected(rootView, this.lao, false);
        }
    }

    /**
     * Card entry that toggles the favorite state; after either action it renames itself, so the
     * open card offers the opposite action.
     */
    class FavoriteToggleItem extends NamedItem {
        private EffectItem lao;

        public FavoriteToggleItem(String nam, EffectItem las) {
            super(nam);
            this.lao = las;
        }

        @Override
        public void clear() {
            // Removal takes effect at once and refreshes the grid if a refresh task exists. Adding
            // goes through Favorites with a callback that refreshes the grid, shows the toast and
            // renames the entry.
            if (Favorites.isFavorite(Integer.toString(lao.effectId), getActivity())) {
                Favorites.removeFavorite(Integer.toString(lao.effectId), getActivity());
                Toast.makeText(getActivity(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
                setName(getString(R.string.add_favorite));
                if (screenRefreshTask != null)
                    screenRefreshTask.run();
            } else {
                Favorites.addFavorite(Integer.toString(lao.effectId), getActivity(), getDataUrl(), new Runnable() {
                    @Override
                    public void run() {
                        screenRefreshTask.run();
                        Toast.makeText(getActivity(), getString(R.string.added), Toast.LENGTH_SHORT).show();
                        setName(getString(R.string.remove_favorite));
                    }
                });
            }
        }
    }

    /**
     * Card entry that opens a dialog of effects related to this one; picks from it load through
     * bannerLoader.
     */
    class RelatedEffectsItem extends NamedItem {
        private EffectItem lao;

        public RelatedEffectsItem(String nam, EffectItem las) {
            super(nam);
            this.lao = las;
        }

        @Override
        public void clear() {
            Dialog dialog = new RelatedDialog(getActivity(), Integer.toString(lao.effectId), "dornetec", getDataUrl(), bannerLoader);
            dialog.show();

        }
    }


    @Override
    public void saveState() {
        // Ads are paused and resumed only in the free edition, the same condition under which
        // loadContent sets the ad identifiers.
        if (!isAdFree())
            AdsHelper.pauseAdView(googleAdView);
    }


    @Override
    public void restoreState() {
        if (!isAdFree())
            AdsHelper.resumeAdView(googleAdView);
    }


    @Override
    public Boolean isFavoritesMode() {
        return chosenCat == 5;
    }


    /**
     * Card entry that collapses search and jumps to its effect's category. The lowercased category
     * is looked up in Main.categoryQueries, an unknown category falls back to index 0, and the
     * host, which must be Main, opens child 3 at that index. For example, category Love matching
     * entry 2 gives onChildSelected(3, 2).
     */
    class BrowseCategoryItem extends NamedItem {
        private EffectItem lao;

        public BrowseCategoryItem(String name, EffectItem las) {
            super(name);
            this.lao = las;
        }

        @Override
        public void clear() {
            collapseSearch();
            int i = indexOfValue(((AudioEffectItem) this.lao).category.toLowerCase(Locale.US), Main.categoryQueries);
            if (i == -1) i = 0;
            ((Main) getActivity()).onChildSelected(3, i);
        }
    }

}
