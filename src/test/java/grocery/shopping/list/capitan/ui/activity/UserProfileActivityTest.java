/*
 * Tests the user profile screen under Robolectric against the shared servers. Renaming, choosing
 * an avatar and picking a device account each change the local User record, and the change then
 * reaches the app server, which the tests read back through AppTestSupport.appServer. Local state
 * is asserted right away. Server state and the drawer header are polled with AppTestSupport.await
 * because they change asynchronously. setUp marks the tutorial passed, reads the current user id
 * and waits for sync. HeaderHost is a minimal drawer activity used to watch the shared navigation
 * header while the profile screen renames the user.
 */
package grocery.shopping.list.capitan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.UUID;

import localserver.app.AppServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.ui.activity.template.SuperNavigationActivity;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    /** A drawer screen to watch the header with. */
    public static class HeaderHost extends SuperNavigationActivity {
        /**
         * Builds a DrawerLayout by hand with the ids drawer_layout and navigation_view, plus an
         * inflated toolbar. This is the layout the header lookups in the rename test rely on.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            DrawerLayout drawer = new DrawerLayout(this);
            drawer.setId(R.id.drawer_layout);
            LinearLayout content = new LinearLayout(this);
            getLayoutInflater().inflate(R.layout.toolbar, content);
            drawer.addView(content);
            NavigationView navigation = new NavigationView(this);
            navigation.setId(R.id.navigation_view);
            drawer.addView(navigation);
            setContentView(drawer);
        }

        @Override
        public String getScreenName() {
            // Returns null; the tests never read the screen name.
            return null;
        }
    }

    private Application app;
    private String userId;

    @BeforeClass
    public static void servers() throws Exception {
        AppTestSupport.startServers();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new UserInitializer(app).saveUserPassedTutorial(true);
        // Read after the tutorial flag is saved. serverUser and User.load use this id to fetch the
        // same user on the server and locally.
        userId = UserInitializer.getUserId(app);
        // Waits for sync so the server already holds this user before the tests compare its
        // fields.
        AppTestSupport.awaitSynced();
    }

    private UserProfileActivity openProfile() {
        return Robolectric.buildActivity(UserProfileActivity.class).setup().get();
    }

    /**
     * Depth-first search that returns the first ListView at or below the view, or null. For a view
     * that is not a ViewGroup, the loop condition fails at once.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JsonObject serverUser() {
        // Asks the server again on every call, so the polling lambdas see fresh values.
        return AppTestSupport.appServer.user(userId);
    }

    @Test
    public void renamingTheUserUpdatesTheDrawerHeaderAndTheServer() throws Exception {
        HeaderHost host = Robolectric.buildActivity(HeaderHost.class).setup().get();
        // A new user has no name, so the header shows the no_name string.
        assertEquals(app.getString(R.string.no_name), ((TextView) host.findViewById(R.id.textUserName)).getText().toString());

        // The header's edit button only records an intent in Robolectric. The test builds the
        // profile activity from that captured intent.
        host.findViewById(R.id.btnUserProfileEditor).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), started.getComponent().getClassName());
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, started).setup().get();

        EditText name = (EditText) profile.findViewById(R.id.editUserName);
        name.setText("Alice");
        // IME_ACTION_DONE commits the name. The local User is read straight after, so the save
        // happens within the editor action.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("Alice", User.load(userId).name);
        // The header lives in another activity and updates asynchronously, so it is polled.
        AppTestSupport.await("the header shows the new name", () ->
                "Alice".equals(((TextView) host.findViewById(R.id.textUserName)).getText().toString()));
        // has("name") is checked first so get is never called on a server record that has no name.
        AppTestSupport.await("the server has the new name", () -> serverUser().has("name")
                && "Alice".equals(serverUser().get("name").getAsString()));
    }

    @Test
    public void choosingAnAvatarSavesItAndSendsIt() throws Exception {
        UserProfileActivity profile = openProfile();
        profile.findViewById(R.id.imgUserAvatar).performClick();

        // The avatar dialog holds a GridView under android.R.id.list with one cell per entry of
        // User.AVATARS.
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(User.AVATARS.length, grid.getAdapter().getCount());
        // Clicks position 23. The stored avatar equals that position, 23, both locally and on the
        // server.
        grid.performItemClick(null, 23, 23);

        assertEquals(Integer.valueOf(23), User.load(userId).avatar);
        AppTestSupport.await("the server has the avatar", () -> serverUser().has("avatar")
                && serverUser().get("avatar").getAsInt() == 23);
    }

    /** Chooses the device's account with this e-mail through the profile's e-mail button. */
    private UserProfileActivity chooseAccount(String email) {
        // Adds a Google-type account to the shadow AccountManager before the screen opens, so the
        // chooser lists it at position 0, which is the entry clicked below.
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        UserProfileActivity profile = openProfile();

        profile.findViewById(R.id.btnChooseEmail).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the chooser, shown after the confirmation, exists before its
        // list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser's list has no id the test knows, so it is found by walking the dialog
        // window's views.
        ListView choices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(choices);
        choices.performItemClick(null, 0, 0);
        return profile;
    }

    @Test
    public void choosingAnEmailAccountSendsTheProfileAndMergesTheAnswer() throws Exception {
        UserProfileActivity profile = chooseAccount("alice@example.com");

        // Checked before any waiting, so the updateProfile event must still be first in the queue
        // right after the choice.
        Event queued = Event.loadFirst();
        assertEquals(Event.Action.updateProfile, queued.action);
        // The e-mail is written locally only once the server's answer is merged. The server check
        // after it therefore needs no wait.
        AppTestSupport.await("the answer is merged", () -> "alice@example.com".equals(User.load(userId).email));
        assertEquals("alice@example.com", serverUser().get("email").getAsString());
        AppTestSupport.await("the screen shows the e-mail", () -> "alice@example.com".equals(
                ((TextView) profile.findViewById(R.id.textEmail)).getText().toString()));
    }

    @Test
    public void aUserWithAnEmailWhoChoosesAnotherAccountIsSetUpAsThatAccount() throws Exception {
        // Signs up a second user with its own token, then gives it an e-mail and a name through a
        // PUT to users update, so that e-mail belongs to another account.
        String otherId = UUID.randomUUID().toString();
        String otherToken = AppTestSupport.appServer.signUp(otherId);
        JsonObject email = new JsonObject();
        email.addProperty("email", "work@example.com");
        email.addProperty("name", "Work");
        AppServer.send(AppTestSupport.appServer.getBaseUrl(), "PUT", "users", otherToken, "users", "update", email);
        // The local user gets a different e-mail and name, so choosing the work e-mail switches
        // accounts rather than setting a first e-mail.
        User user = User.load(userId);
        user.email = "home@example.com";
        user.name = "Home";
        user.save();

        UserProfileActivity profile = chooseAccount("work@example.com");

        // Here the queued event is lightSetup instead of updateProfile.
        assertEquals(Event.Action.lightSetup, Event.loadFirst().action);
        // Once merged, the app's stored user id becomes the other account's id, and that account's
        // local record carries its e-mail.
        AppTestSupport.await("the other account is merged", () -> otherId.equals(UserInitializer.getUserId(app)));
        assertEquals("work@example.com", User.load(otherId).email);
        AppTestSupport.await("the screen shows its e-mail and name", () -> "work@example.com".equals(
                ((TextView) profile.findViewById(R.id.textEmail)).getText().toString())
                && "Work".equals(((EditText) profile.findViewById(R.id.editUserName)).getText().toString()));
    }
}
