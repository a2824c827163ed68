/*
 * Collects the animation, audio and text-area choices before a video is made. Three pickers are
 * started with request codes 1, 2 and 3, and onActivityResult writes each accepted result either
 * into the shared EditorSettings or into this activity's own intent. updateChoices then rebuilds
 * the three button labels from both of those places. startVideo copies this intent's extras to
 * DoneVideo, so the choices reach it through both channels.
 */
package com.dornetec;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.utils.AppUtils;

/**
 * Video settings screen between the text or the editor and DoneVideo. The animation and audio
 * pickers write into the shared EditorSettings, where DoneVideo reads them. The text area is kept
 * in this activity's own intent, so it is passed back into TextPositionBox and on to DoneVideo with
 * the caller's extras.
 */
public class VideoOptions extends BaseActivity {

	/**
	 * This is the shared instance from getInstance, so values written here are the ones DoneVideo
	 * and later screens read.
	 */
	private EditorSettings settings;
	/**
	 * Local creation renders on the device, so the animations are the local ones and the text is
	 * already in the frames: no text area is offered.
	 */
	private boolean localCreation;
	/**
	 * Genre of the audio picked here, for its icon. Null until one is picked.
	 */
	private String audioMedia;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_options);

		settings = EditorSettings.getInstance(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.setActionBarTitle(this, getString(R.string.video_options), 0);

		// When the caller sends no flag, the activity acts as local creation and hides the text
		// area.
		localCreation = getIntent().getBooleanExtra("localcreation", true);

		// The banner's own audio (shown as "Default") is the starting choice. DoneVideo only uses
		// audioId when serverAudio is 1.
		if (!settings.audioId.equals("") && settings.localAudioPath.equals(""))
			settings.serverAudio = 1;

		findViewById(R.id.video_options_animation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(VideoOptions.this, OptionListAnimation.class);
				i.putExtra("online", !localCreation);
				// Online lists are requested with online true; local creation asks for the
				// on-device animations.
				startActivityForResult(i, 1);
			}
		});

		findViewById(R.id.video_options_audio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(VideoOptions.this, OptionListAudio.class), 2);
			}
		});

		if (localCreation) {
			findViewById(R.id.video_options_text_area).setVisibility(View.GONE);
		} else {
			findViewById(R.id.video_options_text_area).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// type, chosenBackground or chosenPhoto, and any box chosen before.
					Intent i = new Intent(VideoOptions.this, TextPositionBox.class);
					// This copies every extra of this intent, including box values merged from an
					// earlier result, so TextPositionBox opens with the last area chosen.
					i.putExtras(getIntent());
					startActivityForResult(i, 3);
				}
			});
		}

		findViewById(R.id.video_options_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startVideo();
			}
		});

		updateChoices();
	}

	private void startVideo() {
		Intent i = new Intent(this, DoneVideo.class);
		i.putExtras(getIntent());
		AppUtils.logDebug("VideoOptions", "animation " + settings.animationId + "/" + settings.animationKind
				+ " video_id " + settings.videoId + " direction " + settings.direction
				+ " audio " + settings.audioId + " local " + localCreation);
		// The caller gets RESULT_OK with its own extras once a video was started from here.
		setResult(RESULT_OK, getIntent());
		startActivity(i);
	}

	/**
	 * Reads EditorSettings for the animation and audio labels and this intent's customBox flag for
	 * the area label, so it must run after any change to either.
	 */
	private void updateChoices() {
		// Online, an empty video id means one of the four directions.
		String animation = (!localCreation && "".equals(settings.videoId)) ?
				settings.direction : settings.animationName;
		((Button) findViewById(R.id.video_options_animation)).setText(
				getString(R.string.video_options_animation, animation));

		Button audio = (Button) findViewById(R.id.video_options_audio);
		audio.setText(getString(R.string.video_options_audio, settings.audioName));
		// An icon id of 0 shows no drawable. Until an audio is picked here, the button has no
		// icon.
		audio.setCompoundDrawablesWithIntrinsicBounds(
				audioMedia == null ? 0 : OptionListAudio.audioIconFor(audioMedia), 0, 0, 0);

		// A missing customBox extra counts as false and shows the none string.
		String area = getString(getIntent().getBooleanExtra("customBox", false) ?
				R.string.video_options_text_area_set : R.string.none);
		((Button) findViewById(R.id.video_options_text_area)).setText(
				getString(R.string.video_options_text_area, area));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker keeps the current choice.
		if (resultCode != RESULT_OK || data == null) return;

		// The cases match the request codes set in onCreate: 1 is animation, 2 is audio and 3 is
		// the text area.
		switch (requestCode) {
			case 1:
				settings.animationName = data.getStringExtra("selected_name");
				if (localCreation) {
					// An extra that is absent defaults to 0 for both the id and the kind.
					settings.animationId = data.getIntExtra("selected_anim_id", 0);
					settings.animationKind = data.getIntExtra("selected_anim_kind", 0);
				} else {
					// The fixed Up/Down/Right/Left items have an empty id and name the direction;
					// a server animation is sent as video_id.
					settings.videoId = data.getStringExtra("selected_id");
					if (settings.videoId.equals(""))
						settings.direction = settings.animationName;
				}
				break;
			case 2:
				settings.audioId = data.getStringExtra("selected_id");
				settings.audioName = data.getStringExtra("selected_name");
				// Picking any audio sets serverAudio to 1, so DoneVideo uses the audioId just
				// stored.
				settings.serverAudio = 1;
				// The Default item has no genre and gets the plain play icon.
				audioMedia = data.getStringExtra("selected_media");
				break;
			case 3:
				// box_x0..box_y1 and customBox stay in this intent.
				getIntent().putExtras(data);
				break;
		}
		// Runs after every accepted result, so the labels always show the latest choice.
		updateChoices();
	}
}
