package com.dornetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.obvotra.components.adapter.LazyGridAdapter;
import com.obvotra.components.views.CustomDrawableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Jobs 17-19: the editor (Adjust), its "go" for a picture, and the result screen (Done). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

	/** Job 17: overlays from PickText; select, move, pinch, rotate; z-order, duplicate, flip; bars and reset; remove and undo; tool panel; back. */
	@Test
	public void editorPlacesAndAdjustsTextOverlays() throws Exception {
		Main main = (Main) last(AppLauncher.launch(Main.class));
		Intent toAdjust = pickPicture(main);
		assertNull(toAdjust.getStringExtra("mDefaultText"));
		Adjust adjust = (Adjust) AppLauncher.start(toAdjust);
		giveText(adjust, true, Color.RED);
		waitForBackground(adjust);
		assertEquals(1, adjust.views.size());
		CustomDrawableView first = adjust.views.get(0);
		assertTrue(first.selected);

		// a second text from the add button, as PickText returns it
		adjust.findViewById(R.id.add).performClick();
		giveText(adjust, false, Color.BLUE);
		assertEquals(2, adjust.views.size());
		CustomDrawableView second = adjust.views.get(1);
		assertSame(second, adjust.selectedView);

		// z-order: to back and to front again; a tap where both lie selects the top one, a drag moves it
		View frame = adjust.findViewById(R.id.framelayout);
		adjust.findViewById(R.id.toback).performClick();
		assertSame(second, adjust.views.get(0));
		adjust.findViewById(R.id.tofront).performClick();
		assertSame(second, adjust.views.get(1));
		float cx = frame.getWidth() / 2f, cy = frame.getHeight() / 2f;
		touch(frame, MotionEvent.ACTION_DOWN, cx, cy);
		assertSame(second, adjust.selectedView);
		int x0 = second.offsetX;
		touch(frame, MotionEvent.ACTION_MOVE, cx + 30, cy);
		touch(frame, MotionEvent.ACTION_MOVE, cx + 60, cy);
		touch(frame, MotionEvent.ACTION_UP, cx + 60, cy);
		assertTrue(second.offsetX > x0);

		// pinch out scales it and moves the zoom bar; with the rotate bar open, two fingers turn it
		float x = second.offsetX, y = second.offsetY;
		twoFingers(frame, x, y, x - 200, y + 200, x, y, x - 300, y + 300);
		assertTrue(second.scaleY > 1.2f);
		assertEquals(Math.round(second.scaleY * 50), ((SeekBar) adjust.findViewById(R.id.seekBarZ)).getProgress());
		adjust.findViewById(R.id.toggle).performClick();
		assertEquals(View.VISIBLE, adjust.findViewById(R.id.tools).getVisibility());
		adjust.findViewById(R.id.rotright).performClick();
		assertEquals(View.VISIBLE, adjust.findViewById(R.id.seekBarR).getVisibility());
		twoFingers(frame, x - 60, y, x + 60, y, x - 60, y - 30, x + 60, y + 30);
		assertNotEquals(0, second.rotationDegrees);
		assertEquals(second.rotationDegrees + 180, ((SeekBar) adjust.findViewById(R.id.seekBarR)).getProgress());
		adjust.findViewById(R.id.buttonR).performClick();
		assertEquals(0, second.rotationDegrees);

		// each bar sets its value on the selected overlay, its reset button restores it
		SeekBar hue = (SeekBar) adjust.findViewById(R.id.seekBarHue);
		adjust.findViewById(R.id.hues).performClick();
		assertEquals(View.GONE, adjust.findViewById(R.id.seekBarR).getVisibility());
		hue.setProgress(150);
		assertEquals(22.5f, second.hue, 0.01f);
		adjust.findViewById(R.id.buttonHue).performClick();
		assertEquals(0f, second.hue, 0.01f);
		((SeekBar) adjust.findViewById(R.id.seekBarC)).setProgress(75);
		assertEquals(1.25f, second.contrast, 0.001f);
		((SeekBar) adjust.findViewById(R.id.seekBarTransparency)).setProgress(100);
		assertEquals(100, second.opacity);
		((SeekBar) adjust.findViewById(R.id.seekBarExpandW)).setProgress(80);
		assertEquals(1.3f, second.scaleXFactor, 0.001f);
		adjust.findViewById(R.id.buttonExpandW).performClick();
		assertEquals(1f, second.scaleXFactor, 0.001f);

		// flip and duplicate: the copy comes on top, selected, with the same state
		adjust.findViewById(R.id.fliph).performClick();
		assertEquals(-1, second.flipX);
		adjust.findViewById(R.id.duplicate).performClick();
		assertEquals(3, adjust.views.size());
		CustomDrawableView copy = adjust.views.get(2);
		assertSame(copy, adjust.selectedView);
		assertEquals(-1, copy.flipX);
		assertEquals(second.offsetX + 20, copy.offsetX);

		// the selected overlay's remove icon takes it away; the undo bar puts it back on top
		draw(adjust);
		float rx = copy.bounds.left - 10, ry = copy.bounds.top - 10;
		touch(frame, MotionEvent.ACTION_DOWN, rx, ry);
		touch(frame, MotionEvent.ACTION_UP, rx, ry);
		assertEquals(2, adjust.views.size());
		assertFalse(adjust.views.contains(copy));
		assertEquals(View.VISIBLE, adjust.findViewById(R.id.undobar).getVisibility());
		adjust.findViewById(R.id.undobar_button).performClick();
		assertEquals(3, adjust.views.size());
		assertSame(copy, adjust.views.get(2));

		// the tool panel hides again; back hands the selected text on as the default text
		adjust.findViewById(R.id.toggle).performClick();
		assertEquals(View.GONE, adjust.findViewById(R.id.tools).getVisibility());
		adjust.onBackPressed();
		assertTrue(adjust.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(adjust).getResultCode());
		assertEquals(copy.photoPath, shadowOf(adjust).getResultIntent().getStringExtra("mDefaultText"));
		// ...and the grid's next picture opens the editor with it
		shadowOf(main).receiveResult(toAdjust, Activity.RESULT_CANCELED, shadowOf(adjust).getResultIntent());
		assertEquals(copy.photoPath, pickPicture(main).getStringExtra("mDefaultText"));
	}

	/** Job 18: "go", then "picture": the composition is saved to a cache file and Done opens with it (request 22). */
	@Test
	public void goSavesTheCompositionAndOpensDone() throws Exception {
		Intent toDone = saveComposition(editorWithText("101", Color.RED));
		assertEquals(Done.class.getName(), toDone.getComponent().getClassName());
		assertEquals("101", toDone.getStringExtra("effid"));
		assertTrue(toDone.getBooleanExtra("localcreation", false));
		File saved = new File(toDone.getStringExtra("cachepath"), toDone.getStringExtra("cachefileName"));
		assertTrue(saved.getName().matches("DorneTec_\\d{12}\\.jpg"));
		byte[] data = java.nio.file.Files.readAllBytes(saved.toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
		// the background's 800x600 picture, with the red text over its middle
		assertEquals(800f / 600f, picture.getWidth() / (float) picture.getHeight(), 0.02f);
		int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
		assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60 && Color.blue(middle) < 60);
		int corner = picture.getPixel(2, 2);
		assertFalse(Color.red(corner) > 200 && Color.green(corner) < 60 && Color.blue(corner) < 60);
	}

	/** Job 19: Done shows the image and offers its actions: featured, print, related, wallpaper, add text, sister apps. */
	@Test
	public void doneShowsTheImageAndHandsItOn() throws Exception {
		Done done = (Done) AppLauncher.start(saveComposition(editorWithText("101", Color.RED)));
		AppLauncher.settle(500);
		assertEquals(View.VISIBLE, done.findViewById(R.id.finished_image).getVisibility());
		assertNotNull(((android.widget.ImageView) done.findViewById(R.id.finished_image)).getDrawable());
		String path = done.getImagePath();
		// a tap clicks the image once; a pinch zooms it, and a configuration change fits it again
		android.widget.ImageView image = done.findViewById(R.id.finished_image);
		int[] clicks = {0};
		image.setOnClickListener(v -> clicks[0]++);
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_UP, 100, 100);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, clicks[0]);
		AppLauncher.settle(400); // past a double tap
		float fit = scaleOf(image);
		BrowseTest.pinch(image, 180, 360);
		assertTrue(scaleOf(image) > fit * 1.2f);
		done.onConfigurationChanged(new android.content.res.Configuration(done.getResources().getConfiguration()));
		AppLauncher.settle(300);
		draw(done);
		assertEquals(fit, scaleOf(image), 0.001f);
		// the save menu's Cancel, which Done does not handle, does not show
		android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(done);
		done.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.cancel).isVisible());

		// send to featured: upload, then the creations page that shows the upload
		Intent browse = followThrough(done, R.id.share_to_featured);
		assertTrue(browse.getDataString().contains("/creations/new?url=http://"));
		assertEquals(200, httpStatus(browse.getDataString()));
		// order a print: upload, then the order page
		browse = followThrough(done, R.id.order);
		assertTrue(browse.getDataString().contains("/order/new?url=http://"));
		assertEquals(200, httpStatus(browse.getDataString()));

		// related effects of this effect
		shadowOf(done).clickMenuItem(R.id.related_effects);
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.obvotra.components.dialogs.RelatedDialog);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

		// set as wallpaper
		shadowOf(done).clickMenuItem(R.id.menu_wallpaper);
		assertNotNull(shadowOf(android.app.WallpaperManager.getInstance(done)).getBitmap(android.app.WallpaperManager.FLAG_SYSTEM));

		// add text again: Adjust with this photo
		shadowOf(done).clickMenuItem(R.id.add_text);
		Intent again = shadowOf(done).getNextStartedActivity();
		assertEquals(Adjust.class.getName(), again.getComponent().getClassName());
		assertEquals("photo", again.getStringExtra("type"));
		assertEquals(path, again.getStringExtra("chosenPhoto"));
		Adjust onPhoto = (Adjust) AppLauncher.start(again);
		EditorTest.waitForBackground(onPhoto);
		assertTrue(((com.obvotra.components.views.LoaderImageView) onPhoto.findViewById(R.id.frame_template_back)).hasDrawable());
		assertEquals(23, shadowOf(onPhoto).getNextStartedActivityForResult().requestCode);
		shadowOf(onPhoto).getNextStartedActivity();

		// a sister app: offered from the store while missing, handed the picture once installed
		shadowOf(done).clickMenuItem(R.id.add_effect);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(install.isShowing());
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shadowOf(done).getNextStartedActivity().getDataString().contains("com.superphoto"));
		android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
		app.packageName = "com.superphoto";
		app.versionCode = 88;
		shadowOf(done.getPackageManager()).installPackage(app);
		shadowOf(done).clickMenuItem(R.id.add_effect);
		Intent send = shadowOf(done).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.superphoto", send.getPackage());
	}

	// ------------------------------------------------------------------ helpers

	/** Adjust as BannerListFragment starts it for a picture, with a text it already has (the default text). */
	static Adjust editorWithText(String effid, int color) throws Exception {
		stubserver.StubServer.ensureRunning();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Adjust.class)
				.putExtra("chosenBackground", effid).putExtra("mDefaultText", textImage(color).getPath())
				.putExtra("localcreation", true).putExtra("type", "bg");
		Adjust adjust = (Adjust) AppLauncher.start(intent);
		waitForBackground(adjust);
		draw(adjust);
		return adjust;
	}

	/** "go", then "picture" in the chooser; returns the intent for Done after checking its request code. */
	static Intent saveComposition(Adjust adjust) {
		shadowOf(adjust).clickMenuItem(R.id.menu_go);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.picture_dialog).performClick();
		ShadowActivity.IntentForResult next = shadowOf(adjust).getNextStartedActivityForResult();
		shadowOf(adjust).getNextStartedActivity(); // the same start, from the other queue
		assertEquals(22, next.requestCode);
		return next.intent;
	}

	/** Picks the menu item, starts the screen it opens and returns what that screen opens next. */
	static Intent followThrough(Activity from, int item) {
		shadowOf(from).clickMenuItem(item);
		Activity upload = AppLauncher.start(shadowOf(from).getNextStartedActivity());
		return AppLauncher.nextStarted(upload, 10000);
	}

	static int httpStatus(String url) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	static void waitForBackground(Adjust adjust) {
		for (int i = 0; i < 50 && !((com.obvotra.components.views.LoaderImageView) adjust.findViewById(R.id.frame_template_back)).hasDrawable(); i++)
			AppLauncher.settle(100);
	}

	/** A text image as PickText leaves it: a PNG in the cache folder under PickText's temp name. */
	static File textImage(int color) throws Exception {
		File png = PickText.createTempFile(org.robolectric.RuntimeEnvironment.getApplication(), false);
		Bitmap text = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
		new Canvas(text).drawColor(color);
		try (FileOutputStream out = new FileOutputStream(png)) {
			text.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	/** In Main's grid: a free effect, then "picture" in the chooser; returns the intent for Adjust. */
	static Intent pickPicture(Main main) {
		GridView grid = (GridView) main.findViewById(R.id.gridview_fml);
		for (int i = 0; i < 50 && (grid.getAdapter() == null || grid.getAdapter().getCount() == 0); i++)
			AppLauncher.settle(100);
		LazyGridAdapter adapter = (LazyGridAdapter) grid.getAdapter();
		int pos = 0;
		while (adapter.getEffectItem(pos).locked)
			pos++;
		grid.performItemClick(grid.getChildAt(pos), pos, adapter.getItemId(pos));
		View picture = null;
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.picture_dialog) != null)
				picture = d.findViewById(R.id.picture_dialog);
		// offline mode (the default) skips the chooser and takes the picture path at once
		if (picture != null)
			picture.performClick();
		Intent toAdjust = AppLauncher.nextStarted(main, 3000);
		assertEquals("bg", toAdjust.getStringExtra("type"));
		return toAdjust;
	}

	/** Answers the PickText that the editor started with a text image of our own, as PickText returns it. */
	static void giveText(Adjust adjust, boolean fromStart, int color) throws Exception {
		ShadowActivity.IntentForResult pick = shadowOf(adjust).getNextStartedActivityForResult();
		shadowOf(adjust).getNextStartedActivity();
		assertEquals(PickText.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(23, pick.requestCode);
		assertEquals(fromStart, pick.intent.getBooleanExtra("fromStart", !fromStart));
		File png = textImage(color);
		Intent result = new Intent().putExtras(pick.intent).putExtra("mSelectedBubble", png.getPath());
		shadowOf(adjust).receiveResult(pick.intent, Activity.RESULT_OK, result);
		draw(adjust);
	}

	/** Lays out and draws the window, as a frame on the phone does. */
	static void draw(Activity a) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	static float scaleOf(android.widget.ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[android.graphics.Matrix.MSCALE_X];
	}

	static void touch(View v, int action, float... xy) {
		long t = SystemClock.uptimeMillis();
		MotionEvent me = MotionEvent.obtain(t, t, action, xy[0], xy[1], 0);
		v.dispatchTouchEvent(me);
		me.recycle();
		draw((Activity) v.getContext());
	}

	/** Two fingers down at (a, b), moved to (c, d) in steps, then lifted. */
	static void twoFingers(View v, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		dispatch(v, t, MotionEvent.ACTION_DOWN, ax, ay);
		dispatch(v, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax, ay, bx, by);
		for (int i = 1; i <= 4; i++) {
			float f = i / 4f;
			dispatch(v, t + 20 * i, MotionEvent.ACTION_MOVE, ax + (cx - ax) * f, ay + (cy - ay) * f, bx + (dx - bx) * f, by + (dy - by) * f);
		}
		dispatch(v, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, dx, dy);
		dispatch(v, t + 120, MotionEvent.ACTION_UP, cx, cy);
		draw((Activity) v.getContext());
	}

	static void dispatch(View v, long down, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent me = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(me);
		me.recycle();
	}

	static Activity last(List<Activity> shown) {
		return shown.get(shown.size() - 1);
	}
}
