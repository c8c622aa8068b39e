/*
 * Records analytics for screens, buttons, notifications and errors. Screen and button events are
 * saved locally as UI events with a small JSON payload and also sent to the Google Analytics
 * tracker. Notification events are only saved locally, and error events are only sent to the
 * tracker as non-fatal exceptions. Each tracking method hands its work to runInNonUiThread, so
 * database saves and tracker hits stay off the main thread, and all tracker access goes through
 * one lazily created static tracker. Appsee session recording is started separately, on the
 * calling thread.
 */
package grocery.shopping.list.capitan.backend.analytics;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.appsee.Appsee;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import grocery.shopping.list.capitan.backend.database.event.builder.UIEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.gcm.GCMModel;
import grocery.shopping.list.capitan.backend.json.GsonTemplate;

public class AnalyticsUtils {

    /**
     * Created on first use by getGoogleAnalyticsTracker and then reused, including from background
     * threads started by runInNonUiThread.
     */
    private static Tracker googleAnalyticsTracker;
    private static final String APPSEE_API_KEY = "YOUR_APPSEE_API_KEY";

    private AnalyticsUtils() {

    }

    /**
     * Builds the tracker once from the ActiveAndroid cache context, so Cache.getContext() must
     * return a context before the first hit. Exception reporting and automatic activity tracking
     * are turned off, and advertising-ID collection is turned on.
     */
    private static Tracker getGoogleAnalyticsTracker() {
        if (googleAnalyticsTracker == null) {
            googleAnalyticsTracker = GoogleAnalytics.getInstance(Cache.getContext()).newTracker("YOUR_GA_TRACKING_ID");
            googleAnalyticsTracker.enableExceptionReporting(false);
            googleAnalyticsTracker.enableAutoActivityTracking(false);
            googleAnalyticsTracker.enableAdvertisingIdCollection(true);
        }
        return googleAnalyticsTracker;
    }

    /**
     * On the main looper the work goes to an AsyncTask and this method returns at once. On any
     * other thread, including one with no looper where myLooper() is null, the work runs
     * synchronously before returning. A tracking call made from the UI thread therefore returns
     * before its event is saved.
     */
    private static void runInNonUiThread(final Runnable runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    runnable.run();
                    return null;
                }
            }.execute();
        } else {
            runnable.run();
        }
    }

    public static void trackingScreen(@NonNull final String screenName) {
        runInNonUiThread(new Runnable() {
            @Override
            public void run() {

                JsonObject json = new JsonObject();
                json.addProperty("name", screenName);

                // The local event is saved before the hit is sent, so an exception while saving
                // also stops the hit.
                new UIEventBuilder(Event.Action.screen).putData(json.toString()).build().save();

                // setScreenName stays on the shared tracker, so later hits from it carry this
                // screen name until another screen is tracked.
                getGoogleAnalyticsTracker().setScreenName(screenName);
                getGoogleAnalyticsTracker().send(new HitBuilders.ScreenViewBuilder().build());
            }
        });


    }

    /**
     * The button's current visible text becomes the cta.
     */
    public static void trackingButton(@NonNull TextView button, @NonNull final String name) {
        String cta = button.getText().toString();

        trackingButton(button, name, cta);
    }

    public static void trackingButton(View button, @NonNull final String name, @NonNull final String cta) {
        // The colour is read on the caller's thread, before the work is handed off, so the view is
        // only touched there. -1 marks no colour when the view is null or its background is not a
        // ColorDrawable. An opaque white background (0xFFFFFFFF) also equals -1, so it is recorded
        // without a colour.
        final int color;
        if (button != null && button.getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) button.getBackground()).getColor();
        } else {
            color = -1;
        }

        runInNonUiThread(new Runnable() {
            @Override
            public void run() {

                JsonObject json = new JsonObject();
                if (color != -1) {
                    // toHexString gives the ARGB value without zero padding: 0xFF2196F3 becomes
                    // "#ff2196f3", and 0x0A000000 becomes "#a000000".
                    json.addProperty("color", "#" + Integer.toHexString(color));
                }

                json.addProperty("name", name);
                json.addProperty("cta", cta);

                new UIEventBuilder(Event.Action.button).putData(json.toString()).build().save();


                // These custom fields stay on the shared tracker for later hits, and color is only
                // replaced when a later button has one.
                getGoogleAnalyticsTracker().set("name", name);
                getGoogleAnalyticsTracker().set("cta", cta);
                if (color != -1) {
                    getGoogleAnalyticsTracker().set("color", "#" + Integer.toHexString(color));
                }

                // The hit has category "button", action name and label cta.
                getGoogleAnalyticsTracker().send(new HitBuilders.EventBuilder("button", name)
                        .setLabel(cta)
                        .build());
            }
        });

    }

    public static void trackingNotificationShow(final String title,
                                                final String message,
                                                @NonNull GCMModel gcmModel) {
        // The notification's type and action are taken from the GCM model through toString().
        trackingNotification(title, message, gcmModel.type.toString(), gcmModel.action.toString(), "show");
    }

    public static void trackingNotificationTap(final String title,
                                               final String message,
                                               @NonNull final String type,
                                               @NonNull final String action) {
        trackingNotification(title, message, type, action, "tap");
    }

    public static void trackingNotificationCancel(final String title,
                                                  final String message,
                                                  @NonNull final String type,
                                                  @NonNull final String action) {
        trackingNotification(title, message, type, action, "cancel");
    }

    /**
     * Notification events are only written to the local event table, and no tracker hit is sent.
     * name is the phase passed by the public wrappers: "show", "tap" or "cancel".
     */
    private static void trackingNotification(final String title,
                                             final String message,
                                             @NonNull final String type,
                                             @NonNull final String action,
                                             @NonNull final String name) {

        runInNonUiThread(new Runnable() {
            @Override
            public void run() {


                JsonObject json = new JsonObject();
                json.addProperty("title", title);
                json.addProperty("message", message);
                json.addProperty("type", type);
                json.addProperty("action", action);
                json.addProperty("name", name);

                new UIEventBuilder(Event.Action.notification).putData(json.toString()).build().save();
            }
        });
    }

    /**
     * Runs directly on the calling thread, unlike the tracking methods.
     */
    public static void startTrackingByAppsee() {
        Appsee.start(APPSEE_API_KEY);
    }

    public static void trackingErrorEvent(@NonNull final Event errorEvent) {
        runInNonUiThread(new Runnable() {
            @Override
            public void run() {

                // The whole Event is serialized with the shared Gson instance and used as the
                // exception description. The event is not saved here.
                getGoogleAnalyticsTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(GsonTemplate.gson.toJson(errorEvent))
                        .setFatal(false)
                        .build());
            }
        });
    }
}
