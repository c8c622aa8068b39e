/*
 * Builds a warnings-type problem event, logs its action at warning level and replaces the default
 * priority with the warning priority.
 */
package grocery.shopping.list.capitan.backend.database.event.builder;

import android.util.Log;

import grocery.shopping.list.capitan.backend.database.model.Event;

public class WarningEventBuilder extends ProblemEventBuilder<WarningEventBuilder> {

    public WarningEventBuilder(Event.Action action) {
        super(Event.Type.warnings, action);
        Log.w(TAG, "Creating warning event(action:" + action + ")");
        event.priority = Event.Priority.warning.getNumVal();
    }
}
