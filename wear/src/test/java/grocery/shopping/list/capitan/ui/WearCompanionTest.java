/*
 * Runs the phone's models and publisher and the watch's screens together, checking what crosses
 * the data layer in each direction. Before each test, a fresh ActiveAndroid database gets a Dairy
 * category and a Groceries list with unchecked milk and checked bread, and then an AutoDataSender
 * starts publishing. Publishing and delivery happen off the main thread, so every check goes
 * through await, which idles the main looper and polls a condition. Published data is read back
 * through stored, and watch screens are built with Robolectric and driven with tap. After each
 * test the sender is unregistered and the database is disposed.
 */
package grocery.shopping.list.capitan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.view.WearableListView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.concurrent.Callable;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.backend.json.GsonTemplate;
import grocery.shopping.list.capitan.backend.service.WearableDataTransferService;
import grocery.shopping.list.capitan.backend.wear.AutoDataSender;
import grocery.shopping.list.capitan.transfer.data.ListItem;
import grocery.shopping.list.capitan.transfer.data.ProductItem;
import grocery.shopping.list.capitan.transfer.receive.read.DataTransferReader;
import grocery.shopping.list.capitan.ui.activity.ListActivity;
import grocery.shopping.list.capitan.ui.activity.WearListsActivity;
import grocery.shopping.list.capitan.ui.adapter.holder.ListItemViewHolder;

/**
 * Phone and watch code in one process over the in-process data layer: the phone's models and
 * AutoDataSender publish, the watch's screens (with the watch's resources) read and send back.
 */
@RunWith(RobolectricTestRunner.class)
public class WearCompanionTest {

    private Application app;
    private List groceries;
    private Product milk;
    private Product bread;
    private AutoDataSender sender;

    @Before
    public void phoneWithAList() {
        app = RuntimeEnvironment.getApplication();
        ActiveAndroid.initialize(app);
        Category dairy = new Category();
        dairy.name = "Dairy";
        dairy.color = "#2196F3";
        dairy.save();
        groceries = List.create("Groceries", null);
        milk = Product.create("milk", groceries, dairy);
        bread = Product.create("bread", groceries, dairy);
        bread.check = true;
        bread.save();
        // The sender is created only after the rows are saved, and tests wait for its output
        // rather than assuming it appears at once.
        sender = new AutoDataSender(app);
    }

    @After
    public void closePhone() {
        // Teardown runs in the reverse order of setup: sender first, then the database.
        sender.unregister();
        ActiveAndroid.dispose();
    }

    @Test
    public void thePhonePublishesListsAndTheirProductsAsTheyChange() throws Exception {
        // stored yields no text until something is published, so the contains check stays false
        // until the list appears.
        await("the list is published", () -> stored("/lists").contains(groceries._id));
        ListItem[] lists = GsonTemplate.gsonSimple.fromJson(stored("/lists"), ListItem[].class);
        assertEquals(1, lists.length);
        assertEquals("Groceries", lists[0].name);
        assertEquals(groceries.color, lists[0].color);

        // Products are published per list, for example "/lists/<groceries id>/products".
        String productsPath = "/lists/" + groceries._id + "/products";
        milk.check = true;
        milk.save();
        // The save only triggers a publish, so the test waits for the new check state before
        // reading other fields.
        await("milk's check is published", () -> product(productsPath, "milk").check);
        assertEquals("#2196F3", product(productsPath, "milk").categoryColor);
        // Bread was checked in setup and must survive milk's republish.
        assertTrue(product(productsPath, "bread").check);

        List bakery = List.create("Bakery", null);
        await("a new list is published", () -> stored("/lists").contains(bakery._id));
        // Newest first, as the phone's lists screen shows them.
        assertEquals(bakery._id, GsonTemplate.gsonSimple.fromJson(stored("/lists"), ListItem[].class)[0]._id);
    }

