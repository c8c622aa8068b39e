package com.ixnoria.context.internal;

import com.ixnoria.context.core.AcxCoreService;

/**
 * Periodically checks whether location is available.
 *
 */
public class PermissionCheckTask extends PeriodicTask {
  /**
   * Static, so it is shared by all instances and starts at class-load time.
   */
  private static long lastGrantedTime = System.currentTimeMillis(); // Time when permission is last granted
  
  public PermissionCheckTask(AcxCoreService coreService) {
      // Checks every 30 minutes.
      super(coreService, 1800000L);
  }

  @Override
  public void run() {
      if (shouldRun()) {
        boolean bIsLocationAvailable = AlUtility.isLocationAvailable(coreService);
        if (bIsLocationAvailable == true) { 
          // Permission is granted, reset the lastGrantedTime
          lastGrantedTime = System.currentTimeMillis();
        }
        // After 3 hours without a grant the timer restarts; nothing else is done with this state.
        if (System.currentTimeMillis() - lastGrantedTime > 10800000L) {
          // Not granted for more than 3 hours, reset the lastGrantedTime
          lastGrantedTime = System.currentTimeMillis();
        }        
      }
  }
}
