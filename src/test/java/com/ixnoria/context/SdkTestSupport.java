package com.ixnoria.context;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.internal.HttpConnectionManager;
import com.ixnoria.context.internal.RawDataManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.context.ContextServer;

/** Starts the local server, points the SDK at it and clears the SDK singletons between tests. */
final class SdkTestSupport {

    static final int APP_ID = 495;
    static final String API_KEY = "YOUR_IXNORIA_API_KEY";

    /** Starts a new server and points the SDK's host C at it (the enum copied the host when it loaded). */
    static ContextServer startServer() throws Exception {
        ContextServer server = new ContextServer().addApp(APP_ID, API_KEY);
        String url = server.start();
        AcxDomain.DomainUrls.hostC = url;
        Field baseUrl = AcxDomain.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(AcxDomain.C, url);
        return server;
    }

    /** Forgets every SDK singleton, so that each test starts from a new application. */
    static void resetSdk() throws Exception {
        try {
            RawDataManager.stop();
        } catch (RuntimeException e) {
            // not started
        }
        AcxServiceManager.terminate();
        String[] classes = {"CoreServiceManager", "PreferenceStore", "AccountManager2", "HttpConnectionManager",
                "ArrivalManager", "PersonalPlaces", "IntentSender", "StayDetector", "WifiContextManager",
                "WifiScanManager", "MotionSensor", "CellManager", "DeviceMonitor", "ConnectivityMonitor2",
                "RawDataManager", "PrefKeyEncrypter"};
        for (String name : classes) {
            set(Class.forName("com.ixnoria.context.internal." + name), "instance", null);
        }
        set(Class.forName("com.ixnoria.context.internal.DeviceSync"), "appContext", null);
    }

    static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Waits until the SDK's HTTP thread has handled every request queued so far. */
    static void drainHttp() throws Exception {
        Object thread = get(HttpConnectionManager.getInstance(), "handlerThread");
        Handler handler = (Handler) get(thread, "handler");
        idle(handler.getLooper());
    }

    static void idle(Looper looper) {
        shadowOf(looper).idle();
    }

    /** A server callback whose result a test can wait for. */
    static final class Result<T> implements AcxServiceManager.AcxServerCallback<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        T value;
        AcxError error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done.countDown();
        }

        @Override
        public void onError(AcxError e) {
            error = e;
            done.countDown();
        }

        Result<T> await() throws InterruptedException {
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }
}
