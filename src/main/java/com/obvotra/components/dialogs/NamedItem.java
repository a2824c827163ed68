package com.obvotra.components.dialogs;

/**
 * Basic class for items with only a name
 */
public class NamedItem {
	private String name;

	public NamedItem(String name) {
		this.name = name;
	}

	/**
	 * Does nothing in this class.
	 */
	public void clear() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
