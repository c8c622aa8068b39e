/*
 * Shows one group's members in a swipeable list and, on request, a grid of the phone's contacts
 * that can be added to it. Showing contacts passes three checks in order: the consent stored in
 * UserLocalSettings, asked for by dialog; the READ_CONTACTS permission; and then a single creation
 * of the contacts adapter. Whether the grid was showing survives recreation through a saved-state
 * flag. Both adapters are destroyed with the activity. The group field belongs to the superclass.
 */
package grocery.shopping.list.capitan.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserLocalSettings;
import grocery.shopping.list.capitan.backend.database.model.Contact;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.backend.utils.ObjectId;
import grocery.shopping.list.capitan.ui.activity.template.SuperGroupActivity;
import grocery.shopping.list.capitan.ui.adapter.AddContactsToGroupAdapter;
import grocery.shopping.list.capitan.ui.adapter.UsersAdapter;
import grocery.shopping.list.capitan.ui.dialog.AcceptUsageContactsDialog;
import grocery.shopping.list.capitan.ui.dialog.DeleteGroupDialog;
import grocery.shopping.list.capitan.ui.utils.UIUtils;

/**
 * One group: its members, and the phone's contacts to add to it.
 */
public class GroupActivity extends SuperGroupActivity {

    /**
     * Lets onRequestPermissionsResult tell this request apart from codes it passes to the
     * superclass.
     */
    private static final int REQUEST_PERMISSION_CODE = 4;
    /**
     * Saved-state key; it is written as true only when the contacts adapter exists at save time.
     */
    private static final String STATE_CONTACTS_SHOWN = "group_activity_contacts_shown";

    private UsersAdapter usersAdapter;
    private AddContactsToGroupAdapter contactsAdapter;
    private GridView contactsView;

    /**
     * Only the group's _id goes into the intent, under EXTRA_GROUP_ID.
     */
    public static void start(Activity activity, UserGroup group) {
        activity.startActivity(new Intent(activity, GroupActivity.class).putExtra(EXTRA_GROUP_ID, group._id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        // Without a group, setup stops once the layout is set; the null checks in onDestroy cover
        // the adapters that are never created.
        if (group == null) {
            return;
        }
        setTitle(group.name);

        final View emptyView = findViewById(R.id.empty_view);
        usersAdapter = new UsersAdapter(group);
        usersAdapter.setEventListener(new UsersAdapter.EventListener() {
            @Override
            public void onItemRemoved(int position) {
            }

            @Override
            public void onItemViewClicked(View v, boolean pinned) {
            }

            @Override
            public void onItemPinned(int position) {
            }

            @Override
            public void onListUpdated(int size) {
                // The empty view is visible exactly when the member count is zero.
                emptyView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
            }
        });
        // Sets the starting state, because the listener reacts only to later updates.
        emptyView.setVisibility(usersAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewSwipeManager swipeManager = new RecyclerViewSwipeManager();
        // The swipe manager's wrapped adapter goes on the view before attachRecyclerView hooks the
        // manager to it.
        recyclerView.setAdapter(swipeManager.createWrappedAdapter(usersAdapter));
        swipeManager.attachRecyclerView(recyclerView);

        contactsView = (GridView) findViewById(R.id.contacts);
        contactsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the grid position to a full contact through the contacts adapter.
                addContact(contactsAdapter.getFullContact(position));
            }
        });
        // After recreation the grid is shown again only if it was showing before. The saved bundle
        // goes on so that the new adapter can restore its state, and the consent and permission
        // checks run again.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_CONTACTS_SHOWN)) {
            showContacts(savedInstanceState);
        }
    }

    /**
     * The contact becomes a user of the group, under the contact's user id or a new one.
     */
    private void addContact(Contact contact) {
        // If the contact's user is not yet in the group, a user is loaded or, failing that, built
        // from the contact and saved. The user is then added, the add event is raised, and the
        // grid is redrawn.
        User user = User.load(contact.associatedUser);
        if (!group.contains(user)) {
            if (user == null) {
                // The new id is set on the contact before the User is built from it.
                if (contact.associatedUser == null) {
                    contact.associatedUser = new ObjectId().toString();
                }
                user = new User(contact);
                user.save();
            }
            group.add(user);
            group.eventAddUser(user);
            contactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the phone's contacts once the user accepted their use and the permission is granted.
     */
    private void showContacts(Bundle savedInstanceState) {
        // Consent is checked first. The dialog's positive button calls showContacts again with no
        // saved state, which moves on to the permission check.
        if (!new UserLocalSettings(this).getAcceptUsageContacts()) {
            AcceptUsageContactsDialog dialog = new AcceptUsageContactsDialog(this);
            dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showContacts(null);
                }
            });
            dialog.getDialog().show();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: its answer arrives in onRequestPermissionsResult, which
            // calls showContacts again once the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION_CODE);
        } else {
            // The adapter is created once; later calls only make the grid visible. A saved bundle
            // reaches it only on the restore path from onCreate.
            if (contactsAdapter == null) {
                contactsAdapter = new AddContactsToGroupAdapter(this, group, savedInstanceState, contactsView, null);
                contactsView.setAdapter(contactsAdapter);
            }
            contactsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // An empty result array counts as a denial and shows the snackbar.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showContacts(null);
            } else {
                Snackbar.make(contactsView, R.string.read_contacts_permission_denied, Snackbar.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group, menu);
        // Both menus are inflated into the same menu, with the group's items added first.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_add_contacts) {
            showContacts(null);
        } else if (id == R.id.action_rename_group) {
            UIUtils.askName(this, R.string.action_rename_group, R.id.editGroupName, R.string.group_name, group.name, new UIUtils.OnName() {
                @Override
                public void onName(String name) {
                    // The new name is saved before the update event is raised.
                    group.name = name;
                    group.save();
                    group.eventUpdate();
                }
            });
        } else if (id == R.id.action_delete_group) {
            // The deleted group makes the screen leave through the group observer.
            new DeleteGroupDialog(group, this).getDialog().show();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every item handled above returns true; only unmatched items reach the superclass.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is written only once the contacts grid has been opened. The adapter writes its
        // own state into the same bundle, and that state comes back through showContacts on
        // restore.
        if (contactsAdapter != null) {
            contactsAdapter.onSaveInstanceState(outState);
            outState.putBoolean(STATE_CONTACTS_SHOWN, true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Either adapter can be null, after the early return in onCreate or when the contacts grid
        // was never opened.
        if (contactsAdapter != null) {
            contactsAdapter.destroy();
        }
        if (usersAdapter != null) {
            usersAdapter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "Group";
    }
}
