/*
 * Base for handlers that turn a server Response into local changes. parse re-types the loosely
 * typed result, handle applies it and returns success, and notifyObservers reports that outcome.
 * Failures can be stored with setException so callers can read them afterwards.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;

import com.google.gson.JsonElement;

import grocery.shopping.list.capitan.backend.json.GsonTemplate;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

@SuppressWarnings("ALL")
public abstract class HandlerResponse<T> {

    private Exception exception;

    public abstract boolean handle(Context context, Response<T> response) throws InterruptedException;

    public abstract void notifyObservers(boolean success);

    public Response<T> parse(Response response) {
        // Reads T from the subclass declaration; for example, HandlerResponseGetGroups yields
        // List<UserGroup>. This works only when the runtime class directly extends HandlerResponse
        // with a concrete type argument.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

        // The result arrives untyped, so it is serialized back to a JSON tree and re-read as T.
        JsonElement rawJson = GsonTemplate.gson.toJsonTree(response.result);
        T result = GsonTemplate.gson.fromJson(rawJson, type);
        response.result = result;

        return response;
    }

    protected void setException(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
