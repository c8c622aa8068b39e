/*
 * Checks a first start against the local servers. Before any sync, the app already has a device id
 * and one list. Once the queue is sent, the server knows the user and that one list, and the local
 * database holds the server's apikey, default products and the other category.
 */
package grocery.shopping.list.capitan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.database.model.User;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Starts both servers once per JVM; later calls find appServer already set and do nothing.
        AppTestSupport.startServers();
    }

    @Test
    public void firstStartSetsUpTheUserWithTheServer() throws Exception {
        final UserInitializer userInitializer = new UserInitializer(RuntimeEnvironment.getApplication());
        final String userId = UserInitializer.getUserId(RuntimeEnvironment.getApplication());
        assertNotNull(userInitializer.getDeviceId());
        // The list exists before any sync is awaited, so the first start makes it locally.
        assertEquals(1, List.loadAll().size());

        AppTestSupport.awaitSynced();

        JsonObject serverUser = AppTestSupport.appServer.user(userId);
        assertNotNull(serverUser);
        // The locally stored apikey must equal the server's copy, so the login reply was saved.
        assertEquals(serverUser.get("apikey").getAsString(), User.load(userId).apikey);
        assertTrue(new com.activeandroid.query.Select().from(ProductDefault.class).count() > 0);
        assertNotNull(Category.load(Category.OTHER_CATEGORY_ID));
        assertEquals(1, AppTestSupport.appServer.listsOf(userId).size());
    }
}
