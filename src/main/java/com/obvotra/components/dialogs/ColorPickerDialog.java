/*
 * Shows a dialog in which the user picks a color and confirms it with an on-screen OK box. The
 * dialog sizes a custom view from the shorter display side; the view draws a hue ring, a
 * saturation/brightness square for the current hue and a preview box. Touches on the ring set the
 * hue, touches in the square set saturation and brightness, and the preview box acts as the OK
 * button. Releasing on that box sends the color to a wrapped listener, which calls the caller's
 * listener and then dismisses the dialog.
 */
package com.obvotra.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppUtils;

public class ColorPickerDialog extends Dialog {

	private ColorListener listener;
	private int initialColor;
	/**
	 * Shorter of the display's width and height, set in onCreate and used to derive the wheel
	 * radius.
	 */
	private static int screenWidth;
	private static int screenHeight;

	/**
	 * All drawing and hit testing use coordinates centered on the wheel: onDraw translates the
	 * canvas by (radius, radius) and onTouchEvent subtracts the same offset, since height always
	 * equals radius.
	 */
	private static class ColorWheelView extends View {

		private float hue = 0;

		/**
		 * Seven hue stops with red at both ends, so the sweep around the ring has no seam and
		 * colorAt can map any angle fraction from 0 to 1 onto it.
		 */
		private final int[] hueColors = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
		private int[] squareColors;

		private Shader sweepShader;
		private Shader gradientShader;

		private Paint huePaint;
		private Paint squarePaint;
		private Paint previewPaint;
		private Paint outlinePaint;

		private ColorListener listener;
		private int selectedColor;

		/**
		 * Placeholder sizes; the constructor recomputes all of them from the radius it is given.
		 */
		int radius = 200;
		int height = radius;
		int strokeWidth = radius / 10;
		/**
		 * The square spans left to right on both axes, e.g. radius 260 gives -130 to 130, a side
		 * equal to half the diameter.
		 */
		float left = -radius/2, right = radius/2;
		/**
		 * The preview/OK box lies below the wheel, e.g. radius 260 puts it between 312 and 390
		 * below the center.
		 */
		float previewTop = (float)(radius*1.2), previewBottom = (float)(radius*1.5);

		private RectF wheelRect = new RectF();
		private RectF previewRect = new RectF();
		private RectF borderRect = new RectF();

		private float touchX, touchY;
		/**
		 * Set by onTouchEvent and read by onDraw to decide which marker to draw at touchX/touchY.
		 */
		private boolean inHueRing, inSquare;

		/**
		 * okPressed is set when a press begins on the OK box; okHighlighted tracks whether the
		 * finger is still over it.
		 */
		private boolean okPressed, okHighlighted;
		Paint textPaint = new Paint();
		String okText;

		ColorWheelView(Context context, ColorListener colorListener, int c, int r, String okString) {
			super(context);

			okText = okString;

			listener = colorListener;
			selectedColor = c;
			hue = getHue(selectedColor);

			radius = r;
			height = radius;
			strokeWidth = radius / 10;
			left = -radius/2; right = radius/2;
			previewTop = (float)(radius*1.2); previewBottom = (float)(radius*1.5);

			squareColors = new int[] {Color.BLACK, Color.GRAY, Color.WHITE};

			sweepShader = new SweepGradient(0, 0, hueColors, null);
			gradientShader = new LinearGradient(left, 0.f, right, 0, squareColors, null, Shader.TileMode.CLAMP);

			huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			huePaint.setStyle(Paint.Style.STROKE);
			huePaint.setShader(sweepShader);
			huePaint.setStrokeWidth(strokeWidth);

			squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			squarePaint.setStyle(Paint.Style.FILL);
			squarePaint.setShader(gradientShader);
			squarePaint.setStrokeWidth(7f);

			previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			previewPaint.setStyle(Paint.Style.FILL);
			previewPaint.setColor(selectedColor);
			previewPaint.setStrokeWidth(5f);

			outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setColor(Color.BLACK);
			outlinePaint.setStrokeWidth(2f);
		}

		/**
		 * Paints the square as about 125 horizontal strips, i stepping by 0.008; each strip's
		 * brightness is i, black at the top, and its gradient runs through saturations 0, 0.25,
		 * 0.5 and 0.75 from left to right at the current hue.
		 */
		private void drawSquare(Canvas canvas) {
			for (float i = 0; i < 1f; i += 0.008f) {
				squareColors = new int[Math.round(1/0.25f)]; int j = 0;
				for (float k = 0; k < 1f; k += 0.25f) {
					squareColors[j] = hsvToColor(hue, k, i);
					j++;
				}
				gradientShader = new LinearGradient(left, 0.f, right, 0, squareColors, null, Shader.TileMode.CLAMP);
				squarePaint.setShader(gradientShader);
				canvas.drawRect(left, left + (radius * i), right, left + (radius * i), squarePaint);
				canvas.drawLine(left, left + (radius * i), right, left + (radius * i), squarePaint);
			}
		}

