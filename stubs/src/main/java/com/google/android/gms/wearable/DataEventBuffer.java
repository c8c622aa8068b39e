// Stand-in for a Wear data event buffer (watch data layer, not rebuilt): a plain list of events.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    public int getCount() {
        return events.size();
    }

    /**
     * This does nothing here, unlike Play services, where release frees the buffer's data.
     */
    public void release() {
    }
}
