/*
 * An ImageView that draws its drawable through its own matrix, fits the drawable into the view
 * when measured, and then lets the user pan with one finger and pinch to zoom. Touch events go
 * through TouchListener to the static handleTouch, which feeds the ScaleGestureDetector before its
 * own drag and tap handling, and pinches arrive in ScaleListener.onScale. Both paths change the
 * shared matrix, currentZoom and touchMode, and both end in fixTranslate, which keeps the image
 * within the view unless freeMove is set. contentWidth and contentHeight only hold the fitted size
 * after onMeasure has fitted a drawable, and the pan and zoom limits depend on them.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.obvotra.components.utils.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Image View with zoom and movement capability, for touch based interactions
 */
public class TouchImageView extends ImageView {
    Matrix matrix;
    /**
     * 0 when no gesture is active, DRAG after a finger goes down and ZOOM once a pinch begins;
     * only DRAG moves the image.
     */
    int touchMode = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    /**
     * Zoom relative to the fitted size, kept between minZoom and maxZoom by onScale; the matrix
     * scale is the fit scale times this value.
     */
    float currentZoom = 1f;
    /**
     * Size of the drawable as fitted at zoom 1, in view pixels, multiplied by currentZoom for the
     * bounds checks.
     */
    protected float contentWidth;
    protected float contentHeight;

    ScaleGestureDetector scaleDetector;
    PointF lastTouch = new PointF();
    PointF startTouch = new PointF();
    float minZoom = 1f;
    float maxZoom = 5f;
    int viewWidth;
    int viewHeight;
    /**
     * The last view size a fit ran for; onMeasure only refits when the measured size differs from
     * it.
     */
    int prevWidth, prevHeight;
    float[] matrixValues;
    private boolean movementEnabled;
    /**
     * Offset of the fitted image within the view, recorded only when a fit runs at zoom 1.
     */
    private float posX;
    private float posY;
    private boolean fitCenter = true;
    /**
     * Once true, onMeasure skips the fit and only clamps the translation; a drag sets it, and so
     * does a fit done while zoomed.
     */
    private boolean scaleFinished = false;
    private boolean freeMove;

    /**
     * @param context Layout context
     * @param freeMov indicate if the user can move the image beyond the original frame edges
     */
    public TouchImageView(Context context, AttributeSet attrs, boolean freeMov) {
        super(context, attrs);
        init(context);
        freeMove = freeMov;
        movementEnabled = true;
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        freeMove = false;
        movementEnabled = true;
    }

    public TouchImageView(Context context) {
        super(context);
        init(context);
        freeMove = false;
        movementEnabled = true;
    }

    /**
     * Reset the zoom to its default value
     */
    public void resetZoom(){
        // The zoom bookkeeping is reset and the size forgotten, so the next measure fits the
        // matrix again.
        currentZoom = 1f;
        lastTouch = new PointF();
        scaleFinished = false;
        prevWidth = 0;
        prevHeight = 0;
        AppUtils.logDebug("TouchIV", "restarting touckimageview");
        requestLayout();
        invalidate();
    }

