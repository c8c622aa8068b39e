// Stand-in for the Wear API entry point (watch data layer, not rebuilt): the in-process data, message and node APIs.
package com.google.android.gms.wearable;

public class Wearable {
    public static final Object API = new Object();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();
}
