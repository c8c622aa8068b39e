/*
 * Category table model: a named, colored and prioritized bucket of products. Its helpers query
 * Product and ProductDefault rows by this category's _id, either as model lists or as raw cursors
 * opened on the database. Its event methods record create, update or delete changes as saved Event
 * rows. getProducts keeps an in-memory copy of the products for the last list asked for.
 */
package grocery.shopping.list.capitan.backend.database.model;

import android.database.Cursor;
import android.graphics.Color;

import com.activeandroid.Cache;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;

@Table(name = "Categories")
public class Category extends BaseModel {
    public static final String NAME = "_Name";
    public static final String COLOR = "_Color";
    public static final String PRIORITY = "_Priority";

    public static final String OTHER_CATEGORY_ID = "55ccc6bdb905420e5e1a75bf";
    public static final String DEFAULT_CATEGORY_COLOR = "#FFC107";

    @Expose
    @Column(name = NAME)
    public String name;

    @Expose
    @Column(name = COLOR)
    public String color = DEFAULT_CATEGORY_COLOR;

    @Expose
    @Column(name = PRIORITY)
    public int priority;

    private java.util.List<Product> products;
    private String productsListId;

    /**
     * Builds an Event carrying this category as its data and saves it before returning it.
     * eventUpdate and eventDelete differ only in the action they record.
     */
    public Event eventCreate() {
        Event event = new UpdateEventBuilder(Event.Type.categories, Event.Action.create).
                putData(this).
                build();
        event.save();
        return event;
    }

    public Event eventUpdate() {
        Event event = new UpdateEventBuilder(Event.Type.categories, Event.Action.update).
                putData(this).
                build();
        event.save();
        return event;
    }

    public Event eventDelete() {
        Event event = new UpdateEventBuilder(Event.Type.categories, Event.Action.delete).
                putData(this).
                build();
        event.save();
        return event;
    }

    /**
     * A null or empty color falls back to the default. Color.parseColor throws
     * IllegalArgumentException for strings it cannot parse.
     */
    public int getIntegerColor() {
        String colorString = (color == null || color.isEmpty()) ? DEFAULT_CATEGORY_COLOR : color;
        return Color.parseColor(colorString);
    }

    /**
     * Shared query base: products whose _Category is this _id, with a further condition on _ListId
     * for the given list. products, productsExcludeChecked and productsCount all build on it.
     */
    public From productsFrom(List list) {
        return new Select().
                from(Product.class).
                where("_Category=?", _id).
                where("_ListId=?", list._id);
    }

    public java.util.List<Product> products(List list) {
        return productsFrom(list).execute();
    }

    public java.util.List<Product> productsExcludeChecked(List list) {
        return productsFrom(list).where("_Checked=?", false).execute();
    }

    public int productsCount(List list) {
        return productsFrom(list).count();
    }

    /**
     * Unlike the list overload, this adds no _ListId condition, so it returns this category's
     * products from every list.
     */
    public Cursor productsCursor() {
        From from = new Select().
                from(Product.class).
                where("_Category=?", _id);
        return Cache.openDatabase().rawQuery(from.toSql(), from.getArguments());
    }

    public Cursor productsCursor(List list) {
        From from = new Select().
                from(Product.class).
                where("_Category=?", _id).
                and("_ListId=?", list._id);

        return Cache.openDatabase().rawQuery(from.toSql(), from.getArguments());
    }

    public java.util.List<ProductDefault> productsDefault() {
        return new Select().
                from(ProductDefault.class).
                where("_Category=?", _id).
                execute();
    }

    public Cursor productsDefaultCursor() {
        From from = new Select().
                from(ProductDefault.class).
                where("_Category=?", _id);

        return Cache.openDatabase().rawQuery(from.toSql(), from.getArguments());
    }

    /**
     * Returns null for a null uid, and also when no row matches.
     */
    public static Category load(String uid) {
        if(uid == null) {
            return null;
        }

        return new Select().from(Category.class).where(BaseModel.ID + "=?", uid).executeSingle();
    }

    public static Cursor loadAllCursor() {
        From from = new Select().from(Category.class);
        return Cache.openDatabase().rawQuery(from.toSql(), from.getArguments());
    }

    /**
     * Cache keyed by list _id: a different list or an empty cache triggers a reload. Repeat calls
     * for the same list return the stored list without querying, so later database changes appear
     * only after switching lists.
     */
    public java.util.List<Product> getProducts(List list) {
        if(!list._id.equals(productsListId) || products == null) {
            products = products(list);
            productsListId = list._id;
        }

        return products;
    }
}
