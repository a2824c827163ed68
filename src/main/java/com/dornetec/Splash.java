/*
 * Launch activity that names Main as the activity DelayedStartActivity opens next; onDestroy only
 * defers to the base class.
 */
package com.dornetec;

import android.os.Bundle;

import com.obvotra.components.activities.DelayedStartActivity;

public class Splash extends DelayedStartActivity{
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Main is set as the next activity before the base onCreate runs.
		setNextActivity(Main.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }



}
