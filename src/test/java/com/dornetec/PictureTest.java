package com.dornetec;

import static com.dornetec.AppLauncher.launch;
import static com.dornetec.AppLauncher.nextStarted;
import static com.dornetec.AppLauncher.settle;
import static com.dornetec.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.obvotra.components.adapter.LazyGridAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubserver.StubServer;

/**
 * The picture jobs (12-16 of JOBS.md) from the app's start, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	private static Main startMain() {
		List<Activity> shown = launch(Main.class);
		return (Main) shown.get(shown.size() - 1);
	}

	@Test
	public void effectPictureOpensAdjustWithBackground() {
		// online: the chooser picture/video shows
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("offline_mode", false).commit();
		Main main = startMain();
		GridView grid = (GridView) main.findViewById(R.id.gridview_fml);
		String effid = Integer.toString(((LazyGridAdapter) grid.getAdapter()).getEffectItem(0).effectId);
		grid.performItemClick(null, 0, 0);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(chooser);
		chooser.findViewById(R.id.picture_dialog).performClick();
		Intent i = nextStarted(main, 2000);
		assertEquals(Adjust.class.getName(), i.getComponent().getClassName());
		assertEquals(effid, i.getStringExtra("chosenBackground"));
		assertEquals("bg", i.getStringExtra("type"));
		Activity adjust = start(i);
		settle(1500);
		ImageView back = (ImageView) adjust.findViewById(R.id.template_back);
		assertTrue(back.getDrawable() instanceof BitmapDrawable);
	}

	/** A 60x40 photo in the device's Pictures folder, readable by the app. */
	private static File devicePhoto() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File photo = new File(dir, "holiday.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return photo;
	}

	private static int backgroundWidth(Activity adjust) {
		ImageView back = (ImageView) adjust.findViewById(R.id.template_back);
		return ((BitmapDrawable) back.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void choosePhotoOpensAdjustWithThatPhoto() throws Exception {
		File photo = devicePhoto();
		Main main = startMain();
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.left_drawer);
		drawer.performItemClick(null, 2, 2);
		settle(1000);
		GridView grid = (GridView) main.findViewById(R.id.pick_photo_grid);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent i = nextStarted(main, 2000);
		assertEquals(Adjust.class.getName(), i.getComponent().getClassName());
		assertEquals("photo", i.getStringExtra("type"));
		assertEquals(photo.getAbsolutePath(), i.getStringExtra("chosenPhoto"));
		Activity adjust = start(i);
		settle(500);
		assertEquals(60, backgroundWidth(adjust));
	}

	@Test
	public void sharedImageOpensAdjust() throws Exception {
		File photo = devicePhoto();
		StubServer.ensureRunning();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
		assertEquals(Adjust.class.getName(), target.activityInfo.name);
		Activity adjust = start(send.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name));
		settle(2500);
		assertEquals(60, backgroundWidth(adjust));
	}
}
