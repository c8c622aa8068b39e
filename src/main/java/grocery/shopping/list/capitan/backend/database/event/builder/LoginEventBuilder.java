/*
 * Builds a users event for logging in, with the forceLogin action when forced and the login action
 * otherwise. A login carrying a non-empty originApiKey counts as a merge and gets the lazyLogin
 * priority instead of the login one. The endpoint is fixed to "users/login" and the
 * Gson-serialized login becomes the data.
 */
package grocery.shopping.list.capitan.backend.database.event.builder;

import android.support.annotation.NonNull;

import com.google.common.base.Strings;

import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.rest.entity.Login;

public class LoginEventBuilder extends UpdateEventBuilder {

    public LoginEventBuilder(@NonNull Login login, boolean force) {
        super(Event.Type.users, force ? Event.Action.forceLogin : Event.Action.login);
        // A null or empty originApiKey both count as an ordinary login.
        boolean isMergeLogin = Strings.emptyToNull(login.originApiKey) != null;

        if (isMergeLogin) {
            setLazePriority();
        } else {
            setNormalPriority();
        }

        setEndpoint("users/login");
        putData(login);
    }

    public LoginEventBuilder setLazePriority() {
        event.priority = Event.Priority.lazyLogin.getNumVal();
        return this;
    }

    public LoginEventBuilder setNormalPriority() {
        event.priority = Event.Priority.login.getNumVal();
        return this;
    }
}
