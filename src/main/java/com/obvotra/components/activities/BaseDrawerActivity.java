/*
 * Provides an abstract activity that runs a navigation drawer of expandable groups and swaps the
 * chosen fragment into the content frame. A subclass supplies the group list through setDataList,
 * the home fragment, the group keys and the selectItem and onDrawerStateChanged hooks. onCreate
 * starts three background threads, then calls setupDrawer, which reads dataList, wires the click
 * and toggle listeners and makes the first selection, and then calls initialize or
 * onLicenseGranted. The single currentFragment is shared state: menu preparation, activity and
 * permission results, back presses and every progress callback are forwarded to it. The selected
 * group and child positions survive recreation through the saved-state bundle.
 */
package com.obvotra.components.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.obvotra.components.AppResources;
import com.obvotra.components.adapter.DrawerChildItem;
import com.obvotra.components.adapter.DrawerItem;
import com.obvotra.components.adapter.ExpandableDrawerAdapter;
import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.dialogs.NewsManager;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.download.InternetUtils;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.fragments.BaseProgressFragment;
import com.obvotra.components.fragments.OtherAppsFragment;
import com.obvotra.components.fragments.SettingsFragment;
import com.obvotra.components.featured.UserCreationsFragment;
import com.obvotra.components.license.LicensedActivity;
import com.obvotra.components.leakfixes.AdMobActivity;
import com.obvotra.components.leakfixes.LeakFixes;
import com.obvotra.components.notifications.GcmRegistrar;
import com.obvotra.components.storage.MemoryUtils;
import com.obvotra.components.utils.AnalyticsHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppIndexingHelper;
import com.obvotra.components.utils.AppInviteHelper;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.Callbacks;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Base Drawer Activity contains functions and fields that are shared over all Drawer Activitys
 */
public abstract class BaseDrawerActivity extends LicensedActivity  implements Callbacks.Callback, ProgressBackgroundInterface {
    /** Drawer title and adapter **/
    private CharSequence currentTitle;
    /**
     * Built in setupDrawer over the same dataList reference; it is told to refresh whenever the
     * drawer settles open or closed and when onFinished runs.
     */
    private ExpandableDrawerAdapter drawerAdapter;


    /** Drawer views **/
    private DrawerLayout drawerLayout;

    private ExpandableListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Counts taps on header groups, meaning items whose title is non-null. It is never reset, so
     * the toast fires only on the 10th tap and debug logging switches on only on the 20th tap for
     * the life of the activity.
     */
    private int clickCount = 0;

    /** Drawer selection group and child positions **/
    protected int groupPos;
    /**
     * Saved under "groupPos" and "childPos" in onSaveInstanceState and passed to selectItem on
     * restore; apart from that restore, this class only reads them, so subclasses have to keep
     * them current.
     */
    protected int childPos;

    /**
     * Set to true near the end of onCreate, before setupDrawer runs.
     */
    protected boolean created = false;
    /**
     * True after onCreate and passed to the first UserCreationsFragment that selectGroup builds,
     * then cleared, so only that first instance receives true.
     */
    protected boolean featuredPending = false;
    protected List<DrawerItem> dataList;
    /**
     * Size of the caller's list before setDataList appends its fixed entries; selectGroup only
     * collapses groups below this index.
     */
    protected int dataListSize;
    /** Icon fields for each drawer item group **/
    static final Integer[] drawerGroupIcons = new Integer[] {
            AppResources.DrawableRes.drawer_group2,
            AppResources.DrawableRes.drawer_android,
            AppResources.DrawableRes.drawer_settings
    };

    /** Drawer Item names**/
    static final int categoryNameIds[] = new int[] {
            AppResources.StringIds.users_creations,
            AppResources.StringIds.try_our_apps,
            AppResources.StringIds.settings,
            AppResources.StringIds.explore
    };

    /**
     * Static, so every instance of every subclass in the process shares it. Only setupDrawer sets
     * it, and only to true on tablets; while true, the drawer is treated as permanently open and
     * is never closed or unlocked.
     */
    private static boolean drawerLocked = false;

