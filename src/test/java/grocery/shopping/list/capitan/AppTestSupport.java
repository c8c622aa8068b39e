package grocery.shopping.list.capitan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnoria.context.api.AcxServiceManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.robolectric.RuntimeEnvironment;

import grocery.shopping.list.capitan.backend.database.Syncotron;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.rest.Session;
import grocery.shopping.list.capitan.ui.widget.CapitanWidget;

import localserver.app.AppServer;
import localserver.context.ContextServer;

/**
 * Runs the two server replacements once for the test JVM and points the app and its SDK at them
 * through their settings, before the application starts.
 */
public final class AppTestSupport {

    /**
     * The context server is registered with this id and key pair in startServers.
     */
    public static final int IXNORIA_APP_ID = 495;
    public static final String IXNORIA_API_KEY = "YOUR_IXNORIA_API_KEY";

    public static AppServer appServer;
    public static ContextServer contextServer;

    private AppTestSupport() {
    }

    /**
     * Several test classes call this, so it is synchronized and starts the servers only once per
     * JVM. Both properties are set before any application reads them.
     */
    public static synchronized void startServers() throws Exception {
        if (appServer == null) {
            appServer = new AppServer();
            // The address returned by start() becomes the endpoint the app reads from this
            // property.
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
        // The SDK's raw-data work is stopped while its instance is still set. The singleton fields
        // are cleared afterwards.
        try {
            try {
                Class.forName("com.ixnoria.context.internal.RawDataManager").getMethod("stop").invoke(null);
            } catch (ReflectiveOperationException e) {
                // not started
            }
            AcxServiceManager.terminate();
            // Each of these classes holds a static field named instance. A renamed class or field
            // ends the reset with an IllegalStateException instead of being skipped.
            String[] sdk = {"CoreServiceManager", "PreferenceStore", "UserAccountManager", "HttpConnectionManager",
                    "ArrivalManager", "PersonalPlaces", "IntentSender", "StayDetector", "WifiContextManager",
                    "WifiScanManager", "MotionSensor", "CellManager", "DeviceMonitor", "ClientConnectionState",
                    "RawDataManager", "PrefKeyEncrypter"};
            for (String name : sdk) {
                clear(Class.forName("com.ixnoria.context.internal." + name), "instance");
            }
            // This class keeps the application context in a differently named field.
            clear(Class.forName("com.ixnoria.context.internal.DeviceSync"), "appContext");
            clear(Syncotron.class, "instance");
            clear(Session.class, "instance");
            clear(CapitanWidget.class, "observer");
            // The support broadcast manager is also cached per process, and it would keep
            // delivering to the earlier application's receivers.
            clear(LocalBroadcastManager.class, "instance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a content observer made by this class still watches the URI. */
    public static boolean watchedBy(Uri uri, Class<?> owner) {
        for (ContentObserver observer : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(uri)) {
            // An observer counts only if it is declared inside owner, as an inner or anonymous
            // class. A top-level observer has no enclosing class and never matches.
            if (observer.getClass().getEnclosingClass() == owner) {
                return true;
            }
        }
        return false;
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Only static, non-final fields can be cleared this way; for others, set throws.
        f.set(null, null);
    }

    /**
     * Waits, for half a minute at most, until the sync engine sends nothing, so that no thread of
     * an ending application works on the next one's data.
     */
    static void awaitSyncIdle() {
        try {
            Field instance = Syncotron.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Object syncotron = instance.get(null);
            if (syncotron == null) {
                return;
            }
            Field mutexField = Syncotron.class.getDeclaredField("mutex");
            mutexField.setAccessible(true);
            Semaphore mutex = (Semaphore) mutexField.get(syncotron);
            // After 30 seconds it gives up and returns without failing, so a stuck sync can still
            // reach the next application.
            long deadline = System.currentTimeMillis() + 30_000;
            // The engine counts as busy while its permit is taken or another thread is queued for
            // it.
            while ((mutex.availablePermits() == 0 || mutex.hasQueuedThreads()) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the first start's setup and login are done and the queue is empty.
     */
    public static void awaitSynced() throws Exception {
        // Both conditions are needed: an empty queue before login would also satisfy the second
        // one alone.
        await("the queue is sent", () -> Session.getInstance().isUserLoggedIn() && Event.loadFirst() == null);
    }

    /**
     * Lets the main looper and the app's own threads run until the condition holds.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper each round runs the posted callbacks. The app's background
            // threads progress during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // On timeout, the failure lists each event still queued, with its action and endpoint.
        StringBuilder queue = new StringBuilder();
        for (Event event : Event.loadAll()) {
            queue.append(' ').append(event.action).append(' ').append(event.endpoint).append(';');
        }
        fail("timed out waiting until " + what + "; queue:" + queue + " logged in: " + Session.getInstance().isUserLoggedIn());
    }
}
