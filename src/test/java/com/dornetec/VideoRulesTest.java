/*
 * Pins down the rules the server and local video jobs depend on, by driving DoneVideo and Main
 * under Robolectric against the stub server and by calling private methods of DoneVideo and
 * ProgressBackgroundThread through reflection. State shared within a test sits in singletons:
 * EditorSettings, the static status of ProgressBackgroundThread and the PrefixTable instance. Each
 * test therefore starts from the reset in the @Before method, and tests that only call parsing
 * methods stop the background thread first. Asynchronous outcomes are polled with settle loops
 * that have a bounded number of tries.
 */
package com.dornetec;

import static com.dornetec.AppLauncher.settle;
import static com.dornetec.VideoTest.field;
import static com.dornetec.VideoTest.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.download.HttpUtils;
import com.obvotra.components.download.MLResponse;
import com.obvotra.components.download.NameValuePair;
import com.obvotra.components.utils.PrefixTable;
import com.obvotra.ffmpeg.Muxing;

import io.zentevan.opengl.ProgressBackgroundInterface.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The rules the video jobs rest on: status outcomes, the result URL, the audio, the mux, the request. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

	@Before
	public void server() {
		VideoTest.playAnything();
		// EditorSettings is a singleton that outlives a test, so it is reset before each one.
		EditorSettings.getInstance(RuntimeEnvironment.getApplication()).reset(RuntimeEnvironment.getApplication());
		StubServer.ensureRunning();
		// Online mode sends jobs to the server and no notification is wanted when a video is done;
		// commit writes synchronously, so activities started next read these values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("offline_mode", false).putBoolean("notif_when_done", false).commit();
	}

	static Intent serverJob() {
		// A server job: localcreation false, type bg, background 101.
		return new Intent(RuntimeEnvironment.getApplication(), DoneVideo.class).putExtra("type", "bg")
				.putExtra("chosenBackground", "101").putExtra("localcreation", false);
	}

	/** Runs until the job is on the server (status PROCESSING); returns its video URL. */
	static String processing(DoneVideo done) {
		// Up to 100 settles of 100 ms for the shared status to become PROCESSING; the URL comes
		// from DoneVideo's private videoUrl field.
		for (int n = 0; n < 100 && ProgressBackgroundThread.status != Status.PROCESSING; n++) settle(100);
		assertEquals(Status.PROCESSING, ProgressBackgroundThread.status);
		return (String) field(done, "videoUrl");
	}

	static String status(String videoUrl) {
		// The status file sits beside the video under the same name: for .../tmp/1_k3x9.mp4 it is
		// .../tmp/1_k3x9.status.
		return new CachedXmlLoader().fetchUrl(videoUrl.replace(".mp4", ".status"));
	}

	/** Cancelled from the grid's status bar; a server error, then retry until done. */
	@Test
	public void statusOutcomes() throws Exception {
		// Main is set up and paused first, so it can be resumed after DoneVideo is gone and show
		// the job in its status bar.
		ActivityController<Main> mc = Robolectric.buildActivity(Main.class).setup();
		settle(1500);
		mc.pause();
		ActivityController<DoneVideo> dc = Robolectric.buildActivity(DoneVideo.class, serverJob()).setup();
		String url = processing(dc.get());
		// DoneVideo is left while the job is still processing, so the job outlives the screen and
		// Main's bar must show it.
		dc.get().onBackPressed();
		dc.pause().stop().destroy();
		mc.resume();
		settle(300);
		View bar = mc.get().findViewById(R.id.video_status_fml);
		assertEquals(View.VISIBLE, bar.getVisibility());
		mc.get().findViewById(R.id.cancel_video_status).performClick();
		settle(300);
		assertEquals(View.GONE, bar.getVisibility());
		// The cancel reaches the server asynchronously; polled up to 30 times at 100 ms.
		for (int n = 0; n < 30 && !"cancelled".equals(status(url)); n++) settle(100);
		assertEquals("cancelled", status(url));
		// 2.5 s lets the background thread notice the cancel and drop back to NULL.
		settle(2500);
		assertEquals(Status.NULL, ProgressBackgroundThread.status);
		assertEquals(View.GONE, bar.getVisibility());
		mc.pause();

		// the server fails the next job: its encoder stops and the status tells the error
		DoneVideo done = Robolectric.buildActivity(DoneVideo.class, serverJob()).setup().get();
		url = processing(done);
		// For .../tmp/1_k3x9.mp4 this gives k3x9: from seven characters past the start of /tmp/1_
		// up to the last dot.
		String prefix = url.substring(url.indexOf("/tmp/1_") + 7, url.lastIndexOf('.'));
		// The stub server stops work on that prefix, and its status file is then overwritten with
		// an error text.
		HttpUtils.post("http://go.mediahub.example/main/cancel_supervideo", Arrays.asList(new NameValuePair("prefix", prefix)));
		File tmp = (File) field(StubServer.class, "tmpDir");
		Files.write(new File(tmp, "1_" + prefix + ".status").toPath(), "error: encoder failed".getBytes());
		// Up to 4 s for DoneVideo to show its retry button.
		for (int n = 0; n < 40 && done.getRetryButton().getVisibility() != View.VISIBLE; n++) settle(100);
		assertEquals(View.VISIBLE, done.getRetryButton().getVisibility());
		assertEquals(Status.ERROR, ProgressBackgroundThread.status);

		done.getRetryButton().performClick();
		// The retry is a new job with a new prefix, played within 90 s.
		String played = played(done, 90000);
		assertTrue(played.startsWith("http://go.mediahub.example/tmp/1_"));
		assertFalse(played.contains(prefix));
		// The query string is cut off before the URL is mapped to its status file.
		assertEquals("done", status(played.replaceFirst("\\?.*", "")));
	}

	static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
		// Searches the object's class and then each superclass for a declared method with exactly
		// these parameter types, so private methods at any level are found and the first match
		// wins; exceptions thrown inside come out wrapped in InvocationTargetException.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && Arrays.equals(m.getParameterTypes(), types)) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
	}

	/** The render server's answer ("root/&prefix&...") gives the video URL, its prefix and its root. */
	@Test
	public void resultUrl() throws Exception {
		DoneVideo done = Robolectric.buildActivity(DoneVideo.class, serverJob()).setup().get();
		ProgressBackgroundThread thread = ProgressBackgroundThread.getInstance();
		// Killed so only the calls below act on the thread.
		thread.kill();
		MLResponse answer = new MLResponse() {
			@Override
			public String getContentType() {
				// The answer travels in the content type: the root, then the prefix twice between
				// ampersands.
				return "http://w1.mediahub.example/&k3x9&k3x9";
			}

			@Override
			public String getContent() {
				return "";
			}
		};
		Class<?>[] one = {MLResponse.class};
		// The URL is the root, tmp/1_, the prefix and the format's extension.
		assertEquals("http://w1.mediahub.example/tmp/1_k3x9.mp4", call(thread, "parseVideoUrl", one, answer));
		EditorSettings.getInstance(done).format = "3GP";
		assertEquals("http://w1.mediahub.example/tmp/1_k3x9.3gp", call(thread, "parseVideoUrl", one, answer));
		// Set back so later calls in this test build .mp4 URLs.
		EditorSettings.getInstance(done).format = "MP4";
		Class<?>[] str = {String.class};
		assertEquals("k3x9", call(thread, "getPrefix", str, "http://w1.mediahub.example/tmp/1_k3x9.mp4?cachebreaker=261215"));
		// Without the full root the prefix is not found and null is returned.
		assertNull(call(thread, "getPrefix", str, "tmp/1_k3x9.mp4"));
		// The output path is the root without its trailing slash.
		assertEquals("http://w1.mediahub.example", call(done, "getOutputPath", str, "http://w1.mediahub.example/tmp/1_k3x9.mp4"));
	}

	static Map<String, String> requestFields(DoneVideo done) throws Exception {
		List<NameValuePair> pairs = new ArrayList<>();
		// addPostParameters is private and appends to the given list; a name given twice keeps its
		// last value in the map.
		call(done, "addPostParameters", new Class<?>[] {List.class}, pairs);
		Map<String, String> m = new HashMap<>();
		for (NameValuePair p : pairs) m.put(p.getName(), p.getValue());
		return m;
	}

	/** EditorSettings as VideoOptions leaves them -> the fields of the video request. */
	@Test
	public void requestFields() throws Exception {
		DoneVideo done = Robolectric.buildActivity(DoneVideo.class, serverJob()).setup().get();
		ProgressBackgroundThread.getInstance().kill();
		EditorSettings es = EditorSettings.getInstance(done);
		Map<String, String> m = requestFields(done);
		assertEquals("true", m.get("queue"));
		assertEquals("none", m.get("video[audio_id]"));
		assertEquals("BottomUp", m.get("video[direction]"));
		assertEquals("normal", m.get("video[speed]"));
		// With defaults the optional fields are left out rather than sent empty.
		assertFalse(m.containsKey("video[hd]") || m.containsKey("video_id") || m.containsKey("video[format]"));

		// a server animation, an audio, HD, 3gp
		es.videoId = "fade";
		es.audioId = "5";
		es.serverAudio = 1;
		es.isHd = true;
		es.format = "3GP";
		m = requestFields(done);
		assertEquals("fade", m.get("video_id"));
		// A server animation replaces the direction field.
		assertFalse(m.containsKey("video[direction]"));
		assertEquals("5", m.get("video[audio_id]"));
		assertEquals("yes", m.get("video[hd]"));
		assertEquals("3gp", m.get("video[format]"));

		// one of the four directions
		es.videoId = "";
		// Clearing videoId brings the direction field back.
		es.direction = "Left";
		assertEquals("RightLeft", requestFields(done).get("video[direction]"));
	}

	/** DoneVideo's picture cache: a row stored as soon as the cache opens is still there once it has loaded. */
	@Test
	public void pictureCacheKeepsARowStoredWhileItLoads() throws Exception {
		File photo = VideoTest.jpeg("DorneTec_3.jpg", 0xFF0000AA);
		// opened afresh, as by the first video of a run
		java.lang.reflect.Field instance = PrefixTable.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the singleton makes getInstance open the cache anew, so the row is stored while
		// the cache is still loading.
		instance.set(null, null);
		PrefixTable cache = PrefixTable.getInstance(RuntimeEnvironment.getApplication());
		cache.updateRow(photo.getPath(), cache.new PrefixRow(photo.getPath(), 0, "http://cdn.mediahub.example/", "abc", "", ""), false);
		// Half a second for the load to finish, which must not drop the row.
		settle(500);
		assertEquals("abc", cache.findRow(photo.getPath()).prefix);
	}

	static Intent localJob(File frame) {
		// The image and the OB image both point at the same frame file.
		return new Intent(RuntimeEnvironment.getApplication(), DoneVideo.class).putExtra("chosenBackground", "101")
				.putExtra("cachepath", frame.getParent()).putExtra("cachefileName", frame.getName())
				.putExtra("cachepathOB", frame.getParent()).putExtra("cachefileNameOB", frame.getName())
				.putExtra("localcreation", true);
	}

	/** The CDN audio is fetched in a length bucket that covers the video; the mux cuts it to the video. */
	@Test
	public void localAudio() throws Exception {
		File frame = VideoTest.jpeg("DorneTec_2.jpg", 0xFF00AA00);
		EditorSettings es = EditorSettings.getInstance(RuntimeEnvironment.getApplication());
		// A 2 s video with server audio 8 starting 1 s in, so the audio must cover seconds 1 to 3.
		es.videoDuration = 2;
		es.serverAudio = 1;
		es.audioId = "8";
		// the audio starts one second in
		es.audioStart = 1;
		DoneVideo done = Robolectric.buildActivity(DoneVideo.class, localJob(frame)).setup().get();
		File out = new File(played(done, 90000));
		File audio = new File((String) field(done, "audioPath"));
		// The fetched file is named by id and length: 8_10 is audio 8 in its 10 s bucket, longer
		// than the 2 s video.
		assertEquals("8_10", audio.getName());
		assertEquals(10, Muxing.getDuration(audio.getPath()));
		assertEquals("out.mp4", out.getName());
		// Needs ffprobe on the PATH; it prints each stream's type and duration as a CSV line.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration",
				"-of", "csv=p=0", out.getPath()).start();
		String streams = new String(p.getInputStream().readAllBytes()).trim();
		assertTrue(streams, streams.contains("audio"));
		// The mux cuts the 10 s audio to the 2 s video.
		assertEquals(2, Muxing.getDuration(out.getPath()));

		// no audio: the silent render is played as it is
		es.audioId = "";
		done = Robolectric.buildActivity(DoneVideo.class, localJob(frame)).setup().get();
		assertEquals("out_without_sound.mp4", new File(played(done, 90000)).getName());
	}
}
