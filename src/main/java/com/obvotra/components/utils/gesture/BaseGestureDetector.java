package com.obvotra.components.utils.gesture;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseGestureDetector {
	
	/**
	 * Context for listener
	 */
	protected final Context context;
	
	/**
	 * Flag indicating if a 
	 * gesture is in progress or not
	 */
	protected boolean inProgress;

	/**
	 * Previous MotionEvent
	 */
	protected MotionEvent prevEvent;
	
	/**
	 * Current Motion Event
	 */
	protected MotionEvent currEvent;
	
	/**
	 * Current Pressure
	 */
	protected float currPressure;
	
	/**
	 * Previous pressure
	 */
	protected float prevPressure;

	/**
	 * Time difference
	 */
	protected long timeDelta;

	/**
	 * Create detector for listener
	 * @param context context of the listener
	 */
	public BaseGestureDetector(Context context) {
		this.context = context;
	}

	/**
	 * Send an event to the detector
	 * @param event event to be sent
	 * @return always true
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
		// for every finger.
		final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;

		// Subclasses set inProgress in handleStartEvent; until they do, every event goes back to
		// handleStartEvent.
		if (!inProgress) {
			handleStartEvent(actionCode, event);
		} else {
			handleInProgressEvent(actionCode, event);
		}
		return true;
	}

	/**
	 * Handle start event
	 * @param actionCode action code of event
	 * @param event event sent
	 */
	protected abstract void handleStartEvent(int actionCode, MotionEvent event);

	/**
	 * Handle current event in progress
	 * @param actionCode action code of event
	 * @param event event sent
	 */
	protected abstract void handleInProgressEvent(int actionCode, MotionEvent event);

	/**
	 * Update current state
	 * @param curr Current event
	 */
	protected void updateStateByEvent(MotionEvent curr) {
		
		// prevEvent must be set before this is called; subclasses obtain it on the start event
		// first.
		final MotionEvent prev = prevEvent;

		if (currEvent != null) {
			currEvent.recycle();
			currEvent = null;
		}
		// A copy is kept because the framework may reuse the event after dispatch; the old copy is
		// recycled first so it goes back to the pool.
		currEvent = MotionEvent.obtain(curr);

		timeDelta = curr.getEventTime() - prev.getEventTime();

		currPressure = curr.getPressure(curr.getActionIndex());
		prevPressure = prev.getPressure(prev.getActionIndex());
	}

	/**
	 * Recycle resources
	 */
	protected void resetState() {
		if (prevEvent != null) {
			prevEvent.recycle();
			prevEvent = null;
		}
		if (currEvent != null) {
			currEvent.recycle();
			currEvent = null;
		}
		inProgress = false;
	}
}
