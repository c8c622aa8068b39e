/*
 * Loads or creates the local User and its Device, and keeps their ids and other per-device values
 * in one private SharedPreferences file. The constructor calls authorize, which is serialized
 * across threads by a static semaphore. It loads the user by the stored id and creates a User and
 * Device when none exists. It queues a setup event when there is no apikey, or a login event when
 * the session is not logged in. The setters for the notification token and the Ixnoria uid also
 * update the stored Device row and queue a users/device update. authorize refuses to run inside an
 * open ActiveAndroid transaction.
 */
package grocery.shopping.list.capitan.backend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.facebook.AccessToken;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import grocery.shopping.list.capitan.backend.database.event.builder.LoginEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.SetupEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Device;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.gcm.CapitanInstanceIDListenerService;
import grocery.shopping.list.capitan.backend.rest.Session;
import grocery.shopping.list.capitan.backend.rest.entity.Login;
import grocery.shopping.list.capitan.ui.dialog.AcceptUsageEmailDialog;
import grocery.shopping.list.capitan.ui.dialog.AccountChoicerDialog;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class UserInitializer {
    private static final String TAG = UserInitializer.class.getSimpleName();
    private static final String SHARED_PREFS_NAME = "UserInitializer_Shared_Prefs_name";

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_NOTIFICATION_TOKEN = "notification_token";
    /**
     * Saved values live under this exact key string, so changing it would leave tokens already
     * stored unreadable.
     */
    private static final String KEY_FACEBOOK_ACCESSTOKEN = "faecbook_accesstoken";
    private static final String KEY_USER_PASS_TUTORIAL = "user_pass_tutorial_2";
    private static final String KEY_IXNORIA_ID = "ixnoria_id";

    private static final String CONTACTS_SOURCE = "Android local contacts";

    private static final Semaphore requestMutex = new Semaphore(1);
    private static final Semaphore contactsMutex = new Semaphore(1);
    /**
     * Static, so one permit is shared by every instance and only one thread at a time runs the
     * body of authorize.
     */
    private static final Semaphore getUserMutex = new Semaphore(1);

    private final Context context;

    /**
     * Written under the semaphore in authorize and in create, and read without a lock by getUser
     * and isSetup; volatile makes the latest write visible to other threads.
     */
    private volatile User user;

    public UserInitializer(@NonNull Context context) {
        this.context = context;
        // The constructor can block on getUserMutex and touches the database, so it is not cheap
        // to call.
        this.user = authorize(context);
    }

    /**
     * Stores the new user id and device id in preferences and persists both rows before starting
     * the background thread. That thread's saveNotificationToken loads the Device by the stored
     * device id, so the order matters. The token request runs off the calling thread, and its
     * result is saved whenever it arrives.
     */
    private User create(final Context context) {
        Log.i(TAG, "Create new user");

        User user = new User();

        saveUserId(user._id);
        this.user = user;

        user.save();

        Device device = new Device();

        saveDeviceId(device._id);

        device.user = user;
        device.os = "Android";
        device.name = Build.MODEL;
        device.osVersion = Build.VERSION.SDK_INT;
        device.save();

        // Builds the in-memory device list with just the new device, so the returned User carries
        // it without reloading.
        user.devices = new ArrayList<>(1);
        user.devices.add(device);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = CapitanInstanceIDListenerService.initCloudMessaging(context);
                saveNotificationToken(token);
            }
        }).start();

        return user;
    }

    /**
     * With email usage already accepted, opens the account chooser prefilled with the user's
     * email; otherwise it first shows the acceptance dialog. Both dialogs get the same positive
     * listener.
     */
    public void updateEmail(DialogInterface.OnClickListener positiveOnClickListener) {
        UserLocalSettings uls = new UserLocalSettings(context);

        if (uls.getAcceptUsageEmail()) {
            AccountChoicerDialog acd = new AccountChoicerDialog(context, this.user.email);
            acd.setPositiveListener(positiveOnClickListener);
            acd.getDialog().show();
        } else {

            AcceptUsageEmailDialog aued = new AcceptUsageEmailDialog(context);
            aued.setPositiveListener(positiveOnClickListener);
            aued.getDialog().show();
        }
    }

    /**
     * Returns the accounts of type "com.google"; the array can be empty when no such account is on
     * the device.
     */
    public static Account[] findGoogleAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google");

    }

    public void loginAsync() {
        new LoginEventBuilder(new Login(null, user.apikey), false)
                .build()
                .save();
    }

    /**
     * Checked before acquiring, so a thread holding an open transaction throws immediately instead
     * of waiting on the semaphore. The locked flag makes the finally block release only a permit
     * that acquire actually granted.
     */
    private User authorize(Context context) {
        Log.d(TAG, "Thread: " + Thread.currentThread().getName() + " is waiting getUserMutex authorize");

        boolean locked = false;
        try {
            if (ActiveAndroid.inTransaction()) {
                throw new IllegalStateException("Trying to get user in transaction, may be deadlock!!!");
            }

            getUserMutex.acquire();
            locked = true;
            Log.d(TAG, "Thread: " + Thread.currentThread().getName() + " locks getUserMutex authorize");

            User user = User.load(getUserId());

            // Four cases: no user means create one and queue setup; a user without an apikey
            // queues setup only; a user with an apikey and no logged-in session queues login;
            // otherwise nothing is queued.
            if (!isSetup(user)) {
                if (user == null) {
                    user = create(context);
                }

                new SetupEventBuilder(user)
                        .build()
                        .save();
            } else if (!Session.getInstance().isUserLoggedIn()) {
                new LoginEventBuilder(new Login(null, user.apikey), false)
                        .build()
                        .save();
            }

            this.user = user;
        } catch (InterruptedException e) {
            // If interrupted while waiting, the method returns whatever this.user already held,
            // which is null when called from the constructor.
            e.printStackTrace();
        } finally {
            Log.i(TAG, "Thread: " + Thread.currentThread().getName() + " unlocks getUserMutex authorize");
            // Only a permit that was taken is released.
            if (locked) {
                getUserMutex.release();
            }
        }

        return this.user;
    }

    public boolean isSetup() {
        return isSetup(user);
    }

    public boolean isSetup(User user) {
        // An empty apikey counts the same as a missing one, so such a user is not set up.
        return user != null && Strings.emptyToNull(user.apikey) != null;
    }

    private static SharedPreferences sharedPrefs(@NonNull Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public User getUser() {
        return user;
    }

    public void saveDeviceId(String deviceId) {
        sharedPrefs(context).edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public String getDeviceId() {
        return sharedPrefs(context).getString(KEY_DEVICE_ID, null);
    }

    /**
     * Writes the token to preferences and the current Device row even when it is null, but queues
     * the server update only for a non-null token. So passing null clears it locally and sends
     * nothing.
     */
    public void saveNotificationToken(String token) {
        sharedPrefs(context).edit().putString(KEY_NOTIFICATION_TOKEN, token).apply();

        Device current = Device.load(getDeviceId());

        current.token = token;
        current.save();

        if (token != null) {
            JsonObject o = new JsonObject();
            o.addProperty("_id", current._id);
            o.addProperty("token", current.token);

            new UpdateEventBuilder(Event.Type.users, Event.Action.update)
                    .putData(o.toString())
                    .setEndpoint("users/device")
                    .build()
                    .save();
        }
    }

    public String getNotificationToken() {
        return sharedPrefs(context).getString(KEY_NOTIFICATION_TOKEN, null);
    }

    public void saveUserPassedTutorial(boolean isPassed) {
        sharedPrefs(context).edit().putBoolean(KEY_USER_PASS_TUTORIAL, isPassed).apply();
    }

    public boolean isUserPassedTutorial() {
        return sharedPrefs(context).getBoolean(KEY_USER_PASS_TUTORIAL, false);
    }

    public void saveFacebookAccessToken(String token) {
        sharedPrefs(context).edit().putString(KEY_FACEBOOK_ACCESSTOKEN, token).apply();
    }

    public String getFacebookAccessToken() {
        return sharedPrefs(context).getString(KEY_FACEBOOK_ACCESSTOKEN, null);
    }

    /**
     * Follows the same pattern as saveNotificationToken: a local write always happens, and a
     * users/device update is queued only for a non-null uid.
     */
    public void saveIxnoriaUid(String ixnoriaUid) {
        sharedPrefs(context).edit().putString(KEY_IXNORIA_ID, ixnoriaUid).apply();

        Device current = Device.load(getDeviceId());

        current.ixnoriaUid = ixnoriaUid;
        current.save();

        if (ixnoriaUid != null) {
            JsonObject o = new JsonObject();
            o.addProperty("_id", current._id);
            o.addProperty("ixnoriaUid", current.ixnoriaUid);

            new UpdateEventBuilder(Event.Type.users, Event.Action.update)
                    .putData(o.toString())
                    .setEndpoint("users/device")
                    .build()
                    .save();
        }
    }

    public String getIxnoriaUid() {
        return sharedPrefs(context).getString(KEY_IXNORIA_ID, null);
    }

    /* package */
    void saveUserId(String id) {
        sharedPrefs(context).edit().putString(KEY_USER_ID, id).apply();
    }

    /**
     * Static variant for callers without an instance, such as application startup.
     */
    public static String getUserId(Context context) {
        return sharedPrefs(context).getString(KEY_USER_ID, null);
    }

    public String getUserId() {
        return sharedPrefs(context).getString(KEY_USER_ID, null);
    }

    /**
     * Copies the current Facebook token into preferences when one exists; with no token it returns
     * false and leaves any previously stored token in place.
     */
    public boolean updateFacebookAccessToken() {
        boolean facebookAccessTokenIsValid = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            saveFacebookAccessToken(accessToken.getToken());
            facebookAccessTokenIsValid = true;
        }

        return facebookAccessTokenIsValid;
    }
}
