/*
 * Holds one constant flag; comparing two different literals makes it true.
 */
package com.dornetec;

public class EditionFlags {
	public static final boolean isFreeEdition = ! "free".equals("full");
}
