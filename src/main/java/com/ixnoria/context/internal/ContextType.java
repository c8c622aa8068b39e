/*
 * Kinds of context an event can carry, with UNKNOWN as the default.
 */
package com.ixnoria.context.internal;

public enum ContextType {
	UNKNOWN,
	PLACE,
	MOTION,
	MOVEMENT
}
