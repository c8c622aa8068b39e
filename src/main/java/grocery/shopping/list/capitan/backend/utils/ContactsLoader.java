/*
 * Loads the device's contacts, optionally only names starting with a keyword, and exposes them by
 * position as Contact objects. When READ_CONTACTS is granted, each keyword change starts a fresh
 * support-library CursorLoader. Its callbacks swap the held cursor and tell the OnUpdate listener,
 * which then reads getCount and getContact. Phones and emails are queried per contact only on
 * request, and close releases the held cursor.
 */
package grocery.shopping.list.capitan.backend.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.common.base.Strings;

import grocery.shopping.list.capitan.backend.database.model.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ContactsLoader {
    /**
     * Notifies when contacts data changes
     */
    public interface OnUpdate {
        void onUpdate();
    }

    private static final String TAG = ContactsLoader.class.getSimpleName();

    private static final String CONTACTS_SOURCE = "Android local contacts";
    private final AppCompatActivity activity;
    private OnUpdate onUpdate;
    /**
     * Holds the cursor the loader delivered last. It is null before the first load and after
     * close, and getCount treats null as zero contacts.
     */
    private Cursor cursor;
    /**
     * Holds the id for the next updateKeyword call; the id used last is this value minus one.
     */
    private int contactLoaderId;
    private String keyword;
    private final ContentResolver contentResolver;


    private LoaderManager.LoaderCallbacks<Cursor> contactsLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Log.i(TAG, "onCreateLoader");
            // The selection is a LIKE on the display name with keyword + "%" bound as its
            // argument, so "Mi" matches "Mike" and "Mila" but not "Jim". A null keyword means no
            // selection, so every contact is loaded.
            String[] projectionFields = new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
            };
            // Construct the loader
            return new CursorLoader(
                    activity,
                    ContactsContract.Contacts.CONTENT_URI,
                    projectionFields, // the columns to retrieve (null will return all)
                    keyword == null ? null : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?",                          // names starting with the keyword, if any
                    keyword == null ? null : new String[] { keyword + "%"},
                    null);               // the sort order (default)
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Log.i(TAG, "onLoadFinished");
            // A different cursor means the old one is no longer in use, so it is closed here. If
            // the loader delivers the same cursor again, it must stay open, so close is skipped.
            if (cursor != data) {
                close();
            }
            cursor = data;
            if (onUpdate != null) {
                onUpdate.onUpdate();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            Log.i(TAG, "onLoaderReset");
            // After a reset the loader's cursor must not be read any more, so it is dropped and
            // the listener sees a count of zero.
            close();
            if (onUpdate != null) {
                onUpdate.onUpdate();
            }
        }
    };

    public ContactsLoader(AppCompatActivity activity, String keyword, OnUpdate onUpdate) {
        this.keyword = Strings.emptyToNull(keyword);
        // The bound keeps the start at most Integer.MAX_VALUE / 1000, so adding one per keyword
        // change stays far from overflow.
        this.contactLoaderId = new Random().nextInt(Integer.MAX_VALUE / 1000); // random starting loader id per instance
        this.activity = activity;
        this.onUpdate = onUpdate;
        this.contentResolver = activity.getContentResolver();

        updateKeyword(keyword);
    }

    public void updateKeyword(String keyword) {
        Log.i(TAG, "updateKeyword " + keyword);
        // The permission is checked on every call, so granting it later takes effect at the next
        // keyword change.
        boolean contactPermissionAllowed = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED;
        this.keyword = keyword;
        if (contactPermissionAllowed) {
            LoaderManager supportLoaderManager = activity.getSupportLoaderManager();
            // Each call takes a new id, so initLoader always builds a fresh loader with the
            // current keyword rather than reusing the old one's results; the previous loader is
            // destroyed, so its stale results no longer arrive.
            supportLoaderManager.destroyLoader(contactLoaderId - 1);
            supportLoaderManager.initLoader(contactLoaderId++, new Bundle(), contactsLoader);
        } else {
            // Without permission no loader starts and any held cursor is closed, which leaves
            // getCount at zero.
            close();
        }
    }


    private Cursor loadCursor() {
        return contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI, null, keyword == null ? null : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?",
                    keyword == null ? null : new String[] { keyword + "%"},
                null);
    }

    public Contact getContact(int position) {
        return getContact(position, false);
    }

    /**
     * This needs a loaded cursor and a position from 0 to getCount() - 1. It moves the shared
     * cursor, so the email and phone lookups read the contact at that position.
     */
    public Contact getContact(int position, boolean includeEmailsAndPhones) {
        cursor.moveToPosition(position);

        Contact contact = new Contact();
        // The numeric contact _ID becomes the string local id, for example 42 becomes "42".
        contact.localId = "" + cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        contact.source = CONTACTS_SOURCE;

        if (includeEmailsAndPhones) {
            contact.emails = findContactEmails(contentResolver, cursor);
            contact.phones = findContactPhones(contentResolver, cursor);
        }

        return contact;
    }

    private List<String> findContactPhones(ContentResolver contentResolver, Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

        List<String> listPhones = new ArrayList<>(512);
        Cursor phones = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
        try {
            while (phones.moveToNext()) {
                String phoneNumber = phones.getString(phones.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                String defaultLocale = Locale.getDefault().getCountry();
                // Each number is parsed against the device country. Numbers that fail to parse
                // come back null and are left out.
                phoneNumber = PhoneNumberUtils.format(phoneNumber, defaultLocale);

                if (phoneNumber != null) {
                    listPhones.add(phoneNumber);
                }
            }
        } finally {
            // The phone cursor is closed even if reading a row throws.
            phones.close();
        }
        return listPhones;
    }

    private List<String> findContactEmails(ContentResolver contentResolver, Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
        List<String> listEmails = new ArrayList<>();
        while (emails.moveToNext()) {
            String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            listEmails.add(email);
        }
        emails.close();
        return listEmails;
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public void close() {
        Log.i(TAG, "close");
        Cursor tempCursor = cursor;
        // The field is cleared before closing, so a repeated close, or a close that throws, still
        // leaves getCount at zero.
        cursor = null;

        if (tempCursor != null) {
            try {
                tempCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
