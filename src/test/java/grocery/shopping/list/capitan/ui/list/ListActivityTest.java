/*
 * Tests the list screen end to end under Robolectric. Products are added, checked, edited, swiped
 * away, grouped by category and reordered through real views and touch events. Each change is
 * checked in the local database and in the requests the app server received. Helpers lay the
 * window out at 480 by 1600 so the RecyclerView has child views, read rows top to bottom as
 * strings, find rows by name and play touch gestures. Tests share one JVM, so appStarted restarts
 * the sync engine and waits for a ready session, and appStopped waits until the event queue is
 * empty. openWith fills the list through the screen's add path, then reopens the screen.
 */
package grocery.shopping.list.capitan.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.braunster.tutorialview.TutorialActivity;
import com.braunster.tutorialview.object.Tutorial;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Predicate;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.Syncotron;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.rest.Session;
import grocery.shopping.list.capitan.ui.activity.ListsActivity;
import grocery.shopping.list.capitan.ui.activity.list.ListActivity;
import grocery.shopping.list.capitan.ui.activity.list.ShareListActivity;
import grocery.shopping.list.capitan.ui.adapter.holder.SearchProductHolder;
import grocery.shopping.list.capitan.ui.tutorial.ListTutorial;
import grocery.shopping.list.capitan.ui.utils.ColorUtils;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    private Application app;
    private List list;
    /**
     * Controller of the screen opened last. open replaces it, and tests use it to destroy the
     * screen, deliver new intents or drive lifecycle steps by hand.
     */
    private ActivityController<ListActivity> controller;

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Before
    public void appStarted() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The queue is sent when an event is saved after the sync engine started watching it; the
        // first start of the JVM does that on its own, later ones may not.
        Syncotron.init(app).initSyncProcess();
        // Waits for three things: a logged-in session, an empty event queue and loaded default
        // products. Later tests look up default products by name, and leftover events would
        // confuse the server checks.
        AppTestSupport.await("the app is set up with the server", () -> Session.getInstance().isUserLoggedIn()
                && Event.loadFirst() == null && new Select().from(ProductDefault.class).count() > 0);
        new UserInitializer(app).saveUserPassedTutorial(true);
        // Marks the List and ListProduct tutorials as seen so no tutorial activity starts in most
        // tests. The tutorial tests clear these preferences themselves.
        app.getSharedPreferences("capitan_tutorial", Context.MODE_PRIVATE).edit()
                .putBoolean("List", true).putBoolean("ListProduct", true).apply();
        // Every test works on the first stored list.
        list = List.loadAll().get(0);
    }

    /**
     * Each test starts the app afresh in the same JVM: its queue is sent before the next one starts.
     */
    @After
    public void appStopped() throws Exception {
        AppTestSupport.await("the app has sent its events", () -> Event.loadFirst() == null);
    }

    private ListActivity open(List list) {
        Intent intent = new Intent(app, ListActivity.class).putExtra(ListActivity.EXTRA_LIST_ID, list._id);
        // Lays out right after setup so product rows exist as soon as open returns.
        controller = Robolectric.buildActivity(ListActivity.class, intent).setup();
        layout(controller.get());
        return controller.get();
    }

    private static void layout(ListActivity activity) {
        // Idles first so posted adapter updates land. Then it measures and lays out at exactly 480
        // by 1600, because RecyclerView creates child views only in a layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    private static RecyclerView products(ListActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.productsList);
    }

    /** The rows from top to bottom: "# name" for a category, "name" or "[x] name" for a product. */
    private static java.util.List<String> rows(ListActivity activity) {
        layout(activity);
        RecyclerView recyclerView = products(activity);
        java.util.List<View> children = new ArrayList<>();
        // Only attached children are read, so rows below 1600 pixels would be missing. They are
        // sorted by top because child order can differ from screen order after moves.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            children.add(recyclerView.getChildAt(i));
        }
        Collections.sort(children, Comparator.comparingInt(View::getTop));
        java.util.List<String> rows = new ArrayList<>();
        for (View child : children) {
            String name = ((TextView) child.findViewById(R.id.textName)).getText().toString();
            View checkbox = child.findViewById(R.id.checkbox);
            // Category rows have no checkbox view, which is how they are told apart from products.
            rows.add(checkbox == null ? "# " + name
                    : (((android.widget.CheckBox) checkbox).isChecked() ? "[x] " : "") + name);
        }
        return rows;
    }

    private static View row(ListActivity activity, String text) {
        RecyclerView recyclerView = products(activity);
        // Searches the children as they are, without a new layout; callers lay out first. On a
        // miss the error lists the current rows.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (((TextView) child.findViewById(R.id.textName)).getText().toString().equals(text)) {
                return child;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(activity));
    }

    /** Presses at (x, y), moves to (toX, toY) in steps and lifts, all in the list's coordinates. */
    private static void gesture(RecyclerView recyclerView, float x, float y, float toX, float toY) {
        // Sends one press, ten moves 50 ms apart and a lift at 600 ms. For example, a drag from x
        // 40 to 440 moves 40 pixels per step, so the list sees steady motion rather than one jump.
        // Idling at the end lets posted updates run.
        long down = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
        }
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server got a request with the method and endpoint, and a body ({type, action, data}) that passes. */
    private static void awaitServer(String what, String method, String endpoint, Predicate<JsonObject> body) throws Exception {
        // Polls the server's whole log of received requests, so a matching request sent earlier
        // also passes. A null body predicate matches on method and endpoint alone.
        AppTestSupport.await(what, () -> {
            for (JsonObject event : AppTestSupport.appServer.receivedEvents()) {
                if (event.get("method").getAsString().equals(method) && event.get("endpoint").getAsString().equals(endpoint)
                        && (body == null || body.test(event.getAsJsonObject("body")))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Taps the middle of the row showing the name. */
    private static void tap(ListActivity activity, String name) {
        layout(activity);
        View row = row(activity, name);
        // Press and lift happen at one point: x 240, the middle of the 480-pixel width, and the
        // row's vertical centre. For example, a row with top 100 and height 60 gives y 130.
        float y = row.getTop() + row.getHeight() / 2f;
        gesture(products(activity), 240, y, 240, y);
    }

    /** The first view, breadth first from the root, that passes. */
    private static View find(View root, Predicate<View> test) {
        // Breadth first, using the list as its own queue: index i moves forward while children are
        // added to the end. Throws when no view passes.
        java.util.List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (test.test(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                    views.add(((ViewGroup) view).getChildAt(child));
                }
            }
        }
        throw new AssertionError("no such view");
    }

    /** The suggestions list that the add-product field puts over the screen. */
    private static RecyclerView suggestions(ListActivity activity) {
        layout(activity);
        // Returns the first RecyclerView in the window that is not productsList, found after a
        // layout so the overlay's rows exist.
        return (RecyclerView) find(activity.getWindow().getDecorView(),
                view -> view instanceof RecyclerView && view.getId() != R.id.productsList);
    }

    private static JsonObject data(JsonObject body) {
        return body.getAsJsonObject("data");
    }

    private static java.util.List<String> suggestionNames(RecyclerView suggestions) {
        java.util.List<String> names = new ArrayList<>();
        // Reads only attached children, in child order.
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            names.add(((TextView) suggestions.getChildAt(i).findViewById(R.id.textProductName)).getText().toString());
        }
        return names;
    }

    @Test
    public void openingAListShowsItsProductsByCategoryWithTheCheckedOnesApart() throws Exception {
        ListActivity activity = openWith("Milk", "Apples", "Cheese", "[x] Bread");

        assertEquals(list.name, activity.getTitle().toString());
        // Categories come in a fixed order, with Fruit & Vegetables before Dairy. Within Dairy,
        // Milk precedes Cheese as added. Checked products sit under a collapsed Checked header
        // until it is tapped.
        assertEquals(Arrays.asList("# Fruit & Vegetables", "Apples", "# Dairy", "Milk", "Cheese", "# Checked"), rows(activity));
        tap(activity, "Checked");
        assertEquals(Arrays.asList("# Fruit & Vegetables", "Apples", "# Dairy", "Milk", "Cheese", "# Checked", "[x] Bread"),
                rows(activity));

        // A second list (from the widget or a push) replaces the first in the same screen.
        List party = List.create("Party", null);
        // newIntent delivers the second list to the same live activity, which then takes that
        // list's title and toolbar colour.
        controller.newIntent(ListActivity.getIntent(app).putExtra(ListActivity.EXTRA_LIST_ID, party._id));
        assertEquals("Party", activity.getTitle().toString());
        assertEquals(party.getIntegerColor(), ((ColorDrawable) activity.getToolbar().getBackground()).getColor());
        // Adds a default product straight through onAddProduct. Rows are polled because the
        // adapter updates after the call.
        activity.onAddProduct(new Select().from(ProductDefault.class).where("_Name=?", "Orange juice").executeSingle(), false);
        AppTestSupport.await("the second list shows", () -> rows(activity).equals(Arrays.asList("# Drinks", "Orange juice")));
    }

    @Test
    public void typingSuggestsDefaultProductsAndChoosingOneAddsItToTheList() throws Exception {
        ListActivity activity = open(list);
        // The field is focused and the looper idled, so the suggestions overlay is built before it
        // is looked up.
        EditText input = (EditText) activity.findViewById(R.id.editTextInput);
        input.requestFocus();
        input.setText("Mi");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView suggestions = suggestions(activity);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // The typed text comes first, then matching default names: "Mi" gives "Mi" and "Milk".
        assertEquals(Arrays.asList("Mi", "Milk"), suggestionNames(suggestions));

        ((SearchProductHolder) suggestions.getChildViewHolder(suggestions.getChildAt(1))).clickableView.performClick();
        AppTestSupport.await("Milk shows under Dairy", () -> rows(activity).equals(Arrays.asList("# Dairy", "Milk")));
        Product milk = new Select().from(Product.class).where("_Name=?", "Milk").executeSingle();
        assertEquals(list._id, milk.listId);
        // The add reaches the server as a POST to the list's products, with the name in the body's
        // data.
        awaitServer("the add of Milk reaches the server", "POST", "lists/" + list._id + "/products",
                body -> "Milk".equals(data(body).get("name").getAsString()));

        // A new name, confirmed from the keyboard, goes to the Other category.
        input.setText("Kiwi");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.await("Kiwi shows under Other", () -> rows(activity).containsAll(Arrays.asList("# Other", "Kiwi")));
        // A name not found among the defaults is stored with custom set to true.
        assertTrue(new Select().from(Product.class).where("_Name=?", "Kiwi").<Product>executeSingle().custom);

        // A spoken name is added the same way.
        activity.findViewById(R.id.imgMicrophone).performClick();
        // The microphone starts a speech recognition activity with the screen's prompt. The test
        // answers it with a single result, which is added like typed text.
        Intent speech = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        assertEquals(activity.getString(R.string.say_which_product_to_add), speech.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Bread"))));
        AppTestSupport.await("Bread shows under Bakery", () -> rows(activity).containsAll(Arrays.asList("# Bakery", "Bread")));
    }

    @Test
    public void aListStillCarryingTheNewListNameTakesNoProductsAndAsksForANameAgain() throws Exception {
        // A list whose name is still the new-list placeholder.
        List unnamed = List.create(app.getString(R.string.new_list_name), null);
        ListActivity activity = open(unnamed);
        // Opening it shows the rename dialog. A whitespace-only name is not accepted: the name
        // stays, Milk is not added and a new rename dialog appears.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editListName)).setText("  ");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText input = (EditText) activity.findViewById(R.id.editTextInput);
        input.requestFocus();
        input.setText("Milk");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, unnamed.products().size());
        assertEquals(Collections.emptyList(), rows(activity));
        assertEquals(app.getString(R.string.new_list_name), List.load(unnamed._id).name);
        // Compares dialog instances to prove a new rename dialog is showing, not the first one.
        assertTrue(ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().findViewById(R.id.editListName) != null);
    }

    @Test
    public void aListThatIsGoneLeadsBackToTheLists() {
        // An id with no stored list makes the screen finish and start ListsActivity.
        Intent intent = ListActivity.getIntent(app).putExtra(ListActivity.EXTRA_LIST_ID, "no such list");
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(ListsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAProductChecksAndUnchecksItAndSwipingItAwayDeletesIt() throws Exception {
        ListActivity activity = openWith("Milk", "Cheese");
        Product milk = new Select().from(Product.class).where("_Name=?", "Milk").executeSingle();
        String endpoint = "lists/" + list._id + "/products/" + milk._id;

        // A click on the row's clickable view checks Milk. Tapping the Checked header then opens
        // the section so "[x] Milk" is visible.
        row(activity, "Milk").findViewById(R.id.clickableView).performClick();
        tap(activity, "Checked");
        AppTestSupport.await("Milk is checked", () -> rows(activity).equals(
                Arrays.asList("# Dairy", "Cheese", "# Checked", "[x] Milk")));
        // The check reaches the server as a PUT to the product with check true in the data.
        awaitServer("the check reaches the server", "PUT", endpoint, body -> data(body).get("check").getAsBoolean());

        row(activity, "Milk").findViewById(R.id.clickableView).performClick();
        // Unchecked, Milk goes back into Dairy ahead of Cheese.
        AppTestSupport.await("Milk is unchecked", () -> rows(activity).equals(Arrays.asList("# Dairy", "Milk", "Cheese")));
        awaitServer("the uncheck reaches the server", "PUT", endpoint, body -> !data(body).get("check").getAsBoolean());

        Product cheese = new Select().from(Product.class).where("_Name=?", "Cheese").executeSingle();
        View row = row(activity, "Cheese");
        float y = row.getTop() + row.getHeight() / 2f;
        // A horizontal drag across the row from x 40 to 440 at its centre height swipes the
        // product away and deletes it.
        gesture(products(activity), 40, y, 440, y);
        AppTestSupport.await("Cheese is gone", () -> rows(activity).equals(Arrays.asList("# Dairy", "Milk")));
        assertEquals(1, list.products().size());
        awaitServer("the removal reaches the server", "DELETE", "lists/" + list._id + "/products/" + cheese._id, null);
    }
    @Test
    public void editingAProductChangesItsNoteAndQuantityAndACustomProductsCategory() throws Exception {
        ListActivity activity = openWith("Milk");
        Product milk = new Select().from(Product.class).where("_Name=?", "Milk").executeSingle();

        // A long click opens the edit dialog. Its category section is hidden for this default
        // product and shown below for the custom Kiwi.
        row(activity, "Milk").findViewById(R.id.clickableView).performLongClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, edit.findViewById(R.id.containerCategory).getVisibility());
        ((EditText) edit.findViewById(R.id.editProductNotice)).setText("skimmed");
        EditText qty = (EditText) edit.findViewById(R.id.editProductQty);
        // An emptied field keeps the stored quantity for + and -.
        qty.setText("");
        edit.findViewById(R.id.editProductQtyPlus).performClick();
        // With the field emptied, + gives 1 and - gives 0, so the stored quantity counts as 0 here
        // and - does not go below it. Then 2 plus 1 gives 3.
        assertEquals("1", qty.getText().toString());
        qty.setText("");
        edit.findViewById(R.id.editProductQtyMinus).performClick();
        assertEquals("0", qty.getText().toString());
        qty.setText("2");
        edit.findViewById(R.id.editProductQtyPlus).performClick();
        edit.findViewById(R.id.btnOk).performClick();
        // Polled until the row shows the note and 3, with the quantity container visible.
        AppTestSupport.await("Milk shows its note and quantity", () -> {
            layout(activity);
            View row = row(activity, "Milk");
            return ((TextView) row.findViewById(R.id.textNotice)).getText().toString().equals("skimmed")
                    && ((TextView) row.findViewById(R.id.textQty)).getText().toString().equals("3")
                    && row.findViewById(R.id.containerTextQty).getVisibility() == View.VISIBLE;
        });
        awaitServer("the edit reaches the server", "PUT", "lists/" + list._id + "/products/" + milk._id,
                body -> "skimmed".equals(data(body).get("notice").getAsString()) && data(body).get("qty").getAsInt() == 3);

        EditText input = (EditText) activity.findViewById(R.id.editTextInput);
        input.requestFocus();
        input.setText("Kiwi");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.await("Kiwi shows under Other", () -> rows(activity).containsAll(Arrays.asList("# Other", "Kiwi")));
        // OK with an emptied field keeps the stored quantity.
        row(activity, "Milk").findViewById(R.id.clickableView).performLongClick();
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editProductQty)).setText("");
        edit.findViewById(R.id.btnOk).performClick();
        // The quantity in the database stays 3 after OK with an empty field.
        assertEquals(3, new Select().from(Product.class).where("_Name=?", "Milk").<Product>executeSingle().qty);
        Product kiwi = new Select().from(Product.class).where("_Name=?", "Kiwi").executeSingle();

        row(activity, "Kiwi").findViewById(R.id.clickableView).performLongClick();
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.containerCategory).getVisibility());
        edit.findViewById(R.id.btnCategoryChange).performClick();
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = (ListView) find(categories.getWindow().getDecorView(), view -> view instanceof ListView);
        // Finds the index of Fruit & Vegetables by scanning the adapter's Category items; the loop
        // assumes the category is present.
        int fruit = 0;
        while (!((Category) choices.getAdapter().getItem(fruit)).name.equals("Fruit & Vegetables")) {
            fruit++;
        }
        choices.performItemClick(null, fruit, 0);
        // The choice updates the edit dialog's category label before OK is pressed.
        assertEquals("Fruit & Vegetables", ((TextView) edit.findViewById(R.id.textCategoryName)).getText().toString());
        edit.findViewById(R.id.btnOk).performClick();
        AppTestSupport.await("Kiwi moves to Fruit & Vegetables", () -> rows(activity).equals(
                Arrays.asList("# Fruit & Vegetables", "Kiwi", "# Dairy", "Milk")));
        // The category change is sent with action updateProductCategory and a fixed category id
        // string in the data.
        awaitServer("the category change reaches the server", "PUT", "lists/" + list._id + "/products/" + kiwi._id,
                body -> "updateProductCategory".equals(body.get("action").getAsString())
                        && "55ccc6bdb905420e5e1a7501".equals(data(body).get("category").getAsString()));
    }

    @Test
    public void theMenuClearsCheckedProductsChangesTheColourAndOpensSharing() throws Exception {
        ListActivity activity = openWith("Milk", "[x] Bread", "[x] Cheese");
        Product bread = new Select().from(Product.class).where("_Name=?", "Bread").executeSingle();

        shadowOf(activity).clickMenuItem(R.id.action_clear_checked);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.await("the checked products are gone", () -> rows(activity).equals(Arrays.asList("# Dairy", "Milk")));
        assertEquals(1, list.products().size());
        awaitServer("the removal of Bread reaches the server", "DELETE", "lists/" + list._id + "/products/" + bread._id, null);

        // The expected colour is the next one after the list's current colour, wrapping after the
        // tenth by % 10; for example, index 9 gives 0.
        String color = ColorUtils.listPrimaryColors.get((ColorUtils.listPrimaryColors.indexOf(list.color) + 1) % 10);
        shadowOf(activity).clickMenuItem(R.id.action_change_color);
        GridView colors = (GridView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Only the list's current colour is uncovered, also in a cell reused from it.
        int current = ColorUtils.listPrimaryColors.indexOf(list.color);
        View cell = colors.getAdapter().getView(current, null, colors);
        assertEquals(View.GONE, cell.findViewById(R.id.select_color_view).getVisibility());
        // Reuses the current colour's cell as the convert view for the next index, checking that
        // the marker is reset when a cell is reused.
        cell = colors.getAdapter().getView((current + 1) % 10, cell, colors);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.select_color_view).getVisibility());
        colors.performItemClick(null, ColorUtils.listPrimaryColors.indexOf(color), 0);
        assertEquals(color, List.load(list._id).color);
        assertEquals(ColorUtils.getIntegerColor(color, 0), ((ColorDrawable) activity.getToolbar().getBackground()).getColor());
        awaitServer("the colour reaches the server", "PUT", "lists/" + list._id,
                body -> color.equals(data(body).get("color").getAsString()));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareListActivity.class.getName(), share.getComponent().getClassName());
        // The share screen gets the list id under the same extra key.
        assertEquals(list._id, share.getStringExtra(ListActivity.EXTRA_LIST_ID));
    }

    @Test
    public void categoriesExpandCollapseAndReorderAndTheNewOrderIsKept() throws Exception {
        ListActivity activity = openWith("Milk", "Apples", "Bread");
        assertEquals(Arrays.asList("# Fruit & Vegetables", "Apples", "# Dairy", "Milk", "# Bakery", "Bread"), rows(activity));

        // Tapping a category header collapses it and hides Milk. The collapse is sent to the
        // list's priorities endpoint, and a second tap expands it again.
        tap(activity, "Dairy");
        assertEquals(Arrays.asList("# Fruit & Vegetables", "Apples", "# Dairy", "# Bakery", "Bread"), rows(activity));
        awaitServer("the collapse reaches the server", "PUT", "lists/" + list._id + "/priorities",
                body -> "collapse".equals(body.get("action").getAsString()));
        tap(activity, "Dairy");
        assertEquals(Arrays.asList("# Fruit & Vegetables", "Apples", "# Dairy", "Milk", "# Bakery", "Bread"), rows(activity));

        View bakery = row(activity, "Bakery");
        View fruit = row(activity, "Fruit & Vegetables");
        // Drags from Bakery's centre to Fruit & Vegetables' centre near the left edge. Bakery and
        // its products then move to the top.
        gesture(products(activity), 20, bakery.getTop() + bakery.getHeight() / 2f, 20, fruit.getTop() + fruit.getHeight() / 2f);
        java.util.List<String> reordered = Arrays.asList("# Bakery", "Bread", "# Fruit & Vegetables", "Apples", "# Dairy", "Milk");
        AppTestSupport.await("Bakery comes first", () -> rows(activity).equals(reordered));
        awaitServer("the new order reaches the server", "PUT", "lists/" + list._id + "/priorities",
                body -> "updateForList".equals(body.get("action").getAsString()));

        // Destroys the screen and reopens it, so the kept order must come from stored data.
        controller.pause().stop().destroy();
        assertEquals(reordered, rows(open(list)));
    }

    @Test
    public void theTutorialsRunStepByStepAndAreNotShownAgainOnceFinished() throws Exception {
        openWith("Milk");
        // Builds the products first, then clears the tutorial preferences so the next open runs
        // the tutorials on a list that has a product.
        controller.pause().stop().destroy();
        app.getSharedPreferences("capitan_tutorial", Context.MODE_PRIVATE).edit().clear().apply();

        ListActivity activity = open(list);
        // Four steps in order. Each starts only after the previous step's result arrives, which is
        // why no second activity may be pending before receiveResult.
        for (int text : new int[]{R.string.tutorial_list_add_product, R.string.tutorial_list_share,
                R.string.tutorial_list_edit, R.string.tutorial_list_delete}) {
            Intent step = shadowOf(activity).getNextStartedActivity();
            assertEquals(TutorialActivity.class.getName(), step.getComponent().getClassName());
            assertEquals(activity.getString(text),
                    step.<Tutorial>getParcelableExtra(TutorialActivity.EXTRA_TUTORIAL).getTutorialText());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            shadowOf(activity).receiveResult(step, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        controller.pause().stop().destroy();
        activity = open(list);
        // Once all steps are finished, a reopened screen starts no tutorial.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTutorialStepConfirmedToAScreenMadeAgainShowsTheTutorialAgain() throws Exception {
        app.getSharedPreferences("capitan_tutorial", Context.MODE_PRIVATE).edit().clear().apply();
        assertEquals(TutorialActivity.class.getName(), shadowOf(open(list)).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();

        // The result of the shown step reaches the screen made again before it resumes.
        controller = Robolectric.buildActivity(ListActivity.class,
                new Intent(app, ListActivity.class).putExtra(ListActivity.EXTRA_LIST_ID, list._id)).create().start();
        shadowOf(controller.get()).callOnActivityResult(ListTutorial.REQUEST_CODE, Activity.RESULT_OK, null);
        controller.postCreate(null).resume().visible();
        layout(controller.get());

        // The first step, about adding a product, is shown again.
        Intent step = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(app.getString(R.string.tutorial_list_add_product),
                step.<Tutorial>getParcelableExtra(TutorialActivity.EXTRA_TUTORIAL).getTutorialText());
    }

    /** Puts the products ("[x] " for checked ones) in the list through the screen's own add path. */
    private ListActivity openWith(String... names) {
        ListActivity activity = open(list);
        for (String name : names) {
            // Strips the four-character "[x] " prefix to get the default product's name.
            boolean checked = name.startsWith("[x] ");
            ProductDefault productDefault = new Select().from(ProductDefault.class)
                    .where("_Name=?", checked ? name.substring(4) : name).executeSingle();
            // Adds through the screen's own path. The check flag is then saved directly to the
            // database, not through the UI.
            activity.onAddProduct(productDefault, false);
            if (checked) {
                Product product = new Select().from(Product.class).where("_Name=?", productDefault.name).executeSingle();
                product.check = true;
                product.save();
            }
        }
        // Destroys and reopens the screen so its rows are built from stored data, including the
        // check flags saved above.
        controller.pause().stop().destroy();
        return open(list);
    }
}
