/*
 * Starts an activity that finishes itself as soon as it is created. The static start method
 * launches it with an explicit component intent. Its constructor records the first instance ever
 * built in a static field, which getInstance returns.
 */
package com.obvotra.components.leakfixes;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.utils.AppUtils;

/**
 * AdMob leak fix
 */

public final class AdMobActivity extends BaseActivity{
    // Singleton instance of this class
    private static AdMobActivity instance = null;


    public AdMobActivity(){
        super();
        // Keep the first created instance
        if (instance == null) {
            // Later instances never replace this one, so the field keeps pointing at the first
            // activity even after it has been destroyed.
            instance = this;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Finish this activity right away; onDestroy follows
        AppUtils.logInfo("AdMobLeakFix", "in onCreate - AdMobActivity leak fix admob");
        finish();
    }

    /**
     * Returns null until the first instance has been constructed.
     */
    public static AdMobActivity getInstance(){
        return instance;
    }

    public static final void start(Activity activity){
        Intent intent = new Intent();
        // The component is built from the application context, so the intent does not depend on
        // the calling activity beyond its startActivity call.
        intent.setComponent(new ComponentName(activity.getApplicationContext(),
                com.obvotra.components.leakfixes.AdMobActivity.class));

        activity.startActivity(intent);
        AppUtils.logInfo("AdMobLeakFix", "in startAdMobActivity leak fix admob");
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        AppUtils.logInfo("AdMobLeakFix", "in onDestroy - AdMobActivity leak fix admob");
    }



}
