/*
 * Event rows stored in the Events table, each holding a type, action, timestamp, JSON data string,
 * OS details, numeric priority and endpoint. loadFirst picks the next row by priority and then by
 * age. toJsonObject turns a row into a JSON object with its data nested. The invisible delete
 * methods remove rows with raw SQL. Event extends Model directly, so rows are keyed by
 * ActiveAndroid's numeric id rather than a BaseModel _id.
 */
package grocery.shopping.list.capitan.backend.database.model;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

import grocery.shopping.list.capitan.backend.json.GsonTemplate;

@Table(name = "Events")
public class Event extends Model {
    public static final String TYPE = "_Type";
    public static final String ACTION = "_Action";
    public static final String TIMESTAMP = "_Timestamp";
    public static final String DATA = "_Data";
    public static final String OS = "_EventOS";
    public static final String OS_VERSION = "_EventOSVersion";
    public static final String PRIORITY = "_EventPriority";
    public static final String ENDPOINT = "_Endpoint";

    private static final String TAG = Event.class.getSimpleName();

    @Expose
    @Column(name = TYPE)
    public Type type;

    @Expose
    @Column(name = ACTION)
    public Action action;

    @Expose
    @Column(name = TIMESTAMP)
    public Long timestamp;

    /**
     * Holds JSON text, which toJsonObject parses so it appears nested rather than quoted.
     */
    @Expose
    @Column(name = DATA)
    public String data;

    @Expose
    @Column(name = OS)
    public String os;

    @Expose
    @Column(name = OS_VERSION)
    public int osVersion;

    @Column(name = PRIORITY)
    public int priority;

    @Column(name = ENDPOINT)
    public String endpoint = "";

    /**
     * Numeric weights on a descending scale. In loadFirst's DESC order, a row with priority 15000
     * (setup's value) comes before one with 10000 (ui's value).
     */
    public enum Priority {
        setup(15000),
        login(14000),
        error(13000),
        warning(12500),
        update(12000),
        get(11000),
        ui(10000),
        lazyLogin(9500);

        private Priority(int numVal) {
            this.numVal = numVal;
        }

        private int numVal;

        public int getNumVal() {
            return numVal;
        }
    }

    public enum Type {
        setup,
        login,
        lists,
        categories,
        products,
        groups,
        users,
        contacts,
        ixnoria,
        priorities,
        errors,
        warnings,
        get,
        ui,
        tutorials
    }

    public enum Action {
        setup,
        lightSetup,
        login,
        forceLogin,
        updateProfile,
        get_lists_populated,
        get_groups,
        get_users_suggested,
        get_defaultDatabase,
        create,
        update,
        delete,
        addProduct,
        updateProduct,
        systemUpdateProduct,
        updateProductCategory,
        deleteProduct,
        fb_login,
        userStayDetected,
        userLocationUpdate,
        arrival,
        departure,
        replicate,
        branchClick,
        shareEmail,
        shareUser,
        removeUser,
        shareContact,
        shareContactLocal,
        removeContact,
        shareGroup,
        removeGroup,
        device,
        addUser,
        addUserLocal,
        shareList,
        expand,
        collapse,
        updateForList,
        show,
        got_it,
        screen,
        button,
        notification,
        arrivals,
        network,
        database,
        ixnoria,
        pushNotifications,
        other
    }

    /**
     * Deletes this row by its ActiveAndroid id, running the statement through execSQL instead of
     * calling Model.delete().
     */
    public void invisibleDelete() {
        From from = new Delete().
                from(Event.class).
                where(Cache.getTableInfo(Event.class).getIdName() + "=?", getId());
        Cache.openDatabase().execSQL(from.toSql(), from.getArguments());
    }

    /**
     * Removes every stored event with this type and action, this row included. A forceLogin event
     * also clears plain login events of the same type.
     */
    public void invisibleDeleteSimilar() {
        From from = new Delete().
                from(Event.class).
                where(Event.TYPE + "=?", type).
                where(Event.ACTION + "=?", action);
        Cache.openDatabase().execSQL(from.toSql(), from.getArguments());

        if(action == Action.forceLogin) {
            from = new Delete().
                    from(Event.class).
                    where(Event.TYPE + "=?", type).
                    where(Event.ACTION + "=?", Action.login);
            Cache.openDatabase().execSQL(from.toSql(), from.getArguments());
        }
    }

    /**
     * Serializes the fields with the shared Gson, then replaces data with its parsed tree.
     * JsonObject.add overwrites any existing data member, and malformed data makes parse throw.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonEvent = GsonTemplate.gson.toJsonTree(this).getAsJsonObject();
        JsonParser jsonParser = new JsonParser();
        if(data != null && !data.isEmpty()) {
            JsonElement dataJson = jsonParser.parse(data);
            jsonEvent.add("data", dataJson);
        }

        return jsonEvent;
    }

    /**
     * Raw cursor over all events, oldest timestamp first.
     */
    public static Cursor loadAllCursor() {
        From from = new Select().
                from(Event.class).
                orderBy(Event.TIMESTAMP);
        return Cache.openDatabase().rawQuery(from.toSql(), from.getArguments());
    }

    public static java.util.List<Event> loadAll() {
        return new Select().
                from(Event.class).
                orderBy(Event.TIMESTAMP).
                execute();
    }

    /**
     * Highest priority wins, and among equal priorities the oldest timestamp wins. Example: an
     * event with priority 12000 created later still comes before an older one with 11000. Returns
     * null when the table is empty.
     */
    public static Event loadFirst() {
        return new Select().
                from(Event.class).
                orderBy(PRIORITY + " DESC, " + TIMESTAMP + " ASC").
                executeSingle();
    }
}
