package grocery.shopping.list.capitan.ui;

import com.ixnoria.context.api.AcxServiceManager;

import java.lang.reflect.Field;

import grocery.shopping.list.capitan.CapitanApplication;

/**
 * The application started anew for each test: the singletons of an earlier application (which
 * Robolectric keeps in the same class loader) are dropped before it starts and after it ends, so
 * that the next test class's application can start too.
 */
public class FreshApplication extends CapitanApplication {

    @Override
    public void onCreate() {
        dropSingletons();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        try {
            super.onTerminate();
        } finally {
            dropSingletons();
        }
    }

    private static void dropSingletons() {
        try {
            try {
                Class.forName("com.ixnoria.context.internal.RawDataManager").getMethod("stop").invoke(null);
            } catch (ReflectiveOperationException e) {
                // not started
            }
            AcxServiceManager.terminate();
            String[] sdk = {"CoreServiceManager", "PreferenceStore", "AccountManager2", "HttpConnectionManager",
                    "ArrivalManager", "PersonalPlaces", "IntentSender", "StayDetector", "WifiContextManager",
                    "WifiScanManager", "MotionSensor", "CellManager", "DeviceMonitor", "ConnectivityMonitor2",
                    "RawDataManager", "PrefKeyEncrypter"};
            for (String name : sdk) {
                clear("com.ixnoria.context.internal." + name, "instance");
            }
            clear("com.ixnoria.context.internal.DeviceSync", "appContext");
            clear("grocery.shopping.list.capitan.backend.database.Syncotron", "instance");
            clear("grocery.shopping.list.capitan.backend.rest.Session", "instance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(String type, String field) throws ReflectiveOperationException {
        Field f = Class.forName(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
