package grocery.shopping.list.capitan.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.activity.GroupActivity;
import grocery.shopping.list.capitan.ui.activity.GroupsActivity;
import grocery.shopping.list.capitan.ui.activity.template.SuperGroupActivity;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void aNewGroupIsStoredSentListedOpenedAndRenamed() throws Exception {
        final String userId = ShareTestSupport.signedIn();
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        groups.findViewById(R.id.btnCreateGroup).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editGroupName)).setText(" Friends ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        UserGroup group = UserGroup.loadAll().get(0);
        assertEquals("Friends", group.name);
        Intent opened = shadowOf(groups).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(group._id, opened.getStringExtra(SuperGroupActivity.EXTRA_GROUP_ID));
        GroupActivity groupScreen = Robolectric.buildActivity(GroupActivity.class, opened).setup().get();
        assertEquals("Friends", groupScreen.getTitle().toString());
        shadowOf(groupScreen).clickMenuItem(R.id.action_rename_group);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editGroupName)).setText("Best friends");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Best friends", groupScreen.getTitle().toString());
        assertEquals("Best friends", UserGroup.load(group._id).name);

        ListView list = (ListView) groups.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        ShareTestSupport.click(list, 0);
        assertEquals(group._id, shadowOf(groups).getNextStartedActivity().getStringExtra(SuperGroupActivity.EXTRA_GROUP_ID));

        ShareTestSupport.sent();
        assertNotNull(ShareTestSupport.received("POST", "groups"));
        assertEquals("Best friends", AppTestSupport.appServer.groupsOf(userId).get(0).get("name").getAsString());
    }
}
