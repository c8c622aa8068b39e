/*
 * Feeds a list view with device contacts supplied by a ContactsLoader for the current keyword, and
 * marks each contact whose associated user already belongs to the given group. Row count and row
 * data come from the loader. A map keyed by localId keeps one Contact instance per contact, so
 * phones and emails fetched by getFullContact stay on that instance. The map is restored from a
 * Bundle in the constructor and written back by onSaveInstanceState, and destroy closes the
 * loader.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.Contact;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.backend.rest.OnLoading;
import grocery.shopping.list.capitan.backend.utils.ContactsLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class AddContactsToGroupAdapter extends ArrayAdapter<Contact> {


	private static final String TAG                = AddContactsToGroupAdapter.class.getSimpleName();
	private static final String FULL_CONTACTS = "full_contacts";

	private ContactsLoader  contactsLoader;
	private final UserGroup       group;
	/**
	 * One Contact per localId, so fields filled in later survive repeated getItem calls.
	 */
	private final HashMap<String, Contact> fullContacts        = new HashMap<>();
	private final OnLoading onLoading;
	private       String keyword             = "";


	public AddContactsToGroupAdapter(AppCompatActivity activity, @NonNull UserGroup group,@Nullable Bundle bundle,
	                                 AbsListView listView, OnLoading onLoading) {
		super(activity, R.layout.item_grid_contact, R.id.textContactName);
		this.group = group;
		this.onLoading = onLoading;

		// Restored before the loader exists so saved phones and emails are reused from the first
		// draw.
		if (bundle != null) {
			loadFullContacts(bundle);
		}

		contactsLoader = new ContactsLoader(activity, keyword, new ContactsLoader.OnUpdate() {
			@Override
			public void onUpdate() {
				AddContactsToGroupAdapter.this.notifyDataSetChanged();
			}
		});
		updateContacts();
	}


	@Override
	public int getCount() {
		// Taken from the loader, because the ArrayAdapter's own list is never filled.
		return contactsLoader.getCount();
	}

	public Contact getFullContact(int position) {
		Contact contact        = getItem(position);
		// The full record is fetched only when both phones and emails are null, and then both
		// fields are copied onto the cached instance.
		boolean isFullLoaded = contact.emails != null || contact.phones != null;
		if (!isFullLoaded) {
			Contact fullContact = contactsLoader.getContact(position, true);
			contact.phones = fullContact.phones;
			contact.emails = fullContact.emails;
		}
		return contact;
	}

	@Override
	public Contact getItem(int position) {
		Contact contact        = contactsLoader.getContact(position);
		// The first call for a localId stores the loader's contact; later calls discard the
		// loader's object and return the stored one.
		boolean isAlreadyAdded = fullContacts.containsKey(contact.localId);
		if (!isAlreadyAdded) {
			fullContacts.put(contact.localId, contact);
		}
		else {
			contact = fullContacts.get(contact.localId);
		}
		return contact;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter fills textContactName from getItem(position), so the row shows the cached
		// instance.
		View    rowView    = super.getView(position, convertView, parent);
		Contact contact    = getItem(position);
		User    user       = User.load(contact.associatedUser);


		TextView dataView = (TextView)rowView.findViewById(R.id.textContactData);
		dataView.setText(Strings.nullToEmpty(contact.getData()));

		View sharedView = rowView.findViewById(R.id.sharedContact);
		sharedView.setVisibility(group.contains(user) ?  View.VISIBLE : View.GONE);

		return rowView;
	}

	private void updateContacts() {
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

	public void updateKeyword(String newKeyword) {
		// Null-aware comparison: "" to "ann" reloads, while "ann" to "ann" does nothing.
		boolean isReload = keyword != null ? !keyword.equals(newKeyword) : newKeyword != null;
		if (isReload) {
			keyword = newKeyword;
			hardReset();
		}
	}

	public void hardReset() {
		notifyDataSetInvalidated();

		notifyDataSetChanged();
		updateContacts();
	}

	/**
	 * Expects the list written by onSaveInstanceState; when a localId appears twice, the last
	 * entry wins.
	 */
	private void loadFullContacts(@NonNull Bundle savedInstanceState) {
		ArrayList<Contact> contacts = savedInstanceState.getParcelableArrayList(FULL_CONTACTS);
		for (Contact contact : contacts) {
			fullContacts.put(contact.localId, contact);
		}
	}

	public void onSaveInstanceState(@NonNull Bundle outState) {
		ArrayList<Contact> contacts = new ArrayList<>();
		contacts.addAll(fullContacts.values());
		outState.putParcelableArrayList(FULL_CONTACTS, contacts);
	}

	public void destroy() {
		contactsLoader.close();
	}
}
