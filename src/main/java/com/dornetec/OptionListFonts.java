/*
 * Font option list whose locked items open the full-version dialog and which reports items as
 * purchased in every edition except the free one.
 */
package com.dornetec;

import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.optionlist.FontOptionList;
import com.obvotra.components.optionlist.OptionListActivity.OptionListAdapter.ViewHolder;

public class OptionListFonts extends FontOptionList {

	@Override
	protected void onViewHolderCreated(ViewHolder holder) {

	}

	@Override
	public void onUnlockRequested(MediaItem item) {
		FullVersionDialogs.showFullVersionDialog(this);
	}

	@Override
	public boolean isPurchased() {
		return EditionFlags.isFreeEdition?false:true;
	}
	
}
