/*
 * Builds a users event that posts the Gson-serialized user to the "setup" endpoint. A light setup
 * uses the lightSetup action with lazyLogin priority, and a full setup uses the setup action with
 * setup priority.
 */
package grocery.shopping.list.capitan.backend.database.event.builder;

import android.support.annotation.NonNull;

import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.User;

public class SetupEventBuilder extends UpdateEventBuilder {

    public SetupEventBuilder(@NonNull User user) {
        // Without the flag the setup is full, not light.
        this(user, false);
    }

    public SetupEventBuilder(@NonNull User user, boolean light) {
        super(Event.Type.users, light ? Event.Action.lightSetup : Event.Action.setup);
        if (light) {
            setLazePriority();
        } else {
            setNormalPriority();
        }
        setEndpoint("setup");
        putData(user);
    }

    public SetupEventBuilder setLazePriority() {
        event.priority = Event.Priority.lazyLogin.getNumVal();
        return this;
    }

    public SetupEventBuilder setNormalPriority() {
        event.priority = Event.Priority.setup.getNumVal();
        return this;
    }
}
