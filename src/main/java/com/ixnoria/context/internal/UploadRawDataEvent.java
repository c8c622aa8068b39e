package com.ixnoria.context.internal;

import org.json.JSONObject;

/**
 * This analytic event is used to record the status when raw data uploading executed.
 * <p />
 * <b>IMPORTANT NOTICE: In this event, the timestamp is the system time when creating the object,
 * it may be not the time that the upload task executed.</b>
 */
public class UploadRawDataEvent extends TimedContent
{
    /**
     * These share key names with UploadAnalyticsEvent and add initiator and backend.
     */
    public static final String NETWORK_TYPE = "network";
    public static final String LE_CODE = "result";
    public static final String EVENT_COUNT = "count";
    public static final String CONTENT_SIZE = "content_bytes";
    public static final String SENT_SIZE = "sent_bytes";
    public static final String DURATION = "duration_in_ms";
    public static final String INITIATOR = "initiator";
    public static final String BACKEND = "backend";

    /**
     * The content of this JSON Object must contain the keys
     * {@link #NETWORK_TYPE}, {@link #LE_CODE}, {@link #EVENT_COUNT},
     * {@link #CONTENT_SIZE}, {@link #SENT_SIZE},
     * {@link #DURATION}, {@link #INITIATOR}, {@link #BACKEND}
     *
     * @param eventJson The JSONObject - the content
     */
    public static UploadRawDataEvent create(final JSONObject eventJson) {
        Preconditions.checkNotNull(eventJson, "content");
        validateContent(eventJson);

        return new UploadRawDataEvent(eventJson);
    }

    private UploadRawDataEvent(final JSONObject eventJson)
    {
        // Timestamped at construction. The type "upload_rawdata" separates these from
        // "upload_analytics" events.
        super(System.currentTimeMillis(), "upload_rawdata", eventJson);
    }

    /**
     * All eight keys must be present before construction.
     */
    private static void validateContent(final JSONObject eventJson) {
        checkKeyPresent(eventJson, NETWORK_TYPE);
        checkKeyPresent(eventJson, LE_CODE);
        checkKeyPresent(eventJson, EVENT_COUNT);
        checkKeyPresent(eventJson, CONTENT_SIZE);
        checkKeyPresent(eventJson, SENT_SIZE);
        checkKeyPresent(eventJson, DURATION);
        checkKeyPresent(eventJson, INITIATOR);
        checkKeyPresent(eventJson, BACKEND);
    }
}
