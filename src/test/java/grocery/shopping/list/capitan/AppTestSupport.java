package grocery.shopping.list.capitan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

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
        fail("timed out waiting until " + what);
    }
}
