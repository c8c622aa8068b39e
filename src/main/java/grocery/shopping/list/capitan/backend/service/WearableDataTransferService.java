/*
 * Receives data items synced from a wearable and sends each one to a handler chosen by the item's
 * URI path. The handler gets the string stored under the "json" key.
 */
package grocery.shopping.list.capitan.backend.service;

import android.util.Log;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import grocery.shopping.list.capitan.backend.wear.handler.ProductCheckWearHandler;
import grocery.shopping.list.capitan.backend.wear.handler.WearHandler;

import java.util.HashMap;

public class WearableDataTransferService extends WearableListenerService {

    private static final String TAG = WearableDataTransferService.class.getSimpleName();
    /**
     * Maps an encoded URI path to its handler. The map is filled once in the static block, and
     * events on unregistered paths are skipped.
     */
    private static final HashMap<String, WearHandler> handlers = new HashMap<>();

    static {
        handlers.put("/message/product/check", new ProductCheckWearHandler());
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "onDataChanged: " + dataEvents);
        for (DataEvent dataEvent : dataEvents) {
            String encodedPath = dataEvent.getDataItem().getUri().getEncodedPath();
            WearHandler handler = handlers.get(encodedPath);
            if (handler != null) {
                // Only items on a path with a handler are turned into a DataMap.
                DataMap dataMap = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();
                if (dataMap != null) {
                    String json = dataMap.getString("json");
                    handler.handle(json);
                }
            }
        }
        // The buffer is released only after every event in it has been read.
        dataEvents.release();
    }
}
