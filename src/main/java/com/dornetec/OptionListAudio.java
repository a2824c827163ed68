/*
 * Lists audio options, tinting each row's title and choosing a genre icon by matching the audio
 * name against the inherited genres array. The default selection comes from the shared editor
 * settings, and locked items open the full-version dialog.
 */
package com.dornetec;

import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.optionlist.AudioOptionList;
import com.obvotra.components.optionlist.OptionListActivity.OptionListAdapter.ViewHolder;

public class OptionListAudio extends AudioOptionList {

	/**
	 * Entry n is the icon for genres[n]. genres must not be longer than this array, or the
	 * lookup indexes past its end.
	 */
	private static final Integer [] audioIcons = {
		R.drawable.btn_audio_ambient,
		R.drawable.btn_audio_children,
		R.drawable.btn_audio_christmas,
		R.drawable.btn_audio_classical,
		R.drawable.btn_audio_country,
		R.drawable.btn_audio_horror,
		R.drawable.btn_audio_instrumental,
		R.drawable.btn_audio_jazz,
		R.drawable.btn_audio_misc,
		R.drawable.btn_audio_new_year,
		R.drawable.btn_audio_rock,
		R.drawable.btn_audio_romantic,
		R.drawable.btn_audio_sfx,
		R.drawable.btn_audio_folk,
	};

	@Override
	protected void onViewHolderCreated(ViewHolder holder) {
		// Runs once per created holder and tints its title with the dark primary color.
		holder.title.setTextColor(getResources().getColor(R.color.primary_color_dark));
	}

	@Override
	public int getCategoryDrawable(String audio) {
		return audioIconFor(audio);
	}

	/**
	 * Linear search that returns the icon at the first equal index, so a name matching genres[2]
	 * gets audioIcons[2]. With no match it falls back to the play button icon. audio must not be
	 * null, since equals is called on it.
	 */
	public static int audioIconFor(String audio) {
		for (int n = 0; n < genres.length ; n++) {
			if (audio.equals(genres[n])) {
				return audioIcons[n];
			}
		}
		return R.drawable.play_appbutton;
	}

	@Override
	protected void addExtraItems() {

	}

	@Override
	protected String getDefaultAudio() {
		return EditorSettings.getInstance(this).defaultAudioId;
	}

	@Override
	public void onUnlockRequested(MediaItem item) {
		FullVersionDialogs.showFullVersionDialog(this);
	}

	@Override
	public boolean isPurchased() {
		return ! EditionFlags.isFreeEdition;
	}

}
