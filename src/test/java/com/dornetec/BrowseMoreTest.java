/*
 * Starts the app through AppLauncher.launch, stops at Main, and then acts through the drawer,
 * menus, dialog rows and clicks. Each test checks preferences, visible texts and the intents the
 * app starts. The data comes from the server that StubServer.ensureRunning starts, so the expected
 * titles and hosts are the ones it serves. Static state such as AppConfig's endpoint fields and
 * debugLogging outlives a test within the same JVM, so the tests that depend on it set or reset it
 * themselves.
 */
package com.dornetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.obvotra.components.download.ServerManager;
import com.obvotra.components.featured.ScreenSlidePage;
import com.obvotra.components.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Jobs 7-11 run from the app's start: server discovery, news and rating, other apps, users' creations, settings. */
@RunWith(RobolectricTestRunner.class)
public class BrowseMoreTest {

	static Main launchMain() {
		// launch stops at the first Main, so that Main is the last activity in the list; the cast
		// fails if the chain ended earlier.
		List<Activity> shown = AppLauncher.launch(Main.class);
		return (Main) shown.get(shown.size() - 1);
	}

	static SharedPreferences prefs() {
		// The default preference store of the Robolectric application, where the tests below find
		// what the app wrote.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps a drawer group counted from the end (1 = settings, 2 = other apps, 3 = users' creations). */
	static Fragment tapGroupFromEnd(Main main, int fromEnd) {
		ExpandableListView list = main.findViewById(R.id.left_drawer);
		// Counting from the end keeps the mapping stable however many groups come first: with 8
		// groups, fromEnd 2 gives group 6.
		int group = list.getExpandableListAdapter().getGroupCount() - fromEnd;
		// The group index is turned into a flat list position, so the click lands on the group row
		// even when groups above it are expanded.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		// The fragment is read from content_frame only after the looper has run, by which time the
		// click's transaction is in place.
		AppLauncher.settle(1500);
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public static List<String> dialogTitlesAndTexts() {
		List<String> out = new ArrayList<>();
		// getShownDialogs also returns dialogs that have since been dismissed, so only those still
		// showing are read.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				out.addAll(AppLauncher.visibleTexts(d.getWindow().getDecorView()));
		return out;
	}

	@Test
	public void job7_serverDiscoveryAtStartIsKeptInPreferences() {
		// placeholders as at a process start (an earlier test of this JVM may have resolved them)
		AppConfig.lbEndpointKey = "get_lb";
		AppConfig.apiEndpointKey = "get_api";
		AppConfig.cdnEndpointKey = "get_cdn";
		AppConfig.searchEndpointKey = "get_search";
		// launchMain settles the whole start chain, so discovery has finished before anything is
		// checked.
		launchMain();
		// the stand-in's load balancer names the mediahub hosts; the code's defaults are photoapps hosts
		assertEquals("http://lb1.mediahub.example", AppConfig.lbEndpointKey);
		assertEquals("http://api.mediahub.example", AppConfig.apiEndpointKey);
		// The count URL is built on the resolved API host, so it changes together with
		// apiEndpointKey.
		assertEquals("http://api.mediahub.example/json/count/?app=", AppConfig.countUrl);
		assertEquals("http://cdn.mediahub.example", AppConfig.cdnEndpointKey);
		assertEquals("http://search.mediahub.example", AppConfig.searchEndpointKey);
		SharedPreferences p = prefs();
		// Each resolved host is also stored under its own preference key.
		assertEquals("http://lb1.mediahub.example", p.getString("lb_server_pref", null));
		assertEquals("http://api.mediahub.example", p.getString("api_server_pref", null));
		assertEquals("http://cdn.mediahub.example", p.getString("cdn_server_pref", null));
		assertEquals("http://search.mediahub.example", p.getString("search_server_pref", null));
	}

	@Test
	public void job8_newsDialogsAndRatingPromptAtStart() {
		// the 20th launch, eleven days after the first: Splash counts this one
		prefs().edit().putLong("launch_count", 19)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 11L * 24 * 3600 * 1000).commit();
		launchMain();
		// Only dialogs still showing are read, so both news items and the rating prompt must be
		// open at the same moment.
		List<String> texts = dialogTitlesAndTexts();
		assertTrue(texts.toString(), texts.contains("New effects"));
		assertTrue(texts.toString(), texts.contains("New version"));
		// Texts that must stay hidden at this start.
		assertFalse(texts.toString(), texts.contains("Old news"));
		assertFalse(texts.toString(), texts.contains("Nuevos efectos"));
		assertTrue(texts.toString(), texts.contains("Rate DorneTec!"));
		assertEquals(4, prefs().getInt("lastReadedNew", 0));
		// The start itself adds one to the stored count: 19 + 1 = 20.
		assertEquals(20, prefs().getLong("launch_count", 0));
	}

	@Test
	public void job9_otherAppsListAndTap() throws Exception {
		Main main = launchMain();
		// fromEnd 2 is the other apps group.
		Fragment f = tapGroupFromEnd(main, 2);
		List<String> texts = AppLauncher.visibleTexts(f.getView());
		assertTrue(texts.toString(), texts.contains("PhotoFacer"));
		assertTrue(texts.toString(), texts.contains("Paintle"));
		assertFalse("the running app is left out", texts.contains("DorneTec"));
		ListView list = f.getView().findViewById(R.id.list_otherapps);
		// Clearing first ensures that the next started intent comes from this tap and not from an
		// earlier start.
		shadowOf(main).clearNextStartedActivities();
		// The first row is PhotoFacer, whose tap opens its store page by a market URI.
		list.getChildAt(0).performClick();
		AppLauncher.settle(500);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=com.photofacer", opened.getDataString());
		// the stand-in counts stats pings: the app's tap was the first one
		try (InputStream in = new URL("http://api.mediahub.example/stats/other_apps?app=PhotoFacer&from=dornetec").openStream()) {
			assertEquals("ok 2", new Scanner(in).nextLine());
		}
	}

	@Test
	public void job10_usersCreationsGridAndPreviewPages() {
		Main main = launchMain();
		// fromEnd 3 is the users' creations group.
		Fragment f = tapGroupFromEnd(main, 3);
		List<String> texts = AppLauncher.visibleTexts(f.getView());
		assertTrue(texts.toString(), texts.contains("Our Wedding Day") && texts.contains("Halloween Bash"));
		// thumb size from the menu: 100 (the default) -> 160
		shadowOf(main).clickMenuItem(R.id.userscreations_change_size);
		// Checked before the looper runs, so the menu item writes the preference at once.
		assertEquals(160, prefs().getInt("thumbSize", 0));
		AppLauncher.settle(1000);
		GridView grid = f.getView().findViewById(R.id.userscreations_gridview);
		assertEquals(6, grid.getAdapter().getCount());
		// the third creation is a video
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent intent = AppLauncher.nextStarted(main, 2000);
		assertEquals(ScreenSlidePage.class.getName(), intent.getComponent().getClassName());
		// Robolectric doesn't start activities by itself, so the test builds the preview activity
		// from the intent.
		Activity pages = AppLauncher.start(intent);
		AppLauncher.settle(1500);
		View video = pages.findViewById(R.id.usercreationpreview_video);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertTrue(AppLauncher.visibleTexts(pages.getWindow().getDecorView()).contains("Happy 30th Tom"));
		// back two pages with the arrow: an image creation, its wheel gone once the image is in
		pages.findViewById(R.id.left_arrow).performClick();
		pages.findViewById(R.id.left_arrow).performClick();
		AppLauncher.settle(2000);
		View page = currentPage(pages);
		assertTrue(AppLauncher.visibleTexts(page).contains("Our Wedding Day"));
		assertEquals(View.GONE, page.findViewById(R.id.usercreationpreview_progress).getVisibility());
		assertNotNull(((android.widget.ImageView) page.findViewById(R.id.usercreation_imageview)).getDrawable());
	}

	static View currentPage(Activity pages) {
		android.support.v4.view.ViewPager pager = pages.findViewById(R.id.pager);
		// The adapter's result for the current item is cast to Fragment, so this holds only for an
		// adapter that is fragment-based.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	@Test
	public void job10_creationCardMenuUsesTheEffect() {
		// a second start of Main in the same process gets creations bound to the new Main
		Main first = launchMain();
		tapGroupFromEnd(first, 3);
		first.finish();
		Main main = launchMain();
		Fragment f = tapGroupFromEnd(main, 3);
		GridView grid = f.getView().findViewById(R.id.userscreations_gridview);
		// The card button on the first grid item opens a dialog with one row for the author, one
		// for comments and one for using the effect.
		grid.getChildAt(0).findViewById(R.id.usercreations_button_card).performClick();
		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(card.isShowing());
		ListView list = card.findViewById(R.id.card_list);
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(list.getAdapter().getItem(i));
		// Items are compared through their toString, so the adapter's items must print as these
		// labels.
		assertEquals("[By Ana, Comments 4, Use effect]", items.toString());
		shadowOf(main).clearNextStartedActivities();
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The comments row opens the creation's page on the assets server; 501 is the id of the
		// first creation.
		assertEquals(ServerManager.getAssetsServer(main) + "/creations/501", shadowOf(main).getNextStartedActivity().getDataString());
		grid.getChildAt(0).findViewById(R.id.usercreations_button_card).performClick();
		list.performItemClick(list.getChildAt(2), 2, 2);
		AppLauncher.settle(2000);
		// "use effect" goes home and opens effect 102 of the creation: a premium one, so the free
		// edition offers the full version for it
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BannerListFragment);
		// The latest dialog is the full-version offer, which names the premium effect.
		List<String> texts = AppLauncher.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Rose Petals"));
	}

	@Test
	public void job11_settingsRowsWritePreferencesAndOpenLinks() {
		Main main = launchMain();
		// fromEnd 1 is the settings group.
		Fragment f = tapGroupFromEnd(main, 1);
		// Each checkbox click flips a setting that starts on, and spinner positions 4 and 1 are
		// expected to store thumb size 280 and the PNG format.
		View v = f.getView();
		((CheckBox) v.findViewById(R.id.setting_checkbox_offline_mode)).performClick();
		((CheckBox) v.findViewById(R.id.setting_checkbox_send_app_usage)).performClick();
		((Spinner) v.findViewById(R.id.spinner_thumbSize)).setSelection(4);
		((Spinner) v.findViewById(R.id.spinner_imageformat)).setSelection(1);
		v.findViewById(R.id.toggle_notifications).performClick();
		// Saves made by listeners on the main thread are checked only after the looper has run.
		AppLauncher.settle(300);
		SharedPreferences p = prefs();
		assertFalse("offline mode starts on", p.getBoolean("offline_mode", true));
		assertFalse(p.getBoolean("sendappusageoption", true));
		assertEquals(280, p.getInt("thumbSize", 0));
		assertEquals("PNG", p.getString("imageFormat", null));
		assertFalse(p.getBoolean("notifications_enabled", true));
		// the free edition offers the full version and hides HD
		assertEquals(View.GONE, v.findViewById(R.id.setting_hd).getVisibility());
		// Cleared before the row clicks, so each getNextStartedActivity returns the intent of the
		// row just clicked, in order.
		shadowOf(main).clearNextStartedActivities();
		v.findViewById(R.id.setting_fullversion).performClick();
		// Full version and rate open store pages for two different package ids.
		assertEquals("market://details?id=com.dornetecfull", shadowOf(main).getNextStartedActivity().getDataString());
		v.findViewById(R.id.setting_rate).performClick();
		assertEquals("market://details?id=com.dornetec", shadowOf(main).getNextStartedActivity().getDataString());
		v.findViewById(R.id.setting_sendfeedback).performClick();
		// For feedback, only the presence of a started intent is checked.
		assertNotNull("feedback mail", shadowOf(main).getNextStartedActivity());
		v.findViewById(R.id.setting_likeus).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		v.findViewById(R.id.setting_clearcache).performClick();
		// Clearing the cache starts no activity; it shows a toast.
		assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.setting_policy).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void job11_debugServerChoicesWhenDebugLoggingIsOn() {
		Main main = launchMain();
		// Set after launch but before the settings fragment is built, so the fragment shows its
		// debug rows; finally resets it because the static field outlives this test.
		AppConfig.debugLogging = true;
		try {
			Fragment f = tapGroupFromEnd(main, 1);
			Spinner render = f.getView().findViewById(R.id.setting_spinner_render);
			assertEquals(View.VISIBLE, f.getView().findViewById(R.id.setting_server_render).getVisibility());
			int w37 = -1;
			// The position of w37 is found by scanning the adapter's items.
			for (int i = 0; i < render.getAdapter().getCount(); i++)
				if (render.getAdapter().getItem(i).equals("w37"))
					w37 = i;
			render.setSelection(w37);
			AppLauncher.settle(300);
			assertEquals("http://w37.photoapps.example", AppConfig.renderEndpointKey);
			assertTrue(AppConfig.renderServerForced);
			// Choosing a server sets the endpoint, marks it forced, and stores it in
			// server_render_pref.
			assertEquals("http://w37.photoapps.example", prefs().getString("server_render_pref", null));
		} finally {
			AppConfig.debugLogging = false;
		}
	}
}
