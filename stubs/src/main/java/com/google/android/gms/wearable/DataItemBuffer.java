// Stand-in for a Wear data item buffer (watch data layer, not rebuilt): a plain list of data items.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Iterable<DataItem> {
    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = items;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    public int getCount() {
        return items.size();
    }

    /**
     * This does nothing here, unlike Play services, where release frees the buffer's data.
     */
    public void release() {
    }
}
