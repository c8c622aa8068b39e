/*
 * Persists one shopping list as a row of the Lists table through ActiveAndroid and answers what
 * belongs to it. Products, category priorities and category orders are found by matching their
 * list column against this list's string _id. User and group membership instead goes through the
 * link tables BetweenUsersAndLists and BetweenGroupsAndLists, keyed by getId(). Most queries are
 * built once as a From and then executed into models, counted, or run raw on the open database to
 * give a Cursor. The three event methods each save an Event row describing a create, update or
 * delete of the list.
 */
package grocery.shopping.list.capitan.backend.database.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import grocery.shopping.list.capitan.backend.database.DatabaseUtils;
import grocery.shopping.list.capitan.backend.database.event.builder.ErrorEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;
import grocery.shopping.list.capitan.transfer.data.ListItem;
import grocery.shopping.list.capitan.ui.utils.ColorUtils;

@Table(name = "Lists")
public class List extends BaseModel {

    /**
     * Default order for checked entity
     */
    public static final String CHECKED_ENTITY_ORDER_ID = "55ccc6bdb905420e5e1a75aa";

    public static final String NAME = "_Name";
    @Column(name = NAME)
    @Expose public String name;

    public static final String COMMENT = "_Comment";
    @Column(name = COMMENT)
    @Expose public String comment;

    public static final String NOTICE = "_Notice";
    @Column(name = NOTICE)
    @Expose public String notice;

    public static final String IMAGE = "_Image";
    @Column(name = IMAGE)
    @Expose public String image;

    public static final String COLOR = "_Color";
    @Column(name = COLOR)
    @Expose public String color;


    /**
     * Tree-structure entities
     */
    @Expose public java.util.List<Product> products;
    @Expose public java.util.List<User> users;
    @Expose public java.util.List<UserGroup> groups;
    @Expose @SerializedName("priorities") public java.util.List<CategoryPriority> categoryPriorities;


    public Event eventCreate() {
        // Unlike update and delete, the create event sets no endpoint here, because the list has
        // no server address yet to name.
        Event event = new UpdateEventBuilder(Event.Type.lists, Event.Action.create).putData(this).build();
        // The event is stored before it is returned, so callers need not save it again.
        event.save();
        return event;
    }

    public Event eventUpdate() {
        // The endpoint is the lists type's string form, a slash, then this list's _id.
        Event event = new UpdateEventBuilder(Event.Type.lists, Event.Action.update)
                .putData(this)
                .setEndpoint(Event.Type.lists.toString() + "/" + _id)
                .build();
        event.save();
        return event;
    }

    public Event eventDelete() {
        Event event = new UpdateEventBuilder(Event.Type.lists, Event.Action.delete)
                .putData(this)
                .setEndpoint(Event.Type.lists.toString() + "/" + _id)
                .build();
        event.save();
        return event;
    }

    public int getIntegerColor() {
        // A null or unparsable color falls back to the opaque amber PRIMARY_COLOR.
        return ColorUtils.getIntegerColor(color, ColorUtils.PRIMARY_COLOR);
    }

    public From productsFrom() {
        // Shared base for products(), productsCursor() and existsCheckedProducts(); callers may
        // add further where clauses before executing it.
        return new Select().from(Product.class).where(Product.LIST_ID + "=?", _id);
    }

    public java.util.List<Product> products() {
        return productsFrom().execute();
    }

    public Cursor productsCursor() {
        From f = productsFrom();
        // The raw cursor returns columns under their database names rather than mapped models; the
        // caller must close it.
        return Cache.openDatabase().rawQuery(f.toSql(), f.getArguments());
    }

    public void deleteProducts() {
        // Removes the rows with one SQL DELETE, so no per-product Event is recorded.
        new Delete().from(Product.class).where(Product.LIST_ID + "=?", _id).execute();
    }

    public void deleteCategoryOrders() {
        // Deletes every priority row of this list; EntityOrder rows that reference those
        // priorities are not touched here.
        new Delete().from(CategoryPriority.class).where("_CategoryPriorityListId=?", _id).execute();
    }

    private From categoriesFrom() {
        String productsTable = Cache.getTableName(Product.class);
        String categoryTable = Cache.getTableName(Category.class);
        String categoryId = categoryTable + "._id";
        String productId = Cache.getTableInfo(Product.class).getIdName();


        String[] columns = DatabaseUtils.columnNamesArray(Category.class);
        String[] examplesColumn = new String[columns.length + 1];
        System.arraycopy(columns, 0, examplesColumn, 0, columns.length);
        // Appends one column to all Category columns: with the Products table and an id column
        // named X, the entry reads Products.X AS ProductsX, so the product id gets a name that
        // cannot clash with the category's own id.
        examplesColumn[columns.length] = productsTable + "." + productId + " AS " + productsTable + productId;

        // The join keeps only categories used by at least one product of this list, and grouping
        // by category id gives one row per category, so a category with three products here
        // appears once.
        return new Select(examplesColumn)
                .from(Category.class)
                .join(Product.class)
                .on(productsTable + "." + Product.CATEGORY_ID + "=" + categoryId)
                .where(productsTable + "." + Product.LIST_ID + "=?", _id)
                .groupBy(categoryId);
    }

