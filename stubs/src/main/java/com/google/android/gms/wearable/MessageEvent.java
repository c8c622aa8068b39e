// Stand-in for a Wear message event (watch data layer, not rebuilt): a path and its bytes.
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String path;
    private final byte[] data;

    MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
