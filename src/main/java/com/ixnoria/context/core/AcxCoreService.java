/*
 * Android service that wires the location SDK together and owns its shared GPS state. onCreate
 * builds the components in a fixed order, starts a worker thread, and waits until that thread
 * publishes its handler. Later work reaches the worker as posted runnables or messages:
 * runController, sendWorkerMessage and the shutdown task. A main-looper handler reposts a
 * controller tick every baseTimeoutMs while the alarm is on, and each tick runs the TaskRunner on
 * the worker. The static GPS state drives which location updates are registered. Public methods
 * that change it are synchronized on the service, and shutdown() undoes the start-up sequence
 * once.
 */
package com.ixnoria.context.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.context.internal.AcxLog;
import com.ixnoria.context.internal.AcxSettings;
import com.ixnoria.context.internal.BatteryMonitor;
import com.ixnoria.context.internal.ClientConnectionState;
import com.ixnoria.context.internal.CoreServiceManager;
import com.ixnoria.context.internal.DeviceMonitor;
import com.ixnoria.context.internal.DeviceSync;
import com.ixnoria.context.internal.FileLogger;
import com.ixnoria.context.internal.JumpDetector;
import com.ixnoria.context.internal.LocationProvider;
import com.ixnoria.context.internal.LocationUpdater;
import com.ixnoria.context.internal.ObserverHub;
import com.ixnoria.context.internal.RawDataManager;
import com.ixnoria.context.internal.SdkConfigSyncer;
import com.ixnoria.context.internal.StayDetector;
import com.ixnoria.context.internal.TaskRunner;
import com.ixnoria.context.internal.UserStayFlags;
import com.ixnoria.context.internal.WifiContextManager;
import com.ixnoria.context.internal.Workers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The SDK's running service. It creates and starts the worker thread (which builds the
 * {@link TaskRunner}), the raw data manager, the stay detector with the observer hub, the location
 * listeners, the device monitor and the flags; it keeps the GPS state and the controller that runs
 * the periodic tasks, and stops all of it in {@link #shutdown()}.
 */
public class AcxCoreService extends Service {

    private static final String TAG = AcxCoreService.class.getSimpleName();

    /** Kinds of location fix; the ordinal travels in {@code Message.arg1} to the worker. */
    public enum CheckinType {
        GPS, NETWORK, PASSIVE, EXTERNAL
    }

    /**
     * A static volatile field, so static readers on any thread see the latest state without
     * holding the service lock. It is written only inside synchronized methods.
     */
    private static volatile LocationProvider.CoreState coreState = LocationProvider.CoreState.OFF;

    public static LocationProvider.CoreState getGpsState() {
        return coreState;
    }

    /**
     * Returns the same field as getGpsState().
     */
    public static LocationProvider.CoreState getCoreState() {
        return coreState;
    }

    public Context context;
    public boolean awaitingGpsData;
    public long gpsRequestTime;
    public BatteryMonitor batteryMonitor;
    public JumpDetector networkLocationTracker;
    public long lastAlarmTime;
    public LocationUpdater gpsListener;
    public LocationUpdater networkListener;
    public LocationUpdater passiveListener;
    public Location lastExternalLocation;
    public TaskRunner taskRunner;
    public LocationStore dbManager;
    public WifiContextManager wifiProcessor;

    private LocationManager locationManager;
    private Workers.WorkerThread workerThread;
    private StayDetector stayDetector;
    /**
     * Bound to the main looper, so the controller tick and hot-GPS timeout run on the main thread
     * even when scheduled from the worker.
     */
    private final Handler controllerHandler = new Handler(Looper.getMainLooper());
    private boolean alarmOn;
    private boolean gpsRequested;
    private boolean networkRequested;
    private boolean running;

    private Location lastLocation;
    private long lastGpsTime;
    private long lastGpsOnTime;
    private long lastGpsOffTime;
    private long lastGpsDataTime;
    private long gpsHotOffTime;
    private float maxSpeed;
    private float lastSpeed = -1f;
    private boolean wakeupActive;

    /**
     * Reschedules itself after every run. This keeps ticking every baseTimeoutMs until stopAlarm()
     * removes the pending callback.
     */
    private final Runnable controllerTick = new Runnable() {
        @Override
        public void run() {
            runController();
            controllerHandler.postDelayed(this, AcxSettings.baseTimeoutMs);
        }
    };

    /**
     * Posted by startHotGps to end the hot state after its duration. Cancelled by removeHotGps and
     * shutdown.
     */
    private final Runnable hotGpsEnd = new Runnable() {
        @Override
        public void run() {
            removeHotGps();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AcxLog.logWithThread(TAG, "[lifecycle] create core service.");
        context = this;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The service registers itself with the manager and the broadcast receiver first, so
        // components created below can reach it.
        CoreServiceManager.getInstance().setCoreService(this);
        AcxBroadcastReceiver.setService(this);
        UserStayFlags.resetAllFlags(this);
        DeviceSync.init(getApplicationContext());
        SdkConfigSyncer.restoreLastSuccessTime(getApplicationContext());

        RawDataManager.start(getApplicationContext());
        batteryMonitor = new BatteryMonitor(this);
        networkLocationTracker = new JumpDetector();
        dbManager = new LocationStore();
        stayDetector = StayDetector.getInstance(this);
        stayDetector.addObserver(ObserverHub.getInstance());
        wifiProcessor = WifiContextManager.getInstance(this, this);

        // Spins until the worker thread has created its handler. Without this wait, the message
        // just below and any early sendWorkerMessage or runController call would find a null
        // handler and be dropped.
        workerThread = new Workers.WorkerThread(this);
        workerThread.start();
        while (workerThread.handler == null) {
            Thread.yield();
        }
        workerThread.handler.sendEmptyMessage(3);

        gpsListener = newListener(CheckinType.GPS);
        networkListener = newListener(CheckinType.NETWORK);
        passiveListener = newListener(CheckinType.PASSIVE);
        // Must be true before refreshProviders, since refreshGpsState only requests GPS while
        // running.
        running = true;
        refreshProviders();

        DeviceMonitor.initialize(getApplicationContext());
        DeviceMonitor.getInstance().start();
        startAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent whose "action" extra equals 2 runs one controller pass. START_STICKY asks
        // Android to restart the service after it is killed.
        if (intent != null && intent.getIntExtra("action", 0) == 2) {
            AcxLog.logWithThread(TAG, "[lifecycle] service alarm.");
            runController();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Stops everything {@link #onCreate()} started; later calls do nothing. */
    public synchronized void shutdown() {
        if (!running) {
            return;
        }
        running = false;
        AcxLog.logWithThread(TAG, "[lifecycle] shut down core service.");
        stopAlarm();
        controllerHandler.removeCallbacks(hotGpsEnd);
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
        locationManager.removeUpdates(passiveListener);
        gpsRequested = false;
        coreState = LocationProvider.CoreState.OFF;
        DeviceMonitor.getInstance().stop();
        // The runner and looper are captured now and handed to a task queued behind pending worker
        // messages. onStop then runs and the worker thread quits only after earlier queued work
        // has finished.
        final TaskRunner runner = taskRunner;
        final Looper workerLooper = workerThread.handler.getLooper();
        workerThread.handler.post(new Runnable() {
            @Override
            public void run() {
                if (runner != null) {
                    runner.onStop();
                }
                workerLooper.quit();
            }
        });
        stayDetector.deleteObserver(ObserverHub.getInstance());
        batteryMonitor.release();
        UserStayFlags.saveFlags(this);
        // The raw data manager signals an already closed state with IllegalStateException, which
        // is logged so the rest of shutdown is unaffected.
        try {
            RawDataManager.getInstance().flush();
        } catch (IllegalStateException e) {
            AcxLog.logInfo(TAG, "[rawdata] manager closed: " + e.getMessage());
        }
    }

    private LocationUpdater newListener(CheckinType type) {
        LocationUpdater listener = new LocationUpdater(this);
        listener.setType(type);
        return listener;
    }

    /**
     * Registers the network and passive listeners once, and the GPS one when the state asks for
     * it; a provider that is turned on or off later keeps its registration.
     */
    public synchronized void refreshProviders() {
        // After shutdown, the early return holds only once network updates were requested. The
        // network and passive requests are made at most once per service, guarded by
        // networkRequested, and GPS is then aligned with the current state.
        if (!running && networkRequested) {
            return;
        }
        if (!networkRequested) {
            networkRequested = true;
            requestUpdates(LocationManager.NETWORK_PROVIDER, networkListener, AcxSettings.baseTimeoutMs);
            requestUpdates(LocationManager.PASSIVE_PROVIDER, passiveListener, 0);
        }
        refreshGpsState();
    }

    /**
     * Providers missing on the device are skipped. A SecurityException (no location permission) or
     * IllegalArgumentException is logged instead of propagating, and the listener simply stays
     * unregistered.
     */
    private void requestUpdates(String provider, LocationUpdater listener, long intervalMs) {
        try {
            if (locationManager.getProvider(provider) != null) {
                locationManager.requestLocationUpdates(provider, intervalMs, 0f, listener, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            AcxLog.logError(TAG, "[location] cannot request " + provider + ": " + e.getMessage());
        }
    }

    // ---- worker thread and location flow

    public void sendWorkerMessage(Message msg) {
        if (workerThread != null && workerThread.handler != null) {
            workerThread.handler.sendMessage(msg);
        }
    }

    /**
     * A fix counts as stale when its timestamp is more than longStayTimeoutMs before the current
     * wall-clock time.
     */
    public boolean isStaleLocation(Location loc) {
        return System.currentTimeMillis() - loc.getTime() > AcxSettings.longStayTimeoutMs;
    }

    public synchronized void updateLocation(Location loc) {
        lastLocation = loc;
    }

    /**
     * JSON errors inside the stay detector are logged and swallowed, so a bad fix does not stop
     * the caller.
     */
    public void processLocation(Location location) {
        try {
            stayDetector.processLocation(location, false);
        } catch (JSONException e) {
            AcxLog.logError(TAG, "[location] processing failed: " + e.getMessage());
        }
    }

    /** A timer pass of the stay detector over the last fix; it writes a raw row with Wi-Fi and motion. */
    public void sendNetworkHeartbeat(boolean fromTimer) throws JSONException {
        ClientConnectionState.getInstance(context).updateState(true);
        Location location = getLastLocation();
        if (location != null) {
            stayDetector.processLocation(location, fromTimer);
        }
    }

    /**
     * Processing of the scan results is queued on the worker with message code 8.
     */
    public void onWifiScanResults() {
        Message msg = new Message();
        msg.what = 8;
        sendWorkerMessage(msg);
    }

    /** Flushes the log writers and trims the raw-data manager's cache of recent rows. */
    public void flush() {
        FileLogger.flushAll();
        try {
            RawDataManager.getInstance().resizeCachedData();
        } catch (IllegalStateException e) {
            AcxLog.logInfo(TAG, "[rawdata] manager closed: " + e.getMessage());
        }
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    public Location getLastLocation(String provider) {
        return dbManager.getLast(provider);
    }

    public synchronized long getLastLocationTime() {
        return lastLocation == null ? 0L : lastLocation.getTime();
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    // ---- controller: runs the periodic tasks on the worker thread

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public void startAlarm() {
        if (!alarmOn) {
            alarmOn = true;
            controllerHandler.postDelayed(controllerTick, AcxSettings.baseTimeoutMs);
        }
    }

    public void stopAlarm() {
        alarmOn = false;
        controllerHandler.removeCallbacks(controllerTick);
    }

    /**
     * Posts the pass to the worker, so TaskRunner.run always executes on the worker thread,
     * serialized with its messages. It does nothing before the worker handler exists.
     */
    public void runController() {
        if (workerThread == null || workerThread.handler == null) {
            return;
        }
        workerThread.handler.post(new Runnable() {
            @Override
            public void run() {
                if (taskRunner != null) {
                    taskRunner.run();
                }
            }
        });
    }

    // ---- GPS state machine

    public synchronized void setGpsState(LocationProvider.CoreState state, boolean force) {
        // Passing force re-applies an unchanged state. Entering OFF2 also resets the shared stay
        // count to 0.
        if (state == coreState && !force) {
            return;
        }
        AcxLog.logInfo(TAG, "[gps] state " + coreState + " => " + state);
        coreState = state;
        if (state == LocationProvider.CoreState.OFF2) {
            UserStayFlags.stayCount = 0;
        }
        refreshGpsState();
    }

    /** Requests or removes GPS updates so that they match the current state. */
    public synchronized void refreshGpsState() {
        // GPS is wanted only while running and when the state's value is at least WALK's. The
        // request and removal are guarded by gpsRequested, so repeated calls do not re-register,
        // and each transition stamps lastGpsOnTime or lastGpsOffTime.
        boolean wanted = running && coreState.getValue() >= LocationProvider.CoreState.WALK.getValue();
        long now = System.currentTimeMillis();
        if (wanted && !gpsRequested) {
            requestUpdates(LocationManager.GPS_PROVIDER, gpsListener, AcxSettings.pollIntervalMs);
            gpsRequested = true;
            lastGpsOnTime = now;
        } else if (!wanted && gpsRequested) {
            locationManager.removeUpdates(gpsListener);
            gpsRequested = false;
            lastGpsOffTime = now;
        }
    }

    public boolean isGpsActive() {
        return gpsRequested;
    }

    public void startHotGps() {
        startHotGps(AcxSettings.pollIntervalMs, AcxSettings.longStayTimeoutMs);
    }

    /**
     * A repeated call restarts the timeout and moves the hot-off time later. For example, a
     * duration of 60000 ms that started at 0 and is called again at 30000 ms now ends at 90000 ms.
     */
    public synchronized void startHotGps(long sampleRateMillis, long durationMillis) {
        gpsHotOffTime = System.currentTimeMillis() + durationMillis;
        setGpsState(LocationProvider.CoreState.HOT, false);
        controllerHandler.removeCallbacks(hotGpsEnd);
        controllerHandler.postDelayed(hotGpsEnd, durationMillis);
    }

    public void stopHotGps() {
        removeHotGps();
    }

    /**
     * Drops to OFF only when the state is still HOT. If another state replaced HOT in the
     * meantime, that state is kept.
     */
    public synchronized void removeHotGps() {
        controllerHandler.removeCallbacks(hotGpsEnd);
        if (coreState == LocationProvider.CoreState.HOT) {
            setGpsState(LocationProvider.CoreState.OFF, false);
        }
    }

    public void requestHotGps(long nowMillis) {
        if (coreState != LocationProvider.CoreState.HOT) {
            startHotGps();
        }
    }

    /**
     * Raises the state to WAKEUP when the current state ranks below it and never lowers a higher
     * one. It also records that a GPS fix is awaited from now.
     */
    public synchronized void triggerGps() {
        awaitingGpsData = true;
        gpsRequestTime = System.currentTimeMillis();
        if (coreState.getValue() < LocationProvider.CoreState.WAKEUP.getValue()) {
            setGpsState(LocationProvider.CoreState.WAKEUP, false);
        }
    }

    /**
     * Only the two off states are woken. Afterwards, a controller pass is queued whatever the
     * state.
     */
    public synchronized void becomeActive() {
        if (coreState == LocationProvider.CoreState.OFF || coreState == LocationProvider.CoreState.OFF2) {
            setGpsState(LocationProvider.CoreState.WAKEUP, false);
        }
        runController();
    }

    /**
     * Hot GPS starts first. With triggerBackend set, an upload of raw data is also requested.
     */
    public void startAutoCheckin(long sampleRateMillis, long durationMillis, boolean triggerBackend) {
        startHotGps(sampleRateMillis, durationMillis);
        if (triggerBackend) {
            RawDataManager.getInstance().upload(RawDataManager.CallerType.OTG, true, false, null);
        }
    }

    /**
     * Without forced, hot GPS ends only once the hot-off time has passed. With an off time of
     * 10000 ms, a call at 9000 ms keeps it on and a call at 10000 ms ends it.
     */
    public void stopAutoCheckin(boolean forced) {
        if (forced || System.currentTimeMillis() >= gpsHotOffTime) {
            removeHotGps();
        }
    }

    public synchronized void markGpsData(long time) {
        lastGpsDataTime = time;
    }

    public synchronized void markGpsFix(long time) {
        lastGpsTime = time;
    }

    public synchronized void onGpsLocation() {
        wakeupActive = false;
    }

    /**
     * Returns 0.0 when no network fix is stored, the same value as a fix exactly at the network
     * location.
     */
    public double distanceFromNetworkLocation(Location location) {
        Location network = getLastLocation(LocationManager.NETWORK_PROVIDER);
        return network == null ? 0.0 : location.distanceTo(network);
    }

    /**
     * Asks once for a network fix, delivered to the network listener on the main looper. It does
     * nothing after shutdown.
     */
    public void refreshNetworkLocation() {
        if (running) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkListener, Looper.getMainLooper());
        }
    }

    public synchronized long getLastGpsTime() { return lastGpsTime; }

    public synchronized long getLastGpsOnTime() { return lastGpsOnTime; }

    public synchronized void setLastGpsOnTime(long time) { lastGpsOnTime = time; }

    public synchronized long getLastGpsOffTime() { return lastGpsOffTime; }

    public synchronized long getGpsHotOffTime() { return gpsHotOffTime; }

    public synchronized long getLastGpsDataTime() { return lastGpsDataTime; }

    public synchronized float getMaxSpeed() { return maxSpeed; }

    public synchronized void setMaxSpeed(float speed) { maxSpeed = speed; }

    public synchronized void setLastSpeed(float speed) { lastSpeed = speed; }

    /** Speed in m/s above which a fix counts as driving. */
    public float getDrivingSpeedThreshold() { return 5f; }

    /** While GPS wakes up its first speeds are not yet trusted. */
    public synchronized boolean isSpeedUpdateSuppressed() { return wakeupActive; }

    public synchronized void setWakeupActive(boolean active) { wakeupActive = active; }

    /**
     * The latest fix of each provider, as the worker stores them; external fixes are kept apart.
     */
    public static final class LocationStore {
        private final Map<String, Location> last = new HashMap<>();

        /**
         * Returns this same store.
         */
        public LocationStore getDatabase() {
            return this;
        }

        public synchronized void insertLocation(Location location, boolean external) throws JSONException {
            last.put(external ? "external" : location.getProvider(), new Location(location));
        }

        public synchronized Location getLast(String provider) {
            return last.get(provider);
        }
    }
}
