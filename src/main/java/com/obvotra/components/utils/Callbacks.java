/*
 * Declares a single no-argument callback for signalling that some work has finished.
 */
package com.obvotra.components.utils;

public class Callbacks {
	
	public interface Callback {
		public void onFinished();
	}

}
