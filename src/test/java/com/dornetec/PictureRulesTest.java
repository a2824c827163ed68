/*
 * Checks the rules behind text-image rendering under Robolectric. It covers how EditorSettings
 * become request fields through PickText.addTextParams, how presets fetched from StubServer fill
 * EditorSettings, and how PickText.parseImageUrl reads a render reply. The static request helper
 * is shared with PictureTest. Tests change the one EditorSettings instance step by step, so each
 * block of assertions relies on the values the block before it left.
 */
package com.dornetec;

import static com.dornetec.AppLauncher.settle;
import static com.dornetec.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.obvotra.components.download.MLResponse;
import com.obvotra.components.download.NameValuePair;
import com.obvotra.components.richtext.RichEditText;
import com.obvotra.components.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The rules the picture jobs rest on: the editor settings as the render request sends them, the
 * presets as the server describes them, the render server's reply and the text image files.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureRulesTest {

	/**
	 * Robolectric's application context, used both for the EditorSettings instance and for
	 * building intents.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Resets the shared EditorSettings before PickText starts, so values left by an earlier test
	 * cannot leak into the request fields.
	 */
	private PickText pickText() {
		EditorSettings.getInstance(app).reset(app);
		return (PickText) start(new Intent(app, PickText.class).putExtra("fromStart", true));
	}

	/**
	 * Builds the render request as PickText would send it. The markup goes in through the static
	 * EditorSettings.markupText, not through the text box. The params are folded into a map, so a
	 * name added twice keeps only its last value. An empty map means addTextParams added nothing
	 * at all.
	 */
	static Map<String, String> request(PickText pickText, String text) {
		EditorSettings.markupText = text;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		pickText.addTextParams(params);
		Map<String, String> fields = new HashMap<String, String>();
		for (NameValuePair p : params) fields.put(p.getName(), p.getValue());
		return fields;
	}

	@Test
	public void requestFieldsFollowEditorSettings() {
		PickText pickText = pickText();
		EditorSettings es = EditorSettings.getInstance(app);
		// Plain fill with no shadow and zero stroke: the optional fields must be absent, while
		// glossy is still sent as "no". Colours come out as lowercase six-digit hex, so "12AB34"
		// becomes "12ab34".
		es.fillMode = "fill";
		es.fillColor = AppUtils.parseColor("12AB34");
		es.fillColor2 = AppUtils.parseColor("0000FF");
		es.shadowType = "none";
		es.strokeWidth = 0;
		es.glossy = false;
		Map<String, String> fields = request(pickText, "<i>Hi</i>");
		assertEquals("<i>Hi</i>", fields.get("text[text]"));
		assertEquals("12ab34", fields.get("text[color]"));
		assertFalse(fields.containsKey("text[color2]"));
		assertFalse(fields.containsKey("text[shadow]"));
		assertFalse(fields.containsKey("text[strokewidth]"));
		assertEquals("no", fields.get("text[glossy]"));
		assertEquals("true", fields.get("no_bg"));

		// The fill colours and glossy set above carry over. Switching to gradient, a blur shadow
		// and a stroke of width 3 each adds its own fields.
		es.fillMode = "gradient";
		es.shadowType = "blur";
		es.shadowSize = "small";
		es.shadowColor = AppUtils.parseColor("FF0000");
		es.strokeWidth = 3;
		es.strokeColor = AppUtils.parseColor("00FF00");
		fields = request(pickText, "Hi");
		assertEquals("0000ff", fields.get("text[color2]"));
		assertEquals("small", fields.get("text[shadow_size]"));
		assertEquals("ff0000", fields.get("text[shadow_color]"));
		assertEquals("3", fields.get("text[strokewidth]"));
		assertEquals("00ff00", fields.get("text[strokecolor]"));

		// In texture mode the texture name is sent in place of the fill colour, which disappears
		// from the request.
		es.fillMode = "texture";
		es.textureName = "130";
		fields = request(pickText, "Hi");
		assertEquals("130", fields.get("text[texture]"));
		assertFalse(fields.containsKey("text[color]"));

		// over 250 characters nothing is sent
		assertTrue(request(pickText, new String(new char[251]).replace('\0', 'a')).isEmpty());
		// the markup tags don't count: 250 bold letters are sent whole
		RichEditText edit = (RichEditText) pickText.findViewById(R.id.edit_addtext);
		// Bolding all 250 letters wraps them in tags, so the markup is longer than 250 characters.
		// It must still be sent whole, because the limit counts only the visible letters.
		edit.setText(new String(new char[250]).replace('\0', 'a'));
		edit.setSelection(0, 250);
		pickText.findViewById(R.id.button1).performClick();
		String markup = edit.getMarkupText();
		// The markup is compared with itself, so this proves the field is present and passed
		// through unchanged.
		assertEquals(markup, request(pickText, markup).get("text[text]"));
	}

	/**
	 * loadPresetAsync finishes later, so settle pumps Robolectric until the callback sets the flag
	 * or 5 seconds pass. A one-element array is used because the anonymous Runnable can only
	 * capture effectively final locals.
	 */
	private void loadPreset(PickText pickText, int id) {
		final boolean[] done = {false};
		OptionListPresets.loadPresetAsync(pickText, id, new Runnable() {
			@Override
			public void run() {
				done[0] = true;
			}
		});
		long end = System.currentTimeMillis() + 5000;
		while (!done[0] && System.currentTimeMillis() < end)
			settle(100);
		assertTrue(done[0]);
	}

	@Test
	public void presetsFillEveryStyleField() {
		// Presets are fetched from StubServer, so it must be up before any load.
		StubServer.ensureRunning();
		PickText pickText = pickText();
		loadPreset(pickText, 23);
		EditorSettings es = EditorSettings.getInstance(app);
		assertEquals("23", es.presetId);
		assertEquals("10", es.fontId);
		assertEquals("texture", es.fillMode);
		assertEquals("127", es.textureName);
		assertEquals(AppUtils.parseColor("3A2A00"), es.strokeColor);
		assertEquals(2, es.strokeWidth);
		assertEquals("blur", es.shadowType);
		assertEquals("large", es.shadowSize);
		assertEquals("center", es.alignment);
		assertTrue(es.glossy);

		// "solid" is the editor's "fill"; stroke "false" means no stroke whatever the width
		loadPreset(pickText, 27);
		assertEquals("fill", es.fillMode);
		assertEquals(AppUtils.parseColor("222222"), es.fillColor);
		assertEquals(0, es.strokeWidth);
		assertEquals("none", es.shadowType);
		assertEquals("left", es.alignment);
		assertFalse(es.glossy);
		// Unlike the style fields, the list of unsupported languages is kept as the server's
		// comma-separated text.
		assertEquals("zh,ja,ko", es.presets.notsupported);

		// an id the server doesn't know gives the default preset
		loadPreset(pickText, 999);
		assertEquals("0", es.presetId);
		assertEquals("9", es.fontId);
		assertEquals("center", es.alignment);
	}

	/**
	 * A reply that carries only a content type: getContent returns null, so parseImageUrl has to
	 * find the image name in the content type alone.
	 */
	private static MLResponse reply(final String contentType) {
		return new MLResponse() {
			@Override
			public String getContentType() {
				return contentType;
			}

			@Override
			public String getContent() {
				return null;
			}
		};
	}

	@Test
	public void renderReplyNamesTheTextImage() {
		// The part after the "&" separators becomes the name of a png under tmp on the same host,
		// with a "1_" prefix.
		assertEquals("http://go.mediahub.example/tmp/1_ab12.png",
				PickText.parseImageUrl(reply("http://go.mediahub.example/&ab12&ab12")));
		// no reply at all
		assertNull(PickText.parseImageUrl(reply(null)));
	}
}
