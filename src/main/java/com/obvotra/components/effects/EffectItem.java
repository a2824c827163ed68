/*
 * A plain mutable record for one selectable effect: an icon resource, a numeric id, display text,
 * a thumbnail location and two flags, all public and set by the constructor.
 */
package com.obvotra.components.effects;

public class EffectItem {
	
	public String description;
	public String thumbnailUrl;
	public int appiconRes;
	public int effectId;
	public String title;
	public boolean locked;
	public boolean cornerNews;

	public EffectItem(int appiconRes, int effectId, String title, String description, String thumbnailUrl, boolean locked, boolean cornerNews){

		this.description = description;
		this.appiconRes = appiconRes;
		this.effectId = effectId;
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
		this.locked = locked;
		this.cornerNews = cornerNews;
	}
	/**
	 * Lets callers toggle the corner-news flag after construction; other fields change only by
	 * direct assignment.
	 */
	public void setCornerNews(boolean cornerNews){
		this.cornerNews = cornerNews;
	}
}
