/*
 * An immutable sample: its time, three axis values, a magnitude and a proximity value, all set
 * once in the constructor.
 */
package com.ixnoria.context.internal;

/**
 * One accelerometer sample kept by {@link MotionSensor}.
 */
class SensorReading {
    final long timestamp;
    final float x;
    final float y;
    final float z;
    final float magnitude;
    final float proximity;

    SensorReading(long timestamp, float x, float y, float z, float magnitude, float proximity) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.z = z;
        this.magnitude = magnitude;
        this.proximity = proximity;
    }
}
