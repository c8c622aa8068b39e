/*
 * Base for top-level screens with a navigation drawer. onCreate registers an observer on the whole
 * User table. onPostCreate then wires up the drawer, its menu listener, its header and the
 * toolbar's drawer toggle, so the layout must provide drawer_layout, navigation_view and toolbar.
 * Each user-data change rebuilds the header with the current avatar, name and email. A tap on a
 * drawer item closes the drawer and posts the navigation to run afterwards. The home button opens
 * the drawer, and back closes an open drawer before it leaves the screen.
 */
package grocery.shopping.list.capitan.ui.activity.template;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.ui.activity.GroupsActivity;
import grocery.shopping.list.capitan.ui.activity.ListsActivity;
import grocery.shopping.list.capitan.ui.activity.SettingsActivity;
import grocery.shopping.list.capitan.ui.activity.UserProfileActivity;

import io.intercom.android.sdk.Intercom;

public abstract class SuperNavigationActivity extends SuperActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View headerLayout;
    /**
     * Unlike the group observer, this one never reloads anything; it just rebuilds the header from
     * the current user.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            initHeader(navigationView);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        register();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                menuItem.setChecked(true);
                drawerLayout.closeDrawers();

                final int id = menuItem.getItemId();

                // Posting defers the navigation until the current touch event has finished, so the
                // drawer starts closing before any new screen launches.
                drawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        navigate(id);
                    }
                });


                return true;
            }
        });

        initHeader(navigationView);

        // Looks up the same view already stored in drawerLayout and uses it for the toolbar
        // toggle.
        final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Setup Drawer Toggle of the Toolbar
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.app_name, R.string.app_name);

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    private void initHeader(NavigationView navigationView) {

        // Removing the previous header first keeps headers from piling up each time user data
        // changes.
        if (headerLayout != null) {
            navigationView.removeHeaderView(headerLayout);
        }

        headerLayout = navigationView.inflateHeaderView(R.layout.drawer_header);
        headerLayout.findViewById(R.id.btnUserProfileEditor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileActivity.start(SuperNavigationActivity.this);
            }
        });

        final View header = headerLayout.findViewById(R.id.drawerHeader);

        // Initialize User fields
        UserInitializer userInitializer = new UserInitializer(this);
        final User user = userInitializer.getUser();

        CircleImageView avatar = (CircleImageView) header.findViewById(R.id.imgUserAvatar);
        // Uses the user returned by getUser without a null check.
        avatar.setImageResource(user.getAvatarId());

        String name = user.name;
        // A null or empty name shows the no_name string instead.
        if (name == null || name.isEmpty()) {
            name = getResources().getString(R.string.no_name);
        }

        TextView textUserName = (TextView) header.findViewById(R.id.textUserName);
        textUserName.setText(name);

        // A missing or empty email hides that field, and the phone field below is hidden in every
        // case.
        if (user.email == null || user.email.isEmpty()) {
            header.findViewById(R.id.textEmail).setVisibility(View.GONE);
        } else {
            TextView textEmail = (TextView) header.findViewById(R.id.textEmail);
            textEmail.setText(user.email);
        }

        header.findViewById(R.id.textPhone).setVisibility(View.GONE);
    }

    private void register() {
        // A null id gives a URI for the User table as a whole, and descendants are included, so a
        // change to any user row rebuilds the header.
        Uri uri = ContentProvider.createUri(User.class, null);
        Cache.getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
    }

    private void unregister() {
        Cache.getContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    private void navigate(int id) {
        // Choosing the lists or groups screen while already on it does nothing, whereas settings
        // and support open on every selection.
        if (id == R.id.drawer_lists &&  !(this instanceof ListsActivity)) {
            ListsActivity.start(this);
        }

        if (id == R.id.drawer_groups &&  !(this instanceof GroupsActivity)) {
            GroupsActivity.start(this);
        }

        if (id == R.id.drawer_settings) {
            SettingsActivity.start(this);
        }

        if (id == R.id.drawer_support) {
            Intercom.client().displayMessageComposer();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;

        // The home button opens the drawer here, so SuperActivity's up arrow never reaches the
        // default up handling on these screens.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            value = true;
        } else {
            value = super.onOptionsItemSelected(item);
        }

        return value;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();
    }

    public boolean isNavigationViewOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open drawer, and the next one leaves the screen.
        if (isNavigationViewOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }
}
