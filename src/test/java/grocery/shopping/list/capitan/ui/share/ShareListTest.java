/*
 * Exercises the share-list screen against the local servers. Before each test the user is signed
 * in, a contact is added, and the first stored list is taken as the list being shared. The screen
 * holds a ViewPager whose visible page carries a GridView with id list. The first page offers
 * groups and contacts to share with, and page 1 shows whom the list is already shared with. Tests
 * click grid items, type into the search view, and step through the contacts-usage dialog and the
 * permission request. They then check the local list, the requests sent and the server's copy of
 * the list.
 */
package grocery.shopping.list.capitan.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.Contact;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.activity.list.ShareListActivity;

/**
 * The share-list screen: sharing with groups, contacts and e-mail addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareListTest {

    private String userId;
    /**
     * The list opened by every test; its local groups and users are checked after sharing.
     */
    private List list;
    /**
     * Kept so a test can recreate the activity that open() built.
     */
    private ActivityController<ShareListActivity> controller;

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Before
    public void signedInWithAnnInTheContacts() throws Exception {
        userId = ShareTestSupport.signedIn();
        ShareTestSupport.contact("Ann", "ann@example.com", "+16505550100");
        // Throws if signing in stored no list; every test shares the first one.
        list = List.loadAll().get(0);
    }

    private ShareListActivity open() {
        // The list id is passed under the extra key given here as a literal.
        controller = Robolectric.buildActivity(ShareListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareListActivity.class)
                        .putExtra("list_activity_extra_list_id", list._id)).setup();
        return controller.get();
    }

    /** The view with this id on the page that the pager shows. */
    private static View onShownPage(ShareListActivity activity, int id) {
        // Scans the pager's children in order and searches only the first visible one. Returns
        // null when no child is visible or that child has no view with the id.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i).findViewById(id);
            }
        }
        return null;
    }

    /** Opens the screen with contacts allowed and shares the list with the group and Ann. */
    private ShareListActivity openAndShareWithTheGroupAndAnn() throws Exception {
        // Contacts are allowed before the screen opens, so the grid loads the contact without
        // asking.
        ShareTestSupport.allowContacts();
        ShareListActivity activity = open();
        final GridView grid = (GridView) onShownPage(activity, R.id.list);
        // Expects exactly two items: the group and the contact. Callers must create the group
        // first, or the count never reaches two. Items 0 and 1 are then tapped in that order.
        AppTestSupport.await("the group and the contact show", () -> grid.getAdapter().getCount() == 2);
        ShareTestSupport.click(grid, 0);
        ShareTestSupport.click(grid, 1);
        return activity;
    }

    @Test
    public void sharingWithAGroupAndAContactStoresAndSendsThemAndShowsThemAsSharedWith() throws Exception {
        UserGroup group = ShareTestSupport.family();
        ShareListActivity activity = openAndShareWithTheGroupAndAnn();

        assertTrue(list.contains(group));
        // The tapped contact became a User on the list; it is the only one, at index 0.
        User ann = list.users().get(0);
        assertEquals("Ann", ann.name);
        ShareTestSupport.sent();
        // The group share is sent with the group's id in the request's data.
        assertEquals(group._id, ShareTestSupport.received("POST", "lists/" + list._id + "/groups")
                .getAsJsonObject("body").getAsJsonObject("data").get("groupId").getAsString());
        JsonObject contact = ShareTestSupport.received("POST", "lists/" + list._id + "/users")
                .getAsJsonObject("body").getAsJsonObject("data");
        // The contact share carries the id of the new local User and the contact's first email
        // address.
        assertEquals(ann._id, contact.get("associatedUser").getAsString());
        assertEquals("ann@example.com", contact.getAsJsonArray("emails").get(0).getAsString());
        // The server's copy of the list holds the same group id and user id as the local records.
        JsonObject served = AppTestSupport.appServer.listsOf(userId).get(0);
        assertEquals(group._id, served.getAsJsonArray("groups").get(0).getAsJsonObject().get("_id").getAsString());
        assertEquals(ann._id, served.getAsJsonArray("users").get(0).getAsJsonObject().get("_id").getAsString());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 shows whom the list is shared with. The group comes first and the user second.
        GridView sharedWith = (GridView) onShownPage(activity, R.id.list);
        assertEquals(2, sharedWith.getAdapter().getCount());
        assertEquals(group, sharedWith.getAdapter().getItem(0));
        assertEquals(ann, sharedWith.getAdapter().getItem(1));

        // Turned, the screen comes back with both pages.
        ShareListActivity turned = controller.recreate().get();
        ((ViewPager) turned.findViewById(R.id.pager)).setCurrentItem(1);
        // Recreating builds a new activity instance; its page 1 must still show both entries.
        assertEquals(2, ((GridView) onShownPage(turned, R.id.list)).getAdapter().getCount());
    }

    @Test
    public void tappingASharedGroupAndUserStopsSharingWithThem() throws Exception {
        UserGroup group = ShareTestSupport.family();
        ShareListActivity activity = openAndShareWithTheGroupAndAnn();
        User ann = list.users().get(0);
        ShareTestSupport.sent();
        // Sent first, so the server holds the group before the unsharing starts.
        assertEquals(1, AppTestSupport.appServer.listsOf(userId).get(0).getAsJsonArray("groups").size());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        final GridView sharedWith = (GridView) onShownPage(activity, R.id.list);
        // Each tap removes item 0. Waiting for the count to drop lets the grid refresh, so the
        // second tap hits the user, which is now at index 0.
        ShareTestSupport.click(sharedWith, 0);
        AppTestSupport.await("the group leaves the page", () -> sharedWith.getAdapter().getCount() == 1);
        ShareTestSupport.click(sharedWith, 0);
        AppTestSupport.await("the user leaves the page", () -> sharedWith.getAdapter().getCount() == 0);

        assertFalse(list.contains(group));
        assertTrue(list.users().isEmpty());
        ShareTestSupport.sent();
        // Each removal is sent as a DELETE carrying the list id and the removed group or user id.
        assertNotNull(ShareTestSupport.received("DELETE", "lists/" + list._id + "/groups/" + group._id));
        assertNotNull(ShareTestSupport.received("DELETE", "lists/" + list._id + "/users/" + ann._id));
        JsonObject served = AppTestSupport.appServer.listsOf(userId).get(0);
        assertEquals(0, served.getAsJsonArray("groups").size());
        assertEquals(0, served.getAsJsonArray("users").size());
    }

    @Test
    public void theSearchFiltersAndOffersATypedEmailToShareWith() throws Exception {
        UserGroup group = ShareTestSupport.family();
        ShareTestSupport.allowContacts();
        ShareListActivity activity = open();
        SearchView search = (SearchView) activity.findViewById(R.id.action_search);
        Button share = (Button) activity.findViewById(R.id.btnShareViaEmail);

        final GridView grid = (GridView) onShownPage(activity, R.id.list);
        // Both items must show before filtering, so each later count is caused by the query alone.
        AppTestSupport.await("the group and the contact show", () -> grid.getAdapter().getCount() == 2);
        // Each query narrows the grid to a single item: the first leaves the group and the second
        // leaves the contact.
        search.setQuery("Fa", false);
        AppTestSupport.await("only the group shows", () -> grid.getAdapter().getCount() == 1);
        assertEquals(group, grid.getAdapter().getItem(0));
        search.setQuery("An", false);
        AppTestSupport.await("only the contact shows", () -> grid.getAdapter().getCount() == 1
                && "Ann".equals(((Contact) grid.getAdapter().getItem(0)).name));

        // A typed address without a domain suffix keeps the share button hidden. The full address
        // with spaces around it shows the button, and the spaces are trimmed from the stored
        // email.
        search.setQuery("bob@example", false);
        assertEquals(View.GONE, share.getVisibility());
        search.setQuery(" bob@example.com ", false);
        assertEquals(View.VISIBLE, share.getVisibility());
        assertTrue(share.getText().toString().contains("bob@example.com"));
        // Sharing by e-mail creates a new User on the list; it is the only one, at index 0.
        share.performClick();

        User bob = list.users().get(0);
        assertEquals("bob@example.com", bob.email);
        ShareTestSupport.sent();
        JsonObject data = ShareTestSupport.received("POST", "lists/" + list._id + "/users")
                .getAsJsonObject("body").getAsJsonObject("data");
        // The request and the server's copy both carry the trimmed address, and the server's user
        // id matches the local one.
        assertEquals("bob@example.com", data.get("email").getAsString());
        JsonObject served = AppTestSupport.appServer.listsOf(userId).get(0).getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals(bob._id, served.get("_id").getAsString());
        assertEquals("bob@example.com", served.get("email").getAsString());
    }

    @Test
    public void afterTheUsageIsAcceptedThePageAsksForContactsAndShowsThemOnceGranted() throws Exception {
        // Opened without allowing contacts, so the contacts-usage dialog is shown first.
        ShareListActivity activity = open();

        // Nothing that reads contacts is there before their usage is accepted.
        assertNull(onShownPage(activity, R.id.list));
        // Before the dialog is accepted, the visible page has no grid at all. The latest dialog
        // shown is the usage prompt.
        AlertDialog accept = ShadowAlertDialog.getLatestAlertDialog();
        accept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the accept button posted, which puts the grid on the page.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        final GridView grid = (GridView) onShownPage(activity, R.id.list);
        // Without the permission the grid is empty and the request panel is visible.
        assertEquals(0, grid.getAdapter().getCount());
        View request = activity.findViewById(R.id.containerRequestPermissions);
        assertEquals(View.VISIBLE, request.getVisibility());
        activity.findViewById(R.id.btnFindContacts).performClick();
        // Robolectric records the permission request as an activity started for a result. Its
        // extras list the permissions asked for, which must include READ_CONTACTS.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(Arrays.asList(asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .contains(Manifest.permission.READ_CONTACTS));

        // Granting on the shadow application first means later permission checks pass.
        // receiveResult then hands the activity a granted result for READ_CONTACTS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_CONTACTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));

        // Contacts load asynchronously after the grant. Once the contact shows, the request panel
        // must be hidden.
        AppTestSupport.await("the contact shows", () -> grid.getAdapter().getCount() == 1);
        assertEquals(View.GONE, request.getVisibility());
    }
}
