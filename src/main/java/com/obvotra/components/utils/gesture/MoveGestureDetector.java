/*
 * Tracks the average position of all pointers and reports its motion to a listener as a drag. The
 * inherited onTouchEvent sends events to handleStartEvent until inProgress is set. ACTION_DOWN
 * stores a copy of the event as prevEvent, and the first ACTION_MOVE asks onMoveBegin whether to
 * start. Each later move measures the centroid against prevEvent, which is replaced only when
 * onMove returns true, so a listener returning false gets deltas from the last accepted event.
 * ACTION_UP or ACTION_CANCEL ends the gesture.
 */
package com.obvotra.components.utils.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveGestureDetector extends BaseGestureDetector {

	private static final PointF FOCUS_DELTA_ZERO = new PointF();

	private final OnMoveGestureListener mListener;

	private PointF mCurrFocalPoint;
	private PointF mPrevFocalPoint;

	private PointF mDelta;
	private PointF mSumDelta;

	/**
	 * A move is reported only when current pressure exceeds 0.67 of the previous one: 0.5 after
	 * 0.6 gives 0.83 and passes, while 0.3 after 0.6 gives 0.5 and is skipped.
	 */
	private static final float PRESSURE_THRESHOLD = 0.67f;

	public static class SimpleOnMoveGestureListener implements
	OnMoveGestureListener {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			return false;
		}

		@Override
		public boolean onMoveBegin(MoveGestureDetector detector) {
			return true;
		}

		@Override
		public void onMoveEnd(MoveGestureDetector detector) {
			// Do nothing, overridden implementation may be used
		}
	}

	public interface OnMoveGestureListener {
		boolean onMove(MoveGestureDetector detector);

		boolean onMoveBegin(MoveGestureDetector detector);

		void onMoveEnd(MoveGestureDetector detector);
	}

	public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
		super(context);
		mSumDelta = new PointF();
		mDelta = new PointF();
		mListener = listener;
	}

	@Override
	protected void handleStartEvent(int actionCode, MotionEvent event) {
		switch (actionCode) {
			case MotionEvent.ACTION_DOWN: {
				resetState();

				prevEvent = MotionEvent.obtain(event);
				timeDelta = 0;

				updateStateByEvent(event);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				inProgress = mListener.onMoveBegin(this);
				break;
			}
		}
	}

	@Override
	protected void handleInProgressEvent(int actionCode, MotionEvent event) {
		switch (actionCode) {
			case MotionEvent.ACTION_MOVE: {
				updateStateByEvent(event);

				// The zero test covers prevPressure 0, where the ratio is infinite or NaN; NaN
				// alone would fail the comparison.
				if (currPressure / prevPressure > PRESSURE_THRESHOLD || prevPressure == 0) {

					final boolean updatePrevious = mListener.onMove(this);

					if (updatePrevious) {
						prevEvent.recycle();
						prevEvent = MotionEvent.obtain(event);
					}
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				mListener.onMoveEnd(this);
				resetState();
				break;
			}
		}
	}

	@Override
	protected void updateStateByEvent(MotionEvent curr) {
		super.updateStateByEvent(curr);

		final MotionEvent prev = prevEvent;

		mCurrFocalPoint = getAveragePoint(curr);
		mPrevFocalPoint = getAveragePoint(prev);

		// Check if mSkipNextMoveEvent flag should be set
		boolean mSkipNextMoveEvent = prev.getPointerCount() != curr
				.getPointerCount();

		// When a finger is added or lifted the centroid jumps, so that event's delta is zero
		// instead of the jump.
		mDelta = mSkipNextMoveEvent ? FOCUS_DELTA_ZERO : new PointF(
				mCurrFocalPoint.x - mPrevFocalPoint.x, mCurrFocalPoint.y
				- mPrevFocalPoint.y);

				// Accumulate the total movement of the gesture
				mSumDelta.x += mDelta.x;
				mSumDelta.y += mDelta.y;
	}

	/**
	 * Centroid of all pointers: (100, 200) and (300, 400) give (200, 300).
	 */
	private PointF getAveragePoint(MotionEvent event) {
		final int pointerCount = event.getPointerCount();
		float x = 0.0f;
		float y = 0.0f;

		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}

		return new PointF(x / pointerCount, y / pointerCount);
	}

	/**
	 * Get difference since previous event
	 * 
	 * @return Delta point 
	 */
	public PointF getDelta() {
		return mDelta;
	}

}
