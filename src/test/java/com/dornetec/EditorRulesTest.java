/*
 * Checks in isolation the rules the editor flows of EditorTest rely on: names from FileSaver and
 * PickText's temp files, the permission requests behind Done's share and save, Adjust's undo of
 * removed overlays, and how the upload screens hand on addresses. EditorTest's helpers build an
 * Adjust holding one text overlay and save it into a Done, while AppLauncher starts screens and
 * reports what they start next. Permissions are granted or denied on the application's shadow
 * before the result callback is fed, so the activity's own checks see the same answer as the
 * callback.
 */
package com.dornetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.obvotra.components.featured.SendToFeatured;
import com.obvotra.components.storage.FileSaver;
import com.obvotra.components.utils.SendOrderToPrint;
import com.obvotra.components.views.CustomDrawableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The rules that jobs 17-19 rest on: file names, temp-file rotation, permissions, undo, upload results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest {

	/** Saved pictures are named App_yyMMddHHmmss.ext with _1, _2 on a clash; text images rotate through 20 temp names. */
	@Test
	public void fileNamesAndTempFileRotation() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("names").toFile();
		// The name is the prefix, an underscore, 12 digits of time and the extension.
		String first = FileSaver.uniqueFileName(c, dir.getPath(), "DorneTec", "png");
		assertTrue(first.matches("DorneTec_\\d{12}\\.png"));
		// Creating the file makes the next name clash unless the clock has moved on.
		new File(dir, first).createNewFile();
		String second = FileSaver.uniqueFileName(c, dir.getPath(), "DorneTec", "png");
		assertFalse(second.equals(first));
		// A clash within the same second gets _1, while a new second gives a new timestamp, so
		// both forms pass.
		assertTrue(second.matches("DorneTec_\\d{12}(_1)?\\.png"));

		// text0..text19, then text20 clears 0..9 and the next name is text0 again
		File last = null;
		// 21 calls give text0 to text20.
		for (int i = 0; i <= 20; i++)
			last = PickText.createTempFile(c, false);
		assertEquals("text20.png", last.getName());
		assertFalse(new File(last.getParent(), "text0.png").exists());
		assertFalse(new File(last.getParent(), "text9.png").exists());
		// Making text20 deleted text0 to text9 but kept the later ones, e.g. text19.
		assertTrue(new File(last.getParent(), "text19.png").exists());
		// After text20 the counter wraps to 0.
		assertEquals("text0.png", PickText.createTempFile(c, false).getName());
		// The HD flag only adds the HD_ prefix; the counter is shared, so it gives 1 right after
		// 0.
		assertEquals("HD_text1.png", PickText.createTempFile(c, true).getName());
	}

	/** Save asks for the write permission (200), share too (210); a refusal shows the rejected dialog; PNG follows the setting. */
	@Test
	public void saveAndShareAskForWritePermission() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// With PNG set the cache file ends in .png; with no setting EditorTest's save gives .jpg.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString("imageFormat", "PNG").commit();
		Intent toDone = EditorTest.saveComposition(EditorTest.editorWithText("103", Color.GREEN));
		assertTrue(toDone.getStringExtra("cachefileName").matches("DorneTec_\\d{12}\\.png"));
		Done done = (Done) AppLauncher.start(toDone);
		// Done is started from the save intent and given 300 ms to show its image.
		AppLauncher.settle(300);

		// share (the cached picture; on this host Pictures lies outside the external root that FileProvider knows)
		shadowOf(done).clickMenuItem(R.id.share_more);
		ShadowActivity.PermissionsRequest asked = shadowOf(done).getLastRequestedPermission();
		// Share asks first, with request 210.
		assertEquals(210, asked.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		// The shadow is granted before the callback, so Done's own permission check agrees with
		// the callback.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		done.onRequestPermissionsResult(210, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent chooser = shadowOf(done).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps the share intent, whose type follows the PNG setting.
		assertEquals("image/png", share.getType());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a content URI from the app's provider naming the cached file.
		assertEquals("com.dornetec.shareprovider", stream.getAuthority());
		assertTrue(stream.getPath().endsWith("/" + toDone.getStringExtra("cachefileName")));
		// Receivers get a read grant on that URI.
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// save: refused, then granted into Pictures/DorneTec, then only "already saved"
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(done).clickMenuItem(R.id.save);
		asked = shadowOf(done).getLastRequestedPermission();
		assertEquals(200, asked.requestCode);
		done.onRequestPermissionsResult(200, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		// A denial shows the rejected-permission alert.
		assertEquals(done.getString(R.string.permission_write_rejected),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DorneTec");
		// Nothing was written: the folder is missing or empty.
		assertFalse(pictures.isDirectory() && pictures.list().length > 0);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The same request, now granted, saves the picture.
		done.onRequestPermissionsResult(200, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		String[] saved = pictures.list();
		// Exactly one file, under the timestamp name.
		assertEquals(1, saved.length);
		assertTrue(saved[0].matches("DorneTec_\\d{12}\\.png"));
		shadowOf(done).clickMenuItem(R.id.save);
		// A second save of the same picture only shows the already_saved toast.
		assertEquals(done.getString(R.string.already_saved), ShadowToast.getTextOfLatestToast());
	}

	/** Only the last removed overlay can come back, on top; the undo bar then goes away. */
	@Test
	public void undoBringsBackOnlyTheLastRemovedOverlay() throws Exception {
		Adjust adjust = EditorTest.editorWithText("101", Color.RED);
		CustomDrawableView first = adjust.views.get(0);
		// Duplicate appends a copy after the original, at index 1.
		adjust.findViewById(R.id.duplicate).performClick();
		CustomDrawableView copy = adjust.views.get(1);
		// The copy goes first and the original last, so the original is the last one removed.
		removeSelected(adjust, copy);
		removeSelected(adjust, first);
		assertTrue(adjust.views.isEmpty());
		// With no overlay left, to-back is disabled.
		assertFalse(adjust.findViewById(R.id.toback).isEnabled());

		adjust.findViewById(R.id.undobar_button).performClick();
		assertEquals(1, adjust.views.size());
		// The original comes back as the same object and re-enables to-back.
		assertSame(first, adjust.views.get(0));
		assertTrue(adjust.findViewById(R.id.toback).isEnabled());
		adjust.findViewById(R.id.undobar_button).performClick();
		// A second undo brings nothing back: the copy stays gone.
		assertEquals(1, adjust.views.size());
		// Idling runs the pending main-thread work before the bar is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, adjust.findViewById(R.id.undobar).getVisibility());
	}

	/** Upload results give the served file's address: a video upload's page, and a direct link with no upload. */
	@Test
	public void uploadResultsAndDirectLinks() throws Exception {
		// The upload screens talk to the server, which must be running.
		stubserver.StubServer.ensureRunning();
		Context c = RuntimeEnvironment.getApplication();
		// A short file named .mp4 in the cache folder is the work to upload.
		File video = new File(c.getCacheDir(), "clip.mp4");
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		// With upload and isVideo, SendToFeatured uploads the file and then opens a page.
		Activity featured = AppLauncher.start(new Intent(c, SendToFeatured.class).putExtra("effid", "105")
				.putExtra("upload", true).putExtra("isVideo", true).putExtra("selected_work", video.getPath()));
		Intent page = AppLauncher.nextStarted(featured, 10000);
		// The page carries the upload's address in url: under /tmp/, with a 0_ prefix and the .mp4
		// kept.
		String url = Uri.parse(page.getDataString()).getQueryParameter("url");
		assertTrue(url.matches("http://.*/tmp/0_[^/]+\\.mp4"));
		// The page itself answers 200.
		assertEquals(200, EditorTest.httpStatus(page.getDataString()));
		// The effect id travels on as effid.
		assertEquals("105", Uri.parse(page.getDataString()).getQueryParameter("effid"));

		// a file the server can't take: no page opens, and the screen closes
		Activity failed = AppLauncher.start(new Intent(c, SendOrderToPrint.class).putExtra("effid", "105")
				.putExtra("upload", true).putExtra("selected_work", video.getPath()));
		// No start within 2 s, and the screen finishing itself marks the failure.
		assertNull(AppLauncher.nextStarted(failed, 2000));
		assertTrue(failed.isFinishing());

		// no upload: the given address goes straight into the order page
		Activity direct = AppLauncher.start(new Intent(c, SendOrderToPrint.class).putExtra("effid", "105")
				.putExtra("selected_work", url));
		// The order page's address is read from the started intent's data.
		Uri order = shadowOf(direct).getNextStartedActivity().getData();
		assertEquals("/order/new", order.getPath());
		assertEquals(url, order.getQueryParameter("url"));
		assertTrue(direct.isFinishing());
	}

	/** Touches the overlay's remove icon, as the user does. */
	static void removeSelected(Adjust adjust, CustomDrawableView cdv) {
		View frame = adjust.findViewById(R.id.framelayout);
		// Drawing first lays out the frame and gives the overlay the bounds the tap is aimed from.
		EditorTest.draw(adjust);
		// The spot 10 px up and left of the bounds' top-left corner is where the remove icon is
		// hit.
		float x = cdv.bounds.left - 10, y = cdv.bounds.top - 10;
		// A down and an up at the same spot; touch redraws after each.
		EditorTest.touch(frame, MotionEvent.ACTION_DOWN, x, y);
		EditorTest.touch(frame, MotionEvent.ACTION_UP, x, y);
		// Fails if the tap missed the icon.
		assertFalse(adjust.views.contains(cdv));
	}
}
