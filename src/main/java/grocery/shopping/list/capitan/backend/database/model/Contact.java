/*
 * Contact table model whose phone and email lists are marked for JSON but stored as JSON text
 * columns, then decoded again in loadAll. Parcels carry only the base fields plus name:
 * writeToBundle writes them, and CREATOR reads them back through the Bundle constructor.
 */
package grocery.shopping.list.capitan.backend.database.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import grocery.shopping.list.capitan.backend.json.GsonTemplate;

@Table(name = "Contacts")
public class Contact extends BaseModel {
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            // Reads the Bundle that writeToParcel wrote, so only _id and name survive the trip.
            return new Contact(source.readBundle());
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public static final String NAME = "_Name";
    public static final String SOURCE = "_Source";
    public static final String ASSOCIATED_USER = "_AssociatedUser";
    public static final String USER = "_User";
    public static final String PHONES = "_Phones";
    public static final String EMAIL = "_Email";

    @Expose
    @Column(name = NAME)
    public String name;

    @Expose
    @Column(name = SOURCE)
    public String source;

    @Expose
    @Column(name = ASSOCIATED_USER)
    public String associatedUser;

    public String localId; // not persisted

    /**
     * phones and emails are not columns; phonesJson and emailsJson hold their persisted form.
     */
    @Expose
    public java.util.List<String> phones;

    @Expose
    public java.util.List<String> emails;

    @Column(name = PHONES)
    public String phonesJson;

    @Column(name = EMAIL)
    public String emailsJson;

    public Contact() {
        super();
    }

    public Contact(Bundle bundle) {
        super(bundle);

        name = bundle.getString(NAME);
    }

    public static java.util.List<Contact> loadAll() {
        java.util.List<Contact> contacts = new Select().from(Contact.class).execute();
        for(Contact contact : contacts) {
            // Decoded with a raw List type. A null column gives a null list rather than an empty
            // one.
            contact.phones = GsonTemplate.gsonSimple.fromJson(contact.phonesJson, java.util.List.class);
            contact.emails = GsonTemplate.gsonSimple.fromJson(contact.emailsJson, java.util.List.class);
        }

        return contacts;
    }

    /**
     * Never returns null: a missing name shows as an empty string.
     */
    @Override
    public String toString() {
        return ((name == null) ? "" : name);
    }

    @Override
    protected void writeToBundle(Bundle bundle) {
        super.writeToBundle(bundle);

        bundle.putString(NAME, name);
    }

    /**
     * Prefers the first email, then the first phone. Returns null when both lists are null or
     * empty.
     */
    public String getData() {
        String data = null;
        if(emails != null && !emails.isEmpty()) {
            data = emails.get(0);
        } else if(phones != null && !phones.isEmpty()) {
            data = phones.get(0);
        }

        return data;
    }
}
