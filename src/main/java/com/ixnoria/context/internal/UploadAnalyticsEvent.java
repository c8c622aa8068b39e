package com.ixnoria.context.internal;

import org.json.JSONObject;

/**
 * This analytic event is used to record the status when server uploading executed.
 * <br/><br/>
 * <b>IMPORTANT NOTICE: In this event, the timestamp is the system time when creating the object,
 * it may be not the time that the upload task executed.</b>
 */
public class UploadAnalyticsEvent extends TimedContent
{
    public static final String NETWORK_TYPE = "network";
    public static final String LE_CODE = "result";
    public static final String EVENT_COUNT = "count";
    public static final String CONTENT_SIZE = "content_bytes";
    public static final String SENT_SIZE = "sent_bytes";
    public static final String DURATION = "duration_in_ms";

    /**
     * The content of this JSON Object must contain the keys
     * {@link #NETWORK_TYPE}, {@link #LE_CODE}, {@link #EVENT_COUNT},
     * {@link #CONTENT_SIZE}, {@link #SENT_SIZE}, {@link #DURATION}
     *
     * @param eventJson The JSONObject - the content
     */
    public static UploadAnalyticsEvent create(final JSONObject eventJson) {
        Preconditions.checkNotNull(eventJson, "content");
        validateContent(eventJson);

        return new UploadAnalyticsEvent(eventJson);
    }

    private UploadAnalyticsEvent(final JSONObject eventJson)
    {
        // The timestamp is taken when the object is created, not when the upload happened.
        super(System.currentTimeMillis(), "upload_analytics", eventJson);
    }

    /**
     * Every key that recordUploadEvent writes must be present, or creation fails.
     */
    private static void validateContent(final JSONObject eventJson) {
        checkKeyPresent(eventJson, NETWORK_TYPE);
        checkKeyPresent(eventJson, LE_CODE);
        checkKeyPresent(eventJson, EVENT_COUNT);
        checkKeyPresent(eventJson, CONTENT_SIZE);
        checkKeyPresent(eventJson, SENT_SIZE);
        checkKeyPresent(eventJson, DURATION);
    }
}
