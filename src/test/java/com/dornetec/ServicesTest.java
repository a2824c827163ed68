package com.dornetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.os.Build;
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
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/** Jobs 23-27: push, outside intents, licence, ads and analytics, parts with no caller. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	static Main launchMain() {
		List<Activity> shown = AppLauncher.launch(Main.class);
		return (Main) shown.get(shown.size() - 1);
	}

	/** Clicks the drawer's group at position, as a user does. */
	static void clickDrawerGroup(Main main, int position) {
		ExpandableListView drawer = main.findViewById(R.id.left_drawer);
		drawer.performItemClick(null, position, position);
		AppLauncher.settle(500);
	}

	static int lastGroup(Main main) {
		return ((ExpandableListView) main.findViewById(R.id.left_drawer)).getExpandableListAdapter().getGroupCount() - 1;
	}

	static SharedPreferences gcmPrefs() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** Settles until the key holds the value (or the time is up) and returns what it holds. */
	static String awaitPref(SharedPreferences prefs, String key, String value, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!value.equals(prefs.getString(key, "")) && System.currentTimeMillis() < end)
			AppLauncher.settle(200);
		return prefs.getString(key, "");
	}

	/** Runs the service the last broadcast started, as the system would, and waits for its work. */
	static Service runStartedService(long millis) throws Exception {
		AppLauncher.settle(200);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", started);
		Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
		Service service = Robolectric.buildService(cls, started).create().startCommand(0, 1).get();
		AppLauncher.settle(millis);
		return service;
	}

	static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	static String isRegistered(String reg, String token) {
		return HttpUtils.get(ServerManager.getNotifServer(RuntimeEnvironment.getApplication()) + "/devices/is_registered/" + reg + "/" + token);
	}

	// ---------------------------------------------------------------- 23 push

	@Test
	public void push_registersAtStartAndSettingsToggleUnregisters() {
		Main main = launchMain();
		SharedPreferences prefs = gcmPrefs();
		assertEquals("yes", awaitPref(prefs, "IS_REGISTERED_CONFIRMATED", "yes", 5000));
		String reg = prefs.getString("registration_id", "");
		assertFalse(prefs.getString("appindevice_id", "").isEmpty());

		clickDrawerGroup(main, lastGroup(main));
		ToggleButton toggle = main.findViewById(R.id.toggle_notifications);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertEquals("yes", awaitPref(prefs, "IS_UNREGISTERED_CONFIRMATED", "yes", 5000));
		assertEquals("", prefs.getString("registration_id", ""));
		String token = String.format("%02d", Build.VERSION.SDK_INT) + "_" + com.obvotra.components.notifications.GcmRegistrar.getDeviceId(main);
		assertEquals("{\"found\":false}", isRegistered(reg, token));

		// the next start keeps the device unregistered, as the setting says
		launchMain();
		AppLauncher.settle(1000);
		assertEquals("", prefs.getString("registration_id", ""));
	}

	@Test
	public void push_messageBecomesOneNotificationThatOpensTheEffect() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName())
				.putExtra("type", "effid").putExtra("effid", "3048").putExtra("message", "A new effect");
		app.sendBroadcast(push);
		Service service = runStartedService(1000);
		assertTrue(service instanceof DorneTecIntentService);

		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals("com.zentevan.dornetec://effid=3048", tap.getDataString());
		assertEquals(Main.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
	}

	@Test
	public void push_admOnAmazonDevicesRegistersAndNotifies() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		Main main = launchMain();
		clickDrawerGroup(main, lastGroup(main));
		ToggleButton toggle = main.findViewById(R.id.toggle_notifications);
		toggle.performClick(); // off
		AppLauncher.settle(3500);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		toggle.performClick(); // on: AdmRegistrar -> ADM -> DorneTecADMReceiver -> the handler
		Service handler = runStartedService(1000);
		assertTrue(handler instanceof DorneTecADMMessageHandler);

		String reg = new com.amazon.device.messaging.ADM(main).getRegistrationId();
		String token = String.format("%02d", Build.VERSION.SDK_INT) + "_"
				+ Encryptor.encrypt(Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL);
		assertEquals("{\"found\":true}", isRegistered(reg, token));

		Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory(main.getPackageName())
				.setPackage(main.getPackageName()).putExtra("message", "Hello from ADM");
		main.sendBroadcast(message);
		runStartedService(500);
		Notification n = notifications().get(0);
		assertEquals("Hello from ADM", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Main.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
