package com.ixnoria.context.internal;

/**
 * The callback interface for capturing with callback from core service API
 */
public interface ServiceCallbackListener {
	/**
	 * The object's type depends on the callback type; receivers must cast accordingly.
	 */
	void onCallback(ServiceCallbackType type, final Object object);
}