    private void init(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context.getApplicationContext(), new ScaleListener(this));
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        // The MATRIX scale type makes the view draw with the matrix set above; the other scale
        // types would ignore it.
        setScaleType(ScaleType.MATRIX);
        scaleFinished = false;
        setOnTouchListener(new TouchListener(this));
    }

    /**
     * Performs the zoom, movement and click handling for a touch event on the image
     */
    public static boolean handleTouch(TouchImageView tiv, MotionEvent event){
        // The scale detector sees each event first, so onScaleBegin can switch to ZOOM before the
        // switch below and the moves of a pinch are not also taken as a drag. The matrix is pushed
        // to the view after every event, and the method returns true in every case.
        if (tiv.movementEnabled){
            tiv.scaleDetector.onTouchEvent(event);

            PointF curr = new PointF(event.getX(), event.getY());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tiv.lastTouch.set(curr);
                    tiv.startTouch.set(tiv.lastTouch);
                    tiv.touchMode = DRAG;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (tiv.touchMode == DRAG) {
                        tiv.scaleFinished = true;
                        float deltaX = curr.x - tiv.lastTouch.x;
                        float deltaY = curr.y - tiv.lastTouch.y;
                        // An axis whose zoomed content fits within the view takes no drag unless
                        // freeMove is set; for example, content 500 wide at zoom 1.5 is 750,
                        // within a 1000 wide view, so horizontal drags are dropped.
                        float fixTransX = tiv.computeFixDragTrans(deltaX, tiv.viewWidth, tiv.contentWidth * tiv.currentZoom);
                        float fixTransY = tiv.computeFixDragTrans(deltaY, tiv.viewHeight, tiv.contentHeight * tiv.currentZoom);
                        tiv.matrix.postTranslate(fixTransX, fixTransY);
                        tiv.fixTranslate();
                        tiv.lastTouch.set(curr.x, curr.y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    tiv.touchMode = 0;
                    int xDiff = (int) Math.abs(curr.x - tiv.startTouch.x);
                    int yDiff = (int) Math.abs(curr.y - tiv.startTouch.y);
                    // A release less than 3 px from the down point on both axes counts as a tap;
                    // the int cast truncates, so 2.9 px still counts.
                    if (xDiff < 3 && yDiff < 3)
                        tiv.performClick();
                    break;

                // Lifting one finger of a pinch ends the gesture, so the remaining finger does not
                // drag until a new down.
                case MotionEvent.ACTION_POINTER_UP:
                    tiv.touchMode = 0;
                    break;
            }

            tiv.setImageMatrix(tiv.matrix);
            tiv.invalidate();
        }
        return true;
    }

    private static class TouchListener implements OnTouchListener {
        private WeakReference<TouchImageView> ref;
        public TouchListener(TouchImageView iv) {
            ref = new WeakReference<>(iv);
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            TouchImageView iv = ref.get();
            handleTouch(iv, event);
            // While movement is on, handleTouch has done the click, so the view's own touch
            // handling, which would click a second time, only runs while it is off.
            return iv.movementEnabled;
        }
    }

    /**
     * onMeasure replaces both limits when it fits without fitCenter.
     */
    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }

    /**
     * Perform the checks to see if the travel got out of the allowed area, and correct it
     */
    void fixTranslate() {
        // Reads the current translation and applies the correction that computeFixTrans gives for
        // each axis; with freeMove set nothing is corrected.
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        if (!freeMove) {
            float fixTransX = computeFixTrans(transX, viewWidth, contentWidth * currentZoom);
            float fixTransY = computeFixTrans(transY, viewHeight, contentHeight *  currentZoom);

            if (fixTransX != 0 || fixTransY != 0)
                matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Returns how far trans must move to come back into its allowed range. Content smaller than
     * the view must stay inside it, between 0 and viewSize minus contentSize, while larger content
     * must cover it, between viewSize minus contentSize and 0. Example: with view 1000 and content
     * 1500, trans 100 is above the maximum 0, so -100 is returned, and trans -600 is below -500,
     * so 100 is returned.
     */
    float computeFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans  + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    float computeFixDragTrans(float delta, float viewSize, float contentSize) {
        if (freeMove || contentSize > viewSize) {
            return delta;
        } else {
            return 0;
        }
    }

    /**
     * Gives x, y, width and height of the image as last fitted at zoom 1, truncated to ints; later
     * pans and zooms are not reflected.
     */
    public int[] getImagePosition(){
        int[] position = {(int)posX, (int)posY, (int)contentWidth, (int)contentHeight};
        AppUtils.logDebug("TouchIV", "ImagePosition " + (int)posX + " " + (int)posY + " " + (int)contentWidth + " " + (int)contentHeight);
        return position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The sizes in the measure specs are used whatever the measure mode.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Rescales image when the view size changes
        if ((prevWidth != viewWidth || prevHeight != viewHeight) && viewWidth != 0 && viewHeight != 0) {
            prevHeight = viewHeight;
            prevWidth = viewWidth;
            AppUtils.logDebug("TouchIV", "oldMeasuredHeight " + prevHeight + " oldMeasuredWidth " + prevWidth);

            AppUtils.logDebug("TouchIV", "saveScale " + currentZoom + " finished scale " + scaleFinished);

            // A fit done while currentZoom is not 1 sets scaleFinished, so later size changes no
            // longer refit.
            if (!scaleFinished) {
                // Scale image for view
                if (currentZoom != 1)
                    scaleFinished = true;

                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    // Forget the size, so the fit runs again once the drawable arrives.
                    prevWidth = 0;
                    prevHeight = 0;
                    return;
                }
                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();

                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;
                AppUtils.logDebug("TouchIV", "scale x " + scaleX + " scaleY " + scaleY);

                float scale;

                // fitCenter picks the smaller scale, so the whole drawable is visible. Otherwise
                // the larger scale fills the view, and minZoom is set so that zooming out can
                // reach the fit-inside size. Example: view 1080x1920 and drawable 2000x1000 give
                // scaleX 0.54 and scaleY 1.92, so fitting inside uses 0.54 and leaves 1920 - 540 =
                // 1380 px of spare height.
                if (fitCenter) {
                    scale = Math.min(scaleX, scaleY);
                    AppUtils.logDebug("TouchIV", "fitcenter " + scale);
                } else {
                    scale = Math.max(scaleX, scaleY);
                    minZoom = Math.min(scaleX, scaleY) / scale;
                    maxZoom = 3;
                    AppUtils.logDebug("TouchIV", "centercrop " + scale + " min " + minZoom + " max " + maxZoom);
                }
                matrix.setScale(scale, scale);

                // Half of the spare space on each axis goes on each side to centre the image; in
                // the example that is 690 px above and below, so posY becomes 690 and the content
                // is 1080x540.
                float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
                float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);

                redundantYSpace /= 2f;
                redundantXSpace /= 2f;

                matrix.postTranslate(redundantXSpace, redundantYSpace);
                if (currentZoom == 1) {
                    posX = redundantXSpace;
                    posY = redundantYSpace;
                }
                contentWidth = viewWidth - 2 * redundantXSpace;
                contentHeight = viewHeight - 2 * redundantYSpace;
                AppUtils.logDebug("TouchIV", "Calculated ImagePosition " + (int) posX + " " + (int) posY + " " + (int) contentWidth + " " + (int) contentHeight);
                setImageMatrix(matrix);
            }
            // Runs even when the fit is skipped, so a zoomed or dragged image is clamped to the
            // new view size.
            fixTranslate();
        }
    }

    /**
     * When false, handleTouch does nothing and TouchListener returns false, so the view's own
     * touch handling and clicks take over.
     */
    public void setMovement(boolean move){
        movementEnabled = move;
    }

    private static class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private WeakReference<TouchImageView> ref;
        public ScaleListener(TouchImageView iv) {
            ref = new WeakReference<>(iv);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ref.get().touchMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            TouchImageView tiv = ref.get();

            float mScaleFactor = detector.getScaleFactor();
            float origScale = tiv.currentZoom;
            // The zoom is multiplied by the pinch factor and then clamped, and the factor is
            // recomputed so the matrix changes by exactly the clamped amount. Example: zoom 4.5
            // and factor 1.2 give 5.4, which is clamped to 5 with a factor of 5 / 4.5, about 1.11.
            tiv.currentZoom *= mScaleFactor;

            if (tiv.currentZoom > tiv.maxZoom) {
                tiv.currentZoom = tiv.maxZoom;
                mScaleFactor = tiv.maxZoom / origScale;
            } else if (tiv.currentZoom < tiv.minZoom) {
                tiv.currentZoom = tiv.minZoom;
                mScaleFactor = tiv.minZoom / origScale;
            }
            AppUtils.logDebug("TouchIV", "scale factor " + tiv.currentZoom);

            // While the zoomed content fits the view on either axis, it scales about the view
            // centre; only content larger than the view on both axes follows the fingers' focus.
            if (tiv.contentWidth * tiv.currentZoom <= tiv.viewWidth
                    || tiv.contentHeight * tiv.currentZoom <= tiv.viewHeight)
                tiv.matrix.postScale(mScaleFactor, mScaleFactor, tiv.viewWidth / 2, tiv.viewHeight / 2);
            else
                tiv.matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

            tiv.fixTranslate();
            return true;
        }

    }

}
