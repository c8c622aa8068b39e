/*
 * Pairs a context kind with an untyped payload; type starts as UNKNOWN.
 */
package com.ixnoria.context.internal;

public class ContextEvent {
	public ContextType type = ContextType.UNKNOWN;
	public Object data;
	
	public ContextEvent(ContextType type, Object data) {
		this.type = type;
		this.data = data;
	}
}
