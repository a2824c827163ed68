/*
 * Greys the button's background while the button is disabled. On each drawable state change it
 * multiplies the background by gray when disabled, or clears the filter when enabled, before
 * passing the change on to the superclass. A null background is left alone.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class GreyableButton extends Button {

	public GreyableButton(Context context) { super(context); }

    public GreyableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public void drawableStateChanged() {
	    Drawable background = getBackground();
	 
	    if (background != null) {
	        if (!isEnabled())
	            background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
	        else
	            background.setColorFilter(null);
	    }

	    super.drawableStateChanged();
	}
	 
}
