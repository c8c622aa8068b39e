/*
 * Handles a list-share message. The sender name from `messageFrom` is formatted into the title. A
 * message without a sender is rejected with an exception rather than a false result.
 */
package grocery.shopping.list.capitan.backend.gcm.handler;

import android.content.Context;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.gcm.GCMModel;

public class GCMHandlerListShare extends GCMHandlerList {

    @Override
    protected boolean insideHandle(GCMModel gcm, Context context) {

        // The exception propagates out of `handle`, so callers see it and no notification is
        // posted.
        if(gcm.messageFrom == null){
            throw new NullPointerException("messageFrom is null");
        }

        // Delegates to the parent so the new-data event is still recorded for shares.
        return
                super.insideHandle(gcm, context) &&
                gcm.messageFrom != null;
    }

    @Override
    protected String getTitle(GCMModel gcm, Context context) {
        return context.getResources().getString(R.string.notification_list_share, gcm.messageFrom);
    }

    @Override
    protected String getMessage(GCMModel gcm, Context context) {
        return context.getResources().getString(R.string.notification_list_share_title);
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
