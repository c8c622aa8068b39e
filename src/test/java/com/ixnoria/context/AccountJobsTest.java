/*
 * Tests the SDK's account calls under Robolectric against a local ContextServer: creating a user,
 * choosing the service domain, signing out and back in, how errors are reported, and the device
 * and config sync that starting the context service performs. Each test begins with a reset SDK
 * and a newly started server. Results arrive through SdkTestSupport.Result; its await returns that
 * same Result, so error and value can still be read from it afterwards.
 */
package com.ixnoria.context;

import static com.ixnoria.context.SdkTestSupport.API_KEY;
import static com.ixnoria.context.SdkTestSupport.APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError.AcxErrorType;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.internal.DeviceSync;
import com.ixnoria.context.internal.HttpClient;
import com.ixnoria.context.internal.HttpConnectionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.context.ContextServer;

/** Sign-up, sign-in, sign-out, device and config sync, called the way IxnoriaInitializer calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.ixnoria.context")
public class AccountJobsTest {

    private ContextServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so that no SDK state from an earlier test is carried into this
        // one.
        SdkTestSupport.resetSdk();
        server = SdkTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The server is stopped so that the next setUp can start a new one.
        server.stop();
    }

    private String createUser() throws Exception {
        // initialize must run before getInstance is called.
        AcxServiceManager.initialize(app, APP_ID, API_KEY);
        SdkTestSupport.Result<String> created = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().createUser(created);
        // A creation error fails the test here, and the helper returns the new user's id for
        // lookups on the server.
        assertNull(created.await().error);
        return created.value;
    }

    @Test
    public void createUserSignsIn() throws Exception {
        String uid = createUser();

        // The server stores the user under the app id and records the device the SDK reports.
        ContextServer.User user = server.findUser(uid);
        assertEquals(APP_ID, user.appId);
        assertTrue(AcxServiceManager.getInstance().isSignedIn());
        assertEquals(uid, AcxServiceManager.getInstance().getIxnoriaUid());
        assertTrue(user.devices.containsKey(AcxServiceManager.getInstance().getDeviceId()));
    }

    @Test
    public void aServiceDomainSetIsReadBackAndUsedByTheNextRequest() throws Exception {
        AcxServiceManager.initialize(app, APP_ID, API_KEY);
        AcxServiceManager manager = AcxServiceManager.getInstance();
        manager.setServiceDomain(AcxDomain.A);
        assertEquals(AcxDomain.A, manager.getServiceDomain());
        // The base URI is read through reflection from the private requestFactory field of the
        // connection manager.
        assertEquals(AcxDomain.A.getUrl(), ((HttpClient) SdkTestSupport.get(HttpConnectionManager.getInstance(), "requestFactory")).getBaseUri());

        // After the switch to C, the next request must still reach the local server, and the user
        // it creates is found there.
        manager.setServiceDomain(AcxDomain.C);
        assertEquals(AcxDomain.C, manager.getServiceDomain());
        SdkTestSupport.Result<String> created = new SdkTestSupport.Result<>();
        manager.createUser(created);
        assertNull(created.await().error);
        assertEquals(APP_ID, server.findUser(created.value).appId);
    }

    @Test
    public void signOutThenSignInWithStoredUid() throws Exception {
        String uid = createUser();
        // The first token is kept so the test can show that signing in again issues a new one.
        String firstToken = server.findUser(uid).token;

        AcxServiceManager.getInstance().signOut();
        // Queued HTTP work is drained before the server's state is checked.
        SdkTestSupport.drainHttp();
        assertFalse(AcxServiceManager.getInstance().isSignedIn());
        assertFalse(server.findUser(uid).signedIn);

        SdkTestSupport.Result<String> signedIn = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().signIn(uid, signedIn);
        assertEquals(uid, signedIn.await().value);
        assertTrue(AcxServiceManager.getInstance().isSignedIn());
        assertTrue(server.findUser(uid).signedIn);
        assertNotEquals(firstToken, server.findUser(uid).token);
    }

    @Test
    public void badSignatureReachesOnError() throws Exception {
        // A wrong key makes the server reject the request signature.
        AcxServiceManager.initialize(app, APP_ID, "not-the-app-key");
        SdkTestSupport.Result<String> created = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().createUser(created);

        assertEquals(AcxErrorType.HTTP_EXCEPTION, created.await().error.getType());
        // The message is also passed as the assertion message, so a failure shows what was
        // actually received.
        assertTrue(created.error.getMessage(), created.error.getMessage().contains("invalid signature"));
        assertFalse(AcxServiceManager.getInstance().isSignedIn());
    }

    @Test
    public void serverErrorReachesOnError() throws Exception {
        String uid = createUser();
        AcxServiceManager.getInstance().signOut();
        // The user is signed out first, so the sign-in below runs against the unavailable server.
        server.setAvailable(false);

        SdkTestSupport.Result<String> signedIn = new SdkTestSupport.Result<>();
        AcxServiceManager.getInstance().signIn(uid, signedIn);

        assertEquals(AcxErrorType.HTTP_EXCEPTION, signedIn.await().error.getType());
        assertEquals("Server error, please try again later.", signedIn.error.getMessage());
        assertFalse(AcxServiceManager.getInstance().isSignedIn());
    }

    @Test
    public void deviceUpdateAndConfigSyncAreStored() throws Exception {
        String uid = createUser();
        // The server offers config id 7 with upload_interval 600, which the service start must
        // fetch and store.
        server.setSdkConfig(APP_ID, 7, new JSONObject().put("upload_interval", 600));

        AcxServiceManager.getInstance().startContextService();
        SdkTestSupport.drainHttp();

        JSONObject device = server.findUser(uid).devices.get(AcxServiceManager.getInstance().getDeviceId());
        assertEquals("start_monitoring", device.getString("sdk_lifecycle"));
        // A last success time above zero shows that the device sync completed.
        assertTrue(DeviceSync.getLastSuccessTime() > 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The defaults 0 and "{}" make a missing stored entry fail the comparison instead of
        // matching by chance.
        assertEquals(7, prefs.getLong("active_config_id", 0));
        assertEquals(600, new JSONObject(prefs.getString("active_config", "{}")).getInt("upload_interval"));
    }
}
