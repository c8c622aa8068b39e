package com.ixnoria.context.internal;

import java.util.Locale;

/**
 * In-memory log of context events. Each event is kept as "TYPE,time[,data]" in a pending text that
 * the next raw-data row carries (see {@link #getPendingEvent()}). It also holds the last arrival
 * point and the last location, handed out as copies.
 */
public final class EventLogger {

    public enum EventType {
        A, D, U, B, BCLC, BNP, BNPT, E, PA, WIG, SWSD, PR, NPR, SH, AM, C, LM, LOCP, LP, WI, GET, POST
    }

    private static final String TAG = EventLogger.class.getSimpleName();
    /**
     * Limit for the whole pending text. The check leaves out the ';' separator, so 1990 pending
     * chars plus a 10-char event are kept as 2001.
     */
    private static final int MAX_PENDING_CHARS = 2000;

    private static final StringBuilder pending = new StringBuilder();
    private static GeoPoint arrivalLocation = new GeoPoint(0.0, 0.0);
    private static GeoPoint lastLocation = new GeoPoint(0.0, 0.0);

    private EventLogger() {
    }

    public static synchronized void log(long time, EventType type, String data) {
        append(data == null ? String.format(Locale.US, "%s,%d", type, time)
                : String.format(Locale.US, "%s,%d,%s", type, time, data));
    }

    public static void logEvent(long timeMillis, EventType type) {
        log(timeMillis, type, null);
    }

    public static void logEvent(long timeMillis, EventType type, String data) {
        log(timeMillis, type, data);
    }

    /**
     * The data comes first, so that {@link #hasEvent(String)} finds "TYPE,data".
     */
    public static synchronized void logEventWithData(long timeMillis, EventType type, String data) {
        append(String.format(Locale.US, "%s,%s,%d", type, data, timeMillis));
    }

    public static void logUserStayEvent(long timeMillis, EventType type, long stayId, long placeId) {
        log(timeMillis, type, stayId + "," + placeId);
    }

    /**
     * Callers hold the class lock; this method is not synchronized itself.
     */
    private static void append(String event) {
        AcxLog.logInfo(TAG, "[event] " + event);
        // An event that does not fit is dropped whole, not cut, and is still written to the log
        // above.
        if (pending.length() + event.length() > MAX_PENDING_CHARS)
            return;
        if (pending.length() > 0)
            pending.append(';');
        pending.append(event);
    }

    public static synchronized boolean hasEvent(String prefix) {
        // Plain substring search over all pending events, so a match can also come from inside
        // another event's data.
        return pending.indexOf(prefix) >= 0;
    }

    /**
     * Returns the events logged since the last call and clears them; "" when there are none.
     */
    public static synchronized String getPendingEvent() {
        String event = pending.toString();
        pending.setLength(0);
        return event;
    }

    public static synchronized GeoPoint getArrivalLocation() {
        // Copies in both directions, so callers never share the held point. Both locations start
        // as 0.0, 0.0 until set.
        return new GeoPoint(arrivalLocation.getLatitude(), arrivalLocation.getLongitude());
    }

    public static synchronized void setArrivalLocation(GeoPoint point) {
        arrivalLocation = new GeoPoint(point.getLatitude(), point.getLongitude());
    }

    public static synchronized GeoPoint getLastLocation() {
        return new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
    }

    public static synchronized void setLastLocation(GeoPoint point) {
        lastLocation = new GeoPoint(point.getLatitude(), point.getLongitude());
    }
}
