/*
 * Shared behaviour for list-related push messages. It records a lists-populated event when the
 * message flags new data. It points the notification tap at the named list if that list is stored
 * on the device, and otherwise at the lists screen.
 */
package grocery.shopping.list.capitan.backend.gcm.handler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import grocery.shopping.list.capitan.backend.database.event.builder.GetEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.gcm.GCMModel;
import grocery.shopping.list.capitan.ui.activity.list.ListActivity;

public abstract class GCMHandlerList extends GCMHandler {

    @Override
    protected boolean insideHandle(GCMModel gcm, Context context) {

        // The saved event requests that lists be fetched. With `isNewData` false nothing is
        // recorded, and the method still succeeds.
        if(gcm.isNewData){
            Event event = new GetEventBuilder(Event.Action.get_lists_populated).build();
            event.save();
        }

        return true;
    }

    @Override
    protected PendingIntent getContentIntent(GCMModel gcm, Context context) {

        // When the list id is not found locally, the base target `ListsActivity` is used instead
        // of opening a single list.
        if(List.load(gcm.entityId) != null){ // is on device

            Intent resultIntent = new Intent(context, ListActivity.class);
            resultIntent.putExtra("list_activity_extra_list_id", gcm.entityId);

            // The notification's own id is the request code, so a later list notification does
            // not retarget the PendingIntent of an earlier one to its own list id.
            return PendingIntent.getActivity(
                    context,
                    gcm.notificationId,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        else {
            return super.getContentIntent(gcm, context);
        }
    }
}
