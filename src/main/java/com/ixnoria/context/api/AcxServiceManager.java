package com.ixnoria.context.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.internal.AcxSettings;
import com.ixnoria.context.internal.CoreServiceManager;
import com.ixnoria.context.internal.DeviceSync;
import com.ixnoria.context.internal.Preconditions;
import com.ixnoria.context.internal.SdkConfigSyncer;
import com.ixnoria.context.internal.SensorStateTracker;

/**
 * Process-wide singleton entry point; it owns the core service and the three managers, which share
 * it.
 */
public class AcxServiceManager
{
    /**
     * Static and unsynchronized; initialize, terminate and getInstance expect calls from one
     * thread.
     */
    private static AcxServiceManager instance;
    private final Context context;
    private int appId;
    private String apiKey;
    private CoreServiceManager coreService;
    private AcxLocationManager locationManager;
    private AcxUserStayManager userStayManager;
    private AcxPlaceManager placeManager;


    /**
     * Creates the single instance of the context service. It must be invoked only once;
     * a second call throws.
     *
     * @param context used to set up the service
     * @param appId the app id
     * @param apiKey the api key
     * @throws IllegalArgumentException when context or apiKey are invalid
     *                                  as well as if appId is invalid.
     * @throws IllegalStateException when the AcxServiceManager has already been initialized.
     */
    public static void initialize(Context context, int appId, String apiKey) throws IllegalArgumentException, IllegalStateException
    {
        // Every argument is validated before the instance check, so bad arguments fail with
        // IllegalArgumentException even when already initialized.
        Preconditions.checkNotNull(context, "context");
        // appId must be greater than zero.
        Preconditions.checkPositive(appId, "appId");
        Preconditions.checkNotEmpty(apiKey, "apiKey");
        Preconditions.checkNotNull(AcxConfig.SERVICE_DOMAIN, "serviceDomain");

        // A second initialize without terminate throws rather than replacing the existing
        // instance.
        if (instance != null)
        {
            throw new IllegalStateException("AcxServiceManager is already initialized.");
        }
        instance = new AcxServiceManager(context, appId, apiKey, AcxConfig.SERVICE_DOMAIN);
    }

    /**
     * Invalidates the initialized instance of AcxServiceManager.
     */
    public static void terminate() {
        // Only drops the reference; the core service and any running monitoring are left as they
        // are.
        instance = null;
    }

    /**
     * After calling <code>{@link #initialize(Context, int, String)}</code> you can get the instance to access
     * the functionality of the context service.
     *
     * @return instance of AcxServiceManager
     * @throws IllegalStateException <code>{@link #initialize(Context, int, String)}</code> has not been called,
     */
    public static AcxServiceManager getInstance() throws IllegalStateException
    {
        if (instance == null)
        {
            throw new IllegalStateException("AcxServiceManager is not initialized.");
        }
        return instance;
    }

    // Initializes the context service.
    private AcxServiceManager(Context context, int appId, String apiKey, AcxDomain serviceDomain)
    {
        this.context = context;
        this.appId = appId;
        this.apiKey = apiKey;

        // The core service must be initialized before getInstance, and the managers below take
        // this same instance.
        CoreServiceManager.initialize(context, serviceDomain);
        coreService = CoreServiceManager.getInstance();

        // Config is reset on every construction, including after terminate followed by initialize.
        coreService.resetConfig();

        // Instantiate required managers
        locationManager = new AcxLocationManager(coreService);
        // All managers share one core service, so a sign-in through this object is visible to each
        // of them.
        userStayManager = new AcxUserStayManager(coreService);
        placeManager = new AcxPlaceManager(coreService);

        // The application context is used so that long-lived helpers do not hold an Activity.
        DeviceSync.init(context.getApplicationContext());
        SdkConfigSyncer.restoreLastSuccessTime(context.getApplicationContext());
    }

    /**
     * Throws IllegalStateException unless the current sign-in state equals shouldBeSignedIn.
     */
    private void checkSignInState(final boolean shouldBeSignedIn)
    {
        if (shouldBeSignedIn)
        {
            if (!coreService.isSignedIn())
            {
                throw new IllegalStateException("Not signed in, must be signed in.");
            }
        }
        else
        {
            if (coreService.isSignedIn())
            {
                throw new IllegalStateException("Not signed out, must be signed out.");
            }
        }
    }

