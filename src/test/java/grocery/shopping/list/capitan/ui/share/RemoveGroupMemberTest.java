package grocery.shopping.list.capitan.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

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
public class RemoveGroupMemberTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void swipingAMemberAsideRemovesItHereAndOnTheServer() throws Exception {
        final String userId = ShareTestSupport.signedIn();
        UserGroup group = new UserGroup();
        group.name = "Family";
        group.save();
        group.eventCreate();
        User ann = new User();
        ann.name = "Ann";
        ann.save();
        group.add(ann);
        group.eventAddUser(ann);
        ShareTestSupport.sent();
        assertEquals(1, AppTestSupport.appServer.groupsOf(userId).get(0).getAsJsonArray("users").size());

        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                        .putExtra(SuperGroupActivity.EXTRA_GROUP_ID, group._id)).setup().get();
        RecyclerView members = (RecyclerView) activity.findViewById(R.id.list);
        View row = members.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        float[] xs = {10, 40, row.getWidth() * 0.4f, row.getWidth() * 0.8f};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            members.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, action, xs[i], y, 0));
        }
        members.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, xs[3], y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(group.users().isEmpty());
        assertEquals(0, members.getAdapter().getItemCount());
        ShareTestSupport.sent();
        assertNotNull(ShareTestSupport.received("DELETE", "groups/" + group._id + "/users/" + ann._id));
        assertEquals(0, AppTestSupport.appServer.groupsOf(userId).get(0).getAsJsonArray("users").size());
    }
}
