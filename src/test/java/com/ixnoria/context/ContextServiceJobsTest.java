package com.ixnoria.context;

import static com.ixnoria.context.SdkTestSupport.API_KEY;
import static com.ixnoria.context.SdkTestSupport.APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.AcxUserStayManager;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.core.AcxCoreService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import localserver.context.ContextServer;

/** The running context service, started and used the way IxnoriaInitializer does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.ixnoria.context")
public class ContextServiceJobsTest {

    private ContextServer server;
    private Application app;
    private String uid;
    private LocationManager locations;
    private final List<String> potentialStays = new ArrayList<>();
    private final List<AcxUserStay> userStays = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        server = SdkTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AcxServiceManager.initialize(app, APP_ID, API_KEY);
        SdkTestSupport.Result<String> created = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().createUser(created);
        uid = created.await().value;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What IxnoriaInitializer.startService does, then the service that the start asked for. */
    private AcxCoreService startContextService() throws Exception {
        AcxServiceManager sdk = AcxServiceManager.getInstance();
        sdk.getUserStayManager().requestUserStayUpdates(new AcxUserStayManager.AcxUserStayCallback() {
            @Override
            public void onUserStayUpdate(AcxUserStay stay) {
                userStays.add(stay);
            }
        });
        sdk.getLocationManager().requestPotentialUserStayUpdates(new AcxLocationManager.AcxPotentialUserStayCallback() {
            @Override
            public void onArrival(double lat, double lng) {
                potentialStays.add(String.format("A %.4f %.4f", lat, lng));
            }

            @Override
            public void onDeparture(double lat, double lng) {
                potentialStays.add(String.format("D %.4f %.4f", lat, lng));
            }
        });
        sdk.startContextService();
        Intent started = SdkTestSupport.awaitStartedService(app);
        assertEquals(AcxCoreService.class.getName(), started.getComponent().getClassName());
        ServiceController<AcxCoreService> controller = Robolectric.buildService(AcxCoreService.class, started);
        service = controller.create().startCommand(0, 1).get();
        serviceController = controller;
        return service;
    }

    private AcxCoreService service;
    private ServiceController<AcxCoreService> serviceController;

    @Test
    public void startAndStopContextService() throws Exception {
        AcxCoreService service = startContextService();
        SdkTestSupport.drainHttp();

        assertTrue(AcxServiceManager.getInstance().isContextServiceOn());
        assertEquals("start_monitoring", server.findUser(uid).devices
                .get(AcxServiceManager.getInstance().getDeviceId()).getString("sdk_lifecycle"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(service.isAlarmOn());
        assertNotNull(service.taskRunner);

        AcxServiceManager.getInstance().stopContextService();
        SdkTestSupport.awaitStoppedService(app);
        SdkTestSupport.drainHttp();

        assertFalse(AcxServiceManager.getInstance().isContextServiceOn());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse(service.isAlarmOn());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("stop_monitoring", server.findUser(uid).devices
                .get(AcxServiceManager.getInstance().getDeviceId()).getString("sdk_lifecycle"));
    }
}
