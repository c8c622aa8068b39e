/*
 * Turns observed ContextEvent updates into motion and movement states and forwards them to at most
 * one listener of each kind. update decodes the integer payload of MOTION and MOVEMENT events and
 * records the result. It then calls the matching listener with the previous and current state, and
 * afterwards makes the current state the previous one for the next event. Other event types and
 * non-ContextEvent arguments are ignored.
 */
package com.ixnoria.context.internal;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer that tracks motion and movement state updates and notifies
 * the registered listeners of state changes.
 *
 */

public class SensorStateTracker implements Observer {
	//Motion specific variables
	protected volatile MotionState lastMotionState = MotionState.NODATA;
	/**
	 * Holds the state passed to the listener as previous; it advances only after the listener
	 * returns.
	 */
	protected volatile MotionState prevMotionState = MotionState.NODATA;
	protected volatile MotionState motionState = MotionState.NODATA;
	protected volatile boolean motionChanged = false;
	/**
	 * When this is null, states are still tracked but no one is notified.
	 */
	protected MotionStateListener motionListener = null;

	protected volatile MovementState lastMovementState = MovementState.UNKNOWN;
	protected volatile MovementState prevMovementState = MovementState.UNKNOWN;
	protected volatile MovementState movementState = MovementState.UNKNOWN;
	protected MovementStateListener movementListener = null;
	private long lastMovementTime = System.currentTimeMillis();

	
	//Get Observable motion and movement updates and parse them
	@Override
	public void update(Observable obs, Object options) {		
		if (options instanceof ContextEvent) {
			ContextEvent contextEvent = (ContextEvent)options;
			if(contextEvent.type == ContextType.MOTION) {
				Object data = contextEvent.data;
				// A non-Integer payload, or an integer outside 0 to 4, leaves motionState as it
				// was, yet the listener is still called.
				if(data instanceof Integer) {
					switch((Integer)data) {
						case 0:
							motionState = MotionState.STATIONARY;
							break;
						case 1:
							motionState = MotionState.WALKING;
							break;
						case 2:
							motionState = MotionState.MICROMOVEMENT;
							break;
						case 3:
							motionState = MotionState.NODATA;
							break;
						case 4:
							motionState = MotionState.BIGMOVEMENT;
							break;
					}
				}
				
				lastMotionState = motionState;
				
				if(motionListener != null) {
					// Called for every MOTION event, not only on a change, so previous and current
					// can be equal, for example two STATIONARY readings in a row.
					motionListener.onMotionStateChanged(prevMotionState, motionState);
				}
				prevMotionState = motionState;
			}
			else if (contextEvent.type == ContextType.MOVEMENT) {
				Object data = contextEvent.data;
				if(data instanceof Integer) {
					switch((Integer)data) {
						case 0:
							movementState = MovementState.UNKNOWN;
							break;
						case 1:
							movementState = MovementState.NOT_MOVING;
							break;
						case 2:
							movementState = MovementState.SLOW_MOVING;
							break;
						case 3:
							movementState = MovementState.FAST_MOVING;
							break;
					}
				}
				// Seconds since the previous MOVEMENT event, or since construction for the first
				// one; a gap of 2500 ms gives 2.5.
				long curTime = System.currentTimeMillis();
				float period = (float)(curTime - lastMovementTime)/1000.0f;
				lastMovementTime = curTime;
				lastMovementState = movementState;
				
				if(movementListener != null) {
					// As with motion, this is called on every MOVEMENT event; codes 0 to 3 map in
					// declaration order and other values leave the state unchanged.
					movementListener.onMovementStateChanged(prevMovementState, movementState);
				}
				prevMovementState = movementState;
			}
		}
	}

}
