// Stand-in for a Wear data item (watch data layer, not rebuilt): a path and its data map.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    final String path;
    final DataMap dataMap;

    DataItem(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").authority(Node.LOCAL.getId()).encodedPath(path).build();
    }
}