    public Cursor categoriesCursor() {
        From f = categoriesFrom();
        return Cache.openDatabase().rawQuery(f.toSql(), f.getArguments());
    }

    public java.util.List<Category> categories() {
        return categoriesFrom().execute();
    }

    public int categoriesCount() {
        return categoriesFrom().count();
    }

    private From categoryOrdersFrom() {
        // Only the one priority row returned by executeSingle is used for this list.
        CategoryPriority categoryPriority = new Select().from(CategoryPriority.class)
                .where("_CategoryPriorityListId=?", _id)
                .executeSingle();
        // Orders are limited to categories that occur in this list's products and to the group of
        // that priority row; with no priority row the group filter compares against the literal
        // noID. Grouping by order id removes the duplicate rows the product join makes, one per
        // product in a category.
        return new Select()
                .from(EntityOrder.class)
                .join(Product.class)
                .on(Cache.getTableName(Product.class) + "." + Product.CATEGORY_ID + "=" + Cache.getTableName(EntityOrder.class) + "._OrderEntityId")
                .where(Cache.getTableName(Product.class) + "." + Product.LIST_ID + "=?", _id)
                .where(Cache.getTableName(EntityOrder.class) + "._OrderEntityGroupEntityId=?",
                        categoryPriority == null ? "noID" : categoryPriority._id
                )
                .groupBy(Cache.getTableName(EntityOrder.class) + "._id");
    }

    public Cursor categoryOrdersCursor() {
        From f = categoryOrdersFrom();
        return Cache.openDatabase().rawQuery(f.toSql(), f.getArguments());
    }

    public java.util.List<EntityOrder> categoryOrders() {
        return categoryOrders(false);
    }

    public java.util.List<EntityOrder> categoryOrders(boolean sort) {
        From f = categoryOrdersFrom();
        if (sort)
            f = f.orderBy("_OrderEntityPriority ASC");
        return f.execute();
    }

    public java.util.List<EntityOrder> categoryOrdersExcludeChecked(boolean sort) {
        // Only unchecked products feed the join, so a category whose products are all checked
        // drops out of the result.
        From f = categoryOrdersFrom()
                .where(Cache.getTableName(Product.class) + "." + Product.CHECK + "=?", false);
        if (sort) {
            f = f.orderBy("_OrderEntityPriority ASC");
        }

        java.util.List<EntityOrder> result = f.execute();

        // Checked products are gathered under one extra entry appended after the real categories,
        // which places it last even when sorted.
        boolean listContainsCheckedProduct = new Select()
                .from(Product.class)
                .where(Product.LIST_ID + "=?", _id)
                .where(Product.CHECK + "=?", true)
                .exists();

        if (listContainsCheckedProduct) {
            // The extra entry takes the last result's priority plus one: sorted priorities 0, 1, 2
            // give it 3.0, and no unchecked categories give 0.0. Without sort, last is simply the
            // final row returned.
            EntityOrder last = result.isEmpty() ? null : result.get(result.size() - 1);

            // The entry is looked up by this list's own _id, so each list has its own, created and
            // saved on first need with both entity ids set to CHECKED_ENTITY_ORDER_ID and expand
            // false.
            EntityOrder category = new Select()
                    .from(EntityOrder.class)
                    .where("_id=?", _id)
                    .executeSingle();

            if (category == null) {
                category = new EntityOrder();
                category._id = _id;
                category.entityId = CHECKED_ENTITY_ORDER_ID;
                category.groupEntityId = CHECKED_ENTITY_ORDER_ID;
                category.expand = false;
                category.save();
            }

            // This priority is set after any save, so it lives on the returned object only and is
            // recomputed on every call.
            category.priority = last == null ? 0.0f : last.priority + 1.0f;
            result.add(category);
        }

        return result;
    }

    public From checkedProductsFrom() {
        // Same filter as existsCheckedProducts, returned as a From so callers can execute, count
        // or order it.
        return new Select().from(Product.class).where(Product.LIST_ID + "=?", _id).where(Product.CHECK + "=?", true);
    }

    public int categoryOrdersCount() {
        return categoryOrdersFrom().count();
    }

    public java.util.List<CategoryPriority> categoryPriorities() {
        return new Select().from(CategoryPriority.class).where("_CategoryPriorityListId=?", _id).execute();
    }

    /**
     * Each call saves a new link row with no contains check, so adding the same user twice creates
     * two rows.
     */
    public void add(User user) {
        BetweenUsersAndLists between = new BetweenUsersAndLists();
        between.list = this;
        between.user = user;
        between.save();
    }

    public void remove(User user) {
        // Deletes every link row for this user and list pair, duplicates included.
        new Delete().from(BetweenUsersAndLists.class)
                .where("_User=?", user.getId())
                .where("_List=?", getId())
                .execute();
    }

    public void add(UserGroup group) {
        BetweenGroupsAndLists between = new BetweenGroupsAndLists();
        between.list = this;
        between.group = group;
        between.save();
    }

