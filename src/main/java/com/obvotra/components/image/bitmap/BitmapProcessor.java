/*
 * Wraps the Bitmap and BitmapFactory calls the app uses so that running out of memory ends in a
 * logged error and a null result. For the creating calls, invalid arguments end the same way.
 * Callers must therefore check for null instead of catching. One shared instance is created lazily
 * on the first getInstance call.
 */
package com.obvotra.components.image.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.obvotra.components.utils.AppUtils;

import java.io.InputStream;

/**
 * Creates and decodes bitmaps in one place: each method gives null, and logs, when memory runs out
 * or the arguments are invalid, instead of throwing.
 */
public class BitmapProcessor {

    private static final String TAG = "BitmapProcessor";

    /**
     * Set once by getInstance, under the class lock.
     */
    private static BitmapProcessor instance = null;

    public static synchronized BitmapProcessor getInstance() {
        if (instance == null) instance = new BitmapProcessor();
        return instance;
    }

    /**
     * A copy of the view's drawing cache; the view is drawn into a new bitmap when it has no cache
     * (the cache is null when it would be too large).
     */
    public Bitmap getViewBitmap(View v) {
        try {
            Bitmap cache = v.getDrawingCache();
            // The copy belongs to the caller and does not change when the view redraws or drops
            // its cache.
            if (cache != null) return cache.copy(Bitmap.Config.ARGB_8888, false);
            // A view that has not been laid out has a width or height of 0, which makes
            // createBitmap throw IllegalArgumentException and this method return null.
            Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bitmap));
            return bitmap;
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            AppUtils.logErrorWithThrowable(TAG, "View bitmap failed", e);
            return null;
        }
    }

    public Bitmap createBitmap(Bitmap source, int x, int y, int w, int h) {
        try {
            // Crops source; a rectangle that does not lie inside source throws
            // IllegalArgumentException, and the method returns null.
            return Bitmap.createBitmap(source, x, y, w, h);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            AppUtils.logErrorWithThrowable(TAG, "Crop failed", e);
            return null;
        }
    }

    public Bitmap createBitmap(int w, int h, Bitmap.Config config) {
        try {
            // Width and height must be positive, or the result is null.
            return Bitmap.createBitmap(w, h, config);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            AppUtils.logErrorWithThrowable(TAG, "Create failed", e);
            return null;
        }
    }

    public Bitmap createBitmap(Bitmap source, int x, int y, int w, int h, Matrix m, boolean filter) {
        try {
            // Applies the matrix to the source rectangle; filter smooths the result when it is
            // scaled or rotated.
            return Bitmap.createBitmap(source, x, y, w, h, m, filter);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            AppUtils.logErrorWithThrowable(TAG, "Transform failed", e);
            return null;
        }
    }

    public Bitmap createScaledBitmap(Bitmap source, int w, int h, boolean filter) {
        try {
            // A zero or negative target size throws, and the method returns null.
            return Bitmap.createScaledBitmap(source, w, h, filter);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            AppUtils.logErrorWithThrowable(TAG, "Scale failed", e);
            return null;
        }
    }

    public Bitmap decodeStream(InputStream is, BitmapFactory.Options options) {
        try {
            // Also null when the stream holds no decodable image. With inJustDecodeBounds set in
            // options, null is the normal result and only the sizes in options are filled in.
            return BitmapFactory.decodeStream(is, null, options);
        } catch (OutOfMemoryError e) {
            AppUtils.logErrorWithThrowable(TAG, "Decode failed", e);
            return null;
        }
    }

    public Bitmap decodeResource(Resources res, int id) {
        try {
            // Only OutOfMemoryError is caught here; any other failure is left to BitmapFactory.
            return BitmapFactory.decodeResource(res, id);
        } catch (OutOfMemoryError e) {
            AppUtils.logErrorWithThrowable(TAG, "Decode failed", e);
            return null;
        }
    }
}
