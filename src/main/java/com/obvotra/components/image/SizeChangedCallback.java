/*
 * Callback that receives a new width and height pair.
 */
package com.obvotra.components.image;

public interface SizeChangedCallback {

    public void onSizeChanged(int w, int h);

}
