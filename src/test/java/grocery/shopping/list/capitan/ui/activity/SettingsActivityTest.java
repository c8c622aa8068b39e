/*
 * Drives the settings screen under Robolectric against servers started once per class, and checks
 * the near-to-store notification switch. That switch stores its state in UserLocalSettings,
 * enables the high-quality switch and turns the context SDK's service on and off. Before each test
 * the tutorial is marked passed and the SDK must report it is signed in. Permissions are granted
 * on the shadow application before the activity is built. Without them, a click on the switch
 * requests the permissions instead of turning it on.
 */
package grocery.shopping.list.capitan.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.Switch;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.internal.UserStayFlags;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.UserLocalSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private UserLocalSettings settings;

    @BeforeClass
    public static void servers() throws Exception {
        // Static because @BeforeClass requires it; the servers then serve every test in the class.
        AppTestSupport.startServers();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Stored before any activity is built in the test, so the screen opens with the tutorial
        // already marked as passed.
        new UserInitializer(app).saveUserPassedTutorial(true);
        settings = new UserLocalSettings(app);
        // The service assertions below poll the SDK. Waiting for sign-in here keeps them from
        // running before the SDK has a session.
        AppTestSupport.await("the context SDK has signed in", () -> AcxServiceManager.getInstance().isSignedIn());
    }

    private SettingsActivity open() {
        // setup() runs the create, start and resume steps, so the switches exist and have their
        // listeners when the activity is returned.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static Switch notifications(SettingsActivity activity) {
        return (Switch) activity.findViewById(R.id.switchNearToStoreNotification);
    }

    private static boolean serviceOn() {
        return AcxServiceManager.getInstance().isContextServiceOn();
    }

    @Test
    public void nearToStoreNotificationsStartAndStopTheContextService() throws Exception {
        // Both permissions are granted before the activity is built, so the click takes the direct
        // path rather than the permission request tested below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity activity = open();
        Switch highQuality = (Switch) activity.findViewById(R.id.switchNearToStoreNotificationHighQuality);
        // Fresh settings start with notifications off, and the high-quality switch stays disabled
        // while notifications are off.
        assertFalse(notifications(activity).isChecked());
        assertFalse(highQuality.isEnabled());

        notifications(activity).performClick();
        assertTrue(settings.getNearToStoreNotification());
        assertTrue(highQuality.isEnabled());
        // The stored setting and the enabled state change within the click and are asserted at
        // once. The service starts and stops asynchronously, so its state is polled.
        AppTestSupport.await("the context service is on", () -> serviceOn());

        notifications(activity).performClick();
        assertFalse(settings.getNearToStoreNotification());
        assertFalse(highQuality.isEnabled());
        AppTestSupport.await("the context service is off", () -> !serviceOn());

        // A third click checks that the service can be started again after being stopped, not only
        // started once.
        notifications(activity).performClick();
        AppTestSupport.await("the context service is on again", () -> serviceOn());
    }

    @Test
    public void withoutLocationPermissionTheSwitchAsksAndStaysOffWhenDenied() {
        SettingsActivity activity = open();

        // No permissions are granted in this test, so the click asks for them.
        notifications(activity).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must use code 2 and list both permissions in this order.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        // The switch stays unchecked while the request is pending.
        assertFalse(notifications(activity).isChecked());

        // The test delivers the denial by hand for both permissions, because Robolectric does not
        // answer permission requests on its own.
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(notifications(activity).isChecked());
        assertFalse(settings.getNearToStoreNotification());
    }

    @Test
    public void theHighQualitySwitchLetsTheSdkUploadOffWifi() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity activity = open();
        Switch highQuality = (Switch) activity.findViewById(R.id.switchNearToStoreNotificationHighQuality);
        notifications(activity).performClick();
        // With notifications on but high quality not chosen, the SDK's static wifiOnly flag is
        // true.
        assertTrue(UserStayFlags.wifiOnly);

        // Each click toggles the stored high-quality setting and sets wifiOnly to the opposite
        // value.
        highQuality.performClick();
        assertTrue(settings.getNearToStoreNotificationHighQuality());
        assertFalse(UserStayFlags.wifiOnly);

        highQuality.performClick();
        assertFalse(settings.getNearToStoreNotificationHighQuality());
        assertTrue(UserStayFlags.wifiOnly);
    }
}
