/*
 * Drives the app end to end under Robolectric for push messages, intents from other apps, the
 * licence check, ads and analytics, and library components used on their own. Most tests launch
 * Main through AppLauncher and let the main looper and background work run with
 * AppLauncher.settle. They poll shared preferences, logs, the notification manager or the stub
 * server until the awaited state shows or a deadline passes. Push tests read registration state
 * from the package-named preferences file and confirm it with the notification server over HTTP.
 * Component tests build their own views and files and check the results with worked numbers.
 */
package com.dornetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaFormat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ToggleButton;

import com.obvotra.components.download.HttpUtils;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.license.Encryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import com.obvotra.components.adapter.LockedSpinnerAdapter;
import com.obvotra.components.adapter.SpinnerItem;
import com.obvotra.components.adapter.UserSpinnerAdapter;
import com.obvotra.components.audioEdit.SoundFile;
import com.obvotra.components.richtext.RichEditText;
import com.obvotra.cropactivity.crop.CropDrawer;
import com.obvotra.cropactivity.crop.CropView;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Logger;
import com.obvotra.components.effects.EffectItem;
import com.obvotra.components.leakfixes.AdMobActivity;
import com.obvotra.components.license.LicenseManager;
import com.obvotra.components.utils.AnalyticsHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.io.FileOutputStream;
import java.util.List;

import stubserver.StubServer;

