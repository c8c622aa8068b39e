/*
 * Turns connectivity broadcasts into onConnected and onDisconnected calls for Wi-Fi only. After
 * startListening registers the receiver, each broadcast is checked with
 * NetworkUtils.isWifiConnected and compared with the stored connected flag. The listener hears
 * only transitions, not repeats. A connection over a non-Wi-Fi network counts as disconnected.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public final class ConnectivityStateMonitor {

	static final String tag = ConnectivityStateMonitor.class.getSimpleName();

	public static ConnectivityStateMonitor create(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}

		return new ConnectivityStateMonitor(context);
	}

	private final Context context;

	private ConnectivityStateListener listener;

	/**
	 * Last state reported to the listener. It starts false and is kept across stop and start, so a
	 * first broadcast with Wi-Fi up fires onConnected, while one with Wi-Fi down fires nothing.
	 */
	private boolean connected = false;

	private ConnectivityStateReceiver receiver = new ConnectivityStateReceiver();

	class ConnectivityStateReceiver extends BroadcastReceiver{
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
            boolean isConnected = NetworkUtils.isWifiConnected(context);
            if (isConnected) {
                // Example: broadcasts reading up, up, down, down give one onConnected and then one
                // onDisconnected.
                if (!connected) {
                    connected = true;
                    listener.onConnected();
                }
            } else {
                if (connected) {
                    connected = false;
                    listener.onDisconnected();
                }
            }
		}
	}

	private ConnectivityStateMonitor(Context context) {
		assert (context != null) : "context must not be null.";

		this.context = context;
	}

	/**
	 * Start listening to network connectivity state change.
	 *
	 * @param listener
	 * 		a listener to be notified on connectivity state change.
	 */
	public void startListening(ConnectivityStateListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null.");
		}

		this.listener = listener;
		
        IntentFilter intentToReceiveFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, intentToReceiveFilter);
	}

	/**
	 * Stop listening to connectivity state change.
	 */
	public void stopListening() {
		// A null listener means not registered, so a second stop, or a stop before start, does
		// nothing.
		if (listener != null) {
			context.unregisterReceiver(receiver);
			listener = null;
		}
	}

	/**
	 * A listener to be notified on connectivity state change.
	 */
	public interface ConnectivityStateListener {

		/**
		 * Called when get connected.
		 */
		void onConnected();

		/**
		 * Called when get disconnected.
		 */
		void onDisconnected();
	}
}
