/*
 * Builds a five-group navigation drawer and turns each selection into a fragment. onCreate
 * assembles the drawer items from parallel title, icon and category arrays before the base
 * activity starts. selectItem then maps a group position either to a photo picker or to a banner
 * list, and buildArguments supplies the banner list's arguments. The edition flag decides
 * full-version features, HD and the license check. The options menu saved at creation is handed
 * back to the base class on every drawer open or close.
 */
package com.dornetec;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;

import com.obvotra.components.activities.BaseDrawerActivity;
import com.obvotra.components.adapter.DrawerItem;
import com.obvotra.components.fragments.BaseProgressFragment;
import com.obvotra.components.license.LicenseManager;

import java.util.ArrayList;
import java.util.List;

public class Main extends BaseDrawerActivity {

    /**
     * Drawer icons by group position 0..4, parallel to groupNameIds and getGroupKeys; onCreate
     * reads each index once.
     */
    static final Integer[] drawerIcons = {
            R.drawable.drawer_gift,
            R.drawable.drawer_menu_unlock,
            R.drawable.drawer_menu_wallpaper,
            R.drawable.drawer_folder,
            R.drawable.drawer_star
    };


    /**
     * Drawer group titles, index for index with drawerIcons; onCreate resolves them to strings
     * through getGroupNames.
     */
    static final int[] groupNameIds = {
            R.string.free,
            R.string.premium,
            R.string.choose_photo,
            R.string.categories,
            R.string.favorites
    };

    /**
     * Thirty-two category titles; entry n belongs with categoryQueries[n] and categoryIcons[n],
     * and buildArguments indexes this array with the child position of group 3.
     */
    static final int[] categoryNameIds = {
            R.string.abstract_cat,
            R.string.animals,
            R.string.birthday,
            R.string.billboard,
            R.string.building,
            R.string.children,
            R.string.christmas,
            R.string.frame,
            R.string.fathersday,
            R.string.food,
            R.string.holidays,
            R.string.hearts,
            R.string.halloween,
            R.string.easter,
            R.string.love,
            R.string.misc,
            R.string.mothersday,
            R.string.movies,
            R.string.museum,
            R.string.music,
            R.string.memorial,
            R.string.nature,
            R.string.patriotic,
            R.string.religious,
            R.string.new_year,
            R.string.shop,
            R.string.signs,
            R.string.space,
            R.string.sport,
            R.string.street,
            R.string.backgrounds,
            R.string.st_patricks
    };


    /**
     * Query values for the categories, parallel to categoryNameIds; buildArguments prefixes them
     * with "cat=", so child 17 gives "cat=movie". Several differ in spelling from their title
     * names, so keep the arrays in step by position.
     */
    static final String[] categoryQueries ={
            "abstract",
            "animals",
            "birthday",
            "billboard",
            "building",
            "children",
            "christmas",
            "frame",
            "fathersday",
            "food",
            "holidays",
            "hearts",
            "halloween",
            "easter",
            "love",
            "misc",
            "mothersday",
            "movie",
            "museum",
            "music",
            "memorial",
            "nature",
            "patriotic",
            "religious",
            "newyear",
            "shop",
            "signs",
            "space",
            "sport",
            "street",
            "texture",
            "patrick"
    };

