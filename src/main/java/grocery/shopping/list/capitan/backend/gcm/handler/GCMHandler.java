/*
 * Base for push message handlers: `handle` runs the subclass's `insideHandle`. When that succeeds,
 * the message is visible and the handler is not muted, it builds and posts a system notification.
 * Fields set on the message override the subclass defaults for title, message and lights. Taps and
 * dismissals go as PendingIntents to `NotificationsMiddleService`, which gets the real content
 * intent as an extra. Subclasses set the mute flag inside `insideHandle`, so `handle` reads it
 * only after that call, and the flag stays as last set for later calls on the same instance.
 */
package grocery.shopping.list.capitan.backend.gcm.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.analytics.AnalyticsUtils;
import grocery.shopping.list.capitan.backend.gcm.GCMModel;
import grocery.shopping.list.capitan.backend.service.NotificationsMiddleService;
import grocery.shopping.list.capitan.ui.activity.ListsActivity;

public abstract class GCMHandler {

    /**
     * Set by the first call to `handle` and never cleared, so `isSuccess()` reports false until
     * `handle` has run.
     */
    private boolean isHandled;
    private boolean isSuccess;
    private boolean isMute;

    /**
     * `insideHandle` runs first because it can set the mute flag and load state that the title and
     * message getters read. If it throws, the exception leaves `handle` before `isSuccess` is
     * updated.
     */
    public boolean handle(GCMModel gcm, Context context){
        isHandled = true;

        isSuccess = insideHandle(gcm, context);

        if(isSuccess && gcm.visible && !isMute){
            sendNotification(gcm, context);
        }

        return isSuccess;
    }

    /**
     * Each value uses the message's own field when present and the subclass hook otherwise. For
     * example, with `onMs` null and `offMs` 1000, the light blinks 500 ms on and 1000 ms off.
     */
    protected void sendNotification(GCMModel gcm, Context context){

        String title = gcm.title == null ? getTitle(gcm, context) : gcm.title;
        String message = gcm.message == null ? getMessage(gcm, context) : gcm.message;
        int lightArgb = gcm.argb == null ? getLightArgb(gcm, context) : gcm.argb;
        int lightOnMs = gcm.onMs == null ? getLightOnMs(gcm, context) : gcm.onMs;
        int lightOffMs = gcm.offMs == null ? getLightOffMs(gcm, context) : gcm.offMs;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_shopping_cart_white_48dp)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setColor(getNotificationColor(gcm, context))
                        .setAutoCancel(true)
                        .setLights(lightArgb, lightOnMs, lightOffMs)
                        .setContentIntent(getTapIntent(gcm, context, title, message))
                        .setDeleteIntent(getDeleteIntent(gcm, context, title, message))
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound));

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();

        // The show is recorded with the resolved title and message, not the raw message fields.
        AnalyticsUtils.trackingNotificationShow(title, message, gcm);

        // Posting under `gcm.notificationId` means a later message with the same id replaces the
        // shown notification instead of adding a new one.
        mNotifyMgr.notify(gcm.notificationId, notification);
    }

    private PendingIntent getDeleteIntent(GCMModel gcm, Context context, String title, String message) {

        Intent deleteIntent = new Intent(context, NotificationsMiddleService.class);
        deleteIntent.setAction("action_notification_cancel");
        deleteIntent.putExtra("extra_notification_type", gcm.type.toString());
        deleteIntent.putExtra("extra_notification_action", gcm.action.toString());
        deleteIntent.putExtra("extra_notification_title", title);
        deleteIntent.putExtra("extra_notification_message", message);

        // The notification's own id is the request code, so each notification keeps its own delete
        // PendingIntent and extras.
        return PendingIntent.getService(context, gcm.notificationId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The tap goes to the middle service, which reports it and then sends the content intent on.
     */
    private PendingIntent getTapIntent(GCMModel gcm, Context context, String title, String message) {

        // Uses the same request code as the delete intent but a different action, so the system
        // keeps the two PendingIntents apart.
        Intent tapIntent = new Intent(context, NotificationsMiddleService.class);
        tapIntent.setAction(NotificationsMiddleService.ACTION_TAP);
        tapIntent.putExtra(NotificationsMiddleService.EXTRA_TYPE, gcm.type.toString());
        tapIntent.putExtra(NotificationsMiddleService.EXTRA_ACTION, gcm.action.toString());
        tapIntent.putExtra(NotificationsMiddleService.EXTRA_TITLE, title);
        tapIntent.putExtra(NotificationsMiddleService.EXTRA_MESSAGE, message);
        tapIntent.putExtra(NotificationsMiddleService.EXTRA_CONTENT_INTENT, getContentIntent(gcm, context));

        return PendingIntent.getService(context, gcm.notificationId, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Default target opens `ListsActivity`. Request code 0 makes every notification that uses this
     * default share one PendingIntent, which carries no extras.
     */
    protected PendingIntent getContentIntent(GCMModel gcm, Context context) {


        Intent resultIntent = new Intent(context, ListsActivity.class);

        return PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
    }

    /**
     * Light colour and accent colour both default to the app's primary colour; subclasses can
     * override either one.
     */
    protected int getLightArgb(GCMModel gcm, Context context){
        return ContextCompat.getColor(context, R.color.primary);
    }

    protected int getNotificationColor(GCMModel gcm, Context context){
        return ContextCompat.getColor(context, R.color.primary);
    }

    protected int getLightOnMs(GCMModel gcm, Context context){
        return 500;
    }

    protected int getLightOffMs(GCMModel gcm, Context context){
        return 600;
    }

    /**
     * True only after `handle` has run and its latest `insideHandle` returned true.
     */
    public boolean isSuccess(){
        return isHandled && isSuccess;
    }

    /**
     * Meant to be called from `insideHandle`. `handle` never resets it, so a subclass that does
     * not set it keeps the previous value.
     */
    protected void setMute(boolean mute){
        isMute = mute;
    }

    public boolean isMute(){
        return isMute;
    }

    /**
     * Does the message's work; returning false suppresses the notification and makes `handle`
     * return false.
     */
    protected abstract boolean insideHandle(GCMModel gcm, Context context);

    protected abstract String getTitle(GCMModel gcm, Context context);
    protected abstract String getMessage(GCMModel gcm, Context context);
    protected abstract String getSound(GCMModel gcm, Context context);
    protected abstract String getIcon(GCMModel gcm, Context context);
    protected abstract String getImage(GCMModel gcm, Context context);

}
