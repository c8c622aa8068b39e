/*
 * Handles the near-a-store reminder for a list. It mutes itself from the user's per-list setting,
 * succeeds only if the list exists locally, and uses fixed title and message text from resources.
 */
package grocery.shopping.list.capitan.backend.gcm.handler;

import android.content.Context;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserLocalSettings;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.gcm.GCMModel;

public class GCMHandlerListLocation extends GCMHandlerList {

    @Override
    protected boolean insideHandle(GCMModel gcm, Context context) {

        // Mute is decided before the null check, so the setting is read even for a missing list.
        // It has no effect then, because a false result makes `handle` skip the notification.
        UserLocalSettings uls = new UserLocalSettings(context);
        List list = List.load(gcm.entityId);
        setMute(!uls.getReceiveListNearToStoreNotifications(list));

        // Short-circuit evaluation means the parent's new-data event is saved only when the list
        // exists.
        return list != null &&
                super.insideHandle(gcm, context);
    }

    @Override
    protected String getTitle(GCMModel gcm, Context context) {
        return context.getResources().getString(R.string.notification_list_location_title);
    }

    @Override
    protected String getMessage(GCMModel gcm, Context context) {
        return context.getResources().getString(R.string.notification_list_location);
    }

    @Override
    protected String getSound(GCMModel gcm, Context context) {
        return null;
    }

    @Override
    protected String getIcon(GCMModel gcm, Context context) {
        return null;
    }

    @Override
    protected String getImage(GCMModel gcm, Context context) {
        return null;
    }
}
