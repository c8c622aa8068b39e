/*
 * Base of the event builders: the constructor fills a fresh Event with type, action, current
 * timestamp, OS name and SDK level, and picks an endpoint and default priority from the type.
 * Subclass constructors then overwrite fields such as endpoint, priority or data. build() returns
 * that same Event.
 */
package grocery.shopping.list.capitan.backend.database.event.builder;

import android.os.Build;

import grocery.shopping.list.capitan.backend.database.model.Event;

public class EventBuilder {
    protected static final String TAG = EventBuilder.class.getSimpleName();

    public static final String ANDROID = "Android"; //OS title
    public static final String ANALYTICS_ENDPOINT = "analytics/event";
    public static final String LOCATIONS_ENDPOINT = "locations";
    protected final Event event = new Event();

    /**
     * These types all post to the shared analytics endpoint instead of their own type name.
     */
    private static final Event.Type[] ANALYTICS_TYPES = {
            Event.Type.errors,
            Event.Type.warnings,
            Event.Type.ui,
            Event.Type.tutorials};

    EventBuilder(Event.Type type, Event.Action action) {
        this.event.type = type;
        this.event.action = action;
        this.event.timestamp = System.currentTimeMillis();
        // By default the endpoint is the type name; the analytics and ixnoria checks below may
        // replace it.
        this.event.endpoint = type.toString();
        this.event.os = ANDROID;
        this.event.osVersion = Build.VERSION.SDK_INT;

        for (Event.Type analyticsType : ANALYTICS_TYPES) {
            if (analyticsType == type) {
                event.endpoint = ANALYTICS_ENDPOINT;
            }
        }

        // Checked after the analytics loop, so the ixnoria type ends up on the locations endpoint.
        if (Event.Type.ixnoria == type) {
            event.endpoint = LOCATIONS_ENDPOINT;
        }

        // Base values, should be overwritten in inheritance.
        switch (type) {
            case setup:
                event.priority = Event.Priority.setup.getNumVal();
                break;
            case login:
                event.priority = Event.Priority.login.getNumVal();
                break;
            // Every type other than setup and login starts with the update priority.
            default:
                event.priority = Event.Priority.update.getNumVal();
        }
    }

    /**
     * Returns the held instance without copying it, so repeated calls give the same object and
     * later changes through the builder show up in it.
     */
    public Event build() {
        return this.event;
    }

}
