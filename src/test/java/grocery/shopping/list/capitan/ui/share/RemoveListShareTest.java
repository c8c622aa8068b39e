package grocery.shopping.list.capitan.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class RemoveListShareTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void tappingASharedGroupAndUserStopsSharingWithThem() throws Exception {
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
        final GridView shareWith = (GridView) activity.findViewById(R.id.list);
        AppTestSupport.await("the group and the contact show", () -> shareWith.getAdapter().getCount() == 2);
        ShareTestSupport.click(shareWith, 0);
        ShareTestSupport.click(shareWith, 1);
        User ann = list.users().get(0);
        ShareTestSupport.sent();
        assertEquals(1, AppTestSupport.appServer.listsOf(userId).get(0).getAsJsonArray("groups").size());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        final GridView sharedWith = (GridView) activity.findViewById(R.id.list);
        ShareTestSupport.click(sharedWith, 0);
        AppTestSupport.await("the group leaves the page", () -> sharedWith.getAdapter().getCount() == 1);
        ShareTestSupport.click(sharedWith, 0);
        AppTestSupport.await("the user leaves the page", () -> sharedWith.getAdapter().getCount() == 0);

        assertFalse(list.contains(group));
        assertTrue(list.users().isEmpty());
        ShareTestSupport.sent();
        assertNotNull(ShareTestSupport.received("DELETE", "lists/" + list._id + "/groups/" + group._id));
        assertNotNull(ShareTestSupport.received("DELETE", "lists/" + list._id + "/users/" + ann._id));
        JsonObject served = AppTestSupport.appServer.listsOf(userId).get(0);
        assertEquals(0, served.getAsJsonArray("groups").size());
        assertEquals(0, served.getAsJsonArray("users").size());
    }
}
