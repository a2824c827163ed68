/*
 * Runs app code directly under Robolectric and checks the rules it keeps. Push messages go
 * straight into the push service's onStartCommand, and the notification it posts is read back
 * through shadows. GcmRegistrar's private registration call is reached by reflection and answered
 * by StubServer. AppUtils' deep-link, intent and JSON helpers get hand-built intents and strings.
 * A licence callback is built by reflection on a live Main and answered by hand, and CropBox edges
 * are moved by fixed amounts. Some tests change shared state (MLApplication visibility, default
 * preferences, the registrar's kept id), so later asserts in a test depend on the steps before
 * them.
 */
package com.obvotra.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;

import com.dornetec.AppLauncher;
import com.dornetec.DorneTecIntentService;
import com.dornetec.Main;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.obvotra.components.activities.MLApplication;
import com.obvotra.components.download.EffectLoader;
import com.obvotra.components.license.LicenseManager;
import com.obvotra.components.notifications.GcmRegistrar;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.cropactivity.crop.CropBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The rules jobs 23-27 rest on: push targets and replies, outside intents, licence branches, crop edges. */
@RunWith(RobolectricTestRunner.class)
public class ServicesRulesTest {

	// ---------------------------------------------------------------- push

	/** The intent a tap on the notification for this message opens; null when none is posted. */
	static Intent tapFor(Service service, String... extras) {
		// Cancelling every notification first means the wait loop and the read below can only see
		// what this message posts; a notification left from an earlier call would otherwise be
		// returned.
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The extras are read as key/value pairs, so their count must be even; an odd count reads
		// past the end of the array.
		for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
		// The service is called on the test thread, not through startService, with flags 0 and
		// start id 1.
		service.onStartCommand(push, 0, 1);
		// Polls for up to one second, calling AppLauncher.settle(50) between checks, so a
		// notification posted after onStartCommand returns is still caught; if none appears by the
		// deadline the method returns null.
		long end = System.currentTimeMillis() + 1000;
		while (shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end)
			AppLauncher.settle(50);
		// Only the first posted notification is read; its content PendingIntent is unwrapped
		// through the shadow to the Intent it was made from.
		return shadowOf(nm).getAllNotifications().isEmpty() ? null
				: shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
	}

	@Test
	public void pushMessageTypeChoosesTheNotificationTarget() {
		// One service instance serves every call below; tapFor clears notifications before each
		// one.
		Service service = Robolectric.buildService(DorneTecIntentService.class).create().get();

		assertEquals(Main.class.getName(), tapFor(service, "type", "open", "message", "m").getComponent().getClassName());
		// A missing type and an unknown type ("other") open Main, the same as "open".
		assertEquals(Main.class.getName(), tapFor(service, "message", "m").getComponent().getClassName());
		assertEquals(Main.class.getName(), tapFor(service, "type", "other", "message", "m").getComponent().getClassName());
		// For "market" the url extra is appended to AppConfig.defaultMarketDetailsPrefix to form
		// the data string, so the package name itself becomes the market target.
		assertEquals(AppConfig.defaultMarketDetailsPrefix + "com.example.app",
				tapFor(service, "type", "market", "url", "com.example.app", "message", "m").getDataString());
		assertEquals("http://photoapps.example/page", tapFor(service, "type", "url", "url", "http://photoapps.example/page", "message", "m").getDataString());
		MLApplication.setVisible(true);
		// While MLApplication reports the app as visible, a job message is expected to post
		// nothing, so tapFor returns null.
		assertNull(tapFor(service, "type", "job", "url", "http://go.mediahub.example/", "prefix", "1_ab_cd", "message", "m"));
		MLApplication.setVisible(false);
		Intent job = tapFor(service, "type", "job", "url", "http://go.mediahub.example/", "prefix", "1_ab_cd", "message", "m");
		assertEquals(Main.class.getName(), job.getComponent().getClassName());
		assertEquals("http://go.mediahub.example/", job.getStringExtra("url"));
		// The prefix "1_ab_cd" is expected to arrive as "ab_cd": everything up to and including
		// the first underscore is dropped.
		assertEquals("ab_cd", job.getStringExtra("prefix"));
		// nothing without a message, nor while notifications are off
		assertNull(tapFor(service, "type", "open"));
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the switched-off flag is already stored when the next
		// tapFor runs.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_enabled", false).commit();
		assertNull(tapFor(service, "type", "url", "url", "http://photoapps.example/", "message", "m"));
	}

