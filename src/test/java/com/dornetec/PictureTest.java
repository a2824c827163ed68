/*
 * Drives the picture flows from Main under Robolectric: an effect or a device photo opening
 * Adjust, PickText rendering styled text back into Adjust, and option lists (fonts, textures,
 * presets) filling EditorSettings. Activities are chained by hand. nextStarted reads the intent an
 * activity asked to start, start builds that activity, and receiveResult hands its result back to
 * the caller, so each step must follow the one before. settle lets queued work and server replies
 * run, and polling loops with 5-second limits wait for asynchronous loads. Most tests need
 * StubServer and a freshly reset EditorSettings, which startPickText provides.
 */
package com.dornetec;

import static com.dornetec.AppLauncher.launch;
import static com.dornetec.AppLauncher.nextStarted;
import static com.dornetec.AppLauncher.settle;
import static com.dornetec.AppLauncher.start;
import static com.dornetec.AppLauncher.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.obvotra.components.adapter.LazyGridAdapter;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.facebook.SocialPhotos;
import com.obvotra.components.optionlist.OptionListActivity;
import com.obvotra.components.richtext.RichEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The picture jobs (12-16 of JOBS.md) from the app's start, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	/**
	 * launch returns every activity it brought up; the last one is taken to be Main.
	 */
	private static Main startMain() {
		List<Activity> shown = launch(Main.class);
		return (Main) shown.get(shown.size() - 1);
	}

	@Test
	public void effectPictureOpensAdjustWithBackground() {
		// online: the chooser picture/video shows
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("offline_mode", false).commit();
		// Main is started only after the preference is committed, so the grid click shows the
		// picture/video chooser instead of going straight on.
		Main main = startMain();
		GridView grid = (GridView) main.findViewById(R.id.gridview_fml);
		// The first grid item's effect id is read before the click, so the chosenBackground extra
		// can be checked against it.
		String effid = Integer.toString(((LazyGridAdapter) grid.getAdapter()).getEffectItem(0).effectId);
		grid.performItemClick(null, 0, 0);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(chooser);
		chooser.findViewById(R.id.picture_dialog).performClick();
		// Waits up to 2000 ms for the intent Main asks to start after the chooser click.
		Intent i = nextStarted(main, 2000);
		assertEquals(Adjust.class.getName(), i.getComponent().getClassName());
		assertEquals(effid, i.getStringExtra("chosenBackground"));
		assertEquals("bg", i.getStringExtra("type"));
		Activity adjust = start(i);
		// The background bitmap loads after Adjust starts, so the test settles before checking
		// that a BitmapDrawable is in place.
		settle(1500);
		ImageView back = (ImageView) adjust.findViewById(R.id.template_back);
		assertTrue(back.getDrawable() instanceof BitmapDrawable);
	}

	/** A 60x40 photo in the device's Pictures folder, readable by the app. */
	private static File devicePhoto() throws Exception {
		// Without this permission the photo grid could not list the Pictures folder.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File photo = new File(dir, "holiday.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A blank 60x40 PNG: backgroundWidth later expects exactly 60, which proves Adjust
			// decoded this very file.
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return photo;
	}

	/**
	 * This casts the drawable to BitmapDrawable, so it throws ClassCastException if the background
	 * is not set yet.
	 */
	private static int backgroundWidth(Activity adjust) {
		ImageView back = (ImageView) adjust.findViewById(R.id.template_back);
		return ((BitmapDrawable) back.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void choosePhotoOpensAdjustWithThatPhoto() throws Exception {
		File photo = devicePhoto();
		Main main = startMain();
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.left_drawer);
		// In this test, the drawer item at position 2 is the one that shows pick_photo_grid.
		drawer.performItemClick(null, 2, 2);
		settle(1000);
		GridView grid = (GridView) main.findViewById(R.id.pick_photo_grid);
		// Exactly one photo is expected, so the Pictures folder must hold only the file written
		// above.
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent i = nextStarted(main, 2000);
		assertEquals(Adjust.class.getName(), i.getComponent().getClassName());
		assertEquals("photo", i.getStringExtra("type"));
		assertEquals(photo.getAbsolutePath(), i.getStringExtra("chosenPhoto"));
		Activity adjust = start(i);
		settle(500);
		assertEquals(60, backgroundWidth(adjust));
		// the social photos page hands back a downloaded photo, which opens Adjust too
		main.findViewById(R.id.pick_photo_social).performClick();
		Intent social = nextStarted(main, 1000);
		assertEquals(SocialPhotos.class.getName(), social.getComponent().getClassName());
		// The result is delivered by hand with a path that need not exist. Only the extra being
		// passed on to the next intent is checked.
		shadowOf(main).receiveResult(social, Activity.RESULT_OK, new Intent().putExtra("chosenPhoto", "/x/social.jpg"));
		assertEquals("/x/social.jpg", nextStarted(main, 1000).getStringExtra("chosenPhoto"));
	}

	/** Main, an effect's picture action (offline: no chooser), Adjust, and the PickText it opens. */
	private Intent pickIntent;

	/**
	 * Without the online preference Main skips the chooser, so the grid click opens Adjust
	 * directly, and Adjust then asks for PickText on its own. The PickText intent is saved in
	 * pickIntent so its result can later be handed back to Adjust through receiveResult.
	 */
	private Activity[] adjustAndPickText() {
		Main main = startMain();
		GridView grid = (GridView) main.findViewById(R.id.gridview_fml);
		grid.performItemClick(null, 0, 0);
		Activity adjust = start(nextStarted(main, 2000));
		pickIntent = nextStarted(adjust, 2000);
		assertEquals(PickText.class.getName(), pickIntent.getComponent().getClassName());
		return new Activity[]{adjust, start(pickIntent)};
	}

	@Test
	public void pickTextRendersStyledTextForAdjust() {
		Activity[] screens = adjustAndPickText();
		Activity adjust = screens[0], pickText = screens[1];
		RichEditText edit = (RichEditText) pickText.findViewById(R.id.edit_addtext);
		edit.setText("Hello there");
		edit.setSelection(0, 5);
		// button1 bolds the selected first five letters, which gives the "<b>Hello</b> there"
		// markup checked below.
		pickText.findViewById(R.id.button1).performClick();
		shadowOf(pickText).clickMenuItem(R.id.menu_go);
		// Rendering waits on the server, so the test polls for up to 5 seconds until PickText
		// finishes.
		long end = System.currentTimeMillis() + 5000;
		while (!pickText.isFinishing() && System.currentTimeMillis() < end)
			settle(100);
		assertEquals(Activity.RESULT_OK, shadowOf(pickText).getResultCode());
		assertEquals("<b>Hello</b> there", EditorSettings.markupText);
		Intent result = shadowOf(pickText).getResultIntent();
		assertTrue(result.getBooleanExtra("fromStart", false));
		// The result names the rendered image file; a single line of text should give an image
		// wider than it is tall.
		Bitmap image = BitmapFactory.decodeFile(result.getStringExtra("mSelectedBubble"));
		assertTrue(image.getWidth() > image.getHeight());
		ViewGroup overlays = (ViewGroup) adjust.findViewById(R.id.framelayout);
		int before = overlays.getChildCount();
		// Handing PickText's result back to Adjust must add exactly one view to its overlay frame.
		shadowOf(adjust).receiveResult(pickIntent, Activity.RESULT_OK, result);
		assertEquals(before + 1, overlays.getChildCount());
	}

	/**
	 * Selects the whole text, optionally bolds it, presses go and returns the latest toast,
	 * through which each refusal is reported.
	 */
	private static String submit(Activity pickText, String text, boolean bold) {
		RichEditText edit = (RichEditText) pickText.findViewById(R.id.edit_addtext);
		edit.setText(text);
		edit.setSelection(0, text.length());
		if (bold) pickText.findViewById(R.id.button1).performClick();
		shadowOf(pickText).clickMenuItem(R.id.menu_go);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void pickTextRefusesEmptyTooLongAndOffline() {
		Activity pickText = start(new Intent(RuntimeEnvironment.getApplication(), PickText.class)
				.putExtra("fromStart", false));
		// Cleared first, so the end of the test can show that a refused submit stored no markup.
		EditorSettings.markupText = "";
		assertEquals(pickText.getString(R.string.no_message_warning), submit(pickText, "", false));
		String limit = new String(new char[250]).replace('\0', 'a');
		// startsWith is used because the toast carries more text after the warning.
		assertTrue(submit(pickText, limit + "a", false).startsWith(pickText.getString(R.string.char_limit_warning)));
		// the markup tags don't count: 250 bold letters pass the limit and meet the missing connection
		shadowOf((ConnectivityManager) pickText.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, 250 bold letters get past the length check and stop at the
		// connection check.
		assertEquals(pickText.getString(R.string.internet_title_required), submit(pickText, limit, true));
		assertEquals("", EditorSettings.markupText);
		// No dialog may be opened when the submit is refused.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** PickText as Adjust opens it, with the stand-in server up and the editor reset as Main's grid does. */
	private static PickText startPickText() {
		// The server must be up and the editor reset before PickText starts, because option lists
		// and presets are fetched from it.
		StubServer.ensureRunning();
		EditorSettings.getInstance(RuntimeEnvironment.getApplication()).reset(RuntimeEnvironment.getApplication());
		return (PickText) start(new Intent(RuntimeEnvironment.getApplication(), PickText.class).putExtra("fromStart", true));
	}

	/** Waits for the list's items, clicks the one with that id and returns the list's result. */
	private static Intent pickFromList(Activity list, String id) {
		// Polls the list's grid for up to 5 seconds until an item with that id appears, then
		// clicks it. The click sets the list's result at once, which is returned; if the id never
		// shows up, an AssertionError is thrown.
		GridView grid = (GridView) list.findViewById(R.id.gridview_optl);
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			settle(100);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				if (((MediaItem) grid.getAdapter().getItem(i)).id.equals(id)) {
					grid.performItemClick(null, i, i);
					return shadowOf(list).getResultIntent();
				}
			}
		}
		throw new AssertionError("no item " + id);
	}

	@Test
	public void optionsStyleReachesRenderRequest() {
		PickText pickText = startPickText();
		shadowOf(pickText).clickMenuItem(R.id.menu_options);
		Intent optionsIntent = nextStarted(pickText, 1000);
		Activity options = start(optionsIntent);
		options.findViewById(R.id.option_customize).performClick();
		options.findViewById(R.id.option_font).performClick();
		Intent fontsIntent = nextStarted(options, 1000);
		Intent font = pickFromList(start(fontsIntent), "12");
		// The font list's result is handed back to Options by hand, just as the system would.
		shadowOf(options).receiveResult(fontsIntent, Activity.RESULT_OK, font);
		((Spinner) options.findViewById(R.id.spinner_filltype)).setSelection(1);
		((Spinner) options.findViewById(R.id.spinner_shadow)).setSelection(1);
		((Spinner) options.findViewById(R.id.spinner_shadowsize)).setSelection(2);
		options.findViewById(R.id.toggle_stroke).performClick();
		((Spinner) options.findViewById(R.id.spinner_alignment)).setSelection(2);
		((CheckBox) options.findViewById(R.id.checkbox_glossy)).setChecked(false);
		// Gives the spinner and checkbox listeners time to write into EditorSettings before go is
		// pressed.
		settle(300);
		shadowOf(options).clickMenuItem(R.id.menu_go);
		// Options' result code and intent are passed back to PickText, whose request then reflects
		// the chosen style.
		shadowOf(pickText).receiveResult(optionsIntent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		Map<String, String> request = PictureRulesTest.request(pickText, "Hi");
		assertEquals("12", request.get("text[font]"));
		// The second colour is sent only in gradient mode, so fill type position 1 must have
		// chosen gradient; "000000" is the second colour the reset leaves.
		assertEquals("000000", request.get("text[color2]"));
		assertEquals("solid", request.get("text[shadow]"));
		assertEquals("large", request.get("text[shadow_size]"));
		assertEquals("2", request.get("text[strokewidth]"));
		assertEquals("right", request.get("text[alignment]"));
		assertEquals("no", request.get("text[glossy]"));
	}

	/**
	 * Waits for at least atLeast items or 5 seconds, then settles 300 ms more, so that a page
	 * arriving late would still show up in the exact counts asserted.
	 */
	private static int itemCount(Activity list, int atLeast) {
		GridView grid = (GridView) list.findViewById(R.id.gridview_optl);
		long end = System.currentTimeMillis() + 5000;
		while (grid.getAdapter().getCount() < atLeast && System.currentTimeMillis() < end)
			settle(100);
		settle(300);
		return grid.getAdapter().getCount();
	}

	@Test
	public void optionListPagesSearchesUnlocksAndReturns() {
		PickText pickText = startPickText();
		shadowOf(pickText).clickMenuItem(R.id.menu_options);
		Activity options = start(nextStarted(pickText, 1000));
		options.findViewById(R.id.option_customize).performClick();
		options.findViewById(R.id.option_texture).performClick();
		Intent texturesIntent = nextStarted(options, 1000);
		Activity textures = start(texturesIntent);
		GridView grid = (GridView) textures.findViewById(R.id.gridview_optl);
		// The first page of textures holds 12 items.
		assertEquals(12, itemCount(textures, 12));
		// the last row coming into view loads the next page
		grid.setSelection(11);
		// Bringing the last row into view loads a second page of 12.
		assertEquals(24, itemCount(textures, 24));
		// unlock menu and a locked item: the full-version dialog, no result
		shadowOf(textures).clickMenuItem(R.id.unlock_icon_options);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		// Reset so that the next check sees the dialog opened by the locked item, not the unlock
		// menu's dialog.
		ShadowDialog.reset();
		// Finds the first locked texture by scanning; this assumes the loaded pages contain one.
		int locked = 0;
		while (!((MediaItem) grid.getAdapter().getItem(locked)).locked) locked++;
		grid.performItemClick(null, locked, locked);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(((MediaItem) grid.getAdapter().getItem(locked)).name));
		// A locked pick leaves the list open and sets no result.
		assertFalse(textures.isFinishing());
		// search, then the found texture goes back to Options and into the request
		((OptionListActivity) textures).submitQuery("marble", null);
		assertEquals(1, itemCount(textures, 1));
		// The search for "marble" must return item 128, whose result then goes back to Options.
		Intent texture = pickFromList(textures, "128");
		shadowOf(options).receiveResult(texturesIntent, Activity.RESULT_OK, texture);
		((Spinner) options.findViewById(R.id.spinner_filltype)).setSelection(2);
		// The texture field is sent only in texture mode, which fill type position 2 selects.
		settle(300);
		assertEquals("128", PictureRulesTest.request(pickText, "Hi").get("text[texture]"));
	}

	@Test
	public void presetPicksLoadTheWholeStyle() {
		PickText pickText = startPickText();
		// PickText's preset row, a search hit: the preset is fetched by id (loadPresetAsync)
		pickText.findViewById(R.id.picktext_preset_option).performClick();
		Intent presetsIntent = nextStarted(pickText, 1000);
		Activity presets = start(presetsIntent);
		// Lets the presets list finish its first load before the search is submitted.
		itemCount(presets, 8);
		((OptionListActivity) presets).submitQuery("neon", null);
		Intent neon = pickFromList(presets, "24");
		// ask_preset marks the pick as one to fetch by id, so the settle below gives
		// loadPresetAsync time to fill EditorSettings.
		assertTrue(neon.getBooleanExtra("ask_preset", false));
		shadowOf(pickText).receiveResult(presetsIntent, Activity.RESULT_OK, neon);
		settle(1000);
		Map<String, String> request = PictureRulesTest.request(pickText, "Hi");
		assertEquals("24", request.get("text[preset_id]"));
		assertEquals("12", request.get("text[font]"));
		assertEquals("33ccff", request.get("text[color]"));
		assertEquals("4", request.get("text[strokewidth]"));
		assertEquals("left", request.get("text[alignment]"));
		// Options' preset row, a plain pick: applied at once
		shadowOf(pickText).clickMenuItem(R.id.menu_options);
		Activity options = start(nextStarted(pickText, 1000));
		// with the stroke turned off first, the preset's own stroke width comes back with it
		options.findViewById(R.id.toggle_stroke).performClick();
		// The Options preset row applies the pick as soon as receiveResult runs, so no settle is
		// needed before building the request.
		options.findViewById(R.id.option_preset).performClick();
		presetsIntent = nextStarted(options, 1000);
		Intent candy = pickFromList(start(presetsIntent), "26");
		shadowOf(options).receiveResult(presetsIntent, Activity.RESULT_OK, candy);
		request = PictureRulesTest.request(pickText, "Hi");
		assertEquals("26", request.get("text[preset_id]"));
		assertEquals("66ccff", request.get("text[color2]"));
		// The stroke was toggled off above, yet the preset brings back its own stroke width of 3.
		assertEquals("3", request.get("text[strokewidth]"));
		assertEquals("right", request.get("text[alignment]"));
	}
}
