/*
 * A SmartArrayList of contacts that subscribes to no content URIs and whose updateData does
 * nothing, so its items change only through ordinary ArrayList calls. Two separate lists of
 * contacts to add and to remove are written to a Bundle under fixed keys.
 */
package grocery.shopping.list.capitan.ui.adapter.smart.collections;

import android.net.Uri;
import android.os.Bundle;

import grocery.shopping.list.capitan.backend.database.model.Contact;

import java.util.ArrayList;

/**
 * ArrayList of Contacts.
 * Keeps the contacts to add and to remove.
 */
public class ContactsArrayList extends SmartArrayList<Contact>{
    private final String EXTRA_ADD_CONTACTS = "extra_add_contacts";
    private final String EXTRA_REMOVE_CONTACTS = "extra_remove_contacts";

    private final ArrayList<Contact> addContacts = new ArrayList<Contact>();
    private final ArrayList<Contact> removeContacts = new ArrayList<Contact>();

    public ContactsArrayList() {
    }

    @Override
    protected void updateData() {

    }

    @Override
    protected Uri[] getSubscribeUris() {
        // An empty array means register() installs the observer on no URI, so database changes
        // never reload this list.
        return new Uri[0];
    }

    public void onSaveInstanceState(Bundle outState) {
        // This compiles only because Contact is Parcelable. Reading the state back needs the same
        // two keys.
        outState.putParcelableArrayList(EXTRA_ADD_CONTACTS, addContacts);
        outState.putParcelableArrayList(EXTRA_REMOVE_CONTACTS, removeContacts);
    }
}
