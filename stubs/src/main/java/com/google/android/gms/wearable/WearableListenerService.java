// Stand-in for the Wear listener service (watch data layer, not rebuilt): the in-process data layer starts it with an Intent carrying one data change or message.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;

public class WearableListenerService extends Service {
    private static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_MESSAGE = "message";

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /**
     * Events arrive here as startService intents, one per start, while Play services binds to the
     * real service and delivers events through the binder that onBind returns (null here).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PATH)) {
            String path = intent.getStringExtra(EXTRA_PATH);
            byte[] message = intent.getByteArrayExtra(EXTRA_MESSAGE);
            if (message != null) {
                onMessageReceived(new MessageEvent(path, message));
            } else {
                Bundle data = intent.getBundleExtra(EXTRA_DATA);
                DataItem item = new DataItem(path, new DataMap(data == null ? new Bundle() : data));
                onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the app's service declared for BIND_LISTENER_INTENT_ACTION with one data change
     * (data) or one message (message).
     */
    static void deliver(Context context, String path, Bundle data, byte[] message) {
        Intent intent = new Intent(BIND_LISTENER_INTENT_ACTION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_PATH, path);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        if (message != null) {
            intent.putExtra(EXTRA_MESSAGE, message);
        }
        context.startService(intent);
    }
}
