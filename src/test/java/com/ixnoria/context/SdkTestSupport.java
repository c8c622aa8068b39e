package com.ixnoria.context;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.internal.HttpConnectionManager;
import com.ixnoria.context.internal.RawDataManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.context.ContextServer;

import org.robolectric.internal.bytecode.RobolectricInternals;

/** Starts the local server, points the SDK at it and clears the SDK singletons between tests. */
final class SdkTestSupport {

    static final int APP_ID = 495;
    /**
     * The local server registers this key through addApp, so signatures made with it are accepted.
     */
    static final String API_KEY = "YOUR_IXNORIA_API_KEY";

    /** Starts a new server and points the SDK's host C at it (the enum copied the host when it loaded), both ways. */
    @SuppressWarnings("unchecked")
    static ContextServer startServer() throws Exception {
        ContextServer server = new ContextServer().addApp(APP_ID, API_KEY);
        String url = server.start();
        // Host C is redirected in three places: the hostC field, C's baseUrl field, and the map
        // that looks up a domain by URL.
        AcxDomain.DomainUrls.hostC = url;
        Field baseUrl = AcxDomain.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(AcxDomain.C, url);
        Field byUrl = AcxDomain.class.getDeclaredField("domainsByUrl");
        byUrl.setAccessible(true);
        ((java.util.Map<String, AcxDomain>) byUrl.get(null)).put(url, AcxDomain.C);
        return server;
    }

    /**
     * Runs the static initializers of the SDK's classes again (they are instrumented), so that each
     * test starts with no singletons, flags or detector state left from another test.
     */
    static void resetSdk() throws Exception {
        try {
            // This stops the raw-data thread, and it throws if that thread was never started.
            RawDataManager.stop();
        } catch (RuntimeException e) {
            // not started
        }
        // The stand-in's broadcasts would otherwise still reach an earlier test's managers.
        set(LocalBroadcastManager.class, "instance", null);
        // Two levels above RawDataManager.class is the com/ixnoria/context class directory, which
        // matches the package passed in.
        File root = new File(RawDataManager.class.getResource("RawDataManager.class").toURI()).getParentFile().getParentFile();
        resetClasses(root, "com.ixnoria.context");
    }

    private static void resetClasses(File dir, String pkg) throws Exception {
        for (File file : dir.listFiles()) {
            String name = file.getName();
            if (file.isDirectory()) {
                resetClasses(file, pkg + "." + name);
            } else if (name.endsWith(".class")) {
                Class<?> type = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
                // Enums and interfaces keep their state, so a domain's baseUrl lasts between tests
                // until startServer sets it again.
                if (type.isEnum() || type.isInterface()) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // Final fields cannot be reset, and synthetic fields are left alone.
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        // Fields are set to zero, false or null first, so classes without a static
                        // initializer also lose their state.
                        field.set(null, defaultValue(field.getType()));
                    }
                }
                if (hasStaticInitializer(type)) {
                    RobolectricInternals.performStaticInitialization(type);
                }
            }
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        // An element of a new one-element array is the zero of that primitive type, for example 0L
        // or 0.0f.
        return type == boolean.class ? (Object) false : java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
    }

    private static boolean hasStaticInitializer(Class<?> type) {
        for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
            // Robolectric's instrumentation moves a class's static initializer into this method so
            // it can be run again.
            if (method.getName().equals("__staticInitializer__")) {
                return true;
            }
        }
        return false;
    }

    static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(Object owner, String field) throws Exception {
        // Only the owner's own class is searched, not its superclasses.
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

    /** Waits for the start request that the SDK sends from its own thread. */
    static Intent awaitStartedService(Application app) throws InterruptedException {
        // 2000 tries of 5 ms each give about 10 s before the test fails.
        for (int i = 0; i < 2000; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no service started");
    }

    /** Waits for the stop request that the SDK sends from its own thread. */
    static Intent awaitStoppedService(Application app) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            Intent intent = shadowOf(app).getNextStoppedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no service stopped");
    }

    /** A server callback whose result a test can wait for. */
    static final class Result<T> implements AcxServiceManager.AcxServerCallback<T> {
        /**
         * The latch counts only one callback. A later callback still overwrites value or error.
         */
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
            // The wait gives up after 20 s and fails with "no callback".
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }
}