		@Override protected void onDraw(Canvas canvas) {

			// Ring radius inset by half the stroke and 6dp so the stroke stays inside the view.
			float r = radius - huePaint.getStrokeWidth() * 0.5f - AppUtils.dpToPx(getContext(), 6);

			canvas.translate(radius, radius);

			wheelRect.set(-r, -r, r, r);
			canvas.drawOval(wheelRect, huePaint);

			drawSquare(canvas);

			previewRect.set(left, previewTop, right, previewBottom);

			canvas.drawRoundRect(previewRect, 5, 5, previewPaint);

			if (inSquare) {
				canvas.drawCircle(touchX, touchY, AppUtils.dpToPx(getContext(), 7), previewPaint);
				canvas.drawCircle(touchX, touchY, AppUtils.dpToPx(getContext(), 7), outlinePaint);
			}

			if (inHueRing) {
				// The ring marker is snapped to the ring at the touch angle; this overwrites
				// touchX and touchY.
				float angle = (float)Math.atan2(touchY, touchX);

				touchX = (float)(r * Math.cos(angle));
				touchY = (float)(r * Math.sin(angle));

				canvas.drawCircle(touchX, touchY, huePaint.getStrokeWidth(), previewPaint);
				canvas.drawCircle(touchX, touchY, huePaint.getStrokeWidth(), outlinePaint);
			}

			textPaint.setColor(Color.WHITE);
			textPaint.setShadowLayer(4, 0, 0, Color.BLACK);
			textPaint.setTextSize(right / 3f);
			textPaint.setAntiAlias(true);

			// The label is drawn inside the preview box, about 1.4 radii below the center.
			canvas.drawText(okText, 0 - textPaint.getTextSize()/2, (float) (radius*1.4) + 2, textPaint);

			if (okPressed) {

				// previewPaint also fills the preview and the markers, so its color and fill style
				// are saved here and restored after the border is drawn; setAlpha changes the
				// color itself.
				int c = previewPaint.getColor();
				previewPaint.setStyle(Paint.Style.STROKE);

				// Fully opaque border while the finger is over OK, half transparent once it has
				// slid off.
				if (okHighlighted)
					previewPaint.setAlpha(0xFF);
				else
					previewPaint.setAlpha(0x80);

				final float pad = 4.0f;

				borderRect.set(left - pad, previewTop - pad, right + pad, previewBottom + pad);
				canvas.drawRoundRect(borderRect, 3.0f, 3.0f, previewPaint);

				previewPaint.setStyle(Paint.Style.FILL);
				previewPaint.setColor(c);
			}
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the measure specs: always two radii wide and 2.8 radii tall, enough to hold
			// the wheel and the box below it.
			setMeasuredDimension(radius*2, (int)(height*2.8));
		}

		private float getHue(int color) {
			float[] tmp = new float[3];
			Color.colorToHSV(color, tmp);
			return tmp[0];
		}

		/**
		 * Linear blend of two channel values, rounded; p = 0.5 between 0 and 255 gives 128.
		 */
		private int interpolate(int a, int b, float p) {
			return a + Math.round(p * (b - a));
		}

		/**
		 * Picks a color along the array for a fraction f, clamping at both ends. With the seven
		 * hue stops, f = 0.25 scales to 1.5, so i = 1 and the result is halfway between the
		 * magenta and blue stops. Because f < 1 here, i + 1 is always a valid index.
		 */
		private int colorAt(int[] array, float f) {

			if (f <= 0)
				return array[0];

			if (f >= 1)
				return array[array.length - 1];

			f = f * (array.length - 1);
			int i = (int) f;
			f -= i;

			final int c0 = array[i];
			final int c1 = array[i+1];

			final int a = interpolate(Color.alpha(c0), Color.alpha(c1), f);
			final int r = interpolate(Color.red(c0), Color.red(c1), f);
			final int g = interpolate(Color.green(c0), Color.green(c1), f);
			final int b = interpolate(Color.blue(c0), Color.blue(c1), f);

			return Color.argb(a, r, g, b);
		}