    public boolean contains(UserGroup group) {
        // A null group gives false without a query.
        return group != null && new Select()
                .from(BetweenGroupsAndLists.class)
                .where("_List=?", getId())
                .where("_Group=?", group.getId())
                .exists();
    }

    public boolean contains(User user) {
        return user != null && new Select()
                .from(BetweenUsersAndLists.class)
                .where("_List=?", getId())
                .where("_User=?", user.getId())
                .exists();
    }

    public void remove(UserGroup group) {
        new Delete().from(BetweenGroupsAndLists.class)
                .where("_Group=?", group.getId())
                .where("_List=?", getId())
                .execute();
    }

    /**
     * Inner join through the link table filtered by this list's getId(); a group linked twice
     * appears twice.
     */
    public From getGroupsFrom() {
        TableInfo groups = Cache.getTableInfo(UserGroup.class);
        TableInfo betweenGroubsAndLists = Cache.getTableInfo(BetweenGroupsAndLists.class);
        return new Select()
                .from(UserGroup.class)
                .innerJoin(BetweenGroupsAndLists.class)
                .on(groups.getTableName() + "." + groups.getIdName() + "=" + betweenGroubsAndLists.getTableName() + "._Group")
                .where(betweenGroubsAndLists.getTableName() + "._List=?", getId());
    }

    public java.util.List<UserGroup> groups() {
        return getGroupsFrom().execute();
    }

    public java.util.List<UserGroup> groups(String subName) {
        From f = getGroupsFrom();
        // A null subName returns all linked groups; otherwise the group name must contain subName
        // anywhere, so ilk matches Milk.
        if (subName != null) {
            f.where(Cache.getTableInfo(UserGroup.class).getTableName() + "._Name like ?", "%" + subName + "%");
        }
        return f.execute();
    }

    private From getUsersFrom() {
        TableInfo users = Cache.getTableInfo(User.class);
        TableInfo betweenUsersAndLists = Cache.getTableInfo(BetweenUsersAndLists.class);
        return new Select()
                .from(User.class)
                .innerJoin(BetweenUsersAndLists.class)
                .on(users.getTableName() + "." + users.getIdName() + "=" + betweenUsersAndLists.getTableName() + "._User")
                .where(betweenUsersAndLists.getTableName() + "._List=?", getId());
    }

    public void removeGroups() {
        new Delete().from(BetweenGroupsAndLists.class)
                .where("_List=?", getId())
                .execute();
    }

    public void removeUsers() {
        new Delete().from(BetweenUsersAndLists.class)
                .where("_List=?", getId())
                .execute();
    }

    public void fullDelete() {
        // When an outer transaction is already open, this method joins it and leaves committing
        // and ending to that caller.
        boolean transaction = ActiveAndroid.inTransaction();
        if (!transaction) ActiveAndroid.beginTransaction();
        try {
            // Products, priorities and membership links are removed before the list row itself.
            deleteProducts();
            deleteCategoryOrders();
            removeGroups();
            removeUsers();

            delete();
            if (!transaction) ActiveAndroid.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
            new ErrorEventBuilder(Event.Action.database)
                    .putDescription("Something wrong while deleting list")
                    .putException(e)
                    .build()
                    .save();
        }finally {
            if (!transaction) ActiveAndroid.endTransaction();
        }
    }

    public java.util.List<User> users() {
        return getUsersFrom().execute();
    }

    public boolean existsCheckedProducts() {
        return productsFrom().where(Product.CHECK + "=?", true).exists();
    }


    /**
     * The new list gets a random color and is saved at once, but no create Event is recorded here.
     */
    public static List create(String name, String notice) {
        List l = new List();
        l.name = name;
        l.notice = notice;
        l.color = ColorUtils.getListColorRandom();
        l.save();
        return l;
    }

    public static List load(String listId) {
        // A null id returns null without a query; otherwise the list with that _id, or null when
        // none matches.
        return listId == null ? null : new Select()
                .from(List.class)
                .where("_id=?", listId)
                .executeSingle();
    }

    public static Cursor loadAllCursor() {
        // Newest lists first by creation time; the caller must close the Cursor.
        From f = new Select()
                .from(List.class)
                .orderBy("_Created_At DESC");
        return Cache.openDatabase().rawQuery(f.toSql(), f.getArguments());
    }

    public static java.util.List<List> loadAll() {
        // Unlike loadAllCursor, no ordering is applied.
        return new Select()
                .from(List.class)
                .execute();
    }

    public static boolean isExists(String id) {
        return new Select()
                .from(List.class)
                .where("_id=?", id)
                .exists();
    }

    public static ListItem[] convertToSimple(java.util.List<List> allLists) {
        // Copies only _id, name and color into ListItem transfer objects, one per list in input
        // order; an empty input gives an empty array.
        ListItem[] items = new ListItem[allLists.size()];
        int i = 0;
        for (List l : allLists) {
            items[i] = new ListItem();
            items[i]._id = l._id;
            items[i].name = l.name;
            items[i].color = l.color;
            i++;
        }
        return items;
    }
}
