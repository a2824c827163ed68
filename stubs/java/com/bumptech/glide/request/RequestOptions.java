package com.bumptech.glide.request;

import android.content.Context;

import com.bumptech.glide.g.c_2;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.b.h;

/**
 * Glide replacement: RequestOptions with the shrunk members the app calls. Each setter changes
 * these options and returns them.
 */
public class RequestOptions {

    public static final int NO_TRANSFORM = 0;
    public static final int FIT_CENTER = 1;
    public static final int CENTER_CROP = 2;

    public h diskCacheStrategy = h.a;
    public c_2 signature;
    public int placeholder;
    public int transform = NO_TRANSFORM;
    public boolean animate = true;
    public int encodeQuality = 90;
    public DecodeFormat format;
    public int overrideWidth;
    public int overrideHeight;

    /** diskCacheStrategyOf. */
    public static RequestOptions b(h strategy) {
        RequestOptions options = new RequestOptions();
        options.diskCacheStrategy = strategy;
        return options;
    }

    /** signatureOf. */
    public static RequestOptions b(c_2 signature) {
        return new RequestOptions().a(signature);
    }

    /** fitCenterTransform: scaled to fit inside the target, aspect kept. */
    public static RequestOptions f(Context context) {
        RequestOptions options = new RequestOptions();
        options.transform = FIT_CENTER;
        return options;
    }

    /** placeholderOf. */
    public static RequestOptions c(int resourceId) {
        return new RequestOptions().a(resourceId);
    }

    /** placeholder: shown while loading and on failure. */
    public RequestOptions a(int resourceId) {
        placeholder = resourceId;
        return this;
    }

    /** centerCrop: scaled to fill the target, the overflow cut off. */
    public RequestOptions b(Context context) {
        transform = CENTER_CROP;
        return this;
    }

    /** dontAnimate: no transition when the image arrives. */
    public RequestOptions e() {
        animate = false;
        return this;
    }

    /** dontTransform: the decoded image as it is. */
    public RequestOptions f() {
        transform = NO_TRANSFORM;
        return this;
    }

    /**
     * encodeQuality (0-100) for re-encoded cache entries. This replacement's disk cache keeps the
     * fetched bytes as they came, so it re-encodes nothing.
     */
    public RequestOptions b(int quality) {
        encodeQuality = quality;
        return this;
    }

    /** format. */
    public RequestOptions a(DecodeFormat format) {
        this.format = format;
        return this;
    }

    /** signature. */
    public RequestOptions a(c_2 signature) {
        this.signature = signature;
        return this;
    }

    /** override: decode for this size instead of the target's. */
    public RequestOptions a(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return this;
    }
}
