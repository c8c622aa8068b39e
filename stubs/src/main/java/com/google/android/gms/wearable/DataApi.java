// Stand-in for the Wear data API (watch data layer, not rebuilt): one in-process store of data items by path, shared by phone and watch code; a put tells every added listener and the app's listener service.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {
    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    private static final Map<String, DataItem> items = new HashMap<>();
    private static final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    DataApi() {
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }

    public PendingResult<DataItem> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = new DataItem(request.path, new DataMap(new Bundle(request.dataMap.bundle)));
        synchronized (items) {
            items.put(item.path, item);
        }
        // Listeners run on the calling thread for every put, even of unchanged data, unlike Play
        // services, which reports only real changes.
        for (DataListener listener : listeners) {
            listener.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
        }
        WearableListenerService.deliver(client.getContext(), item.path, item.dataMap.bundle, null);
        return new PendingResult<>(item);
    }

    /**
     * Returns the item stored at the uri's path, if any.
     */
    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri) {
        List<DataItem> found = new ArrayList<>();
        synchronized (items) {
            DataItem item = items.get(uri.getPath());
            if (item != null) {
                found.add(item);
            }
        }
        return new PendingResult<>(new DataItemBuffer(found));
    }
}