/** Jobs 23-27: push, outside intents, licence, ads and analytics, parts with no caller. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	static Main launchMain() {
		// Takes the last activity AppLauncher.launch reports and casts it to Main; the cast fails
		// with ClassCastException if that last one is another screen.
		List<Activity> shown = AppLauncher.launch(Main.class);
		return (Main) shown.get(shown.size() - 1);
	}

	/** Clicks the drawer's group at position, as a user does. */
	static void clickDrawerGroup(Main main, int position) {
		ExpandableListView drawer = main.findViewById(R.id.left_drawer);
		// Passing the position as both position and id, with no view, goes through the list's
		// item-click handling the way a tap would; the 500 ms settle lets the click's work finish.
		drawer.performItemClick(null, position, position);
		AppLauncher.settle(500);
	}

	static int lastGroup(Main main) {
		// Group count minus one; an empty adapter would give -1.
		return ((ExpandableListView) main.findViewById(R.id.left_drawer)).getExpandableListAdapter().getGroupCount() - 1;
	}

	static SharedPreferences gcmPrefs() {
		Application app = RuntimeEnvironment.getApplication();
		// The registration flags are read from a private preferences file named after the package,
		// not from the default preferences.
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** Settles until the key holds the value (or the time is up) and returns what it holds. */
	static String awaitPref(SharedPreferences prefs, String key, String value, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Polls in 200 ms settle steps, so the wait can overrun the deadline by one settle; a
		// missing key reads as "" and so never equals a non-empty value.
		while (!value.equals(prefs.getString(key, "")) && System.currentTimeMillis() < end)
			AppLauncher.settle(200);
		// Returned rather than asserted here, so the caller's assertEquals reports the value
		// actually held when time ran out.
		return prefs.getString(key, "");
	}

	/** Runs the service the last broadcast started, as the system would, and waits for its work. */
	static Service runStartedService(long millis) throws Exception {
		AppLauncher.settle(200);
		// Robolectric records the intents of services a broadcast starts instead of running them;
		// this takes the next one not yet taken.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", started);
		// The intent's component names the service class; asSubclass throws ClassCastException if
		// that class is not a Service.
		Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
		// Drives onCreate, then onStartCommand with flags 0 and start id 1, the calls the system
		// makes for a first start.
		Service service = Robolectric.buildService(cls, started).create().startCommand(0, 1).get();
		// Work the service hands to other threads needs this extra settle before its effects can
		// be checked.
		AppLauncher.settle(millis);
		return service;
	}

	static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Includes every notification still posted, not only one from the last action.
		return shadowOf(nm).getAllNotifications();
	}

	static String isRegistered(String reg, String token) {
		// Asks the notification server directly whether the pair is known; the body is JSON such
		// as {"found":true}.
		return HttpUtils.get(ServerManager.getNotifServer(RuntimeEnvironment.getApplication()) + "/devices/is_registered/" + reg + "/" + token);
	}

	// ---------------------------------------------------------------- 23 push

	@Test
	public void push_registersAtStartAndSettingsToggleUnregisters() {
		Main main = launchMain();
		SharedPreferences prefs = gcmPrefs();
		// Registration runs at start with no user action; the confirmation flag turning "yes"
		// within 5 s shows the server accepted it.
		assertEquals("yes", awaitPref(prefs, "IS_REGISTERED_CONFIRMATED", "yes", 5000));
		// Kept before unregistering, because unregistering clears this key and the server check
		// below needs the old id.
		String reg = prefs.getString("registration_id", "");
		assertFalse(prefs.getString("appindevice_id", "").isEmpty());

		// The notifications toggle is looked up after opening the last drawer group, where it is
		// expected to be shown.
		clickDrawerGroup(main, lastGroup(main));
		ToggleButton toggle = main.findViewById(R.id.toggle_notifications);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertEquals("yes", awaitPref(prefs, "IS_UNREGISTERED_CONFIRMATED", "yes", 5000));
		assertEquals("", prefs.getString("registration_id", ""));
		// The token is the SDK level padded to two digits, an underscore and the device id; for
		// SDK 28 and an id abc it is 28_abc.
		String token = String.format("%02d", Build.VERSION.SDK_INT) + "_" + com.obvotra.components.notifications.GcmRegistrar.getDeviceId(main);
		assertEquals("{\"found\":false}", isRegistered(reg, token));

		// the next start keeps the device unregistered, as the setting says
		launchMain();
		// A further second lets any registration the new start would trigger run before the key is
		// checked.
		AppLauncher.settle(1000);
		assertEquals("", prefs.getString("registration_id", ""));
	}

	@Test
	public void push_messageBecomesOneNotificationThatOpensTheEffect() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The action, the package as category and setPackage restrict the broadcast to this app's
		// receiver, as a GCM delivery would reach it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName())
				.putExtra("type", "effid").putExtra("effid", "3048").putExtra("message", "A new effect");
		app.sendBroadcast(push);
		// The receiver's work shows up as a started service, which is run by hand here with 1 s to
		// finish.
		Service service = runStartedService(1000);
		assertTrue(service instanceof DorneTecIntentService);

		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		// The shadow of the pending intent keeps the intent it wraps, so its data and target can
		// be read without sending it.
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals("com.zentevan.dornetec://effid=3048", tap.getDataString());
		// Resolving the intent as the system would shows that a tap opens Main even without an
		// explicit component.
		assertEquals(Main.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
	}

	@Test
	public void push_admOnAmazonDevicesRegistersAndNotifies() throws Exception {
		// Set before launch so the app's start already sees an Amazon device.
		ShadowBuild.setManufacturer("Amazon");
		Main main = launchMain();
		clickDrawerGroup(main, lastGroup(main));
		ToggleButton toggle = main.findViewById(R.id.toggle_notifications);
		toggle.performClick(); // off
		// The wait lets the unregistering finish, and clearing the started services afterwards
		// keeps its services from being taken for the one that switching on starts.
		AppLauncher.settle(3500);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		toggle.performClick(); // on: AdmRegistrar -> ADM -> DorneTecADMReceiver -> the handler
		Service handler = runStartedService(1000);
		assertTrue(handler instanceof DorneTecADMMessageHandler);

		// Reads the registration id the ADM library holds after the registration above.
		String reg = new com.amazon.device.messaging.ADM(main).getRegistrationId();
		// Unlike the GCM token, the device part here is the encrypted secure Android id followed
		// by the build serial.
		String token = String.format("%02d", Build.VERSION.SDK_INT) + "_"
				+ Encryptor.encrypt(Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL);
		assertEquals("{\"found\":true}", isRegistered(reg, token));

		Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory(main.getPackageName())
				.setPackage(main.getPackageName()).putExtra("message", "Hello from ADM");
		main.sendBroadcast(message);
		runStartedService(200);
		// Up to 20 settles of 100 ms for the handler to post its notification.
		for (int i = 0; i < 20 && notifications().isEmpty(); i++) AppLauncher.settle(100);
		Notification n = notifications().get(0);
		// The message extra becomes the notification's text.
		assertEquals("Hello from ADM", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Main.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// ADM unregisters the device: the server forgets it
		main.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION").addCategory(main.getPackageName())
				.setPackage(main.getPackageName()).putExtra("unregistered", reg));
		// 500 ms lets the handler's request to the server end before the server is asked again.
		runStartedService(500);
		assertEquals("{\"found\":false}", isRegistered(reg, token));
	}

	// ---------------------------------------------------------------- 24 outside intents

	/** The titles of the effects in the activity's grid. */
	static List<String> gridTitles(Activity a) {
		// An adapter not yet set gives an empty list rather than a failure, so callers can poll
		// until the grid fills.
		List<String> titles = new java.util.ArrayList<>();
		android.widget.ListAdapter adapter = ((android.widget.GridView) a.findViewById(R.id.gridview_fml)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.add(((EffectItem) adapter.getItem(i)).title);
		return titles;
	}

	/** The next activity the app starts, past the invisible one of the ads' leak fix; the app's AsyncTasks run one at a time, so it can take a while. */
	static Intent nextScreen(Activity from) {
		Intent next;
		// Each call waits up to 10 s; a null result ends the loop and is returned.
		do next = AppLauncher.nextStarted(from, 10000);
		while (next != null && next.getComponent().getClassName().equals(AdMobActivity.class.getName()));
		return next;
	}

	/** Starts the activity the system picks for the intent, as it would for another app's request. */
	static Activity startResolved(Intent intent, long settle) {
		Application app = RuntimeEnvironment.getApplication();
		// Resolves the implicit intent against the app's manifest, the way another app's request
		// would be routed.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity takes " + intent, info);
		// The resolved class is set on the intent so it is started directly.
		intent.setClassName(app, info.activityInfo.name);
		Activity a = AppLauncher.start(intent);
		AppLauncher.settle(settle);
		return a;
	}

	@Test
	public void outsideIntents_linksOpenTheEffectSearchSearchesAndASharedImageEndsInAdjust() throws Exception {
		// The search results and grids load from the stub server.
		StubServer.ensureRunning();
		Activity searched = startResolved(new Intent(Intent.ACTION_SEARCH).putExtra("query", "christmas"), 0);
		List<String> titles = gridTitles(searched);
		// The grid fills asynchronously, so the titles are re-read every 200 ms for up to 10 s
		// until the expected effect appears.
		for (long end = System.currentTimeMillis() + 10000; !titles.contains("Santa Sleigh") && System.currentTimeMillis() < end; titles = gridTitles(searched))
			AppLauncher.settle(200);
		assertTrue(titles.toString(), titles.contains("Santa Sleigh"));
		// The absent title shows the query filters the grid rather than listing every effect.
		assertFalse(titles.toString(), titles.contains("Heart Balloons"));

		Activity main = startResolved(new Intent(Intent.ACTION_VIEW, Uri.parse("com.zentevan.dornetec://effid=103")), 0);
		assertTrue(main instanceof Main);
		// offline mode, the default, skips the picture or video chooser
		Intent adjust = nextScreen(main);
		// Main hands the link's effect id on to Adjust as chosenBackground.
		assertEquals(Adjust.class.getName(), adjust.getComponent().getClassName());
		assertEquals("103", adjust.getStringExtra("chosenBackground"));
		// the web link takes the same way (its effect id: ServicesRulesTest.deepLinkParsing)
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://photoapps.example/dornetec-browse-effects.php?effid=110"));
		// Only resolution is checked for the web link: Main must be the activity that takes it.
		assertEquals(Main.class.getName(), main.getPackageManager().resolveActivity(web, 0).activityInfo.name);

		File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "shared.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A small real PNG, so the shared stream points at decodable image data.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri stream = Uri.fromFile(photo);
		Activity shared = startResolved(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, stream), 0);
		assertTrue(shared instanceof Main);
		adjust = nextScreen(shared);
		assertEquals(Adjust.class.getName(), adjust.getComponent().getClassName());
		// Adjust receives the very Uri that was shared.
		assertEquals(stream, adjust.getParcelableExtra(Intent.EXTRA_STREAM));
		// Read permission is granted before Adjust is started from the captured intent, which must
		// then not finish at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		assertFalse(AppLauncher.start(adjust).isFinishing());
	}

	// ---------------------------------------------------------------- 25 licence

	@Test
	public void licence_theEditionDecidesAndTheStandInRefusesIntoLicenseManagersDialog() {
		Main main = launchMain();
		// the free edition is granted without a check
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof AlertDialog && main.getString(R.string.license_check_error).equals(shadowOf((AlertDialog) d).getMessage()));

		// Starting the check directly, with the flag true, is expected to end in the licence error
		// dialog.
		LicenseManager.startLicenseCheck(main, true);
		AppLauncher.settle(300);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.license_check_error), shadowOf(refusal).getMessage().toString());
		// Pressing the dialog's positive button must close Main.
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppLauncher.settle(200);
		assertTrue(main.isFinishing());
	}

	// ---------------------------------------------------------------- 26 ads, analytics

	static <T> T find(View v, Class<T> cls) {
		// Depth-first in child order, checking a view before its children, so the first match in
		// that order wins; returns null if none matches.
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void ads_freeEditionShowsStandInBannersAndInterstitialAndSendsEvents() throws Exception {
		Main main = launchMain();
		assertNotNull("grid banner", find(main.getWindow().getDecorView(), AdView.class));
		// Verbose logging makes analytics events appear in the log under the Analytics tag, where
		// the assertion below looks for them.
		AnalyticsHelper.analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		clickDrawerGroup(main, 1);
		// Opening drawer group 1 in the free edition must log an event naming the drawer and
		// nonfree.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("drawer") && l.msg.contains("nonfree")));

		File dir = main.getCacheDir();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "done.png"))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Done reads its image from cachepath plus cachefileName, which is why the PNG was written
		// there first.
		Intent doneIntent = new Intent(main, Done.class).putExtra("effid", "103").putExtra("cachepath", dir.getPath())
				.putExtra("cachefileName", "done.png").putExtra("localcreation", true);
		Done done = (Done) AppLauncher.start(doneIntent);
		AppLauncher.settle(1000);
		assertNotNull("Done banner", find(done.getWindow().getDecorView(), AdView.class));
		// With no interstitial loaded, saving must log a line starting "No interstitial" under the
		// Ads tag.
		done.saveImage();
		AppLauncher.settle(300);
		assertTrue(ShadowLog.getLogsForTag("Ads").toString(), ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.startsWith("No interstitial")));

		// DoneVideo gets the render server URL and a prefix; only its banner is checked.
		Intent videoIntent = new Intent(main, DoneVideo.class).putExtra("url", ServerManager.getRenderServer(main)).putExtra("prefix", "1_none");
		Activity doneVideo = AppLauncher.start(videoIntent);
		assertNotNull("DoneVideo banner", find(doneVideo.getWindow().getDecorView(), AdView.class));
	}

	@Test
	public void ads_amazonDevicesGetTheAmazonLayout() {
		ShadowBuild.setManufacturer("Amazon");
		Main main = launchMain();
		// Log lines under this tag show the Amazon ad path was tried.
		assertFalse(ShadowLog.getLogsForTag("Amazon Mobile").isEmpty());
		// the Amazon layout found no ad (nothing is fetched), so a banner took its place
		assertNull(find(main.getWindow().getDecorView(), AdLayout.class));
		assertNotNull(find(main.getWindow().getDecorView(), AdView.class));
	}

	// ---------------------------------------------------------------- 27 library parts

	static MotionEvent touch(int action, float x, float y) {
		// Down and event times of zero and no meta state.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void libraryParts_cropViewCropsFromADrag() {
		Context c = RuntimeEnvironment.getApplication();
		// Built in code rather than inflated, so it has default attributes.
		CropView view = new CropView(c);
		// a large photo, shown at about a tenth of its size
		view.setPhoto(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ALPHA_8));
		RectF photo = new RectF(0, 0, 4000, 3000);
		Matrix m = showCrop(view, 480, 400);
		// Before any drag the crop covers the whole photo.
		assertEquals(photo, view.getCrop());

		// Dragging the right edge 80 screen pixels left moves it 80 / scale image units: at a
		// scale of 0.1 that is 800, giving a right edge of 3200, within half a unit.
		float scale = dragRightEdge(view, m, 4000);
		RectF crop = view.getCrop();
		assertEquals(4000 - 80 / scale, crop.right, 0.5f);
		// Only the dragged edge moves; left and height stay exact.
		assertEquals(0, crop.left, 0f);
		assertEquals(3000, crop.height(), 0f);

		// a new size, and the same drag where the edge now shows
		float right = crop.right;
		// Laying out at twice the size changes the matrix, so the drag starts at the edge's new
		// screen position and is measured with the new scale.
		m = showCrop(view, 960, 800);
		scale = dragRightEdge(view, m, right);
		assertEquals(right - 80 / scale, view.getCrop().right, 0.5f);

		// another photo; a touch before the next frame is ignored
		view.setPhoto(Bitmap.createBitmap(400, 300, Bitmap.Config.ALPHA_8));
		// The new photo has not been drawn yet, so this tap must leave its crop untouched.
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		showCrop(view, 960, 800);
		// Once drawn, the crop is the whole new photo.
		assertEquals(new RectF(0, 0, 400, 300), view.getCrop());
	}

	/** Lays the view out at w x h, draws it, and gives the image-to-screen matrix that the view fits the photo with. */
	static Matrix showCrop(CropView view, int w, int h) {
		// Exact specs force the view to w by h; drawing once lets it place the photo.
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
		RectF screen = new RectF(0, 0, w, h);
		float margin = view.getResources().getDimension(R.dimen.preview_margin);
		// The photo is fitted inside the view less preview_margin on each side, so the matrix is
		// built from the same inset rectangle.
		screen.inset(margin, margin);
		Matrix m = new Matrix();
		// Fills m with the same image-to-screen mapping the view draws with, given the same photo
		// and rectangle.
		CropDrawer.setImageToScreenMatrix(m, view.getPhoto(), screen, 0);
		return m;
	}

	/** Drags the crop's right edge, at image x, 80 screen pixels left in four steps; gives the screen pixels per image unit. */
	static float dragRightEdge(CropView view, Matrix m, float x) {
		// The touch point is the edge at its vertical middle, mapped from image to screen
		// coordinates.
		float[] edge = {x, view.getCrop().centerY()};
		m.mapPoints(edge);
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, edge[0], edge[1]));
		for (int step = 1; step <= 4; step++)
			view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, edge[0] - 20 * step, edge[1]));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, edge[0] - 80, edge[1]));
		// The length a unit radius maps to, which is the uniform scale; for the tenth-size photo
		// about 0.1.
		return m.mapRadius(1);
	}

	@Test
	public void libraryParts_soundFileDecodesAWaveFile() throws Exception {
		// 3000 samples at 8000 Hz are 375 ms of mono 16-bit audio in 6000 bytes.
		int rate = 8000, samples = 3000;
		byte[] pcm = new byte[samples * 2];
		// The whole buffer first gets a quiet 1000 Hz tone.
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
				.put(sine(samples, 1000, rate, 400)); // quiet part
		// From sample 2048 (byte 4096) a loud tone overwrites it; with frames of 1024 samples,
		// samples 0 to 2047 fill the first two frames and 2048 to 2999 the third.
		ByteBuffer.wrap(pcm, 2048 * 2, pcm.length - 2048 * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
				.put(sine(samples - 2048, 1000, rate, 10000)); // loud part from the third frame
		File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
		try (FileOutputStream out = new FileOutputStream(wav)) {
			ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			// The 44-byte PCM WAVE header: RIFF size 36 + 6000 = 6036, format 1, one channel, byte
			// rate 16000, block align 2, 16 bits, data size 6000.
			header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
					.putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
					.put("data".getBytes()).putInt(pcm.length);
			out.write(header.array());
			out.write(pcm);
		}
		// The host (Robolectric) has no media framework: its extractor hands out the file's PCM
		// track and its decoder for raw audio passes the samples through, as a device's would.
		MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, 1);
		// 3000 * 1000000 / 8000 = 375000 microseconds; the long literal keeps the 3e9 product from
		// overflowing int.
		format.setLong(MediaFormat.KEY_DURATION, samples * 1000000L / rate);
		// Registers the PCM bytes as the file's only track under its path.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(wav.getPath()), format, pcm);
		// A codec with 8192-byte buffers that copies each input buffer to its output unchanged.
		ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));

		SoundFile sound = SoundFile.create(wav.getPath(), null);
		assertEquals(rate, sound.getSampleRate());
		assertEquals(samples, sound.getNumFrames());
		// Three frames, the last one only partly filled.
		assertEquals(3, sound.getFrames());
		int[] gains = sound.getFrameGains();
		assertEquals(20, gains[0]);
		assertEquals(100, gains[2]);
	}

	static short[] sine(int n, double hz, int rate, int amplitude) {
		short[] s = new short[n];
		// 1000 Hz at an 8000 Hz rate gives 8 samples a cycle; amplitudes up to 10000 stay within a
		// short's range.
		for (int i = 0; i < n; i++) s[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / rate));
		return s;
	}

	@Test
	public void libraryParts_spinnerAdaptersAndRichTextHtml() {
		Context c = RuntimeEnvironment.getApplication();
		LayoutInflater inflater = LayoutInflater.from(c);
		// The boolean array marks which entries are locked: index 1 is, index 0 is not.
		LockedSpinnerAdapter locked = new LockedSpinnerAdapter(c, new String[]{"Free", "Premium"}, new boolean[]{false, true}, inflater);
		FrameLayout parent = new FrameLayout(c);
		assertEquals(View.VISIBLE, locked.getView(1, null, parent).findViewById(R.id.lock_opt).getVisibility());
		assertEquals(View.GONE, locked.getView(0, null, parent).findViewById(R.id.lock_opt).getVisibility());

		List<SpinnerItem> users = java.util.Collections.singletonList(new SpinnerItem(R.drawable.logo, "Ann", "ann@example.org"));
		// With no view to reuse, getView inflates a new row from custom_spinner_item.
		View row = new UserSpinnerAdapter(c, R.layout.custom_spinner_item, users).getView(0, null, parent);
		assertEquals("ann@example.org", ((TextView) row.findViewById(R.id.sub_text_email)).getText().toString());

		RichEditText text = new RichEditText(c);
		text.setTextHTML("<b>Big</b> day");
		assertEquals("Big day", text.getStringText());
		// The bold span must cover the first three characters, the word Big.
		StyleSpan[] bold = text.getSpannedText().getSpans(0, 3, StyleSpan.class);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertTrue(text.getTextHTML(), text.getTextHTML().contains("<b>Big</b>"));
		// an image in the HTML is passed over when the text is selected, exported and typed into
		text.setTextHTML("a<img src='x'>b");
		// The selection spans a, the image and b, so the export and the insert run across the
		// image.
		text.setSelection(0, 3);
		assertTrue(text.getMarkupText().startsWith("a"));
		// The insert after the image must not throw; nothing else is asserted.
		text.getText().insert(2, "c");
	}
}
