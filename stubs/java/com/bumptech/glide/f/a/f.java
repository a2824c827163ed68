package com.bumptech.glide.f.a;

import android.content.Context;

/**
 * Glide replacement: SimpleTarget under the shrunk name the app calls. Hands the resource to the
 * subclass; width and height may be Integer.MIN_VALUE for the original size.
 */
public abstract class f<Z> extends BaseTarget<Z> {

    private final int width;
    private final int height;

    public f(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int[] getSize(Context context) {
        // The size is returned unchecked here, unlike Glide's SimpleTarget, which throws for an
        // invalid width or height.
        return new int[]{width, height};
    }
}
