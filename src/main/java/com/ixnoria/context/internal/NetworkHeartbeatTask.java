/*
 * Sends a network heartbeat through the core service each time the walk timeout interval elapses.
 * A JSONException from that call is logged and dropped, so later runs still try again.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

import org.json.JSONException;

public class NetworkHeartbeatTask extends PeriodicTask {

    public NetworkHeartbeatTask(AcxCoreService coreService) {
        super(coreService, AcxSettings.walkTimeoutMs);
    }

    @Override
    public void run() {        
        if (shouldRun()) {
      try {
        coreService.sendNetworkHeartbeat(true);
      } catch (JSONException e) {
        FileLogger.logError(taskName, "error in nw heartbeat: " + e.toString());
      }
        }
    }
}
