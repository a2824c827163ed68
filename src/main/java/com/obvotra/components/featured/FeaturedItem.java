/*
 * A plain data holder for one featured entry, with public fields copied from the constructor. The
 * only derived value is thumbUrl, which is built from the id and the CDN server.
 */
package com.obvotra.components.featured;

import android.content.Context;

import com.obvotra.components.download.ServerManager;

public class FeaturedItem {
	
	public String id;
	public String title;
	public String author;
	public String other;
	public String app;
	public String effectIdValue;
	public String link;
	public String ext;
	public String url;
	public String thumbUrl;
	public String comments;
	public String userId;

	public FeaturedItem(Context context, String id, String title, String author, String other, String app, String effid, String link,
                        String ext, String url, String comments, String user_id, int thumbsize){

		this.id = id;
		this.title = title;
		this.author = author;
		this.other = other;
		this.app = app;
		this.link = link;
		this.ext = ext;
		this.url = url;
		this.thumbUrl = buildThumbUrl(context, id, thumbsize);

		this.comments = comments;
		this.userId = user_id;
		this.effectIdValue = effid;
	}

	/**
	 * The prefix is fixed at "md_" whatever thumbsize is passed. For id "42" the result is CDN +
	 * "/feature/md_42.jpg"; an empty id gives the literal "None". A null id throws
	 * NullPointerException from the constructor.
	 */
	private String buildThumbUrl(Context context, String id, int thumbsize){
		String thumbsize_string = "md_";

		if (!id.equals("")) {
			return ServerManager.getCdnServer(context) +
					"/feature/" + thumbsize_string + id + ".jpg";
		} else {
			return "None";
		}
	}
}
