package grocery.shopping.list.capitan.ui;

import com.ixnoria.context.api.AcxServiceManager;

import java.lang.reflect.Field;

import grocery.shopping.list.capitan.backend.database.Syncotron;
import grocery.shopping.list.capitan.backend.rest.Session;

/**
 * Robolectric keeps static state between the applications it starts in one JVM; the app's
 * process-wide singletons (the sync engine bound to the old application, the session, the context
 * SDK) are forgotten so that the next application starts as a new process would.
 */
public final class NextApp {

    private NextApp() {
    }

    public static void forgetPrevious() throws Exception {
        AcxServiceManager.terminate();
        clear(Syncotron.class);
        clear(Session.class);
    }

    private static void clear(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
