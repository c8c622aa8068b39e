/*
 * Reconciles the locally stored user with a user returned from login, all inside the constructor
 * and under a static semaphore. When the ids differ, one ActiveAndroid transaction empties every
 * listed table, saves the new user, and rebuilds the current device for it. It also re-sends the
 * stored notification token and Ixnoria uid. When the ids match, the new fields are merged into
 * the existing user. In both cases the session is authorized and get events for lists and groups
 * are queued. Results are read through the getters afterward.
 */
package grocery.shopping.list.capitan.backend;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;

import grocery.shopping.list.capitan.backend.database.PreperatorDatabase;
import grocery.shopping.list.capitan.backend.database.event.builder.ErrorEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.GetEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.BetweenGroupsAndLists;
import grocery.shopping.list.capitan.backend.database.model.BetweenGroupsAndUsers;
import grocery.shopping.list.capitan.backend.database.model.BetweenUsersAndLists;
import grocery.shopping.list.capitan.backend.database.model.Contact;
import grocery.shopping.list.capitan.backend.database.model.Device;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.backend.rest.Session;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.concurrent.Semaphore;

public class UserMerger {
    private static final String TAG = UserMerger.class.getSimpleName();

    /**
     * Emptied one after another in this order when the user changes; Event is included, so events
     * queued for the old user before the merge are deleted too.
     */
    private static Class<? extends Model>[] dropTables = new Class[]{
            BetweenGroupsAndUsers.class,
            BetweenGroupsAndLists.class,
            BetweenUsersAndLists.class,
            Contact.class,
            Product.class,
            Device.class,
            User.class,
            UserGroup.class,
            List.class,
            Event.class
    };

    /**
     * Static, so at most one merge runs at a time across all threads.
     */
    private static final Semaphore mutex = new Semaphore(1);

    private final User oldUser;
    private final User newUser;

    private User mergedUser;

    private boolean isNewUser = false;
    private boolean isMergeSuccess = false;

    /**
     * acquire sits outside the try, so an interrupt while waiting throws before any change, and
     * the finally block never releases an ungranted permit. The constructor either reaches
     * isMergeSuccess = true or throws.
     */
    public UserMerger(final Context context, String fbAccessToken, User newUser) throws InterruptedException {
        Log.d(TAG, "Merge begin");
        this.newUser = newUser;

        Log.d(TAG, "Thread: " + Thread.currentThread().getName() + " is waiting mutex UserMerger");
        mutex.acquire();
        try {
            Log.d(TAG, "Thread: " + Thread.currentThread().getName() + " locks mutex UserMerger");

            // Constructed before beginTransaction because its authorize throws when called inside
            // a transaction; it may also queue setup or login events.
            UserInitializer oldUserInitializer = new UserInitializer(context);
            oldUser = oldUserInitializer.getUser();

            // Compares ids only: old "a" and new "b" take the wipe-and-replace path, while equal
            // ids keep the local data.
            isNewUser = !oldUser._id.equals(newUser._id);

            if (isNewUser) {
                mergedUser = newUser;
                try {
                    Log.d(TAG, "Thread (TRANSACTION begin): " + Thread.currentThread().getName() + " UserMerger");
                    ActiveAndroid.beginTransaction();

                    // The current device is loaded before clearOldUserData deletes the Device
                    // table, so its id, token and ixnoria uid survive.
                    Device currentDevice = Device.load(oldUserInitializer.getDeviceId());

                    clearOldUserData(context);
                    saveNewUserData(context, currentDevice, oldUserInitializer, fbAccessToken);
                    // Re-sends the stored ixnoria uid and notification token for the recreated
                    // device inside the same transaction.
                    syncOldData(oldUserInitializer, context);

                    // Any exception before this line skips marking success, so endTransaction
                    // rolls everything back and the exception leaves the constructor.
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                    Log.i(TAG, "Thread (TRANSACTION end): " + Thread.currentThread().getName() + " UserMerger");
                }

            } else {
                Log.d(TAG, "It is old user, just merging user fields");
                mergedUser = oldUser;
                mergedUser.merge(newUser);
                mergedUser.save();

                // The same-id path writes without a transaction and authorizes the session with
                // the existing id and the Facebook token.
                Session.getInstance().authorize(mergedUser._id, fbAccessToken);
            }

            isMergeSuccess = true;

            // Reached only after a successful merge, so lists and groups are re-fetched for the
            // resulting user.
            new GetEventBuilder(Event.Action.get_lists_populated).build().save();
            new GetEventBuilder(Event.Action.get_groups).build().save();

        } finally {
            if (isMergeSuccess) {
                Log.i(TAG, "Merge complete, success=" + isMergeSuccess);
            } else {
                Log.e(TAG, "Merge complete, success=" + isMergeSuccess);
            }
            Log.i(TAG, "Thread: " + Thread.currentThread().getName() + " unlocks mutex UserMerger");
            mutex.release();
        }
    }

