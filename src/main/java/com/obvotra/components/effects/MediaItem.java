/*
 * Holds a media entry's name, image and media URLs, id, lock flag and watermark flag. The three
 * public constructors all chain into one private constructor that assigns every field.
 */
package com.obvotra.components.effects;

/**
 * Class to contain information about a Media item
 * 
 */
public class MediaItem {

	public String name;
	public String imageUrl;
	public String mediaUrl;
	public String id;
	public boolean locked;
	public boolean withWatermark;

	public MediaItem(String name, String imageUrl, String id, boolean locked){
		// The media URL defaults to an empty string, and the watermark flag to false through the
		// next constructor.
		this(name,imageUrl,"",id,locked);
	}

	public MediaItem(String name, String imageUrl, String id, boolean locked, boolean withWatermark){
		this(name,imageUrl,"",id,locked, withWatermark);
	}

	public MediaItem(String name, String imageUrl, String mediaUrl, String id, boolean locked){
		// The watermark flag is false whenever the caller doesn't supply it.
		this(name,imageUrl,mediaUrl,id,locked, false);
	}

	private MediaItem(String name, String imageUrl, String mediaUrl, String id, boolean locked, boolean withWatermark){
		this.name = name;
		this.imageUrl = imageUrl;
		this.mediaUrl = mediaUrl;
		this.id = id;
		this.locked = locked;
		this.withWatermark = withWatermark;
	}

}
