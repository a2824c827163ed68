package com.dornetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.obvotra.components.adapter.DrawerItem;
import com.obvotra.components.adapter.LazyGridAdapter;
import com.obvotra.components.fragments.LazyGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs 1-6 of JOBS.md run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	static Main launchMain() {
		List<Activity> shown = AppLauncher.launch(Main.class);
		return (Main) shown.get(shown.size() - 1);
	}

	static LazyGridFragment grid(Main main) {
		return (LazyGridFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static Menu menu(Main main) {
		return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
	}

	/** Settles while drawing the window, so that animations (the drawer's slide) run as on a screen. */
	static void frames(Activity a, long millis) {
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			AppLauncher.settle(100);
			a.getWindow().getDecorView().draw(canvas);
		}
	}

	@Test
	public void explore2() {
		Main main = launchMain();
		ExpandableListView list = main.findViewById(R.id.left_drawer);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		frames(main, 1000);
		System.out.println("open " + drawer.isDrawerOpen(list) + " visible " + drawer.isDrawerVisible(list));
		GridView g = main.findViewById(R.id.gridview_fml);
		View cell = g.getChildAt(0);
		System.out.println("cell " + AppLauncher.visibleTexts(cell));
		cell.findViewById(R.id.button_card).performClick();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("dialog " + d + " " + d.isShowing());
		android.widget.ListView lv = d.findViewById(R.id.card_list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("card " + lv.getAdapter().getItem(i));
		lv.performItemClick(null, 2, 2);
		AppLauncher.settle(2000);
		list.performItemClick(null, 4, 4);
		AppLauncher.settle(2000);
		g = main.findViewById(R.id.gridview_fml);
		System.out.println("favs grid " + g.getAdapter().getCount() + " " + AppLauncher.visibleTexts(main.getWindow().getDecorView()));
		Menu m = menu(main);
		for (int i = 0; i < m.size(); i++) System.out.println("menu " + m.getItem(i).getTitle() + " " + m.getItem(i).isVisible());
		System.out.println("perform " + m.performIdentifierAction(R.id.save_favs, 0));
		d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("dialog " + d + " " + d.isShowing());
		((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.settle(2000);
		System.out.println("ext " + android.os.Environment.getExternalStorageDirectory() + " " + java.util.Arrays.toString(android.os.Environment.getExternalStorageDirectory().list()));
		System.out.println(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void explore() {
		Main main = launchMain();
		ExpandableListView list = main.findViewById(R.id.left_drawer);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		System.out.println("open " + drawer.isDrawerOpen(list) + " visible " + drawer.isDrawerVisible(list));
		ActionBar bar = main.getSupportActionBar();
		System.out.println("title " + bar.getTitle() + " opts " + bar.getDisplayOptions());
		GridView g = main.findViewById(R.id.gridview_fml);
		System.out.println("grid " + g.getAdapter().getCount() + " children " + g.getChildCount());
		Menu m = menu(main);
		for (int i = 0; i < m.size(); i++) System.out.println("menu " + m.getItem(i).getTitle() + " " + m.getItem(i).isVisible());
		list.performItemClick(null, 1, 1);
		AppLauncher.settle(2000);
		System.out.println("title " + bar.getTitle() + " opts " + bar.getDisplayOptions() + " open " + drawer.isDrawerOpen(list));
		g = main.findViewById(R.id.gridview_fml);
		System.out.println("grid " + g.getAdapter().getCount() + " children " + g.getChildCount());
		System.out.println(AppLauncher.visibleTexts(main.getWindow().getDecorView()));
		list.performItemClick(null, 4, 4);
		AppLauncher.settle(1000);
		System.out.println("fav title " + bar.getTitle() + " opts " + bar.getDisplayOptions() + " acttitle " + main.getTitle());
		list.expandGroup(3);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 14)), 0);
		AppLauncher.settle(2000);
		System.out.println("cat title " + bar.getTitle() + " opts " + bar.getDisplayOptions() + " acttitle " + main.getTitle());
		System.out.println(AppLauncher.visibleTexts(main.getWindow().getDecorView()));
		main.onBackPressed();
		AppLauncher.settle(2000);
		System.out.println("title " + bar.getTitle() + " opts " + bar.getDisplayOptions() + " open " + drawer.isDrawerOpen(list));
		System.out.println(AppLauncher.visibleTexts(main.getWindow().getDecorView()));
	}
}
