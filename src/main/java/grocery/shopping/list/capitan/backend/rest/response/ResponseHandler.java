/*
 * Routes a server response to the data handler registered for its event's type and action, times
 * that work and reports the outcome. Construction does everything: the fields are stored, handle
 * runs, and handled and time are fixed. When a data handler fails to parse or store the data, an
 * error event is saved with the cause, and the handler's observers are told the result either way.
 * Subclasses override handle and canContinue to change how a response is classified.
 */
package grocery.shopping.list.capitan.backend.rest.response;

import android.content.Context;
import android.util.Log;

import grocery.shopping.list.capitan.backend.database.event.builder.ErrorEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponse;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseContactsCreate;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseFacebookLogin;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseGetDefaultDatabase;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseGetGroups;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseGetLists;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseGetSuggestedProducts;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseLightSetup;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseLogin;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseSetup;
import grocery.shopping.list.capitan.backend.rest.response.handler.HandlerResponseUserUpdateProfile;

import java.util.HashMap;

import retrofit.client.Response;

public class ResponseHandler {
    private static final String TAG = ResponseHandler.class.getSimpleName();

    /**
     * Two-level registry keyed by event type, then by action. It is filled once in the static
     * block and only read afterwards. Example: type users with action forceLogin resolves to the
     * same login handler instance as login.
     */
    private static HashMap<Event.Type, HashMap<Event.Action, HandlerResponse>> handlers = new HashMap<>();

    static {
        HashMap<Event.Action, HandlerResponse> users = new HashMap<>();
        users.put(Event.Action.fb_login, new HandlerResponseFacebookLogin());
        users.put(Event.Action.setup, new HandlerResponseSetup());
        users.put(Event.Action.lightSetup, new HandlerResponseLightSetup());
        users.put(Event.Action.updateProfile, new HandlerResponseUserUpdateProfile());
        HandlerResponseLogin handlerResponseLogin = new HandlerResponseLogin();
        users.put(Event.Action.login, handlerResponseLogin);
        users.put(Event.Action.forceLogin, handlerResponseLogin);
        handlers.put(Event.Type.users, users);

        HashMap<Event.Action, HandlerResponse> gets = new HashMap<>();
        gets.put(Event.Action.get_lists_populated, new HandlerResponseGetLists());
        gets.put(Event.Action.get_groups, new HandlerResponseGetGroups());
        gets.put(Event.Action.get_users_suggested, new HandlerResponseGetSuggestedProducts());
        gets.put(Event.Action.get_defaultDatabase, new HandlerResponseGetDefaultDatabase());
        handlers.put(Event.Type.get, gets);

        HashMap<Event.Action, HandlerResponse> contacts = new HashMap<>();
        contacts.put(Event.Action.create, new HandlerResponseContactsCreate());
        handlers.put(Event.Type.contacts, contacts);
    }

    protected final Response retrofitResponse;
    protected final grocery.shopping.list.capitan.backend.rest.response.entity.Response response;

    protected final Event event;

    /**
     * Result that handle returns when no data handler is registered for the event; the
     * four-argument constructor sets it to true.
     */
    private final boolean defaultHandleState;
    /**
     * Milliseconds spent in handle, as measured by the constructor.
     */
    private long time;
    protected final boolean handled;

    public ResponseHandler(Context context, Response retrofitResponse, grocery.shopping.list.capitan.backend.rest.response.entity.Response response, Event event) {
        this(context, retrofitResponse, response, event, true);
    }

    public ResponseHandler(Context context, Response retrofitResponse, grocery.shopping.list.capitan.backend.rest.response.entity.Response response, Event event, boolean defaultHandleState) {
        this.retrofitResponse = retrofitResponse;
        this.response = response;
        this.event = event;
        this.defaultHandleState = defaultHandleState;

        long startTime = System.currentTimeMillis();
        // handle is called from the constructor, so an override runs before any subclass
        // constructor body or field initializer, and overrides must not depend on subclass state.
        handled = handle(context);
        time = System.currentTimeMillis() - startTime;

        Log.i(TAG, getClass().getSimpleName() + ", handle status:" + handled + ", time:" + time);
    }

    protected boolean handle(Context context) {
        boolean handle = defaultHandleState;

        // Example: type get with action create finds the gets map but no handler in it, so the
        // default state is returned and nothing is logged.
        HashMap<Event.Action, HandlerResponse> actions = handlers.get(event.type);
        if (actions != null) {
            final HandlerResponse handler = actions.get(event.action);
            if (handler != null) {
                Exception exception = null;
                try {
                    // parse runs before handle. An exception from either one is caught, makes the
                    // result false and becomes the cause in the error event.
                    handle = handler.handle(context, handler.parse(response));
                } catch (Exception e) {
                    e.printStackTrace();
                    handle = false;
                    exception = e;
                }

                if (!handle) {
                    final ErrorEventBuilder errorEventBuilder = new ErrorEventBuilder(Event.Action.network)
                            .putDescription("Error while parsing and put to database data from server");

                    // When nothing was thrown, the cause comes from the handler itself, for a
                    // handler that reported failure by returning false.
                    if (exception == null) {
                        exception = handler.getException();
                    }

                    errorEventBuilder
                            .putException(exception)
                            .putEvent(event)
                            .putResponse(retrofitResponse)
                            .build()
                            .save();
                }
                // Observers are notified on success and on failure alike, after any error event
                // has been saved.
                handler.notifyObservers(handle);
            }
        }

        return handle;
    }

    public boolean isError() {
        // A missing body counts as an error.
        return response == null ? true : response.isError();
    }

    public boolean canContinue() {
        // Continuing needs both a parsed body and a handled result.
        return response != null && isHandled();
    }

    public boolean isHandled() {
        return handled;
    }

    public long getTime() {
        return time;
    }
}
