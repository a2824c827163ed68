package com.bumptech.glide.load;

import android.graphics.Bitmap;

/**
 * Glide replacement: the bitmap format to decode into.
 */
public enum DecodeFormat {
    /**
     * This is the only constant here; Glide also offers PREFER_RGB_565.
     */
    PREFER_ARGB_8888(Bitmap.Config.ARGB_8888);

    public final Bitmap.Config config;

    DecodeFormat(Bitmap.Config config) {
        this.config = config;
    }
}
