/*
 * Stores app users with profile columns and an avatar kept as an index into AVATARS rather than as
 * a drawable id. The no-argument and Contact constructors pick a random index, and getAvatarId
 * repairs a missing or too-large one. getVisualName and getData pick the first non-empty of name,
 * email and phone. load attaches the user's devices, eventUpdate records a users Event with
 * selected profile fields, and fullDelete removes group and list links before the user row.
 */
package grocery.shopping.list.capitan.backend.database.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;

import java.util.Random;

@Table(name = "Users")
public class User extends BaseModel {

    public static final String NAME = "_Name";
    @Column(name = NAME)
    @Expose public String name;

    public static final String PHONE = "_Phone";
    @Column(name = PHONE)
    @Expose public String phone;

    public static final String EMAIL = "_Email";
    @Column(name = EMAIL)
    @Expose public String email;

    public static final String LOCATION = "_Location";
    @Column(name = LOCATION)
    @Expose public String location;

    public static final String BIRTH_DAY = "_BirthDay";
    @Column(name = BIRTH_DAY)
    @Expose @SerializedName("DOB") public String birthDay;

    public static final String API_KEY = "_Apikey";
    @Column(name = API_KEY)
    @Expose public String apikey;

    /**
     * Index into AVATARS, stored as Integer so a missing value reads as null.
     */
    public static final String AVATAR = "_Avatar";
    @Column(name = AVATAR)
    @Expose public Integer avatar;

    /**
     * Not a column; load fills it from devices().
     */
    @Expose public java.util.List<Device> devices;

    public java.util.List<Device> devices() {
        return getMany(Device.class, "_User");
    }

    public java.util.List<Contact> contacts() {
        return getMany(Contact.class, "_User");
    }

    private static final Random random = new Random();

    /**
     * Twenty-four drawables; a stored avatar index must stay below this length.
     */
    public static final int[] AVATARS = new int[]{
            R.drawable.m1,
            R.drawable.m2,
            R.drawable.m3,
            R.drawable.m4,
            R.drawable.m5,
            R.drawable.m6,
            R.drawable.m7,
            R.drawable.m8,
            R.drawable.m9,
            R.drawable.m10,
            R.drawable.m11,
            R.drawable.m12,
            R.drawable.w1,
            R.drawable.w2,
            R.drawable.w3,
            R.drawable.w4,
            R.drawable.w5,
            R.drawable.w6,
            R.drawable.w7,
            R.drawable.w8,
            R.drawable.w9,
            R.drawable.w10,
            R.drawable.w11,
            R.drawable.w12,
    };

    public User() {
        super();
        avatar = getRandomAvatarIndex();
    }

    /**
     * Delegates to the superclass Bundle constructor; no random avatar is chosen here, and
     * getAvatarId supplies one later if needed.
     */
    public User(Bundle source) {
        super(source);
    }

    /**
     * Builds a user from a contact linked to an account: associatedUser becomes _id and a random
     * avatar is chosen. A contact without associatedUser throws NullPointerException.
     */
    public User(Contact baseUser) {
        if (baseUser.associatedUser == null) {
            throw new NullPointerException("Contact.associatedUser = null");
        }
        this._id = baseUser.associatedUser;
        this.name = baseUser.name;
        this.avatar = getRandomAvatarIndex();
    }

    private int getRandomAvatarIndex() {
        // nextInt excludes its bound: for 24 avatars the range is 0 to 23.
        return random.nextInt(AVATARS.length);
    }

    public int getAvatarId() {
        // An avatar that is null or 24 or more is replaced by a random index, changing the field
        // in memory only.
        if (avatar == null || avatar >= AVATARS.length)
            avatar = getRandomAvatarIndex();
        return AVATARS[avatar];
    }

    public String getData() {
        // Unlike getVisualName, this falls through to phone even when phone is null or empty.
        return name != null && !name.isEmpty() ? name : (email != null && !email.isEmpty() ? email : phone);
    }

    public static java.util.List<User> loadAll() {
        return new Select().from(User.class).execute();
    }

    public void merge(User user) {
        // Copies id, name, avatar, phone, email and apikey; location and birthDay keep this
        // object's values.
        this._id = user._id;
        this.name = user.name;
        this.avatar = user.avatar;
        this.phone = user.phone;
        this.email = user.email;
        this.apikey = user.apikey;
    }

    public void eventUpdate() {
        // The JSON is built by hand with five fields, so apikey, location and birthDay are not
        // sent.
        JsonObject json = new JsonObject();
        json.addProperty("_id", _id);
        json.addProperty("name", name);
        json.addProperty("avatar", avatar);
        json.addProperty("phone", phone);
        json.addProperty("email", email);
        Event event = new UpdateEventBuilder(Event.Type.users, Event.Action.update)
                .putData(json.toString())
                .setEndpoint("users")
                .build();
        event.save();
    }

    public void deleteFromGroups() {
        new Delete().from(BetweenGroupsAndUsers.class).where("_User=?", getId()).execute();
    }

    public void deleteFromLists() {
        new Delete().from(BetweenUsersAndLists.class).where("_User=?", getId()).execute();
    }

    public void fullDelete() {
        // Link rows are deleted before the user row, with no transaction around the three steps.
        deleteFromGroups();
        deleteFromLists();
        delete();
    }

    public String getVisualName() {
        return name != null && !name.isEmpty() ? name :
                (
                        (email != null && !email.isEmpty() ? email :
                                (phone!= null && !phone.isEmpty() ? phone : "no name")
                        )

                );
    }

    public static User load(String id) {
        User user = id == null ? null : new Select().from(User.class).where("_id=?", id).executeSingle();
        if (user != null) {
            // Devices are attached only when a user was found.
            user.devices = user.devices();
        }
        return user;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            // Expects the parcel to contain a Bundle holding the user's fields.
            Bundle b = source.readBundle();
            return new User(b);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
