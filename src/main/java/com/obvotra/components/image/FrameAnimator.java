/*
 * Cycles an ImageView through an array of drawable resource ids to make frame-animated icons.
 * FrameAnimator is a lazily created singleton that builds FrameAnimation objects. Each animation
 * posts a runnable on a Handler bound to the thread that created it. The runnable re-posts itself
 * every frameDelay ms and moves to the next frame only while the view is shown. It stops
 * re-posting once stop() has cleared running or the soft reference to the view has been cleared.
 */
package com.obvotra.components.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obvotra.components.AppResources.DrawableRes;

import java.lang.ref.SoftReference;

/**
 * in app Animator object for frame animated icons in app
 *
 */



@SuppressLint("NewApi")
public class FrameAnimator {
    public int frameRate = 30;

    private static FrameAnimator instance;

    private int defaultFrames[] = new int[] { DrawableRes.icon_favorite, DrawableRes.icon_favorite, DrawableRes.icon_favorite
            };

    private int idleFrames[] = new int[] { DrawableRes.icon_favorite, DrawableRes.icon_favorite, DrawableRes.icon_favorite
    };

    /**
     * Private Constructor
     */
    private FrameAnimator() {
    }

    public static FrameAnimator getInstance() {
        if (instance == null) {
            instance = new FrameAnimator();
        }

        return instance;
    }

    public FrameAnimation createAnimation(ImageView imageView, int frames[]) {
        // Passes 15 fps, which gives a frameDelay of 1000 / 15 = 66 ms after integer division.
        return new FrameAnimation(imageView, frames, 15);
    }

    public class FrameAnimation {

        private Handler handler = new Handler();
        private boolean running; // animation is running or not
        private boolean scheduled; // animation is scheduled or not
        private int[] frames;
        private int frameIndex;
        private int frameDelay;
        private Bitmap bitmap = null;
        private SoftReference<ImageView> imageRef;

        public FrameAnimation(ImageView imageView, int[] frames, int frameRate) {
            this.frames = frames;
            // Starts at -1 so the first nextFrame() call returns frames[0].
            this.frameIndex = -1;

            imageRef= new SoftReference<ImageView>(imageView) ;

            this.running = false;
            this.scheduled = false;

            // A frameRate of 0 would throw ArithmeticException.
            this.frameDelay = 1000 / frameRate;

            // Shows the first frame at once, so frames must hold at least one id.
            imageView.setImageResource(this.frames[0]);
        }

        /**
         * gets next frame
         */
        private int nextFrame() {
            this.frameIndex++;
            // Wraps to the start, e.g. with three frames the index runs 0, 1, 2, 0.
            if (this.frameIndex >= this.frames.length)
                this.frameIndex = 0;
            return this.frames[this.frameIndex];
        }


        /*
         * starts animation
         */
        public synchronized void start() {
            this.running = true;

            // The scheduled flag stops a second runnable from being posted, so repeated start()
            // calls do not speed the animation up; a start() made after stop() but before the next
            // tick resumes the runnable that is still pending.
            if (!this.scheduled) {
                Runnable update = new Runnable() {
                    @Override
                    public void run() {

                        ImageView imageView = imageRef.get();

                        if (!running || imageView == null) {
                            scheduled = false;
                            return;
                        }

                        scheduled = true;
                        // Reschedules before drawing, so the loop keeps ticking while the view is
                        // hidden and resumes when it is shown again.
                        handler.postDelayed(this, frameDelay);
                        if (imageView.isShown()) {
                            int nextFrame = nextFrame();
                            if (bitmap != null) {
                                GlideHelper.loadResourceThumb(imageView.getContext(), nextFrame, imageView);
                            } else {
                                imageView.setImageResource(nextFrame);
                            }
                        }
                    }
                };
                this.scheduled = true;
                handler.post(update);
            }
        }

        /*
         * stops animation
         */
        public synchronized void stop() {
            // Only clears the flag; the pending runnable sees it on its next tick, clears
            // scheduled and stops re-posting.
            this.running = false;
        }
    }
}
