/*
 * Exercises the app's push handling end to end under Robolectric against local test servers. setUp
 * waits until the device is logged in, its push token is stored on the server, and the local event
 * queue is empty. deliverPushes then takes the pushes the server queued for that token and feeds
 * each one to CloudMessageService as a receive intent. Helpers create another user who shares
 * lists and adds products through the server's REST calls. Other helpers read the notifications
 * back from the shadow NotificationManager and unwrap the intents held in their PendingIntents.
 */
package grocery.shopping.list.capitan.ui.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.internal.ArrivalManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.UserLocalSettings;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.gcm.CapitanInstanceIDListenerService;
import grocery.shopping.list.capitan.backend.gcm.CloudMessageService;
import grocery.shopping.list.capitan.backend.rest.Session;
import grocery.shopping.list.capitan.backend.service.NotificationsMiddleService;
import grocery.shopping.list.capitan.ui.Screen;
import grocery.shopping.list.capitan.ui.activity.list.ListActivity;
import localserver.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private Application app;
    /**
     * Id of this device's user; the other user adds it as a member when sharing a list.
     */
    private String userId;
    /**
     * Set in setUp. It keys both the server's push queue in deliverPushes and the match in
     * deviceUpdates.
     */
    private String token;

    /**
     * Runs once before any test in the class, so the servers are started a single time for all of
     * them.
     */
    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Made once: each new UserInitializer queues a login while the session is not yet open.
        final UserInitializer userInitializer = new UserInitializer(app);
        userInitializer.saveUserPassedTutorial(true);
        userId = UserInitializer.getUserId(app);
        // Polls until four things hold together: a token exists, the session is logged in, no
        // event is left queued locally, and the server's record of this user contains the token.
        // Each test therefore starts from an empty local queue, which the first test relies on.
        AppTestSupport.await("the device's push token reached the server", () -> {
            token = userInitializer.getNotificationToken();
            return token != null && Session.getInstance().isUserLoggedIn() && Event.loadFirst() == null
                    && AppTestSupport.appServer.user(userId).toString().contains(token);
        });
    }

    /** Hands the pushes waiting on the server for this device to the push service. */
    private void deliverPushes() {
        // Each push is a map of string fields. Every field becomes an intent extra next to a from
        // extra, so the service gets the shape of a GCM receive broadcast.
        for (Map<String, String> push : AppTestSupport.appServer.takePushes(token)) {
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "server");
            for (Map.Entry<String, String> entry : push.entrySet()) {
                message.putExtra(entry.getKey(), entry.getValue());
            }
            // Each push gets a fresh service instance that is created and started once, with start
            // id 1.
            Robolectric.buildService(CloudMessageService.class, message).create().startCommand(0, 1);
        }
    }

    private java.util.List<Notification> notifications() {
        // Returns every notification posted so far in the test, as recorded by Robolectric's
        // shadow manager.
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private java.util.List<Notification> titled(String title) {
        java.util.List<Notification> found = new ArrayList<>();
        for (Notification notification : notifications()) {
            // Compares the content title exactly, case included; the result keeps the order of
            // notifications().
            if (title.equals(shadowOf(notification).getContentTitle().toString())) {
                found.add(notification);
            }
        }
        return found;
    }

    private Notification only(String title) {
        java.util.List<Notification> found = titled(title);
        // Fails unless exactly one notification has the title, so a duplicate post fails as well
        // as a missing one.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Another user, Bob, makes a list and shares it with this app's user; returns its id and Bob's token. */
    private String[] bobSharesAList() throws Exception {
        String base = AppTestSupport.appServer.getBaseUrl();
        // A random UUID gives a fresh account on each call, so two calls in one test yield two
        // separate lists with separate tokens.
        String bobToken = AppTestSupport.appServer.signUp(UUID.randomUUID().toString());
        JsonObject name = new JsonObject();
        name.addProperty("name", "Bob");
        // The display name set here is the one the notification titles are formatted with in the
        // tests.
        AppServer.send(base, "PUT", "users", bobToken, "users", "update", name);
        JsonObject list = new JsonObject();
        list.addProperty("name", "Party");
        list.addProperty("color", "#F44336");
        // The new list's id is read from the _id field of the create call's result.
        String listId = AppServer.send(base, "POST", "lists", bobToken, "lists", "create", list)
                .result().getAsJsonObject().get("_id").getAsString();
        JsonObject member = new JsonObject();
        member.addProperty("userId", userId);
        // Shares the list with this device's user, which is what the share notification in the
        // first test reports.
        AppServer.send(base, "POST", "lists/" + listId + "/users", bobToken, "lists", "shareUser", member);
        // Index 0 is the list id and index 1 is the sharer's token; bobAdds reads them in that
        // order.
        return new String[]{listId, bobToken};
    }

    private static void bobAdds(String[] shared, String product) throws Exception {
        JsonObject milk = new JsonObject();
        milk.addProperty("name", product);
        // Posts the product as the sharer, using the list id and token from the pair returned by
        // bobSharesAList.
        AppServer.send(AppTestSupport.appServer.getBaseUrl(), "POST", "lists/" + shared[0] + "/products", shared[1],
                "lists", "addProduct", milk);
    }

    private static Intent savedIntent(PendingIntent pendingIntent) {
        // Returns the Intent that the PendingIntent wraps, as Robolectric recorded it.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    private static boolean serverGotNotificationEvent(String name) {
        for (JsonObject event : AppTestSupport.appServer.receivedEvents()) {
            JsonElement data = event.getAsJsonObject("body").get("data");
            // Matches raw JSON text, so it relies on Gson writing the name and action pairs
            // without spaces. Returns true on the first event whose data has the given name
            // together with the arrivals action.
            if (data != null && data.toString().contains("\"name\":\"" + name + "\"")
                    && data.toString().contains("\"action\":\"arrivals\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPushWithNewDataQueuesTheListsRefresh() throws Exception {
        String[] shared = bobSharesAList();

        // The share left a push waiting on the server; delivering it is what triggers the fetch of
        // the shared list.
        deliverPushes();

        // The queue was empty before the push, so only the refresh the push queued fetches the list;
        // the sync thread may already have sent and removed that event.
        AppTestSupport.await("the shared list is fetched", () -> List.load(shared[0]) != null);
        only(app.getString(R.string.notification_list_share, "Bob"));
    }

    @Test
    public void aListUpdatedPushShowsANotificationThatOpensTheListUnlessMuted() throws Exception {
        String[] shared = bobSharesAList();
        deliverPushes();
        AppTestSupport.await("the shared list is fetched", () -> List.load(shared[0]) != null);
        // The list screen is open while the update arrives, and the update notification is still
        // expected below.
        ListActivity screen = Robolectric.buildActivity(ListActivity.class,
                ListActivity.getIntent(app).putExtra(ListActivity.EXTRA_LIST_ID, shared[0])).setup().get();

        bobAdds(shared, "Milk");
        deliverPushes();
        AppTestSupport.await("the open list shows Milk", () -> {
            // Each poll runs pending main-thread work, then measures and lays out the window at
            // 480 by 1600 pixels so the rows exist and their text can be collected.
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 1600);
            return Screen.texts(root).contains("Milk");
        });

        // The title is formatted with the list name first and the sharer's name second.
        Notification updated = only(app.getString(R.string.notification_list_update_title, "Party", "Bob"));
        Intent tap = savedIntent(updated.contentIntent);
        // A tap first reaches NotificationsMiddleService with ACTION_TAP. The intent that opens
        // the list travels inside it under EXTRA_CONTENT_INTENT.
        assertEquals(NotificationsMiddleService.ACTION_TAP, tap.getAction());
        Intent opens = savedIntent((PendingIntent) tap.getParcelableExtra(NotificationsMiddleService.EXTRA_CONTENT_INTENT));
        assertEquals(ListActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(shared[0], opens.getStringExtra(ListActivity.EXTRA_LIST_ID));
        byte[] header = new byte[4];
        // The sound URI must open through the content resolver, and its first four bytes must be
        // the RIFF container header.
        app.getContentResolver().openInputStream(updated.sound).read(header);
        assertEquals("RIFF", new String(header, "US-ASCII"));

        // Counted before muting. After the second product is delivered, the total must not grow.
        int shown = notifications().size();
        new UserLocalSettings(app).setReceiveListUpdateNotifications(List.load(shared[0]), false);
        bobAdds(shared, "Eggs");
        deliverPushes();
        assertEquals(shown, notifications().size());
    }

    /** The ids of the lists that the notifications' taps open. */
    private static java.util.List<String> opens(java.util.List<Notification> notifications) {
        java.util.List<String> ids = new ArrayList<>();
        for (Notification notification : notifications) {
            // Unwraps two levels for each notification: the content intent gives the
            // middle-service intent, and its EXTRA_CONTENT_INTENT gives the list intent. The ids
            // come out in the same order as the input.
            ids.add(savedIntent((PendingIntent) savedIntent(notification.contentIntent)
                    .getParcelableExtra(NotificationsMiddleService.EXTRA_CONTENT_INTENT)).getStringExtra(ListActivity.EXTRA_LIST_ID));
        }
        return ids;
    }

    /** The SDK reports an arrival to the callback that the app registered; the server's pushes are delivered. */
    private void arriveAndDeliver() throws Exception {
        // Reads the app's registered arrival callback by reflection from a private field of the
        // ArrivalManager singleton. Waiting for it to be non-null makes sure the app has
        // registered before the arrival is simulated.
        Field callback = ArrivalManager.class.getDeclaredField("potentialStayCallback");
        callback.setAccessible(true);
        AppTestSupport.await("the app listens to the SDK's arrivals", () -> callback.get(ArrivalManager.getInstance()) != null);
        // Only events received after this count are searched, so an earlier locations call cannot
        // satisfy the wait.
        int sent = AppTestSupport.appServer.receivedEvents().size();
        ((AcxLocationManager.AcxPotentialUserStayCallback) callback.get(ArrivalManager.getInstance())).onArrival(52.37, 4.89);
        AppTestSupport.await("the arrival reaches the server", () -> {
            java.util.List<JsonObject> events = AppTestSupport.appServer.receivedEvents();
            return events.subList(sent, events.size()).toString().contains("\"endpoint\":\"locations\"");
        });
        // Delivers the pushes the server queued in reply to the arrival.
        deliverPushes();
    }

    @Test
    public void anArrivalBringsANearStoreNotificationPerListToBuyFromThatOpensItsOwnList() throws Exception {
        String[] party = bobSharesAList();
        String[] picnic = bobSharesAList();
        bobAdds(party, "Milk");
        bobAdds(picnic, "Bread");
        // Delivers the pushes for both shares and both products; the wait below then confirms that
        // both lists are stored locally.
        deliverPushes();
        AppTestSupport.await("the shared lists are fetched", () -> List.load(party[0]) != null && List.load(picnic[0]) != null);

        arriveAndDeliver();
        String nearStore = app.getString(R.string.notification_list_location_title);
        java.util.List<Notification> shown = titled(nearStore);
        // Only the first notification's text is checked; every near-store notification shares the
        // one title.
        assertEquals(app.getString(R.string.notification_list_location), shadowOf(shown.get(0)).getContentText().toString());
        // Each notification opens its own list, and a tap and a dismissal are recorded.
        assertEquals(new HashSet<>(Arrays.asList(party[0], picnic[0])), new HashSet<>(opens(shown)));
        assertEquals(2, shown.size());
        String opened = opens(shown).get(0);
        // other is whichever of the two lists the first notification does not open.
        String other = opened.equals(party[0]) ? picnic[0] : party[0];
        // Starting the middle service with the saved tap intent is the tap itself. It must report
        // a tap event to the server and then start the list it wraps.
        Robolectric.buildService(NotificationsMiddleService.class, savedIntent(shown.get(0).contentIntent)).create().startCommand(0, 1);
        AppTestSupport.await("the tap is sent", () -> serverGotNotificationEvent("tap"));
        AppTestSupport.await("the list is opened", () -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && opened.equals(started.getStringExtra(ListActivity.EXTRA_LIST_ID));
        });
        // The delete intent goes through the same service and must report a cancel event.
        Robolectric.buildService(NotificationsMiddleService.class, savedIntent(shown.get(0).deleteIntent)).create().startCommand(0, 1);
        AppTestSupport.await("the dismissal is sent", () -> serverGotNotificationEvent("cancel"));

        // With one list's near-to-store setting off, only the other one's notification comes.
        new UserLocalSettings(app).setReceiveListNearToStoreNotifications(List.load(opened), false);
        arriveAndDeliver();
        java.util.List<String> again = opens(titled(nearStore));
        // Three notifications in total: two from the first arrival and one from the second. The
        // list that is still enabled therefore appears twice.
        assertEquals(3, again.size());
        assertEquals(2, Collections.frequency(again, other));
    }

    @Test
    public void aTokenRefreshSendsTheDeviceUpdate() throws Exception {
        // Counted first, so the wait below can require exactly one new update rather than any
        // update.
        int before = deviceUpdates();

        // Creates and starts the instance-ID listener service once.
        Robolectric.buildService(CapitanInstanceIDListenerService.class).create().startCommand(0, 1);

        AppTestSupport.await("the device update with the token is sent", () -> deviceUpdates() == before + 1);
    }

    private int deviceUpdates() {
        int count = 0;
        for (JsonObject event : AppTestSupport.appServer.receivedEvents()) {
            // Counts only events on the users/device endpoint whose JSON text contains this
            // device's token.
            if ("users/device".equals(event.get("endpoint").getAsString()) && event.toString().contains(token)) {
                count++;
            }
        }
        return count;
    }
}