    /**
     * Category icons, parallel to the two arrays above and passed with them to createGroup.
     */
    public static final int[] categoryIcons = {
            R.drawable.category_abstract,
            R.drawable.category_animals,
            R.drawable.category_birthday,
            R.drawable.category_billboard,
            R.drawable.category_buildings,
            R.drawable.category_children,
            R.drawable.category_christmas,
            R.drawable.category_frame,
            R.drawable.category_fathers_day,
            R.drawable.category_food,
            R.drawable.category_holidays,
            R.drawable.category_hearts,
            R.drawable.category_halloween,
            R.drawable.category_easter,
            R.drawable.category_love,
            R.drawable.category_misc,
            R.drawable.category_mothers_day,
            R.drawable.category_movies,
            R.drawable.category_museum,
            R.drawable.category_music,
            R.drawable.category_memorial,
            R.drawable.category_nature,
            R.drawable.category_patriotic,
            R.drawable.category_religion,
            R.drawable.category_new_year,
            R.drawable.category_shop,
            R.drawable.category_signs,
            R.drawable.category_space,
            R.drawable.category_sports,
            R.drawable.category_street,
            R.drawable.category_texture,
            R.drawable.category_st_patrick
    };
    /**
     * Options menu of this activity
     */
    private Menu optionsMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_main, menu);
        // Kept so onDrawerStateChanged can pass it to prepareMenu; until this method runs the
        // field is null.
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onDrawerStateChanged(boolean open) {
        // Hands the saved menu and the new drawer state to the base class on each open or close.
        super.prepareMenu(optionsMenu, open);
    }

    /**
     * Create the fragment arguments for the selected group and child
     */
    public Bundle buildArguments(int group, int child) {
        Bundle args = new Bundle();
        // group is stored as given; selectItem passes the drawer item's id here, and
        // createHomeFragment passes 0.
        args.putInt("chosenCat", group);
        //to check if the fragment has just started up, or if it changed categorys
        args.putBoolean("started", created);
        // Clearing the flag means only the first bundle built after it was set reports started as
        // true; later selections report false.
        created = false;

        // Groups 0 and 1 get fixed cat_type values. Group 3 gets the chosen category's query,
        // title and position, so child 7 gives "cat=frame", the frame title and 7. Other groups
        // carry only chosenCat and started. child is read only for group 3 and must then lie
        // within 0..31.
        if (group == 0) {
            args.putInt("cat_type", -10);
        } else if (group == 1) {
            args.putInt("cat_type", -20);
        } else if (group == 3) {
            args.putString("chosenSubcatQuery", "cat=" + categoryQueries[child]);
            args.putString("chosenSubcatName", getString(categoryNameIds[child]));
            args.putInt("chosenSubcatPosition", child);
        }

        return args;
    }

    @Override
    protected void selectItem(int groupPosition, int childPosition) {
        // Recorded in the base class fields before the fragment is built.
        groupPos = groupPosition;
        childPos = childPosition;

        BaseProgressFragment currentFragment;

        // Group 2 opens the photo picker with no arguments. Every other group gets a banner list
        // configured by buildArguments from the drawer item's id.
        if (groupPosition == 2) {
            currentFragment = new PickPhotoFragment();
        } else {
            currentFragment = new BannerListFragment();
            currentFragment.setArguments(buildArguments(dataList.get(groupPosition).getId(), childPosition));
        }

        // Hands the fragment and its position to the base class to display.
        selectGroup(currentFragment, groupPosition);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Titles, keys and icons are read by the same index, so index 3 pairs the categories title
        // with the folder icon.
        String[] groupNames = getGroupNames(this, groupNameIds);

        List<DrawerItem> dataList = new ArrayList<DrawerItem>();
        String[] stringIds = getGroupKeys();

        // Groups 0 and 1 pass an extra true flag and their keys; group 2 uses the literal key
        // "choose_photo" instead of a getGroupKeys entry.
        dataList.add(new DrawerItem(groupNames[0], drawerIcons[0], 0, true, stringIds [0]));
        dataList.add(new DrawerItem(groupNames[1], drawerIcons[1], 1, true, stringIds[1]));
        dataList.add(new DrawerItem(groupNames[2], drawerIcons[2], 2, "choose_photo"));

        // Group 3 expands the three category arrays into children, one per category.
        dataList.add(createGroup(categoryNameIds, categoryQueries, categoryIcons,
                groupNames[3], drawerIcons[3], 3));

        dataList.add(new DrawerItem(groupNames[4], drawerIcons[4], 4, stringIds[4]));

        // The list is handed over before super.onCreate so it is already set when the base
        // activity's creation runs.
        setDataList(dataList);


        super.onCreate(savedInstanceState);
    }


    /**
     * Check if the current edition has premium features
     */
    @Override
    protected boolean isFullVersion() {
        // True in every edition except the free one. It also drives isHdEnabled and the
        // license check.
        return ! EditionFlags.isFreeEdition;
    }


    @Override
    protected BaseProgressFragment createHomeFragment() {
        // The home screen is the group 0 banner list, matching homeGroupPosition; building its
        // arguments also consumes the created flag.
        BaseProgressFragment homeFragment = new BannerListFragment();
        homeFragment.setArguments(buildArguments(0, 0));
        return homeFragment;
    }

    @Override
    protected int homeGroupPosition() {
        return 0;
    }

    @Override
    public String[] getGroupKeys() {
        // One key per group position; entries 2 and 3 are equal, and onCreate reads only entries
        // 0, 1 and 4.
        return new String[]{"free", "nonfree", "ZENTEVAN", "ZENTEVAN", "favs"};
    }

    @Override
    protected boolean isHdEnabled() {
        // HD follows the edition flag through isFullVersion.
        return isFullVersion();
    }

    @Override
    protected void setupData() {
        // Starts the license check, passing whether this edition is full.
        LicenseManager.startLicenseCheck(this, isFullVersion());
    }
}
