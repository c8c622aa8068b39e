package com.ixnoria.context.internal;

/**
 * This interface defines a function to receive notifications as motion state changes.
 *
 */
public interface MotionStateListener {
	/**
	 * Gets triggered on motion state change events.
	 *
	 * @param previous the MotionState before a change
	 * @param current the MotionState after a change
	 */
	void onMotionStateChanged(MotionState previous, MotionState current);
}
