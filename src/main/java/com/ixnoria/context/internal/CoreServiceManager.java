/*
 * Ties account sign-in, the server domain, stored preferences and the background core service
 * together in one process-wide object. initialize or initializeOnBoot builds the single instance.
 * Its constructor sets up the preference, account, HTTP, logging and intent helpers, compares the
 * saved base URL with the requested domain, registers ArrivalManager and SensorStateTracker as
 * observers, and restarts the service if an account is signed in and the service was left on.
 * startService and stopService flip an in-memory flag and persist the on/off choice. They then
 * queue the real start or stop work, including a ten-minute wake-up alarm, on a single background
 * thread. Sign-in results from UserSessionApi are stored through UserAccountManager, and that
 * account supplies the ids and token passed to later server calls.
 */
package com.ixnoria.context.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.ixnoria.context.api.AcxConfig;
import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.AcxUserStayManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.core.AcxCoreService;

public class CoreServiceManager {
    private static final String tag = CoreServiceManager.class.getSimpleName();
    /**
     * Written only inside the synchronized static methods. getInstance throws until one of the two
     * initializers has built it.
     */
    private static volatile CoreServiceManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final AlarmManager alarmManager;
    private final UserAccountManager accountManager;
    private final ArrivalManager presenceManager;
    private final PersonalPlaces personalPlaces;
    private final SensorStateTracker sensorStateTracker;
    /**
     * Stays null until setCoreService is called. Until then getLastLocation returns null and the
     * stop task skips shutdown.
     */
    private AcxCoreService coreService;
    /**
     * Held in memory only and false on every new instance. The persisted on/off choice lives in
     * the IXNORIA_ON_OR_EXTERNAL preference, which isServiceOn reads.
     */
    private boolean started = false;
    // Start and stop requests run one after another, in the order they were made.
    private final ExecutorService serviceThread = Executors.newSingleThreadExecutor();
    private Runnable pendingRunnable = null;
    /**
     * Built once in the constructor and shared by scheduleRepeatingAlarm and cancelAlarm, so the
     * cancel targets the same PendingIntent that the alarm was set with.
     */
    private PendingIntent pendingIntent;

    /**
     * The first call builds the instance with the given domain. Later calls only compare the
     * domain's URL with the saved base URL; when it differs they save it and push it to
     * HttpConnectionManager. Unlike the constructor path, they do not sign the user out.
     */
    public static synchronized void initialize(final Context context, final AcxDomain serviceDomain) throws IllegalArgumentException {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(serviceDomain, "serviceDomain");
        AcxLog.logWithThread(tag, "[service] initialize.");
        if (instance == null) {
            instance = new CoreServiceManager(context, serviceDomain);
        } else {
            if (instance.isDomainChanged(serviceDomain)) {
                AcxLog.logWithThread(tag, "[service] core service manager is already initialized, update base URL.");
                instance.setDomain(serviceDomain);
                instance.notifyDomainChanged(serviceDomain);
            } else {
                AcxLog.logWithThread(tag, "[service] core service manager is already initialized, base URL is same.");
            }
        }
    }

    /**
     * Takes no domain from the caller. A second call only logs.
     */
    public static synchronized void initializeOnBoot(final Context context) {
        Preconditions.checkNotNull(context, "context");
        AcxLog.logWithThread(tag, "[service] initialize (boot).");
        if (instance == null) {
            try {
                // The configured domain, as the app's initialize uses; any IllegalStateException
                // from construction is logged and the instance stays null.
                instance = new CoreServiceManager(context, AcxConfig.SERVICE_DOMAIN);
            } catch (final IllegalStateException ise) {
                AcxLog.logWithThread(tag, "[service] initializing core service failed : " + ise.getMessage());
            }
        } else {
            AcxLog.logWithThread(tag, "[service] core service manager is already initialized.");
        }
    }

