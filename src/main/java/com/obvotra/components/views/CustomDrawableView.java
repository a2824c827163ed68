/*
 * Shows one photo layer as an ImageView that can be moved, scaled, rotated, flipped, skewed and
 * colour-adjusted, with a selection frame and icons. loadPhoto decodes and fits the photo and
 * positions it through matrix. Each adjustment setter stores its value and calls applyEffects,
 * which redraws the source through a combined colour matrix into a new filteredBitmap and rebuilds
 * the image matrix from the stored fields. onDraw and the hit tests map the bitmap rectangle
 * through the current image matrix to locate the image on screen.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvotra.components.AppResources;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.image.ImageUtils;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.MaskStore;

import java.io.File;

public class CustomDrawableView extends ImageView {

	/**
	 * Color selection
	 */
	final int selectionColor = 0xFF0011AA;
	Paint shadowPaint = new Paint();
	Paint tintPaint = new Paint();
	Paint fillPaint;
	ColorMatrix colorMatrix;
	Paint dashedPaint = new Paint();
	Canvas drawCanvas = new Canvas();
	/**
	 * Source bitmap at display size; applyEffects reads it as input for filteredBitmap, and
	 * copyFrom shares the same object between views.
	 */
	public Bitmap bitmap;
	/**
	 * bitmap dimensions
	 */
	public int bitmapWidth;
	/**
	 * Fitted size from loadPhoto; onDraw and isTouchInside map the rectangle (0, 0, bitmapWidth,
	 * bitmapHeight) through the image matrix.
	 */
	public int bitmapHeight;
	public int opacity = 255;

	/**
	 * bitmap canvas coordinates
	 */
	public int offsetX;
	/**
	 * Screen point the image centre is placed on: loadPhoto translates by offset minus half the
	 * bitmap size, and applyEffects rebuilds the matrix around it.
	 */
	public int offsetY;

	/**
	 * Ratio between the fitted size and the decoded size; 1 when the photo already fits.
	 */
	public float fitScale; // scale to fit bitmap on screen
	/**
	 * rotation
	 */
	public int rotationDegrees = 0;
	/**
	 * scale
	 */
	public float scaleY = 1.0f;
	public float scaleX = 1.0f;
	public float scaleYFactor = 1.0f;
	/**
	 * applyEffects multiplies scale, factor and flip per axis, so scaleX 2 with scaleXFactor 0.5
	 * gives a width scale of 1.
	 */
	public float scaleXFactor = 1.0f;
	/**
	 * flip
	 */
	public int flipX = 1;
	/**
	 * Each is 1 or −1 and multiplies the scale of its axis.
	 */
	public int flipY = 1;
	/**
	 * Brightness
	 */
	public float brightness = 1f;
	/**
	 * Passed to postSkew after the final translation, so the shear is about the view origin and
	 * also moves the image's position.
	 */
	public float skewX = 0;
	public float skewY = 0;
	/**
	 * Colors
	 */
	public float contrast = 1f;
	public int colorIndex = -1;
	public float saturation = 1f;
	/**
	 * Degrees, clamped to ±180 when the hue matrix is built.
	 */
	public float hue = 0;

	public boolean selected = false;
	/**
	 * Set by loadPhoto and copyFrom; onDraw recomputes bounds and draws the selection only when
	 * true.
	 */
	public boolean hasImage = false;
	/**
	 * The image matrix of this view; changes to it are followed by setImageMatrix.
	 */
	public Matrix matrix;
	/**
	 * Selection box
	 */
	public RectF bounds;
	/**
	 * bounds grown by 10 px on each side, handed to closeView as the frame rectangle.
	 */
	RectF selectionRect = new RectF();
	/**
	 * Created only when the constructor gets a front layout; hideCloseView and showCloseView need
	 * it to be non-null.
	 */
	private SelectionCloseView closeView = null;
	private boolean dashedLine = false;
	private boolean showRemoveIcon = false;
	private boolean showEditIcon = false;
	private Bitmap removeIconBitmap;
	private Bitmap editIconBitmap;

	/**
	 * Output of applyEffects: a bitmap of the source's size holding the colour-adjusted pixels,
	 * set as this view's image.
	 */
	private Bitmap filteredBitmap;
	private Bitmap tempBitmap;
	/**
	 * Fallback source for applyEffects when bitmap is null; copyFrom takes the source view's
	 * reference.
	 */
	private Bitmap cachedBitmap;

	private FrameLayout frontLayout;
	/**
	 * With a front layout, kind 2 enables the edit-icon option on the close view.
	 */
	public int kind;
	public String photoPath;
	public MaskStore.Mask mask;

	public CustomDrawableView(final Context context) {
		super(context);
		initialize(context);
	}

	public void setMask(MaskStore.Mask mask) {
		this.mask = mask;
	}

	/**
	 * Drops this view's references to all four bitmaps without calling recycle, and removes
	 * closeView from the front layout.
	 */
	public void releaseBitmaps() {
		if (cachedBitmap != null) {
			cachedBitmap = null;
		}
		if (bitmap != null) {
			bitmap = null;
		}
		if (filteredBitmap != null) {
			filteredBitmap = null;
		}
		if (tempBitmap != null) {
			tempBitmap = null;
		}

        if (frontLayout!=null){
            frontLayout.removeView(closeView);
        }

	}

	/**
	 * Constructor
	 *
	 * @param context          context
	 * @param dashed_line      show dashed line
	 * @param remove_icon      show remove icon
	 * @param front_layout     frontlayout
	 * @param kind             type
	 * @param show_edit_option show edit option
	 */
	public CustomDrawableView(final Context context, boolean dashed_line,
                              boolean remove_icon, FrameLayout front_layout, int kind, boolean show_edit_option) {
		// Runs initialize before the flags below are set.
		this(context);
		this.kind = kind;
		dashedLine = dashed_line;
		showRemoveIcon = remove_icon;

		frontLayout = front_layout;
		if (frontLayout != null) {
			if (kind == 2) {
				showEditIcon = show_edit_option;
				closeView = new SelectionCloseView(context, true, show_edit_option);
			} else {
				closeView = new SelectionCloseView(context, true);
			}
			// closeView is added to frontLayout, not to this view, so it is drawn by that layout.
			frontLayout.addView(closeView);
		}
	}

	public CustomDrawableView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * Sets up the paints, the identity matrix and the two icon bitmaps; every constructor passes
	 * through here.
	 */
	private void initialize(final Context context) {

		shadowPaint.setARGB(125, 75, 75, 75);
		shadowPaint.setAntiAlias(true);

		dashedPaint.setColor(context.getResources().getColor(AppResources.ColorRes.dashed_line_cdv_color));
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setStrokeWidth(AppUtils.dpToPx(context, 2));
		// Dashes 10 px on, 20 px off.
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

		matrix = new Matrix();
		matrix.setScale(1f, 1f);
		matrix.setRotate(0);
		fillPaint = new Paint();
		colorMatrix = new ColorMatrix();

		removeIconBitmap = GlideHelper.loadBitmapResource(context, AppResources.DrawableRes.remove_btn);
		editIconBitmap = GlideHelper.loadBitmapResource(context, AppResources.DrawableRes.edit_btn);

	}

	/**
	 * Returns a copy of the current drawable scaled so its longer side is 48 dp with aspect ratio
	 * kept, or null when there is no drawable bitmap.
	 */
	public Bitmap getThumb() {
		Bitmap ret = null;

		Bitmap draw_bitmap = null;

		BitmapDrawable bd = (BitmapDrawable) getDrawable();
		if (bd!=null) {
			draw_bitmap = bd.getBitmap();
		}

		if (draw_bitmap!=null) {
			int width = draw_bitmap.getWidth();
			int height = draw_bitmap.getHeight();
			if (width >= height) {
				// Multiplying by 100 before dividing keeps integer precision: with 48 dp = 144 px
				// and an 800 × 600 bitmap, 144·100/800 = 18, then ·600/100 = 108, so the thumb is
				// 144 × 108.
				height = AppUtils.dpToPx(getContext(), 48) * 100 / width * height / 100;
				width = AppUtils.dpToPx(getContext(), 48);
			} else {
				width = AppUtils.dpToPx(getContext(), 48) * 100 / height * width / 100;
				height = AppUtils.dpToPx(getContext(), 48);
			}

			ret = ImageUtils.scaleBitmap(draw_bitmap, width, height);
		}
		return ret;
	}

	public void hideCloseView(){
		closeView.setVisibility(GONE);
	}

	public void showCloseView(){
		closeView.setVisibility(VISIBLE);
	}

	/**
	 * Makes this view a duplicate of src, shifted 20 px right and down; bitmap and cachedBitmap
	 * are shared by reference, and applyEffects then builds this view's own filtered bitmap and
	 * matrix.
	 */
	public void copyFrom(CustomDrawableView src) {
		photoPath = src.photoPath;
		shadowPaint.set(src.shadowPaint);
		dashedPaint.set(src.dashedPaint);
		fillPaint.set(src.fillPaint);
		colorMatrix.set(src.colorMatrix);
		matrix.set(src.matrix);
		bitmapHeight = src.bitmapHeight;
		bitmapWidth = src.bitmapWidth;
		offsetX = src.offsetX + 20;
		offsetY = src.offsetY + 20;
		matrix.postTranslate(20, 20);
		rotationDegrees = src.rotationDegrees;
		flipX = src.flipX;
		flipY = src.flipY;
		skewY = src.skewY;
		skewX = src.skewX;
		fitScale = src.fitScale;
		scaleY = src.scaleY;
		scaleX = src.scaleX;
		brightness = src.brightness;
		contrast = src.contrast;
		saturation = src.saturation;
		hue = src.hue;
		cachedBitmap = src.cachedBitmap;
		opacity = src.opacity;
		scaleYFactor = src.scaleYFactor;
		scaleXFactor = src.scaleXFactor;
		setAlpha(opacity);
		bitmap = src.bitmap;
		bounds = new RectF(0, 0, bitmapWidth, bitmapHeight);
		hasImage = src.hasImage;
		setImageBitmap(bitmap);
		setImageMatrix(matrix);
		// Must follow the bitmap and field copies, since it reads them to rebuild the image.
		applyEffects();
		invalidate();
	}

	/**
	 * Loads initial photo
	 *
	 * @param chosenPhoto photo path
	 * @param dw          available width
	 * @param dh          available height
	 * @param x           x-offset on screen
	 * @param y           y-offset on screen
	 * @param iselected   if is selected or not
	 * @param size        maximum image size
	 * @param centerInScreen center image in screen
	 * @param forceLoad   force loading
	 * @return boolean telling if successful or not
	 */
	public boolean loadPhoto(final String chosenPhoto, final int dw,
                             final int dh, final int x, final int y, final boolean iselected, final int size, boolean centerInScreen, boolean forceLoad) {

		boolean result;
		photoPath = chosenPhoto;

		try {

			// The decode size limit is the smaller of size and the larger available dimension.
			Bitmap bmp = ImageUtils.loadScaledBitmap(new File(chosenPhoto), Math.min(size, Math.max(dw, dh)), forceLoad);

			if (bmp != null) {

				AppUtils.logDebug("CustomDrawableView", "bmp.width: " + bmp.getWidth() + ", bpm.height: " + bmp.getHeight());

				// An oversized photo is fitted so its longer side is 1/1.3 of the available size
				// on that axis: a 2000 × 1000 photo with dw 1080 gets fitScale 1080/2600 ≈ 0.415,
				// height 415 and width 830.
				if (bmp.getHeight() > dh || bmp.getWidth() > dw) {
					if (bmp.getHeight() < bmp.getWidth()) {
						fitScale = (float) ((float) dw / (bmp.getWidth() * 1.3));
						bitmapHeight = Math.round(bmp.getHeight() * fitScale);
						bitmapWidth = (int) (dw / 1.3);
						AppUtils.logDebug("CustomDrawableView", "1.3 width");
					}

					// The >= sends square photos to this branch; the two tests never both match.
					if (bmp.getHeight() >= bmp.getWidth()) {
						fitScale = (float) ((float) dh / (bmp.getHeight() * 1.3));
						bitmapWidth = Math.round(bmp.getWidth() * fitScale);
						bitmapHeight = (int) (dh / 1.3);
						AppUtils.logDebug("CustomDrawableView", "1.3 height");
					}
				} else {
					fitScale = 1;
					bitmapHeight = bmp.getHeight();
					bitmapWidth = bmp.getWidth();
				}

				offsetX = x;
				offsetY = y;

				// Centring adds half the area to x and y, so the offset then marks the middle of
				// the area.
				if (centerInScreen) {
					offsetX += dw / 2;
					offsetY += dh / 2;
				}

				// Places the image centre on the offset: offset (540, 960) with an 830 × 415
				// bitmap puts the top-left corner at (125, 753), using integer halves.
				matrix.postTranslate(offsetX, offsetY);
				matrix.postTranslate(-bitmapWidth / 2,
						-bitmapHeight / 2);

				// A recycled result is decoded again before it is scaled.
				if (bmp.isRecycled()) {
					bmp = ImageUtils.decodeScaledBitmap(new File(chosenPhoto), Math.min(size, Math.max(dw, dh)), chosenPhoto, true);
				}

				// Scaled to the fitted size, so bitmap's dimensions match bitmapWidth and
				// bitmapHeight.
				bitmap = GlideHelper.scaleBitmap(getContext(), bmp, bitmapWidth, bitmapHeight, true);
				setImageBitmap(bitmap);
				setImageMatrix(matrix);

				bounds = new RectF(0, 0, bitmapWidth, bitmapHeight);

				selected = iselected;
				hasImage = true;
				invalidate();

				result = true;
			} else {
				result = false;
			}

		} catch (NullPointerException e) {
			// A null anywhere in loading is reported as failure rather than thrown.
			AppUtils.logError("CustomDrawableView", "Error loading bmp");
			result = false;
		}
		return result;
	}

	@Override
	protected void onDraw(final Canvas canvas) {

		if (hasImage) {
			// Rebuilt every frame in view coordinates from the current image matrix.
			bounds.set(0, 0, bitmapWidth, bitmapHeight);
			getImageMatrix().mapRect(bounds);

			if (selected) {
				selectionRect.set(bounds);
				selectionRect.left -= 10;
				selectionRect.right += 10;
				selectionRect.top -= 10;
				selectionRect.bottom += 10;

				// With a close view the frame is drawn there; otherwise the dashed outline and
				// icons go straight on this canvas, beneath the image that super.onDraw draws
				// afterwards.
				if (dashedLine && closeView != null) {
					closeView.setImageRect(selectionRect);
					closeView.invalidate();
				} else {
					if (dashedLine) {
						canvas.drawRoundRect(bounds, 10, 10, dashedPaint);
					}
					if (showRemoveIcon) {
						// Icons are centred on the top-left (remove) and top-right (edit) corners.
						canvas.drawBitmap(removeIconBitmap, bounds.left - removeIconBitmap.getWidth() / 2, bounds.top - removeIconBitmap.getHeight()/2, null);
					}
					if (showEditIcon) {
						canvas.drawBitmap(editIconBitmap, bounds.right - editIconBitmap.getWidth() / 2, bounds.top - editIconBitmap.getHeight()/2, null);
					}
				}
			}
		}
		// If filteredBitmap was recycled elsewhere, a replacement of the source's size and config
		// is allocated, using ARGB_8888 when the config is unknown.
		if (filteredBitmap != null && filteredBitmap.isRecycled()) {
			Bitmap.Config bc = bitmap.getConfig();
			if (bc != null) {
				filteredBitmap = GlideHelper.createBitmap(getContext(), bitmap.getWidth(), bitmap.getHeight(), bc);
			} else {
				filteredBitmap = GlideHelper.createBitmap(getContext(), bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			}
		}
		super.onDraw(canvas);
	}

	/**
	 * Does nothing when already selected; otherwise shows the close view and redraws.
	 */
	public void select() {
		if (!selected) {
			selected = true;
			if (closeView != null) {
				closeView.show();
			}
			invalidate();
		}
	}

	public void deselect() {
		if (selected) {
			selected = false;
			if (closeView != null) {
				closeView.hide();
			}
			invalidate();
		}
	}

	/**
	 * Each setter stores its value and calls applyEffects, which allocates and redraws a full
	 * filtered bitmap, so every call costs one full-image pass.
	 */
	public void setUniformScale(Float value) {
		scaleY = value;
		scaleX = value;
		applyEffects();
	}

	public void setRotationDegrees(int value) {
		rotationDegrees = value;
		applyEffects();
	}

	public void setScaleYFactor(float scaleh) {
		scaleYFactor = scaleh;
		applyEffects();
	}

	public void setScaleXFactor(float scalew) {
		scaleXFactor = scalew;
		applyEffects();
	}

	public void setContrast(Float value) {
		contrast = value;
		applyEffects();
	}

	public void setBrightness(Float value) {
		brightness = value;
		applyEffects();
	}

	public void setSaturation(Float value) {
		saturation = value;
		applyEffects();
	}

	public void setHue(Float value) {
		hue = value;
		applyEffects();
	}

	/**
	 * Limits p_val to [−p_limit, p_limit]: clamp(200, 180) is 180.
	 */
	protected static float clamp(float p_val, float p_limit) {
		return Math.min(p_limit, Math.max(-p_limit, p_val));
	}

	/**
	 * Moves the offsets and the matrix together so a later applyEffects rebuild keeps the new
	 * position.
	 */
	public void moveBy(final int dx, final int dy) {
		offsetX += dx;
		offsetY += dy;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
		invalidate();
	}

	/**
	 * Also stores value as hue. Degrees are clamped and turned into radians, so 90 gives π/2 with
	 * cos 0 and sin 1, and 0 gives the identity matrix.
	 */
	public ColorMatrix createHueMatrix(float value) {

		ColorMatrix cm;

		hue = value;

		final float hue_value = clamp(hue, 180f) / 180f * (float) Math.PI;
		if (hue_value == 0) {
			cm = new ColorMatrix();
		} else {

			cm = new ColorMatrix();
			final float cosVal = (float) Math.cos(hue_value);
			final float sinVal = (float) Math.sin(hue_value);
			final float lumR = 0.213f;
			final float lumG = 0.715f;
			final float lumB = 0.072f;
			// Rotates colours around the grey axis using the luminance weights above; the alpha
			// row and the offset column stay unchanged.
			final float[] mat = new float[]{
					lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal
					* (-lumG) + sinVal * (-lumG), lumB + cosVal
					* (-lumB) + sinVal * (1 - lumB), 0, 0,
					lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal
					* (1 - lumG) + sinVal * (0.140f), lumB + cosVal
					* (-lumB) + sinVal * (-0.283f), 0, 0,
					lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal
					* (-lumG) + sinVal * (lumG), lumB + cosVal
					* (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0, 0, 1, 0,
					0, 0, 0, 0, 1};
			cm.postConcat(new ColorMatrix(mat));
		}
		return cm;
	}

	/**
	 * Also stores value as saturation; 1 is the identity and 0 gives greyscale.
	 */
	public ColorMatrix createSaturationMatrix(float value) {
		ColorMatrix cm;
		saturation = value;
		cm = new ColorMatrix();
		cm.setSaturation(saturation);

		return cm;
	}

	public ColorMatrix createBrightnessMatrix(float value) {
		ColorMatrix cm;
		brightness = value;
		cm = new ColorMatrix();
		// Brightness is the offset column, added in 0–255 channel
		// units.
		cm.set(new float[]{1, 0, 0, 0, brightness, 0, 1, 0,
				0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1,
				0});
		return cm;
	}

	public ColorMatrix createContrastMatrix(float value) {
		ColorMatrix cm;
		contrast = value;
		cm = new ColorMatrix();
		// Contrast scales R, G and B with no offset. After the brightness matrix this gives
		// c·(v + b) per channel; for example, c 1.2 and b 10 give 1.2·v + 12.
		cm.set(new float[]{contrast, 0, 0, 0, 0, 0, contrast, 0,
				0, 0, 0, 0, contrast, 0, 0, 0, 0, 0, 1,
				0});
		return cm;
	}

	/**
	 * Picks a source (bitmap, then cachedBitmap, then a decode of photoPath limited to 1000),
	 * returning early when none is available. It then draws that source into a new filteredBitmap
	 * through brightness, contrast, hue and saturation, applied in that order by postConcat, and
	 * rebuilds the image matrix.
	 */
	public void applyEffects() {

		if (bitmap == null && cachedBitmap != null) {
			bitmap = cachedBitmap;
		}

		if (bitmap == null && cachedBitmap == null) {
			if (photoPath == null) {
				return;
			}
			bitmap = ImageUtils.loadScaledBitmap(new File(photoPath), 1000, true);
			AppUtils.logSilent("CustomDrawableView", "bmp_scaled: " + bitmap +", photoPath: "+photoPath);
			if (bitmap == null) {
				return;
			}
		}
		filteredBitmap = null;

		final Bitmap.Config bc = bitmap.getConfig();
		if (bc != null) {
			filteredBitmap = GlideHelper.createBitmap(getContext(), bitmap.getWidth(), bitmap.getHeight(), bc);
		} else {
			filteredBitmap = GlideHelper.createBitmap(getContext(), bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		}

		setImageBitmap(filteredBitmap);

		final Canvas canvas = new Canvas(filteredBitmap);

		ColorMatrix cm = new ColorMatrix();
		cm.postConcat(createBrightnessMatrix(brightness));
		cm.postConcat(createContrastMatrix(contrast));
		cm.postConcat(createHueMatrix(hue));
		cm.postConcat(createSaturationMatrix(saturation));

		final Paint newpaint = new Paint();
		newpaint.setColorFilter(new ColorMatrixColorFilter(cm));

		// Identity, so the filtered bitmap is drawn pixel for pixel at the source's size.
		final Matrix drawMatrix = new Matrix();

		canvas.drawBitmap(bitmap, drawMatrix, newpaint);

		matrix.preTranslate(-offsetX, -offsetY);
		matrix.preRotate(-rotationDegrees);
		matrix.preTranslate(flipX * scaleX * scaleXFactor * bitmap.getWidth() / 2, flipY * scaleY * scaleYFactor * bitmap.getHeight() / 2);
		// setScale resets the matrix to a pure scale, so the transform is built from here: scale
		// with flips, shift by half the scaled size, rotate, move to the offset, then skew. A 400
		// × 300 bitmap at scale 1 and offset (500, 600) gets its top-left at (300, 450); with
		// flipX −1 the mirrored image stays centred on the offset.
		matrix.setScale(flipX * scaleX * scaleXFactor, flipY * scaleY * scaleYFactor);
		matrix.postTranslate(-flipX * scaleX * scaleXFactor * bitmap.getWidth() / 2, -flipY * scaleY * scaleYFactor * bitmap.getHeight() / 2);
		matrix.postRotate(rotationDegrees);
		matrix.postTranslate(offsetX, offsetY);
		matrix.postSkew(skewX, skewY);
		setImageMatrix(matrix);

		AppUtils.logSilent("CustomDrawable", "bmp_scaled: " + bitmap.getHeight()+", sscale: "+scaleY);
		invalidate();
	}

	/**
	 * value is the 0–255 alpha passed to ImageView.setAlpha.
	 */
	public void setOpacity(int value) {
		opacity = value;
		setAlpha(value);
		invalidate();
	}

	/**
	 * Toggles the sign and rebuilds, so the image mirrors about its own centre.
	 */
	public void flipHorizontal() {
		flipX *= -1;
		applyEffects();
	}

	public void flipVertical() {
		flipY *= -1;
		applyEffects();
	}

	/**
	 * Grows the bitmap rectangle by 18 px in bitmap space before mapping, so the touch margin
	 * scales with the image; any exception counts as a miss.
	 */
	public boolean isTouchInside(final MotionEvent me) {
		boolean result = false;

		try {
			bounds.set(-18, -18, bitmapWidth + 18, bitmapHeight + 18);
			getImageMatrix().mapRect(bounds);
			result = bounds.contains(me.getX(), me.getY());
		} catch (final Exception e) {
		}

		return result;
	}

	/**
	 * Hits only when the remove icon is enabled, the view is selected and a close view exists; the
	 * answer comes from closeView.isOnBorder.
	 */
	public boolean isTouchOnRemoveIcon(MotionEvent me) {
		boolean result = false;

		try {
			if (showRemoveIcon) {
				if (selected && closeView != null) {
					result = closeView.isOnBorder(me);
				}
			}
		} catch (final Exception e) {
		}

		return result;
	}


	/**
	 * Gated by the same showRemoveIcon flag as the remove check and answered by
	 * closeView.isCloseHit.
	 */
	public boolean isTouchOnEditIcon(MotionEvent me) {
		boolean result = false;

		try {
			if (showRemoveIcon) {
				if (selected && closeView != null) {
					result = closeView.isCloseHit(me);
				}
			}
		} catch (final Exception e) {
		}

		return result;
	}
}
