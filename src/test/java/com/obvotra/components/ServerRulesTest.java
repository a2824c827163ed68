/*
 * Checks server choice and fallback, news filtering, the rating prompt and the settings screen
 * against the shared AppConfig and default preferences. AppConfig's endpoint keys and flags are
 * static, so the After hook puts them back after every test. The settings helper hosts a fresh
 * SettingsFragment each time, so calling it twice behaves like reopening the screen.
 */
package com.obvotra.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;

import com.dornetec.AppLauncher;
import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.dialogs.NewsManager;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.fragments.SettingsFragment;
import com.obvotra.components.utils.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Rules under jobs 7, 8 and 11: server choice and fallback, news filtering and the rating prompt, settings preferences. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Without this reset, a forced server, a remembered lb failure or debug logging from one test
	 * would steer server choice in the next.
	 */
	@After
	public void placeholders() {
		AppConfig.lbEndpointKey = "get_lb";
		AppConfig.apiEndpointKey = "get_api";
		AppConfig.renderEndpointKey = "get_render";
		AppConfig.lbServerForced = AppConfig.apiServerForced = AppConfig.renderServerForced = false;
		AppConfig.lbServerFailed = AppConfig.lb1Failed = false;
		AppConfig.debugLogging = false;
	}

	@Test
	public void aLoadBalancerThatFailsFallsBackToLb2ForTheRestOfTheProcess() {
		StubServer.ensureRunning();
		Activity a = Robolectric.setupActivity(Activity.class);
		// an lb that answers with an error page, as the debug ERROR choice does
		ServerManager.setServer("http://error.photoapps.example", "LB", true);
		// Refresh succeeds even though the forced lb fails, because it falls back to lb2; the api
		// server, the sbJsonUrl built from it and the stored preference all follow that answer.
		assertTrue(ServerManager.refreshApiServer(a));
		assertEquals("http://api.mediahub.example", AppConfig.apiEndpointKey);
		assertEquals("http://api.mediahub.example/json/get_sb/", AppConfig.sbJsonUrl);
		assertEquals("http://api.mediahub.example", prefs().getString("api_server_pref", null));
		assertTrue("the failure is remembered", AppConfig.lbServerFailed);
		// the render server, asked afterwards, comes from lb2 straight away and is kept
		assertEquals("http://go.mediahub.example", ServerManager.getRenderServer(a));
		assertEquals("http://go.mediahub.example", prefs().getString("go_server_pref", null));
	}

	@Test
	public void serversComeFromTheForcedChoiceThenThePreferenceThenTheDefault() {
		Activity a = Robolectric.setupActivity(Activity.class);
		// With nothing stored, the default api server is returned; once api_server_pref is
		// written, it wins.
		assertEquals("http://api.mediahub.example", ServerManager.getApiServer(a));
		prefs().edit().putString("api_server_pref", "http://w42.photoapps.example").commit();
		assertEquals("http://w42.photoapps.example", ServerManager.getApiServer(a));
		// a debug choice saved in settings is forced again at the next start and skips discovery
		prefs().edit().putString("server_api_pref", "http://w30.photoapps.example").commit();
		SettingsFragment.restoreDebugAndServerPrefs(a);
		// With debugLogging off, the saved debug choice is not applied, so the key keeps its
		// placeholder.
		assertEquals("get_api", AppConfig.apiEndpointKey);
		AppConfig.debugLogging = true;
		// With debugLogging on, the saved choice is forced, refresh keeps it, and countUrl is
		// built from it.
		SettingsFragment.restoreDebugAndServerPrefs(a);
		assertTrue(ServerManager.refreshApiServer(a));
		assertEquals("http://w30.photoapps.example", ServerManager.getApiServer(a));
		assertEquals("http://w30.photoapps.example/json/count/?app=", AppConfig.countUrl);
	}

	@Test
	public void newsShowsOnlyUnreadItemsAndRemembersTheHighestId() {
		StubServer.ensureRunning();
		Activity a = Robolectric.setupActivity(Activity.class);
		// With lastReadedNew at 3, the item titled "New effects" counts as read, while "New
		// version" is still unread.
		prefs().edit().putInt("lastReadedNew", 3).commit();
		new NewsManager().init(a);
		AppLauncher.settle(1500);
		List<String> texts = com.dornetec.BrowseMoreTest.dialogTitlesAndTexts();
		assertTrue(texts.toString(), texts.contains("New version"));
		assertFalse("already read", texts.contains("New effects"));
		assertFalse("expired", texts.contains("Old news"));
		// The stored value rises to 4, the highest id shown, so the second init below finds
		// nothing new.
		assertEquals(4, prefs().getInt("lastReadedNew", 0));
		// Clears the recorded dialogs so the next check sees only what the second init shows.
		ShadowDialog.reset();
		new NewsManager().init(a);
		AppLauncher.settle(1000);
		assertEquals("[]", com.dornetec.BrowseMoreTest.dialogTitlesAndTexts().toString());
	}

	@Test
	public void ratingPromptWaitsTenDaysAndTwentyLaunchesAndStopsAfterNoThanks() {
		Activity a = Robolectric.setupActivity(Activity.class);
		// 25 launches is already past twenty, but the first call only records date_firstlaunch.
		prefs().edit().putLong("launch_count", 25).commit();
		new AppRater().showRatingIfNeeded(a, "DorneTec", "com.dornetec");
		assertEquals("too early: the first launch is recorded now", 0, ShadowDialog.getShownDialogs().size());
		assertTrue(prefs().getLong("date_firstlaunch", 0) > 0);
		// Moves the first launch back 11 days, past the ten-day wait, so the prompt shows.
		prefs().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 11L * 24 * 3600 * 1000).commit();
		new AppRater().showRatingIfNeeded(a, "DorneTec", "com.dornetec");
		Dialog rater = ShadowDialog.getLatestDialog();
		assertTrue(rater.isShowing());
		// third button: no thanks
		ArrayList<View> buttons = new ArrayList<>();
		// The button is found by its label, so a change to that text breaks this lookup.
		rater.getWindow().getDecorView().findViewsWithText(buttons, "No, thanks", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, buttons.size());
		buttons.get(0).performClick();
		assertTrue(prefs().getBoolean("dont_show_again", false));
		ShadowDialog.reset();
		new AppRater().showRatingIfNeeded(a, "DorneTec", "com.dornetec");
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		// launch 100 asks once more
		prefs().edit().putLong("launch_count", 100).commit();
		new AppRater().showRatingIfNeeded(a, "DorneTec", "com.dornetec");
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Hosts a new SettingsFragment in a new FragmentActivity; commitNow creates its view at once,
	 * and the settle lets the spinners apply their selections.
	 */
	static View settings(Bundle args) {
		FragmentActivity a = Robolectric.setupActivity(FragmentActivity.class);
		SettingsFragment f = new SettingsFragment();
		f.setArguments(args);
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		AppLauncher.settle(200);
		return f.getView();
	}

	@Test
	public void settingsShowTheStoredThumbSizeAndFormatAndStoreTheChosenOnes() {
		Bundle args = new Bundle();
		args.putBoolean("selectImageFormat", true);
		prefs().edit().putInt("thumbSize", 280).putString("imageFormat", "PNG").commit();
		View v = settings(args);
		Spinner thumbs = v.findViewById(R.id.spinner_thumbSize);
		// 280 sits at index 4 and PNG at index 1, matching the ladder 60, 80, 100, 160, 280, 360.
		assertEquals(4, thumbs.getSelectedItemPosition());
		assertEquals(1, ((Spinner) v.findViewById(R.id.spinner_imageformat)).getSelectedItemPosition());
		// Choosing index 0 stores 60, the first rung.
		thumbs.setSelection(0);
		AppLauncher.settle(200);
		assertEquals(60, prefs().getInt("thumbSize", 0));
		// a size off the ladder shows as the first entry; nothing stored shows as normal (100)
		prefs().edit().putInt("thumbSize", 120).commit();
		// 120 is not on the ladder, so the spinner shows index 0; with nothing stored it shows
		// index 2, the 100 entry.
		assertEquals(0, ((Spinner) settings(new Bundle()).findViewById(R.id.spinner_thumbSize)).getSelectedItemPosition());
		prefs().edit().remove("thumbSize").commit();
		assertEquals(2, ((Spinner) settings(new Bundle()).findViewById(R.id.spinner_thumbSize)).getSelectedItemPosition());
	}

	@Test
	public void notificationsOffLocksTheToggleForThreeSecondsAlsoOnAReopenedScreen() {
		View v = settings(new Bundle());
		View toggle = v.findViewById(R.id.toggle_notifications);
		// Turning the toggle off clears both notification preferences and disables the toggle.
		toggle.performClick();
		assertFalse(prefs().getBoolean("notifications_enabled", true));
		assertFalse(prefs().getBoolean("notif_when_done", true));
		assertFalse(toggle.isEnabled());
		// A screen opened during the lock also starts disabled, so the lock is kept outside any
		// one view.
		View reopened = settings(new Bundle()).findViewById(R.id.toggle_notifications);
		assertFalse(reopened.isEnabled());
		// After 3.2 s, past the 3 s lock, both toggles are enabled again.
		AppLauncher.settle(3200);
		assertTrue(toggle.isEnabled());
		assertTrue(reopened.isEnabled());
	}
}
