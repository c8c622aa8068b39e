package grocery.shopping.list.capitan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import grocery.shopping.list.capitan.backend.database.Syncotron;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.rest.Session;

import localserver.app.AppServer;
import localserver.context.ContextServer;

/**
 * Runs the two server replacements once for the test JVM and points the app and its SDK at them
 * through their settings, before the application starts.
 */
public final class AppTestSupport {

    public static final int IXNORIA_APP_ID = 495;
    public static final String IXNORIA_API_KEY = "YOUR_IXNORIA_API_KEY";

    public static AppServer appServer;
    public static ContextServer contextServer;

    private AppTestSupport() {
    }

    public static synchronized void startServers() throws Exception {
        if (appServer == null) {
            appServer = new AppServer();
            System.setProperty("capitan.api.endpoint", appServer.start());
            contextServer = new ContextServer().addApp(IXNORIA_APP_ID, IXNORIA_API_KEY);
            System.setProperty("ixnoria.context.host", contextServer.start());
        }
    }

    /**
     * Forgets the app's process-wide singletons (the sync engine bound to an earlier application,
     * the session, the context SDK), as a new process would.
     */
    static void resetApp() {
        try {
            for (Class<?> type : new Class<?>[]{Syncotron.class, Session.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Method resetSdk = Class.forName("com.ixnoria.context.SdkTestSupport").getDeclaredMethod("resetSdk");
            resetSdk.setAccessible(true);
            resetSdk.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the first start's setup and login are done and the queue is empty.
     */
    public static void awaitSynced() throws Exception {
        await("the queue is sent", () -> Session.getInstance().isUserLoggedIn() && Event.loadFirst() == null);
    }

    /**
     * Lets the main looper and the app's own threads run until the condition holds.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        StringBuilder queue = new StringBuilder();
        for (Event event : Event.loadAll()) {
            queue.append(' ').append(event.action).append(' ').append(event.endpoint).append(';');
        }
        fail("timed out waiting until " + what + "; queue:" + queue + " logged in: " + Session.getInstance().isUserLoggedIn());
    }
}
