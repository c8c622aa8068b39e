// Stand-in for Facebook deferred app links (ad attribution service, not rebuilt): there is never a deferred link.
package com.facebook.applinks;

import android.content.Context;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        // Calls back at once on the caller's thread, unlike Facebook's SDK, which fetches in the
        // background.
        handler.onDeferredAppLinkDataFetched(null);
    }
}
