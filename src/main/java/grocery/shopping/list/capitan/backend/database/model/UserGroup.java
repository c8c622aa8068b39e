/*
 * Stores a user group as an ActiveAndroid row in the UserGroups table and manages its links
 * through two join tables, BetweenGroupsAndUsers for members and BetweenGroupsAndLists for lists.
 * Join-table queries filter on getId(), the local row id, while load, isExists and the sync event
 * endpoints use the _id field. Each event method builds an Event with UpdateEventBuilder, saves it
 * and then returns it. Gson handles only the @Expose fields, including the users list, which has
 * no @Column and so is not stored in the table.
 */
package grocery.shopping.list.capitan.backend.database.model;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Cache;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;

@Table(name = "UserGroups")
public class UserGroup extends BaseModel {
    /**
     * The NAME constant is also used in the LIKE clause of loadAll(String), so the stored column
     * name and that query change together.
     */
    public final static String NAME = "_Name";
    public final static String DESCRIPTION = "_Description";
    public final static String OWNER_ID = "_OwnerId";
    public final static String RECEIVE_NOTIFICATIONS_FROM_THIS_GROUP = "_ReceiveNotificationsFromThisGroup";
    public final static String SEND_MY_POSITION_NOTIFICATION_FOR_THIS_GROUP = "_SendMyPositionNotificationsForThisGroup";

    /**
     * Reads a single Bundle from the parcel and rebuilds the group through the Bundle constructor.
     */
    public static final Parcelable.Creator<UserGroup> CREATOR = new Parcelable.Creator<UserGroup>() {
        public UserGroup createFromParcel(Parcel in) {
            return new UserGroup(in.readBundle());
        }

        public UserGroup[] newArray(int size) {
            return new UserGroup[size];
        }
    };

    public UserGroup() {
    }
    public UserGroup(Bundle bundle) {
        super(bundle);
    }

    @Expose
    @Column(name = NAME)
    public String name;

    @Expose
    @Column(name = DESCRIPTION)
    public String description;

    /**
     * Gson reads and writes this field under the JSON key "owner". merge leaves it unchanged.
     */
    @Expose
    @Column(name = OWNER_ID)
    @SerializedName("owner")
    public String ownerId;

    @Expose
    @Column(name = RECEIVE_NOTIFICATIONS_FROM_THIS_GROUP)
    public Boolean receiveNotificationsFromThisGroup;

    @Expose
    @Column(name = SEND_MY_POSITION_NOTIFICATION_FOR_THIS_GROUP)
    public Boolean sendMyPositionNotificationsForThisGroup;

    /**
     * Filled only by Gson. The stored membership is read with users(), which queries the join
     * table instead of this field.
     */
    @Expose
    public List<User> users;

    /**
     * Copies the editable fields only: name, description and both notification flags. ownerId,
     * users and the ids of this object are kept.
     */
    public void merge(UserGroup src) {
        this.name = src.name;
        this.description = src.description;
        this.receiveNotificationsFromThisGroup = src.receiveNotificationsFromThisGroup;
        this.sendMyPositionNotificationsForThisGroup = src.sendMyPositionNotificationsForThisGroup;
    }

    public Event eventCreate() {
        Event event = new UpdateEventBuilder(Event.Type.groups, Event.Action.create)
                .putData(this).build();
        event.save();

        return event;
    }

    /**
     * Example: a group with _id "g1" gets an endpoint of Event.Type.groups.toString() followed by
     * "/g1". eventDelete builds the same endpoint.
     */
    public Event eventUpdate() {
        Event event = new UpdateEventBuilder(Event.Type.groups, Event.Action.update)
                .putData(this).setEndpoint(Event.Type.groups.toString() + "/" + _id).build();
        event.save();

        return event;
    }

    public Event eventDelete() {
        Event event = new UpdateEventBuilder(Event.Type.groups, Event.Action.delete)
                .putData(this).setEndpoint(Event.Type.groups.toString() + "/" + _id).build();
        event.save();

        return event;
    }

    /**
     * The join rows for members and lists are removed first, so no BetweenGroupsAndUsers or
     * BetweenGroupsAndLists row keeps this group's id once the group row is deleted.
     */
    public void fullDelete() {
        removeUsers();
        removeFromLists();
        delete();
    }

    public void removeFromLists() {
        TableInfo betweenTable = Cache.getTableInfo(BetweenGroupsAndLists.class);

        new Delete()
                .from(BetweenGroupsAndLists.class)
                .where(betweenTable.getTableName() + "._Group=?", getId())
                .execute();
    }

    public void removeUsers() {
        TableInfo betweenTable = Cache.getTableInfo(BetweenGroupsAndUsers.class);

        new Delete()
                .from(BetweenGroupsAndUsers.class)
                .where(betweenTable.getTableName() + "._Group=?", getId())
                .execute();
    }

