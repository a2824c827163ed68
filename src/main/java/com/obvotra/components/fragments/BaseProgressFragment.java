/*
 * Base fragment that gives the progress callbacks it overrides empty bodies, so a subclass
 * overrides only the events it handles. It also returns false from both category checks. When
 * asked, it unhooks the shared ProgressBackgroundThread from its activity. On destroy it hands
 * itself to the leak watcher if leak watching is turned on in AppConfig.
 */
package com.obvotra.components.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.obvotra.components.activities.MLApplication;
import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.adapter.DrawerItem;
import com.obvotra.components.utils.AppConfig;
import com.squareup.leakcanary.RefWatcher;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.util.List;

public abstract class BaseProgressFragment extends Fragment implements
        ProgressBackgroundInterface {

    /**
     * Static, so one value is shared by every instance of every subclass.
     */
    protected static String baseTitle;
    private boolean startingFromWeb = false;

    /**
     * set variable for init from web
     */
    public void setStartingFromWeb(boolean startingFromWeb) {
        this.startingFromWeb = startingFromWeb;
    }

    @Override
    public void onError(int errorCode, String error) {}

    @Override
    public void onCreateProcess(boolean is_retry_creation) {}

    @Override
    public void onStartProcess() {}

    @Override
    public void onUploaded(String video_url, int return_status) {}

    @Override
    public void onProgress(boolean isUploadProcess, int progress) {}

    @Override
    public void onDone(String video_url, String creator_url) {}

    public void setProgressEnabled(boolean is_enabled) {}

    @Override
    public void onCancel() {}

    public void prepareMenu(Menu menu, boolean is_showing_progress){}

    public void onEffectSelected(Context context, String effectId){}

    public void collapseSearch(){}

    /**
     * By default the fragment shows neither the free nor the premium category.
     */
    public boolean isFreeCategory(){
        return false;
    }


    /**
     * Detaches the activity reference of the progress thread if it is this fragment's activity
     * @param otherThreads drawer items, not used here
     * @return always false
     */
    public boolean detachActivity(List<DrawerItem> otherThreads){
        ProgressBackgroundThread pbt = ProgressBackgroundThread.getInstance();
        // Compares with equals against this fragment's host, so a thread bound to a different
        // activity keeps its reference; the list argument is never read.
        if (pbt != null && pbt.getActivity() != null
                && pbt.getActivity().equals(getActivity())) pbt.setActivity((Activity) null);
        return false;
    }

    public boolean isPremiumCategory(){
        return false;
    }

    @Override
    public void onDestroy() {
        // The fragment is handed to the watcher only after super.onDestroy() has finished its own
        // teardown.
        super.onDestroy();
        //Detect memory leak with RefWatcher
        if (AppConfig.watchLeaks) {
            // Only runs when AppConfig.watchLeaks is set; the watcher is looked up through the
            // host activity.
            RefWatcher refWatcher = MLApplication.getRefWatcher(getActivity());
            refWatcher.watch(this);
        }
    }

}
