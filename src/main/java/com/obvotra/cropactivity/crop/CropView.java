/*
 * Draws a bitmap fitted inside the view with a frame shadow, shading outside the crop,
 * rule-of-thirds lines and handles, and lets a single-finger drag move the crop edges. CropBox
 * keeps the crop in image pixels. onDraw builds screenMatrix (image to screen) and its inverse,
 * which onTouchEvent uses to turn touches into image coordinates before passing movement deltas to
 * CropBox. setPhoto, a size change and a fresh CropBox all drop the matrices, and the next draw
 * rebuilds them, so touches do nothing until such a draw has run. getCrop and getPhoto read the
 * result back from the CropBox.
 */
package com.obvotra.cropactivity.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.obvotra.cropactivity.R;

public class CropView extends View {

    /**
     * MOVE lasts from a touch down that began while NONE until the matching up.
     */
    private enum TouchState {
        NONE, MOVE
    }
    /**
     * Reused on every draw: imageBounds is the photo in image pixels, viewBounds is the inset
     * drawing area, and the two screen rects are the image and the crop mapped to screen.
     */
    private RectF imageBounds = new RectF();
    private RectF viewBounds = new RectF();
    private RectF imageScreenRect = new RectF();
    private RectF cropScreenRect = new RectF();
    private Rect shadowBounds = new Rect();
    private Paint bitmapPaint = new Paint();
    private Drawable cropHandle;

    private int cropHandleSize;
    /**
     * Holds the crop in image coordinates; null after setPhoto until the next draw, which rebuilds
     * it covering the whole photo.
     */
    private CropBox cropBox = null;

    private Bitmap photo;
    private NinePatchDrawable shadowDrawable;

    private int rotation = 0;
    private boolean edgeGrabbed = false;

    /**
     * Image-to-screen and screen-to-image transforms, built together in onDraw; while either is
     * null, single-finger touches are ignored and the next draw rebuilds them.
     */
    private Matrix screenMatrix = null;
    private Matrix inverseMatrix = null;
    private boolean needsReset = false;
    /**
     * Last accepted touch point, in image coordinates after the inverse mapping.
     */
    private float lastX = 0;
    private float lastY = 0;
    private float wpSelectorX = 0;
    private float wpSelectorY = 0;
    private boolean showWpSelector = false;

    /**
     * Defaults only; setup replaces all nine of these values from resources.
     */
    private int shadowMargin = 15;
    private int previewMargin = 32;
    private int shadowColor = 0xCF000000;
    private int shadowWpColor = 0x5f000000;
    private int wpMarkersColor = Integer.MAX_VALUE;
    private int minCropSide = 90;
    private int touchTolerance = 40;
    private float dashLength = 20;
    private float offLength = 10;

    private static final float MIN_ZOOM = 0.2f;
    private static final float MAX_ZOOM = 5;
    private ScaleGestureDetector scaleDetector;
    /**
     * Pinch scale relative to lastCrop; reset to 1 on each touch down and kept between MIN_ZOOM
     * and MAX_ZOOM.
     */
    private float scaleFactor = 1;
    /**
     * Crop captured at touch down, which ScaleListener passes to scaleCrop together with the
     * accumulated factor.
     */
    private RectF lastCrop;
    /**
     * Pinch handling runs only when this is nonzero and more than one pointer is down.
     */
    private int zoomEnabled = 0; //not enabled

    private TouchState touchState = TouchState.NONE;

    public CropView(Context context) {
        super(context);
        setup(context);
    }