    /**
     * Inner-joins users to their membership rows on the user id, keeps the rows for this group and
     * sorts them by the user's _Name column. getUsersCount and users() share this query, so the
     * count always matches the list.
     */
    private From getUsersFrom() {
        TableInfo userTable = Cache.getTableInfo(User.class);
        TableInfo betweenTable = Cache.getTableInfo(BetweenGroupsAndUsers.class);

        return new Select()
                .from(User.class)
                .innerJoin(BetweenGroupsAndUsers.class)
                .on(userTable.getTableName() + "." + userTable.getIdName() + "=" +
                        betweenTable.getTableName() + "._User")
                .where(betweenTable.getTableName() + "._Group=?", getId())
                .orderBy(userTable.getTableName() + "._Name");
    }

    public int getUsersCount() {
        return getUsersFrom().count();
    }

    public List<User> users() {
        return getUsersFrom().execute();
    }

    /**
     * A null user gives false without a query. The two where calls must both hold, so the result
     * is true only if a join row pairs this group with this user.
     */
    public boolean contains(User user) {
        return user != null && new Select()
                .from(BetweenGroupsAndUsers.class)
                .where("_Group=?", getId())
                .where("_User=?", user.getId())
                .exists();
    }



    /**
     * Users are picked with a NOT IN subquery on the join table rather than a join, and are sorted
     * by _Name like the members query.
     */
    private From getNotAddedUsersFrom() {
        TableInfo userTable = Cache.getTableInfo(User.class);
        TableInfo betweenTable = Cache.getTableInfo(BetweenGroupsAndUsers.class);

        // Each user that has no membership row in this group, once.
        return new Select()
                .from(User.class)
                .where(userTable.getTableName() + "." + userTable.getIdName() + " NOT IN (SELECT _User FROM " +
                        betweenTable.getTableName() + " WHERE _Group=?)", getId())
                .orderBy(userTable.getTableName() + "._Name");
    }

    public int getUsersExcludeCount() {
        return getNotAddedUsersFrom().count();
    }

    public List<User> usersExclude() {
        return getNotAddedUsersFrom().execute();
    }

    /**
     * No contains check is made here, so calling this twice for the same user saves a second join
     * row unless the table rejects it.
     */
    public void add(User user) {
        BetweenGroupsAndUsers between = new BetweenGroupsAndUsers();
        between.group = this;
        between.user = user;
        between.save();
    }

    public void remove(User user) {
        new Delete().from(BetweenGroupsAndUsers.class)
                .where("_Group=?", getId())
                .where("_User=?", user.getId())
                .execute();
    }

    /**
     * Example: a group with _id "g1" and a user with _id "u7" give the body {"userId":"u7"} and
     * the endpoint "groups/g1/users".
     */
    public Event eventAddUser(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", user._id);

        Event event = new UpdateEventBuilder(Event.Type.groups, Event.Action.addUser)
                .putData(data.toString()).setEndpoint("groups/" + _id + "/users").build();
        event.save();

        return event;
    }

    /**
     * Uses the same body as eventAddUser, but the user id is also added to the endpoint. In the
     * example above, this gives "groups/g1/users/u7".
     */
    public Event eventRemoveUser(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", user._id);

        Event event = new UpdateEventBuilder(Event.Type.groups, Event.Action.removeUser)
                .putData(data.toString()).setEndpoint("groups/" + _id + "/users/" + user._id).build();
        event.save();

        return event;
    }


    public static List<UserGroup> loadAll() {
        return new Select()
                .from(UserGroup.class)
                .execute();
    }

    /**
     * Prefix match: "Fa" becomes the pattern "Fa%", which matches "Family". SQLite LIKE ignores
     * ASCII case, and any % or _ in subName also acts as a wildcard. A null subName returns every
     * group.
     */
    public static List<UserGroup> loadAll(String subName) {
        From from = new Select().from(UserGroup.class);

        if (subName != null) {
            from.where(UserGroup.NAME + " like ?", subName + "%");
        }

        return from.execute();
    }

    /**
     * Runs the generated SQL straight on the database, so the caller gets a live Cursor and must
     * close it.
     */
    public static Cursor loadAllCursor() {
        From from = new Select().from(UserGroup.class);

        return Cache.openDatabase().rawQuery(from.toSql(), from.getArguments());
    }

    /**
     * A null id returns null without querying. Otherwise executeSingle gives the group whose _id
     * matches, or null if there is none.
     */
    public static UserGroup load(String id) {
        return id == null ? null : new Select()
                .from(UserGroup.class)
                .where("_id=?", id)
                .executeSingle();
    }

    public static boolean isExists(String groupId) {
        return new Select()
                .from(UserGroup.class)
                .where("_id=?", groupId)
                .exists();
    }
}