    /**
     * Registered from outside through setCardDialog and dismissed on every configuration change.
     */
    private Dialog cardDialog;
    /**
     * Receives every forwarded callback. It is null until selectGroup or beginHomeTransaction
     * first runs, and the progress callbacks near the end dereference it without a check, so they
     * rely on a selection having been made.
     */
    private BaseProgressFragment currentFragment;
    /**
     * When true, onConfigurationChanged and onPostCreate turn progress on for the current
     * fragment.
     */
    private boolean homeRequested = false;
    /**
     * Calls the abstract homeGroupPosition while this class's fields are initialised, before any
     * subclass field initialisers run, so an override must not depend on subclass fields.
     */
    private int currentGroup = homeGroupPosition();

    /**
     * Opens the drawer during the first launches
     */
    Runnable openDrawerOnLaunch =
            new Runnable() {
                // Posted with a one-second delay from setupDrawer. It reads "launch_count" from
                // the default preferences, defaulting to 0, and opens the drawer when the count is
                // 3 or less; for example a count of 3 opens it and 4 does not.
                public void run() {
                    if ((PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getLong("launch_count", 0) <= 3)){
                                openDrawer();
                            }
                }
            };

    /**
     * Shows the server error dialog
     */
    protected Runnable checkRunnable =
            new Runnable() {
                // Protected so subclasses can post it; it shows the server error dialog with this
                // activity as the host.
                public void run() {
                    InternetUtils.showServerErrorDialog(BaseDrawerActivity.this);
                }
            };


    private Runnable serverRunnable =
            new Runnable() {
                // Runs on its own thread started in onCreate, so these refreshes run alongside the
                // drawer setup and are not awaited before it.
                public void run() {
                    // Get new api and cdn servers
                    ServerManager.refreshLbServer(BaseDrawerActivity.this);
                    ServerManager.refreshApiServer(BaseDrawerActivity.this);
                    ServerManager.refreshCdnServer(BaseDrawerActivity.this);
                    ServerManager.refreshSearchServer(BaseDrawerActivity.this);
                    ServerManager.refreshAssetsServer(BaseDrawerActivity.this);
                }
            };

