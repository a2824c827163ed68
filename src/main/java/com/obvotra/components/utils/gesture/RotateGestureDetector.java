/*
 * Detects a two-finger rotation and reports it to a listener. A second finger down copies the
 * event to prevEvent and computes the finger vectors. The gesture begins only when isSloppyGesture
 * finds neither pointer in the screen-edge band, and later moves recheck this until it passes.
 * prevEvent advances only when onRotate returns true, and any pointer lift or a cancel ends the
 * gesture.
 */
package com.obvotra.components.utils.gesture;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector extends TwoFingerGestureDetector {
	private final OnRotateGestureListener listener;
	private boolean sloppy;

	public static class SimpleOnRotateGestureListener implements
	OnRotateGestureListener {
		@Override
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}

		@Override
		public boolean onRotateBegin(RotateGestureDetector detector) {
			return true;
		}

		@Override
		public void onRotateEnd(RotateGestureDetector detector) {
			// Do nothing, overridden implementation may be used
		}
	}

	public interface OnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector);

		public boolean onRotateBegin(RotateGestureDetector detector);

		public void onRotateEnd(RotateGestureDetector detector);
	}

	public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void handleStartEvent(int actionCode, MotionEvent event) {
		switch (actionCode) {
			case MotionEvent.ACTION_POINTER_DOWN: {
				resetState();

				prevEvent = MotionEvent.obtain(event);
				timeDelta = 0;

				updateStateByEvent(event);

				sloppy = isSloppyGesture(event);
				if (!sloppy) {
					inProgress = listener.onRotateBegin(this);
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (sloppy) {
					sloppy = isSloppyGesture(event);
					if (!sloppy) {
						inProgress = listener.onRotateBegin(this);
					}
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				if (!sloppy) {
				}
				break;
			}
		}
	}

	@Override
	protected void handleInProgressEvent(int actionCode, MotionEvent event) {
		switch (actionCode) {
			case MotionEvent.ACTION_MOVE: {
				updateStateByEvent(event);

				// When both pressures are 0 the ratio is NaN and the comparison fails, so the
				// event is not reported.
				if (currPressure / prevPressure > TwoFingerGestureDetector.PRESSURE_THRESHOLD) {

					final boolean updatePrevious = listener.onRotate(this);

					if (updatePrevious) {
						prevEvent.recycle();
						prevEvent = MotionEvent.obtain(event);
					}
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				// State is updated before onRotateEnd so the listener can read the final rotation.
				updateStateByEvent(event);

				if (!sloppy) {
					listener.onRotateEnd(this);
				}

				resetState();
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				if (!sloppy) {
					listener.onRotateEnd(this);
				}

				resetState();
				break;
			}
		}
	}

	@Override
	protected void resetState() {
		super.resetState();
		sloppy = false;
	}

	/**
	 * Angle of the previous vector minus the current one, in degrees: (1, 0) then (0, 1) gives 0 −
	 * 90 = −90. The result is not wrapped and can lie anywhere in (−360, 360).
	 */
	public float getRotation() {
		double diff = Math.atan2(prevVectorY, prevVectorX)
				- Math.atan2(currVectorY, currVectorX);
		return (float) (180 * diff / Math.PI);
	}
}
