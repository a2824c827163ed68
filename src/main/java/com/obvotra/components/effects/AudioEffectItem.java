/*
 * Extends the base effect record with a category, a group category and an audio identifier, and
 * passes the shared display fields up to the parent constructor.
 */
package com.obvotra.components.effects;

public class AudioEffectItem extends EffectItem {
	public String category;
        public String groupCategory;
	public String audioId;

	public AudioEffectItem (int  appiconRes, int effectId, String title, String description,
				String thumbnailUrl, boolean locked, boolean cornerNews,
				String category, String trCategory, String audioId){
             super(appiconRes, effectId, title, description,thumbnailUrl, locked, cornerNews);
             this.category = category;
             // The group category starts out equal to category.
             this.groupCategory = category;
		     this.audioId = audioId;
    }
}
