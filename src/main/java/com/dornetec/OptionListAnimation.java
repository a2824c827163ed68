/*
 * Lists animation options whose page, preview and media URLs depend on the inherited online flag,
 * and adds four fixed direction items when online. Locked items open the full-version dialog.
 * Items count as purchased in any edition other than the free one.
 */
package com.dornetec;

import android.os.Bundle;

import com.obvotra.components.download.ServerManager;
import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.optionlist.AnimationOptionListActivity;
import com.obvotra.components.optionlist.OptionListActivity.OptionListAdapter.ViewHolder;
import com.obvotra.components.utils.AppUtils;

public class OptionListAnimation extends AnimationOptionListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onViewHolderCreated(ViewHolder holder) {

	}

	@Override
	protected String buildPreviewUrl(String id) {
		// Online, id "up" yields the CDN host plus "/cdn/images/pa_previews/text_up.jpg"; offline,
		// a different folder and an md_ prefix are used.
		return online ? ServerManager.getCdnServer(this) + "/cdn/images/pa_previews/text_"+ id + ".jpg" :
			ServerManager.getCdnServer(this) + "/cdn/images/openglanim_previews_sb/md_" + id + ".jpg";
	}

	@Override
	protected String buildMediaUrl(String id){
		return online ? ServerManager.getCdnServer(this) + "/cdn/images/pa_previews/text_"+ id + ".mp4" :
			ServerManager.getCdnServer(this) + "/cdn/images/openglanim_previews_sb/" + id + ".mp4";
	}

	@Override
	protected String buildPageUrl(int page) {
		// Online pages come from a fixed category. Otherwise the device locale code is appended,
		// so page 2 ends in "/json/openglanim/2?lang=" followed by that code.
		return online ? ServerManager.getApiServer(this) + "/json/pixanimator/" + page + "?cat=blender_2d" :
			ServerManager.getApiServer(this) + "/json/openglanim/" + page + "?lang=" + AppUtils.getLocaleCode(getBaseContext());
	}

	@Override
	protected void onItemsReady() {
		// The four direction entries are added only in online mode, each with an empty fourth
		// argument and false.
		if (online) {
			addItemWithMedia("Up", toPreviewUrl("up"), toMediaUrl("up"), "", false);
			addItemWithMedia("Down", toPreviewUrl("down"), toMediaUrl("down"), "", false);
			addItemWithMedia("Right", toPreviewUrl("right"), toMediaUrl("right"), "", false);
			addItemWithMedia("Left", toPreviewUrl("left"), toMediaUrl("left"), "", false);
		}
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