		/**
		 * Clamps hue to 0..359 and saturation and value to 0..1, so touches on the square's edge
		 * still give a valid color.
		 */
		private int hsvToColor(float h, float s, float v) { 

			float[] arr = new float[3];
			if (h >= 360)
				h = 359;
			else if (h < 0)
				h = 0;

			if (s > 1)
				s = 1;
			else if (s < 0)
				s = 0;

			if (v > 1)
				v = 1;
			else if (v < 0)
				v = 0;

			arr[0] = h;
			arr[1] = s;
			arr[2] = v;

			return Color.HSVToColor(arr);
		}

		@Override
		public boolean onTouchEvent(MotionEvent motionEvent) {
			// Moves the touch into the centered coordinates that onDraw uses.
			touchX = motionEvent.getX() - radius;
			touchY = motionEvent.getY() - height;

			float offset = (float)Math.sqrt(touchX*touchX + touchY*touchY);

			boolean inOkButton = false;

			inHueRing = false;
			inSquare = false;

			// Inside the circle, the outer band one strokeWidth wide counts as the ring and the
			// inner square as the square; outside it only the OK box is tested.
			if (offset <= radius) {
				if (offset > radius - strokeWidth)
					inHueRing = true;
				else if (touchX >= left && touchX < right && touchY >= left && touchY < right)
					inSquare = true;
			}
			else {
				if (touchX >= left && touchX < right && touchY >= previewTop && touchY < previewBottom)
					inOkButton = true;
			}

			switch(motionEvent.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// A press starting on OK arms it; a later release over OK is the only thing
					// that confirms.
					okPressed = inOkButton;
					if (inOkButton) {
						okHighlighted = true;
						invalidate();
						break;
					}
					// a press outside the OK button picks a color right away, like a move

				case MotionEvent.ACTION_MOVE:
					if (okPressed) {

						// Redraws only when the finger crosses the OK box boundary.
						if (okHighlighted != inOkButton) {
							okHighlighted = inOkButton;
							invalidate();
						}

					} else if (inHueRing) {

						// atan2 gives (-pi, pi] with y pointing down, so angles grow clockwise
						// like the sweep shader's; adding 1 to negative fractions maps them into
						// [0, 1). For example, straight below the center gives pi/2, or 0.25.
						float angle = (float)Math.atan2(touchY, touchX);
						float unit = angle/(2*(float)Math.PI);

						if (unit < 0)
							unit += 1;

						selectedColor = colorAt(hueColors, unit);

						previewPaint.setColor(selectedColor);
						hue = getHue(selectedColor);

						// The next onDraw rebuilds the square's strips from the new hue in
						// drawSquare.
						gradientShader = new LinearGradient(left, 0.f, right, 0, squareColors, null, Shader.TileMode.CLAMP);
						squarePaint.setShader(gradientShader);

						invalidate();

					} else if (inSquare) {

						// Horizontal position gives saturation and vertical position gives
						// brightness, each 0 to 1 across the square.
						selectedColor = hsvToColor(hue, (touchX - left)/radius, (touchY - left)/height);

						previewPaint.setColor(selectedColor);
						invalidate();
					}

					break;

				case MotionEvent.ACTION_UP:
					// Releasing away from OK only disarms it; the color is not sent.
					if (okPressed) {
						if (inOkButton)
							listener.onColorSelected(previewPaint.getColor());

						okPressed = false;
						invalidate();
					}
					break;
			}
			// Consumes every event so that move and up events keep arriving after the down.
			return true;
		}
	}

	public interface ColorListener {
		void onColorSelected(int color);
	}

	public ColorPickerDialog(Context context, ColorListener listener, int c) {
		super(context);
		this.listener = listener;
		this.initialColor = c;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Wraps the caller's listener so that the dialog closes after each confirmed color.
		ColorListener colorListener = new ColorListener() {
			@Override public void onColorSelected(int color) {
				listener.onColorSelected(color);
				dismiss();
			}
		};

		WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();

		screenWidth = Math.min(AppUtils.getDisplayWidth(d), AppUtils.getDisplayHeight(d));
		screenHeight = AppUtils.getDisplayHeight(d);

		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		String s = getContext().getString(AppResources.StringIds.ok2);
		// Wheel radius from the shorter screen side. Example: 1080 gives 260. Sizes of 320 or less
		// use a third instead, so 320 gives 96.
		int r = screenWidth / 4 - 10;
		if (screenWidth <= 320) r = screenWidth / 3 - 10;

		setContentView(new ColorWheelView(getContext(), colorListener, initialColor, r, s), frameLayoutParams);
		setTitle(AppResources.StringIds.pick_color);
	}
}
