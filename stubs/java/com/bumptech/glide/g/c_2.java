package com.bumptech.glide.g;

/**
 * Glide replacement: ObjectKey under the shrunk name the app calls. A signature that is part of
 * a load's memory cache key, so a new value loads the image again.
 */
public final class c_2 {

    private final Object object;

    public c_2(Object object) {
        this.object = object;
    }

    /**
     * There is no equals or hashCode here, unlike Glide's ObjectKey, so two keys over the same
     * object compare unequal.
     */
    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
