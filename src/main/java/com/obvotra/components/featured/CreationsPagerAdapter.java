/*
 * Feeds a view pager with one preview fragment per creation held by a UserCreationsAdapter. When
 * the last page is built it asks that adapter to load more, then refreshes the page count once
 * loading finishes. A static field keeps the most recently created pager adapter for getInstance.
 */
package com.obvotra.components.featured;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obvotra.components.utils.AppUtils;

public class CreationsPagerAdapter extends FragmentStatePagerAdapter {

    UserCreationsAdapter adapter;

    private static CreationsPagerAdapter instance;

    /**
     * Replaces any earlier shared instance. getInstance returns null until this runs, and again
     * after clearInstance.
     */
    public static CreationsPagerAdapter createInstance (FragmentManager fm, UserCreationsAdapter creations_adapter){
        instance = new CreationsPagerAdapter(fm, creations_adapter);
        return instance;
    }

    public static CreationsPagerAdapter getInstance(){
        return instance;
    }

    public CreationsPagerAdapter(FragmentManager fm, UserCreationsAdapter creations_adapter) {
        super(fm);
        adapter = creations_adapter;
    }

    @Override
    public Fragment getItem(int position) {
        // load more creations when the last page is requested
        if (position == getCount()-1) {
            // The callback calls notifyDataSetChanged so getCount is read again and the new pages
            // appear. With 10 creations, for example, building page 9 starts the load.
            adapter.startLoading(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
        AppUtils.logDebug("PageAdapter", position + " " + getCount());
        FeaturedItem clicked = adapter.getCreation(position);
        AppUtils.logDebug("PageAdapter", "getItem");
        return UserCreationPreviewFragment.newInstance(clicked);

    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    public void clearInstance(){
        instance = null;
    }
}
