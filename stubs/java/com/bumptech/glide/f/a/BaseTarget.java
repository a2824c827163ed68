package com.bumptech.glide.f.a;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

/**
 * Glide replacement: what a load delivers into. a(resource, transition) is onResourceReady and
 * c(errorDrawable) onLoadFailed.
 */
public abstract class BaseTarget<R> {

    public abstract void a(R resource, Transition<? super R> transition);

    public void c(Drawable errorDrawable) {
    }

    /** Called with the placeholder (or null) when the load starts. */
    public void onLoadStarted(Drawable placeholder) {
    }

    /** The size to decode for, Integer.MIN_VALUE for the original size. */
    public abstract int[] getSize(Context context);

    /** What a newer load into the same place replaces: the view for view targets. */
    public Object getKey() {
        return this;
    }
}
