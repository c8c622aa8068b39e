/*
 * Global log level and an empty JSON object string, both mutable statics.
 */
package com.ixnoria.context.internal;

public class LogSettings {
	final static String TAG = LogSettings.class.getSimpleName();
	
	public static int logLevel = 1;
	
	public static String emptyJson = "{}";
}
