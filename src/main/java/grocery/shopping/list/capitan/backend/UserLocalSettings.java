/*
 * Reads and writes the user's notification and consent toggles in one SharedPreferences file. The
 * global flags default to false: near-to-store notifications, high-quality mode, email consent and
 * contacts consent. The per-list update and near-to-store toggles default to true and are stored
 * under the setting name, "_", and the list's _id. Setters use apply, so later reads in the same
 * process see the new value immediately.
 */
package grocery.shopping.list.capitan.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import grocery.shopping.list.capitan.backend.database.model.List;

public class UserLocalSettings {
    private static final String SHARED_PREFERENCES_NAME =
            "setting_shared_preferences_global";

    private static final String RECEIVE_LIST_NEAR_TO_STORE_NOTIFICATIONS =
            "receive_list_near_to_store_notifications";

    private static final String RECEIVE_LIST_UPDATE_NOTIFICATIONS =
            "receive_list_update_notifications";

    private static final String NEAR_TO_STORE_NOTIFICATION =
            "near_to_store_notification";

    private static final String NEAR_TO_STORE_NOTIFICATION_HIGH_QUALITY =
            "near_to_store_notification_high_quality";

    private static final String ACCEPT_USAGE_EMAIL =
            "accept_usage_email";

    private static final String ACCEPT_USAGE_CONTACTS =
            "accept_usage_contacts";

    @NonNull
    private final Context context;

    public UserLocalSettings(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Fetched on every call instead of cached, so separate instances always see the same shared
     * file.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * CapitanApplication starts Ixnoria only when this is true, so a fresh install does not start
     * it.
     */
    public boolean getNearToStoreNotification() {
        return getPrefs().getBoolean(NEAR_TO_STORE_NOTIFICATION, false);
    }

    public void setNearToStoreNotification(boolean value) {
        getPrefs().edit()
                .putBoolean(NEAR_TO_STORE_NOTIFICATION, value)
                .apply();
    }

    public boolean getNearToStoreNotificationHighQuality() {
        return getPrefs().getBoolean(NEAR_TO_STORE_NOTIFICATION_HIGH_QUALITY, false);
    }

    public void setNearToStoreNotificationHighQuality(boolean value) {
        getPrefs().edit()
                .putBoolean(NEAR_TO_STORE_NOTIFICATION_HIGH_QUALITY, value)
                .apply();
    }

    public boolean getAcceptUsageEmail() {
        return getPrefs().getBoolean(ACCEPT_USAGE_EMAIL, false);
    }

    public void setAcceptUsageEmail(boolean value) {
        getPrefs().edit()
                .putBoolean(ACCEPT_USAGE_EMAIL, value)
                .apply();
    }

    public boolean getAcceptUsageContacts() {
        return getPrefs().getBoolean(ACCEPT_USAGE_CONTACTS, false);
    }

    public void setAcceptUsageContacts(boolean value) {
        getPrefs().edit()
                .putBoolean(ACCEPT_USAGE_CONTACTS, value)
                .apply();
    }

    /**
     * For a list whose _id is "abc", the key is "receive_list_update_notifications_abc"; a list
     * never toggled reads true.
     */
    public boolean getReceiveListUpdateNotifications(List list) {
        return getPrefs().getBoolean(RECEIVE_LIST_UPDATE_NOTIFICATIONS + "_" + list._id, true);
    }

    public void setReceiveListUpdateNotifications(List list, boolean value) {
        getPrefs().edit()
                .putBoolean(RECEIVE_LIST_UPDATE_NOTIFICATIONS + "_" + list._id, value)
                .apply();
    }

    /**
     * Same keying as the update toggle but with its own prefix, so the two per-list settings never
     * collide.
     */
    public boolean getReceiveListNearToStoreNotifications(List list) {
        return getPrefs().getBoolean(RECEIVE_LIST_NEAR_TO_STORE_NOTIFICATIONS + "_" + list._id, true);
    }

    public void setReceiveListNearToStoreNotifications(List list, boolean value) {
        getPrefs().edit()
                .putBoolean(RECEIVE_LIST_NEAR_TO_STORE_NOTIFICATIONS + "_" + list._id, value)
                .apply();
    }
}
