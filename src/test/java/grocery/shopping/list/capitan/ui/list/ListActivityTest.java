package grocery.shopping.list.capitan.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Callable;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.rest.Session;
import grocery.shopping.list.capitan.ui.activity.list.ListActivity;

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

    private static Product product(String name, List list, String categoryId, boolean checked) {
        ProductDefault productDefault = new Select().from(ProductDefault.class).where("_Name=?", name).executeSingle();
        Product product = new Product(productDefault, list);
        product.categoryId = categoryId == null ? product.categoryId : categoryId;
        product.check = checked;
        product.save();
        return product;
    }

    private static void awaitServer(String what, String method, String endpoint, Callable<Boolean> more) throws Exception {
        AppTestSupport.await(what, () -> {
            for (JsonObject event : AppTestSupport.appServer.receivedEvents()) {
                if (event.get("method").getAsString().equals(method) && event.get("endpoint").getAsString().equals(endpoint)) {
                    return more == null || more.call();
                }
            }
            return false;
        });
    }

    @Test
    public void openingAListShowsItsProductsByCategoryWithTheCheckedOnesApart() throws Exception {
        ListActivity activity = openWith("Milk", "Apples", "Cheese", "[x] Bread");

        assertEquals(java.util.Arrays.asList("# Fruit & Vegetables", "Apples", "# Dairy", "Milk", "Cheese",
                "# Checked", "[x] Bread"), rows(activity));
        assertEquals(list.name, activity.getTitle().toString());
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
