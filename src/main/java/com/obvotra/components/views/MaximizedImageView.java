/*
 * Scales its drawable with a matrix during measure so the drawable fits the view with its aspect
 * ratio kept, and centers it. It records the fitted image's offset and size for getImagePosition
 * and gives an optional overlay background the same centered size. The fit reruns only when the
 * measured size changes to a nonzero value. It is skipped while savedScale differs from 1, unless
 * needsRelayout is set. A missing or zero-sized drawable resets the stored previous size, so the
 * next measure tries again.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvotra.components.utils.AppUtils;

/**
 * Image view that fits its drawable inside the view, keeping its aspect ratio
 */
public class MaximizedImageView extends ImageView {

    Matrix matrix;
    int viewWidth=0,viewHeight=0;
    int previousWidth, previousHeight;
    float[] values;
    private float offsetX, offsetY;
    protected float imageWidth, imageHeight;
    private View overlayBg;
    int mode = 0;

    PointF lastPoint = new PointF();
    PointF startPoint = new PointF();
    float minScale = 1f;
    float maxScale = 5f;
    float savedScale = 1f;
    private boolean needsRelayout = false;

    private FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(0, 0);

    public MaximizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMatrix();
    }

    private void initMatrix() {
        matrix = new Matrix();
        values = new float[9];
        // setImageMatrix takes effect only under the MATRIX scale type.
        setImageMatrix(matrix);
        setScaleType(ImageView.ScaleType.MATRIX);

    }

    /**
     * Get the image dimensions in the views coordinates (pixels)
     * 0=X of the top left
     * 1=Y of the top left
     * 2=width
     * 3=height
     * @return offset and size of the image
     */
    public int[] getImagePosition()
    {
        // Offsets and size are truncated to whole pixels.
        int[] returnArray={(int)offsetX,(int)offsetY,(int)imageWidth,(int)imageHeight};
        return returnArray;
    }

    /**
     * Fits and centers the drawable in the measured view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setScaleType(ScaleType.MATRIX);

        AppUtils.logDebug("MaxIV", "ScaleType " + getScaleType());
        if (getScaleType() != ScaleType.MATRIX) {
            AppUtils.logDebug("MaxIV", "Not MATRIX ScaleType imageview");
            return;
        }
        // Uses the spec sizes rather than the measured dimensions.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Rescales image when the view size changes
        if ((previousWidth != viewWidth || previousHeight != viewHeight)
                && ( viewWidth != 0 && viewHeight != 0)) {
            previousHeight = viewHeight;
            previousWidth = viewWidth;

            AppUtils.logDebug("MaxIV", "onmeasure savescale " + savedScale + " restart " + needsRelayout);

            // The previous size is already updated at this point, so returning here skips the fit
            // for this size entirely.
            if (savedScale != 1f && !needsRelayout)
                return;
            needsRelayout = false;

            Drawable drawable = getDrawable();

            AppUtils.logDebug("MaxIV", "onmeasure drawable conditions");

            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                // Clearing the stored size lets the next measure retry, even when the view size
                // hasn't changed.
                previousWidth = 0;
                previousHeight = 0;
                return;
            }

            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();
            float scaleX = (float) viewWidth / (float) bmWidth;
            float scaleY = (float) viewHeight / (float) bmHeight;

            // Fits the drawable to the screen, but without changing its aspect ratio.
            float scale = Math.min(scaleX, scaleY);
            // Example: a 1080×1920 view and a 500×1000 drawable give scaleX 2.16 and scaleY 1.92.
            // The smaller value, 1.92, yields a 960×1920 image.
            matrix.setScale(scale, scale);

            // Center the image
            float redundantYSpace = (float) viewHeight
                    - (scale * (float) bmHeight);
            float redundantXSpace = (float) viewWidth
                    - (scale * (float) bmWidth);

            redundantYSpace /= (float) 2;
            // The leftover space is split evenly. In the example, 120 px across gives 60 on each
            // side and 0 vertically.
            redundantXSpace /= (float) 2;

            matrix.postTranslate(redundantXSpace, redundantYSpace);

            // The offsets are only refreshed at the unscaled level.
            if(savedScale==1f){
                offsetX = redundantXSpace;
                offsetY = redundantYSpace;
            }
            // Equals scale times the drawable size, which is 960×1920 in the example.
            imageWidth = viewWidth - 2 * redundantXSpace;
            imageHeight = viewHeight - 2 * redundantYSpace;

            setImageMatrix(matrix);
            setAdjustViewBounds(true);

            AppUtils.logDebug("MaxIV", "onmeasure finish");
            if(overlayBg!=null) {
                AppUtils.logDebug("MaxIV", "onmeasure enter to bg config");
                // The same params object is reused on every fit, set to the fitted image size and
                // centered.
                overlayParams.gravity = Gravity.CENTER;
                overlayParams.width = (int)imageWidth;
                overlayParams.height = (int)imageHeight;
                overlayBg.setLayoutParams(overlayParams);
                overlayBg.setVisibility(View.VISIBLE);

                overlayBg.postInvalidate();
            }
        }
    }

    public void setOverlayBg(View v)
    {
        overlayBg = v;
        AppUtils.logDebug("MaxIV", "overlay black bg: " + overlayBg);
    }

}
