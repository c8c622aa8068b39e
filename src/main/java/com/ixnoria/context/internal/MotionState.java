/*
 * Motion classes that SensorStateTracker decodes from codes 0 to 4, in declaration order.
 */
package com.ixnoria.context.internal;

/**
 *  Core Motion 
 */
public enum MotionState {
	STATIONARY,
	WALKING,
	MICROMOVEMENT,
	NODATA,
	BIGMOVEMENT
}
