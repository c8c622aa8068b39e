/*
 * Drains a persistent queue of Event rows to the REST backend, one event at a time in queue order.
 * A content observer on the Event table calls initSyncProcess whenever the table changes. That
 * starts a background thread which takes a single-permit semaphore and runs sendEvents, which
 * repeatedly loads the first event, sends it with the HTTP verb mapped from its action, and
 * removes it only when the response handler allows continuing. If no user is logged in and the
 * queue does not start with an authorization event, an asynchronous login is started instead of
 * sending.
 */
package grocery.shopping.list.capitan.backend.database;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.activeandroid.content.ContentProvider;

import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.json.TypedJsonString;
import grocery.shopping.list.capitan.backend.rest.Rest;
import grocery.shopping.list.capitan.backend.rest.Session;
import grocery.shopping.list.capitan.backend.rest.header.handler.HeaderHandler;
import grocery.shopping.list.capitan.backend.rest.model.Logger;
import grocery.shopping.list.capitan.backend.rest.response.ResponseErrorHandler;
import grocery.shopping.list.capitan.backend.rest.response.ResponseHandler;
import grocery.shopping.list.capitan.backend.rest.response.ResponseUnknownHostHandler;
import grocery.shopping.list.capitan.backend.rest.response.handler.observable.HandlerObservable;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Observable;
import java.util.concurrent.Semaphore;

import org.json.JSONException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;

public class Syncotron {

    /**
     * 60 000 ms, one minute: how long the sending thread sleeps, still holding the semaphore,
     * after a response that does not allow continuing.
     */
    private static final int BREAK_FROM_EVENTS_QUEUE_DELAY = 60 * 1000; //min
    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String PUT = "PUT";
    private static final String DELETE = "DELETE";

    private static final String TAG = Syncotron.class.getSimpleName();
    /**
     * Maps each Event.Action to the HTTP verb used by send; the static block below checks that the
     * map covers the whole enum.
     */
    private static final HashMap<Event.Action, String> actions = new HashMap<>();

    /**
     * Events matching these actions, or the types below, are removed with invisibleDeleteSimilar
     * instead of invisibleDelete after a successful send.
     */
    private static final Event.Action[] INVISIBLE_DELETE_SIMILAR_EVENT_ACTIONS = new Event.Action[]{
            Event.Action.setup,
            Event.Action.login
    };

    private static final Event.Type[] INVISIBLE_DELETE_SIMILAR_EVENT_TYPES = new Event.Type[]{
            Event.Type.get
    };

    /**
     * Process-wide instance created by init; the Context passed on the first call is kept for its
     * lifetime.
     */
    private static Syncotron instance;
    /**
     * Notified once for each event whose send allows continuing, before that event is removed.
     */
    public static Observable eventSend = new HandlerObservable();

    private final Context context;

    /**
     * One permit, so at most one thread runs sendEvents at a time.
     */
    private final Semaphore mutex = new Semaphore(1);

