// Stand-in for Fabric (starts crash reporting kits, service not rebuilt): does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * This ignores the kits and returns nothing, whereas Fabric's with starts them and returns the
     * Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
