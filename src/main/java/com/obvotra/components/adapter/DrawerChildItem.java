package com.obvotra.components.adapter;

/**
 * This is the child of a drawer item, containing name, id, tag and image
 */

public class DrawerChildItem { 
	/**
	 * Only the id is required. The name must be set before the item is shown, because the drawer
	 * adapter calls toString on it.
	 */
	private String name; 
	private String id; 
	private String tag;

	/**
	 * A value of 0 or less hides the icon in the drawer adapter.
	 */
	private int iconResId; 

	public DrawerChildItem(String i) { 
		this.id=i; 
	} 
	public String getId() { 
		return id; 
	} 
	public void setName(String na) { 
		this.name=na; 
	} 
	public void setIconResId(int ic) { 
		iconResId = ic; 
	} 
	public String getName() { 
		return name; 
	}
	public void setTag(String tag) {
		this.tag= tag;
	}
	public int getIconResId() { 
		return iconResId; 
	}  
	public String getTag() {
		return this.tag;
	}
}
