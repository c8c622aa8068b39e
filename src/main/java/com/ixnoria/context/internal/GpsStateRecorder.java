/*
 * Packs GPS state events into int codes held in static state. record ORs each event into one
 * pending value, flush appends that value to a list and resets it to 0, and drain returns a copy
 * of the list and empties it.
 */
package com.ixnoria.context.internal;

import java.util.ArrayList;

public class GpsStateRecorder {
    protected static final String logTag = GpsStateRecorder.class.getSimpleName();
    private static int             packedState = 0;
    private static ArrayList<Integer> reasonList = new ArrayList<>(); //flushed packed states

    public static void record(LocationProvider.CoreState gpsState, int reason, int action){
        int currentState = 0;
        switch (gpsState) {
            case ON2:
                currentState = 16;
                break;
            case ON:
                currentState = 1;
                break;
            case OFF:
                currentState = 2;
                break;
            case OFF2:
                currentState = 8;
                break;
            case WAKEUP:
                currentState = 4;
                break;
        }

        // Action sits in the low bits, the state code is shifted left 8 and the reason is shifted
        // left 14. Example: ON (1), reason 2 and action 3 give 32768 | 256 | 3 = 33027. Events
        // recorded before a flush merge into one value.
        int packed = ((reason << 14) | (currentState << 8)) | action;
        packedState |= packed;
    }

    public static void flush() {
        reasonList.add(packedState);
        packedState = 0;
    }

    public static ArrayList<Integer> drain() {
        ArrayList<Integer> reasons = new ArrayList<>(reasonList);
        reasonList.clear();
        reasonList = new ArrayList<>();
        return reasons;
    }
}
