/*
 * Classifies device motion from accelerometer readings into observer events and shared
 * UserStayFlags. onSensorChanged runs on a private HandlerThread, buffers each reading and, once
 * at least 3 seconds have passed since the window began, posts detectMove to the handler made in
 * getInstance. detectMove reduces the new readings to one flag (3 when unusable), shifts it into a
 * 20-slot history, scores that history to set flags and start or stop the service alarm, and
 * notifies observers when the recent dominant flag or the movement state changes. startListening
 * and stopListening create and tear down the sensor thread and registration.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixnoria.context.core.AcxCoreService;

import java.util.List;
import java.util.Observable;

public class MotionSensor extends Observable implements SensorEventListener {

    private SensorReading lastReading;
    private float accelX = 0.0f;
    private float accelY = 0.0f;
    private float accelZ = 0.0f;
    private float accelMagnitude = 0f;
    /**
     * Proximity is copied into each reading, but analyzeReadings never reads it back.
     */
    private float proximity = 10f;

    /**
     * Start of the current analysis window in epoch ms, 0 until the first reading while enabled;
     * getMotionHistory treats a stale value as lost sensor data.
     */
    private long windowStartTime = 0;
    private long firstReadingTime = 0;
    /**
     * Length in ms of the last closed window; detectMove turns it into the number of history slots
     * to fill.
     */
    private long windowDuration = 0;

    // motion flag per analysed interval, 3 means no data
    private int[] motionHistory = new int[20];
    private int[] motionHistoryBackup = new int[20];

    /**
     * Mean acceleration of the previous analysed window; starting at (0, 0, 9.8) means the first
     * window is compared against gravity along z alone.
     */
    private float prevX = 0.0f;
    private float prevY = 0.0f;
    private float prevZ = 9.8f;

    /**
     * Epoch seconds of the last window whose still_count reached 11, or of construction;
     * detectMove returns it. Being static, it survives destroy until a new instance resets it.
     */
    private static int lastUpdateSeconds = 0;

    private static MotionSensor instance = null;
    private SensorManager sensorManager;
    private Handler handler;

    private static int detectCount = 0;
    private static int unusedCounter = 0;
    /**
     * Last published MOVEMENT and MOTION values, used to suppress repeats; being static, they
     * carry over to an instance made after destroy.
     */
    private static int lastMovementState = 0;
    private static int lastMotionState = 3;

    private AcxCoreService service;
    private boolean enabled = true;

    /**
     * Guards startListening and stopListening so the thread and registration are created and torn
     * down once per cycle.
     */
    private Boolean running = false;

    private Looper looper = null;
    private Handler looperHandler = null;

    /**
     * Holds up to 600 readings; detectMove reads only the ones added since its last pass.
     */
    private CircularBuffer<SensorReading> readingWindow = new CircularBuffer<SensorReading>(600);
    /**
     * Buffer index of the last reading already analysed; -1 makes the first pass start at index 0.
     */
    private int lastWindowIndex = -1;

    private MotionSensor(AcxCoreService service) {
        this.service = service;
        this.enabled = true;

        startListening();

        lastUpdateSeconds = (int) (System.currentTimeMillis() / 1000L);

        // Filling the history with 3 makes every slot read as unknown until analysed windows
        // replace it.
        for (int i = 0; i < motionHistory.length; ++i) {
            motionHistory[i] = 3;
            motionHistoryBackup[i] = 3;
        }
    }

    /**
     * Returns 20 digits newest first, since index 19 holds the latest flag.
     */
    public String getMotionHistory() {
        StringBuilder builder = new StringBuilder();
        long duration = System.currentTimeMillis() - windowStartTime;
        // In strict mode with the core in STABLE_CWIFI, all twenty slots are reported as 0
        // regardless of the stored history.
        if(AcxSettings.enableStrictMode && AcxCoreService.getCoreState()==LocationProvider.CoreState.STABLE_CWIFI){
            for (int i = 19; i >= 0; --i) {
                builder.append(0);
            }
        }else if (duration > AcxSettings.walkTimeoutMs / 2) {
            // No sensor data for most time of the previous window transmission interval. So some sensors may have lost the update or being deregistered.
            // In order to ensure the state machine works properly, we treat it as unknown state
            for (int i = 19; i >= 0; --i) {
                builder.append(3);
            }
            // Windows restart every 3 seconds while readings arrive, so a gap above half of
            // walkTimeoutMs means readings stopped; with retry enabled the listener gets a new
            // thread and registration and a pending retry is counted.
            if (AcxSettings.enableRetry) {
                stopListening();
                startListening();
                UserStayFlags.incrementPendingRetries();
            }
        } else {
            for (int i = 19; i >= 0; --i) {
                builder.append(motionHistory[i]);
            }
        }
        return builder.toString();
    }

    public static synchronized MotionSensor getInstance(AcxCoreService coreService) {
        if (instance == null) {
            if (coreService == null) {
                return null;
            }
            instance = new MotionSensor(coreService);
            // The shared ObserverHub receives every MOTION and MOVEMENT event this sensor
            // publishes.
            instance.addObserver(ObserverHub.getInstance());
            // Handler is made on the calling thread, so detectMove and the stop events run on
            // that thread's looper.
            instance.handler = new Handler();
        }

        return instance;
    }

    private void registerSensor() {
        sensorManager = (SensorManager) service.context.getSystemService(Context.SENSOR_SERVICE);

        int speed = SensorManager.SENSOR_DELAY_GAME;

        // Callbacks arrive on looperHandler, the sensor thread's handler, not on the thread that
        // made the instance.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), speed, looperHandler);
        AcxLog.logInfo("ALMotionSensor", "Motion sensor registered + | speed=" + speed);
    }

    /**
     * Clearing instance lets the next getInstance build a new sensor; static state such as the
     * last published states is kept.
     */
    public void destroy() {
        stopListening();
        instance = null;
    }

    private void unregisterSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    /**
     * Synchronized with the block in onSensorChanged, so the buffer head read here matches the
     * readings already added. Returns lastUpdateSeconds after updating flags from the full
     * history.
     */
    public synchronized int detectMove() {
        detectCount++;
        final float[] sensorStatistics = new float[10];
        // take the readings added to the circular buffer since the last analysis
        int start = lastWindowIndex + 1;
        // The head becomes the new lastWindowIndex, so each reading is analysed in one pass only.
        int end = readingWindow.getHead();
        lastWindowIndex = end;
        List<SensorReading> data = readingWindow.subList(start, end);
        float sdA = analyzeReadings(data, sensorStatistics);
        boolean nocallback = false;
        // analyzeReadings returns -1 for fewer than two readings, so the interval gets flag 3 and
        // arrival pending is cleared.
        if (sdA == -1) {
            nocallback = true;
            // motion sensor didn't trigger for unknown reason
            UserStayFlags.arrivalPending.set(false);
        }

        // Check how many readings are used for analysis
        int offset = Math.round(windowDuration * 1.0f / 3000.0f);

        // Example: a window of 4600 ms rounds 1.53 to 2 slots and one of 3100 ms rounds to 1; the
        // guard keeps at least one slot updated. Offsets of 20 or more replace the whole history.
        if (offset < 1) {
            AcxLog.logError("ALMotionSensor", "offset<1 in detectMove(): " + offset + ", duration=" + windowDuration);
            offset = 1;
        }

        // Set the motion history - shift the older ones back by the number of readings that were used for analysis
        // and add the current findings to the front
        for (int i = 0; i < 20 - offset; ++i) {
            // Shifting toward index 0 drops the oldest offset entries; the newest end is then
            // filled with the current flag.
            motionHistory[i] = motionHistory[i + offset];
        }

        int mFlag;
        if (nocallback) {
            mFlag = 3;
        } else {
            // Distance between this window's mean acceleration vector and the previous one.
            float displacement = (sensorStatistics[5] - prevX) * (sensorStatistics[5] - prevX) + (sensorStatistics[6] - prevY) * (sensorStatistics[6] - prevY) + (sensorStatistics[7] - prevZ) * (sensorStatistics[7] - prevZ);
            displacement = (float) Math.sqrt(displacement);

            prevX = sensorStatistics[5];
            prevY = sensorStatistics[6];
            prevZ = sensorStatistics[7];

            // Scaled by mean magnitude, with the tiny term avoiding division by zero. Example:
            // previous mean (0, 0, 9.8), current (3, 0, 9.3), magnitude 9.8: distance about 3.04,
            // ratio about 0.31, above 0.3, so flag 4.
            float relativeDisplacement = displacement / (sensorStatistics[4] + 0.000001f);

            final float displacementThreshold = 0.3f;
            final float stationaryThresconfig = 0.02f;
            final float moveThresconfig = 0.1f;

            if (relativeDisplacement > displacementThreshold) {
                mFlag = 4;
            } else {
                // Standard deviation of magnitude over its mean: with mean 9.8, sd 0.1 gives 0.010
                // and flag 0, sd 0.5 gives 0.051 and flag 2, sd 2 gives 0.204 and flag 1.
                float movementRatio = Math.abs(sensorStatistics[0] / (sensorStatistics[4] + 0.000001f));
                if (movementRatio <= stationaryThresconfig) {
                    mFlag = 0;
                } else if (movementRatio > stationaryThresconfig && movementRatio <= moveThresconfig) {
                    mFlag = 2;
                } else {
                    mFlag = 1;
                }
            }
        }

        // Store the motion state based on current readings in the history of (sample_flag x history readings)
        for (int i = 19; i >= 20 - offset && i >= 0; --i) {
            // Slots 20-offset to 19 get the flag; the i >= 0 bound keeps offsets over 20 inside
            // the array.
            motionHistory[i] = mFlag;
        }

        int currentTime = (int) (System.currentTimeMillis() / 1000L);

        // Per slot, walk_count adds 1 for flags 1 and 4 and 2 for flag 2; still_count adds 1 for
        // flags 1, 2 and 3, 0.5 for 4 and nothing for 0; vehicle_count and still_count2 add 1 for
        // flag 0 (2.25 in OFF2), 1 for 1, 4 for 2, 0 for 3 and -7 for 4; walk_count2 counts flags
        // of 2.
        float still_count = 0;
        float walk_count = 0;
        float vehicle_count = 0;
        float still_count2 = 0;
        int walk_count2 = 0;
        int unknown_count = 0;
        // Stays true only if every slot is 0 or 3, and that result becomes vehicleMode.
        boolean allZeroOrUnknown = true;

        // Process the motion history to see if movement took place, and if it's walk or drive
        // Most of the logic are for checking whether user arrives/departs/walks/stays
        for (int i = 0; i < 20; ++i) {
            if (motionHistory[i] == 3) unknown_count++;
            if (motionHistory[i] != 3 && motionHistory[i] != 0) {
                allZeroOrUnknown = false;
            }

            if (motionHistory[i] == 1 || motionHistory[i] == 4) {
                walk_count++;
            } else if (motionHistory[i] == 2) {
                walk_count += 2;
            }

            if (motionHistory[i] < 3) {
                if (motionHistory[i] > 0) {
                    still_count += 1;
                }
                vehicle_count += motionHistory[i];
                still_count2 += motionHistory[i];
                if (AcxCoreService.getCoreState() == LocationProvider.CoreState.OFF2 && motionHistory[i] == 0) {
                    vehicle_count += 1.25f;
                    still_count2 += 1.25f;
                }

            } else {
                still_count += (5 - motionHistory[i]) / 2.0f;
                if (motionHistory[i] == 4) {
                    still_count2 -= 7;
                    vehicle_count -= 7;
                }
            }

            if (motionHistory[i] == 0) {
                still_count2 += 1;
                vehicle_count += 1;
            } else if (motionHistory[i] == 2) {
                still_count2 += 2;
                vehicle_count += 2;
                walk_count2++;
            }
        }

        UserStayFlags.vehicleMode.set(allZeroOrUnknown);

        /**
         * Turning logic to fetch most recent motion history
         */
        int mhist[] = {0, 0, 0, 0, 0};
        // mhist gets counts of the five newest slots, indices 15 to 19; flags 0 to 4 match its
        // five bins.
        int current_ms = getMaxHistogramIndex(mhist);
        // Flag 3 is never published as a motion state, so unknown windows leave the last published
        // state in place.
        if (current_ms != lastMotionState && current_ms != 3) {
            this.setChanged();
            Integer motionData = current_ms;
            ContextEvent payload = new ContextEvent(ContextType.MOTION, motionData);
            this.notifyObservers(payload);
            lastMotionState = current_ms;
        }
        /**
         * Turning logic to publish motion - usually only used for stability detection
         */
        updateMovementState(current_ms, service);

        // mostly unknown readings
        if (unknown_count > 16)
            UserStayFlags.motionDetected.set(true);
        else
            UserStayFlags.motionDetected.set(false);

        // A walk_count of 6 or more, e.g. three slots of flag 2, sets placeChecked.
        if (walk_count >= 6)
            UserStayFlags.placeChecked.set(true);
        else
            UserStayFlags.placeChecked.set(false);

        // The alarm handling below runs only when no more than 16 of the 20 slots are unknown.
        if (!UserStayFlags.motionDetected.get()) {
            long now_ms = System.currentTimeMillis();
            if (UserStayFlags.placeChecked.get()) {
                /**
                 * motion detected
                 * pass to controller
                 */
                if (AcxCoreService.getCoreState() == LocationProvider.CoreState.OFF) {
                    // Walking-like history starts the alarm only while the core is OFF.
                    triggerMotionAlarm();
                }
            } else if (AcxCoreService.getCoreState() == LocationProvider.CoreState.OFF) {
                // With the core OFF and no walking, the alarm state is recorded as off and, when
                // wifi scanning is off, an alarm started over 600000 ms ago is stopped.
                UserStayFlags.recordAlarmState(false);
                if(!(AcxSettings.enableWifiScan)){
                    // alarm on for more than 10 minutes without motion
                    if (((now_ms - this.service.lastAlarmTime) > 600000)) {
                        if (this.service.isAlarmOn()) {
                            this.service.stopAlarm();
                        }
                    }
                }
            }
        }

        // Example: twenty slots of flag 0 score 20, below 38, unless the core is OFF2, where they
        // score 45 and set departurePending; ten slots of flag 2 alone score 40.
        if (vehicle_count >= 38)
        {
            UserStayFlags.departurePending.set(true);
        } else
            UserStayFlags.departurePending.set(false);

        // sensorsEnabled uses the same slot scoring as vehicle_count, or the five-slot histogram
        // counts of flags 0 and 2.
        if (still_count2 >= 38 || (mhist[2] > 0 && mhist[0] + mhist[2] >= 15))
            UserStayFlags.sensorsEnabled.set(true);
        else
            UserStayFlags.sensorsEnabled.set(false);

        // More than 12 slots of flag 2 also start the alarm when the core is OFF.
        if (walk_count2 > 12)
        {
            if (AcxCoreService.getCoreState() == LocationProvider.CoreState.OFF) {
                triggerMotionAlarm();
            }

            UserStayFlags.lastStateStable.set(true);
        } else
            UserStayFlags.lastStateStable.set(false);


        // Still moving, so reset the arrivalPending flag
        if (still_count >= 11)
        {
            // A still_count of 11 or more clears arrivalPending and moves lastUpdateSeconds to
            // now; otherwise arrival stays pending and the returned time is unchanged.
            UserStayFlags.arrivalPending.set(false);
            lastUpdateSeconds = currentTime;
        } else {
            UserStayFlags.arrivalPending.set(true);
        }

        return lastUpdateSeconds;
    }
    /**
     * Maps the core state and dominant recent flag to MOVEMENT values: OFF2 gives 3; ON, ON2 and
     * WALK give 2 for flags 1 or 2 and 1 otherwise; WAKEUP gives 2 for any nonzero flag and leaves
     * the state unchanged for 0; every other state gives 1. Each branch notifies only when the
     * value differs from the last published one.
     */
    private void updateMovementState(int motionState, AcxCoreService mService) {
        int current_mvs;
        LocationProvider.CoreState gpsState = AcxCoreService.getCoreState();
        if (gpsState == LocationProvider.CoreState.OFF2) {
            current_mvs = 3;
            if (current_mvs != lastMovementState) {
                this.setChanged();
                Integer data = current_mvs;
                ContextEvent payload = new ContextEvent(ContextType.MOVEMENT, data);
                this.notifyObservers(payload);
                lastMovementState = current_mvs;
            }
        } else if (gpsState != LocationProvider.CoreState.ON
                && gpsState != LocationProvider.CoreState.ON2
                && gpsState != LocationProvider.CoreState.WALK) {
            if (gpsState != LocationProvider.CoreState.WAKEUP) {
                current_mvs = 1;
                if (current_mvs != lastMovementState) {
                    // Notify Movement
                    this.setChanged();
                    Integer data = current_mvs;
                    ContextEvent payload = new ContextEvent(ContextType.MOVEMENT, data);
                    this.notifyObservers(payload);
                    lastMovementState = current_mvs;
                }
            } else {
                if (motionState != 0) {
                    current_mvs = 2;
                    if (current_mvs != lastMovementState) {
                        this.setChanged();
                        Integer data = current_mvs;
                        ContextEvent payload = new ContextEvent(ContextType.MOVEMENT, data);
                        this.notifyObservers(payload);
                        lastMovementState = current_mvs;
                    }
                }
            }
        } else {
            // CoreState is ON, ON2 or WALK
            if (motionState == 2) {
                current_mvs = 2;
                if (current_mvs != lastMovementState) {
                    this.setChanged();
                    Integer data = current_mvs;
                    ContextEvent payload = new ContextEvent(ContextType.MOVEMENT, data);
                    this.notifyObservers(payload);
                    lastMovementState = current_mvs;
                }
            } else if (motionState == 1) {
                current_mvs = 2;
                if (current_mvs != lastMovementState) {
                    this.setChanged();
                    Integer data = current_mvs;
                    ContextEvent payload = new ContextEvent(ContextType.MOVEMENT, data);
                    this.notifyObservers(payload);
                    lastMovementState = current_mvs;
                }
            } else {
                current_mvs = 1;
                if (current_mvs != lastMovementState) {
                    this.setChanged();
                    Integer data = current_mvs;
                    ContextEvent payload = new ContextEvent(ContextType.MOVEMENT, data);
                    this.notifyObservers(payload);
                    lastMovementState = current_mvs;
                }
            }
        }
    }

    /**
     * Adds into the caller's array, so it must start zeroed; ties go to the lower flag because
     * only a strictly larger count replaces the maximum. Example: newest five flags 0, 2, 2, 0, 4
     * give counts {2, 0, 2, 0, 1} and result 0.
     */
    public int getMaxHistogramIndex(int[] mhist) {
        // histogram of the last 5 records
        int i;
        for (i = 19; i >= 15; --i) {
            mhist[motionHistory[i]]++;
        }

        int hist_max = 0;
        int ind_max = -1;
        // Check which motion state has the most occurrence
        for (i = 0; i < 5; i++) {
            if (mhist[i] > hist_max) {
                hist_max = mhist[i];
                ind_max = i;
            }
        }
        return ind_max;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Records the alarm state as on in every case, but starts the alarm and runs the controller
     * only when wifi scanning is off, the flags allow the controller and no alarm is running.
     */
    private void triggerMotionAlarm() {
        UserStayFlags.recordAlarmState(true);
        // need to check whether alarm is on. if on, no need to call on it again.
        if (!(AcxSettings.enableWifiScan)) {
            if (UserStayFlags.shouldRunController()) {
                if (!this.service.isAlarmOn()) {
                    this.service.startAlarm();
                    AcxLog.logInfo("MotionSensor", "[lifecycle] turn on alarm by motion, call controller task.");

                    this.service.runController();
                    // detectMove compares this start time against 600000 ms before stopping the
                    // alarm.
                    this.service.lastAlarmTime = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;

        // Locked on this object, like detectMove, so buffer writes and window reads do not
        // interleave.
        synchronized (this) {
            // Every accelerometer reading is buffered even when enabled is false; only the window
            // timing depends on enabled.
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                long currentTime = System.currentTimeMillis();
                accelX = event.values[0];
                accelY = event.values[1];
                accelZ = event.values[2];
                // At rest the magnitude is near gravity, about 9.8, which becomes the denominator
                // for both thresholds in detectMove.
                accelMagnitude = (float) Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);

                lastReading = new SensorReading(currentTime, accelX, accelY, accelZ, accelMagnitude, proximity);

                // Keep all accelerometer readings to compute relative movement over longer periods
                readingWindow.add(lastReading);

                if (enabled) {
                    if (windowStartTime == 0) {
                        windowStartTime = currentTime;
                    }

                    if (firstReadingTime == 0) {
                        firstReadingTime = currentTime;
                    }

                    // Example: windowStartTime 10000 and a reading at 13020 close a 3020 ms window
                    // and start the next at 13020; detectMove runs later on the handler thread,
                    // outside this lock.
                    if ((currentTime - windowStartTime) >= 3000L) {
                        windowDuration = currentTime - windowStartTime;
                        windowStartTime = currentTime;

                        /* Detection of movements on the handler's thread */
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Exceptions from detectMove are logged here instead of
                                // propagating into the handler's looper.
                                try {
                                    detectMove();
                                } catch (Exception e) {
                                    AcxLog.logError("ALMotionSensor", "Thread of detectMove() has a crash !!!" + e.getMessage());
                                }
                            }
                        });
                    }
                }
            } else if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
            } else if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
                proximity = event.values[0];
            } else if (sensor.getType() == Sensor.TYPE_LIGHT) {

            }
        }
    }

    /**
     * Returns -1 for fewer than two readings, otherwise the sum of squared magnitude deviations,
     * and fills result with means and spreads. Both loops start at size-2, so the newest reading
     * in the list is left out, and null readings are skipped. Example: magnitudes 9.7, 9.9, 10.0
     * use the first two: mean 9.8, return 0.02, result[0] = sqrt(0.01) = 0.1.
     */
    private float analyzeReadings(List<SensorReading> srList, float[] result) {
        int i;
        int size = srList.size();
        if (size < 2) {
            return -1;
        }

        long t1 = srList.get(size - 1).timestamp;
        long t2;
        int weight;
        int totalW = 0;
        float mAx = 0, mAy = 0, mAz = 0, msprox = 0;
        float meanA = 0;
        for (i = size - 2; i >= 0; --i) {

            SensorReading sr = srList.get(i);
            if (sr == null) continue;
            t2 = sr.timestamp;
            // every reading counts with the same weight
            weight = 1;
            // below check gives a log and skips such samples
            if (weight < 0) {
                AcxLog.logError("ALAnalyzer", "weight<0 in analyzeSensorReadings");
            } else {
                totalW += weight;
                t1 = t2;
                mAx += (sr.x);
                mAy += (sr.y);
                mAz += (sr.z);
                meanA += (sr.magnitude);
            }
        }

        if (totalW == 0) {
            return -1;
        }

        mAx /= totalW;
        mAy /= totalW;
        mAz /= totalW;
        meanA /= totalW;

        float sdA = 0, sdAx = 0, sdAy = 0, sdAz = 0, sdPx = 0;

        for (i = size - 2; i >= 0; --i) {
            // iterate again to calculating the variance
            SensorReading sr = srList.get(i);
            if (sr == null) {
                AcxLog.logInfo("ALDetector", "reading is null at " + i + "/" + size);
                continue;
            }

            t2 = sr.timestamp;

            sdAx += (sr.x - mAx) * (sr.x - mAx);
            sdAy += (sr.y - mAy) * (sr.y - mAy);
            sdAz += (sr.z - mAz) * (sr.z - mAz);
            sdA += (sr.magnitude - meanA) * (sr.magnitude - meanA);
        }


        if (sdA < 0) {
            AcxLog.logInfo("ALAnalyzer", "sd is NaN in analyzeSensorReadings");
            return -1;
        }

        if (totalW == 0) {
            AcxLog.logInfo("ALAnalyzer", "totalW=0 in analyzeSensorReadings");
            return -1;
        }


        // result[0] is the standard deviation of magnitude; result[1] to [3] are per-axis sums of
        // squares not divided by the count; [4] to [7] are means; [8] and [9] stay 0.
        result[0] = (float) Math.sqrt(sdA / totalW);
        result[1] = sdAx;
        result[2] = sdAy;
        result[3] = sdAz;
        result[4] = meanA;

        result[5] = mAx;
        result[6] = mAy;
        result[7] = mAz;
        result[8] = sdPx;
        result[9] = msprox;

        // Identical readings return 0, not -1, so they still yield a valid flag.
        return sdA;
    }

    /**
     * A new HandlerThread is started on each start, and the accelerometer listener is registered
     * on its looper.
     */
    public void startListening() {
        // Locks the sensor itself, since running is reassigned inside.
        synchronized (this) {
            if (!running) {
                HandlerThread sensorListenerThread = new HandlerThread(
                        "SensorListenerThread");
                sensorListenerThread.start();
                looper = sensorListenerThread.getLooper();
                looperHandler = new Handler(looper);

                registerSensor();
                running = true;
            }
        }
    }

    public void stopListening() {
        synchronized (this) {
            if (running) {
                unregisterSensor();
                if (looper != null) {
                    // Quitting the looper ends the sensor thread made in startListening.
                    looper.quit();
                    looper = null;
                }
                looperHandler = null;
                running = false;
                int current_ms = 3;
                // The task runs on the handler thread after any detectMove already queued there,
                // publishing MOTION 3 and MOVEMENT 0 when they differ from the last values and
                // emptying the buffer.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current_ms != lastMotionState) {
                            MotionSensor.this.setChanged();
                            Integer data_ms = current_ms;
                            ContextEvent ms_payload = new ContextEvent(ContextType.MOTION, data_ms);
                            MotionSensor.this.notifyObservers(ms_payload);
                            lastMotionState = current_ms;
                        }
                        int current_mvs = 0;
                        if (current_mvs != lastMovementState) {
                            MotionSensor.this.setChanged();
                            Integer data_mvs = current_mvs;
                            ContextEvent mvs_payload = new ContextEvent(ContextType.MOVEMENT, data_mvs);
                            MotionSensor.this.notifyObservers(mvs_payload);
                            lastMovementState = current_mvs;
                        }
                        readingWindow.clear();
                    }
                });
            }
        }
    }

}
