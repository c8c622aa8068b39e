/*
 * Holds one speed reading, with its time and duration, in public mutable fields.
 */
package com.ixnoria.context.internal;

public class SpeedSample {
    public float  speed;
    public long   time;
    public int   duration;

    //constructor
    public SpeedSample(float _speed, long _time, int _duration){
        speed    = _speed;
        time     = _time;
        duration = _duration;
    }
}
