/*
 * Runs service work on one background thread with its own Looper. WorkerThread prepares the
 * looper, creates its WorkerHandler and loops, and other threads post Message objects whose what
 * code picks the job. The handler finds the service through its looper's thread, so it works only
 * on a WorkerThread. Location messages are stored in the service database and then handed to
 * service.processLocation. Other codes start or stop auto check-in and hot GPS, create a
 * TaskRunner, or process Wi-Fi context.
 */
package com.ixnoria.context.internal;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.context.core.AcxCoreService;

import org.json.JSONException;

public class Workers {
    private static String tag = "ALThreads";

    public static class WorkerThread extends Thread {

        /**
         * Set inside run, so it stays null until the thread has started and prepared its looper;
         * volatile makes the later assignment visible to posting threads.
         */
        public volatile WorkerHandler handler;
        AcxCoreService service = null;

        public WorkerThread(AcxCoreService service) {
            this.setName("IxnoriaWorkerThread" + "0");
            this.service = service;
        }

        public void run() {

            Looper.prepare();

            // Created after Looper.prepare, which binds the handler to this thread's looper.
            handler = new WorkerHandler();

            Looper.loop();


        }
    }

    // Worker message handler
    public static class WorkerHandler extends Handler {

        protected WorkerHandler() {
        }

        // React to incoming message.
        @Override
        public void handleMessage(Message input) {
            // The cast succeeds only for a handler whose looper belongs to a WorkerThread.
            AcxCoreService service = ((WorkerThread) this.getLooper().getThread()).service;
            Bundle data = input.getData();

            switch (input.what) {
                case 0: { // dummy message
                    AcxLog.logInfo(tag, "Worker Processing Message (Dummy) " + Integer.toString(input.what));
                    break;
                }
                case 1: { // process a location
                    AcxLog.logInfo(tag, "Worker Processing Message " + Integer.toString(input.what));
                    Location location = (Location) input.obj;
                    LocationUpdater listener = null;
                    // arg1 carries a CheckinType ordinal and must be in range for values().
                    AcxCoreService.CheckinType type = AcxCoreService.CheckinType.values()[input.arg1];
                    switch (type) {
                        case GPS:
                            listener = service.gpsListener;
                            break;
                        case NETWORK:
                            listener = service.networkListener;
                            break;
                        case PASSIVE:
                            listener = service.passiveListener;
                            break;
                        // EXTERNAL shares the network listener; the listener is only checked for
                        // null below.
                        case EXTERNAL:
                            listener = service.networkListener;
                            break;
                    }
                    if (listener != null && location != null && service.dbManager.getDatabase() != null) {
                        try {
                            // Every location is inserted with false; EXTERNAL ones are then
                            // inserted again with true and kept as lastExternalLocation.
                            service.dbManager.getDatabase().insertLocation(location, false);
                            if (type == AcxCoreService.CheckinType.EXTERNAL) {
                                if (location != null)
                                    service.lastExternalLocation = location;
                                try {
                                	// A failure in this second insert is logged and does not stop
                                	// processing.
                                	service.dbManager.getDatabase().insertLocation(location, true);
                                } catch (Exception e) {
                                    AcxLog.logError(tag, e.getMessage());
                                }
                            }
                        } catch (JSONException e) {
                            AcxLog.logError(tag, "error inserting external location: " + e.getMessage());
                        }

                        // process the location point
                        service.processLocation(location);
                    } else {
                        AcxLog.logError(tag, "error processing location: NPE");
                    }
                    break;
                }
                case 3: { // start processing
                    AcxLog.logInfo(tag, "Worker Processing Message " + Integer.toString(input.what));
                    // Each start message replaces any earlier TaskRunner with a new one.
                    service.taskRunner = new TaskRunner(service);
                    break;
                }
                case 4: {
                    AcxLog.logWithThread(tag, "[autocheckin] received MSG_START_AUTO_CHECKIN");
                    
                    // Bundle getters return 0 or false for missing keys, so absent values reach
                    // startAutoCheckin as zero.
                    long sampleRateInMillis = data.getLong("auto_checkin_sample_rate");
                    long perturbWindow = data.getLong("auto_checkin_duration");
                    boolean isTriggerBackend = data.getBoolean("auto_checkin_trigger_backend");
                    service.startAutoCheckin(sampleRateInMillis, perturbWindow, isTriggerBackend);

                    break;
                }
                case 5: {
                    AcxLog.logWithThread(tag, "[autocheckin] received MSG_STOP_AUTO_CHECKIN");

					boolean forced = data.getBoolean("auto_checkin_forced");
					service.stopAutoCheckin(forced);

                    break;
                }
                case 6: {
                    AcxLog.logWithThread(tag, "[autocheckin] received MSG_START_HOT_GPS");
                    
                    long gpsSampleRateInMillis = data.getLong("hot_gps_sample_rate");
                    long duration = data.getLong("hot_gps_duration");
                    service.startHotGps(gpsSampleRateInMillis, duration);

                    break;
                }
                case 7: {
                    AcxLog.logWithThread(tag, "[autocheckin] received MSG_STOP_HOT_GPS");
                    
                    service.stopHotGps();

                    break;
                }
                case 8: {
                    AcxLog.logWithThread(tag, "[wifi] received MSG_PROCESS_WIFI");
                    
                    // The current core state is read when the message is handled and passed to the
                    // Wi-Fi processor.
                    LocationProvider.CoreState coreState = AcxCoreService.getCoreState();
                    service.wifiProcessor.updateAndProcessWifiContext(coreState);

                    break;
                }
                // Unknown codes, such as 2, are ignored.
                default: {
                    break;
                }
            }
        }

    }
}