    /**
     * Runs onChange on the main looper; every change under the Event URI triggers the sync check
     * again.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.i(TAG, "database onChange detected");
            initSyncProcess();
        }
    };

    static {
        actions.put(Event.Action.setup, POST);
        actions.put(Event.Action.lightSetup, POST);
        actions.put(Event.Action.login, POST);
        actions.put(Event.Action.forceLogin, POST);
        actions.put(Event.Action.create, POST);
        actions.put(Event.Action.update, PUT);
        actions.put(Event.Action.updateProfile, PUT);
        actions.put(Event.Action.delete, DELETE);
        actions.put(Event.Action.replicate, POST);
        actions.put(Event.Action.branchClick, POST);
        actions.put(Event.Action.network, POST);
        actions.put(Event.Action.other, POST);
        actions.put(Event.Action.device, PUT);
        actions.put(Event.Action.fb_login, POST);
        actions.put(Event.Action.screen, POST);
        actions.put(Event.Action.button, POST);
        actions.put(Event.Action.notification, POST);
        actions.put(Event.Action.show, POST);
        actions.put(Event.Action.got_it, POST);
        actions.put(Event.Action.database, POST);
        actions.put(Event.Action.ixnoria, POST);
        actions.put(Event.Action.userStayDetected, POST);
        actions.put(Event.Action.userLocationUpdate, POST);
        actions.put(Event.Action.arrival, POST);
        actions.put(Event.Action.departure, POST);
        actions.put(Event.Action.addProduct, POST);
        actions.put(Event.Action.updateProduct, PUT);
        actions.put(Event.Action.systemUpdateProduct, PUT);
        actions.put(Event.Action.updateProductCategory, PUT);
        actions.put(Event.Action.deleteProduct, DELETE);
        actions.put(Event.Action.addUser, POST);
        actions.put(Event.Action.addUserLocal, POST);
        actions.put(Event.Action.shareUser, POST);
        actions.put(Event.Action.removeUser, DELETE);
        actions.put(Event.Action.pushNotifications, POST);
        actions.put(Event.Action.shareList, POST);
        actions.put(Event.Action.shareEmail, POST);
        actions.put(Event.Action.arrivals, POST);
        actions.put(Event.Action.shareContact, POST);
        actions.put(Event.Action.shareContactLocal, POST);
        actions.put(Event.Action.removeContact, DELETE);
        actions.put(Event.Action.shareGroup, POST);
        actions.put(Event.Action.removeGroup, DELETE);
        actions.put(Event.Action.expand, PUT);
        actions.put(Event.Action.collapse, PUT);
        actions.put(Event.Action.updateForList, PUT);
        actions.put(Event.Action.get_lists_populated, GET);
        actions.put(Event.Action.get_users_suggested, GET);
        actions.put(Event.Action.get_groups, GET);
        actions.put(Event.Action.get_defaultDatabase, GET);

        // Fails class initialization with a NullPointerException if any enum constant lacks a
        // verb, so a new Event.Action needs a matching put above.
        for (Event.Action action : Event.Action.values()) {
            if (!actions.containsKey(action))
                throw new NullPointerException("lost action:" + action);
        }
    }

    private Syncotron(Context context) {
        this.context = context;
        register(context);
    }

    /**
     * Creates the instance and registers the observer on the first call only; later calls return
     * it and ignore their Context argument.
     */
    public static Syncotron init(Context context) {
        if (instance == null) {
            instance = new Syncotron(context);
        }
        return instance;
    }

    private void register(Context context) {
        Log.i(TAG, "register database positiveListener");
        Uri uri = ContentProvider.createUri(Event.class, null);
        // Passing true also delivers changes for descendant URIs, such as a row URI below the
        // table URI.
        context.getContentResolver().registerContentObserver(uri, true, contentObserver);
    }

