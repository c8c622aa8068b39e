/*
 * Backs a grid where the user picks groups and phone contacts to share a list with. Positions
 * below uiGroups.size() are groups, and the rest map onto the ContactsLoader with that size as
 * offset; e.g. with 3 groups, position 5 is contact 2. A keyword filters both sources, and each
 * source calls notifyDataSetChanged through its own callback. Contacts are cached by localId and
 * carried through the saved instance Bundle, and destroy releases the loader and the groups'
 * observer.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.BaseModel;
import grocery.shopping.list.capitan.backend.database.model.Contact;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.backend.rest.OnLoading;
import grocery.shopping.list.capitan.backend.utils.ContactsLoader;
import grocery.shopping.list.capitan.ui.adapter.smart.collections.GroupsArrayList;
import grocery.shopping.list.capitan.ui.adapter.smart.collections.OnCollectionChange;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareWithAdapter extends ArrayAdapter<BaseModel> {

    private static final String TAG = ShareWithAdapter.class.getSimpleName();

    private final List list;
    private final OnLoading onLoading;

    private ContactsLoader contactsLoader;

    /**
     * The current filter, where null means no filter. It goes to the loader through updateContacts
     * and to the groups through hardReset.
     */
    private String keyword = null;

    /**
     * Groups are shown ahead of the contacts, and the size of this collection is the offset of the
     * first contact position.
     */
    private final GroupsArrayList uiGroups = new GroupsArrayList();

    // cache for saving full related content

    private static final String FULL_CONTACTS = "full_contacts_data";

    /**
     * Keyed by Contact.localId. getItem hands out the cached instance, so phones and emails filled
     * in by getFullContact stay on it across later calls and across the saved state.
     */
    private final HashMap<String, Contact> fullContacts = new HashMap<>();

    public ShareWithAdapter(AppCompatActivity context, List list, AbsListView listView, Bundle savedInstanceState, OnLoading onLoading) {
        // The base getView writes the item's toString into textGroupName. For groups getView
        // overwrites it, and for contacts it sits inside the hidden group container.
        super(context, R.layout.item_grid_group_and_contact, R.id.textGroupName);

        this.list = list;
        this.onLoading = onLoading;

        if (savedInstanceState != null) {
            // The cache is restored before the loader exists, so the first getItem for a restored
            // contact returns the instance that already holds its details.
            loadFullContacts(savedInstanceState);
        }

        // The keyword is still null here. updateContacts right below applies it again, wrapped in
        // the loading callbacks.
        contactsLoader = new ContactsLoader(context, keyword, new ContactsLoader.OnUpdate() {
            @Override
            public void onUpdate() {
                ShareWithAdapter.this.notifyDataSetChanged();
            }
        });

        updateContacts();

        uiGroups.setOnCollectionChangeListener(new OnCollectionChange() {
            @Override
            public void onCollectionChange() {
                ShareWithAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public Contact getFullContact(int position) {

        // getItem returns the cached Contact, so the phones and emails copied below end up in the
        // fullContacts entry. The position must be a contact position, or the cast fails.
        Contact contact = (Contact) getItem(position);

        boolean hasEmails = contact.emails != null;
        boolean hasPhones = contact.phones != null;
        // Either list being non-null counts as loaded, so a contact already fetched or restored is
        // returned without asking the loader again.
        if ((hasEmails || hasPhones)) {
            return contact;
        }

        // The loader is asked for the same contact with the extra flag true, using the same group
        // offset as getItem. Only its phones and emails are kept, copied onto the cached instance.
        Contact fullContact = contactsLoader.getContact(position - uiGroups.size(), true);

        contact.phones = fullContact.phones;
        contact.emails = fullContact.emails;

        return contact;
    }

    @Override
    public BaseModel getItem(int position) {

        BaseModel model;

        if (isGroup(position)) {
            model = uiGroups.get(position);
        } else {
            Contact contact = contactsLoader.getContact(position - uiGroups.size());
            // The first sighting of a localId makes that loader object the cached one. Later calls
            // return the cached object even if the loader builds a new one.
            boolean exists = fullContacts.containsKey(contact.localId);

            if (!exists) {
                fullContacts.put(contact.localId, contact);
                model = contact;
            } else {
                model = fullContacts.get(contact.localId);
            }
        }

        return model;
    }

    public void updateKeyword(String keyword) {
        boolean isUpdated = false;

        // Null-aware comparison: null to null or equal strings skip the reset, while null to "" or
        // "a" to "ab" count as changes and trigger hardReset.
        if (this.keyword != null) {
            isUpdated = !this.keyword.equals(keyword);
        } else if (keyword != null) {
            isUpdated = true;
        }

        if (isUpdated) {
            this.keyword = keyword;
            hardReset();
        }
    }

    /**
     * Reloads the contacts for the current keyword, wrapped in the loading callbacks, and then
     * filters the groups by name.
     */
    public void hardReset() {
        notifyDataSetInvalidated();
        notifyDataSetChanged();
        updateContacts();
        uiGroups.filterByName(keyword);
    }

    public boolean isGroup(int position) {
        return position < uiGroups.size();
    }

    @Override
    public int getCount() {
        // Groups plus contacts; getItem and getView split this range at uiGroups.size().
        return uiGroups.size() + contactsLoader.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Both containers are set on every call because a recycled view may come from a position
        // of the other kind.
        view.findViewById(R.id.containerGroup).setVisibility(isGroup(position) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.containerContact).setVisibility(isGroup(position) ? View.GONE : View.VISIBLE);

        if (isGroup(position)) {

            UserGroup group = (UserGroup) getItem(position);

            ((TextView) view.findViewById(R.id.textGroupName)).setText(group.name);
            ((TextView) view.findViewById(R.id.textCountOfPersons)).setText("" + group.getUsersCount());
            // The shared badge shows when the list already contains this group.
            view.findViewById(R.id.sharedGroup).setVisibility(list.contains(group) ? View.VISIBLE : View.GONE);
        } else {

            Contact contact = (Contact) getItem(position);

            ((TextView) view.findViewById(R.id.textContactData)).setText(Strings.nullToEmpty(contact.getData()));
            ((TextView) view.findViewById(R.id.textContactName)).setText(Strings.nullToEmpty(contact.name));

            // The contact's associatedUser is passed to User.load, and the badge shows when the
            // list contains that user.
            boolean shared = list.contains(User.load(contact.associatedUser));

            view.findViewById(R.id.sharedContact).setVisibility(shared ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    private void updateContacts() {

        // onLoadingBegin and onLoadingSuccess bracket the loader update, which runs between them
        // on the calling thread.
        if (onLoading != null) {
            onLoading.onLoadingBegin();
        }

        notifyDataSetInvalidated();
        contactsLoader.updateKeyword(keyword);
        notifyDataSetChanged();

        if (onLoading != null) {
            onLoading.onLoadingSuccess();
        }
    }

    private void loadFullContacts(Bundle savedInstanceState) {
        // Each restored contact goes back into the cache under its localId.
        ArrayList<Contact> contacts = savedInstanceState.getParcelableArrayList(FULL_CONTACTS);

        for (Contact contact : contacts) {
            fullContacts.put(contact.localId, contact);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // The map values are copied into an ArrayList because putParcelableArrayList takes an
        // ArrayList.
        ArrayList<Contact> contacts = new ArrayList<>();

        contacts.addAll(fullContacts.values());

        outState.putParcelableArrayList(FULL_CONTACTS, contacts);
    }

    /**
     * Releases the contacts loader and the groups' observer; call when the adapter is no longer
     * used.
     */
    public void destroy() {
        if (contactsLoader != null) {
            contactsLoader.close();
        }
        uiGroups.unregister();
    }
}
