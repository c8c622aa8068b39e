/*
 * Collects optional diagnostics for error and warning events through chained put calls and turns
 * them into JSON only in build(). The JSON holds an optional description and a payload with the
 * associated request's URL and body, a stack trace and the response's type, headers and body. That
 * JSON text becomes the event data.
 */
package grocery.shopping.list.capitan.backend.database.event.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.json.GsonTemplate;
import grocery.shopping.list.capitan.backend.rest.converter.StringConverter;

import java.io.PrintWriter;
import java.io.StringWriter;

import retrofit.client.Header;
import retrofit.client.Response;

/**
 * The self-type parameter lets the chained put methods return the concrete subclass, so calls can
 * continue with subclass methods.
 */
public class ProblemEventBuilder<T extends ProblemEventBuilder> extends EventBuilder {
    private Exception exception;
    private String description;
    private Event requestEvent;
    private Response response;

    public ProblemEventBuilder(Event.Type type, Event.Action action) {
        super(type, action);
        // Replaces the endpoint chosen by the base constructor, so any type given here posts to
        // the analytics endpoint.
        event.endpoint = EventBuilder.ANALYTICS_ENDPOINT;
    }

    public T putException(Exception exception) {
        this.exception = exception;
        return (T) this;
    }

    public T putDescription(String description) {
        this.description = description;
        return (T) this;
    }

    public T putEvent(Event event) {
        this.requestEvent = event;
        return (T) this;
    }

    public T putResponse(Response response) {
        this.response = response;
        return (T) this;
    }

    @Override
    public Event build() {
        // Building some pretty json object.

        JsonObject json = new JsonObject();

        if (description != null) {
            json.addProperty("description", description);
        }

        JsonObject payload = new JsonObject();
        JsonObject associatedRequest = new JsonObject();

        if (response != null) {
            associatedRequest.addProperty("url", response.getUrl());
        }
        if (requestEvent != null) {
            associatedRequest.add("body", requestEvent.toJsonObject());
        }

        // associatedRequest is always added, and it stays empty when neither a response nor a
        // request event was supplied.
        payload.add("associatedRequest", associatedRequest);

        if (exception != null) {
            StringWriter sw = new StringWriter();
            // The full stack trace, causes included, is written as one string.
            exception.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            payload.addProperty("error", exceptionAsString);
        }

        if (response != null) {
            JsonObject associatedResponse = new JsonObject();
            // A missing response body gives a null type here; the later read of the body then
            // throws, and the outer catch stores that exception's text as the body.
            associatedResponse.addProperty("type", response.getBody() != null ? response.getBody().mimeType() : null);

            JsonObject headers = new JsonObject();

            for (Header header : response.getHeaders()) {
                // Adding a header name a second time replaces the earlier value in the JSON
                // object, so only the last value of a repeated header is kept.
                headers.addProperty(header.getName(), header.getValue());
            }

            associatedResponse.add("headers", headers);

            try {
                String rawStringBody = StringConverter.fromStream(response.getBody().in());

                try {
                    // A response body that parses as JSON is embedded as structure; if parsing
                    // throws, the raw text is stored instead.
                    associatedResponse.add("body", GsonTemplate.gsonSimple.fromJson(rawStringBody, JsonElement.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    associatedResponse.addProperty("body", rawStringBody);
                }
            } catch (Exception e) {
                e.printStackTrace();
                associatedResponse.addProperty("body", e.toString());
            }

            payload.add("associatedResponse", associatedResponse);
        }

        json.add("payload", payload);

        // data is overwritten on every build() call, so the latest put values win.
        event.data = json.toString();

        return event;
    }
}
