/*
 * Exercises the groups screen and a single group's screen against the local servers. Each test
 * signs in through ShareTestSupport and drives the UI with clicks, dialogs, menu items or raw
 * touch events. It idles the main looper so that posted work runs, then checks the local UserGroup
 * and User records. After ShareTestSupport.sent() it also checks the requests and state the test
 * server holds. One test checks that destroying both screens stops their watching of the group and
 * user content URIs.
 */
package grocery.shopping.list.capitan.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.activeandroid.content.ContentProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.activity.GroupActivity;
import grocery.shopping.list.capitan.ui.activity.GroupsActivity;
import grocery.shopping.list.capitan.ui.activity.template.SuperGroupActivity;
import grocery.shopping.list.capitan.ui.adapter.GroupsAdapter;
import grocery.shopping.list.capitan.ui.adapter.smart.collections.SmartArrayList;

/**
 * The groups screen and the group screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    /**
     * Runs once before any test in the class, so the servers are started a single time for all of
     * them.
     */
    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    private static ActivityController<GroupActivity> open(UserGroup group) {
        // Builds a GroupActivity for the given group through setup, which takes it through create,
        // start and resume, and returns the controller so that a test can later destroy it.
        return Robolectric.buildActivity(GroupActivity.class, new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                .putExtra(SuperGroupActivity.EXTRA_GROUP_ID, group._id)).setup();
    }

    @Test
    public void aNewGroupIsStoredSentListedOpenedAndRenamed() throws Exception {
        final String userId = ShareTestSupport.signedIn();
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        groups.findViewById(R.id.btnCreateGroup).performClick();
        // The create button opens a dialog; the latest one shown is that dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editGroupName)).setText(" Friends ");
        // The name is typed with spaces around it; the stored name, checked below as Friends,
        // shows that it is trimmed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted before the database is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Only one group exists at this point, so index 0 is the new group.
        UserGroup group = UserGroup.loadAll().get(0);
        assertEquals("Friends", group.name);
        // Creating a group opens its screen straight away, passing the new group's id.
        Intent opened = shadowOf(groups).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(group._id, opened.getStringExtra(SuperGroupActivity.EXTRA_GROUP_ID));
        GroupActivity groupScreen = Robolectric.buildActivity(GroupActivity.class, opened).setup().get();
        assertEquals("Friends", groupScreen.getTitle().toString());
        // Renaming goes through the options menu and a second dialog of the same layout.
        shadowOf(groupScreen).clickMenuItem(R.id.action_rename_group);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editGroupName)).setText("Best friends");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The open screen's title follows the rename, and so does the stored record.
        assertEquals("Best friends", groupScreen.getTitle().toString());
        assertEquals("Best friends", UserGroup.load(group._id).name);

        // The groups screen built at the start of the test now lists exactly one group, and
        // tapping row 0 opens it by id.
        ListView list = (ListView) groups.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        ShareTestSupport.click(list, 0);
        assertEquals(group._id, shadowOf(groups).getNextStartedActivity().getStringExtra(SuperGroupActivity.EXTRA_GROUP_ID));

        // Server state is read only after ShareTestSupport.sent(). The stored name on the server
        // shows that the rename reached it after the creation.
        ShareTestSupport.sent();
        assertNotNull(ShareTestSupport.received("POST", "groups"));
        assertEquals("Best friends", AppTestSupport.appServer.groupsOf(userId).get(0).get("name").getAsString());
    }

    @Test
    public void closedGroupScreensNoLongerWatchTheGroupsAndTheirUsers() throws Exception {
        ShareTestSupport.signedIn();
        UserGroup group = ShareTestSupport.family();
        ActivityController<GroupsActivity> groups = Robolectric.buildActivity(GroupsActivity.class).setup();
        ActivityController<GroupActivity> members = open(group);
        // The URIs are built with no id, so they cover the whole group table and the whole user
        // table.
        Uri groupsUri = ContentProvider.createUri(UserGroup.class, null);
        Uri usersUri = ContentProvider.createUri(User.class, null);
        // While both screens are open, the groups adapter watches group changes and the member
        // list watches user changes.
        assertTrue(AppTestSupport.watchedBy(groupsUri, GroupsAdapter.class));
        assertTrue(AppTestSupport.watchedBy(usersUri, SmartArrayList.class));

        // Both controllers are taken through pause, stop and destroy. After that, neither class
        // may still be registered as watching its URI.
        groups.pause().stop().destroy();
        members.pause().stop().destroy();
        assertFalse(AppTestSupport.watchedBy(groupsUri, GroupsAdapter.class));
        assertFalse(AppTestSupport.watchedBy(usersUri, SmartArrayList.class));
    }

    @Test
    public void aTappedContactBecomesAMemberHereAndOnTheServer() throws Exception {
        final String userId = ShareTestSupport.signedIn();
        // Contacts are allowed and one contact is added before the screen opens, so the picker has
        // exactly one entry.
        ShareTestSupport.allowContacts();
        ShareTestSupport.contact("Ann", "ann@example.com", "+16505550100");
        UserGroup group = ShareTestSupport.family();

        GroupActivity activity = open(group).get();
        shadowOf(activity).clickMenuItem(R.id.action_add_contacts);
        final GridView contacts = (GridView) activity.findViewById(R.id.contacts);
        // Contacts load asynchronously, so the test waits until the grid has an adapter holding
        // the one contact.
        AppTestSupport.await("the contact shows", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
        ShareTestSupport.click(contacts, 0);

        // The tapped contact is stored as a User in the group; it is the only member, at index 0.
        User ann = group.users().get(0);
        assertEquals("Ann", ann.name);
        final RecyclerView members = (RecyclerView) activity.findViewById(R.id.list);
        // The member list updates asynchronously, so the test waits for its single row.
        AppTestSupport.await("the member shows", () -> members.getAdapter().getItemCount() == 1);
        ShareTestSupport.sent();
        assertNotNull(ShareTestSupport.received("POST", "groups/" + group._id + "/users"));
        // The member id on the server equals the local User's id, so both sides refer to the same
        // record.
        assertEquals(ann._id, AppTestSupport.appServer.groupsOf(userId).get(0).getAsJsonArray("users")
                .get(0).getAsJsonObject().get("_id").getAsString());
    }

    @Test
    public void swipingAMemberAsideRemovesItHereAndOnTheServer() throws Exception {
        final String userId = ShareTestSupport.signedIn();
        UserGroup group = ShareTestSupport.family();
        User ann = new User();
        ann.name = "Ann";
        // The member is set up without the UI: saved locally, attached to the group, and queued as
        // an add-user event. It is then sent, so the server starts with one member.
        ann.save();
        group.add(ann);
        group.eventAddUser(ann);
        ShareTestSupport.sent();
        assertEquals(1, AppTestSupport.appServer.groupsOf(userId).get(0).getAsJsonArray("users").size());

        GroupActivity activity = open(group).get();
        RecyclerView members = (RecyclerView) activity.findViewById(R.id.list);
        View row = members.getChildAt(0);
        // Touches run along the vertical middle of the first row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // One DOWN, then three MOVEs 100 ms apart, at 10 and 40 pixels and then at 40 and 80
        // percent of the row's width. On a 480-pixel row these x values are 10, 40, 192 and 384.
        // The UP at 400 ms ends a rightward drag.
        float[] xs = {10, 40, row.getWidth() * 0.4f, row.getWidth() * 0.8f};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            members.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, action, xs[i], y, 0));
        }
        members.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, xs[3], y, 0));
        // Idling runs the work the swipe posted before the group and the list are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(group.users().isEmpty());
        assertEquals(0, members.getAdapter().getItemCount());
        ShareTestSupport.sent();
        assertNotNull(ShareTestSupport.received("DELETE", "groups/" + group._id + "/users/" + ann._id));
        assertEquals(0, AppTestSupport.appServer.groupsOf(userId).get(0).getAsJsonArray("users").size());
    }

    @Test
    public void aConfirmedDeleteRemovesTheGroupHereAndOnTheServerAndLeaves() throws Exception {
        final String userId = ShareTestSupport.signedIn();
        UserGroup group = ShareTestSupport.family();
        // Sent first so the server holds the group before the delete, which the size check
        // confirms.
        ShareTestSupport.sent();
        assertEquals(1, AppTestSupport.appServer.groupsOf(userId).size());

        GroupActivity activity = open(group).get();
        shadowOf(activity).clickMenuItem(R.id.action_delete_group);
        // Confirms the delete in the dialog that the menu item opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(UserGroup.load(group._id));
        // After the delete the group screen finishes and starts the groups screen.
        assertTrue(activity.isFinishing());
        assertEquals(GroupsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ShareTestSupport.sent();
        assertNotNull(ShareTestSupport.received("DELETE", "groups/" + group._id));
        assertTrue(AppTestSupport.appServer.groupsOf(userId).isEmpty());
    }
}
