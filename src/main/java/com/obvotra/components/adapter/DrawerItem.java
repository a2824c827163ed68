package com.obvotra.components.adapter;

import java.util.ArrayList;

/**
 * A group item for the drawer, containing title and image, optional children and flags for background, title, id, text and news.
 */
public class DrawerItem { 

	/**
	 * Null means a plain item. The drawer adapter checks for null, not for an empty list, so an
	 * empty non-null list still shows the expand arrow.
	 */
	private ArrayList<DrawerChildItem> children; //the group children

	// Icons
	private int iconResId; // drawable icon
	private String itemName; // menu item title
	private String title; // header title
	/**
	 * 0 means no background was given, and the drawer adapter then uses its default divider color.
	 */
	private int backgroundResId = 0; // background identifier

	private int id; // item ID
	private String stringId; // the item ID, as a string

	private boolean news = false; // news counter
	private boolean userSpinner = false; // spinner with users instead of the menu

	/** 
	 * creates a basic menu item drawer item 
	 * 
	 * @param item_name the item title
	 * @param imgResID the item icon
	 * @param i the item ID
	 * @param string_id the item ID as string
	 */
	public DrawerItem(String item_name, int imgResID, int i, String string_id) { 
		this(item_name, imgResID, i, false, string_id);
	} 

	/** 
	 * creates a drawer item group with some keys 
	 * 
	 * @param item_name the item title
	 * @param imgResID the item icon
	 * @param explist_items the item children
	 * @param i the item ID
	 * @param string_id the item ID as string
	 */
	public DrawerItem(String item_name, int imgResID, ArrayList<DrawerChildItem> explist_items, int i, String string_id) { 
		// Children are assigned after delegating, so every other field is set exactly as for a
		// basic item.
		this(item_name, imgResID, i, false, string_id);
		children = explist_items;
		stringId = string_id;
	}

	/** 
	 * creates a drawer item header
	 * 
	 * @param item_title the header title
	 * @param color the background resource id
	 * @param string_id the header ID as string
	 */
	public DrawerItem(String item_title, int color, String string_id) { 
		// All headers share the id -100, so only stringId tells two headers apart. A non-null
		// title is what makes the drawer adapter draw this item as a header.
		this(null, 0, -100, false, string_id);
		backgroundResId = color; 
		title = item_title; 
	}

	/** 
	 * creates a drawer basic item 
	 * 
	 * @param item_name the item title
	 * @param imgResID the item icon
	 * @param i the item ID
	 * @param news is this item a news
	 * @param string_id the item ID as string
	 */
	public DrawerItem(String item_name, int imgResID, int i, boolean news, String string_id) { 
		// title stays null here, which is what makes the drawer adapter draw this item as a normal
		// row rather than a header.
		itemName = item_name; 
		iconResId = imgResID; 
		id = i;
		this.news = news;
		stringId = string_id;
	}

	/**
	 * returns the item background resource id
	 * 
	 * @return the item background resource id
	 */
	public int getBackgroundResId() {
		return backgroundResId;
	}

	/**
	 * returns the id of the item
	 * 
	 * @return the id
	 */

	public int getId() {
		return id;
	}

	/**
	 * returns the item title
	 * 
	 * @return the item title
	 */
	public String getName() { 
		return itemName; 
	} 

	/**
	 * returns the item icon
	 * 
	 * @return the item icon
	 */
	public int getIconResId() { 
		return iconResId; 
	} 

	/**
	 * returns the header title
	 * 
	 * @return the header title
	 */
	public String getTitle() { 
		return title; 
	} 

	/**
	 * returns the item children
	 * 
	 * @return the item children
	 */
	public ArrayList<DrawerChildItem> getChildren() { 
		return children; 
	} 

	/**
	 * returns if the item is a user spinner list
	 * 
	 * @return if the item is a user spinner list
	 */
	public boolean isUserSpinner() {
		return userSpinner;
	}

	/**
	 * returns if the item is news
	 * 
	 * @return if the item is news
	 */
	public boolean isNews() {
		return news;
	}

	/**
	 * returns the item string id
	 * 
	 * @return the string id of the item
	 */
	public String getStringId() {
		return stringId;
	}
}
