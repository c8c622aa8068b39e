/*
 * Forwards each connectivity broadcast, unfiltered, to a listener, together with the details the
 * intent and the connectivity service give about it. startListening and stopListening change the
 * listener and the registration while holding the monitor's lock. The receiver takes the same
 * lock, so a broadcast handled after stop finds a null listener and is dropped. The listener gets
 * the triggering network, the other network and the current active network, plus the intent's
 * failover, no-connectivity, extra-info and reason values.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class NetworkChangeMonitor {

	static final String tag = NetworkUtils.class.getSimpleName();

	public static NetworkChangeMonitor create(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null.");
		}

		return new NetworkChangeMonitor(context);
	}

	private Context context;

	/**
	 * Looked up once in the constructor and reused for the trigger and active-network lookups on
	 * every broadcast.
	 */
	private ConnectivityManager connectivityManager;

	private NetworkChangeListener listener;

	private NetworkChangeReceiver receiver = new NetworkChangeReceiver();

	class NetworkChangeReceiver extends BroadcastReceiver{
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			// Locks the monitor, as start and stop do, so the listener cannot be cleared meanwhile.
			synchronized (NetworkChangeMonitor.this) {
				if (listener == null) {
					FileLogger.logInfo(tag, "[connectivity] onReceive: detector is closed, skip.");
					return;
				}

				// The trigger network is only looked up on API level 17 and above.
				NetworkInfo trigger = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// A broadcast without the network-type extra yields -1, which is passed to
					// getNetworkInfo as is.
					int trigger_id = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
					trigger = connectivityManager.getNetworkInfo(trigger_id);
				}

				// The other-network extra and the two string extras may be absent, so the listener
				// must accept null for them; the two booleans default to false.
				NetworkInfo otherNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
				NetworkInfo currentNetwork = connectivityManager.getActiveNetworkInfo();
				boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
				String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

				listener.onNetworkChanged(trigger, otherNetwork, currentNetwork, isFailover, noConnectivity, extraInfo, reason);
			}
		}
	}
	
	private NetworkChangeMonitor(Context context) {
		assert (context != null) : "context must not be null.";

		this.context = context;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Start listening to network change events.
	 *
	 * @param listener
	 *            Listener to be notified on network change.
	 */
	public void startListening(NetworkChangeListener listener) {
		synchronized (this) {
			// The null check is inside the lock, so a rejected call leaves the previous listener
			// and registration unchanged.
			if (listener == null) {
				throw new IllegalArgumentException("Listener cannot be null.");
			}

			this.listener = listener;

			final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(receiver, filter);
		}
	}

	public void stopListening() {
		synchronized (this) {
			if (listener != null) {
				context.unregisterReceiver(receiver);
				listener = null;
			}
		}
	}

	public interface NetworkChangeListener {
		void onNetworkChanged(NetworkInfo trigger, NetworkInfo otherNetwork, NetworkInfo currentNetwork, boolean isFailover, boolean noConnectivity, String extraInfo, String reason);
	}
}
