/*
 * Clips an ImageView's drawing to a rounded rectangle covering the whole view, so the image is cut
 * at the corners with a fixed 12 pixel radius.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {
	private Path path = new Path();
    private RectF bounds = new RectF(0, 0, getWidth(), getHeight());
    private float cornerRadius = 12f;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
	protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw from the current size, so a resized view keeps the
        // right shape; the bounds set at construction are zero-sized.
        path.reset();
        bounds.set(0, 0, getWidth(), getHeight());
        path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
