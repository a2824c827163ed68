/*
 * Draws a dashed, semi-transparent white frame around a caller-supplied rectangle, with optional
 * remove and edit icons centred on its top-left and top-right corners, and tests touch events
 * against that frame and the remove icon. Callers set the rectangle with setImageRect, turn
 * drawing on and off with show and hide, and then pass MotionEvents to isOnBorder and isCloseHit.
 * Both tests read the same imageRect and icon geometry that onDraw uses, so the touch areas match
 * what is drawn.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obvotra.components.R;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.utils.AppUtils;

public class SelectionCloseView extends ImageView{
    private RectF imageRect = new RectF(); //contains the rect of the image view
    private boolean removeIcon = false; //indicates whether the remove icon is shown
    private boolean editIcon = false;

    /**
     * Stroke paint for the frame: white at alpha 180, with dashes of 10 drawn and 20 skipped.
     */
    Paint paint = new Paint();
    private boolean visible = true;
    private boolean enabled = true;

    /**
     * The icon bitmaps are loaded only by the context-only constructor and by the boolean
     * constructors that chain to it.
     */
    private Bitmap removeBitmap;
    private Bitmap editBitmap;
    public int mode = 0;

    public SelectionCloseView(Context context) {
        super(context);
        paint.setARGB(180, 255, 255, 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppUtils.dpToPx(context, 2));
        paint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
        removeBitmap = GlideHelper.loadBitmapResource(context, R.drawable.remove_btn);
        editBitmap =  GlideHelper.loadBitmapResource(context, R.drawable.edit_btn);
    }

    public SelectionCloseView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        paint.setARGB(180, 255, 255, 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
    }

    public SelectionCloseView(Context context, boolean remove_icon) {
        this(context);
        this.removeIcon = remove_icon;
    }

    public SelectionCloseView(Context context, boolean remove_icon, boolean edit_icon) {
        this(context);
        this.removeIcon = remove_icon;
        this.editIcon = edit_icon;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(enabled && visible){
            // The frame and icons are drawn before super.onDraw, so the view's own image is
            // painted over them. Each icon's top-left corner is offset by half its size so that
            // the icon is centred on the frame's corner.
            canvas.drawRoundRect(imageRect, 10f, 10f, paint);
            if(removeIcon){
                canvas.drawBitmap(removeBitmap, imageRect.left-removeBitmap.getWidth()/2, imageRect.top-removeBitmap.getHeight()/2, null);
            }
            if(editIcon){
                canvas.drawBitmap(editBitmap, imageRect.right-editBitmap.getWidth()/2, imageRect.top-editBitmap.getHeight()/2, null);
            }
        }
        super.onDraw(canvas);
    }

    public void setImageRect(RectF rect){
        // Stores the caller's RectF itself, so later changes to that object move the frame and the
        // hit areas; no invalidate is issued here.
        this.imageRect = rect;
    }

    public void show(){
        if(!visible){
            this.visible = true;
            this.invalidate();
        }
    }

    public void hide(){
        if(visible){
            this.visible = false;
            this.invalidate();
        }
    }


    public boolean  isOnBorder(MotionEvent event){
    	boolean res = false;
    	try{
    		// The hit band is 10 pixels on each side of the frame edge: a point counts when it is
    		// inside the outer rect but not the inner one. For imageRect (100,100,300,200), outer
    		// is (90,90,310,210) and inner is (110,110,290,190), so (95,150) hits and (150,150)
    		// does not. Any exception leaves the result false.
    		RectF r_out = new RectF(imageRect.left-10, imageRect.top-10, imageRect.right + 10


    				, imageRect.bottom + 10);
        RectF r_in = new RectF(imageRect.left+10, imageRect.top+10, imageRect.right
        - 10, imageRect.bottom - 10);
        float x = event.getX(),
        y = event.getY();

        AppUtils.logDebug("lookingfortheborder", "me x "+event.getX()+" y"+event.getY());
        AppUtils.logDebug("lookingfortheborder", "out rect "+r_out.left+" "+r_out.top+" "+r_out.right+" "+r_out.bottom);
        AppUtils.logDebug("lookingfortheborder", "in rect "+r_in.left+" "+r_in.top+" "+r_in.right+" "+r_in.bottom);

        if (r_out.contains(x, y) && !r_in.contains(x, y)){
            AppUtils.logDebug("SelectionCloseView","HIT BORDER!!!!!!");
    	}
        res = (r_out.contains(x, y) && !r_in.contains(x, y));
    	}catch (Exception e){}
    	return res;
    }

    public boolean isCloseHit(MotionEvent event){
    	boolean closed = false;
    	try{
        // With no remove icon, or with the view hidden, there is never a hit. The close rect
        // matches where onDraw places the icon: a 40x40 bitmap at corner (100,100) gives
        // (80,80,120,120).
        if(!removeIcon || !visible)
            return closed;
        RectF closeRect = new RectF();
        float left = imageRect.left - removeBitmap.getWidth()/2;
        float top  = imageRect.top - removeBitmap.getHeight()/2;
        float right = left + removeBitmap.getWidth();
        float bottom = top + removeBitmap.getHeight();
        closeRect.set(left, top, right, bottom);
        AppUtils.logDebug("lookingfortheclosebutton", "me x "+event.getX()+" y"+event.getY()+" close rect "+left+" "+top+" "+right+" "+bottom);
        if(closeRect.contains(event.getX(), event.getY())){
            AppUtils.logDebug("SelectionCloseView", "HIT CLOSE!!!!!!");
        }
        closed = closeRect.contains(event.getX(), event.getY());
    	}catch (Exception e) {
		}

        return closed;
    }

}
