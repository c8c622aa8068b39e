/*
 * Reports network connections to a listener, at most one per minute. startListening registers the
 * receiver for connectivity broadcasts. On each broadcast the receiver asks NetworkUtils whether
 * any active network is connected, using the monitor's own context. Only a connection more than 60
 * s after the last reported one reaches the listener; disconnections are only logged.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectivityMonitor {

	/**
	 * Time in ms of the last connection passed to the listener; starting at 0 makes the first
	 * connection always pass the interval check.
	 */
	private long lastChangeTime;

	static final String tag = ConnectivityMonitor.class.getSimpleName();

	public static ConnectivityMonitor create(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}

		return new ConnectivityMonitor(context);
	}

	private ConnectivityListener listener;

	private ConnectivityReceiver receiver = new ConnectivityReceiver();

	private final Context context;

	private ConnectivityMonitor(Context context) {
		assert (context != null) : "context must not be null.";

		this.context = context;
	}

	/**
	 * Start listening to connectivity change.
	 *
	 */
	public void startListening(ConnectivityListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null.");
		}

		this.listener = listener;

		IntentFilter intentToReceiveFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, intentToReceiveFilter);

	}

	/**
	 * Stop listening to connectivity change.
	 *
	 */
	public void stopListening() {
		if (listener != null) {
			context.unregisterReceiver(receiver);
			listener = null;
		}
	}

	public interface ConnectivityListener {
		// Called when connectivity changed.
		void onConnectivityChanged();
	}

	class ConnectivityReceiver extends BroadcastReceiver{
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isConnected = NetworkUtils.isNetworkConnected(ConnectivityMonitor.this.context);
			if (isConnected) {
				long diff = System.currentTimeMillis() - lastChangeTime;
				final long min_interval = 60 * 1000;
				if (diff > min_interval) { // only if the last reported connection is older than 'min_interval' ms
					FileLogger.logInfo(tag, "[connection] on connection.");
					lastChangeTime = System.currentTimeMillis();
					listener.onConnectivityChanged();
				} else {
					// Ignored connections leave lastChangeTime alone: a report at t, then one at
					// t+30 s is ignored, then one at t+61 s is reported, since both are measured
					// from t.
					FileLogger.logInfo(tag, String.format("[connection] on connection, got within %d ms, ignore.", min_interval));
				}
			} else {
				// A disconnection does not reset lastChangeTime, so a reconnect within a minute of
				// the last report is dropped.
				FileLogger.logInfo(tag, "[connection] on disconnection.");
			}
		}
	}

}
