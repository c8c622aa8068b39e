/*
 * Builds an error-type problem event, logs its action at error level and replaces the default
 * priority with the error priority.
 */
package grocery.shopping.list.capitan.backend.database.event.builder;

import android.util.Log;

import grocery.shopping.list.capitan.backend.database.model.Event;

public class ErrorEventBuilder extends ProblemEventBuilder<ErrorEventBuilder> {

    public ErrorEventBuilder(Event.Action action) {
        super(Event.Type.errors, action);
        Log.e(TAG, "Creating error event(action:" + action + ")");
        event.priority = Event.Priority.error.getNumVal();
    }
}
