/*
 * Shows an indeterminate progress spinner until a bitmap arrives, then hides the spinner and shows
 * the bitmap in a child ImageView. init builds both children, the image methods are forwarded to
 * that child, and clear releases the bitmap and drops the child references.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class SpinnerLoaderImageView extends LoaderImageView {

    private ProgressBar spinner;
    private ImageView image;
    private Context context;

    public SpinnerLoaderImageView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init(context);
    }

    @Override
    public void init(Context context2){
        context = context2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        image = new ImageView(context);
        // The spinner is 50 by 50 pixels and centred. The image child is added after it, so the
        // image is drawn above the spinner.
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(50,50);
        spinnerParams.gravity = Gravity.CENTER;
        spinner = new ProgressBar(context);
        spinner.setLayoutParams(spinnerParams);
        spinner.setIndeterminate(true);
        this.addView(spinner);
        this.addView(image);
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        if(spinner!=null) {
            // Set to GONE rather than INVISIBLE so it takes no layout space; nothing shown here
            // makes it visible again.
            spinner.setVisibility(View.GONE);
        }
        image.setImageBitmap(bmp);
        image.setVisibility(View.VISIBLE);
    }

    @Override
    public void setImageResource(int resId) {
        image.setImageResource(resId);
    }

    @Override
    public Drawable getDrawable() {
        return image.getDrawable();
    }

    @Override
    public void setAlpha(int alpha) {
        image.setAlpha(alpha);
    }

    @Override
    public void clear(){
        // Only a BitmapDrawable's bitmap is recycled; other drawables are left alone. Once the
        // fields are nulled, the image methods would dereference a null image, so the view must
        // not be used after clear.
        Bitmap bmp = null;
        BitmapDrawable drawable = null;
        if(image != null && image.getDrawable() instanceof BitmapDrawable){
            drawable = (BitmapDrawable)image.getDrawable();
        }
        if(drawable != null){
            bmp = drawable.getBitmap();
        }

        if(bmp != null){
            bmp.recycle();
        }
        image = null;
        spinner = null;
        context = null;
    }
}
