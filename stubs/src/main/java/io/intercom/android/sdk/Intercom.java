// Stand-in for Intercom (customer messaging service, not rebuilt): does nothing.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;
import io.intercom.android.sdk.preview.IntercomPreviewPosition;

public class Intercom {
    private static final Intercom CLIENT = new Intercom();

    /**
     * Does nothing here, unlike Intercom, which sets up its messenger.
     */
    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return CLIENT;
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    public void reset() {
    }

    public void setPreviewPosition(IntercomPreviewPosition position) {
    }

    public void displayMessageComposer() {
    }
}
