/*
 * Builds a ui event with ui priority on the analytics endpoint, and takes data either as an object
 * serialized with Gson or as a ready JSON string stored as given.
 */
package grocery.shopping.list.capitan.backend.database.event.builder;

import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.json.GsonTemplate;

public class UIEventBuilder extends EventBuilder {

    public UIEventBuilder(Event.Action action) {
        super(Event.Type.ui, action);
        event.priority = Event.Priority.ui.getNumVal();
        event.endpoint = EventBuilder.ANALYTICS_ENDPOINT;
    }

    public UIEventBuilder putData(Object data) {
        return putData(GsonTemplate.gson.toJson(data));
    }

    public UIEventBuilder putData(String json){
        event.data = json;
        return this;
    }
}