	static boolean registerWithServer(String reg) throws Exception {
		// appContext is a static field (set with a null target) and is filled with the application
		// before the call.
		Field context = GcmRegistrar.class.getDeclaredField("appContext");
		context.setAccessible(true);
		context.set(null, RuntimeEnvironment.getApplication());
		Method m = GcmRegistrar.class.getDeclaredMethod("registerWithServer", Context.class, String.class);
		m.setAccessible(true);
		// The private static method is invoked reflectively and its Boolean is unboxed, so a null
		// return would throw NullPointerException; exceptions it throws come out wrapped in
		// InvocationTargetException.
		return (Boolean) m.invoke(null, RuntimeEnvironment.getApplication(), reg);
	}

	@Test
	public void pushRegistrationRepliesOkErrorAndFound() throws Exception {
		// Both registration attempts below need StubServer up to answer them.
		StubServer.ensureRunning();
		Application app = RuntimeEnvironment.getApplication();
		// "ok:<aid>" and found:true: confirmed, the aid kept
		assertTrue(registerWithServer("reg-rules-1"));
		String aid = GcmRegistrar.getAppInDeviceId(app);
		// A non-numeric aid throws NumberFormatException before the assert runs; a number that is
		// zero or less fails with the aid as the message.
		assertTrue(aid, Integer.parseInt(aid) > 0);
		// the same id again keeps its aid
		assertTrue(registerWithServer("reg-rules-1"));
		// Registering the same reg id again must leave the aid unchanged.
		assertEquals(aid, GcmRegistrar.getAppInDeviceId(app));
		// "error..." (no reg_id) and found:false: not confirmed, no aid
		assertFalse(registerWithServer(""));
		// The aid from the steps above is expected to be replaced by the empty string, not kept.
		assertEquals("", GcmRegistrar.getAppInDeviceId(app));
	}

	// ---------------------------------------------------------------- outside intents

