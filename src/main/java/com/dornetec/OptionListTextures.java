/*
 * Texture option list whose unlock requests open a full-version dialog, showing the locked item's
 * image and name when an item is given.
 */
package com.dornetec;

import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.optionlist.OptionListActivity.OptionListAdapter.ViewHolder;
import com.obvotra.components.optionlist.OptionListTexturesAbs;

public class OptionListTextures extends OptionListTexturesAbs {

	@Override
	protected void onViewHolderCreated(ViewHolder holder) {

	}

	@Override
	public void onUnlockRequested(MediaItem item) {
		// A null item falls back to the generic dialog.
		if (item != null) {
			FullVersionDialogs.showFullVersionDialogFor(this, item.imageUrl, item.name, false);
		} else {
			FullVersionDialogs.showFullVersionDialog(this);
		}
	}

	@Override
	public boolean isPurchased() {
		return EditionFlags.isFreeEdition?false:true;
	}
	
}
