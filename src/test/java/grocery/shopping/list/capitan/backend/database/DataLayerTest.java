package grocery.shopping.list.capitan.backend.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.ContentObserver;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import grocery.shopping.list.capitan.backend.database.event.builder.GetEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.LoginEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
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

    @Test
    public void saveAndDeleteNotifyTheTableUri() {
        final java.util.List<Uri> changes = new ArrayList<>();
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
                ContentProvider.createUri(Category.class, null), true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        Category category = new Category();
        category.name = "Fruit";
        category.save();
        category.delete();
        ShadowLooper.idleMainLooper();

        Uri row = ContentProvider.createUri(Category.class, category.getId());
        assertEquals(2, changes.size());
        assertEquals(row, changes.get(0));
        assertEquals(row, changes.get(1));
        assertNull(Category.load(category._id));
    }

    @Test
    public void queriesSelectDeleteAndUpdateOnlyTheRowsTheyName() {
        List list = List.create("Market", null);
        Category other = new Category();
        other.name = "Other";
        other.save();
        Product pear = Product.create("pear", list, other);
        Product apple = Product.create("apple", list, other);
        Product bread = Product.create("bread", List.create("Bakery", null), other);

        java.util.List<Product> products = new Select().from(Product.class)
                .where(Product.LIST_ID + "=?", list._id)
                .orderBy("_Name ASC")
                .execute();
        assertEquals(2, products.size());
        assertEquals("apple", products.get(0).name);
        assertEquals("pear", products.get(1).name);
        assertEquals(1, list.categoriesCount());

        new Update(Product.class).set(Product.CHECK + "=?", true).where("_id=?", pear._id).execute();
        assertTrue(list.existsCheckedProducts());
        assertEquals(1, list.productsFrom().where(Product.CHECK + "=?", true).count());

        new Delete().from(Product.class).where("_id=?", apple._id).execute();
        assertEquals(1, list.products().size());
        assertEquals(1, new Select().from(Product.class).where("_id=?", bread._id).count());
    }
}
