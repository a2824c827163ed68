package com.obvotra.components.utils.gesture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Keeps the vector from finger 0 to finger 1 for the previous and current event, and rejects
 * gestures that start near the screen edges.
 */
public abstract class TwoFingerGestureDetector extends BaseGestureDetector {

    /**
     * Pressure ratio threshold to handle a move event
     */
    protected static final float PRESSURE_THRESHOLD = 0.67f;

    /**
     * Previous X vector
     */
    protected float prevVectorX;

    /**
     * Previous Y vector
     */
    protected float prevVectorY;

    /**
     * Current X vector
     */
    protected float currVectorX;

    /**
     * Current Y vector
     */
    protected float currVectorY;

    /**
     * Edge slop in pixels
     */
    private final float edgeSlop;
    /**
     * Right screen edge limit
     */
    private float rightEdge;
    /**
     * Bottom screen edge limit
     */
    private float bottomEdge;
    /**
     * Previous angle of motion event
     */
    private double prevAngle;
    /**
     * Current angle of motion event
     */
    private double currAngle;

    /**
     * Create detector
     * @param context context of the listener
     */
    public TwoFingerGestureDetector(Context context) {
        super(context);

        ViewConfiguration config = ViewConfiguration.get(context);
        // The slop is scaled to the display density, so it is in pixels.
        edgeSlop = config.getScaledEdgeSlop();
    }

    /**
     * Update state according to motion event
     * @param curr motion event
     */
    @Override
    protected void updateStateByEvent(MotionEvent curr) {
        super.updateStateByEvent(curr);

        final MotionEvent prev = prevEvent;

        currAngle = -1;
        prevAngle = -1;

        // getX(1) throws IllegalArgumentException when only one pointer is present. The vectors
        // then stay as they were.
        try {
            //First finger
            final float px0 = prev.getX(0);
            final float py0 = prev.getY(0);

            //Second finger
            final float px1 = prev.getX(1);
            final float py1 = prev.getY(1);

            //Difference between the two fingers
            final float pvx = px1 - px0;
            final float pvy = py1 - py0;

            prevVectorX = pvx;
            prevVectorY = pvy;

            float cx0 = curr.getX(0);
            float cy0 = curr.getY(0);
            float cx1 = curr.getX(1);
            float cy1 = curr.getY(1);
            float cvx = cx1 - cx0;
            float cvy = cy1 - cy0;

            currVectorX = cvx;
            currVectorY = cvy;
        } catch (IllegalArgumentException iae) {
            // Fewer than two pointers: the vectors keep their previous values
        }
    }

    /**
     * Get corrected x
     * @param event motion event
     * @param pointerIndex index of the pointer
     * @return corrected x, or 0 if the pointer is missing
     */
    protected static float getCorrectedX(MotionEvent event, int pointerIndex) {
        float offset = event.getRawX() - event.getX();

        // An index out of range gives 0. In isSloppyGesture, a missing second finger then reads as
        // x 0, which is below any positive edge slop.
        return pointerIndex < event.getPointerCount() ? event
                .getX(pointerIndex) + offset : 0.0f;
    }

    /**
     * Get corrected y
     * @param event motion event
     * @param pointerIndex index of the pointer
     * @return corrected y, or 0 if the pointer is missing
     */
    protected static float getCorrectedY(MotionEvent event, int pointerIndex) {
        float offset = event.getRawY() - event.getY();

        return pointerIndex < event.getPointerCount() ? event
                .getY(pointerIndex) + offset : 0.0f;
    }

    @Override
    protected abstract void handleStartEvent(int actionCode, MotionEvent event);

    @Override
    protected abstract void handleInProgressEvent(int actionCode, MotionEvent event);

    /**
     * Check if gesture is accidental
     * @param event motion event
     * @return true if is accidental, false otherwise
     */
    protected boolean isSloppyGesture(MotionEvent event) {
        // As orientation can be determined using any two arbitrary points of
        // interest, we need to make sure that those points we sample are within
        // bounds.

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Read on every call, so a change in display size or orientation is picked up.
        rightEdge = metrics.widthPixels - edgeSlop;
        bottomEdge = metrics.heightPixels - edgeSlop;

        final float edgeSlop = this.edgeSlop;
        final float rightSlop = rightEdge;
        final float bottomSlop = bottomEdge;

        final float x0 = event.getRawX();
        final float y0 = event.getRawY();
        final float x1 = getCorrectedX(event, 1);
        final float y1 = getCorrectedY(event, 1);

        // A point is in bounds only inside the band from edgeSlop to size − edgeSlop. For example,
        // with width 1080 and slop 24, x must lie between 24 and 1056.
        boolean p0sloppy = x0 < edgeSlop || y0 < edgeSlop
                || x0 > rightSlop || y0 > bottomSlop;
        boolean p1sloppy = x1 < edgeSlop || y1 < edgeSlop
                || x1 > rightSlop || y1 > bottomSlop;

        // Every branch returns true: the gesture is sloppy if either point lies in the edge band.
        if (p0sloppy && p1sloppy) {
            return true;
        } else if (p0sloppy) {
            return true;
        } else if (p1sloppy) {
            return true;
        }
        return false;
    }
}