    @Test
    public void theWatchShowsTheListsAndOpensOne() throws Exception {
        WearListsActivity activity = Robolectric.buildActivity(WearListsActivity.class).setup().get();
        // WearListsActivity sets the list view itself as its content, so it is the content frame's
        // first child.
        WearableListView rows = (WearableListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Matching the id as well as the count keeps a row from other data from satisfying the
        // wait.
        await("the phone's list shows", () -> rows.getChildCount() == 1
                && ((ListItemViewHolder) rows.getChildViewHolder(rows.getChildAt(0))).listItem._id.equals(groceries._id));
        View row = rows.getChildAt(0);
        assertEquals("Groceries", text(row, R.id.listName));
        assertEquals("G", text(row, R.id.item_text_single));

        tap(rows, row);
        // Robolectric records the started intent instead of launching the screen, so the test
        // reads it back.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), opened.getComponent().getClassName());
        // The tapped list travels as JSON in the LIST_JSON extra.
        ListItem item = GsonTemplate.gsonSimple.fromJson(opened.getStringExtra(ListActivity.LIST_JSON), ListItem.class);
        assertEquals(groceries._id, item._id);
        assertEquals("Groceries", item.name);
    }

    @Test
    public void theWatchListShowsItsProductsWithTheirCheckState() throws Exception {
        WearableListView rows = openGroceries();
        assertEquals("Groceries", text(rows.getRootView(), R.id.header));
        View milkRow = row(rows, "milk");
        View breadRow = row(rows, "bread");
        assertFalse(((CheckBox) milkRow.findViewById(R.id.productCheck)).isChecked());
        assertTrue(((CheckBox) breadRow.findViewById(R.id.productCheck)).isChecked());
        // Masking with the strike-through flag gives 0 for the unchecked product and the flag
        // itself for the checked one.
        assertEquals(0, ((TextView) milkRow.findViewById(R.id.productName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, ((TextView) breadRow.findViewById(R.id.productName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void tappingAProductOnTheWatchChecksItOnThePhoneAndQueuesItsUpdate() throws Exception {
        WearableListView rows = openGroceries();
        View milkRow = row(rows, "milk");
        tap(rows, milkRow);
        // The watch's checkbox changes at once, before the phone has heard of the tap.
        assertTrue(((CheckBox) milkRow.findViewById(R.id.productCheck)).isChecked());

        await("the phone checks milk", () -> {
            // the system starts the phone's listener service with each data change
            Intent change;
            // Started services are drained and run by hand with create and startCommand, because
            // Robolectric only records them.
            while ((change = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(WearableDataTransferService.class, change).create().startCommand(0, 1);
            }
            return phoneProduct(milk._id).check;
        });
        // phoneProduct rereads the row, so this shows bread's check was left alone by milk's
        // update.
        assertTrue(phoneProduct(bread._id).check);
        // The queued event's endpoint has no leading slash, unlike the data-layer paths.
        Event update = new Select().from(Event.class)
                .where(Event.ENDPOINT + "=?", "lists/" + groceries._id + "/products/" + milk._id)
                .executeSingle();
        assertEquals(Event.Action.updateProduct, update.action);
    }

    @Test
    public void aListWithoutAColourOpensWithTheDefaultHeaderAndItsClosedScreenStopsFollowingIt() throws Exception {
        groceries.color = "";
        groceries.save();
        ActivityController<ListActivity> screen = Robolectric.buildActivity(ListActivity.class, groceriesIntent()).setup();
        TextView header = (TextView) screen.get().findViewById(R.id.header);
        // With an empty colour, the header's background falls back to ColorUtils.PRIMARY_COLOR.
        assertEquals(ColorUtils.PRIMARY_COLOR, ((ColorDrawable) header.getBackground()).getColor());
        final WearableListView rows = (WearableListView) screen.get().findViewById(R.id.list);
        // This waits on the adapter's count rather than laid-out children, because the later
        // assertion reads the adapter after the screen is gone.
        await("the products show", () -> rows.getAdapter().getItemCount() == 2);

        screen.pause().stop().destroy();
        // Eggs join milk's category, which changes the published products of this list.
        Product.create("eggs", groceries, Category.load(milk.categoryId));
        String productsPath = "/lists/" + groceries._id + "/products";
        // Once the eggs are published and the looper has idled, any update reaching the destroyed
        // screen would already have run. The count staying at 2 shows it no longer follows the
        // list.
        await("eggs are published", () -> stored(productsPath).contains("eggs"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    /** What the watch's lists screen hands to the list screen for the phone's list. */
    private Intent groceriesIntent() {
        // Builds the same simple ListItem JSON the lists screen puts in the extra, taking the
        // single converted element.
        return new Intent(app, ListActivity.class).putExtra(ListActivity.LIST_JSON,
                GsonTemplate.gsonSimple.toJson(List.convertToSimple(Collections.singletonList(groceries))[0]));
    }

    /** Opens the watch's screen of the phone's list and waits for its products. */
    private WearableListView openGroceries() throws Exception {
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, groceriesIntent()).setup().get();
        WearableListView rows = (WearableListView) activity.findViewById(R.id.list);
        await("the products show", () -> rows.getChildCount() == 2);
        return rows;
    }

    private static View row(WearableListView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only laid-out children are searched, so a product scrolled out of view is not found.
            if (name.equals(text(rows.getChildAt(i), R.id.productName))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Product phoneProduct(String id) {
        // Queries the database afresh because the milk and bread fields hold the objects as they
        // were saved in the test.
        return new Select().from(Product.class).where("_id=?", id).executeSingle();
    }

    private ProductItem product(String path, String name) {
        for (ProductItem item : GsonTemplate.gsonSimple.fromJson(stored(path), ProductItem[].class)) {
            if (name.equals(item.name)) {
                return item;
            }
        }
        throw new AssertionError("no product " + name);
    }

    private String stored(String path) {
        // A one-element array lets the anonymous reader write the result. It starts empty, so a
        // path with nothing stored yields no text.
        final String[] json = {""};
        new DataTransferReader(path) {
            @Override
            protected void handle(String found) {
                json[0] = found;
            }
        }.read(new GoogleApiClient.Builder(app).build());
        return json[0];
    }

    /** Taps the middle of a list's row, as a finger would. */
    public static void tap(View list, View row) {
        // The centre of the row in the list's coordinates: a row at left 0 and 200 wide gives x =
        // 100.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so it registers as a
        // short tap rather than a long press or drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Idles the main looper until the data layer's threads have brought the condition about. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Each pass idles the main looper before checking, so callbacks posted by the data layer's
        // threads run first. It sleeps 50 ms between passes and gives up after 20 seconds with the
        // waited-for condition in the message.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting until " + what);
    }
}
