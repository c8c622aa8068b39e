/*
 * Tests the tutorial pages of `GreetingsActivity` under Robolectric, with the test servers started
 * once per class. Two tests cover the near-to-store notification switch on the location page:
 * asking for permissions and receiving the answer, and switching off without asking. A third signs
 * in with a device account and expects the next page. Each test builds a fresh tutorial and swipes
 * to a page with `pageOf`. Robolectric only records permission requests, so the tests deliver the
 * results themselves through `onRequestPermissionsResult`.
 */
package grocery.shopping.list.capitan.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixnoria.context.api.AcxServiceManager;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserLocalSettings;
import grocery.shopping.list.capitan.ui.activity.GreetingsActivity;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Test
    public void locationPaneGetsThePermissionResultThroughTheActivity() {
        GreetingsActivity tutorial = Robolectric.buildActivity(GreetingsActivity.class).setup().get();
        // Three swipes from the first page reach the location page.
        View window = pageOf(tutorial, 3);
        Switch notifications = (Switch) window.findViewById(R.id.switchNearToStoreNotification);

        // Tapping the label asks for phone state and fine location together with request code 2.
        // The switch stays off until both are granted.
        Screen.tap(window, app.getString(R.string.near_to_store_notification));
        ShadowActivity.PermissionsRequest request = shadowOf(tutorial).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        assertFalse(notifications.isChecked());
        // The empty answer to a request made while another is open does not ask again.
        tutorial.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        // The same request object is still the last one, so the empty answer started no new
        // request.
        assertSame(request, shadowOf(tutorial).getLastRequestedPermission());

        // The permissions are granted in the shadow application before the answer arrives, so
        // later permission checks pass as well.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        tutorial.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // With both granted, the switch turns on, the setting is saved as on and the high-quality
        // switch becomes usable.
        assertTrue(notifications.isChecked());
        assertTrue(new UserLocalSettings(app).getNearToStoreNotification());
        assertTrue(window.findViewById(R.id.switchNearToStoreNotificationHighQuality).isEnabled());
    }

    @Test
    public void turningNotificationsOffAfterThePermissionWasTakenBackSavesOffAndAsksNothing() throws Exception {
        // The setting is stored as on before the activity is built, so the switch starts checked.
        new UserLocalSettings(app).setNearToStoreNotification(true);
        GreetingsActivity tutorial = Robolectric.buildActivity(GreetingsActivity.class).setup().get();
        View window = pageOf(tutorial, 3);
        Switch notifications = (Switch) window.findViewById(R.id.switchNearToStoreNotification);
        assertTrue(notifications.isChecked());
        // The service can be stopped once the app's start has signed in to it.
        AppTestSupport.await("the location service signed in", () -> AcxServiceManager.getInstance().isSignedIn());

        Screen.tap(window, app.getString(R.string.near_to_store_notification));

        assertFalse(notifications.isChecked());
        assertFalse(new UserLocalSettings(app).getNearToStoreNotification());
        // Switching off records no permission request at all.
        assertNull(shadowOf(tutorial).getLastRequestedPermission());
    }

    @Test
    public void signingInWithAnAccountGoesToTheNextPage() {
        // Grants account access and adds one Google account, so the chooser has exactly one entry.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        GreetingsActivity tutorial = Robolectric.buildActivity(GreetingsActivity.class).setup().get();
        View window = pageOf(tutorial, 2);

        Screen.tap(window, app.getString(R.string.sign_in));
        // The first dialog is confirmed; after idling, the latest dialog is the account chooser,
        // and its first row is picked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = findList(accounts.getWindow().getDecorView());
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The location page's title being shown means sign-in moved the tutorial on by one page.
        assertTrue(Screen.texts(window).contains(app.getString(R.string.tutorial_location_title)));
    }

    /** Swipes to the page of this index and gives the window. */
    private static View pageOf(GreetingsActivity tutorial, int page) {
        View window = tutorial.getWindow().getDecorView();
        // The swipes are counted from the first page, so this works only on a freshly built
        // tutorial.
        for (int i = 0; i < page; i++) {
            Screen.swipeLeft(window);
        }
        return window;
    }

    /**
     * Depth-first search for the first `ListView` under the view, here the account chooser's list.
     * It returns null if none is found.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