    /**
     * Returns the appId of this instance of application
     */
    public int getAppId()
    {
        return appId;
    }

    /**
     * Returns the version of the sdk build.
     */
    public String getSdkVersion()
    {
        return AcxSettings.getVersionName();
    }

    /**
     * Reads the domain from the core service, which may differ from the one given at initialize
     * after setServiceDomain.
     */
    public AcxDomain getServiceDomain()
    {
        return coreService.getDomain();
    }

    public void setServiceDomain(AcxDomain serviceDomain)
    {
        Preconditions.checkNotNull(serviceDomain, "serviceDomain");
        coreService.setDomain(serviceDomain);
    }

    /**
     * On Android sdk version >= 23, requests the ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION permissions
     * if they have not been granted yet. The result is delivered to
     * {@link Activity#onRequestPermissionsResult(int, String[], int[])}.
     */
    @SuppressLint("NewApi")
    public void requestPermissions(Activity activity, int requestCode)
    {

        // Runtime permissions exist only from API 23 on; below that they are granted at install,
        // so nothing is requested.
        if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && (!Preconditions.hasLocationPermission(this.context)))
        {
            // Asks for both coarse and fine location together; the result goes to the Activity,
            // not to this class.
            activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION
            },requestCode);

        }
    }

    /**
     * Checks the location permissions, e.g. prior to invoking <code>{@link #requestPermissions(Activity, int)}</code>.
     * @return true if permission granted else return false
     */
    @SuppressLint("NewApi")
    public boolean checkPermissions()
    {
        boolean granted = true;
        // Below API 23 this always reports granted.
        if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && (!Preconditions.hasLocationPermission(this.context)))
        {
            granted = false;
        }
        return granted;
    }

    /**
     * Creates a new user with this app's id and api key.
     *
     * @param callback will be invoked once the API call has success/error response.
     *                 T is a unique user id generated
     * @throws IllegalStateException when AcxServiceManger has already signed in
     * @throws IllegalArgumentException when callback is null
     */
    public void createUser(final AcxServerCallback<String> callback) throws IllegalArgumentException, IllegalStateException
    {
        Preconditions.checkNotNull(callback, "callback");
        // createUser is allowed only while signed out.
        checkSignInState(false);

        coreService.createUser(appId, apiKey, callback);
    }

    /**
     * Signs in the user with the given ixnoriaUid.
     * <p>
     * {@link AcxServerCallback} callback parameter is called after the sign-in request has completed.
     *
     * @param ixnoriaUid user unique id used for sign-in
     * @param callback will be invoked once the API call has success/error response.
     *                 T is ixnoriaUid
     * @throws IllegalStateException when AcxServiceManger has already signed in
     * @throws IllegalArgumentException when ixnoriaUid or callback is invalid
     */
    public void signIn(String ixnoriaUid, final AcxServerCallback<String> callback)  throws IllegalArgumentException, IllegalStateException
    {
        // Signing in while a user is already signed in throws; sign out first.
        Preconditions.checkNotEmpty(ixnoriaUid, "ixnoriaUid");
        Preconditions.checkNotNull(callback, "callback");
        checkSignInState(false);

        coreService.signInUser(ixnoriaUid, appId, apiKey, callback);
    }

    /**
     * Signs user out.
     * You must be signed in and the context service must be stopped before you can call this.
     */
    public void signOut() throws IllegalStateException
    {
        checkSignInState(true);

        // The service must be stopped first; sign-out with monitoring running throws and leaves
        // the user signed in.
        if (isContextServiceOn())
        {
            throw new IllegalStateException("Cannot sign out when context service is started.");
        }
        coreService.signOut();
    }

    /**
     * Returns if there is a user signed in
     * @return true if there is a user signed in, false otherwise
     */
    public boolean isSignedIn()
    {
        return coreService.isSignedIn();
    }

    /**
     * Returns a string used to identify the user.
     * <p>
     * You must be signed in before you can call this.
     *
     * @return the ixnoriaUid string
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     */
    public String getIxnoriaUid() throws IllegalStateException
    {
        checkSignInState(true);

        return coreService.getIxnoriaUid();
    }

    /**
     * Returns the current device id.
     * <p>
     * You must be signed in before you can call this.
     *
     * @return the device id
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     */
    public long getDeviceId() throws IllegalStateException
    {
        checkSignInState(true);

        return coreService.getDeviceId();
    }

    /**
     * Starts the context service.
     *
     * You must be signed in before you can start the service.
     *
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     */
    public void startContextService() throws IllegalStateException
    {
        checkSignInState(true);

        coreService.startMonitoring();
    }

    /**
     * Stops the context service.
     *
     * You must be signed in before you can stop the service.
     *
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     */
    public void stopContextService() throws IllegalStateException
    {
        checkSignInState(true);

        coreService.stopMonitoring();

    }

    /**
     * Convenience method for checking if service is on or off.
     *
     * @return true if context service is running, false otherwise
     */
    public boolean isContextServiceOn()
    {
        return coreService.isServiceOn();
    }

    /**
     * Sets whether context data should be uploaded only on Wi-Fi.
     *
     * @param isEnabled set true to allow only Wi-Fi uploads
     */
    public void setUploadContextDataOnlyOnWifi(boolean isEnabled)
    {
        // The setting is passed straight to the core service and needs no sign-in.
        coreService.setUploadDataOnlyOnWifi(isEnabled);
    }

    /**
     * Disables or enables use of Google Play Services.
     *
     * @param isEnabled true to enable use of Play Services, false to disable
     */
    public void setUseGooglePlayServices(boolean isEnabled)
    {
        coreService.setUsePlayServices(isEnabled);
    }

    /**
     * Sends collected data to the server.
     *
     * You must be signed in before you can call this.
     *
     * @param callback Only includes statuses, no data result
     *
     * @throws IllegalArgumentException when callback is null
     * @throws IllegalStateException when AcxServiceManger has not signed in
     */
    public void uploadContextData(final AcxServerCallback<Void> callback) throws IllegalArgumentException, IllegalStateException
    {
        // The same order as the managers: the argument check, then the sign-in check.
        Preconditions.checkNotNull(callback, "callback");
        checkSignInState(true);

        coreService.uploadRawData(callback);
    }

    /**
     * Same as uploadContextData.
     */
    public void uploadSensorData(final AcxServerCallback<Void> callback)
    {
        // Alias; inherits the null check and the sign-in requirement of uploadContextData.
        uploadContextData(callback);
    }


    /**
     * Currently does nothing.
     */
    public void uploadDiagnosticLogs(final AcxServerCallback<Void> callback) throws IllegalArgumentException, IllegalStateException {
    }

    /**
     * Returns location manager
     *
     * You must be signed in before you can get the manager.
     *
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     */
    public AcxLocationManager getLocationManager() throws IllegalStateException
    {
        // The manager is created once in the constructor; only access to it is gated on sign-in.
        checkSignInState(true);
        return locationManager;
    }

    /**
     * Returns userstay manager
     *
     * You must be signed in before you can get the manager.
     *
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     */
    public AcxUserStayManager getUserStayManager() throws IllegalStateException
    {
        checkSignInState(true);
        return userStayManager;
    }

    /**
     * Returns place manager
     *
     * You must be signed in before you can get the manager.
     *
     * @throws IllegalStateException when AcxServiceManger hasn't signed in
     */
    public AcxPlaceManager getPlaceManager() throws IllegalStateException
    {
        checkSignInState(true);
        return placeManager;
    }

    /**
     * Returns motion (sensor data) manager
     */
    public SensorStateTracker getMotionManager()
    {
        // Needs no sign-in, unlike the other manager getters.
        return coreService.getSensorStateTracker();
    }


    /**
     * Each asynchronous call reports through onSuccess or onError; T is the result type of that
     * call.
     */
    public interface AcxServerCallback<T>
    {
        /**
         * Notified when the API call is successful.
         */
        void onSuccess(T data);

        /**
         * Notified when the API call has failed.
         * See {@link AcxError} for the possible errors.
         *
         */
        void onError(AcxError e);
    }


}
