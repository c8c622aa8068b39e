/*
 * Tests the app's sync engine against the local app server: each test starts from a fully synced
 * application, makes local or server-side changes, and polls until they show up on the other side.
 * Server-side data is written through a second login of the same user, fetch events are queued
 * directly, and the server's log of received requests shows what the app sent.
 */
package grocery.shopping.list.capitan.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixnoria.context.api.AcxServiceManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.backend.analytics.ixnoria.IxnoriaInitializer;
import grocery.shopping.list.capitan.backend.database.Syncotron;
import grocery.shopping.list.capitan.backend.database.event.builder.GetEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.Device;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import localserver.app.AppServer;

/**
 * The app's sync with its server, the application started by Robolectric from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    private String userId;

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    /**
     * Runs before each test, after Robolectric has created the application; waiting until logged
     * in with an empty queue keeps the startup events apart from the test's own.
     */
    @Before
    public void started() throws Exception {
        app = RuntimeEnvironment.getApplication();
        userId = UserInitializer.getUserId(app);
        AppTestSupport.awaitSynced();
    }

    /**
     * Scans every request the server logged and returns true on the first whose method and
     * endpoint both match exactly, for example PUT with lists/ followed by a list id.
     */
    private static boolean serverReceived(String method, String endpoint) {
        for (JsonObject event : AppTestSupport.appServer.receivedEvents()) {
            if (method.equals(event.get("method").getAsString()) && endpoint.equals(event.get("endpoint").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** Logs in as another device of the same user and returns its access token. */
    private String otherDevice() throws Exception {
        // Logging in again with the user's own apikey yields a second access token, so requests
        // made with it reach the server without going through the app.
        JsonObject login = new JsonObject();
        login.addProperty("apikey", User.load(userId).apikey);
        return AppServer.send(AppTestSupport.appServer.getBaseUrl(), "POST", "users/login", null, "users", "login", login)
                .result().getAsJsonObject().get("accesstoken").getAsString();
    }

    @Test
    public void aLocalChangeReachesTheServerAndLeavesTheQueue() throws Exception {
        final AtomicInteger sentNotices = new AtomicInteger();
        // Counts notifications the sync engine posts as it sends events; at least one is expected
        // by the end.
        Syncotron.eventSend.addObserver((observable, data) -> sentNotices.incrementAndGet());
        Category other = Category.load(Category.OTHER_CATEGORY_ID);
        List list = List.create("Party", "drinks");
        list.eventCreate();
        Product.create("Lemons", list, other);

        // True only when the server's copy of this list holds exactly one product named Lemons; a
        // list not yet stored, or stored without that product, keeps the polling going.
        AppTestSupport.await("the list and its product reach the server", () -> {
            for (JsonObject stored : AppTestSupport.appServer.listsOf(userId)) {
                if (list._id.equals(stored.get("_id").getAsString())) {
                    JsonArray products = stored.getAsJsonArray("products");
                    return products.size() == 1 && "Lemons".equals(products.get(0).getAsJsonObject().get("name").getAsString());
                }
            }
            return false;
        });
        // The first wait says nothing of the queue, so its emptiness is awaited on its own.
        AppTestSupport.await("the queue is empty", () -> Event.loadFirst() == null);
        assertTrue(sentNotices.get() > 0);
    }

    @Test
    public void listsAndGroupsHeldByTheServerAreMerged() throws Exception {
        String token = otherDevice();
        String base = AppTestSupport.appServer.getBaseUrl();
        JsonObject list = new JsonObject();
        list.addProperty("_id", "5a0000000000000000000001");
        list.addProperty("name", "From the tablet");
        list.addProperty("color", "#4CAF50");
        // Written straight to the server with the other token, so the app has no row with this id
        // until it fetches.
        AppServer.send(base, "POST", "lists", token, "lists", "create", list);
        JsonObject product = new JsonObject();
        product.addProperty("_id", "5a0000000000000000000002");
        product.addProperty("name", "Bread");
        product.addProperty("category", "55ccc6bdb905420e5e1a7503");
        // The path carries the list's _id, so the product goes into the list just made.
        AppServer.send(base, "POST", "lists/5a0000000000000000000001/products", token, "lists", "addProduct", product);
        JsonObject group = new JsonObject();
        group.addProperty("_id", "5a0000000000000000000003");
        group.addProperty("name", "Family");
        group.addProperty("owner", userId);
        JsonArray members = new JsonArray();
        JsonObject ann = new JsonObject();
        ann.addProperty("name", "Ann");
        ann.addProperty("email", "ann@example.com");
        members.add(ann);
        group.add("users", members);
        AppServer.send(base, "POST", "groups", token, "groups", "create", group);

        // Fetch events are saved straight into the queue; the sync engine sends them like the
        // app's own events and stores the lists and groups from the replies.
        new GetEventBuilder(Event.Action.get_lists_populated).build().save();
        new GetEventBuilder(Event.Action.get_groups).build().save();

        // Polls until both ids exist locally; the names, the product and the member are checked
        // afterwards.
        AppTestSupport.await("the list and the group are merged", () -> List.load("5a0000000000000000000001") != null
                && UserGroup.load("5a0000000000000000000003") != null);
        List merged = List.load("5a0000000000000000000001");
        assertEquals("From the tablet", merged.name);
        assertEquals(1, merged.products().size());
        assertEquals("Bread", merged.products().get(0).name);
        UserGroup family = UserGroup.load("5a0000000000000000000003");
        assertEquals("Family", family.name);
        assertEquals(1, family.users().size());
        assertEquals("Ann", family.users().get(0).name);
    }

    @Test
    public void aNewerDefaultDatabaseRefreshesTheDefaultProducts() throws Exception {
        JsonObject product = new JsonObject();
        product.addProperty("_id", "5a00000000000000000000f1");
        product.addProperty("name", "Yoghurt");
        product.addProperty("category", "55ccc6bdb905420e5e1a7502");
        product.addProperty("custom", false);
        AppTestSupport.appServer.addDefaultProduct(product);

        // A queued change makes the app sync again, and the new default product is expected to
        // arrive during that sync.
        List.create("Breakfast", null).eventCreate();

        AppTestSupport.await("the new default product is stored", () -> new Select().from(ProductDefault.class)
                .where("_id=?", "5a00000000000000000000f1").exists());
    }

    @Test
    public void aNotFoundReplySkipsThatEvent() throws Exception {
        // Only an update is queued for this list, never a create, so the server has no list with
        // that id when the update arrives.
        List unknown = List.create("Never sent", null);
        unknown.eventUpdate();
        List sent = List.create("Sent after", null);
        sent.eventCreate();

        // Two lists means the first start's list plus the one sent after; an empty queue shows the
        // failed update did not hold back the events behind it.
        AppTestSupport.await("the queue goes on past the missing list", () -> Event.loadFirst() == null
                && AppTestSupport.appServer.listsOf(userId).size() == 2);
        // The PUT did reach the server, so the event was dropped after its reply, not before it
        // was sent.
        assertTrue(serverReceived("PUT", "lists/" + unknown._id));
    }

    @Test
    public void theContextSdkIsSignedUpOnceThenSignedInWithTheStoredUid() throws Exception {
        final UserInitializer userInitializer = new UserInitializer(app);
        AppTestSupport.await("the SDK user is stored and sent", () -> userInitializer.getIxnoriaUid() != null
                && Event.loadFirst() == null);
        String uid = userInitializer.getIxnoriaUid();
        // The same uid must sit on the local device row and on the server's first device of the
        // user.
        assertEquals(uid, Device.load(userInitializer.getDeviceId()).ixnoriaUid);
        JsonObject device = AppTestSupport.appServer.user(userId).getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals(uid, device.get("ixnoriaUid").getAsString());

        // The next start of a signed-out SDK signs in with the stored uid instead of signing up.
        AcxServiceManager.getInstance().stopContextService();
        // After sign-out and terminate, the test expects the initializer's next run to sign in
        // with the stored uid rather than sign up again.
        AcxServiceManager.getInstance().signOut();
        AcxServiceManager.terminate();
        new IxnoriaInitializer(userInitializer, app).initIxnoria();
        AppTestSupport.await("the SDK is signed in again", () -> AcxServiceManager.getInstance().isSignedIn());
        // An unchanged uid shows no new sign-up took place, and the context server must report
        // that user as signed in.
        assertEquals(uid, userInitializer.getIxnoriaUid());
        assertNotNull(AppTestSupport.contextServer.findUser(uid));
        assertTrue(AppTestSupport.contextServer.findUser(uid).signedIn);
    }
}
