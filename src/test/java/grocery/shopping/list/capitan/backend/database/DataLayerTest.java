package grocery.shopping.list.capitan.backend.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import grocery.shopping.list.capitan.backend.database.event.builder.GetEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.LoginEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.rest.entity.Login;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLayerTest {

    @Before
    public void openDatabase() {
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() {
        ActiveAndroid.dispose();
    }

    @Test
    public void aLocalChangeIsQueuedForTheServerAndEventsLeaveByPriorityThenTime() {
        new GetEventBuilder(Event.Action.get_groups).build().save();
        List list = List.create("Groceries", "for the weekend");
        list.eventCreate();
        new LoginEventBuilder(new Login(null, "key"), false).build().save();

        assertEquals("Groceries", List.load(list._id).name);

        Event first = Event.loadFirst();
        assertEquals(Event.Action.login, first.action);
        first.invisibleDelete();

        Event created = Event.loadFirst();
        assertEquals(Event.Action.create, created.action);
        assertEquals("lists", created.endpoint);
        JsonObject json = created.toJsonObject();
        assertEquals("lists", json.get("type").getAsString());
        assertEquals("create", json.get("action").getAsString());
        assertEquals(list._id, json.getAsJsonObject("data").get("_id").getAsString());
        assertEquals("Groceries", json.getAsJsonObject("data").get("name").getAsString());
        assertFalse(json.has("priority"));
        assertFalse(json.has("endpoint"));

        // Same priority: the older event goes first.
        Event later = new GetEventBuilder(Event.Action.get_lists_populated).build();
        later.priority = created.priority;
        later.timestamp = created.timestamp + 1;
        later.save();
        assertEquals(created.getId(), Event.loadFirst().getId());
        created.invisibleDelete();
        assertEquals("lists/populated", Event.loadFirst().endpoint);
    }
}
