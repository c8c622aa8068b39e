/*
 * Forwards Wi-Fi enable-state broadcasts from the system to a single listener. register stores the
 * listener and registers the inner receiver for WIFI_STATE_CHANGED_ACTION. onReceive converts the
 * state extra through WifiStateUtils.toWifiState and calls that listener, and unregister removes
 * the receiver and clears the listener.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * Monitors Wi-Fi state changes. Listens to system reports and updates the
 * listener.
 * 
 */
public final class WifiStateMonitor {
   static final String TAG = WifiStateMonitor.class.getSimpleName();

   public interface WifiStateListener {
      void onWifiStateChanged(WifiStateUtils.WifiState state);
   }

   public static WifiStateMonitor create(Context context) {
      if (context == null) {
         throw new IllegalArgumentException("Context cannot be null.");
      }
      return new WifiStateMonitor(context);
   }

   private final Context context;
   private WifiStateListener listener;
   private WifiStateReceiver receiver;

   private WifiStateMonitor(Context context) {
      // The assert runs only when assertions are enabled; create has already rejected a null
      // context.
      assert context != null : "context must not be null.";
      this.receiver = new WifiStateReceiver();
      this.context = context;
   }

   public void register(WifiStateListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("Listener cannot be null.");
      }
      this.listener = listener;

      IntentFilter filter =
            new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
      context.registerReceiver(receiver, filter);
   }

   /**
    * Does nothing unless a listener is set, so calling it before register, or twice, is a no-op.
    */
   public void unregister() {
      if (listener != null) {
         context.unregisterReceiver(receiver);
         listener = null;
      }
   }

   /**
    * This broadcast receiver is registered for receiving Wi-Fi state changes.
    * 
    */
   class WifiStateReceiver extends BroadcastReceiver {

      private WifiStateReceiver() {
      }

      @Override
      @SuppressLint("NewApi")
      public void onReceive(Context context, Intent intent) {
         if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A missing extra falls back to WIFI_STATE_UNKNOWN before conversion.
            int stateInt =
                  intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
            WifiStateUtils.WifiState state = WifiStateUtils.toWifiState(stateInt);
            // The receiver is a non-static inner class so that it can read the monitor's current
            // listener here.
            listener.onWifiStateChanged(state);
         }
      }
   }
}
