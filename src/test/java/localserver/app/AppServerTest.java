package localserver.app;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppServerTest {
    private final AppServer server = new AppServer();
    private String base;

    @Before
    public void setUp() throws Exception {
        base = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A change without a known access token gets 401, on which the app logs in again; a logged-in
     * user neither sees nor changes another user's list.
     */
    @Test
    public void accessTokenGatesChangesAndKeepsUsersApart() throws Exception {
        String ann = server.signUp("0000000000000000000000a1");
        String bob = server.signUp("0000000000000000000000b2");
        JsonObject list = new JsonObject();
        list.addProperty("_id", "0000000000000000000000c3");
        list.addProperty("name", "Ann's list");

        assertEquals(401, AppServer.send(base, "POST", "lists", null, "lists", "create", list).status);
        assertEquals(401, AppServer.send(base, "POST", "lists", "unknown", "lists", "create", list).body.get("code").getAsInt());
        assertEquals(200, AppServer.send(base, "POST", "lists", ann, "lists", "create", list).status);

        assertEquals(0, AppServer.send(base, "GET", "lists/populated", bob, null, null, null).result().getAsJsonArray().size());
        list.addProperty("name", "Bob's now");
        assertEquals(404, AppServer.send(base, "PUT", "lists/0000000000000000000000c3", bob, "lists", "update", list).status);
        assertEquals("Ann's list", server.listsOf("0000000000000000000000a1").get(0).get("name").getAsString());
    }
}