    public CropView(Context context, AttributeSet attrs){
        super(context, attrs);
        setup(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context){
        Resources rsc = context.getResources();

        // The shadow resource must be a nine-patch, or this cast throws ClassCastException.
        shadowDrawable = (NinePatchDrawable)rsc.getDrawable(R.drawable.geometry_shadow);
        cropHandle = rsc.getDrawable(R.drawable.camera_crop);

        // These sizes are screen pixels; onDraw converts minCropSide and touchTolerance to image
        // units once the matrices exist.
        cropHandleSize = (int)rsc.getDimension(R.dimen.crop_indicator_size);
        shadowMargin = (int)rsc.getDimension(R.dimen.shadow_margin);
        previewMargin = (int)rsc.getDimension(R.dimen.preview_margin);
        minCropSide = (int)rsc.getDimension(R.dimen.crop_min_side);
        touchTolerance = (int)rsc.getDimension(R.dimen.crop_touch_tolerance);

        shadowColor = rsc.getColor(R.color.crop_shadow_color);
        shadowWpColor = rsc.getColor(R.color.crop_shadow_wp_color);
        wpMarkersColor = rsc.getColor(R.color.crop_wp_markers);

        dashLength = rsc.getDimension(R.dimen.wp_selector_dash_length);
        offLength = rsc.getDimension(R.dimen.wp_selector_off_length);

        //zoom
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Shows the photo to crop; the next draw fits it in the view with a crop covering all of it.
     * The matrices are dropped too, so touches before that draw are ignored.
     */
    public void setPhoto(Bitmap bitmap){
        photo = bitmap;
        cropBox = null;
        resetMatrices();
    }

    /**
     * get crop
     * @return the crop RectF
     */
    public RectF getCrop(){
        // cropBox is null until a draw has run after setPhoto, so callers must wait for that draw.
        return cropBox.getCrop();
    }

    /**
     * get background photo
     * @return background RectF
     */
    public RectF getPhoto(){
        // Same precondition as getCrop: a draw must have built cropBox.
        return cropBox.getPhoto();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        Log.d("CropView","MotionEvent: "+event.getActionMasked());
        switch(event.getActionMasked()){
            case (MotionEvent.ACTION_DOWN):
                // Runs on every touch down before the branch below, so a pinch always starts from
                // factor 1 and from the crop as it stood at that moment.
                scaleFactor = 1;
                if (cropBox != null){
                    lastCrop = cropBox.getCrop();
                    Log.d("CropView", "Action Down crop: left: " + lastCrop.left + ", top: " + lastCrop.top + ", right: " + lastCrop.right + ", bottom: " + lastCrop.bottom);
                }
                break;
        }

        // More than one pointer with zoom enabled goes only to the scale detector. Otherwise the
        // touch is handled as a drag, and only once both matrices exist.
        if ((event.getPointerCount() > 1) && (zoomEnabled != 0)) {
            // Let the ScaleGestureDetector inspect all events.
            scaleDetector.onTouchEvent(event);
        } else if ((screenMatrix != null) && (inverseMatrix != null)) {
            float[] touch = new float[]{x, y};
            // Touches are converted to image coordinates, the same space CropBox works in.
            inverseMatrix.mapPoints(touch);
            x = touch[0];
            y = touch[1];

            switch (event.getActionMasked()) {
                case (MotionEvent.ACTION_DOWN):
                    if (touchState == TouchState.NONE) {
                        // selectEdgesAt tries to pick edges near the point within the touch
                        // tolerance; if it picks none, selectEdges(16) is called and its result is
                        // stored in edgeGrabbed.
                        if (!cropBox.selectEdgesAt(x, y)) {
                            edgeGrabbed = cropBox.selectEdges(16);
                        }
                        lastX = x;
                        lastY = y;
                        touchState = TouchState.MOVE;
                    }
                    break;
                case (MotionEvent.ACTION_MOVE):
                    if (touchState == TouchState.MOVE) {
                        float dx = x - lastX;
                        float dy = y - lastY;
                        // A step larger than 100 screen pixels on either axis is dropped, and
                        // lastX/lastY are left unchanged. The next move is then measured from the
                        // last accepted point, so a sudden jump does not move the crop.
                        float maxStep = inverseMatrix.mapRadius(100);
                        if ((Math.abs(dx) <= maxStep) && (Math.abs(dy) <= maxStep)) {
                            cropBox.moveSelection(dx, dy);
                            lastX = x;
                            lastY = y;
                        }
                    }
                    break;
                case (MotionEvent.ACTION_UP):
                    if (touchState == TouchState.MOVE) {
                        // Release resets touchState to NONE, which the next touch down requires
                        // before it selects edges again.
                        cropBox.selectEdges(0);
                        edgeGrabbed = false;
                        lastX = x;
                        lastY = y;
                        touchState = TouchState.NONE;
                    }
                    break;
            }
            //force a cropscreenrect update
            invalidate();
        }
        // Always true, so the view keeps receiving the rest of each gesture, even while the
        // matrices are missing.
        return true;
    }

    /**
     * Used when onDraw builds a fresh CropBox. It clears the rotation and drag state and drops the
     * matrices so they are rebuilt for the new box.
     */
    private void resetState(){
        touchState = TouchState.NONE;
        cropBox = null;
        rotation = 0;
        edgeGrabbed = false;
        resetMatrices();
    }

    private void resetMatrices(){
        screenMatrix = null;
        inverseMatrix = null;
        //we need to force a redraw to recalculate the matrix
        invalidate();
    }

    /**
     * Rotates the low length bits of i left by amt and keeps the higher bits. With i=0b0001,
     * amt=1, length=4: left=0, right=0b0010, result 0b0010. With i=0b1000 the bit wraps round to
     * 0b0001. An amt that is a multiple of length leaves i unchanged.
     */
    private int rotateBits(int i, int amt, int length){
        int mask = (1 << length) - 1;
        int rotBits = i & mask;
        int newRot = amt % length;
        int left = rotBits >> (length - newRot);
        int right = (rotBits << newRot) & mask;
        int retBits = i & ~mask;
        return retBits | right | left;
    }

    /**
     * Turns the selected-edge bits by one 4-bit position per quarter turn, so the drawn handles
     * follow the display rotation; any constrained rotation other than 90, 180 or 270 leaves them
     * as they are.
     */
    private int rotateEdges(int edgeBits, float rotation){
        int rot = RotationUtil.constrainedRotation(rotation);
        switch(rot){
            case 90:
                edgeBits = rotateBits(edgeBits, 1, 4);
                break;
            case 180:
                edgeBits = rotateBits(edgeBits, 2, 4);
                break;
            case 270:
                edgeBits = rotateBits(edgeBits, 3, 4);
                break;
        }
        return edgeBits;
    }
    /**
     * A new size needs new screen and touch matrices, which the next draw builds.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        needsReset = true;
    }

    @Override
    public void onDraw(final Canvas canvas){
        // Paints and the dash effect are allocated on every draw. The dash pattern is dashLength
        // on and dashLength + offLength off, so 20 and 10 give 20 on and 30 off.
        Paint paint = new Paint();
        Paint wpPaint = new Paint();
        DashPathEffect dashpath = new DashPathEffect (new float[] {dashLength, dashLength +offLength}, 0);

        // Nothing is drawn until setPhoto has supplied a bitmap.
        if (photo != null){

            if (needsReset){
                needsReset = false;
                // resetMatrices also calls invalidate, so another draw follows; this draw still
                // rebuilds the matrices below.
                resetMatrices();
            }

            // getWidth can be 0 before layout, so the canvas size is used instead. The bounds are
            // then inset by previewMargin on every side, so a 1080x1920 view with margin 32 draws
            // within 1016x1856.
            if (getWidth() > 0){
                viewBounds.set(0,0,getWidth(),getHeight());
            } else {
                viewBounds.set(0,0,canvas.getWidth(),canvas.getHeight());
            }

            imageBounds.set(0,0,photo.getWidth(), photo.getHeight());

            //inset view to make room for handles
            viewBounds.inset(previewMargin, previewMargin);

            // A new box starts with crop and photo both equal to the whole image and rotation 0.
            // resetState runs first and drops the matrices so they are rebuilt for this box.
            if (cropBox == null){
                //fresh build
                resetState();
                cropBox = new CropBox(imageBounds, imageBounds, 0);
            }

            if ((screenMatrix == null) || (inverseMatrix == null)){
                //calculate screen matrix
                screenMatrix = new Matrix();
                screenMatrix.reset();
                // On failure one matrix is left null and the draw ends before the photo is drawn;
                // touches stay ignored until a later draw builds both.
                if (!CropDrawer.setImageToScreenMatrix(screenMatrix, imageBounds, viewBounds, rotation)){
                    Log.w("CropView","failed to get screen matrix");
                    screenMatrix = null;
                    return;
                }
                //calculate unscreen matrix
                inverseMatrix = new Matrix();
                inverseMatrix.reset();
                // The inverse also converts screen sizes to image units below: with the photo
                // shown at half size, minCropSide 90 becomes 180 image pixels.
                if (!screenMatrix.invert(inverseMatrix)){
                    Log.w("CropView", "could not invert display matrix");
                    inverseMatrix = null;
                    return;
                }

                //set minimum crop size in canonical terms
                cropBox.setMinimumSide(inverseMatrix.mapRadius(minCropSide));

                //set the edge tolerance in canonical terms
                cropBox.setTouchTolerance(inverseMatrix.mapRadius(touchTolerance));
            }

            //get on screen image rectangle coordinates
            imageScreenRect.set(imageBounds);
            // mapRect returns true only while the mapped rectangle stays axis-aligned; otherwise
            // the frame shadow is skipped.
            if(screenMatrix.mapRect(imageScreenRect)){

                //prepare frame shadow
                //first set shadow rectangle - shadow edges are shadowMargin pixels around the image
                //on screen radius
                int radius = (int)screenMatrix.mapRadius(shadowMargin);
                // shadowMargin is scaled by the image-to-screen matrix, so a margin of 15 at half
                // size gives a radius of 7 after truncation. roundOut widens the image rect to
                // whole pixels before that radius is added on each side.
                imageScreenRect.roundOut(shadowBounds);
                shadowBounds.set(shadowBounds.left - radius, shadowBounds.top - radius,
                        shadowBounds.right + radius, shadowBounds.bottom + radius);

                shadowDrawable.setBounds(shadowBounds);
                shadowDrawable.draw(canvas);

            }

            //draw photo
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);

            // Drawn after the frame shadow, so the photo covers the middle of it.
            canvas.drawBitmap(photo, screenMatrix, bitmapPaint);

            //get on screen crop rectangle coordinates
            cropBox.getCropBounds(cropScreenRect);
            // The crop overlays, shading, thirds, outline or selector, and handles, are drawn only
            // when the mapped crop stays axis-aligned.
            if(screenMatrix.mapRect(cropScreenRect)){

                paint.setColor(shadowColor);
                paint.setStyle(Paint.Style.FILL);
                //draw shadow
                CropDrawer.drawShadows(canvas, paint, cropScreenRect, imageScreenRect);

                // thirds
                CropDrawer.drawRuleOfThirds(canvas, cropScreenRect);
                // With showWpSelector set, the dashed wallpaper selector replaces the plain
                // outline, and paint is reused with shadowWpColor.
                if (!showWpSelector) {
                    CropDrawer.drawCropRect(canvas, cropScreenRect);
                } else {
                    // if show selector, then show wallpaper selector
                    wpPaint.setColor(wpMarkersColor);
                    wpPaint.setStrokeWidth(3);
                    wpPaint.setStyle(Paint.Style.STROKE);
                    wpPaint.setPathEffect(dashpath);

                    paint.setColor(shadowWpColor);

                    CropDrawer.drawWallpaperSelector(canvas, cropScreenRect, wpSelectorX, wpSelectorY, wpPaint, paint);
                }

                //draw handle
                CropDrawer.drawIndicators(canvas,
                        cropHandle,
                        cropHandleSize,
                        cropScreenRect,
                        cropBox.getHandleMode(),
                        rotateEdges(cropBox.getSelectedEdges(), rotation));
            }
        }
    }

    /**
     * Multiplies each pinch step into scaleFactor and rescales the crop from lastCrop. Pinch steps
     * of 2x and then 3x give 6, which is clamped to MAX_ZOOM, 5.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));

            Log.d("CropView", "ScaleListener mScaleFactor: "+scaleFactor);

            // Relies on cropBox and lastCrop having been set at touch down; each step rescales
            // that snapshot rather than the previous result.
            cropBox.scaleCrop(scaleFactor, lastCrop);

            invalidate();
            return true;
        }
    }
}
