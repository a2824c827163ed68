package com.bumptech.glide.f.a;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.request.transition.Transition;

/**
 * Glide replacement: DrawableImageViewTarget under the shrunk name the app calls. Shows the
 * placeholder, the loaded drawable or the error drawable in its ImageView.
 */
public class c_2 extends BaseTarget<Drawable> {

    protected final ImageView view;

    public c_2(ImageView view) {
        this.view = view;
    }

    @Override
    public void a(Drawable resource, Transition<? super Drawable> transition) {
        if (transition == null || !transition.transition(resource, view)) {
            view.setImageDrawable(resource);
        }
    }

    @Override
    public void c(Drawable errorDrawable) {
        view.setImageDrawable(errorDrawable);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        view.setImageDrawable(placeholder);
    }

    /** The view's size once laid out, else the screen's. */
    @Override
    public int[] getSize(Context context) {
        // Unlike Glide's view targets, which wait for layout before sizing, a view not yet laid
        // out is sized to the whole screen at once here.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[]{view.getWidth(), view.getHeight()};
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    @Override
    public Object getKey() {
        return view;
    }
}
