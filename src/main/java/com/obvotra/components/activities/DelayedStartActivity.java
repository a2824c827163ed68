/*
 * Starts a follow-on activity just after this one is created. onCreate first increments the
 * AppRater launch count, then posts launchNext on a Handler to run after delayMillis (10 ms).
 * launchNext opens whatever class setNextActivity stored, clears it and finishes this activity, so
 * a subclass must set the target before the delay runs out. onDestroy removes the pending callback
 * so nothing launches after the activity is gone.
 */
package com.obvotra.components.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.obvotra.components.dialogs.AppRater;

/**
 * Activity that starts the configured next activity shortly after creation
 */
public abstract class DelayedStartActivity extends BaseActivity {

    Handler handler;
    Runnable launchRunnable;

    int delayMillis = 10;

    public Class<?> nextActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppRater.incrementLaunchCount(this);

        handler = new Handler();
        launchRunnable = new Runnable() {
            @Override
            public void run() {
                launchNext();
            }
        };

        handler.postDelayed(launchRunnable, delayMillis);
    }

    protected void launchNext() {
        if (nextActivity != null) {
            startActivity(new Intent(this, nextActivity));
            // Clearing the target makes any later call to launchNext do nothing, so each class
            // that is set starts at most once.
            nextActivity = null;
            finish();
        }
    }

    public void setNextActivity(Class<?> activity) {
        nextActivity = activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null)
            handler.removeCallbacks(launchRunnable);
    }
}
