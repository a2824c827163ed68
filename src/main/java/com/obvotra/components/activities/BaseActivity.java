package com.obvotra.components.activities;

import android.support.v7.app.AppCompatActivity;

import com.obvotra.components.utils.AppUtils;

/**
 * Handle activity visibility state
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        // store the state of the current visible activity
        AppUtils.logDebug("MLActivity", "visible name:"+getLocalClassName());
        // Set before super.onResume. Android pauses the old activity before resuming the new one,
        // so the new one's true comes after the old one's false.
        MLApplication.setVisible(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // reset the state when this activity's visibility ends
        AppUtils.logDebug("MLActivity", "invisible name:"+getLocalClassName());
        MLApplication.setVisible(false);
        super.onPause();
    }

}
