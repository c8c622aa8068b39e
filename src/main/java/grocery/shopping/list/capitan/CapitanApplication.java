/*
 * Starts the app's services in a fixed order when the process is created, and releases the wear
 * data sender and the database when it ends. onCreate initializes crash reporting and logs the
 * signing key hash. It then initializes the ActiveAndroid database before anything reads models,
 * and builds a UserInitializer, which loads or creates the local user. Facebook, Ixnoria (driven
 * by the stored settings), Branch and Intercom are configured after that. The Device row's OS
 * version is refreshed on each start, and only a change is sent to the server. onTerminate undoes
 * the sender registration and the database setup made at the end and start of onCreate.
 */
package grocery.shopping.list.capitan;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Base64;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.google.gson.JsonObject;

import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.UserLocalSettings;
import grocery.shopping.list.capitan.backend.analytics.ixnoria.IxnoriaInitializer;
import grocery.shopping.list.capitan.backend.database.PreperatorDatabase;
import grocery.shopping.list.capitan.backend.database.Syncotron;
import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Device;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.wear.AutoDataSender;

import io.branch.referral.Branch;
import io.branch.referral.BranchApp;
import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;
import io.intercom.android.sdk.preview.IntercomPreviewPosition;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CapitanApplication extends MultiDexApplication {
    private static final String TAG = CapitanApplication.class.getSimpleName();

    private AutoDataSender autoDataSender;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        logKeystoreHash();

        // Must run before UserInitializer is constructed, because its constructor loads or creates
        // User and Device rows through ActiveAndroid.
        ActiveAndroid.initialize(this);

        // The constructor runs authorize, which may create a user and queue a setup or login
        // event; the same instance is reused for Ixnoria and the OS version check below.
        UserInitializer userInitializer = new UserInitializer(this);

        PreperatorDatabase.prepare(this);

        Syncotron.init(this);

        FacebookSdk.sdkInitialize(this);

        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    }
                });

        UserLocalSettings uls = new UserLocalSettings(this);
        // Ixnoria is configured with the stored quality flag but only started when near-to-store
        // notifications are enabled.
        IxnoriaInitializer ixnoriaInitializer = new IxnoriaInitializer(userInitializer, this).initIxnoria();
        ixnoriaInitializer.setHighQuality(uls.getNearToStoreNotificationHighQuality());

        if (uls.getNearToStoreNotification()) {
            ixnoriaInitializer.startIxnoria();
        }

        initBranchMetrics();
        updateOsVersion(userInitializer);

        // Reads the user id straight from preferences, where UserInitializer has already stored it
        // when it had to create a user.
        initIntercom(UserInitializer.getUserId(this));

        // Kept in a field so onTerminate can unregister it.
        autoDataSender = new AutoDataSender(this);
    }

    /**
     * Compares the stored Device's osVersion with the running SDK level and acts only on a
     * difference. For example, stored 23 and running 24 saves 24 locally and queues a users/device
     * update carrying the device _id and osVersion 24; an unchanged version writes and sends
     * nothing.
     */
    private void updateOsVersion(UserInitializer userInitializer) {
        Device current = Device.load(userInitializer.getDeviceId());

        if (current.osVersion != Build.VERSION.SDK_INT) {
            current.osVersion = Build.VERSION.SDK_INT;
            current.save();

            JsonObject o = new JsonObject();
            o.addProperty("_id", current._id);
            o.addProperty("osVersion", current.osVersion);

            new UpdateEventBuilder(Event.Type.users, Event.Action.update)
                    .putData(o.toString())
                    .setEndpoint("users/device")
                    .build()
                    .save();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // autoDataSender is assigned at the end of onCreate, so this relies on onCreate having
        // completed.
        autoDataSender.unregister();
        ActiveAndroid.dispose();
    }

    // <Branch metrics>

    private void initBranchMetrics() {
        new BranchApp();
        // When the manifest flags Branch test mode, startup is stopped with an exception before
        // Branch gets an instance.
        if (isTestModeEnabled()) {
            throw new NullPointerException("BranchMetrics with test ApiKey in release build detected!");
        }
        Branch.getInstance(this);
    }

    /**
     * Reads the boolean meta-data io.branch.sdk.TestMode and treats missing meta-data, a missing
     * key or an unknown package as false.
     */
    private boolean isTestModeEnabled() {
        boolean testMode = false;
        final String TEST_MODE = "io.branch.sdk.TestMode";
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                testMode = applicationInfo.metaData.getBoolean(TEST_MODE, false);
            }
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        return testMode;
    }

    // </Branch metrics>

    private void logKeystoreHash() {

        // Logs a Base64 SHA digest of every signing certificate under the tag "KeyHash:"; lookup
        // or digest failures are only printed and never stop startup.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Intercom must be initialized before client() is used; the user is then registered by the
     * given id and previews are placed bottom left.
     */
    private void initIntercom(String userId) {
        Intercom.initialize(this,
                "YOUR_INTERCOM_API_KEY",
                "YOUR_INTERCOM_APP_ID");

        Intercom.client().registerIdentifiedUser(new Registration().withUserId(userId));

        Intercom.client().setPreviewPosition(IntercomPreviewPosition.BOTTOM_LEFT);
    }
}
