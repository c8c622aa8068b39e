/*
 * Receives GCM pushes, parses each one into a GCMModel and sends it to a handler chosen first by
 * its type and then by its action. Only the lists type has handlers, for update, shareList and
 * arrivals. Any other pair is dropped after the debug log. If a handler returns false, or parsing
 * or handling throws, the failure is recorded as a saved error Event with the pushNotifications
 * action.
 */
package grocery.shopping.list.capitan.backend.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import grocery.shopping.list.capitan.backend.database.event.builder.ErrorEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.gcm.handler.GCMHandler;
import grocery.shopping.list.capitan.backend.gcm.handler.GCMHandlerListLocation;
import grocery.shopping.list.capitan.backend.gcm.handler.GCMHandlerListShare;
import grocery.shopping.list.capitan.backend.gcm.handler.GCMHandlerListUpdate;

import java.util.HashMap;

public class CloudMessageService extends GcmListenerService {
    private static final String TAG = CloudMessageService.class.getSimpleName();
    /**
     * A two-level lookup, type then action, filled once in the static block. The shown code never
     * changes it afterwards.
     */
    private static final HashMap<Event.Type, HashMap<Event.Action, GCMHandler>> handlers = new HashMap<>();

    static {
        HashMap<Event.Action, GCMHandler> lists = new HashMap<>();
        lists.put(Event.Action.update, new GCMHandlerListUpdate());
        lists.put(Event.Action.shareList, new GCMHandlerListShare());
        lists.put(Event.Action.arrivals, new GCMHandlerListLocation());
        handlers.put(Event.Type.lists, lists);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "GCM message received:\n" + data.toString());

        try {
            GCMModel gcmModel = new GCMModel(from, data);
            // A message with no "type" key has a null type, which matches no entry, so it stops
            // here with nothing recorded.
            HashMap<Event.Action, GCMHandler> actions = handlers.get(gcmModel.type);

            if (actions != null) {
                GCMHandler handler = actions.get(gcmModel.action);

                if (handler != null) {
                    boolean success = handler.handle(gcmModel, getApplicationContext());

                    if (success) {
                        Log.d(TAG, "Handle message success");
                    } else {
                        Log.e(TAG, "Handle message failed");
                        // The raw bundle text is put into the exception, so the stored error keeps
                        // the payload that failed.
                        new ErrorEventBuilder(Event.Action.pushNotifications)
                                .putDescription("Handling GCM data error")
                                .putException(new IllegalStateException(data.toString()))
                                .build().save();
                    }
                }
            }
        } catch (Exception e) {
            // For example, this catches the IllegalArgumentException that GCMModel throws when
            // "type" or "action" names no constant of its enum.
            e.printStackTrace();
            new ErrorEventBuilder(Event.Action.pushNotifications)
                    .putDescription("Handling GCM data error")
                    .putException(e)
                    .build().save();
        }
    }
}
