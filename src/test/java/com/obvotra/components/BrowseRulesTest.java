/*
 * Checks rules that the browsing screens depend on: how search URLs are split around the page
 * number, how favourites are stored in shared preferences as both a comma list and JSON, how the
 * thumb size cycles, and that the drawer stays shut on later launches. The favourites test adds
 * ids through StubServer and polls preferences with waitFor until each fetch has landed.
 */
package com.obvotra.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.dornetec.AppLauncher;
import com.dornetec.Main;
import com.dornetec.R;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.fragments.LazyGridFragment;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Favorites;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Rules that the browsing jobs rest on: search URLs, favourites storage, thumb sizes, the drawer's first launches. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void searchUrlsPutThePageBetweenTheQueryAndTheFilters() {
		// Sets the static endpoint, so the URLs below start with this host.
		AppConfig.searchEndpointKey = "http://search.mediahub.example";
		String[] urls = LazyGridFragment.buildSearchUrls(RuntimeEnvironment.getApplication(), "red+car", "dornetec");
		// The page number goes between the two pieces, so page 2 gives
		// "...red+car?page=2&lang=en&platform=android&offline=true".
		assertArrayEquals(new String[]{"http://search.mediahub.example/json/search/dornetec/red+car?page=",
				"&lang=en&platform=android&offline=true"}, urls);
	}

	/**
	 * Polls up to 15 seconds and returns quietly on timeout, leaving the failure to the assertions
	 * that follow.
	 */
	static void waitFor(java.util.function.BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
			AppLauncher.settle(100);
	}

	static List<String> storedIds() throws Exception {
		// Collects the effid of each object in the stored JSON's "data" array, in stored order.
		JSONArray data = new JSONObject(Favorites.getFavoritesJSON(RuntimeEnvironment.getApplication())).getJSONArray("data");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < data.length(); i++)
			ids.add(data.getJSONObject(i).getString("effid"));
		return ids;
	}

	@Test
	public void favoritesKeepTheirOrderAndLeaveOutWhatTheServerDoesNotKnow() throws Exception {
		StubServer.ensureRunning();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String query = "http://api.mediahub.example/json/get_sb/";
		// 999999 must be unknown to the server, so it is left out of the stored favourites.
		for (String id : new String[]{"101", "137", "999999"}) {
			int before = prefs().getString("favoritesJSONP", "").length();
			Favorites.addFavorite(id, activity, query, null);
			// Waits until the stored list changes length; for 999999 it may never change, so it
			// also stops once favs_count exists and the list was longer than four characters.
			waitFor(() -> prefs().getString("favoritesJSONP", "").length() != before || id.equals("999999") && prefs().contains("favs_count") && before > 4);
		}
		AppLauncher.settle(1500);
		assertEquals("[101, 137]", storedIds().toString());
		// favoritesJSONP holds the ids joined by commas in the order they were added.
		assertEquals("101,137", prefs().getString("favoritesJSONP", ""));
		assertTrue(Favorites.isFavorite("137", activity));

		Favorites.removeFavorite("101", activity);
		assertEquals("[137]", storedIds().toString());
		assertEquals("137", prefs().getString("favoritesJSONP", ""));
		// favs_count follows the removal and drops to 1.
		assertEquals(1, prefs().getInt("favs_count", 0));
		assertFalse(Favorites.isFavorite("101", activity));

		// two adds in quick succession, and a removal while they fetch: both adds stay, in either order, and so does the removal
		Favorites.addFavorite("101", activity, query, null);
		Favorites.addFavorite("102", activity, query, null);
		Favorites.removeFavorite("137", activity);
		// Waits until exactly two ids are stored and 137 is gone.
		waitFor(() -> prefs().getString("favoritesJSONP", "").split(",").length == 2 && !prefs().getString("favoritesJSONP", "").contains("137"));
		AppLauncher.settle(1500);
		// A TreeSet sorts the ids, so the order in which the fetches finish does not matter.
		assertEquals("[101, 102]", new java.util.TreeSet<>(storedIds()).toString());
		assertEquals(2, prefs().getInt("favs_count", 0));
	}

	@Test
	public void thumbSizesClimbTheLadderAndWrapAndTheDrawerStaysShutAfterTheThirdLaunch() {
		// The launch count is stored before launching, so this launch comes after three earlier
		// ones.
		prefs().edit().putLong("launch_count", 3).commit();
		List<Activity> shown = AppLauncher.launch(Main.class);
		// The second shown activity is taken as Main.
		Main main = (Main) shown.get(1);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		AppLauncher.settle(1000);
		assertFalse(drawer.isDrawerVisible(main.findViewById(R.id.left_drawer)));

		Menu menu = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
		List<Integer> sizes = new ArrayList<>();
		// Each of the six taps records the stored size: up to 160, 280 and 360, then it wraps to
		// 60, 80 and 100.
		for (int i = 0; i < 6; i++) {
			menu.performIdentifierAction(R.id.change_size, 0);
			sizes.add(prefs().getInt("thumbSize", 0));
		}
		assertEquals("[160, 280, 360, 60, 80, 100]", sizes.toString());
	}
}
