package grocery.shopping.list.capitan.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.ui.activity.list.ShareListActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareListContactsPermissionTest {

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void afterTheUsageIsAcceptedThePageAsksForContactsAndShowsThemOnceGranted() throws Exception {
        ShareTestSupport.signedIn();
        ShareTestSupport.contact("Ann", "ann@example.com", "+16505550100");
        List list = List.loadAll().get(0);
        ShareListActivity activity = Robolectric.buildActivity(ShareListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareListActivity.class)
                        .putExtra("list_activity_extra_list_id", list._id)).setup().get();

        // Nothing that reads contacts is there before their usage is accepted.
        assertNull(activity.findViewById(R.id.list));
        AlertDialog accept = ShadowAlertDialog.getLatestAlertDialog();
        accept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        final GridView grid = (GridView) activity.findViewById(R.id.list);
        assertEquals(0, grid.getAdapter().getCount());
        View request = activity.findViewById(R.id.containerRequestPermissions);
        assertEquals(View.VISIBLE, request.getVisibility());
        activity.findViewById(R.id.btnFindContacts).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(Arrays.asList(asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .contains(Manifest.permission.READ_CONTACTS));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_CONTACTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));

        AppTestSupport.await("the contact shows", () -> grid.getAdapter().getCount() == 1);
        assertEquals(View.GONE, request.getVisibility());
    }
}
