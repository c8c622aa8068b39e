/*
 * Builds a get-type event whose endpoint path comes from the action name and whose priority is the
 * get priority.
 */
package grocery.shopping.list.capitan.backend.database.event.builder;

import grocery.shopping.list.capitan.backend.database.model.Event;

public class GetEventBuilder extends EventBuilder {

    public GetEventBuilder(Event.Action action) {
        super(Event.Type.get, action);
        String strAction = action.toString();
        int startIndex = "get_".length();
        // Drops the first four characters and turns underscores into slashes, so an action named
        // get_a_b gives endpoint "a/b".
        this.event.endpoint = strAction.substring(startIndex, strAction.length()).replace('_', '/');
        event.priority = Event.Priority.get.getNumVal();
    }
}
