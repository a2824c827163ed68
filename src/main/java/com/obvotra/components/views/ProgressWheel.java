/*
 * Draws a faint full ring with a brighter 270-degree arc on top of it. Each draw advances the
 * arc's start angle and asks for another frame, so the arc keeps turning while the view is shown.
 * onSizeChanged fits square arc bounds into the padded area before any draw uses them. angle is
 * the only state carried from one frame to the next.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate progress wheel: an arc that turns for as long as the view is shown.
 */
public class ProgressWheel extends View {

    /** Degrees the arc turns per frame. */
    private static final int STEP = 8;
    /**
     * Length of the bright arc in degrees, which leaves a 90-degree gap where the dim rim shows
     * through.
     */
    private static final int SWEEP = 270;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int angle = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 3 dp converted to pixels, so at density 2.0 both rim and arc are 6 px
        // wide.
        float width = 3 * getResources().getDisplayMetrics().density;
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(0xFFFFFFFF);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(0x44FFFFFF);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float side = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        // A stroke is centred on its path, so half its width is pulled in on every side; without
        // this inset half the stroke would be clipped at the view's edge.
        float inset = barPaint.getStrokeWidth() / 2;
        // The square is centred along the longer side: in a 200 x 100 view without padding, side
        // is 100 and left is 50.
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - side) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - side) / 2;
        bounds.set(left + inset, top + inset, left + side - inset, top + side - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Canvas angles run clockwise from the right, so subtracting 90 makes angle 0 start the
        // arc at the top.
        canvas.drawArc(bounds, angle - 90, SWEEP, false, barPaint);
        if (isShown()) {
            // The angle stays in 0..352 in steps of 8, because 352 + 8 wraps to 0.
            angle = (angle + STEP) % 360;
            postInvalidateOnAnimation();
        }
    }
}