    private Runnable loadCountsRunnable =
            new Runnable() {
                public void run() {
                    // Runs on a background thread because loadCounts performs a network load and
                    // writes preferences.
                    loadCounts(BaseDrawerActivity.this);
                }
            };

    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            // Trims the cache off the main thread, on a thread started in onCreate.
            MemoryUtils.trimCache(getApplicationContext());
        }
    };

    /**
     * Updates the drawer state onConfigurationChange
     * @param newConfig the new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the open state before the toggle and the superclass handle the change, so the
        // subclass sees the state that was showing before the change.
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);

        // Skipped on tablets, where the drawer is locked open and the state does not change.
        if (!AppUtils.isTablet(this)) {
            onDrawerStateChanged(drawerOpen);
        }

        // Keeps the toggle's indicator consistent with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);

        if (homeRequested && currentFragment != null) {
            currentFragment.setProgressEnabled(homeRequested);
        }
        // The reference is kept after dismissing, so a later configuration change calls dismiss on
        // the same dialog again.
        if(cardDialog != null)
            cardDialog.dismiss();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Changes menu items onPrepareOptionsMenu
     **/
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        AppUtils.logDebug("MainActivity", "onPrepareOptionsMenu");
        // On tablets the drawer is locked open, yet it is reported as closed so that the fragment
        // keeps its own menu items visible.
        if (!drawerLocked) {
            boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
            onDrawerStateChanged(drawerOpen);
        } else {
            onDrawerStateChanged(false);
        }

        return super.onPrepareOptionsMenu(m);
    }

    /**
     * Changes the menu fragments from the open drawer
     * @param menu the menu to change
     * @param visible whether the drawer is open
     */
    protected void prepareMenu(Menu menu, boolean visible) {
        AppUtils.logDebug("changeMenu", "Entro " + visible);
        // The flag is inverted for the fragment: an open drawer (visible true) makes it prepare
        // the menu with false, hiding its items.
        if (menu != null && currentFragment != null) {
            currentFragment.prepareMenu(menu, !visible);
        }
    }

    /**
     * The user has selected an option
     * @param item the selected menu item
     * @return boolean if handled or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            // True means the toggle consumed the home-icon tap by opening or closing the drawer.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Called with a group and child position; setupDrawer uses it for the first selection and for
     * restoring saved state, and the click listeners use it for user choices.
     */
    protected abstract void selectItem(int groupPosition, int childPosition);

    /**
     * Called with the drawer's open state from menu preparation, configuration changes and the
     * toggle callbacks; on tablets menu preparation always passes false.
     */
    protected abstract void onDrawerStateChanged(boolean open);

    /**
     * Same as the two-argument form, with the fixed entries appended.
     */
    protected void setDataList(List<DrawerItem> dataList) throws IllegalArgumentException {
        setDataList(dataList, true);
    }

    /**
     * Keeps the caller's list itself and appends to it. dataListSize is taken before appending;
     * for example, a 5-item list gives dataListSize 5 and then grows to 9, with the explore header
     * at index 5, user creations at 6, other apps at 7 and settings at 8. The ids -1000, -2000 and
     * -3000 are the values selectGroup switches on.
     */
    protected void setDataList(List<DrawerItem> dataListAux, boolean shouldAddExplores) throws IllegalArgumentException {
        if (dataListAux == null) {
            throw new IllegalArgumentException("dataList == null");
        }
        /** Drawer Item group Ids **/
        int USERS_CREATIONS_POS = 0;
        // These indexes address both categoryNameIds and drawerGroupIcons. Index 3 exists only in
        // the name array, so it is used only for the iconless header.
        int OTHER_APPS_POS = 1;
        int SETTINGS_POS = 2;
        int EXPLORES_POS = 3;
        this.dataList = dataListAux;
        this.dataListSize = dataList.size();

        if (shouldAddExplores){
            String[] groupNames = getGroupNames(this, categoryNameIds);
            // The header uses the upper-cased name in the default locale and a divider colour
            // instead of an icon and id.
            dataList.add(new DrawerItem(groupNames[EXPLORES_POS].toUpperCase(Locale.getDefault()), AppResources.ColorRes.drawer_title_divider2, "explore"));


            dataList.add(new DrawerItem(groupNames[USERS_CREATIONS_POS], drawerGroupIcons[USERS_CREATIONS_POS], -1000, "users_creations"));
            dataList.add(new DrawerItem(groupNames[OTHER_APPS_POS], drawerGroupIcons[OTHER_APPS_POS], -2000, "other_apps"));

            // Settings item
            dataList.add(new DrawerItem(groupNames[SETTINGS_POS], drawerGroupIcons[SETTINGS_POS], -3000, "settings"));

        }

    }

    /**
     * The stored title is replaced only when one is already held; setupDrawer seeds it from
     * getTitle. On tablets, or when an empty title is passed, as selectGroup does for news groups,
     * the logo is shown instead of text.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (currentTitle != null) {
            currentTitle = title;
        }
        if (AppUtils.isTablet(this) || title.equals("")){
            AppUtils.setActionBarLogo(this, AppResources.DrawableRes.logo, false);
        } else {
            AppUtils.setActionBarTitle(this, currentTitle.toString(), 0);
        }

    }

    /**
     * Tablets are left alone because setupDrawer has already locked the drawer open there.
     */
    public void lockDrawerIfNotTablet(Context c) {
        if (!AppUtils.isTablet(c)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Does nothing on tablets, so their locked-open mode is kept.
     */
    public void unlockDrawer() {
        if (!drawerLocked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Sets up the drawer views, listeners and the initial selection
     * @param savedInstanceState : the app state
     */
    private void setupDrawer(Bundle savedInstanceState) {
        // Seeds currentTitle, which setTitle needs to be non-null before it will store later
        // titles.
        currentTitle = getTitle();
        AppUtils.logDebug("MainActivity", "title: " + currentTitle);
        /** Drawer views and icontoggle **/
        drawerLayout = (DrawerLayout) findViewById(AppResources.IdRes.drawer_layout);
        drawerList = (ExpandableListView) findViewById(AppResources.IdRes.left_drawer);
        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(AppResources.DrawableRes.drawer_shadow, Gravity.START);
        // set up the drawer's list view with items and click listener

        // on tablets the drawer stays locked open
        if (AppUtils.isTablet(this)) {
            // Tablets keep the drawer open with no dimming scrim behind it, and the static flag
            // records this for every other drawer check.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            drawerLayout.setScrimColor(Color.TRANSPARENT);
            drawerLocked = true;
            drawerLayout.setFocusableInTouchMode(false);
        }

        // Below API 16 the drawer list is made unfocusable and given an opaque background colour.
        if (AppConfig.sdkVersion < 16) {
            drawerList.setFocusable(false);

            drawerList.setBackgroundColor(getResources().getColor(AppResources.ColorRes.drawer_color_without_transparency));
        }

        // The subclass's group keys are handed to the adapter along with dataList.
        String[] glps = getGroupKeys();

        drawerAdapter =
                new ExpandableDrawerAdapter(this,
                        AppResources.LayoutIds.custom_drawer_item, dataList, glps);
        drawerList.setAdapter((ExpandableListAdapter) drawerAdapter);

        // A leaf group with a null title is consumed and selected as child 0, so the list does not
        // try to expand it. A group with children is only checked and not consumed, so the list
        // expands or collapses it. A header group is not consumed and only counts toward the
        // hidden tap counter.
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                boolean ret_value = false;
                if (dataList.get(groupPosition).getTitle() == null) {
                    if (dataList.get(groupPosition).getChildren() == null) {
                        ret_value = true;
                        // Closes any open search in the current fragment before the selection
                        // replaces it.
                        currentFragment.collapseSearch();
                        selectItem(groupPosition, 0);
                    } else {
                        drawerList.setItemChecked(groupPosition, true);
                    }
                } else {
                    clickCount++;
                    // Exact comparisons, so these fire once each, at tap 10 and tap 20.
                    if (clickCount == 10) {
                        Toast.makeText(BaseDrawerActivity.this, "ID " + GcmRegistrar.getAppInDeviceId(BaseDrawerActivity.this), Toast.LENGTH_SHORT).show();
                    }
                    if (clickCount == 20) {
                        AppConfig.debugLogging = true;
                        AnalyticsHelper.sendEvent("drawer","debug", "found");
                    }
                }
                return ret_value;
            }
        });

        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Collapses the current fragment's search before handing the child to
                // onChildSelected, whose result decides whether the click is consumed.
                currentFragment.collapseSearch();

                return   onChildSelected(groupPosition, childPosition);
            }
        });

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                null,  /* no Toolbar */
                AppResources.StringIds.drawer_open,    /* "open drawer" description */
                AppResources.StringIds.drawer_close  /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                AppUtils.logDebug("MainActivity", "DRAWER CLOSE");
                // Restores the stored title that was replaced by the logo when the drawer opened.
                setTitle(currentTitle);


                BaseDrawerActivity.this.onDrawerStateChanged(false);
                // Invalidating makes onPrepareOptionsMenu run again, so the menu matches the new
                // drawer state.
                supportInvalidateOptionsMenu();
                drawerAdapter.notifyDataSetChanged();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                // While the drawer is open, the logo replaces the title, as on tablets.
                AppUtils.setActionBarLogo(BaseDrawerActivity.this, AppResources.DrawableRes.logo, false);
                AnalyticsHelper.sendEvent("drawer", "open", "click");
                BaseDrawerActivity.this.onDrawerStateChanged(true);
                supportInvalidateOptionsMenu();
                drawerAdapter.notifyDataSetChanged();
            }
        };

        // Set the drawer toggle as the DrawerListener
        if (!drawerLocked) {
            // Only phones get the home-as-up icon and the toggle as drawer listener; on tablets
            // the drawer is locked open, so neither is set.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            drawerLayout.setDrawerListener(drawerToggle);
        }

        // A fresh start opens the last group for a notification-settings intent; when setDataList
        // appended its fixed entries, that is the settings item. Any other intent opens the home
        // group.
        if (savedInstanceState == null) {
            // on first time display view for first nav item
            if (AppUtils.isNotificationSettingsIntent(getIntent())) {
                AppUtils.logDebug("MainActivity", "Enter Notifications");
                selectItem(dataList.size() - 1, 0);
            } else {
                selectItem(homeGroupPosition(), 0);
            }
        } else {
            // Restores the saved positions, defaulting to child 0 in the home group.
            childPos = savedInstanceState.getInt("childPos", 0);
            groupPos = savedInstanceState.getInt("groupPos", homeGroupPosition());
            selectItem(groupPos, childPos);
            AppUtils.logDebug("MainActivity", "restore instance child " + childPos + " group " + groupPos);
        }



        // Search intents skip the delayed auto-open; otherwise the launch-count check runs one
        // second later.
        if(!AppUtils.isSearchIntent(getIntent())){
            final Handler handler1 = new Handler();
            handler1.postDelayed(openDrawerOnLaunch, 1000);
        }

    }

    /**
     * Only items with a null title are handled. It selects the child, takes the title from the
     * child's name, reports the child's id and keeps the group expanded. Header items return false
     * and do nothing.
     */
    public boolean onChildSelected(int groupPosition, int childPosition) {
        boolean ret_value = false;
        if (dataList.get(groupPosition).getTitle() == null) {
            ret_value = true;
            selectItem(groupPosition, childPosition);
            setTitle(dataList.get(groupPosition).getChildren().get(childPosition).getName());
            AnalyticsHelper.sendEvent("drawer", "category_select", dataList.get(groupPosition).getChildren().get(childPosition).getId());
            drawerList.setItemChecked(childPosition+100, true);
            drawerList.expandGroup(groupPosition);
        }
        return ret_value;
    }


    /**
     * Opens the drawer
     */
    protected void openDrawer() {
        // Opens the drawer; on tablets it is already locked open.
        drawerLayout.openDrawer(drawerList);
    }

    /**
     * Setups on Created instance
     * @param savedInstanceState bundle containing data that may be useful for an application to persist its state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A saved "DontInit" flag of true skips initialize and calls onLicenseGranted directly.
        super.onCreate(savedInstanceState);
        boolean dontInit = false;
        if (savedInstanceState != null) {
            dontInit = savedInstanceState.getBoolean("DontInit");
        }
        AppUtils.logDebug("MainActivity", "onCreate");
        // The drawer layout must be set before setupDrawer looks up its views.
        setContentView(AppResources.LayoutIds.drawer);

        // Invitations are checked only for packages that AppInviteHelper.isSuperPhotoPackage
        // accepts.
        if (AppInviteHelper.isSuperPhotoPackage(this.getPackageName()))
            AppInviteHelper.checkInvitation(this);

        LeakFixes.install(getApplication());

        // Ad support starts only for non-full versions, and only when no ad instance exists yet.
        if (!isFullVersion() && AdMobActivity.getInstance() == null) {
            AdMobActivity.start(this);
        }

        // The three threads are started and not joined, so their work may finish before or after
        // the drawer is set up.
        new Thread(loadCountsRunnable).start();
        new Thread(serverRunnable).start();
        new Thread(initRunnable).start();

        AppIndexingHelper.getApiClient(this);
        // Restores debug and server preferences before the drawer makes its first selection.
        SettingsFragment.restoreDebugAndServerPrefs(this);
        this.created = true;
        this.featuredPending = true;

        // Runs before initialize, so setupData in initialize runs only after the first selection
        // has been made.
        setupDrawer(savedInstanceState);

        if (!dontInit) {
            initialize();
        } else {
            onLicenseGranted();
        }
    }

    /**
     * Syncs the drawer toggle state after creation
     *
     * @param savedInstanceState Bundle.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();

        // Applies pending progress only after creation has finished, as onConfigurationChanged
        // does.
        if (homeRequested && currentFragment != null) {
            currentFragment.setProgressEnabled(homeRequested);
        }
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Loads initial data, shows rating and checks for new notifications unless the phone is
     * from the same manufacturer
     */
    protected void initialize() {
        // When AppUtils.isSameManufacturer is true, data setup, rating, news and push registration
        // are all skipped and onLicenseGranted runs instead.
        if (!AppUtils.isSameManufacturer()) {
            setupData();
            showRating();

            (new NewsManager()).init(this);
            // Push registration is attempted only when a connection is available.
            if (InternetUtils.isInternetAvailable(this)) {
                GcmRegistrar.register(this);
                AppUtils.logDebug("Notifications", GcmRegistrar.getAppInDeviceId(this));
            }

        } else onLicenseGranted();
    }

    /**
     * Sets up the drawer data
     */
    protected abstract void setupData();
    /**
     * Supplies the fragment that beginHomeTransaction shows for the home group.
     */
    protected abstract BaseProgressFragment createHomeFragment();
    /**
     * Selects fragment shown by group
     * @param groupPosition position of group item
     */
    protected void selectGroup(final BaseProgressFragment cFragment, int groupPosition) {
        currentFragment = cFragment;
        currentGroup = groupPosition;
        // The id comes from the DrawerItem; the fixed entries appended by setDataList carry -1000,
        // -2000 and -3000.
        int id = this.dataList.get(groupPosition).getId();

        /** GA Selection **/
        AnalyticsHelper.sendEvent("drawer", "select", dataList.get(groupPosition).getStringId());

        AppUtils.logDebug("Ultimate Transaction", "groupPosition: "+groupPosition + ", dataListSize: "+dataListSize);

        Bundle args = new Bundle();
        switch (id) {
            case -3000:
                currentFragment = new SettingsFragment();
                args.putBoolean("full", isFullVersion());
                args.putBoolean("app_subscription", isAppSubscription());
                args.putBoolean("HD", isHdEnabled());
                args.putBoolean("OfflineMode", hasOfflineMode());
                args.putBoolean("selectImageFormat", hasSelectImageFormat());
                currentFragment.setArguments(args);
                break;

            case -2000:
                currentFragment = OtherAppsFragment.newInstance();
                break;
            case -1000:
                // Only the first user-creations fragment after onCreate gets true; the flag is
                // then cleared.
                currentFragment = UserCreationsFragment.newInstance(featuredPending);
                featuredPending = false;
                break;
            default:

        }

        // update selected item and title, then close the drawer

        for (int i = 0; i < dataListSize; i++)
            if (i != groupPosition) drawerList.collapseGroup(i);

        // Only groups below dataListSize are collapsed, so the appended fixed entries are not
        // touched. The chosen group is then marked checked.
        drawerList.setItemChecked(groupPosition, true);
        // News groups get an empty title, which setTitle turns into the logo.
        if (dataList.get(groupPosition).isNews())
            setTitle("");
        else
            setTitle(dataList.get(groupPosition).getName());
        // Phones close the drawer after a choice; on tablets it stays open.
        if (!drawerLocked)
            drawerLayout.closeDrawers();

        // The commit is asynchronous, so the new fragment is not attached when this method
        // returns.
        FragmentManager frgManager = getSupportFragmentManager();
        // update the main content by replacing fragments
        frgManager.beginTransaction().replace(AppResources.IdRes.content_frame, currentFragment).commit();

    }

    /**
     * True when the package name starts with any of four fixed prefixes; it is passed to settings
     * as "OfflineMode".
     */
    private boolean hasOfflineMode() {
        return getPackageName().startsWith("com.photomontager")
                || getPackageName().startsWith("com.photofacer")
                || getPackageName().startsWith("com.obvotra.pixanimator")
                || getPackageName().startsWith("com.dornetec");
    }

    /**
     * The same prefix test with a different set, passed to settings as "selectImageFormat".
     */
    private boolean hasSelectImageFormat() {
        return getPackageName().startsWith("com.photomontager")
                || getPackageName().startsWith("com.photofacer")
                || getPackageName().startsWith("com.paintle")
                || getPackageName().startsWith("com.dornetec");
    }

    /**
     * Return an array of the names of each item in categories
     *
     * @param c          a Context to be able to get the strings
     * @param categories array with the ids of each category
     * @return array with names of each category, based on the ids
     */
    public static String[] getGroupNames(Context c, int[] categories) {
        // The result has the same length as the input; an entry whose lookup throws
        // IndexOutOfBoundsException becomes an empty string, so the other names still load.
        String[] groupsNames = new String[categories.length];
        for (int i = 0; i < categories.length; i++) {
            try {
                groupsNames[i] = c.getString(categories[i]);
            } catch (IndexOutOfBoundsException e) {
                AppUtils.logErrorWithThrowable("MainActivity", "Internal out of bounds", e);
                groupsNames[i] = "";
            }
        }
        return groupsNames;
    }

    /**
     * Index of the home group in dataList, used for the first selection, back navigation and
     * beginHomeTransaction.
     */
    protected abstract int homeGroupPosition();

    /**
     * Passed to the drawer adapter together with dataList.
     */
    public abstract String[] getGroupKeys();

    /**
     * The three child arrays must have equal lengths. If they do not, the error is logged and null
     * is returned, so callers have to handle a null group. The group name is also passed as its
     * string id.
     */
    protected DrawerItem createGroup(int[] name_child, String[] id_child, int[] icon_child,
                                     String name_group, int icon_group, int id_group) {
        DrawerItem group = null;
        if (name_child.length == id_child.length && name_child.length == icon_child.length) {
            ArrayList<DrawerChildItem> list_child = new ArrayList<>();
            for (int i=0; i < name_child.length; i++) {
                DrawerChildItem ch = new DrawerChildItem(id_child[i]);
                ch.setName(getString(name_child[i]));
                ch.setIconResId(icon_child[i]);
                ch.setTag(null);
                list_child.add(ch);
            }
            group = new DrawerItem(name_group, icon_group, list_child, id_group, name_group);
        } else {
            AppUtils.logError("MainActivity", "Inconsistent array lenght");
        }
        return group;
    }

    protected void showRating() {
        AppRater appr = new AppRater();
        // AppRater decides from the app name and package name strings whether to show the prompt.
        appr.showRatingIfNeeded(this,getString(AppResources.StringIds.app_name),getString(AppResources.StringIds.package_name));
    }

    /**
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current fragment gets the result first, then the superclass.
        AppUtils.logDebug("main", "MainActivity request code " + requestCode + " result " + resultCode + " data " + data + " currentFragment " + currentFragment);

        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On permission result request
     *
     * @param requestCode  The request code passed in
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded the same way as activity results, fragment first.
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only the two positions, and setupDrawer reads them back under the same keys.
        super.onSaveInstanceState(outState);
        AppUtils.logDebug("MainActivity", "save instance child " + childPos + " group " + groupPos);

        outState.putInt("childPos", childPos);
        outState.putInt("groupPos", groupPos);
    }

    @Override
    public void onBackPressed() {
        // On a phone with the drawer open, back only closes it. Otherwise the fragment may consume
        // back through detachActivity. A non-home group then returns to home; for example, back
        // from settings shows the home fragment, and back from home falls through to the default
        // behaviour.
        if (drawerLocked || !drawerLayout.isDrawerOpen(drawerList)) {
            if (currentFragment != null) {
                boolean ret_value = currentFragment.detachActivity(dataList);
                if (ret_value) return;
                if (hasHomeOnBack() && !isHomeGroup()) {
                    beginHomeTransaction();
                    return;
                }
            }
            super.onBackPressed();
        } else {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Subclasses can return false to let back skip the return to home.
     */
    protected boolean hasHomeOnBack() {
        return true;
    }

    /**
     * Shows home first, then posts the effect selection to this thread's queue instead of calling
     * it during the transaction. By the time it runs, currentFragment is the home fragment unless
     * something else has replaced it.
     */
    public void openEffect(final String effid) {
        AppUtils.logDebug("MainActivity", "performParserHomeFragment effid: " + effid);
        beginHomeTransaction();
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                currentFragment.onEffectSelected(getApplicationContext(), effid);
            }
        });
    }

    /**
     * Mirrors selectGroup for the home group, but without collapsing other groups or sending
     * analytics, and it closes only the drawer list.
     */
    public void beginHomeTransaction () {
        AppUtils.logDebug("MainActivity", "beginHomeTransaction IN");
        BaseProgressFragment fragment = createHomeFragment();

        currentFragment = fragment;
        currentGroup = homeGroupPosition();
        FragmentManager frgManager = getSupportFragmentManager();

        frgManager.beginTransaction().replace(AppResources.IdRes.content_frame, fragment).commit();
        drawerList.setItemChecked(currentGroup, true);
        // The news check reads the home position directly, while the title reads currentGroup; the
        // two are equal after the assignment above.
        if (dataList.get(homeGroupPosition()).isNews())
            setTitle("");
        else
            setTitle(dataList.get(currentGroup).getName());
        if (!drawerLocked)
            drawerLayout.closeDrawer(drawerList);

        AppUtils.logDebug("MainActivity", "beginHomeTransaction EXIT");
    }

    private boolean isHomeGroup() {
        // Home means the last group set by selectGroup or beginHomeTransaction equals
        // homeGroupPosition.
        return currentGroup == homeGroupPosition();
    }

    /**
     * Held only so that onConfigurationChanged can dismiss it.
     */
    public void setCardDialog(Dialog cardDialog) {
        this.cardDialog = cardDialog;
    }

    @Override
    public void onLicenseGranted() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                homeRequested = true;
            }

        };
    }

    protected boolean isHdEnabled() {
        // HD follows the full-version state unless a subclass overrides it.
        return isFullVersion();
    }

    protected boolean isAppSubscription() {
        return false;
    }

    protected abstract boolean isFullVersion();

    /**
     * Refreshes the favourites in the drawer adapter, then redraws the list.
     */
    @Override
    public void onFinished() {
        drawerAdapter.refreshFavorites(drawerList);
        drawerAdapter.notifyDataSetChanged();
        drawerList.invalidate();
    }

    @Override
    public void onError(int code, String message) {
        // This and the following progress callbacks forward straight to currentFragment, so they
        // assume a fragment is selected.
        currentFragment.onError(code, message);
    }

    @Override
    public void onCreateProcess(boolean is_retry_creation) {
        currentFragment.onCreateProcess(is_retry_creation);
    }

    @Override
    public void onStartProcess() {
        currentFragment.onStartProcess();
    }

    @Override
    public void onUploaded(String video_url, int progress) {
        currentFragment.onUploaded(video_url, progress);
    }

    @Override
    public void onProgress(boolean isProcessingOrUploading, int progress) {
        currentFragment.onProgress(isProcessingOrUploading, progress);
    }

    @Override
    public void onDone(String video_url, String root_url) {
        currentFragment.onDone(video_url, root_url);
    }

    @Override
    public void onCancel() {
        currentFragment.onCancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadCounts(Context c) {
        CachedXmlLoader loader_cxml = new CachedXmlLoader(c);
        // The count address is AppConfig.countUrl followed by the app scheme derived from the
        // package name.
        String url = AppConfig.countUrl + AppUtils.getAppScheme(getPackageName());

        String response = loader_cxml.loadXml(url,0l);

        AppUtils.logDebug("MainActivity", "response: " + response);

        // A null or empty response leaves the stored counts unchanged.
        if (response != null && !response.equals("")) {
            try {
                JSONArray data;
                // Expects a JSON object with a "data" array of entries that each have "id" and
                // "count".
                data = AppUtils.parseJsonObject(response).getJSONArray("data");
                if (data == null) {
                    AppUtils.logError("MainActivity", "Error getting data xml");
                } else {
                    JSONObject cobj;
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            cobj = data.getJSONObject(i);
                            String cid = AppUtils.getJsonString(cobj, "id", "");
                            String counts = AppUtils.getJsonString(cobj, "count", "");
                            // Entries with an empty id or the id "all" are skipped. For example,
                            // {"id":"cats","count":"12"} stores 12 under "cats_count".
                            if (!cid.equals("") && !cid.equals("all")) {
                                // A count that is not an integer, including an empty one, throws
                                // NumberFormatException. That is not a JSONException, so it
                                // reaches the outer catch, the loop stops and nothing from this
                                // response is committed.
                                editor.putInt(cid+"_count", Integer.parseInt(counts));
                                AppUtils.logDebug("MainActivity","" + cid + ": " + counts);
                            }
                        } catch (JSONException e) {
                            AppUtils.logException(e);
                        }
                    }
                    // The commit is synchronous, which is acceptable here because this runs on a
                    // background thread.
                    editor.commit();
                }
            } catch (Exception e){
                AppUtils.logException(e);
            }
        }

    }
}
