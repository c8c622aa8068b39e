package grocery.shopping.list.capitan.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.activity.GroupActivity;
import grocery.shopping.list.capitan.ui.activity.template.SuperGroupActivity;

@RunWith(RobolectricTestRunner.class)
public class AddContactToGroupTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void aTappedContactBecomesAMemberHereAndOnTheServer() throws Exception {
        final String userId = ShareTestSupport.signedIn();
        ShareTestSupport.allowContacts();
        ShareTestSupport.contact("Ann", "ann@example.com", "+16505550100");
        UserGroup group = new UserGroup();
        group.name = "Family";
        group.save();
        group.eventCreate();

        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                        .putExtra(SuperGroupActivity.EXTRA_GROUP_ID, group._id)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_add_contacts);
        final GridView contacts = (GridView) activity.findViewById(R.id.contacts);
        AppTestSupport.await("the contact shows", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
        ShareTestSupport.click(contacts, 0);

        User ann = group.users().get(0);
        assertEquals("Ann", ann.name);
        final RecyclerView members = (RecyclerView) activity.findViewById(R.id.list);
        AppTestSupport.await("the member shows", () -> members.getAdapter().getItemCount() == 1);
        ShareTestSupport.sent();
        assertNotNull(ShareTestSupport.received("POST", "groups/" + group._id + "/users"));
        assertEquals(ann._id, AppTestSupport.appServer.groupsOf(userId).get(0).getAsJsonArray("users")
                .get(0).getAsJsonObject().get("_id").getAsString());
    }
}