    public static synchronized CoreServiceManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The ALCoreServiceManager is not initialized.");
        }
        return instance;
    }

    /**
     * Preferences are obtained before loadFlags and isDomainChanged read them.
     * HttpConnectionManager is initialized with the requested domain before a sign-out can reach
     * the server, and UserAccountManager.initialize runs in initUserStore before getInstance is
     * taken.
     */
    private CoreServiceManager(final Context context, final AcxDomain serviceDomain) {
        Preconditions.assertNotNull(context, "context");
        Preconditions.assertNotNull(serviceDomain, "serviceDomain");

        AcxLog.logWithThread(tag, "[service] construct manager.");
        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        initPreferenceStore();
        loadFlags();
        initUserStore();
        applyDomain(serviceDomain);
        initLogging();
        initIntentSender();
        createPendingIntent();

        accountManager = UserAccountManager.getInstance();

        // On a first launch the saved URL is empty, so the domain counts as changed; with no
        // signed-in account the new URL is simply saved. A signed-in account meeting a different
        // URL is signed out first.
        if (isDomainChanged(serviceDomain)) {
            if (isSignedIn()) {
                AcxLog.logWithThread(tag, "[service] new domain, sign out.");
                signOut();
            } else {
                AcxLog.logWithThread(tag, "[service] new domain, but not signed in.");
            }
            setDomain(serviceDomain);
        } else {
            AcxLog.logWithThread(tag, "[service] same domain as set.");
        }

        ArrivalManager.initialize(context);
        presenceManager = ArrivalManager.getInstance();
        personalPlaces = PersonalPlaces.getInstance();
        sensorStateTracker = new SensorStateTracker();
        final ObserverHub delegate = ObserverHub.getInstance();
        delegate.addObserver(presenceManager);
        delegate.addObserver(sensorStateTracker);

        // Resumes after a process restart or a boot. Both the account and the persisted on flag
        // must be set, and started is still false here, so startService goes ahead.
        if (isSignedIn() && isServiceOn()) {
            AcxLog.logWithThread(tag, "[lifecycle,service] resume saved status (start core service).");
            startService();
        }
    }

    /**
     * When no preference is stored, the Play Services flag keeps its current in-memory value.
     * debugMode is forced on whatever the preferences hold.
     */
    private void loadFlags() {
        UserStayFlags.wifiOnly = prefs.getBoolean("upload_rawdata_wifi_only", false);
        AcxLog.logInfo(tag, "initializeConfigurationFlags(): ALFlags.UPLOAD_RAWDATA_ONLY_ON_WIFI_CONNECTED: " + UserStayFlags.wifiOnly);
        UserStayFlags.usePlayServices = prefs.getBoolean("use_google_play_services", UserStayFlags.usePlayServices);
        UserStayFlags.debugMode = true;
    }

    private void initPreferenceStore() {
        PreferenceStore.init(context);
    }

    private void initUserStore() {
        UserAccountManager.initialize(context);
    }

    private void applyDomain(final AcxDomain serviceDomain) {
        HttpConnectionManager.initialize(serviceDomain);
    }

    private void notifyDomainChanged(final AcxDomain serviceDomain) {
        final HttpConnectionManager restManager = HttpConnectionManager.getInstance();
        restManager.setServiceDomain(serviceDomain);
    }

    private void initLogging() {
        AcxLog.setDirectoryName(context.getPackageName());
        LogPostManager.ensureStarted();
    }

    private void initIntentSender() {
        IntentSender.init(context);
    }

    public PersonalPlaces getPersonalPlaces() {
        return personalPlaces;
    }

    /**
     * FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent with request code 0 and
     * replaces it, so the one kept here is the live one. The intent carries the extra "action" = 2
     * to AcxCoreService.
     */
    private void createPendingIntent() {
        final Intent intent = new Intent(context, AcxCoreService.class);
        intent.putExtra("action", 2);
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns true whenever the saved string differs from the new URL, including when nothing is
     * saved yet, since the default is an empty string.
     */
    private boolean isDomainChanged(final AcxDomain serviceDomain) {
        final String savedBaseUrl = prefs.getString("IXNORIA_SERVER_DOMAIN_BASE_URL", "");
        AcxLog.logWithThread(tag, "[service] saved: " + savedBaseUrl + " new:" + serviceDomain.getUrl());
        return !serviceDomain.getUrl().equals(savedBaseUrl);
    }

    /**
     * Writes synchronously with commit before notifying HttpConnectionManager. A null domain
     * changes nothing.
     */
    public void setDomain(final AcxDomain serviceDomain) throws IllegalStateException {
        if (serviceDomain != null) {
            AcxLog.logWithThread(tag, "[service] set base URL to : " + serviceDomain.getUrl());
            prefs.edit().putString("IXNORIA_SERVER_DOMAIN_BASE_URL", serviceDomain.getUrl()).commit();
            notifyDomainChanged(serviceDomain);
        } else {
            AcxLog.logWithThread(tag, "[service] skip set base URL.");
        }
    }

    /**
     * Reverses setDomain by mapping the saved URL, minus a trailing "/api", back to an AcxDomain.
     * A non-empty saved value that maps to AcxDomain.NONE is removed from preferences, yet NONE is
     * still returned for it. An empty saved value is passed to fromUrl as it is, and nothing is
     * removed.
     */
    public AcxDomain getDomain() {
        final String baseUrl = prefs.getString("IXNORIA_SERVER_DOMAIN_BASE_URL", "");
        // The URL is saved with its "/api" extension, which the lookup does not know.
        final AcxDomain serviceDomain = AcxDomain.fromUrl(baseUrl.replaceFirst("/api$", ""));
        if (!baseUrl.isEmpty() && serviceDomain == AcxDomain.NONE) {
            AcxLog.logInfo(tag, String.format("[service] baseUrl=%s, URL may have changed, delete.", baseUrl));
            clearDomain();
        }
        return serviceDomain;
    }

    private void clearDomain() {
        prefs.edit().remove("IXNORIA_SERVER_DOMAIN_BASE_URL").commit();
    }

    public void setCoreService(final AcxCoreService service) {
        Preconditions.assertNotNull(service, "service");
        coreService = service;
    }

    /**
     * Runs asynchronously. After the server creates the account, onSuccess stores it locally and
     * then reports the uid. Any exception during the local sign-in signs the user out and is
     * reported as ENCRYPTION_EXCEPTION. Server errors pass through unchanged.
     */
    public void createUser(final int appId,
                           final String apiKey,
                           final AcxServiceManager.AcxServerCallback<String> callback) throws IllegalArgumentException {
        AcxLog.logWithThread(tag, "[service] create new user.");
        final AcxServiceManager.AcxServerCallback<UserSession> restCallback = new AcxServiceManager.AcxServerCallback<UserSession>() {
            @Override
            public void onSuccess(final UserSession result) {
                try {
                    AcxLog.logWithThread(tag, "[users] onSuccess, locally signing in.");
                    signInLocally(appId, result);
                    callback.onSuccess(result.getIxnoriaUid());
                } catch (final Exception e) {
                    e.printStackTrace();
                    AcxLog.logWithThread(tag, "[users] onSuccess, exception, error: " + e.getMessage());
                    signOut();
                    callback.onError(new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION).message(e.getMessage()).build());
                }
            }

            @Override
            public void onError(final AcxError error) {
                AcxLog.logWithThread(tag, "[users] onError : " + error.getMessage());
                callback.onError(error);
            }
        };

        UserSessionApi.createUser(context, appId, apiKey, restCallback);
    }

    /**
     * Replaces any current account; a signed-in user is first signed out locally, with no server
     * call. When EventManager is initialized, the temporary device id is linked to the
     * server-issued one before clearTempDeviceId discards it. Last, register_time is set to now,
     * and scheduleRepeatingAlarm needs that value to be above zero.
     */
    private void signInLocally(final int appId, final UserSession user) throws Exception {
        final UserAccount userAccount = new UserAccount.Builder()
                .setAppId(appId)
                .setIxnoriaUid(user.getIxnoriaUid())
                .setToken(user.getToken())
                .setUserId(user.getId())
                .setDeviceId(user.getDevice().getId())
                .build();

        if (!accountManager.isSignedIn()) {
            AcxLog.logWithThread(tag, "[users] Signing in : userAccount=" + userAccount.toString());
            accountManager.signIn(userAccount);
        } else {
            AcxLog.logWithThread(tag, "[users][warning] Signing out before sign-in: userAccount=" + userAccount.toString());
            accountManager.signOut();
            accountManager.signIn(userAccount);
        }

        if(EventManager.isInitialized()) {
            String tempDeviceId = accountManager.getTempDeviceId();
            long deviceId = user.getDevice().getId();

            EventManager.getInstance().recordDeviceIdMigration(tempDeviceId, deviceId);
        }

        accountManager.clearTempDeviceId();
        prefs.edit().putLong("register_time", System.currentTimeMillis()).commit();

    }

    /**
     * Follows the same flow as createUser for an existing uid. The one difference is that a local
     * sign-in failure only reports ENCRYPTION_EXCEPTION and does not sign out.
     */
    public void signInUser(final String ixnoriaUid,
                           final int appId,
                           final String apiKey,
                           final AcxServiceManager.AcxServerCallback<String> callback) throws IllegalArgumentException {
        AcxLog.logWithThread(tag, "[service] sign in user.");
        final AcxServiceManager.AcxServerCallback<UserSession> restCallback = new AcxServiceManager.AcxServerCallback<UserSession>() {
            @Override
            public void onSuccess(final UserSession result) {
                try {
                    signInLocally(appId, result);
                    callback.onSuccess(result.getIxnoriaUid());
                } catch (final Exception e) {
                    callback.onError(new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION).message(e.getMessage()).build());
                }
            }

            @Override
            public void onError(final AcxError error) {
                callback.onError(error);
            }
        };

        UserSessionApi.signIn(context, appId, apiKey, ixnoriaUid, restCallback);
    }

    /**
     * userId and token are read before the local sign-out because afterwards the getters would
     * return -1 and "". The server call's callback only logs success or failure. Both upload
     * preferences are reset to false on disk, but the in-memory UserStayFlags values are left as
     * they are.
     */
    public void signOut() {
        AcxLog.logWithThread(tag, "[service] sign out.");
        final long userId = this.getUserId();
        final String token = this.getToken();
        final AcxServiceManager.AcxServerCallback<Void> restCallback = new AcxServiceManager.AcxServerCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                AcxLog.logInfo(tag, "[service] sign out server call succeeded.");
            }

            @Override
            public void onError(final AcxError error) {
                AcxLog.logInfo(tag, "[service] sign out server call failed.");
            }
        };

        if (accountManager.isSignedIn()) {
            UserSessionApi.signOut(context, userId, token, restCallback);
            try {
                accountManager.signOut();
            } catch (final IllegalStateException ex) {
                AcxLog.logWithThread(tag, "[service] already signed out.");
            }
            prefs.edit().putBoolean("upload_rawdata_wifi_only", false).commit();
            prefs.edit().putBoolean("use_google_play_services", false).commit();
        } else {
            AcxLog.logWithThread(tag, "[service] already signed out.");
        }
    }

    public boolean isSignedIn() {
        return accountManager.isSignedIn();
    }

    public String getIxnoriaUid() {
        return accountManager.isSignedIn() ? accountManager.getAccount().getIxnoriaUid() : "";
    }

    /**
     * Returns -1 when no account is signed in. getUserId does the same, and getToken returns an
     * empty string.
     */
    public long getDeviceId() {
        if (accountManager.isSignedIn()) {
            return accountManager.getAccount().getDeviceId();
        } else {
            AcxLog.logWithThread(tag, "[service] [warning] getDeviceId (not signed in).");
            return -1;
        }
    }

    public long getUserId() {
        if (accountManager.isSignedIn()) {
            return accountManager.getAccount().getUserId();
        } else {
            AcxLog.logWithThread(tag, "[service] [warning] getUserId (not signed in).");
            return -1;
        }
    }

    public String getToken() {
        if (accountManager.isSignedIn()) {
            return accountManager.getAccount().getToken();
        } else {
            AcxLog.logWithThread(tag, "[service] [warning] getToken (not signed in).");
            return "";
        }
    }

    /**
     * Sends the START_MONITORING device update and the SDK config sync before starting. When
     * called while signed out, these receive -1 ids and an empty token.
     */
    public void startMonitoring() {
        AcxLog.logWithThread(tag, "[service] start core service from api.");
        if (started) {
            AcxLog.logWithThread(tag, "[service] core service is already started.");
        } else {
            final long userId = this.getUserId();
            final long deviceId = this.getDeviceId();
            final String token = this.getToken();
            DeviceSync.updateDevice(userId, deviceId, token, DeviceSync.DeviceLifecycle.START_MONITORING);
            SdkConfigSyncer.sendSdkConfigSync();
            startService();
        }
    }

    /**
     * synchronized, so the test and the update of started happen together. The flag and the
     * persisted state change at once, while the service start, observer registration and alarm run
     * later on serviceThread, in the order queued relative to stop tasks. The Thread object is
     * used only as a Runnable and is never started itself.
     */
    public synchronized void startService() {
        AcxLog.logWithThread(tag, "[service] start core service.");
        if (started) {
            AcxLog.logWithThread(tag, "[service] core service is already started.");
        } else {
            saveServiceState(true);
            started = true;
            final Thread startTask = new Thread() {
                public void run() {
                    context.startService(new Intent(context, AcxCoreService.class));
                    registerDelegates();
                    // Sees the on flag because saveServiceState(true) committed it before this
                    // task was queued.
                    scheduleRepeatingAlarm();
                }
            };
            serviceThread.execute(startTask);
        }
    }

    private void registerDelegates() {
        final ObserverHub delegate = ObserverHub.getInstance();
        delegate.addObserver(presenceManager);
        delegate.addObserver(sensorStateTracker);
    }

    /**
     * Updates the in-memory flag and its stored preference together, so the value carries into the
     * next loadFlags.
     */
    public void setUploadDataOnlyOnWifi(final boolean isEnabled) {
        UserStayFlags.wifiOnly = isEnabled;
        prefs.edit().putBoolean("upload_rawdata_wifi_only", isEnabled).commit();
        AcxLog.logInfo(tag, "setUploadDataOnlyOnWifiConnected(): Save to PREF_KEY_UPLOAD_RAWDATA_ONLY_ON_WIFI: " + isEnabled);
    }

    public void setUsePlayServices(final boolean isEnabled) {
        UserStayFlags.usePlayServices = isEnabled;
        prefs.edit().putBoolean("use_google_play_services", isEnabled).commit();
    }

    /**
     * Sends STOP_MONITORING to the server before queuing the stop; calling stopService alone skips
     * that call.
     */
    public void stopMonitoring() {
        AcxLog.logWithThread(tag, "[service] stop core service from api.");
        if (!started) {
            AcxLog.logWithThread(tag, "[service] core service is already stopped.");
        } else {
            final long userId = this.getUserId();
            final long deviceId = this.getDeviceId();
            final String token = this.getToken();
            DeviceSync.updateDevice(userId, deviceId, token, DeviceSync.DeviceLifecycle.STOP_MONITORING);
            stopService();
        }
    }

    /**
     * Mirrors startService. The queued task calls shutdown only if the core service has been set,
     * then stops the service, removes every observer from ObserverHub and cancels the alarm, all
     * on serviceThread.
     */
    public synchronized void stopService() {
        AcxLog.logWithThread(tag, "[service] stop core service.");
        if (!started) {
            AcxLog.logWithThread(tag, "[service] core service is already stopped.");
        } else {
            saveServiceState(false);
            started = false;
            final Thread stopTask = new Thread() {
                public void run() {
                    if (coreService != null) {
                        coreService.shutdown();
                    }
                    context.stopService(new Intent(context, AcxCoreService.class));
                    unregisterDelegates();
                    cancelAlarm();
                }
            };
            serviceThread.execute(stopTask);
        }
    }

    private void unregisterDelegates() {
        ObserverHub.getInstance().removeAll();
    }

    /**
     * With the elapsed clock at T ms, the first alarm fires at T + 600000 (ten minutes) and then
     * every 600000 ms. It wakes the device if needed and starts AcxCoreService through
     * pendingIntent. Nothing is scheduled when register_time is not above zero or the persisted on
     * flag is false.
     */
    private void scheduleRepeatingAlarm() {
        final long registerTime = prefs.getLong("register_time", 0);
        AcxLog.logInfo(tag, "[service] @@@@@@@@ register time = " + registerTime);
        if (registerTime > 0 && this.isServiceOn()) {
            final long triggerAtMillis = SystemClock.elapsedRealtime() + 600000L;
            alarmManager
                    .setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis,
                            600000L, pendingIntent);
        }
    }

    private void cancelAlarm() {
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    public boolean isServiceOn() {
        return prefs.getBoolean("IXNORIA_ON_OR_EXTERNAL", false);
    }

    /**
     * Writes the same value to both keys in one commit, so after this call the on flag and
     * PREF_AUTO_REBOOT_ON agree.
     */
    private void saveServiceState(final boolean isOnRequested) {
        prefs.edit().putBoolean("IXNORIA_ON_OR_EXTERNAL", isOnRequested)
                .putBoolean("PREF_AUTO_REBOOT_ON", isOnRequested)
                .commit();
    }

    public Location getLastLocation() {
        return coreService != null ? coreService.getLastLocation() : null;
    }

    /**
     * Only the first location reaches the callback; the second argument is dropped.
     */
    public void addLocationListener(final AcxLocationManager.AcxLocationCallback listener) {
        final LocationChangeListener locationListener = new LocationChangeListener() {
            @Override
            public void onLocationChanged(final Location internalLocation, final Location internalLocationCGJ) {
                listener.onLocationUpdate(internalLocation);
            }
        };
        presenceManager.setGcjListener(locationListener);
    }

    public void stopLocationUpdates() {
        presenceManager.clearGcjListener();
    }

    public void addPotentialStayListener(final AcxLocationManager.AcxPotentialUserStayCallback listener) {
        presenceManager.setPotentialUserStayCallback(listener);
    }
    public void stopPotentialStayDetection() {
        presenceManager.clearPotentialUserStayCallback();
    }

    public void addUserStayListener(final AcxUserStayManager.AcxUserStayCallback callback) {
        presenceManager.setUserStayCallback(callback);
    }

    public void stopUserStayDetection() {
        presenceManager.clearUserStayCallback();
    }

    public SensorStateTracker getSensorStateTracker() {
        return sensorStateTracker;
    }

    /**
     * Every failure reaches the listener as HTTP_EXCEPTION. An asynchronous failure gets a fixed
     * message in place of the manager's error, while an IllegalStateException or
     * IllegalArgumentException thrown when starting the upload keeps its own message. A null
     * listener is allowed, and results are then dropped apart from the exception logs.
     */
    public void uploadRawData(final AcxServiceManager.AcxServerCallback<Void> listener) {
        try {
            final AcxServiceManager.AcxServerCallback<Void> callback = new AcxServiceManager.AcxServerCallback<Void>() {
                @Override
                public void onSuccess(final Void result) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }

                @Override
                public void onError(final AcxError error) {
                    if (listener != null) {
                        final String message = "Uploading raw data failed.";
                        listener.onError(new AcxError.Builder(AcxError.AcxErrorType.HTTP_EXCEPTION).message(message).build());
                    }
                }
            };
            // Errors from the manager are logged and passed to the listener.
            RawDataManager.getInstance().upload(RawDataManager.CallerType.APPLICATION, true, false, callback);
        } catch (final IllegalStateException ise) {
            AcxLog.logWithThread(tag, "[rawdata][WARNING] manager closed: " + ise.getMessage());
            if (listener != null) {
                listener.onError(new AcxError.Builder(AcxError.AcxErrorType.HTTP_EXCEPTION).message(ise.getMessage()).build());
            }
        } catch (final IllegalArgumentException iae) {
            AcxLog.logError(tag, "[rawdata] upload failed: " + iae.getMessage());
            if (listener != null) {
                listener.onError(new AcxError.Builder(AcxError.AcxErrorType.HTTP_EXCEPTION).message(iae.getMessage()).build());
            }
        }
    }

    /**
     * Net effect: the network check and diagnostics are off with the poll interval unchanged, the
     * external location source is stored as "None", and crash reporting is off.
     */
    public void resetConfig() {
        setTrackingEnabled(false);
        useNoExternalLocationSource();
        setNetworkDisabled(true);
    }

    /**
     * Passing true turns crash reporting off.
     */
    private void setNetworkDisabled(final boolean isUse) {
        AcxSettings.enableCrashReport = !isUse;
    }

    /**
     * Turning tracking on also sets pollIntervalMs to 100. Turning it off leaves the last interval
     * in place.
     */
    public void setTrackingEnabled(final boolean isUse) {
        AcxSettings.enableNetworkCheck = isUse;
        if (isUse) {
            AcxSettings.pollIntervalMs = 100;
        }

        AcxSettings.enableDiagnostics = isUse;
    }

    private void useNoExternalLocationSource() {
        PreferenceStore.getInstance().setString("externalLocationSource", "None");
    }
}
