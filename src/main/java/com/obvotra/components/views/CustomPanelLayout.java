/*
 * Hosts a single ToolPanel in a frame that fills its parent and lets the user drag that panel
 * around. The frame registers itself as its own touch listener, so every touch reaches onTouch,
 * which first feeds the event to the move detector and then tracks one gesture through the shared
 * touchHeld and isMoving flags. A press on the visible move button starts moving at once; a press
 * on the toggle frame starts moving only after being held for one second. While isMoving is set,
 * ScaleListener shifts the panel on each move, and on release the panel is snapped to the edges
 * and unhighlighted.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.gesture.MoveGestureDetector;

public class CustomPanelLayout extends FrameLayout implements View.OnTouchListener {

	private MoveGestureDetector pinchDetector;
	protected boolean isMoving = false;

	private Handler handler;
	private boolean touchHeld = false;

	/**
	 * Posted one second after a press on the toggle frame. It starts moving only if the finger is
	 * still down and no move has begun. A release before then clears touchHeld and removes this
	 * task, so the panel stays where it is.
	 */
	Runnable longPressTask = new Runnable() {
		public void run() {
			if (!isMoving && touchHeld) {
				isMoving = true;

				panel.highlight();
			}
		}
	};
	public ToolPanel panel;

	public CustomPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the row count and row size from the CustomPanelButtonLayout attributes. Missing
		// attributes keep the defaults of 3 and 5. The finally block recycles the TypedArray even
		// if a read throws.
		TypedArray attrY = context.obtainStyledAttributes(attrs,
				AppResources.Styleable.CustomPanelButtonLayout, 0, 0);

		// Default number of rows and row size
		int numberOfRows = 3;
		int sizeOfRows = 5;
		try {
			numberOfRows = attrY
					.getInt(AppResources.Styleable.CustomPanelButtonLayout_rowNumber,
							numberOfRows);
			sizeOfRows = attrY.getInt(
					AppResources.Styleable.CustomPanelButtonLayout_rowSize, sizeOfRows);
		} finally {
			attrY.recycle();
		}
		setup(context, numberOfRows, sizeOfRows);
	}

	private void setup(Context context, int numberOfRows, int sizeOfRows) {
		// The listener, handler and detector must all exist before a touch arrives, because
		// onTouch uses every one of them.
		this.setOnTouchListener(this);

		// Goes through the override below, which accepts these params because both dimensions are
		// MATCH_PARENT.
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		handler = new Handler();
		pinchDetector = new MoveGestureDetector(context.getApplicationContext(),
				new ScaleListener());
		panel = new ToolPanel(context, numberOfRows, sizeOfRows);
		addView(panel);
	}

	// Override setLayoutParams to make sure that the LayoutParams used in the
	// parent is always size
	// MATCH_PARENT.
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {

		// Params with any dimension other than MATCH_PARENT are dropped silently and the current
		// params are kept. For example, (MATCH_PARENT, WRAP_CONTENT) is ignored.
		if (!((params.width == LayoutParams.MATCH_PARENT) && (params.height == LayoutParams.MATCH_PARENT))) {
			// keep the parent's LayoutParams if the children size is not
			// MATCH_PARENT for both height and width
			return;
		}

		super.setLayoutParams(params);

	}

	private class ScaleListener extends
			MoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			if (isMoving) {
				// Adds the detector's delta to the panel's current position on each move call, but
				// only while a drag is active. It returns true either way.
				panel.setX(detector.getDelta().x + panel.getX());
				panel.setY(detector.getDelta().y + panel.getY());
				panel.invalidate();
			}

			return true;
		}

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every event goes to the detector before the checks below, including events this method
		// doesn't consume.
		pinchDetector.onTouchEvent(event);

		AppUtils.logDebug("CustomPanelLayout", "ON_TOUCH");
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// An up event is consumed only when it ends a press started here. A drag is snapped
			// and unhighlighted; a press that hasn't turned into a drag cancels the pending
			// long-press task.
			if (touchHeld) {
				if (isMoving) {
					panel.snapToEdges();
					isMoving = false;
					panel.unhighlight();
				} else {
					handler.removeCallbacks(longPressTask);
				}
				AppUtils.logDebug("CustomPanelLayout", "on_Touch: ACTION_UP: "
						+ isMoving);
				touchHeld = false;
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			AppUtils.logDebug("CustomPanelLayout", "on_Touch: ACTION_DOWN");
			// Starts dragging immediately when the press lands inside the visible move button and
			// no press is already being held.
			if (panel.isTouchInside(event,
					panel.findViewById(AppResources.IdRes.move_button))
					&& panel.findViewById(AppResources.IdRes.move_button).getVisibility() == View.VISIBLE
					&& !touchHeld) {
				AppUtils.logDebug("CustomPanelLayout",
						"on_Touch: ACTION_DOWN_MOVE");
				touchHeld = true;
				isMoving = true;
				panel.highlight();
				return true;
			} else if (panel.isTouchInside(event,
					panel.findViewById(AppResources.IdRes.toggle_frame))
					&& !touchHeld) {
				AppUtils.logDebug("CustomPanelLayout",
						"on_Touch: ACTION_DOWN_PANEL");
				touchHeld = true;
				// 1000 ms is the hold time before a toggle-frame press turns into a drag.
				handler.postDelayed(longPressTask, 1000);
				return true;
			}
		}

		// return to allow the children to receive touch as well
		return false;
	}

}