	/** The effect id that handleOutsideIntent asks the loader for, null when it asks none. */
	static String requestedEffect(String link) {
		final List<String> urls = new ArrayList<>();
		// The anonymous loader records each URL passed to loadEffects instead of loading it, and
		// its empty start and result callbacks keep anything from being shown.
		EffectLoader loader = new EffectLoader(RuntimeEnvironment.getApplication()) {
			@Override
			public void loadEffects(String url) {
				urls.add(url);
			}

			@Override
			public void onLoadStart() {
			}

			@Override
			public void onEffectLoaded(JSONObject result) {
			}
		};
		AppUtils.handleOutsideIntent(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_VIEW, Uri.parse(link)), "http://api/get_sb/", loader);
		return urls.isEmpty() ? null : urls.get(0).substring("http://api/get_sb/".length(), urls.get(0).indexOf('?'));
	}

	@Test
	public void deepLinkParsing() {
		// The custom-scheme form carries the id after "effid=".
		assertEquals("42", requestedEffect("com.zentevan.dornetec://effid=42"));
		// The web form carries it as the effid query parameter; other parameters such as from=mail
		// are ignored.
		assertEquals("7", requestedEffect("http://photoapps.example/dornetec-browse-effects.php?effid=7&from=mail"));
		assertEquals(AppUtils.buildEffectUrl(AppUtils.getAppScheme("com.dornetec"), "9"), "com.zentevan.dornetec://effid=9");
		// A link built on another package's scheme still yields its id, so parsing does not depend
		// on which app's scheme the link uses.
		assertEquals("9", requestedEffect(AppUtils.buildEffectUrl(AppUtils.getAppScheme("com.superbannerfull"), "9")));
		// An empty effid and a page with no effid parameter both request no load.
		assertNull(requestedEffect("com.zentevan.dornetec://effid="));
		assertNull(requestedEffect("http://photoapps.example/dornetec-browse-effects.php"));
	}

	@Test
	public void outsideIntentChecks() {
		Uri image = Uri.parse("file:///sdcard/a.png");
		assertTrue(AppUtils.isShareImageIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image)));
		assertFalse(AppUtils.isShareImageIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, image)));
		assertFalse(AppUtils.isShareImageIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg")));
		assertTrue(AppUtils.isSearchIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "love")));
		// Both search actions are accepted, but a search with no "query" extra is not.
		assertTrue(AppUtils.isSearchIntent(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "love")));
		assertFalse(AppUtils.isSearchIntent(new Intent(Intent.ACTION_SEARCH)));
		assertTrue(AppUtils.isViewAction(new Intent(Intent.ACTION_VIEW, Uri.parse("com.zentevan.dornetec://effid=1"))));
		// A VIEW intent with no data Uri is not treated as a view action.
		assertFalse(AppUtils.isViewAction(new Intent(Intent.ACTION_VIEW)));
		// The NOTIFICATION_PREFERENCES category is what marks a MAIN intent as a settings request.
		assertTrue(AppUtils.isNotificationSettingsIntent(new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.NOTIFICATION_PREFERENCES")));
		assertFalse(AppUtils.isNotificationSettingsIntent(new Intent(Intent.ACTION_MAIN)));
	}

	@Test
	public void jsonHelpers() throws Exception {
		JSONObject json = AppUtils.parseJsonResponse("{\"a\":\"x\",\"b\":\"\",\"c\":null}");
		assertEquals("x", AppUtils.getJsonString(json, "a", "d"));
		// getJsonString returns the default for an empty string, a JSON null, a missing key and a
		// null object alike, so callers cannot tell these cases apart.
		assertEquals("d", AppUtils.getJsonString(json, "b", "d"));
		assertEquals("d", AppUtils.getJsonString(json, "c", "d"));
		assertEquals("d", AppUtils.getJsonString(json, "missing", "d"));
		assertEquals("d", AppUtils.getJsonString(null, "a", "d"));
		// Text that is not JSON, and null, give null rather than an exception.
		assertNull(AppUtils.parseJsonResponse("<html>"));
		assertNull(AppUtils.parseJsonResponse(null));
		assertEquals(2, AppUtils.parseJsonArray("[1,2]").length());
	}

	// ---------------------------------------------------------------- licence

	/** A licence check of this activity whose answer the test gives, as the licence server would. */
	static LicenseCheckerCallback callbackFor(Main main) throws Exception {
		LicenseManager lic = LicenseManager.newInstance();
		lic.activity = main;
		Field progress = LicenseManager.class.getDeclaredField("progressDialog");
		progress.setAccessible(true);
		// A real ProgressDialog is shown on the activity and placed in the private progressDialog
		// field before the callback is built, so the callback runs with a shown dialog in that
		// field.
		progress.set(lic, ProgressDialog.show(main, null, "", true, false));
		// LicenseCallback is a non-static inner class, so its only constructor takes the enclosing
		// LicenseManager; it is looked up by its binary name with '$'.
		Constructor<?> c = Class.forName(LicenseManager.class.getName() + "$LicenseCallback").getDeclaredConstructor(LicenseManager.class);
		c.setAccessible(true);
		return (LicenseCheckerCallback) c.newInstance(lic);
	}

	static String latestMessage() {
		// Reads the message of the most recently shown AlertDialog; if none has been shown, this
		// throws NullPointerException.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void licenceRefusalBranches() throws Exception {
		StubServer.ensureRunning();
		// setup() takes Main through create, start and resume, so dialogs can be shown on it.
		Main main = (Main) Robolectric.buildActivity(Main.class).setup().get();

		callbackFor(main).dontAllow(Policy.RETRY);
		assertEquals(main.getString(R.string.license_check_retry), latestMessage());
		// retry runs the check again, which the licensing stand-in refuses
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Gives the check that the retry started time to answer before the newest dialog is read.
		AppLauncher.settle(300);
		assertEquals(main.getString(R.string.license_check_error), latestMessage());

		callbackFor(main).applicationError(3);
		// The error code is formatted into the license_error string, so code 3 must show up in the
		// message.
		assertEquals(String.format(main.getString(R.string.license_error), 3), latestMessage());
		// An application error shows a dialog but must not close the activity.
		assertFalse(main.isFinishing());
	}

	// ---------------------------------------------------------------- crop box

	@Test
	public void cropBoxEdgeMoves() {
		CropBox box = new CropBox(new RectF(0, 0, 400, 300), new RectF(100, 100, 300, 200), 0);
		box.setMinimumSide(50);
		box.setTouchTolerance(10);
		// The centre point (200,150) lies 100 from the left edge at x=100 and 50 from the top edge
		// at y=100, both beyond the tolerance of 10, so no edge is picked.
		assertFalse(box.selectEdgesAt(200, 150));
		// The point (95,105) is 5 from the left edge and 5 from the top edge, both within 10, so
		// both edges are selected together.
		assertTrue(box.selectEdgesAt(95, 105));
		assertEquals(CropBox.MOVE_LEFT | CropBox.MOVE_TOP, box.getSelectedEdges());
		// Left moves by −500 but is clamped at the image edge, 0. Top would move by +80 to 180,
		// but the bottom is at 200 and the minimum side is 50, so top stops at 150.
		box.moveSelection(-500, 80); // left stops at the image, top at the minimum side
		assertEquals(new RectF(0, 150, 300, 200), box.getCrop());

		// Opposite edges cannot be selected together; the call returns false and the earlier
		// left|top selection stays.
		assertFalse(box.selectEdges(CropBox.MOVE_LEFT | CropBox.MOVE_RIGHT));
		assertEquals(CropBox.MOVE_LEFT | CropBox.MOVE_TOP, box.getSelectedEdges());
		assertTrue(box.selectEdges(CropBox.MOVE_BLOCK));
		box.moveSelection(500, 500); // the whole box stays inside the image
		// The 300×50 box moved by +500 in both directions is clamped so that right=400 and
		// bottom=300, which puts left at 100 and top at 250.
		assertEquals(new RectF(100, 250, 400, 300), box.getCrop());
	}
}
