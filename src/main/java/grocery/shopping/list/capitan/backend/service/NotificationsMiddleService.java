/*
 * Records notification taps and dismissals in analytics, and for a tap also opens the
 * notification's real destination. Callers send an intent with one of the two actions, the title,
 * message, type and action extras, and optionally a PendingIntent under the content-intent extra.
 * IntentService runs each delivered intent on a worker thread.
 */
package grocery.shopping.list.capitan.backend.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import grocery.shopping.list.capitan.backend.analytics.AnalyticsUtils;

/**
 * Helper service for analytics
 */
public class NotificationsMiddleService extends IntentService {
    public static final String ACTION_CANCEL = "action_notification_cancel";
    public static final String ACTION_TAP = "action_notification_tap";
    public static final String EXTRA_TITLE = "extra_notification_title";
    public static final String EXTRA_MESSAGE = "extra_notification_message";
    public static final String EXTRA_TYPE = "extra_notification_type";
    public static final String EXTRA_ACTION = "extra_notification_action";
    public static final String EXTRA_CONTENT_INTENT = "extra_notification_content_intent";

    private static final String TAG = NotificationsMiddleService.class.getSimpleName();


    /**
     * IntentService uses this name for its worker thread.
     */
    public NotificationsMiddleService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_TAP.equals(intent.getAction())) {
            AnalyticsUtils.trackingNotificationTap(
                    intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_MESSAGE),
                    intent.getStringExtra(EXTRA_TYPE),
                    intent.getStringExtra(EXTRA_ACTION));

            // The tap then opens what the notification points to.
            PendingIntent contentIntent = intent.getParcelableExtra(EXTRA_CONTENT_INTENT);
            // With no content intent attached, a tap is only logged and nothing opens.
            if (contentIntent != null) {
                try {
                    contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent can no longer be opened, but the tap has already
                    // been logged.
                    e.printStackTrace();
                }
            }
        }
        // This is checked separately from the tap branch, and an intent with any other action does
        // nothing.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            AnalyticsUtils.trackingNotificationCancel(
                    intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_MESSAGE),
                    intent.getStringExtra(EXTRA_TYPE),
                    intent.getStringExtra(EXTRA_ACTION));
        }
    }
}
