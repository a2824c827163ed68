package com.bumptech.glide.load.b;

/**
 * Glide replacement: DiskCacheStrategy under the shrunk name the app calls. a keeps fetched
 * files in the disk cache, c fetches afresh and keeps nothing.
 */
public final class h {

    public static final h a = new h(true);
    public static final h c = new h(false);

    public final boolean keepsData;

    private h(boolean keepsData) {
        this.keepsData = keepsData;
    }
}
