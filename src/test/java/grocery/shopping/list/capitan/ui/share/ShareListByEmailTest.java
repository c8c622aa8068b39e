package grocery.shopping.list.capitan.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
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
import grocery.shopping.list.capitan.backend.database.model.Contact;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.activity.list.ShareListActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareListByEmailTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void theSearchFiltersAndOffersATypedEmailToShareWith() throws Exception {
        final String userId = ShareTestSupport.signedIn();
        ShareTestSupport.allowContacts();
        ShareTestSupport.contact("Ann", "ann@example.com", "+16505550100");
        UserGroup group = new UserGroup();
        group.name = "Family";
        group.save();
        final List list = List.loadAll().get(0);
        ShareListActivity activity = Robolectric.buildActivity(ShareListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareListActivity.class)
                        .putExtra("list_activity_extra_list_id", list._id)).setup().get();
        SearchView search = (SearchView) activity.findViewById(R.id.action_search);
        Button share = (Button) activity.findViewById(R.id.btnShareViaEmail);

        final GridView grid = (GridView) activity.findViewById(R.id.list);
        AppTestSupport.await("the group and the contact show", () -> grid.getAdapter().getCount() == 2);
        search.setQuery("Fa", false);
        AppTestSupport.await("only the group shows", () -> grid.getAdapter().getCount() == 1);
        assertEquals(group, grid.getAdapter().getItem(0));
        search.setQuery("An", false);
        AppTestSupport.await("only the contact shows", () -> grid.getAdapter().getCount() == 1
                && "Ann".equals(((Contact) grid.getAdapter().getItem(0)).name));

        search.setQuery("bob@example", false);
        assertEquals(View.GONE, share.getVisibility());
        search.setQuery(" bob@example.com ", false);
        assertEquals(View.VISIBLE, share.getVisibility());
        assertTrue(share.getText().toString().contains("bob@example.com"));
        share.performClick();

        User bob = list.users().get(0);
        assertEquals("bob@example.com", bob.email);
        ShareTestSupport.sent();
        JsonObject data = ShareTestSupport.received("POST", "lists/" + list._id + "/users")
                .getAsJsonObject("body").getAsJsonObject("data");
        assertEquals("bob@example.com", data.get("email").getAsString());
        JsonObject served = AppTestSupport.appServer.listsOf(userId).get(0).getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals(bob._id, served.get("_id").getAsString());
        assertEquals("bob@example.com", served.get("email").getAsString());
    }
}
