/*
 * Drives the lists screen through Robolectric, with the test servers started once per class. It
 * covers first launch through the tutorial, creating and naming a list until the app server holds
 * it, deleting a list through its dialog, preparing the options menu, releasing the content
 * observer on close, and the navigation drawer. Most tests build the screen through
 * `passedTutorialLists`, which stores the tutorial flag and waits for sync first. Effects on the
 * server are polled with `AppTestSupport.await`, either over the server's stored lists or through
 * `hasRequest` over the requests it received.
 */
package grocery.shopping.list.capitan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.ui.activity.GreetingsActivity;
import grocery.shopping.list.capitan.ui.activity.GroupsActivity;
import grocery.shopping.list.capitan.ui.activity.ListsActivity;
import grocery.shopping.list.capitan.ui.activity.SettingsActivity;
import grocery.shopping.list.capitan.ui.activity.list.ListActivity;
import grocery.shopping.list.capitan.ui.adapter.ListsAdapter;

@RunWith(RobolectricTestRunner.class)
public class ListsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void firstStartShowsTheTutorialOnceThenTheListsWithTheDefaultList() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launcher entry is the lists screen, so the test starts exactly as a user
        // would.
        assertEquals(ListsActivity.class.getName(), launcher.getComponent().getClassName());
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class, launcher).setup().get();

        // The tutorial flag is not yet stored, so opening the lists screen starts the tutorial.
        Intent greetings = shadowOf(lists).getNextStartedActivity();
        assertEquals(GreetingsActivity.class.getName(), greetings.getComponent().getClassName());
        GreetingsActivity tutorial = Robolectric.buildActivity(GreetingsActivity.class, greetings).setup().get();
        View window = tutorial.getWindow().getDecorView();
        assertTrue(Screen.texts(window).contains(app.getString(R.string.tutorial_categorize_title)));
        // The tutorial stays open through the first three swipes and finishes on the fourth.
        for (int page = 0; page < 4; page++) {
            assertFalse(tutorial.isFinishing());
            Screen.swipeLeft(window);
        }
        assertTrue(tutorial.isFinishing());
        assertTrue(new UserInitializer(app).isUserPassedTutorial());

        // The lists screen, still underneath, shows the default list once the tutorial is done.
        assertTrue(Screen.texts(lists.getWindow().getDecorView()).contains(app.getString(R.string.defaultListName)));
        ListsActivity again = Robolectric.buildActivity(ListsActivity.class, launcher).setup().get();
        // A second launch starts nothing, because the passed-tutorial flag is now stored.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void creatingAListShowsItOpensItAndAsksItsNameBeforeItTakesProducts() throws Exception {
        ListsActivity lists = passedTutorialLists().get();
        View window = lists.getWindow().getDecorView();

        Screen.tap(window, app.getString(R.string.add_list));

        // The synced default list comes first, so the new list is the second of two.
        java.util.List<List> all = List.loadAll();
        assertEquals(2, all.size());
        final List created = all.get(1);
        assertEquals(app.getString(R.string.new_list_name), created.name);
        // Builds the expected "Created at" text from the same hour:minute month/day pattern and
        // the default locale, so it matches the row's label.
        String createdAt = new SimpleDateFormat("HH:mm MM/dd", Locale.getDefault()).format(new Date(created.createdAt));
        java.util.List<String> texts = Screen.texts(window);
        assertTrue(texts.toString(), texts.contains(created.name));
        assertTrue(texts.toString(), texts.contains("Created at " + createdAt));

        // Adding a list also opens it, passing the new list's `_id` in `EXTRA_LIST_ID`.
        Intent opened = shadowOf(lists).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(created._id, opened.getStringExtra(ListActivity.EXTRA_LIST_ID));
        // Polls until the app server has a POST to "lists" whose body holds the new id.
        AppTestSupport.await("the server has the new list", () -> hasRequest("POST", "lists", created._id));

        ListActivity list = Robolectric.buildActivity(ListActivity.class, opened).setup().get();
        // Opening the list asks for a name first. The padded " Picnic " comes out as the title
        // "Picnic", so the entered name is trimmed.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editListName)).setText(" Picnic ");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the click posted before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Picnic", list.getTitle().toString());
        for (String product : new String[]{"Milk", "Bread"}) {
            // Takes Milk and Bread from the default product table by their `_Name` column.
            list.onAddProduct(new Select().from(ProductDefault.class).where("_Name=?", product).executeSingle(), false);
        }
        String userId = UserInitializer.getUserId(app);
        // Polls the server's copy of this user's lists until the new list is named Picnic and
        // holds both products.
        AppTestSupport.await("the server holds Picnic with both products", () -> {
            for (JsonObject held : AppTestSupport.appServer.listsOf(userId)) {
                if (held.get("_id").getAsString().equals(created._id)) {
                    return held.get("name").getAsString().equals("Picnic") && held.getAsJsonArray("products").size() == 2;
                }
            }
            return false;
        });
    }

    @Test
    public void deletingAListThroughTheDialogRemovesItAndSendsItsDelete() throws Exception {
        ListsActivity lists = passedTutorialLists().get();
        // After sync the default list is the only list, so index 0 is that list.
        final List list = List.loadAll().get(0);
        ListView listView = (ListView) lists.findViewById(R.id.lists);
        // The row's position comes from the view showing the list's name, and the long click goes
        // straight to the list view's listener.
        int position = listView.getPositionForView(Screen.find(listView, list.name));
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(position), position, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the delete's follow-up work runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(List.load(list._id));
        assertFalse(Screen.texts(listView).contains(list.name));
        // Passing null skips the body check, so any DELETE to "lists/<id>" counts.
        AppTestSupport.await("the server got the delete", () -> hasRequest("DELETE", "lists/" + list._id, null));
    }

    @Test
    public void aMenuEntryWithoutAnIconIsLeftAsItIs() throws Exception {
        // The app builds its own items first, then "Help" is added with no icon.
        // `onPrepareOptionsMenu` must return true and leave that item's icon null.
        ListsActivity lists = passedTutorialLists().get();
        RoboMenu menu = new RoboMenu(lists);
        lists.onCreateOptionsMenu(menu);
        menu.add("Help");
        assertTrue(lists.onPrepareOptionsMenu(menu));
        assertNull(menu.getItem(menu.size() - 1).getIcon());
    }

    @Test
    public void theClosedListsScreenNoLongerWatchesTheLists() throws Exception {
        ActivityController<ListsActivity> lists = passedTutorialLists();
        Uri uri = ContentProvider.createUri(List.class, null);
        // The lists adapter observes the List content URI while the screen is open. After pause,
        // stop and destroy it must no longer observe it.
        assertTrue(AppTestSupport.watchedBy(uri, ListsAdapter.class));
        lists.pause().stop().destroy();
        assertFalse(AppTestSupport.watchedBy(uri, ListsAdapter.class));
    }

    @Test
    public void drawerShowsTheUserAndOpensTheScreens() throws Exception {
        ListsActivity lists = passedTutorialLists().get();
        View window = lists.getWindow().getDecorView();
        lists.getDrawerLayout().openDrawer(GravityCompat.START);
        // A user with no name shows the no_name placeholder in the drawer.
        assertTrue(Screen.texts(lists.getNavigationView()).contains(app.getString(R.string.no_name)));

        User user = new UserInitializer(app).getUser();
        user.name = "Ann";
        user.save();
        // Saving the name and idling the looper is enough for the drawer to show "Ann".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screen.texts(lists.getNavigationView()).contains("Ann"));

        // Choosing the lists entry on the lists screen only closes the drawer and starts no
        // screen.
        Screen.tap(window, app.getString(R.string.drawer_lists));
        assertFalse(lists.isNavigationViewOpen());
        assertNull(shadowOf(lists).getNextStartedActivity());

        assertOpens(lists, R.string.drawer_groups, GroupsActivity.class);
        assertOpens(lists, R.string.drawer_settings, SettingsActivity.class);

        lists.getDrawerLayout().openDrawer(GravityCompat.START);
        // The support entry also closes the drawer and starts no activity.
        Screen.tap(window, app.getString(R.string.drawer_support));
        assertFalse(lists.isNavigationViewOpen());
        assertNull(shadowOf(lists).getNextStartedActivity());
    }

    /**
     * Opens the drawer again each time, because `Screen.tap` finds only shown views and a tap
     * closes the drawer.
     */
    private void assertOpens(ListsActivity lists, int item, Class<?> screen) {
        lists.getDrawerLayout().openDrawer(GravityCompat.START);
        Screen.tap(lists.getWindow().getDecorView(), app.getString(item));
        assertEquals(screen.getName(), shadowOf(lists).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Stores the tutorial flag so the screen does not start the tutorial, then waits for sync so
     * the default list exists before the screen loads. The controller is returned after `setup` so
     * callers can drive the lifecycle.
     */
    private ActivityController<ListsActivity> passedTutorialLists() throws Exception {
        new UserInitializer(app).saveUserPassedTutorial(true);
        AppTestSupport.awaitSynced();
        return Robolectric.buildActivity(ListsActivity.class).setup();
    }

    /** Whether the app server got a request of this method and endpoint whose body holds the text. */
    private static boolean hasRequest(String method, String endpoint, String text) {
        // The body is turned into text with `String.valueOf`, so a request without a body reads as
        // "null" instead of throwing.
        for (JsonObject request : AppTestSupport.appServer.receivedEvents()) {
            if (method.equals(request.get("method").getAsString())
                    && endpoint.equals(request.get("endpoint").getAsString())
                    && (text == null || String.valueOf(request.get("body")).contains(text))) {
                return true;
            }
        }
        return false;
    }
}
