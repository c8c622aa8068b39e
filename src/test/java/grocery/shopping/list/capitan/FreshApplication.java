package grocery.shopping.list.capitan;

/**
 * The application as each test starts it: Robolectric keeps static state between the applications
 * it starts in one JVM, so the singletons of an earlier one are dropped before it starts and after
 * it ends, as a new process would have none (set in robolectric.properties).
 */
public class FreshApplication extends CapitanApplication {

    @Override
    public void onCreate() {
        // Resetting before super.onCreate lets this application build every singleton afresh.
        AppTestSupport.resetApp();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // Sync threads are drained first, so none is still running when the singletons are
        // dropped.
        AppTestSupport.awaitSyncIdle();
        try {
            super.onTerminate();
        } finally {
            // In finally, so the next application starts clean even if termination throws.
            AppTestSupport.resetApp();
        }
    }
}
