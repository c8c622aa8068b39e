package grocery.shopping.list.capitan.backend;

import static org.junit.Assert.assertFalse;

import com.activeandroid.query.Select;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.rest.Session;

/**
 * A reply that the session is no longer valid; in a class of its own, as the sync engine then
 * waits minutes before it goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReloginTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void anUnauthorizedReplyLeadsToANewLogin() throws Exception {
        // The first login completes first, so any login event seen later comes from the rejected
        // token.
        AppTestSupport.awaitSynced();
        String userId = UserInitializer.getUserId(RuntimeEnvironment.getApplication());
        // Replaces the valid session with a token the server will reject.
        Session.getInstance().authorize(userId, "expired-token");
        // Queuing a change makes the engine send a request that carries that token.
        List.create("Hardware", null).eventCreate();

        AppTestSupport.await("a new login is queued", () -> new Select().from(Event.class)
                .where(Event.ACTION + "=?", Event.Action.login).exists());
        // After the rejection, the session stays logged out until the queued login is sent.
        assertFalse(Session.getInstance().isUserLoggedIn());
    }

}
