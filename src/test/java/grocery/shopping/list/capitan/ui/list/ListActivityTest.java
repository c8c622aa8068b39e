package grocery.shopping.list.capitan.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Predicate;

import com.ixnoria.context.api.AcxServiceManager;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.Syncotron;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.rest.Session;
import grocery.shopping.list.capitan.ui.activity.list.ListActivity;
import grocery.shopping.list.capitan.ui.adapter.holder.SearchProductHolder;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    private Application app;
    private List list;

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Before
    public void appStarted() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.await("the app is set up with the server", () -> Session.getInstance().isUserLoggedIn()
                && Event.loadFirst() == null && new Select().from(ProductDefault.class).count() > 0);
        new UserInitializer(app).saveUserPassedTutorial(true);
        app.getSharedPreferences("capitan_tutorial", Context.MODE_PRIVATE).edit()
                .putBoolean("List", true).putBoolean("ListProduct", true).apply();
        list = List.loadAll().get(0);
    }

    /**
     * Each test starts the app afresh in the same JVM: the SDK and the app's process-wide sync
     * engine and session, kept in static fields, are let go.
     */
    @After
    public void appStopped() throws Exception {
        AcxServiceManager.terminate();
        for (Class<?> type : new Class<?>[]{Syncotron.class, Session.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private ListActivity open(List list) {
        Intent intent = new Intent(app, ListActivity.class).putExtra(ListActivity.EXTRA_LIST_ID, list._id);
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        layout(activity);
        return activity;
    }

    private static void layout(ListActivity activity) {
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
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            children.add(recyclerView.getChildAt(i));
        }
        Collections.sort(children, Comparator.comparingInt(View::getTop));
        java.util.List<String> rows = new ArrayList<>();
        for (View child : children) {
            String name = ((TextView) child.findViewById(R.id.textName)).getText().toString();
            View checkbox = child.findViewById(R.id.checkbox);
            rows.add(checkbox == null ? "# " + name
                    : (((android.widget.CheckBox) checkbox).isChecked() ? "[x] " : "") + name);
        }
        return rows;
    }

    private static View row(ListActivity activity, String text) {
        RecyclerView recyclerView = products(activity);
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
        long down = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
        }
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server got a request with the method and endpoint, and data that pass. */
    private static void awaitServer(String what, String method, String endpoint, Predicate<JsonObject> data) throws Exception {
        AppTestSupport.await(what, () -> {
            for (JsonObject event : AppTestSupport.appServer.receivedEvents()) {
                if (event.get("method").getAsString().equals(method) && event.get("endpoint").getAsString().equals(endpoint)
                        && (data == null || data.test(event.getAsJsonObject("body").getAsJsonObject("data")))) {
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
        float y = row.getTop() + row.getHeight() / 2f;
        gesture(products(activity), 240, y, 240, y);
    }

    /** The suggestions list that the add-product field puts over the screen. */
    private static RecyclerView suggestions(ListActivity activity) {
        layout(activity);
        java.util.List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof RecyclerView && view.getId() != R.id.productsList) {
                return (RecyclerView) view;
            }
            if (view instanceof ViewGroup) {
                for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                    views.add(((ViewGroup) view).getChildAt(child));
                }
            }
        }
        throw new AssertionError("no suggestions list");
    }

    private static java.util.List<String> suggestionNames(RecyclerView suggestions) {
        java.util.List<String> names = new ArrayList<>();
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            names.add(((TextView) suggestions.getChildAt(i).findViewById(R.id.textProductName)).getText().toString());
        }
        return names;
    }

    @Test
    public void openingAListShowsItsProductsByCategoryWithTheCheckedOnesApart() throws Exception {
        ListActivity activity = openWith("Milk", "Apples", "Cheese", "[x] Bread");

        assertEquals(list.name, activity.getTitle().toString());
        assertEquals(Arrays.asList("# Fruit & Vegetables", "Apples", "# Dairy", "Milk", "Cheese", "# Checked"), rows(activity));
        tap(activity, "Checked");
        assertEquals(Arrays.asList("# Fruit & Vegetables", "Apples", "# Dairy", "Milk", "Cheese", "# Checked", "[x] Bread"),
                rows(activity));
    }

    @Test
    public void typingSuggestsDefaultProductsAndChoosingOneAddsItToTheList() throws Exception {
        ListActivity activity = open(list);
        EditText input = (EditText) activity.findViewById(R.id.editTextInput);
        input.requestFocus();
        input.setText("Mi");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView suggestions = suggestions(activity);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(Arrays.asList("Mi", "Milk"), suggestionNames(suggestions));

        ((SearchProductHolder) suggestions.getChildViewHolder(suggestions.getChildAt(1))).clickableView.performClick();
        AppTestSupport.await("Milk shows under Dairy", () -> rows(activity).equals(Arrays.asList("# Dairy", "Milk")));
        Product milk = new Select().from(Product.class).where("_Name=?", "Milk").executeSingle();
        assertEquals(list._id, milk.listId);
        awaitServer("the add of Milk reaches the server", "POST", "lists/" + list._id + "/products",
                body -> "Milk".equals(body.get("name").getAsString()));

        // A new name, confirmed from the keyboard, goes to the Other category.
        input.setText("Kiwi");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.await("Kiwi shows under Other", () -> rows(activity).containsAll(Arrays.asList("# Other", "Kiwi")));
        assertTrue(new Select().from(Product.class).where("_Name=?", "Kiwi").<Product>executeSingle().custom);

        // A spoken name is added the same way.
        activity.findViewById(R.id.imgMicrophone).performClick();
        Intent speech = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        assertEquals(activity.getString(R.string.say_which_product_to_add), speech.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Bread"))));
        AppTestSupport.await("Bread shows under Bakery", () -> rows(activity).containsAll(Arrays.asList("# Bakery", "Bread")));
    }

    @Test
    public void aListStillCarryingTheNewListNameTakesNoProducts() throws Exception {
        List unnamed = List.create(app.getString(R.string.new_list_name), null);
        ListActivity activity = open(unnamed);
        EditText input = (EditText) activity.findViewById(R.id.editTextInput);
        input.requestFocus();
        input.setText("Milk");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, unnamed.products().size());
        assertEquals(Collections.emptyList(), rows(activity));
    }

    @Test
    public void tappingAProductChecksAndUnchecksItAndSwipingItAwayDeletesIt() throws Exception {
        ListActivity activity = openWith("Milk", "Cheese");
        Product milk = new Select().from(Product.class).where("_Name=?", "Milk").executeSingle();
        String endpoint = "lists/" + list._id + "/products/" + milk._id;

        row(activity, "Milk").findViewById(R.id.clickableView).performClick();
        tap(activity, "Checked");
        AppTestSupport.await("Milk is checked", () -> rows(activity).equals(
                Arrays.asList("# Dairy", "Cheese", "# Checked", "[x] Milk")));
        awaitServer("the check reaches the server", "PUT", endpoint, body -> body.get("check").getAsBoolean());

        row(activity, "Milk").findViewById(R.id.clickableView).performClick();
        AppTestSupport.await("Milk is unchecked", () -> rows(activity).equals(Arrays.asList("# Dairy", "Milk", "Cheese")));
        awaitServer("the uncheck reaches the server", "PUT", endpoint, body -> !body.get("check").getAsBoolean());

        Product cheese = new Select().from(Product.class).where("_Name=?", "Cheese").executeSingle();
        View row = row(activity, "Cheese");
        float y = row.getTop() + row.getHeight() / 2f;
        gesture(products(activity), 40, y, 440, y);
        AppTestSupport.await("Cheese is gone", () -> rows(activity).equals(Arrays.asList("# Dairy", "Milk")));
        assertEquals(1, list.products().size());
        awaitServer("the removal reaches the server", "DELETE", "lists/" + list._id + "/products/" + cheese._id, null);
    }
    /** Puts the products ("[x] " for checked ones) in the list through the screen's own add path. */
    private ListActivity openWith(String... names) {
        ListActivity activity = open(list);
        for (String name : names) {
            boolean checked = name.startsWith("[x] ");
            ProductDefault productDefault = new Select().from(ProductDefault.class)
                    .where("_Name=?", checked ? name.substring(4) : name).executeSingle();
            activity.onAddProduct(productDefault, false);
            if (checked) {
                Product product = new Select().from(Product.class).where("_Name=?", productDefault.name).executeSingle();
                product.check = true;
                product.save();
            }
        }
        activity.finish();
        return open(list);
    }
}
