package com.dornetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Job 1: the launcher's Splash hands over to Main and counts the launch. */
	@Test
	public void splashStartsMainAndCountsTheLaunch() {
		List<Activity> shown = AppLauncher.launch(Main.class);
		assertTrue(shown.get(0) instanceof Splash);
		assertTrue(shown.get(shown.size() - 1) instanceof Main);
		assertTrue(shown.get(0).isFinishing());
		assertEquals(1L, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("launch_count", 0));
	}
}
