/*
 * Turns a failed Retrofit call into a saved warning or error event. The base constructor runs
 * first, and because handle is overridden to return true, no data handler is used. The error body
 * is then classified by status code and saved as an event. For setup and login actions it is also
 * sent to analytics.
 */
package grocery.shopping.list.capitan.backend.rest.response;

import android.content.Context;

import grocery.shopping.list.capitan.backend.analytics.AnalyticsUtils;
import grocery.shopping.list.capitan.backend.database.event.builder.ErrorEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.WarningEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;

import retrofit.RetrofitError;

public class ResponseErrorHandler extends ResponseHandler {
    private static final int ERROR_EVENT_GENERATION_DELAY = 60000;
    /**
     * Status codes treated as recoverable; a 404 error response yields a warning instead of an
     * error.
     */
    private static int[] continueErrors = {404};
    private static final Event.Action[] TRACK_ANOTHER_ANALYTICS_ACTIONS = new Event.Action[]{
            Event.Action.setup, Event.Action.lightSetup, Event.Action.login, Event.Action.forceLogin
    };

    public ResponseErrorHandler(Context context, RetrofitError retrofitError, Event event) {
        super(context,
                retrofitError.getResponse(),
                (grocery.shopping.list.capitan.backend.rest.response.entity.Response) retrofitError.getBodyAs(grocery.shopping.list.capitan.backend.rest.response.entity.Response.class),
                event);

        boolean canContinue = canContinue();
        boolean trackAnotherAnalytics = trackAnotherAnalytics();

        Event errorEvent;
        if (canContinue) {
            // canContinue is true only when response is non-null, so response.code is read here
            // without a check.
            errorEvent = new WarningEventBuilder(Event.Action.network)
                    .putEvent(event)
                    .putException(retrofitError)
                    .putResponse(retrofitResponse)
                    .putDescription("Error code " + response.code)
                    .build();
        } else {
            try {
                // Waits 60 seconds on the calling thread before recording a non-recoverable error;
                // an interruption only ends the wait early.
                Thread.sleep(ERROR_EVENT_GENERATION_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            errorEvent = new ErrorEventBuilder(Event.Action.network)
                    .putEvent(event)
                    .putException(retrofitError)
                    .putResponse(retrofitResponse)
                    .putDescription("Error code " + (response != null ? response.code : null))
                    .build();
        }

        errorEvent.save();

        if (trackAnotherAnalytics) {
            AnalyticsUtils.trackingErrorEvent(errorEvent);
        }
    }


    @Override
    protected boolean handle(Context context) {
        return true;
    }

    @Override
    public boolean canContinue() {
        if (response != null && response.isError()) {
            for (int continueError : continueErrors) {
                if (continueError == response.code) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean trackAnotherAnalytics() {
        for (Event.Action trackAnotherAnalyticsAction : TRACK_ANOTHER_ANALYTICS_ACTIONS) {
            if (event.action == trackAnotherAnalyticsAction) {
                return true;
            }
        }
        return false;
    }

}
