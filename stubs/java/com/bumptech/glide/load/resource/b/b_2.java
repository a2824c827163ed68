package com.bumptech.glide.load.resource.b;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.bumptech.glide.request.transition.Transition;

/**
 * Glide replacement: DrawableTransitionOptions under the shrunk name the app calls.
 * a(duration) is withCrossFade: the new drawable fades in over what the view showed.
 */
public final class b_2 {

    private final int duration;

    private b_2(int duration) {
        this.duration = duration;
    }

    public static b_2 a(int duration) {
        return new b_2(duration);
    }

    public Transition<Drawable> transition() {
        return new Transition<Drawable>() {
            @Override
            public boolean transition(Drawable current, ImageView view) {
                Drawable previous = view.getDrawable();
                if (previous == null) {
                    previous = new ColorDrawable(Color.TRANSPARENT);
                }
                TransitionDrawable fade = new TransitionDrawable(new Drawable[]{previous, current});
                // Cross-fade is always on here, whereas Glide's default cross-fade factory leaves
                // it off and draws the new image over the old one.
                fade.setCrossFadeEnabled(true);
                view.setImageDrawable(fade);
                fade.startTransition(duration);
                return true;
            }
        };
    }
}
