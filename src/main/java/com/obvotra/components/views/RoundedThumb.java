/*
 * Clips a FrameLayout's own drawing to a rounded rectangle the size of the view, with a 15 pixel
 * corner radius, rebuilding the path each time onDraw runs.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedThumb extends FrameLayout {

    private Path path = new Path();
    private RectF bounds = new RectF(0, 0, getWidth(), getHeight());

    public RoundedThumb(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedThumb(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cornerRadius = 15.0f;

        path.reset();
        bounds.set(0, 0, getWidth(), getHeight());
        path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip must be applied before super.onDraw so that the parent's drawing is cut at the
        // corners.
        canvas.clipPath(path);
        super.onDraw(canvas);

    }




}
