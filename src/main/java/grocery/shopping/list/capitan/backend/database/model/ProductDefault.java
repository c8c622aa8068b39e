/*
 * Stores catalogue products with a name, notice, category and a usage weight that ranks
 * suggestions. The static queries match names by prefix and order by weight descending, then name
 * ascending, returning either a raw Cursor or at most five models.
 */
package grocery.shopping.list.capitan.backend.database.model;

import android.database.Cursor;
import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "ProductsDefault")
public class ProductDefault extends BaseModel {

    public static final String CUSTOM = "_Custom";
    @Column(name = "_Custom")
    @Expose
    public boolean custom;

    public static final String WEIGHT = "_Weight";
    @Column(name = WEIGHT)
    @Expose
    public Float weight = 0f;

    /**
     * New entries default to Category.OTHER_CATEGORY_ID.
     */
    public static final String CATEGORY_ID = "_Category";
    @Column(name = CATEGORY_ID)
    @Expose
    @SerializedName("category") public String categoryId = Category.OTHER_CATEGORY_ID;

    public static final String NAME = "_Name";
    @Column(name = NAME)
    @Expose public String name;

    public static final String NOTICE = "_Notice";
    @Column(name = NOTICE)
    @Expose public String notice;

    /**
     * Writes only the weight column with an SQL UPDATE, leaving other stored columns as they are;
     * without an _id it logs an error and writes nothing.
     */
    public void updateWeight() {
        if (_id == null) {
            Log.e("BaseModel", "ProductDefault._id == null");
        } else {
            new Update(ProductDefault.class).set(WEIGHT + "=?", weight).where("_id=?", _id).execute();
        }
    }

    public static java.util.List<ProductDefault> loadAll() {
        return new Select().from(ProductDefault.class).execute();
    }

    /**
     * Prefix match: query Mi becomes Mi%, which finds Milk and Mint but not Salami. The caller
     * must close the Cursor.
     */
    public static Cursor search(String query) {
        From f = new Select()
                .from(ProductDefault.class)
                .where(NAME + " like ?", query + "%")
                .orderBy(WEIGHT + " DESC, " + NAME + " ASC");
        return Cache.openDatabase().rawQuery(f.toSql(), f.getArguments());
    }

    /**
     * Only entries with weight above zero qualify, so fewer than five may come back.
     */
    public static java.util.List<ProductDefault> getPopularProducts() {
        From f = new Select()
                .from(ProductDefault.class)
                .where(WEIGHT + " > ?", 0)
                .orderBy(WEIGHT + " DESC, " + NAME + " ASC")
                .limit(5);
        return  f.execute();
    }

    /**
     * Same prefix search and order as search, capped at five models.
     */
    public static java.util.List<ProductDefault> searchByQuery(String query) {
        From f = new Select()
                .from(ProductDefault.class)
                .where(NAME + " like ?", query + "%")
                .orderBy(WEIGHT + " DESC, " + NAME + " ASC")
                .limit(5);
        return  f.execute();
    }
}
