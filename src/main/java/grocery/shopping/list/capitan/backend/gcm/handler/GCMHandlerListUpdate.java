/*
 * Handles a list-update message. It records the new-data event, loads the list into a field, mutes
 * from the user's list-update setting, and succeeds only when the list exists. The title and
 * message getters read that field, so they depend on `insideHandle` having run first in the same
 * `handle` call.
 */
package grocery.shopping.list.capitan.backend.gcm.handler;

import android.content.Context;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserLocalSettings;
import grocery.shopping.list.capitan.backend.database.event.builder.GetEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.gcm.GCMModel;

public class GCMHandlerListUpdate extends GCMHandlerList {

    /**
     * Overwritten on each `handle` call; null when the list is not stored locally.
     */
    private List list;

    @Override
    protected boolean insideHandle(GCMModel gcm, Context context) {

        // A missing sender ends handling with an exception before any event is saved or the mute
        // flag changes.
        if(gcm.messageFrom == null){
            throw new NullPointerException("messageFrom is null");
        }

        // Repeats the parent's new-data step here instead of calling `super.insideHandle`.
        if(gcm.isNewData){
            Event event = new GetEventBuilder(Event.Action.get_lists_populated).build();
            event.save();
        }

        list = List.load(gcm.entityId);
        UserLocalSettings uls = new UserLocalSettings(context);
        setMute(!uls.getReceiveListUpdateNotifications(list));

        return
            list != null &&
            gcm.messageFrom != null;

    }

    @Override
    protected String getTitle(GCMModel gcm, Context context) {
        // When reached through `handle`, `list` is non-null here, because a null list makes
        // `insideHandle` return false and no notification is built.
        return context.getResources().getString(R.string.notification_list_update_title, list.name, gcm.messageFrom);
    }

    @Override
    protected String getMessage(GCMModel gcm, Context context) {
        return context.getResources().getString(R.string.notification_list_update, list.name);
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
