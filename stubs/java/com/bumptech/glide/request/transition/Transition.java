package com.bumptech.glide.request.transition;

import android.widget.ImageView;

/**
 * Glide replacement: how a loaded resource appears in its view.
 */
public interface Transition<R> {

    /** Shows current in view; false leaves that to the target. */
    boolean transition(R current, ImageView view);
}
