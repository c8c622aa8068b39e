package grocery.shopping.list.capitan.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.activity.list.ShareListActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareListWithGroupAndContactTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void sharingWithAGroupAndAContactStoresAndSendsThemAndShowsThemAsSharedWith() throws Exception {
        final String userId = ShareTestSupport.signedIn();
        ShareTestSupport.allowContacts();
        ShareTestSupport.contact("Ann", "ann@example.com", "+16505550100");
        UserGroup group = new UserGroup();
        group.name = "Family";
        group.save();
        group.eventCreate();
        final List list = List.loadAll().get(0);

        ShareListActivity activity = Robolectric.buildActivity(ShareListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareListActivity.class)
                        .putExtra("list_activity_extra_list_id", list._id)).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.list);
        AppTestSupport.await("the group and the contact show", () -> grid.getAdapter().getCount() == 2);
        ShareTestSupport.click(grid, 0);
        ShareTestSupport.click(grid, 1);

        assertTrue(list.contains(group));
        User ann = list.users().get(0);
        assertEquals("Ann", ann.name);
        ShareTestSupport.sent();
        assertEquals(group._id, ShareTestSupport.received("POST", "lists/" + list._id + "/groups")
                .getAsJsonObject("body").getAsJsonObject("data").get("groupId").getAsString());
        JsonObject contact = ShareTestSupport.received("POST", "lists/" + list._id + "/users")
                .getAsJsonObject("body").getAsJsonObject("data");
        assertEquals(ann._id, contact.get("associatedUser").getAsString());
        assertEquals("ann@example.com", contact.getAsJsonArray("emails").get(0).getAsString());
        JsonObject served = AppTestSupport.appServer.listsOf(userId).get(0);
        assertEquals(group._id, served.getAsJsonArray("groups").get(0).getAsJsonObject().get("_id").getAsString());
        assertEquals(ann._id, served.getAsJsonArray("users").get(0).getAsJsonObject().get("_id").getAsString());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        GridView sharedWith = (GridView) activity.findViewById(R.id.list);
        assertEquals(2, sharedWith.getAdapter().getCount());
        assertEquals(group, sharedWith.getAdapter().getItem(0));
        assertEquals(ann, sharedWith.getAdapter().getItem(1));
    }
}
