/*
 * Static helpers for share-screen tests. signedIn marks the tutorials as passed, starts the local
 * servers and blocks until the app's event queue has drained. family creates a group and queues
 * its create event, sent waits until the server has it, and received then finds the request the
 * server logged. allowContacts, contact and the nested Contacts provider stand in for the phone's
 * address book: contact registers a provider built on an in-memory SQLite database and writes rows
 * into it directly, and the app's queries reach those rows through the content resolver.
 */
package grocery.shopping.list.capitan.ui.share;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.AdapterView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import grocery.shopping.list.capitan.AppTestSupport;
import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.UserLocalSettings;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;

/**
 * The app signed in with the local server, and a phone contacts provider for the tests.
 */
final class ShareTestSupport {

    private ShareTestSupport() {
    }

    /** Waits until the app is signed in and its queue is empty; returns the user's id. */
    static String signedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new UserInitializer(app).saveUserPassedTutorial(true);
        // commit writes the flag before returning, so it is stored before the servers start; apply
        // would write it later.
        app.getSharedPreferences("capitan_tutorial", Context.MODE_PRIVATE).edit().putBoolean("ShareList", true).commit();
        AppTestSupport.startServers();
        // Waiting here means callers start from an empty queue, with everything queued so far
        // already on the server.
        sent();
        return UserInitializer.getUserId(app);
    }

    /** A group named Family, stored and queued for the server. */
    static UserGroup family() {
        UserGroup group = new UserGroup();
        group.name = "Family";
        group.save();
        // save stores the row first; eventCreate then queues the create event that a later sent()
        // waits on.
        group.eventCreate();
        return group;
    }

    /** Waits until every queued event reached the server. */
    static void sent() throws Exception {
        AppTestSupport.awaitSynced();
    }

    /** The usage of contacts accepted and the permission granted. */
    static void allowContacts() {
        new UserLocalSettings(RuntimeEnvironment.getApplication()).setAcceptUsageContacts(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** The request the server got last at this method and endpoint, or null. */
    static JsonObject received(String method, String endpoint) {
        // The loop has no break, so when several requests match, the last one logged wins; with no
        // match found stays null and null is returned.
        JsonObject found = null;
        for (JsonObject event : AppTestSupport.appServer.receivedEvents()) {
            if (event.get("method").getAsString().equals(method) && event.get("endpoint").getAsString().equals(endpoint)) {
                found = event;
            }
        }
        return found;
    }

    /**
     * Builds the item view with the adapter's getView and no recycled view, then passes it with
     * the position and the adapter's item id, as a real tap would; the view must already have an
     * adapter, or getAdapter() gives null and the call throws.
     */
    static void click(AdapterView<?> view, int position) {
        view.performItemClick(view.getAdapter().getView(position, null, view), position, view.getAdapter().getItemId(position));
    }

    /** Registers the phone's contacts provider holding one contact. */
    static void contact(String name, String email, String phone) {
        // Each call makes a new provider instance, whose onCreate builds empty tables. It is
        // registered under the contacts authority so resolver queries for contacts URIs reach it.
        Contacts provider = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The new row id becomes contact_id in the e-mail and phone rows, linking both to this
        // contact.
        long id = provider.db.insert("contacts", null, contact);
        ContentValues emailRow = new ContentValues();
        emailRow.put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, id);
        // Email.DATA and Phone.NUMBER both name the column data1, which is why the emails and
        // phones tables declare data1.
        emailRow.put(ContactsContract.CommonDataKinds.Email.DATA, email);
        provider.db.insert("emails", null, emailRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        phoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        provider.db.insert("phones", null, phoneRow);
    }

    /** Contacts, e-mails and phones in tables named by the last segment of their URIs. */
    public static class Contacts extends ContentProvider {
        /**
         * Left package-private so contact() can write rows straight into it, since the provider's
         * own insert throws.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider instance starts with its
            // own empty tables.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The table is the URI's last segment: ContactsContract.Contacts.CONTENT_URI ends in
            // contacts, Email.CONTENT_URI in emails and Phone.CONTENT_URI in phones, matching the
            // three tables; no grouping or having clause is applied.
            return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes through the resolver are refused; rows enter only through db in contact().
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
