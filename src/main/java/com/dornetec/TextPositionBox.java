/*
 * Lets the user drag a rectangle over a preview image and returns it to the caller as fractions of
 * the image's width and height. The launching intent gives the preview source, either a photo path
 * or a background id loaded from the CDN, and may give an earlier box. The activity keeps the box
 * in four fields that the inner view reads when drawing and writes when a touch is released. Each
 * stored box goes into the activity's own intent and is set as an OK result before the user
 * accepts it. finishWithBox checks that the box is not empty and not too small before finishing.
 * Throughout, four zero coordinates mean there is no box.
 */
package com.dornetec;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.utils.AppUtils;

public class TextPositionBox extends BaseActivity {

	/**
	 * Minimum box width and height as a fraction of the preview, so 0.1 means a tenth of each
	 * side.
	 */
	private final float minBoxSize = 0.1f;

	/**
	 * Box corners as fractions of the preview, x0/y0 top-left; every check treats all four at zero
	 * as no box, and TextBoxView reads and writes these directly.
	 */
	private float boxX0, boxY0, boxX1, boxY1;

	private ImageView previewImage;
	private FrameLayout frameLayout;
	private TextBoxView boxView;

	private String type;
	private String chosenBackground;
	private String chosenPhoto;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custombox);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AppUtils.setActionBarTitle(this, getString(R.string.select_text_area), R.id.custombox_header);

		previewImage = (ImageView)findViewById(R.id.previewimage);
		previewImage.setAdjustViewBounds(true);
		frameLayout = (FrameLayout)findViewById(R.id.customframe);
		boxView = new TextBoxView(this);
		frameLayout.addView(boxView);

		// loadPreviewImage reads type, so the extras must be read first.
		readIntentExtras(getIntent());
		loadPreviewImage();
		setupAcceptButton();
	}

	private void loadPreviewImage() {
		if (type.equals("photo"))
			GlideHelper.loadImagePath(this,chosenPhoto,previewImage);

		else if (type.equals("bg")) {
			// Builds the URL from the CDN host and the background id, so id 5 ends in tt5.jpg.
			String preview_bg = ServerManager.getCdnServer(this)+ "/cdn/images/photoscripter_previews/tt" + chosenBackground + ".jpg";
			GlideHelper.loadImageUrl(this, preview_bg, previewImage);
		}
	}

	private void readIntentExtras(Intent data) {
		Bundle extras = data.getExtras();
		type = extras.getString("type");

		chosenBackground = extras.getString("chosenBackground");
		chosenPhoto = extras.getString("chosenPhoto");

		boxX0 = extras.getFloat("box_x0");
		boxY0 = extras.getFloat("box_y0");
		boxX1 = extras.getFloat("box_x1");
		boxY1 = extras.getFloat("box_y1");

		// A box passed in is set as an OK result at once, so the caller gets it back even if the
		// user draws nothing new.
		if (boxX0 != 0 || boxX1 != 0 || boxY0 != 0 || boxY1 != 0)
			saveBoxToIntent(getIntent());
	}

	private void saveBoxToIntent(Intent myIntent) {
		myIntent.putExtra("box_x0", boxX0);
		myIntent.putExtra("box_y0", boxY0);
		myIntent.putExtra("box_x1", boxX1);
		myIntent.putExtra("box_y1", boxY1);
		myIntent.putExtra("customBox", true);
		// Both callers pass getIntent(), so the extras written above and the result intent are the
		// same object.
		setResult(RESULT_OK, getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.go, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// With a box set, the accept checks and their toasts run before the normal back handling.
		// A box they refuse is not handed back.
		if (boxX0 != 0 || boxY0 != 0 || boxX1 != 0 || boxY1 != 0) {
			finishWithBox();
			// isFinishing is true only when finishWithBox called finish, which means the box
			// passed both checks.
			if (!isFinishing())
				setResult(RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation goes through the back logic so both paths check the box the same
				// way.
				onBackPressed();
				return true;
			case R.id.menu_go:
				finishWithBox();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void setupAcceptButton() {
		Button accept = (Button)findViewById(R.id.accept_custombox);
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithBox();
			}
		});
	}

	private void finishWithBox() {
		// For a box with x0 0.2 and x1 0.25, the width is 0.05, which is under minBoxSize, so the
		// second toast shows and nothing finishes.
		if (boxX0 == 0 && boxY0 == 0 && boxX1 == 0 && boxY1 == 0)
			Toast.makeText(TextPositionBox.this,
						R.string.warning_text_area, Toast.LENGTH_SHORT).show();

		else if (boxX1 - boxX0 < minBoxSize || (boxY1 - boxY0 < minBoxSize))
			Toast.makeText(TextPositionBox.this, R.string.warning_bigger_text_area, Toast.LENGTH_SHORT).show();
		else {
			// The box extras are already in the intent from saveBoxToIntent, so only the result
			// code and finish remain.
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}

	/**
	 * Overlay on the preview that draws the drag rectangle in pixels and turns it into fractions
	 * when the finger is released.
	 */
	public class TextBoxView extends View {

		/**
		 * The incoming box is turned into pixels at the first draw, after previewImage has been
		 * laid out and has a real size.
		 */
		private boolean needsRectUpdate = true;

		/**
		 * Pixel corners of the drag: start is the press point and end is the current point, so end
		 * may lie left of or above start; endX and endY start at 0 because startX and startY are
		 * still 0 when they are set.
		 */
		private int startX, startY, endX = startX, endY = startY;
		private RectF boxRect = new RectF(0,0,0,0);
		/**
		 * Set when the press begins outside the image; moves and release are then ignored.
		 */
		private boolean touchOutside = true;

		private Paint fillPaint, borderPaint, highlightPaint, dashPaint;

		public  TextBoxView(Context context) {
			super(context);
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setDither(true);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(Color.GRAY);
			fillPaint.setAlpha(100);

			borderPaint = new Paint();
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(0xAA3232);
			borderPaint.setStrokeWidth(12);

			highlightPaint = new Paint();
			highlightPaint.setStyle(Paint.Style.STROKE);
			highlightPaint.setColor(Color.WHITE);
			highlightPaint.setStrokeWidth(6);

			dashPaint = new Paint();
			dashPaint.setStyle(Paint.Style.STROKE);
			dashPaint.setColor(Color.BLACK);
			dashPaint.setStrokeWidth(2);
			// Dashes of 20 pixels with gaps of 5.
			DashPathEffect dashPath = new DashPathEffect(new float[]{20,5},0);
			dashPaint.setPathEffect(dashPath);
		}

		/**
		 * Converts the relative box coordinates to device pixels, such
		 *  that it can be displayed on the screen on top of the image.
		 */
		private void updateBoxRect() {
			if (boxX0 != 0 || boxX1 != 0 || boxY0 != 0 || boxY1 != 0) {
				// Scales each fraction to the image size and adds the image's offset, so boxX0
				// 0.25 with width 400 and left 40 gives 140.
				startX = Math.round(boxX0 * previewImage.getWidth() +
							previewImage.getLeft());
				startY = Math.round(boxY0 * previewImage.getHeight() +
							previewImage.getTop());
				endX = Math.round(boxX1 * previewImage.getWidth() +
							previewImage.getLeft());
				endY = Math.round(boxY1 * previewImage.getHeight() +
							previewImage.getTop());
				boxRect = new RectF(startX, startY, endX, endY);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (needsRectUpdate) {
				needsRectUpdate = false;
				updateBoxRect();
			}
			// Drawn in layers: a translucent gray fill, a thick border, a white line, then a thin
			// dashed black line on top.
			canvas.drawRoundRect(boxRect, 10, 10, fillPaint);
			canvas.drawRoundRect(boxRect, 10, 10, borderPaint);
			canvas.drawRoundRect(boxRect, 10, 10, highlightPaint);
			canvas.drawRoundRect(boxRect, 10, 10, dashPaint);
		}

		private void onTouchDown(float x, float y) {
			// A press outside the image keeps the old corners, so the rectangle already shown
			// stays.
			if (isOutsidePreview(x, y))
				touchOutside = true;
			else {
				touchOutside = false;
				startX = Math.round(x);
				startY = Math.round(y);
				endX = startX;
				endY = startY;
			}
		}

		private boolean isOutsidePreview(float x, float y) {
			// The edges count as inside, so x equal to getRight() is within the preview.
			return Math.round(x) < previewImage.getLeft() ||
					Math.round(x) > previewImage.getRight() ||
					Math.round(y) > previewImage.getBottom() ||
					Math.round(y) < previewImage.getTop();
		}

		private void onTouchMove(float x, float y) {
			if (!touchOutside) {
				if (isOutsidePreview(x, y)) {
					// Outside the image, only the first matching edge snaps per event, and only if
					// end is not already past it; leaving to the right with endX 300 and right 380
					// sets endX to 380, and the other axis keeps its value.
					if (Math.round(x) < previewImage.getLeft() && endX > previewImage.getLeft())
						endX = previewImage.getLeft();
					else if (Math.round(x) > previewImage.getRight() && endX < previewImage.getRight())
						endX = previewImage.getRight();
					else if (Math.round(y) > previewImage.getBottom() && endY < previewImage.getBottom())
						endY = previewImage.getBottom();
					else if (Math.round(y) < previewImage.getTop() && endY > previewImage.getTop())
						endY = previewImage.getTop();
				} else {
					// Inside the image the end follows the finger, and the clamps keep it on the
					// image bounds.
					endX = Math.round(x);
					if (endX < previewImage.getLeft())
						endX = previewImage.getLeft();
					else if (endX > previewImage.getRight())
						endX = previewImage.getRight();

					endY = Math.round(y);
					if (endY < previewImage.getTop())
						endY = previewImage.getTop();
					else if (endY > previewImage.getBottom())
						endY = previewImage.getBottom();
				}
			}
		}

		private void onTouchUp() {
			if (!touchOutside) {
				// Orders the corners so x0 is at most x1 and y0 at most y1; a drag from (300,200)
				// to (100,250) stores (100,200)-(300,250).
				if (endX >= startX && endY >= startY)
					storeBoxFractions(startX, startY, endX, endY);
				else if (endX < startX && endY >= startY)
					storeBoxFractions(endX, startY, startX, endY);
				else if (endX >= startX && endY < startY)
					storeBoxFractions(startX, endY, endX, startY);
				else
					storeBoxFractions(endX, endY, startX, startY);
			}
		}

		/**
		 * Converts the absolute coordinates to relative coordinates,
		 * the range 0 to 1: 0 being toward the top/ left, and 1
		 * being toward the bottom/ right.
		 */
		private void storeBoxFractions(int X0, int Y0, int X1, int Y1) {
			// Measured from the image's left or top edge, so X0 140 with left 40 and width 400
			// gives 0.25.
			boxX0 = (float)(X0 - previewImage.getLeft()) / previewImage.getWidth();
			boxY0 = (float)(Y0 - previewImage.getTop()) / previewImage.getHeight();
			boxX1 = (float)(X1 - previewImage.getLeft()) / previewImage.getWidth();
			boxY1 = (float)(Y1 - previewImage.getTop()) / previewImage.getHeight();

			// All zero only when press and release both fall on the image's top-left corner; a tap
			// anywhere else stores a zero-size box, which finishWithBox later refuses.
			if (boxX0 == 0 && boxX1 == 0 && boxY0 == 0 && boxY1 == 0) {
				Toast.makeText(getContext(), R.string.warning_text_area,
							Toast.LENGTH_SHORT).show();
			} else
				saveBoxToIntent(getIntent());
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					onTouchDown(x, y);
					break;
				case MotionEvent.ACTION_UP:
					onTouchUp();
					break;
				case MotionEvent.ACTION_MOVE:
					onTouchMove(x, y);
					break;
			}
			// Uses the same corner ordering as onTouchUp, so the rectangle is drawn correctly
			// during the drag, and after any event, even a press outside the image.
			if (endX >= startX && endY >= startY)
				boxRect = new RectF(startX, startY, endX, endY);
			else if (endX < startX && endY >= startY)
				boxRect = new RectF(endX, startY, startX, endY);
			else if (endX >= startX && endY < startY)
				boxRect = new RectF(startX, endY, endX, startY);
			else
				boxRect = new RectF(endX, endY, startX, startY);

			invalidate();
			// Returning true consumes the press, so this view goes on to receive the move and up
			// events.
			return true;
		}
	}
}