    private void clearOldUserData(Context context) {

        Log.d(TAG, "Clearing old data, dropping database");

        Session.getInstance().authorize(oldUser._id, null);

        for (Class<? extends Model> table : dropTables) {
            Log.i(TAG, "Drop table - " + Cache.getTableName(table));
            new Delete()
                    .from(table)
                    .execute();
        }

        // An Intercom failure is caught and saved as an error event, so it cannot roll back the
        // table wipe.
        try {
            Intercom.client().reset();
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorEventBuilder(Event.Action.other)
                    .putException(e)
                    .putDescription("Something wrong in Intercom.client().reset")
                    .build()
                    .save();
        }
    }

    /**
     * Stores the merged user's id in preferences so later UserInitializer instances load the new
     * user.
     */
    private void saveNewUserData(Context context, Device currentDevice,
                                 UserInitializer oldUserInitializer, String fbAccessToken) {

        Log.d(TAG, "Saving new data");
        mergedUser.merge(newUser);
        mergedUser.save();

        PreperatorDatabase.createOtherCategory(context);

        Session.getInstance().authorize(mergedUser._id, fbAccessToken);

        oldUserInitializer.saveUserId(mergedUser._id);

        // A fresh Device keeps the old id, os, token and ixnoria uid; name and osVersion are left
        // unset.
        Device newCurrentDevice = new Device();

        newCurrentDevice._id = currentDevice._id;
        newCurrentDevice.os = currentDevice.os;
        newCurrentDevice.token = currentDevice.token;
        newCurrentDevice.ixnoriaUid = currentDevice.ixnoriaUid;
        newCurrentDevice.user = mergedUser;

        newCurrentDevice.save();

        // Sends the whole rebuilt device, not only changed fields, to users/device.
        new UpdateEventBuilder(Event.Type.users, Event.Action.device)
                .setEndpoint("users/device")
                .putData(newCurrentDevice)
                .build()
                .save();

        // Reattaches every device in the merged user's list to that user and saves each one.
        applyDevice(mergedUser);

        try {
            Intercom.client().registerIdentifiedUser(new Registration().withUserId(mergedUser._id));
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorEventBuilder(Event.Action.other)
                    .putException(e)
                    .putDescription("Something wrong in Intercom.client().registerIdentifiedUser(new Registration().withUserId(mergedUser._id))")
                    .build()
                    .save();
        }
    }

    /**
     * Both calls load the Device by the stored device id, which still matches the rebuilt row
     * because it kept currentDevice._id.
     */
    private void syncOldData(UserInitializer oldUserInitializer, Context context) {
        Log.d(TAG, "sync old data");
        oldUserInitializer.saveIxnoriaUid(oldUserInitializer.getIxnoriaUid());

        oldUserInitializer.saveNotificationToken(oldUserInitializer.getNotificationToken());
    }

    private void applyDevice(User user) {
        for (Device d : user.devices) {
            d.user = user;
            d.save();
        }
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public boolean isMergeSuccess() {
        return isMergeSuccess;
    }

    /**
     * Returns null while isMergeSuccess is false, which can only be observed before the
     * constructor finishes.
     */
    public User getMergedUser() {
        return isMergeSuccess() ? mergedUser : null;
    }

    public User getNewUser() {
        return newUser;
    }

    public User getOldUser() {
        return oldUser;
    }
}
