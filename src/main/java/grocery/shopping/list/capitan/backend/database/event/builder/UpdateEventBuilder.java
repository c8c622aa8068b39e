/*
 * Builder for data-carrying events that starts at update priority and lets callers set the
 * endpoint and the JSON data. LoginEventBuilder and SetupEventBuilder build on it.
 */
package grocery.shopping.list.capitan.backend.database.event.builder;

import android.support.annotation.NonNull;

import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.json.GsonTemplate;

public class UpdateEventBuilder extends EventBuilder {

    public UpdateEventBuilder(Event.Type type, Event.Action action) {
        super(type, action);
        // Replaces the setup or login default from the base constructor, so subclasses that need
        // those priorities must set them again.
        event.priority = Event.Priority.update.getNumVal();
    }

    public UpdateEventBuilder putData(Object data) {
        // Serializes with the shared Gson instance and stores the result through the string
        // overload.
        return putData(GsonTemplate.gson.toJson(data));
    }

    public UpdateEventBuilder putData(String json){
        event.data = json;
        return this;
    }

    public UpdateEventBuilder setEndpoint(@NonNull String url){
        event.endpoint = url;
        return this;
    }
}
