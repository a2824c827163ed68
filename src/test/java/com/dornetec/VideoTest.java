/*
 * Drives the video screens end to end under Robolectric: each test starts activities through
 * AppLauncher, taps their views, hands results back with receiveResult, and checks the intents,
 * settings and files that come out. Shared helpers find views by type, tap grid items by their
 * reflected id field, read private fields by reflection, and synthesize touch drags and JPEG
 * files. Another helper waits until DoneVideo's VideoView is ready and then prepares a player for
 * it. Every test first calls playAnything so Robolectric's player accepts any source, and wait
 * loops poll with settle until a time limit runs out.
 */
package com.dornetec;

import static com.dornetec.AppLauncher.nextStarted;
import static com.dornetec.AppLauncher.settle;
import static com.dornetec.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.ffmpeg.Muxing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Jobs 20-22: video options, local creation and server creation, from the screens that start them,
 * against the stand-in server and the native stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/**
	 * Runs before every test, so values checked at the end of a test, such as videoId, audioId or
	 * isHd, cannot be left over from an earlier one.
	 */
	@org.junit.Before
	public void fresh() {
		// the editor's settings outlive a test, as they outlive a screen
		EditorSettings.getInstance(RuntimeEnvironment.getApplication()).reset(RuntimeEnvironment.getApplication());
	}

	/** Any path the VideoView is given plays as a one-second clip (Robolectric's player needs this). */
	static void playAnything() {
		// The provider is static on ShadowMediaPlayer, so it stays in force for every later
		// player; each source gets MediaInfo(1000, 0), a duration of 1000 ms and a preparation
		// delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	/**
	 * Depth-first search that checks the view itself before its children, and the children in
	 * index order; it returns the first view assignable to cls, or null when the tree holds none.
	 */
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) return t;
			}
		return null;
	}

	/** Taps the item of the list screen's grid whose id is given, runs until it returns. */
	static Intent pick(Activity list, String id) {
		// Polls for up to ten seconds because the grid's items can arrive later; each round
		// rescans every item and then settles for 200 ms.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			GridView grid = find(list.getWindow().getDecorView(), GridView.class);
			ListAdapter a = grid.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				// Compares the String form of the item's id field, so a numeric id 5 matches the
				// text "5".
				if (id.equals(idOf(a.getItem(i)))) {
					grid.performItemClick(a.getView(i, null, grid), i, a.getItemId(i));
					// Tapping an item must finish the list screen, and its result intent is what
					// the caller passes on to receiveResult.
					assertTrue(list.isFinishing());
					return shadowOf(list).getResultIntent();
				}
			}
			settle(200);
		}
		// Reached only when the time runs out without any item matching.
		throw new AssertionError("no item " + id);
	}

	static String idOf(Object item) {
		// String.valueOf turns a null field into the text "null", which then matches no ordinary
		// id.
		return String.valueOf(field(item, "id"));
	}

	/** A field of the object's class or a superclass, as the screen holds it. */
	static Object field(Object o, String name) {
		// a class stands for its static fields
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				// getDeclaredField sees only the class's own fields, so the loop climbs to each
				// superclass in turn until one declares the name.
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				// For a Class argument the object is null, which reads a static field.
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (IllegalAccessException e) {
				// setAccessible(true) has already run, so this is rethrown unchecked rather than
				// skipped.
				throw new IllegalStateException(e);
			}
		}
		// Thrown once the chain up to Object has no field of that name.
		throw new IllegalArgumentException(name);
	}

	/** Job 20: grid item -> video -> PickText -> VideoOptions -> animation, audio, text area -> DoneVideo. */
	@Test
	public void videoOptionsFromTheGrid() throws Exception {
		playAnything();
		// Settings: offline mode off, so the grid offers the server's video
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("offline_mode", false).putBoolean("alwaysHD", true).commit();
		// launch returns the activities shown in order; the last one is taken as the Main screen.
		List<Activity> shown = AppLauncher.launch(Main.class);
		Main main = (Main) shown.get(shown.size() - 1);
		GridView grid = find(main.findViewById(R.id.content_frame), GridView.class);
		ListAdapter a = grid.getAdapter();
		// Taps the first grid item, which must open a dialog that offers the video choice.
		grid.performItemClick(a.getView(0, null, grid), 0, a.getItemId(0));
		View video = null;
		// Scans all shown dialogs and keeps the last showing one that holds video_dialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.video_dialog) != null) video = d.findViewById(R.id.video_dialog);
		video.performClick();
		// PickText is started for a result, so its answer is fed back by hand; the mSelectedBubble
		// extra carries the text image's path.
		org.robolectric.shadows.ShadowActivity.IntentForResult pickText = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PickText.class.getName(), pickText.intent.getComponent().getClassName());
		Intent text = new Intent(pickText.intent).putExtra("mSelectedBubble", "/tmp/text.png");
		shadowOf(main).receiveResult(pickText.intent, Activity.RESULT_OK, text);

		// alwaysHD set to true in preferences must turn on isHd in the editor settings.
		assertTrue(EditorSettings.getInstance(main).isHd);
		// nextStarted waits up to 2000 ms for Main to start its next activity, here VideoOptions.
		Intent optionsIntent = nextStarted(main, 2000);
		VideoOptions options = (VideoOptions) start(optionsIntent);

		options.findViewById(R.id.video_options_animation).performClick();
		Intent animIntent = shadowOf(options).getNextStartedActivityForResult().intent;
		// offline_mode was stored as false, so the animation list is asked to go online.
		assertTrue(animIntent.getBooleanExtra("online", false));
		Activity anims = start(animIntent);
		// its preview plays from the CDN
		settle(1000);
		GridView animGrid = find(anims.getWindow().getDecorView(), GridView.class);
		View row = animGrid.getAdapter().getView(0, null, animGrid);
		row.findViewById(R.id.image).performClick();
		// the address is set once the player's listeners are in place
		settle(500);
		// The preview must point at the CDN's clip; the real HTTP request below confirms that the
		// server serves it as video/mp4.
		String clip = shadowOf(find(row, android.widget.VideoView.class)).getVideoURIString();
		assertTrue(clip, clip.endsWith("/cdn/images/pa_previews/text_up.mp4"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(clip).openConnection();
		assertEquals("video/mp4", c.getContentType());
		// pick taps the "fade" item and returns the list's result, which is handed to
		// VideoOptions.
		shadowOf(options).receiveResult(animIntent, Activity.RESULT_OK, pick(anims, "fade"));

		options.findViewById(R.id.video_options_audio).performClick();
		Intent audioIntent = shadowOf(options).getNextStartedActivityForResult().intent;
		// Built with a controller rather than start so that the list's destroy can be driven
		// below.
		org.robolectric.android.controller.ActivityController<OptionListAudio> audioList = org.robolectric.Robolectric.buildActivity(OptionListAudio.class, audioIntent).setup();
		Activity audios = audioList.get();
		shadowOf(options).receiveResult(audioIntent, Activity.RESULT_OK, pick(audios, "5"));
		// the list's audio previews free their players as it closes
		View audioRow = find(audios.getWindow().getDecorView(), GridView.class).getChildAt(0);
		// Reads the private "player" field of the click listener on the first row's image.
		android.media.MediaPlayer player = (android.media.MediaPlayer) field(shadowOf((View) audioRow.findViewById(R.id.image)).getOnClickListener(), "player");
		audioList.destroy();
		// END is the state MediaPlayer.release leaves, so destroying the list must release each
		// preview player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		options.findViewById(R.id.video_options_text_area).performClick();
		Intent boxIntent = shadowOf(options).getNextStartedActivityForResult().intent;
		// back after a box under the minimum size leaves without handing that box back
		TextPositionBox small = (TextPositionBox) start(boxIntent);
		settle(1500);
		View preview = small.findViewById(R.id.previewimage);
		View boxView = ((ViewGroup) small.findViewById(R.id.customframe)).getChildAt(1);
		// Drags from (left+10, top+10) to (left+12, top+12), a box of about 2 by 2 pixels.
		drag(boxView, preview.getLeft() + 10, preview.getTop() + 10, preview.getLeft() + 12, preview.getTop() + 12);
		small.onBackPressed();
		assertTrue(small.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(small).getResultCode());

		// Starting the same intent again gives a fresh screen with no box left over from the
		// rejected one.
		TextPositionBox box = (TextPositionBox) start(boxIntent);
		settle(1500);
		preview = box.findViewById(R.id.previewimage);
		boxView = ((ViewGroup) box.findViewById(R.id.customframe)).getChildAt(1);
		// Dragging from a quarter to three quarters of the preview's width and height covers its
		// middle half, which puts box_x0 at about 0.25.
		drag(boxView, preview.getLeft() + preview.getWidth() / 4f, preview.getTop() + preview.getHeight() / 4f,
				preview.getLeft() + preview.getWidth() * 3 / 4f, preview.getTop() + preview.getHeight() * 3 / 4f);
		box.findViewById(R.id.accept_custombox).performClick();
		assertTrue(box.isFinishing());
		shadowOf(options).receiveResult(boxIntent, Activity.RESULT_OK, shadowOf(box).getResultIntent());

		options.findViewById(R.id.video_options_go).performClick();
		Intent done = shadowOf(options).getNextStartedActivity();
		assertEquals(DoneVideo.class.getName(), done.getComponent().getClassName());
		assertEquals("bg", done.getStringExtra("type"));
		// The default is true, so this passes only if the extra is set to false explicitly.
		assertFalse(done.getBooleanExtra("localcreation", true));
		EditorSettings es = EditorSettings.getInstance(options);
		assertEquals("fade", es.videoId);
		assertEquals("5", es.audioId);
		// 0.25 follows from the drag above, with 0.02 allowed for rounding.
		assertEquals(0.25f, done.getFloatExtra("box_x0", 0), 0.02f);
	}

	/**
	 * All three events share downTime t: DOWN at the start point, then MOVE and UP at the end
	 * point, 50 ms and 100 ms later.
	 */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/**
	 * Writes a solid 160 by 120 JPEG into the app's cache directory; the name's extension does not
	 * change the format, so "101.png" holds JPEG data too.
	 */
	static File jpeg(String name, int color) throws Exception {
		File dir = AppUtils.getCacheDirectory(RuntimeEnvironment.getApplication());
		Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Job 21: VideoOptions as Adjust starts it for a local creation -> audio -> DoneVideo renders, muxes, plays, saves, shares. */
	@Test
	public void localCreation() throws Exception {
		playAnything();
		stubserver.StubServer.ensureRunning();
		// Saving to the shared Movies folder needs this permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// one shared storage, as on the phone: its Movies folder is where the FileProvider looks
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile().toPath());
		File frame = jpeg("DorneTec_1.jpg", Color.RED), bg = jpeg("101.png", Color.BLUE);
		// The extras point VideoOptions at the two cached images, and localcreation true selects
		// rendering on the device.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoOptions.class)
				.putExtra("chosenBackground", "101")
				.putExtra("cachepath", frame.getParent()).putExtra("cachefileName", frame.getName())
				.putExtra("cachepathOB", bg.getParent()).putExtra("cachefileNameOB", bg.getName())
				.putExtra("localcreation", true);
		VideoOptions options = (VideoOptions) start(i);
		// Set after the screen starts and before go, so the rendered clip is two seconds long,
		// which Muxing.getDuration checks below.
		EditorSettings.getInstance(options).videoDuration = 2;
		options.findViewById(R.id.video_options_audio).performClick();
		Intent audioIntent = shadowOf(options).getNextStartedActivityForResult().intent;
		shadowOf(options).receiveResult(audioIntent, Activity.RESULT_OK, pick(start(audioIntent), "5"));
		options.findViewById(R.id.video_options_go).performClick();
		DoneVideo done = (DoneVideo) start(shadowOf(options).getNextStartedActivity());
		// Allows 90 seconds because rendering and muxing run before the video plays.
		played(done, 90000);
		File out = new File((String) field(done, "videoUrl"));
		assertEquals("out.mp4", out.getName());
		assertEquals(2, Muxing.getDuration(out.getPath()));

		shadowOf(done).clickMenuItem(R.id.save);
		File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DorneTec");
		// Polls up to 50 times, 100 ms apart, until isSaved is true and isBusy is false.
		for (int n = 0; n < 50 && (!(Boolean) field(done, "isSaved") || (Boolean) field(done, "isBusy")); n++) settle(100);
		// The saved copy must be the same size as out.mp4.
		assertEquals(out.length(), movies.listFiles()[0].length());
		shadowOf(done).clickMenuItem(R.id.share_more);
		Intent chooser = shadowOf(done).getNextStartedActivity();
		try { android.support.v4.content.FileProvider.getUriForFile(done, "com.dornetec.shareprovider", movies.listFiles()[0]); } catch (Exception e) { e.printStackTrace(System.out); }
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(done).getNextStartedActivity();
		assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream must be a content URI from the app's FileProvider authority rather than a
		// file path.
		assertEquals("com.dornetec.shareprovider", stream.getAuthority());
	}

	/**
	 * Runs until the VideoView has a video and a prepared listener, then prepares a player for
	 * that video as the system would; returns the video's path or URL.
	 */
	static String played(DoneVideo done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Both the URI and the prepared listener must be set, because the player below reads the
		// first and hands itself to the second.
		android.widget.VideoView video = done.findViewById(R.id.test_video_view);
		org.robolectric.shadows.ShadowVideoView sv = shadowOf(video);
		while ((sv.getVideoURIString() == null || sv.getOnPreparedListener() == null) && System.currentTimeMillis() < end)
			settle(200);
		// A new player on the same source prepares at once thanks to playAnything; handing it to
		// the screen's listener must start playback.
		android.media.MediaPlayer mp = new android.media.MediaPlayer();
		mp.setDataSource(sv.getVideoURIString());
		mp.prepare();
		sv.getOnPreparedListener().onPrepared(mp);
		assertTrue(mp.isPlaying());
		// Once playback starts, the screen must mark itself finished and show nice_work as its
		// title.
		assertTrue((Boolean) field(done, "isFinished"));
		assertEquals(done.getString(R.string.nice_work), done.getSupportActionBar().getTitle());
		return sv.getVideoURIString();
	}

	/**
	 * Job 22: VideoOptions as the grid starts it for a server creation -> DoneVideo uploads, polls,
	 * plays; the grid's status bar follows the job; the done notification reopens the video; a second
	 * video starts anew.
	 */
	@Test
	public void serverCreation() throws Exception {
		playAnything();
		stubserver.StubServer.ensureRunning();
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// notif_when_done makes the finished job post a notification, which is used further down.
		prefs.edit().putBoolean("offline_mode", false).putBoolean("notif_when_done", true).commit();
		// Kept as a controller so Main can be paused and resumed as the user moves between
		// screens.
		org.robolectric.android.controller.ActivityController<Main> mc = org.robolectric.Robolectric.buildActivity(Main.class).setup();
		Main main = mc.get();
		settle(2000);
		mc.pause();

		// This intent is reused for the second video at the end.
		Intent i = new Intent(main, VideoOptions.class).putExtra("type", "bg").putExtra("chosenBackground", "101")
				.putExtra("localcreation", false).putExtra("mSelectedBubble", "/tmp/text.png");
		VideoOptions options = (VideoOptions) start(i);
		options.findViewById(R.id.video_options_go).performClick();
		Intent doneIntent = shadowOf(options).getNextStartedActivity();
		// A controller lets DoneVideo be paused, stopped and destroyed below, as when the user
		// leaves it.
		org.robolectric.android.controller.ActivityController<DoneVideo> dc = org.robolectric.Robolectric.buildActivity(DoneVideo.class, doneIntent).setup();
		DoneVideo done = dc.get();
		android.widget.ProgressBar bar = done.getProgressBar();
		// Waits up to ten seconds for the upload and polling to reach 30 percent.
		long end = System.currentTimeMillis() + 10000;
		while (bar.getProgress() < 30 && System.currentTimeMillis() < end) settle(100);
		assertTrue(bar.getProgress() >= 30);
		// the user goes back to the grid while the server works
		done.onBackPressed();
		dc.pause().stop().destroy();
		// Back in the grid while the job runs, its status bar must show.
		mc.resume();
		View status = main.findViewById(R.id.video_status_fml);
		settle(300);
		assertEquals(View.VISIBLE, status.getVisibility());
		// The grid goes to the background again while the job finishes.
		mc.pause().stop();
		// Waits up to 30 seconds for the static status to reach READY.
		end = System.currentTimeMillis() + 30000;
		while (ProgressBackgroundThread.status != io.zentevan.opengl.ProgressBackgroundInterface.Status.READY && System.currentTimeMillis() < end) settle(200);
		settle(500);
		// the system runs the push service that the receiver started
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The push intent's type must be "job".
		assertEquals("job", push.getStringExtra("type"));
		// Robolectric does not run a started service by itself, so it is built and handled here.
		org.robolectric.Robolectric.buildIntentService(DorneTecIntentService.class, push).create().handleIntent();
		android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The first posted notification is taken as the job's done notice.
		android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
		// back in the grid, the status bar tells the job is done and a tap shows the video
		mc.resume();
		settle(300);
		// The status bar's text must read the done string once Main resumes.
		assertEquals(main.getString(R.string.done), ((android.widget.TextView) status.findViewById(R.id.text1)).getText().toString());
		status.performClick();
		Intent tapped = shadowOf(main).getNextStartedActivity();
		while (!DoneVideo.class.getName().equals(tapped.getComponent().getClassName())) tapped = shadowOf(main).getNextStartedActivity();
		// The tapped intent carries no extras, so DoneVideo has to find the finished job by
		// itself.
		assertNull(tapped.getExtras());
		// The query string is cut off so that the address can be compared with later plays.
		String url = played((DoneVideo) start(tapped), 20000).replaceFirst("\\?.*", "");
		// the notification opens it too
		Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
		// The notification opens Main, which must start DoneVideo within 3000 ms.
		Main main2 = (Main) start(reopen);
		DoneVideo again = (DoneVideo) start(nextStarted(main2, 3000));
		// Reopening from the notification must play the same video.
		assertEquals(url, played(again, 20000));
		assertTrue(url.matches("http://go\\.mediahub\\.example/tmp/1_\\w+\\.mp4"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("video/mp4", c.getContentType());

		// a second video, once the first has played, is uploaded and processed anew
		VideoOptions options2 = (VideoOptions) start(i);
		// Same intent as the first video, sent once the first has played.
		options2.findViewById(R.id.video_options_go).performClick();
		String url2 = played((DoneVideo) start(shadowOf(options2).getNextStartedActivity()), 40000).replaceFirst("\\?.*", "");
		assertTrue(url2.matches("http://go\\.mediahub\\.example/tmp/1_\\w+\\.mp4"));
		// A new upload must give a different file, not the first job's video.
		assertFalse(url2.equals(url));
	}
}
