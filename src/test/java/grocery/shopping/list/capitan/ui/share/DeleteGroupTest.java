package grocery.shopping.list.capitan.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.activity.GroupActivity;
import grocery.shopping.list.capitan.ui.activity.GroupsActivity;
import grocery.shopping.list.capitan.ui.activity.template.SuperGroupActivity;

@RunWith(RobolectricTestRunner.class)
public class DeleteGroupTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void aConfirmedDeleteRemovesTheGroupHereAndOnTheServerAndLeaves() throws Exception {
        final String userId = ShareTestSupport.signedIn();
        UserGroup group = new UserGroup();
        group.name = "Family";
        group.save();
        group.eventCreate();
        ShareTestSupport.sent();
        assertEquals(1, AppTestSupport.appServer.groupsOf(userId).size());

        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                        .putExtra(SuperGroupActivity.EXTRA_GROUP_ID, group._id)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_delete_group);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(UserGroup.load(group._id));
        assertTrue(activity.isFinishing());
        assertEquals(GroupsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ShareTestSupport.sent();
        assertNotNull(ShareTestSupport.received("DELETE", "groups/" + group._id));
        assertTrue(AppTestSupport.appServer.groupsOf(userId).isEmpty());
    }
}
