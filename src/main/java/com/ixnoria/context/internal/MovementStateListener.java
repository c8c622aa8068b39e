package com.ixnoria.context.internal;

/**
 *
 *  Notify movement change events
 *
 */
public interface MovementStateListener {
	/**
	 * Gets triggered on movement state change events.
	 *
	 * @param previous the MovementState before a change
	 * @param current the MovementState after a change
	 */
	void onMovementStateChanged(MovementState previous, MovementState current);
}
