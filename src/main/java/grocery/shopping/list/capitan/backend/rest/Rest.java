/*
 * Builds the single static Retrofit RestAdapter for server calls. Every request carries protocol
 * and app-version headers, plus the access token when `Session` reports a logged-in user. On
 * failure, the error handler reads the body as a `Response`. If its code is listed in
 * `RELOGIN_ERRORS`, it clears the stored token and starts a background login. Static fields
 * initialise in textual order, so `converter` and `errorHandler` exist before `restAdapter` is
 * built from them.
 */
package grocery.shopping.list.capitan.backend.rest;

import android.util.Log;

import com.activeandroid.Cache;

import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.analytics.AnalyticsUtils;
import grocery.shopping.list.capitan.backend.database.event.builder.ErrorEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.json.GsonTemplate;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;
import grocery.shopping.list.capitan.backend.utils.Build;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public class Rest {

    private static final String TAG = Rest.class.getSimpleName();

    /**
     * Codes from the error body's code field that trigger re-login; for example, a body code of
     * 401 does.
     */
    public static final int[] RELOGIN_ERRORS = {401};
    /**
     * Empty, so `isReOnBoardingError` always returns false and the re-onboarding branch is
     * skipped.
     */
    public static final int[] REONBOARDING_ERRORS = {};

    private Rest(){}

    public static final ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public Throwable handleError(RetrofitError retrofitError) {

            // Defaults to the original Retrofit error; only a failure inside the recovery branch
            // replaces it.
            Throwable result = retrofitError;
            Response response;

            try {
                // A body that cannot be converted to `Response` lands in the outer catch, which
                // logs an event and still returns the original error.
                response = (Response) retrofitError.getBodyAs(Response.class);

                if (response != null) {

                    try {
                        boolean isNeedRelogin = isReloginError(response.code);

                        if (isNeedRelogin) {
                            Log.i(TAG, "Auto relogin executing");
                            UserInitializer userInitializer = new UserInitializer(Cache.getContext());
                            // Storing a null token for the user makes `isUserLoggedIn` false, so
                            // requests sent before a new token is stored omit `x-accesstoken`.
                            Session.getInstance().authorize(userInitializer.getUser()._id, null);
                            userInitializer.loginAsync();
                        }

                        boolean isNeedReOnBoarding = isReOnBoardingError(response.code);

                        if (isNeedReOnBoarding) {
                            Log.i(TAG, "Auto reOnBoarding executing");
                            Session.getInstance().authorize(new UserInitializer(Cache.getContext()).getUser()._id, null);
                            UserInitializer userInitializer = new UserInitializer(Cache.getContext());
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Event event = new ErrorEventBuilder(Event.Action.network)
                                .putDescription("High level error at handling http error")
                                .putException(e)
                                .build();

                        AnalyticsUtils.trackingErrorEvent(event);
                        event.save();
                        // A failure while recovering replaces the original error
                        result = e;
                    }
                }
            }
            catch (Exception e) {//Error handling json error
                e.printStackTrace();
                Event event = new ErrorEventBuilder(Event.Action.network)
                        .putDescription("High level error at handling http error")
                        .putException(e)
                        .build();

                AnalyticsUtils.trackingErrorEvent(event);
                event.save();
            }

            return result;
        }

    };

    public static final Converter converter = new GsonConverter(GsonTemplate.gson);

    public static final RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(Rest.getEndPoint())
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setConverter(converter)
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade requestFacade) {
                    requestFacade.addHeader("v", "1.0");
                    requestFacade.addHeader("app-version", "" + Build.getVersionCode(Cache.getContext()));

                    if (Session.getInstance().isUserLoggedIn()) {
                        requestFacade.addHeader("x-accesstoken", Session.getInstance().getAccessToken());
                    }
                }
            })
            .setErrorHandler(errorHandler)
            .build();

    /**
     * The system property capitan.api.endpoint points the app at another server.
     */
    public static String getEndPoint(){
        return System.getProperty("capitan.api.endpoint", "https://api-host.example/api");
    }

    /**
     * Linear scan of the code list; for example, 401 returns true and 500 returns false.
     */
    private static boolean isReloginError(int statusCode) {

        for (int errorCode : RELOGIN_ERRORS)
            if (errorCode == statusCode)
                return true;

        return false;
    }

    private static boolean isReOnBoardingError(int statusCode) {

        for (int errorCode : REONBOARDING_ERRORS)
            if (errorCode == statusCode)
                return true;

        return false;
    }
}
