/*
 * Drives the app under Robolectric the way a home screen would. It resolves the launcher activity,
 * builds each activity through Robolectric, and polls the shadow for the next started intent.
 * Meanwhile step advances the paused main looper and sleeps, so background threads can post their
 * results. nextStarted and settle both use step and are bounded by wall-clock time. visibleTexts
 * walks the view tree, and screenshot renders the decor view into a PNG.
 */
package com.dornetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The app's start under Robolectric, its host here: does the phone launcher's part and no more.
 * It starts the stand-in server, launches the manifest's MAIN/LAUNCHER activity, lets the looper
 * run and starts each activity the app asks for until Main is in front, then prints every
 * activity that came up with its title and visible texts and writes a screenshot of each to
 * target/screens/. Run: mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * The static helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		List<Activity> shown = launch(Main.class);
		File dir = new File("target/screens");
		dir.mkdirs();
		for (Activity a : shown) {
			// drawing first lets running slides (the drawer's) finish, as a phone's frames do
			File png = new File(dir, a.getClass().getSimpleName() + ".png");
			screenshot(a, png);
			System.out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
			for (String text : visibleTexts(a.getWindow().getDecorView()))
				System.out.println("   " + text);
			System.out.println("   screenshot: " + png.getPath());
		}
	}

	/** Starts the launcher activity and follows the activities it starts until one of class last is up. */
	public static List<Activity> launch(Class<? extends Activity> last) {
		// Started before any activity, so the server is already running when the first one is
		// created.
		StubServer.ensureRunning();
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the lookup to this app's own launcher activity.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		// resolveActivity yields only the class name, which goes back into the intent so that
		// start can load the class.
		main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<Activity> shown = new ArrayList<>();
		Intent next = main;
		// Activities are kept in start order. The chain ends at the first instance of last, or
		// when an activity starts nothing within 5 seconds, so the list can end before last.
		while (next != null) {
			Activity a = start(next);
			shown.add(a);
			if (last.isInstance(a))
				break;
			next = nextStarted(a, 5000);
		}
		// A final settle lets the last activity's background work finish before callers inspect
		// it.
		settle(3000);
		return shown;
	}

	/** Creates, starts and resumes the activity that the intent names, as the system would. */
	public static Activity start(Intent intent) {
		try {
			// Works only for intents that name a component, and that class must be an Activity, or
			// asSubclass throws ClassCastException.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup runs create, start, post-create, resume and visible, so the returned activity
			// is already on screen.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the looper (and lets background threads work) until the activity starts another one. */
	public static Intent nextStarted(Activity from, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// getNextStartedActivity removes the intent it returns, so the next call gives the
			// following intent or null.
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null)
				return i;
			step();
		}
		// null means the activity started nothing within the time limit.
		return null;
	}

	/** Runs the main looper for a while, in real time, so that threads and network calls finish. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
			step();
	}

	static void step() {
		// idleFor advances the looper's clock by 100 ms and runs whatever falls due, while the 20
		// ms real sleep gives other threads time to post, so the looper clock runs up to about
		// five times faster than real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of losing it.
			Thread.currentThread().interrupt();
		}
	}

	public static List<String> visibleTexts(View v) {
		List<String> out = new ArrayList<>();
		// isShown is false when the view or any ancestor is hidden, so a hidden branch is skipped
		// whole.
		if (!v.isShown())
			return out;
		// Empty texts are skipped, and the order is depth first, parent before children.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(visibleTexts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	public static void screenshot(Activity a, File png) throws Exception {
		View root = a.getWindow().getDecorView();
		// Before layout the decor view can have zero size, so a 480 x 800 bitmap is used instead.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
