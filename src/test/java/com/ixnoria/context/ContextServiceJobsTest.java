/*
 * Tests the SDK's running context service under Robolectric against a local ContextServer. setUp
 * creates and signs in a user; each test then starts the service as the app would, feeds simulated
 * location fixes, advances the shadow clock, and checks what reached the server, the registered
 * callbacks and the broadcasts. Time moves only through idle, which also runs the SDK's worker and
 * raw-data loopers; idle reads the service's worker thread, so it can only be called once the
 * service field is set. Arrival and departure events and user stays are collected into list
 * fields, and the tests compare those lists.
 */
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
import com.ixnoria.context.internal.BatteryMonitor;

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
import org.robolectric.shadows.ShadowApplication;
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
    /**
     * Each entry is "A" or "D" followed by latitude and longitude to four places, so an arrival at
     * -33.875, 151.25 is stored as "A -33.8750 151.2500".
     */
    private final List<String> potentialStays = new ArrayList<>();
    private final List<AcxUserStay> userStays = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        // The shadow clock is set to a fixed value so fix times and the stay-list window are the
        // same in every run.
        android.os.SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        server = SdkTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and both providers enabled, so the service can
        // register for location updates, as startAndStopContextService checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AcxServiceManager.initialize(app, APP_ID, API_KEY);
        SdkTestSupport.Result<String> created = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().createUser(created);
        // The new user's id is used throughout to find this user's records on the server.
        uid = created.await().value;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What IxnoriaInitializer.startService does, then the service that the start asked for. */
    private AcxCoreService startContextService() throws Exception {
        AcxServiceManager sdk = AcxServiceManager.getInstance();
        // The callbacks are registered before the start, so they are in place for the service's
        // first events.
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
        // Robolectric only records the start request, so the service is built from that Intent and
        // its create and startCommand are run here.
        Intent started = SdkTestSupport.awaitStartedService(app);
        assertEquals(AcxCoreService.class.getName(), started.getComponent().getClassName());
        ServiceController<AcxCoreService> controller = Robolectric.buildService(AcxCoreService.class, started);
        // The service is stored because idle reaches its worker thread; the controller is kept so
        // reboot and restart tests can destroy it.
        service = controller.create().startCommand(0, 1).get();
        serviceController = controller;
        // A single zero-length pass lets the work posted at start run.
        idle(Duration.ZERO);
        return service;
    }

    private AcxCoreService service;
    private ServiceController<AcxCoreService> serviceController;

    @Test
    public void startAndStopContextService() throws Exception {
        AcxCoreService service = startContextService();
        // Draining lets the lifecycle update reach the server before it is read below.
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
        // The test waits for the stop request before checking that the location listeners, the
        // alarm and the battery receiver were removed.
        SdkTestSupport.awaitStoppedService(app);
        SdkTestSupport.drainHttp();

        assertFalse(AcxServiceManager.getInstance().isContextServiceOn());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse(service.isAlarmOn());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // Any receiver whose class is nested in BatteryMonitor and is still registered would mean
        // the service left it behind.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.broadcastReceiver != null
                    && receiver.broadcastReceiver.getClass().getEnclosingClass() == BatteryMonitor.class);
        }
        assertEquals("stop_monitoring", server.findUser(uid).devices
                .get(AcxServiceManager.getInstance().getDeviceId()).getString("sdk_lifecycle"));
    }

    /** A fix from the location provider, then the worker and raw-data threads are left idle. */
    private void fix(String provider, double lat, double lng) throws Exception {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20f);
        // The fix is stamped with the shadow clock's time, so the SDK sees it as current.
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        idle(Duration.ZERO);
    }

    /**
     * Lets time pass on Robolectric's clock in steps (10 s unless given), with the SDK's worker and raw-data
     * threads catching up after each step, so that they see each tick at its own time.
     */
    private void idle(Duration duration) throws Exception {
        // The default step is 10 seconds.
        idle(duration, Duration.ofSeconds(10));
    }

    private void idle(Duration duration, Duration maxStep) throws Exception {
        Duration left = duration;
        // A do-while loop runs at least one pass, so idle(Duration.ZERO) still idles every looper
        // once.
        do {
            // For example, idle(25 s) advances in steps of 10, 10 and 5 seconds.
            Duration step = left.compareTo(maxStep) > 0 ? maxStep : left;
            shadowOf(Looper.getMainLooper()).idleFor(step);
            left = left.minus(step);
            // Reflection reads the private handler of the service's workerThread and of
            // RawDataManager's thread, then idles their loopers.
            SdkTestSupport.idle(((android.os.Handler) SdkTestSupport.get(SdkTestSupport.get(service, "workerThread"), "handler")).getLooper());
            SdkTestSupport.idle(((android.os.Handler) SdkTestSupport.get(SdkTestSupport.get(
                    com.ixnoria.context.internal.RawDataManager.getInstance(), "thread"), "handler")).getLooper());
            // The main looper is idled again to run anything those threads posted back to it.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!left.isZero());
    }

    /**
     * The server keeps latitudes as integers in millionths of a degree, so 48.875 is stored as
     * 48875000.
     */
    private List<Integer> uploadedLatitudesE6() throws Exception {
        List<Integer> lats = new ArrayList<>();
        for (org.json.JSONObject row : server.findUser(uid).rawRows) {
            lats.add(row.getInt("latE6"));
        }
        return lats;
    }

    @Test
    public void locationsAreUploadedAndKeptWhenUploadFails() throws Exception {
        startContextService();
        for (int i = 0; i < 3; i++) {
            // The latitudes are 52, 52.125 and 52.25, which are 52000000, 52125000 and 52250000 in
            // millionths, with 5 s between fixes.
            fix(LocationManager.NETWORK_PROVIDER, 52 + i / 8.0, 4.25);
            idle(Duration.ofSeconds(5));
        }

        server.setAvailable(false);
        SdkTestSupport.Result<Void> failed = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().uploadContextData(failed);
        // The failed upload must leave the server with no rows, and the retry below must still
        // send all three, which shows that rows are kept after a failure.
        assertNotNull(failed.await().error);
        assertTrue(server.findUser(uid).rawRows.isEmpty());

        idle(Duration.ofSeconds(5));
        server.setAvailable(true);
        SdkTestSupport.Result<Void> uploaded = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().uploadContextData(uploaded);
        assertNull(uploaded.await().error);
        // containsAll allows rows that arrive through other uploads in the meantime.
        assertTrue(uploadedLatitudesE6().toString(), uploadedLatitudesE6().containsAll(List.of(52000000, 52125000, 52250000)));
    }

    @Test
    public void periodicTaskUploadsRecordedLocations() throws Exception {
        startContextService();
        fix(LocationManager.NETWORK_PROVIDER, 48.875, 2.375);
        // The first fix must be uploaded within three minutes.
        idle(Duration.ofMinutes(3));
        assertTrue(uploadedLatitudesE6().contains(48875000));

        fix(LocationManager.NETWORK_PROVIDER, 48.5, 2.375);
        idle(Duration.ofMinutes(10));
        // The second fix is not uploaded within the next ten minutes, but it is within the forty
        // after that.
        assertFalse(uploadedLatitudesE6().contains(48500000));

        idle(Duration.ofMinutes(40));
        assertTrue(uploadedLatitudesE6().contains(48500000));
    }

    /** Network fixes at one point, 30 s apart. */
    private void stayAt(double lat, double lng, int fixes) throws Exception {
        for (int i = 0; i < fixes; i++) {
            fix(LocationManager.NETWORK_PROVIDER, lat, lng);
            idle(Duration.ofSeconds(30));
        }
    }

    private List<Integer> potentialStayIntents() {
        List<Integer> types = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ixnoria.context.intent.action.POTENTIAL_USERSTAY".equals(intent.getAction())) {
                // An intent without the extra is recorded as -1.
                types.add(intent.getIntExtra("com.ixnoria.context.intent.extra.POTENTIAL_USERSTAY_EVENT_TYPE", -1));
            }
        }
        return types;
    }

    @Test
    public void stayingThenLeavingGivesArrivalThenDeparture() throws Exception {
        startContextService();
        stayAt(-33.875, 151.25, 3);
        // Three fixes 30 s apart bring no arrival yet; after three more, exactly one arrival is
        // reported.
        assertTrue(potentialStays.isEmpty());

        stayAt(-33.875, 151.25, 3);
        assertEquals(List.of("A -33.8750 151.2500"), potentialStays);

        // Four fixes at another latitude give the departure, which is reported at the coordinates
        // of the first point.
        stayAt(-33.75, 151.25, 4);
        assertEquals(List.of("A -33.8750 151.2500", "D -33.8750 151.2500"), potentialStays);
        // The broadcast event types follow the callbacks: 0 for the arrival, then 1 for the
        // departure.
        assertEquals(List.of(0, 1), potentialStayIntents());
    }

    @Test
    public void stayOnTheServerReachesUserStayCallback() throws Exception {
        // The place lies close to where the stay will be, so it should be the stay's top
        // candidate.
        server.addPlace("Harbour Cafe", "food", -33.8752, 151.2501);
        startContextService();
        stayAt(-33.875, 151.25, 12);
        assertEquals(List.of("A -33.8750 151.2500"), potentialStays);
        SdkTestSupport.drainHttp();

        SdkTestSupport.Result<Void> uploaded = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().uploadContextData(uploaded);
        assertNull(uploaded.await().error);
        // The upload is followed by a zero pass, 61 s of time and an HTTP drain, which together
        // let the server's stay reach the callback.
        idle(Duration.ZERO);
        idle(Duration.ofSeconds(61));
        SdkTestSupport.drainHttp();

        assertEquals(1, userStays.size());
        AcxUserStay stay = userStays.get(0);
        assertEquals(-33.875, stay.getLatitude(), 1e-4);
        assertEquals(151.25, stay.getLongitude(), 1e-4);
        assertEquals("Harbour Cafe", stay.getTopCandidatePlaceList().get(0).getName());
        // The callback's stay carries the id the server gave that stay.
        assertEquals(server.findUser(uid).stays.get(0).id, stay.getId());
        int userStayIntents = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ixnoria.context.intent.action.USERSTAY".equals(intent.getAction())) {
                userStayIntents++;
            }
        }
        // Exactly one USERSTAY broadcast accompanies the single callback.
        assertEquals(1, userStayIntents);
    }

    /** Uploads through the app's call and returns the stays the SDK then lists for the last day. */
    private List<AcxUserStay> uploadAndListStays() throws Exception {
        SdkTestSupport.Result<Void> uploaded = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().uploadContextData(uploaded);
        assertNull(uploaded.await().error);
        return listStays();
    }

    private List<AcxUserStay> listStays() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        SdkTestSupport.Result<List<AcxUserStay>> listed = new SdkTestSupport.Result<>();
        // The window is the 86400000 ms, or 24 hours, that end at the shadow clock's current time.
        AcxServiceManager.getInstance().getUserStayManager().fetchUserStayList(now - 86400000L, now, listed);
        return listed.await().value;
    }

    @Test
    public void userStayQueriesReachTheServer() throws Exception {
        ContextServer.Place cafe = server.addPlace("Harbour Cafe", "food", -33.8752, 151.2501);
        ContextServer.Place shop = server.addPlace("Corner Shop", "shopping", -33.8745, 151.2503);
        startContextService();
        stayAt(-33.875, 151.25, 12);
        List<AcxUserStay> stays = uploadAndListStays();
        assertEquals(1, stays.size());
        long stayId = stays.get(0).getId();
        AcxUserStayManager manager = AcxServiceManager.getInstance().getUserStayManager();

        SdkTestSupport.Result<List<com.ixnoria.context.api.model.AcxPlace>> candidates = new SdkTestSupport.Result<>();
        manager.fetchUserStayFullCandidatePlaceList(stayId, candidates);
        // The cafe, which is nearer the stay, comes first among the two candidates.
        assertEquals(cafe.id, candidates.await().value.get(0).getId());
        assertEquals(2, candidates.value.size());

        SdkTestSupport.Result<AcxUserStay> corrected = new SdkTestSupport.Result<>();
        // Correcting to a known place selects it on the server; the overload below creates a
        // personal place from a name, address and coordinates.
        manager.correctUserStay(stayId, shop.id, corrected);
        assertEquals("Corner Shop", corrected.await().value.getSelectedPlace().getName());
        assertEquals(shop, server.findUser(uid).stays.get(0).selected);

        SdkTestSupport.Result<AcxUserStay> personal = new SdkTestSupport.Result<>();
        manager.correctUserStay(stayId, "Home", "1 Quay St", -33.875, 151.25, personal);
        assertEquals("Home", personal.await().value.getSelectedPlace().getName());
        assertEquals("Home", server.findUser(uid).personalPlaces.get(0).name);

        SdkTestSupport.Result<Void> deleted = new SdkTestSupport.Result<>();
        manager.deleteUserStay(stayId, deleted);
        assertNull(deleted.await().error);
        // After deletion, the last-day list is empty.
        assertTrue(listStays().isEmpty());
    }

    @Test
    public void placeQueriesReachTheServer() throws Exception {
        server.addPlace("Harbour Cafe", "food", -33.8752, 151.2501);
        server.addPlace("Office Tower", "work", -33.8601, 151.2102);
        startContextService();
        // Fourteen fixes at the cafe and then twelve at the office yield two separate stays.
        stayAt(-33.875, 151.25, 14);
        stayAt(-33.86, 151.21, 12);
        assertEquals(2, uploadAndListStays().size());
        com.ixnoria.context.api.AcxPlaceManager places = AcxServiceManager.getInstance().getPlaceManager();

        SdkTestSupport.Result<List<com.ixnoria.context.api.model.AcxPlaceStatistics>> top = new SdkTestSupport.Result<>();
        places.fetchTopStayedPlaceStatisticsList(top);
        assertEquals(2, top.await().value.size());
        // Each place has one stay, so the first statistic counts one.
        assertEquals(1, top.value.get(0).getUserStayCount());

        SdkTestSupport.Result<List<com.ixnoria.context.api.model.AcxImportantPlaceSuggestion>> pending = new SdkTestSupport.Result<>();
        places.fetchPendingImportantPlaceSuggestionList(pending);
        assertEquals(2, pending.await().value.size());
        com.ixnoria.context.api.model.AcxImportantPlaceSuggestion home = pending.value.get(0);
        assertEquals("Harbour Cafe", home.getPlace().getName());

        SdkTestSupport.Result<com.ixnoria.context.api.model.AcxImportantPlaceSuggestion> accepted = new SdkTestSupport.Result<>();
        // Accepting with a custom name makes "My flat" the home; the second suggestion is
        // rejected, so no workplace is set.
        places.acceptImportantPlaceSuggestion(home, "My flat", accepted);
        assertEquals(com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionState.ACCEPTED,
                accepted.await().value.getState());
        SdkTestSupport.Result<com.ixnoria.context.api.model.AcxImportantPlaceSuggestion> rejected = new SdkTestSupport.Result<>();
        places.rejectImportantPlaceSuggestion(pending.value.get(1), rejected);
        assertEquals(com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionState.REJECTED,
                rejected.await().value.getState());

        SdkTestSupport.Result<com.ixnoria.context.api.model.AcxImportantPlaces> important = new SdkTestSupport.Result<>();
        places.fetchImportantPlaces(important);
        assertEquals("My flat", important.await().value.getHome().getName());
        assertNull(important.value.getWorkplace());
        SdkTestSupport.Result<List<com.ixnoria.context.api.model.AcxImportantPlaceSuggestion>> none = new SdkTestSupport.Result<>();
        places.fetchPendingImportantPlaceSuggestionList(none);
        // Once both suggestions are answered, none remain pending.
        assertTrue(none.await().value.isEmpty());
    }

    /** Network fixes at one point, 20 s apart. */
    private void walkTo(double lat, double lng, int fixes) throws Exception {
        for (int i = 0; i < fixes; i++) {
            fix(LocationManager.NETWORK_PROVIDER, lat, lng);
            idle(Duration.ofSeconds(20));
        }
    }

    @Test
    public void personalPlaceIsSyncedDailyAndShortensArrival() throws Exception {
        startContextService();
        stayAt(-33.875, 151.25, 12);
        long stayId = uploadAndListStays().get(0).getId();
        SdkTestSupport.Result<AcxUserStay> personal = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().getUserStayManager()
                .correctUserStay(stayId, "Home", "1 Quay St", -33.875, 151.25, personal);
        assertNull(personal.await().error);

        // Moving 25 hours in 30-minute steps takes 50 passes instead of the 9000 that 10-second
        // steps would need.
        idle(Duration.ofHours(25), Duration.ofMinutes(30));
        SdkTestSupport.drainHttp();
        stayAt(-33.86, 151.21, 3);
        // Leaving for the office gives a departure from the personal place.
        assertEquals("D -33.8750 151.2500", potentialStays.get(potentialStays.size() - 1));

        // Eight fixes 20 s apart, 160 s in all, must bring back the arrival at the personal place.
        walkTo(-33.875, 151.25, 8);
        assertEquals("A -33.8750 151.2500", potentialStays.get(potentialStays.size() - 1));
    }

    /** A restart of the phone: only what the SDK stored survives, then the boot broadcast comes. */
    private void reboot() throws Exception {
        // The controller is null when the test never started the service, as in
        // bootDoesNothingForASignedOutUser.
        if (serviceController != null) {
            serviceController.destroy();
        }
        SdkTestSupport.resetSdk();
        // The boot broadcast is delivered straight to the SDK's receiver after the in-memory state
        // has been reset.
        new com.ixnoria.context.core.AcxBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootRestartsTheServiceOfASignedInUser() throws Exception {
        startContextService();
        reboot();

        Intent restarted = SdkTestSupport.awaitStartedService(app);
        // The service field is replaced so idle drives the new worker thread and not the destroyed
        // one.
        service = Robolectric.buildService(AcxCoreService.class, restarted).create().startCommand(0, 1).get();
        idle(Duration.ZERO);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        fix(LocationManager.NETWORK_PROVIDER, 48.875, 2.375);
        idle(Duration.ofMinutes(3));
        assertTrue(uploadedLatitudesE6().contains(48875000));
    }

    @Test
    public void bootDoesNothingForASignedOutUser() throws Exception {
        AcxServiceManager.getInstance().signOut();
        SdkTestSupport.drainHttp();
        reboot();

        // A signed-out user's boot must queue no service start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void arrivalUploadAlarmRunsAnUpload() throws Exception {
        startContextService();
        stayAt(-33.875, 151.25, 6);
        fix(LocationManager.NETWORK_PROVIDER, -33.875, 151.25);
        // The row count before the alarm fires is the baseline for the final check.
        int uploaded = server.findUser(uid).rawRows.size();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm uploadAlarm = null;
        // The loop keeps the last scheduled alarm whose PendingIntent is a broadcast.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).isBroadcastIntent()) {
                uploadAlarm = alarm;
            }
        }
        assertNotNull(uploadAlarm);
        shadowOf(alarms).fireAlarm(uploadAlarm);
        // The zero pass runs the work the fired alarm started.
        idle(Duration.ZERO);

        assertTrue(server.findUser(uid).rawRows.size() > uploaded);
    }

    @Test
    public void restartKeepsTheServiceOnAndItsCallbacks() throws Exception {
        startContextService();
        // The old service is destroyed, then the SDK is stopped and started again; the test then
        // awaits the stop request before the new start request.
        serviceController.destroy();
        AcxServiceManager.getInstance().stopContextService();
        AcxServiceManager.getInstance().startContextService();

        SdkTestSupport.awaitStoppedService(app);
        Intent restarted = SdkTestSupport.awaitStartedService(app);
        assertTrue(AcxServiceManager.getInstance().isContextServiceOn());
        service = Robolectric.buildService(AcxCoreService.class, restarted).create().startCommand(0, 1).get();
        idle(Duration.ZERO);
        stayAt(-33.875, 151.25, 6);
        // The callbacks registered before the restart still get the arrival, and only one arrival
        // is in the list.
        assertEquals(List.of("A -33.8750 151.2500"), potentialStays);
    }
}
