/*
 * Shared provider name strings and the CoreState enum, in which each state carries an int value.
 * The values are not consecutive and differ from ordinal(); OFF, for example, has value 10 but
 * ordinal 2. BY_VALUE is filled from values() when the enum class initializes.
 */
package com.ixnoria.context.internal;

import android.util.SparseArray;

public class LocationProvider {
    public static String fusedProvider = "fused";
    public static String unknownProvider = "unknownprovider";

    public static String apsProvider = "aps";
    public static String skyhookProvider = "skyhook";

    public enum CoreState {

        UNKNOWN(0),
        STABLE_CWIFI(5),
        OFF(10),
        OFF2(15),
        WALK(18),
        WAKEUP(20),
        ON2(25),
        ON(30),
        HOT(32);

        private static final SparseArray<CoreState> BY_VALUE = new SparseArray<>();

        static {
            for (CoreState type : values()) {
                BY_VALUE.append(type.getValue(), type);
            }
        }

        private int value;

        CoreState(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
