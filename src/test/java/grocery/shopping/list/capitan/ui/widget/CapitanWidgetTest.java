/*
 * Robolectric tests of the home-screen widget against the local servers, which start once per
 * class. setUp waits for sync and binds a fresh widget instance through the shadow
 * AppWidgetManager. The first test builds WidgetService's view factory and checks three things: it
 * renders one row per list with checked products struck through, a WidgetContentObserver watches
 * the Product table, and a data-set change shows a new product. The other tests check that
 * provider instances share a single worker thread, and that the add button stores a new list,
 * opens ListActivity on it and gets the list to the server.
 */
package grocery.shopping.list.capitan.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.activeandroid.content.ContentProvider;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.ui.activity.list.ListActivity;

@RunWith(RobolectricTestRunner.class)
public class CapitanWidgetTest {

    private Application app;
    private String userId;
    private AppWidgetManager manager;
    private int widgetId;

    @BeforeClass
    public static void servers() throws Exception {
        // Started once for the class; each test then waits for sync in setUp.
        AppTestSupport.startServers();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Kept for the last test, which looks up this user's lists on the server.
        userId = UserInitializer.getUserId(app);
        AppTestSupport.awaitSynced();
        manager = AppWidgetManager.getInstance(app);
        // The shadow manager binds a new widget of CapitanWidget with this layout; the returned id
        // is later passed to getViewFor to reach its inflated views.
        widgetId = shadowOf(manager).createWidget(CapitanWidget.class, R.layout.capitan_widget);
    }

    /** The widget's row of the list with this name, as the launcher would show it. */
    private View row(RemoteViewsService.RemoteViewsFactory factory, String name) {
        // Applies each RemoteViews into a throwaway FrameLayout parent and compares the note_title
        // text. The first match is returned, or null if none; a null row makes product() throw.
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            if (name.equals(((TextView) row.findViewById(R.id.note_title)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static TextView product(View row, int index) {
        // Children of item_holder are taken by index, so index 0 is the first product shown in the
        // row.
        return (TextView) ((ViewGroup) row.findViewById(R.id.item_holder)).getChildAt(index).findViewById(R.id.item_text);
    }

    private static boolean struckThrough(TextView text) {
        // Tests one bit: with STRIKE_THRU_TEXT_FLAG being 16, flags 17 give 17 & 16 = 16, so true;
        // flags 1 give 0, so false.
        return (text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    @Test
    public void theRowsShowTheListsWithTheirProductsAndFollowChanges() {
        List weekend = List.create("Weekend", null);
        weekend.eventCreate();
        Category other = Category.load(Category.OTHER_CATEGORY_ID);
        Product.create("Milk", weekend, other);
        Product bread = Product.create("Bread", weekend, other);
        // The check is saved so the factory, which reads the stored rows, sees Bread as checked.
        bread.check = true;
        bread.save();
        assertEquals(app.getString(R.string.app_name),
                ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.app_widget_name)).getText().toString());

        // The service is built and created as the system would, and the factory is asked for with
        // an empty intent; its onCreate runs before any count or view is read.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent());
        factory.onCreate();

        // One row per stored list, so lists left by the sign-in or by other tests also count.
        assertEquals(List.loadAll().size(), factory.getCount());
        View row = row(factory, "Weekend");
        // Products are expected in the order created: unchecked Milk plain, checked Bread struck
        // through.
        assertEquals("Milk", product(row, 0).getText().toString());
        assertTrue(!struckThrough(product(row, 0)));
        assertEquals("Bread", product(row, 1).getText().toString());
        assertTrue(struckThrough(product(row, 1)));

        boolean observed = false;
        // Looks for a WidgetContentObserver among observers on the Product table URI with no id,
        // so product changes reach the widget.
        for (ContentObserver observer : shadowOf(app.getContentResolver()).getContentObservers(ContentProvider.createUri(Product.class, null))) {
            observed |= observer instanceof WidgetContentObserver;
        }
        assertTrue(observed);
        Product.create("Eggs", weekend, other);
        // onDataSetChanged is called directly rather than waiting for the observer. The row is
        // looked up again because the earlier view was applied from the old RemoteViews.
        factory.onDataSetChanged();
        assertEquals("Eggs", product(row(factory, "Weekend"), 2).getText().toString());
    }

    @Test
    public void theProviderInstancesShareOneWorker() {
        // The first provider handles an update, then a second one is constructed. Only live
        // threads named App Widget worker are counted across the process, and there must be
        // exactly one.
        new CapitanWidget().onUpdate(app, manager, new int[]{widgetId});
        new CapitanWidget();
        long workers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("App Widget worker")).count();
        assertEquals(1, workers);
    }

    @Test
    public void theAddButtonCreatesAListForTheServerAndOpensIt() throws Exception {
        int lists = List.loadAll().size();

        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.add_list).performClick();
        // The click fires the button's pending intent; idling the main looper runs the work it
        // posts before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(lists + 1, List.loadAll().size());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), opened.getComponent().getClassName());
        final String listId = opened.getStringExtra(ListActivity.EXTRA_LIST_ID);
        // The new list carries the default new-list name from the app's strings.
        assertEquals(app.getString(R.string.new_list_name), List.load(listId).name);
        // The condition scans the lists the server holds for this user for one whose _id is the
        // opened list's id.
        AppTestSupport.await("the server has the list", () -> {
            for (JsonObject list : AppTestSupport.appServer.listsOf(userId)) {
                if (listId.equals(list.get("_id").getAsString())) {
                    return true;
                }
            }
            return false;
        });
    }
}
