/*
 * Wraps an ImageView supplied from outside and loads images into it through GlideHelper. init
 * leaves the image view null, so setImageView must be called before any method that touches it.
 * setOverlayBg is optional. loadImage hands GlideHelper three callbacks. The first stores the
 * image file's pixel size for the getters. The second sizes and fades in the overlay, then runs
 * the caller's runnable. The third is the caller's failure runnable, passed straight through.
 */
package com.obvotra.components.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obvotra.components.AppResources;
import com.obvotra.components.image.FileReadyCallback;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.image.ImageUtils;
import com.obvotra.components.image.SizeChangedCallback;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.File;

// Layout that loads an image from a URL into an image view
public class LoaderImageView extends FrameLayout {

	private ImageView imageView;
	private Context context;
    private String imageUrl;
    protected int originalWidth, originalHeight;
    private ImageView overlayView=null;
    private ProgressBar progressBar;

	public LoaderImageView(Context context) { 
		super(context);
		init(context);
	}

	public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

	public void init(Context context) {
		this.context = context;
		imageView = null;
		// 50×50 raw pixels, centered in the frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 50);
		params.gravity = Gravity.CENTER;

        progressBar = new ProgressBar(this.context);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
        addView(progressBar);

        // The progress bar is added but hidden straight away. setImageBitmap hides it again.
        progressBar.setVisibility(View.GONE);
		setVisibility(VISIBLE);
	}

    public void setOverlayBg(ImageView v)
    {
        overlayView = v;
    }

    // Set the image view from the layout
    public void setImageView(ImageView v) {
		imageView = v;
	}

	// Load the image from the local resources
	public void setImageResource(int res) {
        imageView.setImageResource(res);
	}
    // Check if this image is loaded in memory
    public boolean hasDrawable() {
        return imageView.getDrawable() !=null;
    }

	// Get the drawable from the image view in the layout
    public Drawable getDrawable()
    {
        Drawable drawable;
        // When there is no drawable, logs the URL from the last loadImage call (null if none) and
        // returns null.
        if(imageView.getDrawable()==null) {
            AppUtils.logError("LoaderImageView", "problem getting drawable " + imageUrl);

            drawable=null;
        }
        else {
            drawable = imageView.getDrawable();
        }
        return drawable;
    }

	// Set the alpha for the image view
	@SuppressLint("NewApi")
	public void setAlpha(int alpha) {
		// From SDK 11 the float overload takes 0 to 1, so the 0 to 255 input is scaled; for
		// example, 128 becomes about 0.502. Older versions take the int value as is.
		if (AppConfig.sdkVersion >= 11)
			imageView.setAlpha(alpha / 255f);
		else
			imageView.setAlpha(alpha);
	}

	// Release the possible memory references
	public void clear() {
		imageView = null;
		context = null;
	}

	// Define the scale type for the image
	public void setScaleType(ImageView.ScaleType scaleType) {
		imageView.setScaleType(scaleType);
	}

	// Show the given bitmap and hide the progress bar
	public void setImageBitmap(Bitmap bmp) {
        progressBar.setVisibility(View.GONE);
        imageView.setImageBitmap(bmp);
		imageView.setVisibility(View.VISIBLE);
	}

    @SuppressLint("NewApi")
    private void showOverlay(int origWidth, int origHeight) {
        // The overlay is sized before the animation starts and becomes visible when it starts. One
        // Animation instance drives both views.
        sizeOverlay(origWidth, origHeight);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), AppResources.Anim.fadein_overlay);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                AppUtils.logDebug("LoaderImageView", "overlay onAnimationStart");
                overlayView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AppUtils.logDebug("LoaderImageView", "overlay onAnimationEnd");
            }
        });
        imageView.startAnimation(fadeInAnimation);
        overlayView.startAnimation(fadeInAnimation);
    }

    private void sizeOverlay(int origWidth, int origHeight)
    {
        // Fits the original size into the image view using the smaller of the two scales. For
        // example, a 1000×800 view and a 2000×1000 image give scales 0.5 and 0.8, so 0.5 is used
        // and the overlay is 1000×500. A view that hasn't been laid out yet (width 0) gives scale
        // 0 and a zero-sized overlay.
        int vw = imageView.getWidth(), vh = imageView.getHeight();
        float lens_scale = Math.min((float)vw/origWidth, (float)vh/origHeight);
        int lens_width = Math.round(origWidth*lens_scale), lens_height = Math.round(origHeight*lens_scale);
        AppUtils.logDebug("LoaderImageView", "setting overlay " + lens_width + " " + lens_height);

        // Replaces the overlay's layout params with centered frame params of the fitted size.
        LayoutParams params= new LayoutParams(0,0);
        params.gravity = Gravity.CENTER;
        params.width = lens_width;
        params.height = lens_height;
        overlayView.setLayoutParams(params);
        AppUtils.logDebug("LoaderImageView", "overlay set layout params");

        AppUtils.logDebug("LoaderImageView", "overlay visible");
    }

    /**
     * Load an image from a specified URL
     * @param image_url Path of the image
     * @param after_load Run it after the image is successfully loaded
     */
    public void loadImage(String image_url, final Runnable after_load, Runnable downloadFailed) {
        // Records the decoded pixel size of the downloaded file. The original-size getters return
        // 0 until this has run.
        FileReadyCallback imageSizeCallback = new FileReadyCallback() {
            @Override
            public void onFileReady(File image_file) {
                Point image_size = ImageUtils.getImageSize(image_file.getAbsolutePath());
                originalWidth = image_size.x;
                originalHeight = image_size.y;
            }
        };

        // The reported w and h are treated as the original size for the overlay fit. after_load
        // runs whether or not an overlay is set, so it must not be null.
        SizeChangedCallback sizeCallback = new SizeChangedCallback() {
            @Override
            public void onSizeChanged(int w, int h) {
                // show the overlay after the image has finished loading
                if (overlayView!=null) {
                    showOverlay(w, h);
                }
                after_load.run();
            }
        };

        // imageUrl and the view's visibility are set after this call returns, whether or not the
        // callbacks have run yet.
        GlideHelper.downloadAndLoadImage(this.getContext(), image_url, imageSizeCallback, downloadFailed, sizeCallback, imageView);

        imageUrl = image_url;
        imageView.setVisibility(View.VISIBLE);
    }

    public int getOriginalImageWidth()
    {
        return originalWidth;
    }

    public int getOriginalImageHeight()
    {
        return originalHeight;
    }

}
