/*
 * Tests the local database layer against a real ActiveAndroid database, opened on the test
 * application before each test and disposed after it. The main test follows a local change into
 * the outgoing event queue and checks which event leaves first. It also checks the JSON shape that
 * queued events take. The other tests cover model equality by `_id`, removal of a list's category
 * orders, which users can still be added to a group, the merge lock after an interrupted merge,
 * and error events built from a response with no body.
 */
package grocery.shopping.list.capitan.backend.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit.client.Header;
import retrofit.client.Response;

import grocery.shopping.list.capitan.backend.UserMerger;
import grocery.shopping.list.capitan.backend.database.event.builder.ErrorEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.GetEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.LoginEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.CategoryPriority;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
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
        // A get_groups event is saved first and the login event last, so the asserts below show
        // that the queue is not read in insertion order.
        new GetEventBuilder(Event.Action.get_groups).build().save();
        List list = List.create("Groceries", "for the weekend");
        // `eventCreate` queues the create event that is read back below as `created`.
        list.eventCreate();
        new LoginEventBuilder(new Login(null, "key"), false).build().save();

        assertEquals("Groceries", List.load(list._id).name);

        // Login comes out first although it was saved last, so its priority ranks above the create
        // and get_groups events.
        Event first = Event.loadFirst();
        assertEquals(Event.Action.login, first.action);
        // The event is removed so that the next `loadFirst` sees the event ranked after it.
        first.invisibleDelete();

        Event created = Event.loadFirst();
        assertEquals(Event.Action.create, created.action);
        assertEquals("lists", created.endpoint);
        // In the JSON, `type` carries the endpoint and `data` carries the list's fields. Priority
        // and endpoint are queue bookkeeping and stay out of the JSON.
        JsonObject json = created.toJsonObject();
        assertEquals("lists", json.get("type").getAsString());
        assertEquals("create", json.get("action").getAsString());
        assertEquals(list._id, json.getAsJsonObject("data").get("_id").getAsString());
        assertEquals("Groceries", json.getAsJsonObject("data").get("name").getAsString());
        assertFalse(json.has("priority"));
        assertFalse(json.has("endpoint"));

        // Same priority: the older event goes first.
        Event later = new GetEventBuilder(Event.Action.get_lists_populated).build();
        // Copying the priority and adding 1 ms to the timestamp leaves time as the only
        // difference, so the tie-break rule is tested alone.
        later.priority = created.priority;
        later.timestamp = created.timestamp + 1;
        later.save();
        assertEquals(created.getId(), Event.loadFirst().getId());
        created.invisibleDelete();
        // get_lists_populated maps to the "lists/populated" endpoint. With the create priority it
        // also ranks ahead of the get_groups event saved at the start.
        assertEquals("lists/populated", Event.loadFirst().endpoint);
    }

    @Test
    public void aStoredModelAndAnUnsavedOneWithItsIdAreOneKey() {
        List list = List.create("Groceries", null);
        List copy = new List();
        copy._id = list._id;
        // A saved list and an unsaved copy that holds only the same `_id` collapse to one set
        // entry, so equality and hashing go by `_id`.
        assertEquals(1, new HashSet<>(Arrays.asList(list, copy)).size());
    }

    @Test
    public void aListTakesItsOwnCategoryOrdersAlong() {
        List list = List.create("Groceries", null);
        CategoryPriority priority = new CategoryPriority();
        priority.listId = list._id;
        priority.save();
        // Removes the `CategoryPriority` rows whose list id is this list's, as the query below
        // checks.
        list.deleteCategoryOrders();
        assertFalse(new Select().from(CategoryPriority.class).where(CategoryPriority.LIST_ID + "=?", list._id).exists());
    }

    @Test
    public void theUsersToAddToAGroupAreTheOthersEachOnce() {
        UserGroup group = new UserGroup();
        group.name = "Family";
        group.save();
        java.util.List<String> others = new java.util.ArrayList<>();
        for (String name : new String[]{"Ann", "Bob", "Cid", "Dan"}) {
            User user = new User();
            user.name = name;
            user.save();
            // Ann and Cid join the group; Bob and Dan stay outside it and are expected in that
            // order.
            if (name.equals("Ann") || name.equals("Cid")) {
                group.add(user);
            } else {
                others.add(name);
            }
        }
        java.util.List<String> excluded = new java.util.ArrayList<>();
        for (User user : group.usersExclude()) {
            excluded.add(user.name);
        }
        // `usersExclude` returns only the non-members, each once, in the order they were saved:
        // Bob, then Dan.
        assertEquals(others, excluded);
        assertEquals(2, group.getUsersExcludeCount());
    }

    @Test
    public void aMergeInterruptedBeforeItStartsKeepsTheMergeLockForOne() throws Exception {
        // The interrupt flag is set before the call, so the merger's wait for the lock throws
        // `InterruptedException` at once.
        Thread.currentThread().interrupt();
        try {
            new UserMerger(RuntimeEnvironment.getApplication(), null, new User());
            fail();
        } catch (InterruptedException expected) {
        }
        // Reads the private static semaphore by reflection. Exactly one free permit means the
        // failed call neither kept nor added a permit, so the next merge can still take the lock.
        Field mutex = UserMerger.class.getDeclaredField("mutex");
        mutex.setAccessible(true);
        assertEquals(1, ((Semaphore) mutex.get(null)).availablePermits());
    }

    @Test
    public void aProblemWithAResponseWithoutBodyIsStillRecorded() {
        // The response body is null. The event's JSON must still record the request URL.
        Event problem = new ErrorEventBuilder(Event.Action.other)
                .putResponse(new Response("http://example.com/lists", 500, "Server Error", Collections.<Header>emptyList(), null))
                .build();
        assertTrue(problem.toJsonObject().toString(), problem.toJsonObject().toString().contains("http://example.com/lists"));
    }
}
