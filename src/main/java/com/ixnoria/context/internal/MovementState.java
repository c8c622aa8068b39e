/*
 * Movement classes that SensorStateTracker decodes from codes 0 to 3, in declaration order.
 */
package com.ixnoria.context.internal;

/**
 *  Core Motion 
 */
public enum MovementState {
	UNKNOWN,
	NOT_MOVING,
	SLOW_MOVING,
	FAST_MOVING	
}
