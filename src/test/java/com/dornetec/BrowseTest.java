/*
 * Drives the app under Robolectric from its launch activity and checks browsing against the same
 * JSON the app reads over HTTP: the launch count, the drawer, paging, refreshing and resizing the
 * grid, search, favorites and the card menu. Each step acts on a view and then polls with await,
 * which pumps the looper and draws the window until a condition such as loaded holds or 20 s pass.
 * serverTitles fetches the listing itself, so a test can compare the grid's titles with the
 * server's list. Tests that need the drawer to stay closed start through launchMain, which sets
 * launch_count before launching.
 */
package com.dornetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.obvotra.components.adapter.DrawerItem;
import com.obvotra.components.adapter.LazyGridAdapter;
import com.obvotra.components.dialogs.CardDialog;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.dialogs.RelatedDialog;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.effects.AudioEffectItem;
import com.obvotra.components.effects.EffectItem;
import com.obvotra.components.fragments.LazyGridFragment;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Jobs 1-6 of JOBS.md (start and browsing), each run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * Tests write these default preferences to set up state and read them to check what the app
	 * stored.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Starts the app as the launcher does, on a later launch than the third so that the drawer
	 * stays closed, and waits for the home grid.
	 */
	static Main launchMain() {
		// The app adds this launch to the stored count, so this launch comes after the third; the
		// drawer test, which starts from an empty count, shows the drawer opening by itself.
		prefs().edit().putLong("launch_count", 3).commit();
		List<Activity> shown = AppLauncher.launch(Main.class);
		// launch returns the activities in the order they were shown; Splash comes first and
		// finishes, so the last one is Main.
		Main main = (Main) shown.get(shown.size() - 1);
		// Fails the test here rather than handing back a Main whose grid never settled within
		// await's 20 s.
		assertTrue(await(main, () -> loaded(main)));
		return main;
	}

	/**
	 * The fragment in content_frame is swapped on drawer taps and on back, so tests compare
	 * fragment identity to see that a switch happened.
	 */
	static LazyGridFragment fragment(Main main) {
		return (LazyGridFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static GridView grid(Main main) {
		return main.findViewById(R.id.gridview_fml);
	}

	/** The grid has stopped its progress, having fetched every page or shown the refresh button. */
	static boolean loaded(Main main) {
		LazyGridFragment f = fragment(main);
		// Answers false until the new fragment has a view and the grid holds a LazyGridAdapter, so
		// a poll made right after a switch never casts a missing adapter.
		if (f == null || f.getView() == null || !(grid(main).getAdapter() instanceof LazyGridAdapter))
			return false;
		SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
		// A visible refresh_layout marks a failed load; counting it as settled lets await end on
		// failure instead of running out its time.
		boolean failed = main.findViewById(R.id.refresh_layout).getVisibility() == View.VISIBLE;
		// Requiring the swipe spinner to be off keeps a pull-to-refresh that is still running from
		// counting as loaded.
		return (((LazyGridAdapter) grid(main).getAdapter()).isFinished() || failed) && !swipe.isRefreshing();
	}

	static List<String> titles(Main main) {
		List<String> out = new ArrayList<>();
		LazyGridAdapter adapter = (LazyGridAdapter) grid(main).getAdapter();
		// Reads every item the adapter counts, not the grid's child views, so cells scrolled off
		// screen are included.
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(adapter.getEffectItem(i).title);
		return out;
	}

	static Menu menu(Main main) {
		return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
	}

	static ExpandableListView drawerList(Main main) {
		return main.findViewById(R.id.left_drawer);
	}

	static boolean drawerShown(Main main) {
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// isDrawerVisible is also true while the drawer is partway through its slide, so this is
		// false only once the drawer is fully closed.
		return drawer.isDrawerVisible(drawerList(main)) || drawer.isDrawerOpen(drawerList(main));
	}

	/** Opens the drawer, taps a row by its position in the list as shown, then waits for the drawer to close and the grid to load. */
	static void tapDrawer(Main main, int flatPosition) {
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		drawer.openDrawer(drawerList(main));
		// Waiting for the list's left edge to reach 0 means the slide animation, which await
		// advances by drawing, has finished before the row is clicked.
		assertTrue(await(main, () -> drawer.isDrawerOpen(drawerList(main)) && drawerList(main).getLeft() == 0));
		// Keeping the old fragment lets the wait below tell the replacement apart from it.
		Object before = fragment(main);
		// Flat positions count groups and any expanded children as shown; with no group expanded,
		// 1 is Premium and 4 is Favorites.
		drawerList(main).performItemClick(null, flatPosition, flatPosition);
		assertTrue(await(main, () -> fragment(main) != before && !drawerShown(main) && loaded(main)));
	}

	static Intent nextAdjust(Main main) {
		// Each call waits up to 5 s for the next started intent and skips any that is not Adjust;
		// a null means nothing more was started, and the test fails.
		for (Intent i; (i = AppLauncher.nextStarted(main, 5000)) != null; )
			if (i.getComponent().getClassName().equals(Adjust.class.getName()))
				return i;
		throw new AssertionError("Adjust not started");
	}

	/**
	 * Runs the looper and draws the window, so that animations such as the drawer's slide run as on
	 * a screen, until done holds or 20 s have passed; returns done's last answer.
	 */
	static boolean await(Activity a, BooleanSupplier done) {
		// Drawing the decor view into this 480x800 bitmap each round is what runs layout and
		// animations.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// done is checked before any settling, so a condition that already holds returns at once.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end)
				return false;
			AppLauncher.settle(100);
			a.getWindow().getDecorView().draw(canvas);
		}
		return true;
	}

	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The "\A" delimiter matches only the start of input, so next() returns the whole body
			// as one token; an empty body makes next() throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Titles of what the stand-in server lists at this URL: all pages when it has {page} for the page number. */
	static List<String> serverTitles(String url) throws Exception {
		List<String> out = new ArrayList<>();
		// Pages are fetched from 1 upward. For example, three full pages followed by an empty one
		// take four fetches.
		for (int page = 1; ; page++) {
			JSONArray data = new JSONObject(fetch(url.replace("{page}", Integer.toString(page)))).getJSONArray("data");
			// Stops at the first empty data array. A URL without {page} is fetched a second time
			// on page 2, which returns before adding anything, so its list is read once.
			if (data.length() == 0 || page > 1 && !url.contains("{page}"))
				return out;
			for (int i = 0; i < data.length(); i++)
				out.add(data.getJSONObject(i).getString("title"));
		}
	}

	/**
	 * The two listings differ only in the onlyfree or onlynonfree filter; serverTitles fills in
	 * {page}.
	 */
	static final String FREE = "http://api.mediahub.example/json/banner/{page}?new=&lang=en&nouser=yes&onlyfree=true";
	static final String PREMIUM = "http://api.mediahub.example/json/banner/{page}?new=&lang=en&nouser=yes&onlynonfree=true";

	/** Opens the card menu of the grid's cell at position and taps its entry that starts with label. */
	static void cardMenu(Main main, int position, String label) {
		// getChildAt counts only laid-out children, so position is taken from the first visible
		// cell; the tests use it with the grid at its top.
		assertTrue(await(main, () -> grid(main).getChildAt(position) != null));
		grid(main).getChildAt(position).findViewById(R.id.button_card).performClick();
		// The dialog shown last is taken to be the one that button_card just opened.
		CardDialog card = (CardDialog) ShadowDialog.getLatestDialog();
		assertTrue(card.isShowing());
		ListView list = card.findViewById(R.id.card_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().startsWith(label)) {
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no card entry " + label);
	}

	/** Picks a menu entry and answers its dialog with OK. */
	static void confirm(Main main, int menuId) {
		// performIdentifierAction returns true only when the menu item was handled.
		assertTrue(menu(main).performIdentifierAction(menuId, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void launchStartsMainAndCountsTheLaunch() {
		// Without the launch_count setup of launchMain, the app starts with no stored count, so
		// this launch is stored as 1.
		List<Activity> shown = AppLauncher.launch(Main.class);
		assertEquals(Splash.class, shown.get(0).getClass());
		assertTrue(shown.get(0).isFinishing());
		assertEquals(Main.class, shown.get(1).getClass());
		assertEquals(1, prefs().getLong("launch_count", 0));
	}

	@Test
	public void drawerShowsGroupsAndCountsOpensByItselfAndFollowsSelection() throws Exception {
		List<Activity> shown = AppLauncher.launch(Main.class);
		Main main = (Main) shown.get(1);
		ExpandableListView list = drawerList(main);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// Nothing raises launch_count first, so this is a first launch and the drawer opens by
		// itself.
		assertTrue(await(main, () -> drawer.isDrawerOpen(list)));

		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			DrawerItem item = (DrawerItem) list.getExpandableListAdapter().getGroup(i);
			// A group shows its title when it has one and otherwise its name.
			names.add(item.getTitle() != null ? item.getTitle() : item.getName());
		}
		assertEquals("[Free, Premium, Choose photo, Categories, Favorites, EXPLORE, Users' creations, Other apps, Settings]", names.toString());
		// Group 3 is Categories, and it must list 32 subcategories.
		assertEquals(32, list.getExpandableListAdapter().getChildrenCount(3));
		// the Free row shows the count that the count endpoint gives
		String counts = fetch("http://api.mediahub.example/json/count/?app=dornetec");
		int free = prefs().getInt("free_count", -1);
		// The count endpoint returns each count as a JSON string, so the stored number is matched
		// inside quotes; a missing free_count reads as -1 and fails.
		assertTrue(counts, counts.contains("{\"id\":\"free\",\"count\":\"" + free + "\"}"));
		assertTrue(AppLauncher.visibleTexts(list.getChildAt(0)).contains(Integer.toString(free)));

		ActionBar bar = main.getSupportActionBar();
		tapDrawer(main, 4);
		assertEquals("Favorites", bar.getTitle());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);

		Object favorites = fragment(main);
		// Back from Favorites returns to the home grid, category 0, which lists the free effects.
		main.onBackPressed();
		assertTrue(await(main, () -> fragment(main) != favorites && loaded(main)));
		assertEquals(0, fragment(main).getArguments().getInt("chosenCat", -1));
		assertEquals(serverTitles(FREE), titles(main));
		// the home group is a news group: the logo stands in for the title
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
		assertFalse((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
	}

	@Test
	public void gridPagesRefreshesChangesThumbSizeAndLocksPremium() throws Exception {
		Main main = launchMain();
		tapDrawer(main, 1);
		// Position 1 is Premium, whose grid has to match every page of the non-free listing.
		assertEquals(serverTitles(PREMIUM), titles(main));

		// pull to refresh fetches the list again into a new adapter
		Object before = grid(main).getAdapter();
		// Calls the fragment's refresh callback directly instead of making a swipe gesture.
		fragment(main).onRefresh();
		assertTrue(await(main, () -> grid(main).getAdapter() != before && loaded(main)));
		assertEquals(serverTitles(PREMIUM), titles(main));

		// the menu's size entry steps the thumbs up one size
		assertTrue(menu(main).performIdentifierAction(R.id.change_size, 0));
		// One step of the size entry stores 160, and the grid's column width has to follow it in
		// pixels.
		assertEquals(160, prefs().getInt("thumbSize", 0));
		assertTrue(await(main, () -> loaded(main) && grid(main).getColumnWidth() == AppUtils.dpToPx(main, 160)));
		// spreading two fingers on the grid steps them up once more
		pinch(grid(main), 180, 300);
		assertEquals(280, prefs().getInt("thumbSize", 0));

		// a locked effect in the free edition opens the full-version dialog instead of the editor
		grid(main).performItemClick(grid(main).getChildAt(0), 0, 0);
		// Gives the click time to show its dialog before the latest dialog is read.
		AppLauncher.settle(300);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Drains every started activity; none of them may be the editor.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
			assertNotEquals(Adjust.class.getName(), started.getComponent().getClassName());
	}

	/** Two fingers put down span0 px apart around the grid's middle and moved apart to span1. */
	static void pinch(View view, float span0, float span1) {
		long t = SystemClock.uptimeMillis();
		// Both fingers stay on the same row, 60 px down, and only their horizontal spread changes.
		float mid = view.getWidth() / 2f, y = 60;
		// The first finger goes down alone at the left end of the starting span.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mid - span0 / 2, y, 0));
		for (int step = 0; step <= 6; step++) {
			// The spread grows linearly over six steps. From 180 to 300, step 3 gives (180 + 120 *
			// 3 / 6) / 2 = 120 on each side of the middle.
			float half = (span0 + (span1 - span0) * step / 6) / 2;
			// Step 0 puts the second finger down, its pointer index 1 shifted into the action's
			// index bits; the later steps move both fingers.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(twoFingers(t, t + 20 * (step + 1), action, mid - half, mid + half, y));
		}
		// The second finger lifts at the final span, then the first finger's ACTION_UP ends the
		// gesture at t + 220.
		view.dispatchTouchEvent(twoFingers(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mid - span1 / 2, mid + span1 / 2, y));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, mid - span1 / 2, y, 0));
	}

	private static MotionEvent twoFingers(long down, long time, int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Two finger pointers with ids 0 and 1, no meta or button state, precision 1 and
		// touchscreen as the source.
		return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void refreshButtonAfterAFailureFindsTheServerAgain() throws Exception {
		Main main = launchMain();
		// the saved API server no longer answers, and the placeholder asks for a new one
		prefs().edit().putString("api_server_pref", "http://api.mediahub.example/gone").commit();
		ServerManager.setServer("get_api", "API", false);
		tapDrawer(main, 1);
		View refresh = main.findViewById(R.id.refresh_layout);
		// Loading with the unreachable server leaves the refresh button shown over an empty grid;
		// loaded's failure branch is what let tapDrawer return.
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertTrue(titles(main).isEmpty());

		refresh.performClick();
		// Non-empty titles are waited for, because loaded was already true in the failed state.
		assertTrue(await(main, () -> !titles(main).isEmpty() && loaded(main)));
		assertEquals(serverTitles(PREMIUM), titles(main));
		assertEquals(View.GONE, refresh.getVisibility());
	}

	@Test
	public void searchShowsServerResultsAndClosingRestoresTheList() throws Exception {
		Main main = launchMain();
		List<String> home = titles(main);
		MenuItem search = menu(main).findItem(R.id.action_search);
		assertTrue(search.isVisible());
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("love", true);
		// A title count that differs from home's is how the wait tells the search results apart
		// from the home list still in the grid.
		assertTrue(await(main, () -> fragment(main).getArguments() != null && loaded(main) && titles(main).size() != home.size()));
		assertEquals(serverTitles("http://search.mediahub.example/json/search/dornetec/love?page={page}&lang=en&platform=android&offline=true"), titles(main));
		assertFalse(titles(main).isEmpty());

		search.collapseActionView();
		// Collapsing the search view brings back the home list, recognized by its size and then
		// checked title by title.
		assertTrue(await(main, () -> loaded(main) && titles(main).size() == home.size()));
		assertEquals(home, titles(main));
	}

	@Test
	public void favoritesAddListBackupClearRestoreAndRemove() throws Exception {
		// External storage is marked as mounted so that the favorites backup can be written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = launchMain();
		String title = titles(main).get(0);
		cardMenu(main, 0, main.getString(R.string.add_favorite));
		// Adding shows the corner_fav badge on the first cell.
		assertTrue(await(main, () -> grid(main).getChildAt(0).findViewById(R.id.corner_fav).getVisibility() == View.VISIBLE));

		tapDrawer(main, 4);
		assertEquals(Arrays.asList(title), titles(main));

		confirm(main, R.id.save_favs);
		File backup = new File(Environment.getExternalStorageDirectory(), "DorneTec/favs_DorneTec.data");
		assertTrue(await(main, () -> backup.exists() && loaded(main)));
		String effid = Integer.toString(((LazyGridAdapter) grid(main).getAdapter()).getEffectItem(0).effectId);
		// With one favorite, the backup file holds just that effect's id as text.
		assertEquals(effid, new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));

		confirm(main, R.id.clear_favs);
		assertTrue(await(main, () -> main.findViewById(R.id.favorites_empty).getVisibility() == View.VISIBLE));
		// Clearing shows favorites_empty and hides the grid.
		assertEquals(View.GONE, grid(main).getVisibility());

		confirm(main, R.id.restore_favs);
		// Restoring reads the backup and brings the grid back with the single favorite.
		assertTrue(await(main, () -> grid(main).getVisibility() == View.VISIBLE && loaded(main) && titles(main).size() == 1));
		assertEquals(Arrays.asList(title), titles(main));

		cardMenu(main, 0, main.getString(R.string.remove_favorite));
		assertTrue(await(main, () -> main.findViewById(R.id.favorites_empty).getVisibility() == View.VISIBLE));
	}

	@Test
	public void cardMenuUsesShowsRelatedAndBrowsesTheCategory() throws Exception {
		Main main = launchMain();
		EffectItem first = ((LazyGridAdapter) grid(main).getAdapter()).getEffectItem(0);

		cardMenu(main, 0, main.getString(R.string.use_effect));
		Intent adjust = nextAdjust(main);
		// The editor gets the effect id as a string in chosenBackground.
		assertEquals(Integer.toString(first.effectId), adjust.getStringExtra("chosenBackground"));

		cardMenu(main, 0, main.getString(R.string.related_effects));
		RelatedDialog related = (RelatedDialog) ShadowDialog.getLatestDialog();
		GridView relatedGrid = related.findViewById(R.id.related_gridview);
		// The related grid fills only after its own fetch, so it is polled until it has items.
		assertTrue(await(main, () -> relatedGrid.getAdapter() != null && relatedGrid.getAdapter().getCount() > 0));
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < relatedGrid.getAdapter().getCount(); i++)
			shown.add(((EffectItem) relatedGrid.getAdapter().getItem(i)).title);
		assertEquals(serverTitles("http://api.photo-effects.example/json/related/" + first.effectId + "?app=dornetec"), shown);
		// a free one opens in the editor
		JSONArray data = new JSONObject(fetch("http://api.photo-effects.example/json/related/" + first.effectId + "?app=dornetec")).getJSONArray("data");
		int free = 0;
		// Finds the first related item whose tag contains "free"; if there is none, getJSONObject
		// throws past the end.
		while (!data.getJSONObject(free).getString("tag").contains("free"))
			free++;
		relatedGrid.performItemClick(null, free, free);
		assertEquals(data.getJSONObject(free).getString("effid"), nextAdjust(main).getStringExtra("chosenBackground"));

		// The category is read from the item as an AudioEffectItem.
		String category = ((AudioEffectItem) first).category;
		cardMenu(main, 0, main.getString(R.string.browse_category));
		// Browsing a category switches to group 3, Categories, with the effect's category passed
		// as the subcategory query.
		assertTrue(await(main, () -> fragment(main).getArguments().getInt("chosenCat") == 3 && loaded(main)));
		assertEquals("cat=" + category, fragment(main).getArguments().getString("chosenSubcatQuery"));
		assertEquals(serverTitles("http://api.mediahub.example/json/banner/{page}?cat=" + category + "&lang=en&nouser=yes"), titles(main));
		// The expected title is the name id at the same index as the category in categoryQueries.
		assertEquals(main.getString(Main.categoryNameIds[Arrays.asList(Main.categoryQueries).indexOf(category)]), main.getSupportActionBar().getTitle());
	}
}