    private void unregister(Context context) {
        Log.i(TAG, "unregister database positiveListener");
        context.getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * True when the event's action is setup or login, or its type is get.
     */
    private boolean isNeedInvisibleDeleteSimilar(Event event) {
        for (Event.Action action : INVISIBLE_DELETE_SIMILAR_EVENT_ACTIONS) {
            if (event.action == action)
                return true;
        }
        for (Event.Type type : INVISIBLE_DELETE_SIMILAR_EVENT_TYPES) {
            if (event.type == type)
                return true;
        }
        return false;
    }

    /**
     * Lets the queue be sent before a session exists when its head is setup, lightSetup, login or
     * forceLogin, so the authorization request itself can go out.
     */
    private boolean isFirstEventAuthorization() {
        Event event = Event.loadFirst();
        return event != null && (event.action == Event.Action.setup || event.action == Event.Action.lightSetup || event.action == Event.Action.login || event.action == Event.Action.forceLogin);
    }

    public void initSyncProcess() {
        // getQueueLength counts threads blocked in acquire, not the one holding the permit. So
        // while a send runs, one more call can start a thread that waits behind it, and later
        // calls see that waiter and skip.
        if (mutex.getQueueLength() == 0) {
            if (isFirstEventAuthorization() || Session.getInstance().isUserLoggedIn()) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        try {
                            mutex.acquire();
                            boolean complete = sendEvents();
                            if (complete)
                                Log.d(TAG, "All events are sent successful");

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            mutex.release();
                        }
                    }
                }.start();
            } else {
                Log.e(TAG, "User isn't authorized");
                Log.d(TAG, "Auto relogin from Syncotron");
                // Sending is not retried on this path; it waits for a later call to
                // initSyncProcess.
                final UserInitializer userInitializer = new UserInitializer(context);
                userInitializer.loginAsync();
            }
        } else {
            Log.d(TAG, "Events are sending, that's why skipping");
        }
    }

    /**
     * Returns true only when the queue is found empty; it returns false after a break or after any
     * exception, which is printed and stops the loop with the remaining events left in place.
     */
    private boolean sendEvents() {
        try {
            Event event = Event.loadFirst();
            while (event != null) {
                ResponseHandler responseHandler = send(event);
                if (responseHandler.canContinue()) {
                    eventSend.notifyObservers();
                    if (isNeedInvisibleDeleteSimilar(event))
                        event.invisibleDeleteSimilar();
                    else
                        event.invisibleDelete();
                    // The head is reloaded after each delete rather than iterating a snapshot, so
                    // events added during sending are picked up in queue order.
                    event = Event.loadFirst();
                } else {
                    Log.e(TAG, "Break from queue events, internal error");
                    try {
                        // The sleep happens while the semaphore is held, so a run waiting on it
                        // starts only after the delay.
                        Thread.sleep(BREAK_FROM_EVENTS_QUEUE_DELAY);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Picks the verb from the actions map: GET sends only the endpoint, while POST, PUT and DELETE
     * also send the event serialized to JSON as the body. The returned handler depends on the
     * outcome: an UnknownHostException cause yields ResponseUnknownHostHandler, any other
     * RetrofitError yields ResponseErrorHandler, and otherwise ResponseHandler receives the raw
     * and parsed responses.
     */
    private ResponseHandler send(Event event) throws NullPointerException, IOException, JSONException {
        retrofit.client.Response response = null;
        grocery.shopping.list.capitan.backend.rest.response.entity.Response entityResponse = null;
        try {
            if (GET.equals(actions.get(event.action))) {
                response = Rest.restAdapter.create(Logger.class).get(event.endpoint);
            } else {
                String json = event.toJsonObject().toString();
                TypedJsonString body = new TypedJsonString(json);

                if (POST.equals(actions.get(event.action))) {
                    response = Rest.restAdapter.create(Logger.class).post(event.endpoint, body);
                }
                if (PUT.equals(actions.get(event.action))) {
                    response = Rest.restAdapter.create(Logger.class).put(event.endpoint, body);
                }
                if (DELETE.equals(actions.get(event.action))) {
                    response = Rest.restAdapter.create(Logger.class).delete(event.endpoint, body);
                }
            }

            // A null response is logged and still passed on, with a null entity, to the
            // ResponseHandler returned at the end.
            if (response == null) {
                Log.e(TAG, "No HTTP method for action:" + event.action);
            } else {
                HeaderHandler headerHandler = new HeaderHandler(response.getHeaders(), context);
                try {
                    entityResponse = (grocery.shopping.list.capitan.backend.rest.response.entity.Response) Rest.converter.fromBody(response.getBody(),
                            grocery.shopping.list.capitan.backend.rest.response.entity.Response.class);
                } catch (ConversionException e) {
                    // Wrapping the parse failure as a RetrofitError sends it into the catch below,
                    // so a malformed body is reported through ResponseErrorHandler.
                    throw RetrofitError.conversionError(response.getUrl(), response, Rest.converter,
                            grocery.shopping.list.capitan.backend.rest.response.entity.Response.class, e);
                }
            }
        } catch (RetrofitError error) {
            if (error.getCause() instanceof UnknownHostException) {
                Log.w(TAG, "Can't send events, UnknownHostException");
                // Here response and entityResponse may still be null, since the failure can happen
                // before either is assigned.
                return new ResponseUnknownHostHandler(context, response, entityResponse, event);
            }
            error.printStackTrace();
            return new ResponseErrorHandler(context, error, event);
        }
        return new ResponseHandler(context, response, entityResponse, event);
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the content observer registered in the constructor.
        unregister(context);
        super.finalize();
    }
}
