/*
 * Stateless helpers for the crop screen. setImageToScreenMatrix builds the mapping from image to
 * view. The draw methods take rectangles already in screen coordinates and paint, in whatever
 * order the caller uses, the shading outside the crop, the thirds guides, the frame, a selector
 * with fixed proportions and the drag handles. drawIndicators reads CropBox's edge bits to choose
 * which handles to show, and drawWallpaperSelector reuses drawShadows with the crop as the outer
 * rectangle.
 */
package com.obvotra.cropactivity.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws the crop overlay in screen coordinates and builds the matrix that fits the photo into the
 * view.
 */
public class CropDrawer {

    /**
     * Sets m to rotate the image by rotation degrees about its centre and fit it, centred, inside
     * view. False when either rectangle is empty.
     */
    public static boolean setImageToScreenMatrix(Matrix m, RectF image, RectF view, int rotation) {
        // An empty rectangle would give a zero or infinite scale, so m is left untouched.
        if (image.isEmpty() || view.isEmpty()) return false;
        RectF rotated = new RectF(image);
        // Mapping the image through the rotation gives its rotated bounds: a 400 x 300 image at 90
        // degrees becomes 300 x 400.
        m.setRotate(rotation, image.centerX(), image.centerY());
        m.mapRect(rotated);
        // The smaller ratio makes the whole rotated image fit: 300 x 400 in a 600 x 600 view gives
        // min(2, 1.5) = 1.5, which leaves bars at the sides.
        float scale = Math.min(view.width() / rotated.width(), view.height() / rotated.height());
        // The post calls are appended after the rotation, so the order is: rotate, move the
        // rotated centre to the origin, scale, then move that centre to the view's centre.
        m.postTranslate(-rotated.centerX(), -rotated.centerY());
        m.postScale(scale, scale);
        m.postTranslate(view.centerX(), view.centerY());
        return true;
    }

    /** Darkens the part of the image outside the crop. */
    public static void drawShadows(Canvas canvas, Paint paint, RectF crop, RectF image) {
        // The top and bottom bands span the full width, and the two side pieces fill only the
        // crop's height, so no area is shaded twice.
        canvas.drawRect(image.left, image.top, image.right, crop.top, paint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, paint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, paint);
    }

    /** Two vertical and two horizontal guides at the thirds of the crop. */
    public static void drawRuleOfThirds(Canvas canvas, RectF crop) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // ARGB colour: white at about half alpha.
        paint.setColor(0x80FFFFFF);
        paint.setStrokeWidth(1);
        // The loop's two passes each draw one vertical and one horizontal line; at a width of 300
        // the vertical lines fall at left + 100 and left + 200.
        float w = crop.width() / 3;
        float h = crop.height() / 3;
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(crop.left + w * i, crop.top, crop.left + w * i, crop.bottom, paint);
            canvas.drawLine(crop.left, crop.top + h * i, crop.right, crop.top + h * i, paint);
        }
    }

    /** The crop's frame. */
    public static void drawCropRect(Canvas canvas, RectF crop) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        // This paint is built here on every call, so the frame is always opaque white and 3 px
        // wide, whatever paints the caller holds.
        paint.setStrokeWidth(3);
        canvas.drawRect(crop, paint);
    }

    /**
     * The wallpaper selector: the largest centred part of the crop with the proportions
     * width:height, framed with markerPaint, the rest of the crop shaded with shadowPaint. A
     * size of 0 selects the whole crop.
     */
    public static void drawWallpaperSelector(Canvas canvas, RectF crop, float width, float height,
                                             Paint markerPaint, Paint shadowPaint) {
        RectF selector = new RectF(crop);
        if (width > 0 && height > 0) {
            // The scale that fits both directions: a 400 x 300 crop with 16:9 gives min(25, 33.3)
            // = 25, so the selector is 400 x 225, centred vertically.
            float scale = Math.min(crop.width() / width, crop.height() / height);
            float w = width * scale;
            float h = height * scale;
            selector.set(crop.centerX() - w / 2, crop.centerY() - h / 2, crop.centerX() + w / 2, crop.centerY() + h / 2);
        }
        // The crop is passed as the outer rectangle, so only the part of the crop outside the
        // selector gets shadowPaint.
        drawShadows(canvas, shadowPaint, selector, crop);
        canvas.drawRect(selector, markerPaint);
    }

    /**
     * Draws the handle at the middle of each edge, or at the corners with a fixed aspect. While
     * edges are being dragged only their handles show.
     */
    public static void drawIndicators(Canvas canvas, Drawable handle, int size, RectF crop,
                                      boolean fixedAspect, int edges) {
        // When nothing is selected, or the whole box is being moved, every handle shows.
        boolean all = edges == CropBox.MOVE_NONE || edges == CropBox.MOVE_BLOCK;
        // With a fixed aspect a handle shows only for an exact corner pair; a single edge such as
        // MOVE_LEFT alone shows no handle.
        if (fixedAspect) {
            if (all || edges == (CropBox.MOVE_LEFT | CropBox.MOVE_TOP)) drawHandle(canvas, handle, size, crop.left, crop.top);
            if (all || edges == (CropBox.MOVE_RIGHT | CropBox.MOVE_TOP)) drawHandle(canvas, handle, size, crop.right, crop.top);
            if (all || edges == (CropBox.MOVE_LEFT | CropBox.MOVE_BOTTOM)) drawHandle(canvas, handle, size, crop.left, crop.bottom);
            if (all || edges == (CropBox.MOVE_RIGHT | CropBox.MOVE_BOTTOM)) drawHandle(canvas, handle, size, crop.right, crop.bottom);
        } else {
            // Edges are tested bit by bit, so a corner selection such as 3 shows both the left and
            // the top handle.
            if (all || (edges & CropBox.MOVE_LEFT) != 0) drawHandle(canvas, handle, size, crop.left, crop.centerY());
            if (all || (edges & CropBox.MOVE_TOP) != 0) drawHandle(canvas, handle, size, crop.centerX(), crop.top);
            if (all || (edges & CropBox.MOVE_RIGHT) != 0) drawHandle(canvas, handle, size, crop.right, crop.centerY());
            if (all || (edges & CropBox.MOVE_BOTTOM) != 0) drawHandle(canvas, handle, size, crop.centerX(), crop.bottom);
        }
    }

    private static void drawHandle(Canvas canvas, Drawable handle, int size, float x, float y) {
        // Centres a size x size square on the point, truncated to whole pixels: x = 10.7 with size
        // 24 gives left = 10 - 12 = -2.
        int left = (int) x - size / 2;
        int top = (int) y - size / 2;
        handle.setBounds(left, top, left + size, top + size);
        handle.draw(canvas);
    }
}
