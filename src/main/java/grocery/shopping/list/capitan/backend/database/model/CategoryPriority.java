/*
 * Stores a category ordering for an owner, a place and a list. The ordering itself lives in
 * EntityOrder rows whose group id is this _id. JSON carries those orders in entityOrders, while
 * the database side reads and removes them through the helper methods.
 */
package grocery.shopping.list.capitan.backend.database.model;

import com.activeandroid.Cache;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@Table(name = "CategoryPriorities")
public class CategoryPriority extends BaseModel {
    public static final String OWNER_ID = "_CategoryPriorityOwnerId";
    public static final String PLACE_ID = "_CategoryPriorityPlaceId";
    public static final String LIST_ID = "_CategoryPriorityListId";

    @Expose
    @SerializedName("owner")
    @Column(name = OWNER_ID)
    public String ownerId;

    @Expose
    @Column(name = PLACE_ID)
    public String placeId;

    /**
     * This field has no column and exists only in JSON. The saved copies are the EntityOrder rows
     * that entityOrders() reads.
     */
    @Expose
    @SerializedName("categories")
    public java.util.List<EntityOrder> entityOrders;

    @Column(name = LIST_ID)
    @Expose
    public String listId;

    public java.util.List<EntityOrder> entityOrders() {
        java.util.List<EntityOrder> result = new Select().
                from(EntityOrder.class).
                where(EntityOrder.GROUP_ENTITY_ID + "=?", _id).
                execute();

        // Guarantees callers a non-null list.
        if(result == null) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * The inner join to Categories means products whose category row is missing are not counted.
     * The list is taken from this record's listId.
     */
    public int productsCount(String categoryId) {
        String productTable = Cache.getTableName(Product.class);
        String categoryTable = Cache.getTableName(Category.class);
        return new Select().
                from(Product.class).
                join(Category.class).on(categoryTable + "." + Category.ID + "=" + productTable + "._Category").
                where(productTable + "._Category=?", categoryId).
                where(productTable + "._ListId=?", listId).
                count();
    }

    public void deleteOrders() {
        new Delete().from(EntityOrder.class).
                where(EntityOrder.GROUP_ENTITY_ID + "=?", _id).
                execute();
    }

    /**
     * Removes the child orders first and then this row, so no EntityOrder is left pointing at a
     * deleted _id.
     */
    public void fullDelete() {
        deleteOrders();
        delete();
    }
}
