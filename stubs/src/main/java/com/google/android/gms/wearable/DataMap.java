// Stand-in for a Wear data map (watch data layer, not rebuilt): string values kept in a Bundle.
package com.google.android.gms.wearable;

import android.os.Bundle;

public class DataMap {
    final Bundle bundle;

    public DataMap() {
        this(new Bundle());
    }

    DataMap(Bundle bundle) {
        this.bundle = bundle;
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
