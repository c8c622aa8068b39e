// Stand-in for a Wear data put request (watch data layer, not rebuilt): a path and the data map to store there.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
